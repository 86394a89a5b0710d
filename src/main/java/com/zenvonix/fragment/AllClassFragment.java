/*
 * Shows a bottom dialog with a three-column grid of classes for one kind. onCreateView reads the
 * arguments into fields, starts a background request for the class list, and fills the grid in
 * showClasses once the request returns. The same kind field picks the dialog title, the request
 * URL and the broadcast action, so all three always agree. Any failed load closes the dialog after
 * a toast.
 */
package com.zenvonix.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.adapter.StoryTagListAdapter;
import com.zenvonix.json.StoryTag;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class picker: the story classes ("unit") or the album classes ("album") from the server, after
 * an "all" row with code "". A choice is broadcast as storyclasschanged or albumclasschanged with
 * curClassCode and curClassName.
 */
public class AllClassFragment extends AttachDialogFragment {
    /**
     * The currently chosen class, handed to StoryTagListAdapter together with the rows.
     */
    private String classCode;
    /**
     * "album" picks the album title and the albumclasschanged action; any other value, null
     * included, picks the story ones.
     */
    private String kind;
    private RecyclerView recyclerView;
    /**
     * Row order here is the adapter's position order; index 0 is always the synthetic row.
     */
    private List<StoryTag> tags = new ArrayList<StoryTag>();

    public static AllClassFragment newInstance(String classCode, String kind) {
        AllClassFragment fragment = new AllClassFragment();
        Bundle args = new Bundle();
        args.putString("classcode", classCode);
        args.putString("kind", kind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        classCode = getArguments().getString("classcode");
        kind = getArguments().getString("kind");

        // The title is chosen by the same kind test that later picks the broadcast action.
        View view = inflater.inflate(R.layout.fragment_all_class, container);
        ((TextView) view.findViewById(R.id.pop_title)).setText("album".equals(kind) ? "专辑分类" : "单集分类");
        recyclerView = (RecyclerView) view.findViewById(R.id.class_list);
        // Three class cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        view.findViewById(R.id.cancel).setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismiss();
            }
        });

        new AsyncTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... params) {
                // Runs off the main thread; a null reply is dealt with in showClasses.
                return ApiClient.getJson(ApiUrls.getClassListUrl(kind));
            }

            @Override
            protected void onPostExecute(JsonObject result) {
                // The dialog may have been closed while the request ran.
                if (isAdded()) {
                    showClasses(result);
                }
            }
        }.execute();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void showClasses(JsonObject result) {
        // A null reply or one without "content" closes the dialog after a toast instead of showing
        // an empty grid.
        if (result == null || !result.has("content")) {
            ToastUtil.show("分类加载失败，请稍后再试");
            dismiss();
            return;
        }
        // num -1 shows the bare name.
        JsonObject all = new JsonObject();
        all.addProperty("tcode", "");
        all.addProperty("tname", "全部");
        all.addProperty("num", -1);
        // Built as JSON so that it goes through the same Gson mapping as the server rows.
        tags.add(MainApplication.getGson().fromJson(all, StoryTag.class));
        // Server order is kept after the first row. Example: five server entries give six rows,
        // and position 3 is content[2].
        for (JsonElement element : result.getAsJsonArray("content")) {
            tags.add(MainApplication.getGson().fromJson(element, StoryTag.class));
        }
        StoryTagListAdapter adapter = new StoryTagListAdapter(activity, tags, classCode);
        adapter.setOnItemClickListener(new StoryTagListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Adapter positions index tags directly, so position 0 selects code "".
                StoryTag tag = tags.get(position);
                Intent intent = new Intent("album".equals(kind) ? "com.zenvonix.albumclasschanged" : "com.zenvonix.storyclasschanged");
                intent.putExtra("curClassCode", tag.getTcode());
                intent.putExtra("curClassName", tag.getTname());
                // Limits delivery to receivers in this app's own package.
                intent.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent);
                // The dialog closes as soon as the choice is sent.
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
