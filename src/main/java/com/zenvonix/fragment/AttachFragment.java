package com.zenvonix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenvonix.activity.BaseActivity;
import com.zenvonix.activity.FragmentCallback;

/**
 * Base of the content fragments. It keeps the host activity (under the names the fragments use)
 * and, while attached to a BaseActivity, receives that screen's broadcasts through
 * FragmentCallback and hands them to the hooks below.
 */
public class AttachFragment extends Fragment {

    protected Activity activity;
    protected Activity context;
    protected Context hostContext;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        activity = getActivity();
        context = activity;
        hostContext = ctx;
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addListener(callback);
        }
    }

    @Override
    public void onDetach() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeListener(callback);
        }
        super.onDetach();
    }

    /** Registered with the host screen; hands each broadcast to the matching hook. */
    private final FragmentCallback callback = new FragmentCallback() {
        @Override
        public void updatePlayState() {
            refresh();
            refreshList();
        }

        @Override
        public void onFavoriteListChanged() {
            reloadData();
        }

        @Override
        public void reload() {
            reloadData();
        }

        @Override
        public void onUserLoginChanged(Intent intent) {
            onLoginChanged(intent);
        }

        @Override
        public void onUserInfoChanged(Intent intent) {
            AttachFragment.this.onUserInfoChanged(intent);
        }
    };

    /** The play state changed: rebind the rows that show it. */
    public void refresh() {
    }

    /** The play state changed: rebind the list rows that show it. */
    public void refreshList() {
    }

    /** The shown data changed on the server: load it again. */
    public void reloadData() {
    }

    /** A login or logout happened (com.zenvonix.userloginchanged). */
    public void onLoginChanged(Intent intent) {
    }

    /** The profile changed (com.zenvonix.userinfochanged, extras headimg and nickname). */
    public void onUserInfoChanged(Intent intent) {
    }

    /** A new intent reached the host screen. */
    public void onNewIntent(Intent intent) {
    }

    /** An activity result reached the host screen. */
    public void onResultIntent(Intent intent) {
    }
}
