/*
 * Connects ChatListFragment's annotated fields to views in its inflated layout. bind, reached
 * through ButterKnife.bind, looks up the room list and the connection-state view by id, and unbind
 * clears both references so the fragment no longer holds the views.
 */
package com.selsadex.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.selsadex.aihu.R;

public class ChatListFragment$$ViewBinder<T extends com.selsadex.fragments.ChatListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field description is what gets reported if this required view is missing from the
    // layout.
    view = finder.findRequiredView(source, R.id.convList, "field 'listView'");
    target.listView = finder.castView(view, R.id.convList, "field 'listView'");
    view = finder.findRequiredView(source, R.id.im_client_state_view, "field 'imClientStateView'");
    target.imClientStateView = view;
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.imClientStateView = null;
  }
}
