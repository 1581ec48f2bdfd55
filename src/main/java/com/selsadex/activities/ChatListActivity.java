/*
 * Hosts a ChatListFragment in the fragment_holder container and adds it only on a fresh start. It
 * also reads an optional user id extra from the launching intent, which it only writes to the
 * debug log.
 */
package com.selsadex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selsadex.fragments.ChatListFragment;
import com.selsadex.tools.AiLog;

public class ChatListActivity extends MainPageActivity
{
    /**
     * Extra key looked up in the launching intent; a caller must put the user id under exactly
     * this string.
     */
    private static String UID = "com.selsadex.activities.ChatListActivity.UID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        // Add frag, unless recreated: the fragment manager has restored it then.
        if (savedInstanceState == null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ChatListFragment frag = new ChatListFragment();
            ft.add(R.id.fragment_holder, frag);
            ft.commit();
        }

        Intent intent = getIntent();
        String uid = intent.getStringExtra(UID);

        if (uid != null)
        {
            AiLog.d(this, "Starting conversation with user " + uid);
        }
    }
}
