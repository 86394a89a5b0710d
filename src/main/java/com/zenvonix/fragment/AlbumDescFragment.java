/*
 * Shows an album's title and description in a frameless dialog pinned to the bottom of the screen.
 * onCreateView shows the arguments' text directly, or fetches the album on a background task and
 * fills the same two views through showDesc. onStart then widens the window to full width.
 */
package com.zenvonix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.json.GedanInfo;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.StringUtil;
import com.zenvonix.widget.ThrottleClickListener;

/**
 * An album's title and description. When the album screen has not loaded them yet, they are
 * fetched here by the album id.
 */
public class AlbumDescFragment extends AttachDialogFragment {
    private TextView titleView;
    private TextView descView;

    /**
     * A null desc is what makes the dialog fetch the album; an empty desc is shown as given.
     */
    public static AlbumDescFragment newInstance(String albumId, String title, String desc) {
        AlbumDescFragment fragment = new AlbumDescFragment();
        Bundle args = new Bundle();
        args.putString("sid", albumId);
        args.putString("title", title);
        args.putString("desc", desc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the platform frame so that only the layout and the given style show.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is set, which is why the window is
        // set up here ahead of the inflate.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);

        View view = inflater.inflate(R.layout.fragment_album_desc, container);
        titleView = (TextView) view.findViewById(R.id.pop_title);
        descView = (TextView) view.findViewById(R.id.desc);
        // Makes a long description scroll inside its own view.
        descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        view.findViewById(R.id.cancel).setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismiss();
            }
        });

        final String albumId = getArguments().getString("sid");
        String desc = getArguments().getString("desc");
        // Example: desc null and albumId "12" fetches; desc "" shows the placeholder; an empty
        // albumId shows the arguments even when desc is null.
        if (desc != null || StringUtil.isEmpty(albumId)) {
            showDesc(getArguments().getString("title"), desc);
        } else {
            new AsyncTask<Void, Void, GedanInfo>() {
                @Override
                protected GedanInfo doInBackground(Void... params) {
                    JsonObject obj = ApiClient.getJson(ApiUrls.getAlbumInfoUrl(albumId));
                    // A missing reply, a missing "content" key or an empty array leaves the views
                    // as inflated, with no message.
                    if (obj == null || !obj.has("content") || obj.getAsJsonArray("content").size() == 0) {
                        return null;
                    }
                    // Only the first entry of "content" is read, as a GedanInfo.
                    return MainApplication.getGson().fromJson(obj.getAsJsonArray("content").get(0), GedanInfo.class);
                }

                @Override
                protected void onPostExecute(GedanInfo info) {
                    // The dialog may have closed during the request; then there are no views to
                    // fill.
                    if (isAdded() && info != null) {
                        showDesc(info.getTitle(), info.getDesc());
                    }
                }
            }.execute();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog's window is in place, so that it spans the full width.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void showDesc(String title, String desc) {
        titleView.setText(StringUtil.nullToEmpty(title));
        // An empty or null desc shows the placeholder; any other desc goes through
        // StringUtil.formatHtml and is rendered as HTML.
        descView.setText(StringUtil.isEmpty(desc) ? "暂无简介" : Html.fromHtml(StringUtil.formatHtml(desc)));
    }
}
