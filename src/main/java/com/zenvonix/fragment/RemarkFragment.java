/*
 * Bottom-anchored comment sheet for one story that loads its existing remarks into a single-column
 * list and lets the user post a new one. newInstance packs the id, phone number and title into
 * arguments, and onCreate sets the style and caches the context. onCreateView then positions the
 * window, reads the arguments and builds the content view, which starts the first load. The
 * fragment owns the remarks list and shares it with the adapter: loading appends to it and a
 * successful post inserts at index 0. Network calls run in AsyncTasks, and views are touched only
 * in onPostExecute.
 */
package com.zenvonix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.adapter.RemarkAdapter;
import com.zenvonix.handler.HandlerFactory;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.ApiClient;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.json.Remark;
import com.zenvonix.widget.SpacingItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * Description: 留言底部框
 *
 */

public class RemarkFragment extends AttachDialogFragment {
    /**
     * Cached in onCreate, which runs before onCreateView, so initContentView and both tasks can
     * use it.
     */
    private Context context;

    /**
     * Same instance the adapter is built over, so changes made here appear after a notify call.
     */
    private List<Remark> remarks = new ArrayList<>();
    /**
     * Story id kept as a string; both tasks pass it to Integer.parseInt, so it must hold a decimal
     * int or the background call throws NumberFormatException.
     */
    private String gsid;
    private String mobile;
    private String storyTitle;

    /**
     * Frame that shows either the loading view or contentView; the container parameter of
     * onCreateView shadows this field.
     */
    private FrameLayout container;
    private EditText contentInput;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private RemarkAdapter remarkAdapter;
    private TextView submitButton;
    private TextView cancelButton;
    private Handler handler;
    private View loadingView;
    private View contentView;

    /**
     * Share of screen height given to the sheet in onStart; a 1920 px tall screen gives (int)(1920
     * * 0.6) = 1152 px.
     */
    private double dialogHeightRatio = 0.6;

