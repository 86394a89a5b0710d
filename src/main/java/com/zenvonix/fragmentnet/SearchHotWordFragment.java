/*
 * Shows the search screen's recent-search tags and a list of hot search words fetched from the
 * server, both laid out as wrapping flexbox rows. A tap in either list comes back through
 * onKeywordClick, which this fragment implements for both adapters and passes on to the
 * KeywordListener set with setKeywordListener. Hot words are fetched on a thread-pool AsyncTask in
 * loadHotWords, once when the view is created and again from the refresh button. A loading view
 * sits in loadingFrame until onPostExecute installs a new HotWordAdapter. The clear-history button
 * asks for confirmation before calling refresh on the tag adapter.
 */
package com.zenvonix.fragmentnet;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.adapter.RecentSearchAdapter;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.fragment.AttachFragment;
import com.zenvonix.json.HotSearch;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;

//热门搜索
public class SearchHotWordFragment extends AttachFragment implements KeywordListener {

    /**
     * Holds the loading view while a hot-word fetch runs; it is emptied with removeAllViews when
     * the fetch ends or when the device is found offline.
     */
    private FrameLayout loadingFrame;
    private View loadingView, rootView;

    private TextView clearAllView, refreshView;// 清空搜索记录
    private RecyclerView tagRecyclerView, hotRecyclerView;
    private RecentSearchAdapter tagAdapter;
    private FlexboxLayoutManager tagLayoutManager, hotLayoutManager;
    /**
     * Written by onBindViewHolder with the item being bound, so it holds whichever hot word was
     * bound most recently.
     */
    private HotSearch currentHotWord;
    private HotWordAdapter hotWordAdapter;
    /**
     * One list instance is handed to every HotWordAdapter, so loads clear and refill it rather
     * than replace it.
     */
    private ArrayList<HotSearch> hotWords = new ArrayList<HotSearch>();

    /**
     * Receiver for keyword taps; while it is null, onKeywordClick drops the tap.
     */
    KeywordListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated through the activity field from AttachFragment; attachToRoot is false because
        // the returned view is attached by the fragment manager.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_search_hot_words, container, false);

        loadingFrame = (FrameLayout) rootView.findViewById(R.id.loading_frame);

        // Two managers are built because a RecyclerView layout manager serves only one
        // RecyclerView; both place items left to right and wrap to a new line when a row is full.
        tagLayoutManager = new FlexboxLayoutManager(activity);
        tagLayoutManager.setFlexDirection(FlexDirection.ROW);
        tagLayoutManager.setFlexWrap(FlexWrap.WRAP);
        tagLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        tagLayoutManager.setAlignItems(AlignItems.FLEX_START);

        hotLayoutManager = new FlexboxLayoutManager(activity);
        hotLayoutManager.setFlexDirection(FlexDirection.ROW);
        hotLayoutManager.setFlexWrap(FlexWrap.WRAP);
        hotLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        hotLayoutManager.setAlignItems(AlignItems.FLEX_START);

        tagRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        tagRecyclerView.setLayoutManager(tagLayoutManager);
        tagAdapter = new RecentSearchAdapter(activity);
        // The fragment itself takes tag taps, so recent-search taps and hot-word taps both reach
        // the same onKeywordClick.
        tagAdapter.setOnKeywordClickListener(this);
        tagRecyclerView.setAdapter(tagAdapter);

        hotRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_hotsearch);
        // No adapter is set here; the hot list stays empty until the first fetch finishes and
        // onPostExecute installs one.
        hotRecyclerView.setLayoutManager(hotLayoutManager);

        refreshView = (TextView) rootView.findViewById(R.id.hot_refresh);
        refreshView.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Connectivity is checked before loading, so an offline tap only shows a toast.
                if(!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    loadHotWords();
                }
            }
        });

        clearAllView = (TextView) rootView.findViewById(R.id.history_clear_all);
        clearAllView.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Only the positive button clears the history; both buttons dismiss the dialog.
                AlertDialog alert = new AlertDialog.Builder(activity).setTitle("确定要清空搜索记录吗?").setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tagAdapter.refresh();
                        dialog.dismiss();
                        return;
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        return;
                    }
                }).show();
                // Styling comes after show() because AlertDialog.getButton returns null until the
                // dialog has been shown.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        });

        // The first fetch starts as soon as the view is built, so hot words appear without a tap.
        loadHotWords();

        return rootView;
    }

    private void loadHotWords() {
        // Each call inflates and adds a new loading view; it is removed in onPostExecute, or at
        // once in the offline branch.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadingFrame, false);
        loadingFrame.addView(loadingView);

        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(activity);
        if(isNetworkAvailable) {
            new AsyncTask<Void, Void, Void>() {
                // This fetch's words, read off the UI thread and put in hotWords on it.
                private ArrayList<HotSearch> fetched = new ArrayList<HotSearch>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the UI thread. A null response or a null content array leaves
                    // fetched empty, and onPostExecute then clears the list and shows no words.
                    JsonObject resultObject = ApiClient.getJson(ApiUrls.getHotSearchUrl());
                    if(resultObject != null) {
                        JsonArray categories = ApiClient.content(resultObject);
                        if(categories != null) {
                            int size = categories.size();
                            for(int i=0; i<size; i++){
                                // Each array element is mapped to a HotSearch with the
                                // application's shared Gson instance.
                                HotSearch category = MainApplication.getGson().fromJson(categories.get(i), HotSearch.class);
                                fetched.add(category);
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // The fetched words replace the previous ones instead of being appended, so a
                    // second refresh lists them once. A new adapter is built on every load, over
                    // the same hotWords list instance.
                    hotWords.clear();
                    hotWords.addAll(fetched);
                    hotWordAdapter = new HotWordAdapter(activity, hotWords);
                    hotWordAdapter.setListener(SearchHotWordFragment.this);
                    hotRecyclerView.setAdapter(hotWordAdapter);
                    // The loading view is taken out only after the new adapter is in place.
                    loadingFrame.removeAllViews();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline, the loading view just added is removed again, and the hot words already
            // shown stay as they are.
            loadingFrame.removeAllViews();
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }

    }

    public void setKeywordListener(KeywordListener listener) {
        this.listener = listener;
    }

    /**
     * Receives taps from both the tag adapter and the hot-word adapter and passes the keyword on
     * unchanged.
     */
    @Override
    public void onKeywordClick(String keyword) {
        if(this.listener != null) {
            this.listener.onKeywordClick(keyword);
        }
    }

    /**
     * A non-static inner adapter, because onBindViewHolder writes the outer currentHotWord field;
     * it shows each HotSearch keyword in a fragment_hot_search_item row.
     */
    class HotWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private KeywordListener listener;
        private ArrayList<HotSearch> hotWords;
        private Activity activity;

        public HotWordAdapter(Activity activity, ArrayList<HotSearch> hotWords) {
            this.hotWords = hotWords;
            this.activity = activity;
        }

        public class HotWordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView keywordView;

            public HotWordViewHolder(View itemView) {
                super(itemView);

                keywordView = (TextView) itemView.findViewById(R.id.hotsearch_key);
                itemView.setOnClickListener(this);
            }

            /**
             * Offline taps show a toast and report no keyword.
             */
            @Override
            public void onClick(View view) {
                if(!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else {
                    // getAdapterPosition returns -1 (NO_POSITION) when the row has no valid
                    // position in the adapter, for example after a data change before the next
                    // layout; such clicks are skipped so the list is never indexed with -1.
                    if (getAdapterPosition() > -1) {
                        HotSearch hotWord = hotWords.get(getAdapterPosition());
                        if (HotWordAdapter.this.listener != null) {
                            HotWordAdapter.this.listener.onKeywordClick(hotWord.getKeyword());
                        }
                    }
                }
            }
        }

        public int getItemCount() {
            // A null list counts as zero rows.
            if(hotWords == null) {
                return 0;
            }
            return hotWords.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_hot_search_item, parent, false);
            return new HotWordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final HotWordViewHolder hotWordHolder = (HotWordViewHolder) holder;
            currentHotWord = hotWords.get(position);
            hotWordHolder.keywordView.setText(currentHotWord.getKeyword());
        }

        /**
         * Taps go nowhere until this is called; loadHotWords calls it right after creating each
         * adapter.
         */
        public void setListener(KeywordListener listener) {
            this.listener = listener;
        }
    }

}
