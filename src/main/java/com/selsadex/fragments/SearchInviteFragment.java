package com.selsadex.fragments;

/**
 * A user search that differs only in its origin and loader id.
 */
public class SearchInviteFragment extends SearchUserFragment {
    @Override
    public int getOrigin() {
        return 3800;
    }

    @Override
    protected int getLoaderMode() {
        return 207;
    }
}