    /**
     * The values go into arguments because arguments survive fragment recreation; they are read
     * back in onCreateView.
     */
    public static RemarkFragment newInstance(String gsid, String mobile, String storyTitle) {
        RemarkFragment fragment = new RemarkFragment();
        Bundle args = new Bundle();
        args.putString("gsid", gsid);
        args.putString("mobile", mobile);
        args.putString("storyTitle", storyTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // BOTTOM with CENTER_HORIZONTAL anchors the sheet to the lower edge; the window size is
        // set later, in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);

        // Without arguments the three fields stay null, and the later parseInt on gsid throws.
        if (getArguments() != null) {
            gsid = getArguments().getString("gsid");
            mobile = getArguments().getString("mobile");
            storyTitle = getArguments().getString("storyTitle");
        }

        handler = HandlerFactory.create(context);

        // Inflated against the parameter container; the field of the same name is only assigned on
        // the next line.
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = (FrameLayout) rootView.findViewById(R.id.loadframe);

        initContentView();

        return rootView;
    }

    private void initContentView() {

        // Built here but not shown yet: loadRemarks first fills the frame with a loading view and
        // swaps contentView in when the list arrives.
        contentView = LayoutInflater.from(context).inflate(R.layout.remark_fragment, RemarkFragment.this.container, false);
        contentInput = (EditText) contentView.findViewById(R.id.remark_content);
        submitButton = (TextView) contentView.findViewById(R.id.remark_content_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When StringUtil.isEmpty reports the text as empty, the else branch shows a toast
                // and nothing is sent.
                if (!StringUtil.isEmpty(RemarkFragment.this.contentInput.getText().toString())) {
                    // 内容
                    String content = RemarkFragment.this.contentInput.getText().toString();
                    // The braces are escaped because they are regex metacharacters; "a{b}" becomes
                    // "a【b】" before the text is encoded.
                    content = content.replaceAll("\\{", "【").replaceAll("\\}", "】");
                    content = StringUtil.encode(content);

                    // 发表时间
                    String sendTime = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());

                    // The anonymous task below captures this final copy, and it captures sendTime
                    // the same way; the SSSS pattern pads milliseconds to four digits, so 123 ms
                    // ends the stamp with 0123.
                    final String finalContent = content;
                    new AsyncTask<Void, Void, Remark>() {
                        @Override
                        protected Remark doInBackground(Void... voids) {
                            // AdConfig is initialised on the background thread just before
                            // getUserId is read.
                            AdConfig.init(MainApplication.appContext);
                            String url = ApiUrls.buildRemarkUrl(AdConfig.getUserId(),
                                    Integer.parseInt(RemarkFragment.this.gsid), 0,
                                    finalContent, 0, "",
                                    sendTime);
                            // A null response makes the task return null; onPostExecute then does
                            // nothing and leaves the typed text in place for another try.
                            JsonObject returnJson = ApiClient.getJson(url);
                            if (returnJson == null) {
                                return null;
                            } else {
                                // The reply maps to a single Remark whose content arrives encoded
                                // and is decoded in onPostExecute.
                                return MainApplication.getGson().fromJson(returnJson, Remark.class);
                            }
                        }

                        @Override
                        protected void onPostExecute(Remark remark) {
                            super.onPostExecute(remark);
                            if (remark != null) {
                                remark.setContent(StringUtil.decode(remark.getContent()));
                                // Index 0 puts the new remark above the loaded ones. This relies
                                // on remarkAdapter having been created by loadRemarks'
                                // onPostExecute.
                                RemarkFragment.this.remarks.add(0, remark);
                                RemarkFragment.this.remarkAdapter.notifyItemInserted(0);
                                RemarkFragment.this.remarkAdapter.notifyItemRangeChanged(0, RemarkFragment.this.remarks.size());
                                RemarkFragment.this.remarkAdapter.notifyDataSetChanged();

                                // The input is cleared and the keyboard hidden only after a
                                // successful post.
                                RemarkFragment.this.contentInput.setText("");
                                InputMethodManager imm = (InputMethodManager) RemarkFragment.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(RemarkFragment.this.contentInput.getWindowToken(), 0);
                                }
                                // Listeners for this action can refresh a remark count; it is sent
                                // only on success.
                                RemarkFragment.this.context.sendBroadcast(new Intent("com.zenvonix.remarkcountchanged"));
                                ToastUtil.init(MainApplication.appContext);
                                ToastUtil.show("发送成功");
                            }
                        }
                    }.execute();

                } else {
                    ToastUtil.init(MainApplication.appContext);
                    ToastUtil.show("留言内容不能为空");
                }
            }
        });
        recyclerView = (RecyclerView) contentView.findViewById(R.id.pop_list);
        // One span, vertical, not reversed, which makes a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false));
        // 列表项之间的间距
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(context, GridLayoutManager.VERTICAL);
        // Two decorations, one per orientation, each given a spacing of 5.
        spacingItemDecoration.setSpacing(5);
        SpacingItemDecoration spacingItemDecorationLeft = new SpacingItemDecoration(context, GridLayoutManager.HORIZONTAL);
        spacingItemDecorationLeft.setSpacing(5);
        recyclerView.addItemDecoration(spacingItemDecoration);
        recyclerView.addItemDecoration(spacingItemDecorationLeft);

        cancelButton = (TextView) contentView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the sheet without sending anything.
                RemarkFragment.this.dismiss();
            }
        });

        // Starts the first fetch; it is reached once per onCreateView.
        loadRemarks();
    }

    private void loadRemarks() {
        // The loading view fills the frame until onPostExecute removes every child.
        loadingView = LayoutInflater.from(context).inflate(R.layout.loading, container, false);
        container.addView(loadingView);

        new AsyncTask<Void, Void, List<Remark>>() {
            @Override
            protected List<Remark> doInBackground(Void... voids) {
                List<Remark> list = new ArrayList<Remark>();
                String url = ApiUrls.buildRemarkListUrl(Integer.parseInt(RemarkFragment.this.gsid), 0);
                String returnJsonString = ApiClient.getString(url);
                // A null string means no response, and the task ends with null.
                if (returnJsonString == null) {
                    return null;
                } else {
                    JsonObject returnJson;
                    try {
                        returnJson = new JsonParser().parse(returnJsonString).getAsJsonObject();
                    } catch (RuntimeException e) {
                        // Text that is no JSON object takes the null branch below.
                        returnJson = null;
                    }
                    if (returnJson == null) {
                        return null;
                    } else {
                        // ApiClient.content picks the remark array out of the reply; a null result
                        // also ends the task with null.
                        JsonArray ja_content = ApiClient.content(returnJson);
                        if (ja_content == null) {
                            return null;
                        } else {
                            int length = ja_content.size();
                            for (int i = 0; i < length; i++) {
                                // Each element is mapped and decoded on the background thread, so
                                // onPostExecute only has to append.
                                Remark remark = MainApplication.getGson().fromJson(ja_content.get(i), Remark.class);
                                remark.setContent(StringUtil.decode(remark.getContent()));
                                list.add(remark);
                            }
                            // An empty array returns null, the same as a failure, so the caller
                            // handles both cases alike.
                            if (list.size() > 0)
                                return list;
                            else
                                return null;
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(List<Remark> list) {
                super.onPostExecute(list);
                // For null, which covers both failure and no remarks, nothing is appended, but the
                // adapter is still built so the list area appears.
                if (list != null) {
                    for (Remark remark : list) {
                        RemarkFragment.this.remarks.add(remark);
                    }
                }
                // The adapter is created here and not in initContentView, so it exists only after
                // this first load finishes.
                RemarkFragment.this.remarkAdapter = new RemarkAdapter(RemarkFragment.this.context, RemarkFragment.this.remarks, RemarkFragment.this.mobile);
                RemarkFragment.this.recyclerView.setAdapter(RemarkFragment.this.remarkAdapter);
                // Swaps the loading view for contentView.
                RemarkFragment.this.container.removeAllViews();
                RemarkFragment.this.container.addView(contentView);
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);

        // Set here so that onCreateView, which runs later, can use it.
        context = getContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Width fills the parent and height is a share of screen height; a 2000 px tall screen
        // gives 1200 px.
        int height = (int) (context.getResources().getDisplayMetrics().heightPixels * dialogHeightRatio);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Touching outside the sheet closes it.
        getDialog().setCanceledOnTouchOutside(true);
    }
}
