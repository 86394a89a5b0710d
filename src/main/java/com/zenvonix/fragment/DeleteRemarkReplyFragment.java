/*
 * Shows a one-row bottom menu for deleting one of the user's replies. newInstance stores the reply
 * id, the root remark id and the reply's place in Bundle arguments. A tap on the row checks the
 * network, then deleteReply sends the request on a background task. It broadcasts the change only
 * when the server confirms it.
 */
package com.zenvonix.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zenvonix.R;
import com.zenvonix.adapter.ListItem;
import com.zenvonix.adapter.PopupMenuAdapter;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu for one of the user's own replies. Deleting it on the server broadcasts
 * remarkreplylistchanged with the reply's root remark id (rootid) and its place in that remark's
 * replies (pos).
 */
public class DeleteRemarkReplyFragment extends AttachDialogFragment {
    /** The menu row's code, handed back by PopupMenuAdapter. */
    private static final int MENU_DELETE = 1;

    /**
     * replyId is sent to the server; rootId and replyPosition are only passed on in the broadcast
     * so that the list can find the row.
     */
    public static DeleteRemarkReplyFragment newInstance(int replyId, int rootId, int replyPosition) {
        DeleteRemarkReplyFragment fragment = new DeleteRemarkReplyFragment();
        Bundle args = new Bundle();
        args.putInt("id", replyId);
        args.putInt("rootid", rootId);
        args.putInt("pos", replyPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless, so that only the layout and the given style show.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Must come before the content is set, hence before the inflate below.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);

        View view = inflater.inflate(R.layout.fragment_delete_remarkreply, container);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.pop_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        List<ListItem> items = new ArrayList<ListItem>();
        ListItem item = new ListItem();
        item.setTitle("删除");
        item.setIconRes(MENU_DELETE);
        // The only row, so MENU_DELETE is the only code a tap can return.
        items.add(item);
        PopupMenuAdapter adapter = new PopupMenuAdapter(activity, items);
        adapter.setOnItemClickListener(new PopupMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String code) {
                // Checked before the code: with no network, a toast shows and the dialog stays
                // open.
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                } else if (Integer.parseInt(code) == MENU_DELETE) {
                    deleteReply();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.cancel).setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full width, set once the window exists, in onStart.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * A reply is itself a remark on the server, so it goes through the remark delete call; only
     * the exact answer "s" counts as deleted. The dialog closes at once, as the remark delete does.
     */
    private void deleteReply() {
        // The id and the broadcast are both taken from the arguments now, on the main thread,
        // before the dialog is dismissed.
        final int replyId = getArguments().getInt("id");
        final Intent intent = new Intent("com.zenvonix.remarkreplylistchanged");
        intent.putExtra("rootid", getArguments().getInt("rootid"));
        intent.putExtra("pos", getArguments().getInt("pos"));
        // Keeps the broadcast inside this app.
        intent.setPackage(activity.getPackageName());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The reply id is sent with the signed-in user id from AdConfig.
                return ApiClient.getString(ApiUrls.deleteRemarkUrl(AdConfig.getUserId(), replyId));
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result, from a failed request, also shows the failure toast.
                if ("s".equals(result)) {
                    activity.sendBroadcast(intent);
                } else {
                    ToastUtil.show("删除失败，请稍后再试");
                }
            }
        }.execute();
        dismiss();
    }
}
