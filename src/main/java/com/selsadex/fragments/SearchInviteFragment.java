/*
 * A user search that reuses SearchUserFragment unchanged apart from its own origin id and the
 * invite loader mode.
 */
package com.selsadex.fragments;

import com.selsadex.cloud.loaders.UserLoaderWrapper;
import com.selsadex.logistics.LogisticsManager;

public class SearchInviteFragment extends SearchUserFragment {
    @Override
    public int getOrigin() {
        return LogisticsManager.ORIGIN_SEARCH_INVITE_FRAG;
    }

    @Override
    protected int getLoaderMode() {
        return UserLoaderWrapper.Mode.SEARCH_INVITE;
    }
}
