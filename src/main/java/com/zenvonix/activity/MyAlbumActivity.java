/*
 * Lists one user's albums from the server and lets the viewer open, add, edit or delete them, or,
 * when a gsid extra is passed, file that story into a chosen album. onCreate takes personalMobile
 * from the intent, or else from AdConfig.getUserId(). With a value it calls setupRecycler, which
 * runs loadAlbums; an AlbumLoadTask then fetches the JSON off the main thread and rebuilds
 * AlbumAdapter in applyLoadedAlbums. Without a value it shows the no-login layout and only loads
 * the banner ad. The activity and the adapter share the same albums list, so reloads and deletes
 * change what both see. The add, edit and delete controls are hidden unless personalMobile equals
 * the stored user id.
 */
package com.zenvonix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.json.Myalbum;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.DividerItemDecoration;
import com.zenvonix.widget.EmptyRecyclerView;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class MyAlbumActivity extends BaseActivity {

    /**
     * Request code used by openAddAlbum; onActivityResult reloads the list when the returned
     * result code equals this value.
     */
    protected static final int REQUEST_ADD_ALBUM = 1;
    /**
     * Request code used by the edit button; onActivityResult reloads the list when the returned
     * result code equals this value.
     */
    protected static final int REQUEST_EDIT_ALBUM = 2;
    /**
     * Replaced by a new adapter on every completed load in applyLoadedAlbums. It is null until the
     * first load ends, which is why updatePlayState and onQueueChanged check it before notifying.
     */
    private AlbumAdapter albumAdapter;
    private EmptyRecyclerView recyclerView;
    private FrameLayout loadingFrame;
    private View loadingView;
    /**
     * Story id from the intent. When it is non-empty, tapping an album calls collectAlbum instead
     * of opening the album's story list.
     */
    private String gsid;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ActionBar actionBar;
    /**
     * Assigned in onCreateOptionsMenu and handed to setPlaybackController there.
     */
    public MainPlayJumpActionProvider playJumpProvider;
    /**
     * The list the screen shows. AlbumAdapter gets this same reference, so applyLoadedAlbums
     * refilling it and the adapter removing from it both act on one list.
     */
    private ArrayList<Myalbum> albums = new ArrayList<Myalbum>();
    /**
     * Size of the last fetched JSON array. It is written on the background thread in
     * loadAlbumsInBackground.
     */
    private int albumCount;
    /**
     * Overwritten by every onBindViewHolder call, so it holds the most recently bound row, not a
     * selected album.
     */
    private Myalbum currentAlbum;
    private Context context;
    private AlbumLoadTask loadTask;
    private RelativeLayout emptyLayout;
    private LinearLayout contentLayout;
    private TextView addAlbumButton;
    private TextView addNewText;
    /**
     * Owner of the listed albums. An empty value selects the no-login layout and skips loading the
     * list.
     */
    private String personalMobile;
    private String personalName;
    private TextView loginButton;
    private RelativeLayout mainLayout;
    private RelativeLayout noLoginLayout;
    private TintImageView playAllButton;
    private TextView albumCountText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_myalbum);
        // The three values are read only when extras exist; otherwise all three stay null.
        if (getIntent().getExtras() != null) {
            personalMobile = getIntent().getStringExtra("personalmobile");
            personalName = getIntent().getStringExtra("personalname");
            gsid = getIntent().getStringExtra("gsid");
        }
        // Falls back to the stored user id, so opening the screen without extras lists the
        // viewer's own albums. If that is empty too, the else branch below runs.
        if (StringUtil.isEmpty(personalMobile)){
            AdConfig.init(MainApplication.appContext);
            personalMobile = AdConfig.getUserId();
        }
        loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // Both setupToolbar and initViews compare personalMobile with the stored id, so it must be
        // resolved above before either runs.
        setupToolbar();
        initViews();
        // loadAd puts the ad into topAdLayout, which initViews assigns, so this branch has to
        // follow initViews. Both branches end up calling loadAd, either directly or through
        // setupRecycler.
        if (StringUtil.isNotEmpty(personalMobile)) {
            setupRecycler();
        } else {
            contentLayout.setVisibility(View.GONE);
            loadAd();
        }
    }

    /**
     * Container for the express ad. It is filled and made visible only from the onADLoaded
     * callback.
     */
    private RelativeLayout topAdLayout;
    /**
     * Finds the views, hides the owner-only add controls, wires the add and login clicks, and
     * chooses between the main layout and the no-login layout from personalMobile.
     */
    private void initViews() {
        topAdLayout = (RelativeLayout) findViewById(R.id.top_ad_layout);
        contentLayout = (LinearLayout) findViewById(R.id.all_layout_main);
        playAllButton = (TintImageView) findViewById(R.id.play_all);
        albumCountText = (TextView) findViewById(R.id.play_all_number);
        albumCountText.setTextColor(ContextCompat.getColor(context,R.color.text_color));
        playAllButton.setImageResource(R.mipmap.myalbum);
        playAllButton.setImageTintList(R.color.blue);
        addAlbumButton = (TextView) findViewById(R.id.clear_all);
        // only the owner of the albums may add new ones
        String mobile = StringUtil.nullToEmpty(personalMobile);
        // AdConfig.init is called before each read of the stored user id and of the ad flag in
        // this class.
        AdConfig.init(MainApplication.appContext);
        if (!mobile.equals(AdConfig.getUserId())) {
            addAlbumButton.setVisibility(View.GONE);
        }
        addAlbumButton.setText("＋新增专辑");
        addAlbumButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Only this add button checks the network. The add_new text below opens the add
                // screen without that check.
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                    return;
                }
                openAddAlbum();
            }
        });

        // Second way into the add screen, hidden for non-owners in the same way as the button
        // above.
        addNewText = (TextView) findViewById(R.id.add_new);
        String addNewMobile = StringUtil.nullToEmpty(personalMobile);
        AdConfig.init(MainApplication.appContext);
        if (!addNewMobile.equals(AdConfig.getUserId())) {
            addNewText.setVisibility(View.GONE);
        }
        addNewText.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                openAddAlbum();
            }
        });

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        noLoginLayout = (RelativeLayout) findViewById(R.id.nologin_layout);
        loginButton = (TextView) findViewById(R.id.login);

        // Opens the login screen. After a login, the list is loaded through onUserLoginChanged.
        loginButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(MyAlbumActivity.this, LoginInnerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        if (StringUtil.isNotEmpty(personalMobile)) {
            mainLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserLoginChanged(Intent intent) {
        if (StringUtil.isEmpty(personalMobile)){
            AdConfig.init(MainApplication.appContext);
            personalMobile = AdConfig.getUserId();
        }
        mainLayout.setVisibility(View.VISIBLE);
        noLoginLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        setupRecycler();
    }

    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView adView;
    /**
     * Returns without requesting anything when AdConfig.isAdEnabled() is false. Otherwise it
     * builds a full-width, auto-height express ad and requests a single ad. Every listener
     * callback except onADLoaded does nothing.
     */
    private void loadAd() {
        AdConfig.init(MainApplication.appContext);
        if (!AdConfig.isAdEnabled()) {
            return;
        } else {
            nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getResources().getString(R.string.gdt_appid),
                    getResources().getString(R.string.gdt_myalbum),
                    new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onNoAD(AdError adError) {

                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> list) {
                            // The earlier ad view is destroyed before it is replaced, so a
                            // repeated load keeps at most one live ad view.
                            if (adView != null) {
                                adView.destroy();
                            }
                            // The container may start out hidden, so it is made visible here, and
                            // any old child is cleared before the new view is added.
                            if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                                topAdLayout.setVisibility(View.VISIBLE);
                            }
                            if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                                topAdLayout.removeAllViews();
                            }
                            // One ad was requested by loadAD(1), so the first entry is the one
                            // shown.
                            adView = list.get(0);
                            if (topAdLayout != null) {
                                topAdLayout.addView(adView);
                            }
                            // Rendering is started after the view is attached to the container.
                            adView.render();
                        }

                        @Override
                        public void onRenderFail(NativeExpressADView nativeExpressADView) {
                        }
                        @Override
                        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADExposure(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADClicked(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADClosed(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

                        }
                    });
            nativeExpressAD.loadAD(1);
        }
    }

    /**
     * Turns off the action bar title and uses the custom toolbarTitle view instead. For another
     * user's list the title becomes personalName followed by the suffix; for the viewer's own list
     * the layout's text is kept.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // The back arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }});
        String mobile = StringUtil.nullToEmpty(personalMobile);
        AdConfig.init(MainApplication.appContext);
        if (!mobile.equals(AdConfig.getUserId())) {
            toolbarTitle.setText(personalName + " 自建的专辑");
        }
    }

    /**
     * Sets up the vertical list with dividers and with the empty view that EmptyRecyclerView shows
     * when the adapter has no items, then starts the album load and the ad load. It runs from
     * onCreate and from onUserLoginChanged.
     */
    private void setupRecycler() {
        recyclerView = (EmptyRecyclerView) findViewById(R.id.my_recyclerview);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, true);
        recyclerView.addItemDecoration(dividerItemDecoration);
        emptyLayout = (RelativeLayout) findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyLayout);
        recyclerView.setHasHeader(false);
        loadAlbums();
        loadAd();
    }

    /**
     * With a network, it adds a loading view to loadingFrame and starts a new AlbumLoadTask;
     * applyLoadedAlbums removes that view. Without a network it only shows a toast and leaves the
     * list as it is. loadTask keeps only the newest task, and that is the one onDestroy cancels.
     */
    private void loadAlbums() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            loadingView = LayoutInflater.from(this).inflate(R.layout.loading, loadingFrame, false);
            loadingFrame.addView(loadingView);
            loadTask = new AlbumLoadTask();
            loadTask.execute();
        } else {
            ToastUtil.show("无网络，请检查您的手机能否上网");
        }
    }

    @Override
    public void updatePlayState() {
        super.updatePlayState();
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onQueueChanged() {
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == REQUEST_EDIT_ALBUM) {
            // 修改专辑之后，需要重新获取
            loadAlbums();
        } else if (resultCode == REQUEST_ADD_ALBUM){
            loadAlbums();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null)
            loadTask.cancelLoad();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMyAlbumCountChanged() {
        loadAlbums();
    }

    /**
     * Fetches the album list for personalMobile and returns true on success; the result is passed
     * to applyLoadedAlbums.
     */
    class AlbumLoadTask extends AsyncTask<Void, Void, Boolean> {
        // The albums parsed off the main thread; applyLoadedAlbums puts them into albums.
        private ArrayList<Myalbum> rows;

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadAlbumsInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyLoadedAlbums(result);
        }

        /**
         * Runs off the main thread and fills a new list, leaving the one the adapter shows alone.
         * If parsing fails after the new list is made, it stays empty or partly filled, and false
         * is returned.
         */
        protected Boolean loadAlbumsInBackground(Void... params) {
            try {
                // The URL is built from personalMobile, and ApiClient.content pulls the JSON array
                // out of the response. If either call throws, rows stays null.
                JsonArray array = ApiClient.content(ApiClient.getJson(ApiUrls.albumListUrl(personalMobile)));
                albumCount = array.size();

                rows = new ArrayList<Myalbum>();
                for (int i = 0; i < albumCount; i++) {
                    // Each array element is mapped to a Myalbum with the application's shared
                    // Gson.
                    Myalbum album = MainApplication.getGson().fromJson(array.get(i),
                            Myalbum.class);
                    rows.add(album);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on both success and failure, since the result is not checked. The loaded albums
         * replace the list's, the adapter is rebuilt over whatever the list holds, and the loading
         * view added by loadAlbums is removed here.
         */
        protected void applyLoadedAlbums(final Boolean result) {
            // rows is null when the fetch failed before a list was made, and then the previous
            // albums are kept. On a first load that fails, albums stays empty and the count reads
            // 0.
            if (rows != null) {
                albums.clear();
                albums.addAll(rows);
            }
            // The new adapter wraps the same albums list rather than a copy.
            albumAdapter = new AlbumAdapter(MyAlbumActivity.this, albums);
            recyclerView.setAdapter(albumAdapter);
            // Clears every child of the frame, including loading views left by overlapping loads.
            loadingFrame.removeAllViews();
            // The count comes from albums.size(); for example, three albums give "共3个专辑".
            albumCountText.setText("共"+albums.size()+"个专辑");
        }

        /**
         * cancel(true) may interrupt the background work, and AsyncTask then skips onPostExecute,
         * so applyLoadedAlbums does not run for a cancelled task.
         */
        public void cancelLoad() {
            cancel(true);
        }
    }

    /**
     * Joins the current album names with StringUtil.listToString and passes them to the add
     * screen. The screen is started for a result so that onActivityResult can reload the list.
     */
    private void openAddAlbum() {
        Intent intent = new Intent(MyAlbumActivity.this, AddMyalbumActivity.class);
        ArrayList<String> mynames = new ArrayList<>();
        for (Myalbum album : albums) {
            mynames.add(album.getName());
        }
        intent.putExtra("myalbumname", StringUtil.listToString(mynames));
        startActivityForResult(intent, REQUEST_ADD_ALBUM);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
    }

    /**
     * Binds each album to a row with a cover, a name and a story count. Every row uses view type
     * 1, and the row's click handlers read the album at click time.
     */
    class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int viewType = 1;
        /**
         * Same list object as the activity's albums until updateAlbums replaces it.
         */
        private ArrayList<Myalbum> albums;
        private Activity activity;

        public AlbumAdapter(Activity activity, ArrayList<Myalbum> albums) {
            this.albums = albums;
            this.activity = activity;
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AlbumViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_myalbum_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A non-empty pic is loaded as a URI by the SimpleDraweeView. Otherwise a placeholder
            // bitmap is decoded from resources on every bind. The count text for getTiaoshu() of 5
            // is "5个故事".
            if (holder instanceof AlbumViewHolder) {
                currentAlbum = albums.get(position);
                if (StringUtil.isNotEmpty(currentAlbum.getPic())) {
                    ((AlbumViewHolder) holder).coverImage.
                            setImageURI(Uri.parse(currentAlbum.getPic()));
                } else {
                    ((AlbumViewHolder) holder).coverImage.setImageBitmap(BitmapFactory.
                            decodeResource(getResources(), R.drawable.placeholder_disk_210));
                }
                ((AlbumViewHolder) holder).titleText.setText(currentAlbum.getName());
                ((AlbumViewHolder) holder).countText.setText(currentAlbum.getTiaoshu() + "个故事");
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return albums == null ? 0 : albums.size();
        }

        /**
         * Replaces the list reference and redraws all rows.
         */
        public void updateAlbums(ArrayList<Myalbum> albums) {
            this.albums = albums;
            notifyDataSetChanged();
        }

        /**
         * Listeners are set once per holder and look up getAdapterPosition() when clicked, so a
         * recycled holder acts on the album it currently shows.
         */
        public class AlbumViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView coverImage;
            protected TextView titleText;
            protected TextView countText;
            LinearLayout titleLayout;
            TintImageView editButton;
            TintImageView deleteButton;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                coverImage = (SimpleDraweeView) itemView.findViewById(R.id.myalbum_pic);
                titleText = (TextView) itemView.findViewById(R.id.myalbum_name);
                countText = (TextView) itemView.findViewById(R.id.myalbum_count);
                titleLayout = (LinearLayout) itemView.findViewById(R.id.middle_title_layout);
                titleLayout.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                            return;
                        }
                        // getAdapterPosition() returns -1 while the row has no valid position, for
                        // example during removal, and the click is then ignored.
                        if (getAdapterPosition() > -1) {
                            // This local shadows the activity's currentAlbum field.
                            Myalbum currentAlbum = albums.get(getAdapterPosition());
                            if (StringUtil.isEmpty(gsid)) {
                                Intent intent = new Intent(activity, StoryofmyalbumActivity.class);

                                // The id is sent as a string, together with the name, the cover
                                // and the owner, so the story list can load that album.
                                intent.putExtra("myalbumId", ""+currentAlbum.getId());
                                intent.putExtra("myalbumName", currentAlbum.getName());
                                intent.putExtra("myalbumPic", currentAlbum.getPic());
                                intent.putExtra("personalmobile", personalMobile);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                            } else {
                                // a story was passed in: add it to the chosen album
                                collectAlbum(currentAlbum.getId(),gsid);
                            }
                        }
                    }
                });
                editButton = (TintImageView) itemView.findViewById(R.id.my_edit);
                // Edit and delete visibility is decided when each holder is created, by the same
                // owner check used for the add button.
                String editMobile = StringUtil.nullToEmpty(personalMobile);
                AdConfig.init(MainApplication.appContext);
                if (!editMobile.equals(AdConfig.getUserId())) {
                    editButton.setVisibility(View.GONE);
                }
                editButton.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                            return;
                        }
                        int position = getAdapterPosition();
                        if (position > -1) {
                            int albumId = albums.get(position).getId();
                            String albumName = albums.get(position).getName();
                            Intent intent = new Intent(activity, AddMyalbumActivity.class);
                            // The id is passed as a string along with the current name. The add
                            // screen opens in edit mode for a result, so the list can be reloaded
                            // afterwards.
                            intent.putExtra("myalbumid", ""+albumId);
                            intent.putExtra("myalbumname", albumName);
                            startActivityForResult(intent, REQUEST_EDIT_ALBUM);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                        }
                    }
                });
                deleteButton = (TintImageView) itemView.findViewById(R.id.my_delete);
                // The delete button uses the same owner check as edit.
                String deleteMobile = StringUtil.nullToEmpty(personalMobile);
                AdConfig.init(MainApplication.appContext);
                if (!deleteMobile.equals(AdConfig.getUserId())) {
                    deleteButton.setVisibility(View.GONE);
                }
                deleteButton.setOnClickListener(new ThrottleClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!NetworkUtil.isNetworkAvailable(activity)) {
                            ToastUtil.show("无网络，请检查您的手机能否上网");
                            return;
                        }
                        // Deletion happens only after the positive button is confirmed; the
                        // negative button just dismisses the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("确定要删除吗?")
                            .setPositiveButton(activity.getString(R.string.delete),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The position is read when the delete is confirmed; the album
                                    // is looked up again after the request returns, since an
                                    // earlier delete may have moved it.
                                    final int position = getAdapterPosition();
                                    if (position > -1) {
                                        // The object is kept so that indexOf can find it later.
                                        // For example, with A, B and C, B is at 1 when confirmed;
                                        // if A is removed first, indexOf returns 0 and B's row is
                                        // still the one removed.
                                        final Myalbum removed = albums.get(position);
                                        final int myalbumId = albums.get(position).getId();
                                        new AsyncTask<Void, Void, String>() {

                                            @Override
                                            protected String doInBackground(Void... params) {
                                                return deleteInBackground(params);
                                            }

                                            @Override
                                            protected void onPostExecute(final String result) {
                                                onDeleteResult(result);
                                            }

                                            protected String deleteInBackground(Void... params) {
                                                // The delete request carries the stored user id and
                                                // the album id, and its raw response string is
                                                // returned.
                                                AdConfig.init(MainApplication.appContext);
                                                return ApiClient.getString(
                                                        ApiUrls.deleteAlbumUrl(AdConfig.getUserId(), myalbumId)
                                                    );
                                            }

                                            protected void onDeleteResult(String result) {
                                                super.onPostExecute(result);
                                                int position = albums.indexOf(removed);
                                                // Only the response "s" removes a row, and only if
                                                // the album is still in the list. Any other
                                                // response, including null, leaves the list
                                                // unchanged without a message.
                                                if ("s".equals(result) && position > -1) {
                                                    albums.remove(position);
                                                    notifyItemRemoved(position);
                                                    // The rows after the removed one are rebound so
                                                    // their positions stay current. This is skipped when
                                                    // the last row was removed; for example, removing
                                                    // index 1 of 4 leaves size 3 and rebinds 2 rows from
                                                    // index 1.
                                                    if (position != albums.size()) {
                                                        notifyItemRangeChanged(position, albums.size() - position);
                                                    }
                                                    AlbumAdapter.this.notifyDataSetChanged();
                                                    // The adapter's list is the activity's albums, so
                                                    // this count reflects the removal.
                                                    albumCountText.setText("共"+MyAlbumActivity.this.albums.size()+"个专辑");
                                                }
                                            }
                                        }.execute();
                                    }
                                }
                            }).setNegativeButton(
                            activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            }).show();
                        // AlertDialog.getButton returns the buttons only once the dialog is shown,
                        // which is why styling follows show().
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.
                                getColor(activity, R.color.dialogSureBg));
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.
                                getColor(activity, R.color.dialogCancelBg));
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playjump, menu);
        MenuItem menuItem = menu.findItem(R.id.main_play_audio_jump);
        playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.
                getActionProvider(menuItem);
        playJumpProvider.setContext(context);
        setPlaybackController(playJumpProvider);
        return true;
    }

    /**
     * Sends the album id and the story id with the stored user id. On "s" it shows a success toast
     * and finishes, returning to the caller. On "e" it reports that the story is already in the
     * album. Any other response, including null, shows the retry message.
     */
    private void collectAlbum(final int albumid, final String curGsid) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return collectInBackground(params);
            }

            @Override
            protected void onPostExecute(final String result) {
                onCollectResult(result);
            }

            protected String collectInBackground(Void... params) {
                AdConfig.init(MainApplication.appContext);
                return ApiClient.getString(
                        ApiUrls.collectUrl(AdConfig.getUserId(), albumid, curGsid)
                );
            }
            protected void onCollectResult(String result) {
                super.onPostExecute(result);
                if ("s".equals(result)) {
                    ToastUtil.show("收录成功");
                    finish();
                } else if ("e".equals(result)) {
                    ToastUtil.show("故事已经存在专辑中");
                } else {
                    ToastUtil.show("收录失败，请稍后重试");
                }
            }
        }.execute();
    }
}
