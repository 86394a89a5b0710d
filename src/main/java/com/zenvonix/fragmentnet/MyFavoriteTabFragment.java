/*
 * Hosts the favourite-story list in a child fragment, passing the mobile from its arguments
 * through to MyFavoriteUnitStoryFragment unchanged.
 */
package com.zenvonix.fragmentnet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvonix.R;
import com.zenvonix.fragment.AttachFragment;

/**
 * MyFavoriteActivity's content: the favourite stories of the given mobile, in
 * MyFavoriteUnitStoryFragment.
 */
public class MyFavoriteTabFragment extends AttachFragment {

    /**
     * The mobile is kept in the arguments so that it survives recreation of the fragment.
     */
    public static MyFavoriteTabFragment newInstance(String personalMobile) {
        MyFavoriteTabFragment fragment = new MyFavoriteTabFragment();
        Bundle args = new Bundle();
        args.putString("mobile", personalMobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here; the caller of onCreateView adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_myfavorite_tab, container, false);
        // The child manager keeps the list across view and state recreation.
        if (getChildFragmentManager().findFragmentById(R.id.myfavorite_tab_frame) == null) {
            // Added only when the frame is empty, so a restored child is not doubled.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.myfavorite_tab_frame, MyFavoriteUnitStoryFragment.newInstance(getArguments().getString("mobile")))
                    .commit();
        }
        return view;
    }
}
