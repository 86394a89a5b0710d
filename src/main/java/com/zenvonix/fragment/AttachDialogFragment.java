package com.zenvonix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.zenvonix.activity.BaseActivity;
import com.zenvonix.activity.FragmentCallback;

/**
 * Base of the dialog fragments. It keeps the host activity (under the names the dialogs use) and,
 * while attached to a BaseActivity, receives that screen's broadcasts through FragmentCallback.
 */
public class AttachDialogFragment extends DialogFragment implements FragmentCallback {

    protected Activity activity;
    protected Activity context;
    protected Activity attachedActivity;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        activity = getActivity();
        context = activity;
        attachedActivity = activity;
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addListener(this);
        }
    }

    @Override
    public void onDetach() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeListener(this);
        }
        super.onDetach();
    }

    @Override
    public void updatePlayState() {
    }

    @Override
    public void onFavoriteListChanged() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void onUserLoginChanged(Intent intent) {
    }

    @Override
    public void onUserInfoChanged(Intent intent) {
    }
}
