/*
 * Shows remarks, each with avatar, nickname, level, time, text and a nested reply list, and lets
 * the user open a poster's page, reply, or delete their own remark. Row taps and the reply button
 * check login first, sending a logged-out user to the login screen and otherwise calling
 * OnRemarkActionListener.onItemClick with the row position. Deleting asks for confirmation, sends
 * the request on an AsyncTask and, on success, removes the remark by id and broadcasts the change.
 * The remarks list, currentMobile and both listeners are shared by all holders and read at click
 * time.
 */
package com.zenvonix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.activity.LoginInnerActivity;
import com.zenvonix.activity.PersonalHomePageActivity;
import com.zenvonix.json.Remark;
import com.zenvonix.json.RemarkReply;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.widget.NoScrollListView;
import com.zenvonix.widget.ThrottleClickListener;

import java.util.List;

/**
 * 面板
 *
 * 
 */
public class RemarkAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * remarks
     */
    private List<Remark> remarks;

    /**
     * 当前用户手机号
     */
    private String currentMobile;

    /**
     * context
     */
    private Context context;

    /**
     * 构造方法
     *
     * @param demos  列表
     * @param currentMobile  currentMobile
     */
    public RemarkAdapter(Context context, List<Remark> demos, String currentMobile) {
        // The same list object is kept, so the removal done after a delete also changes the
        // caller's list.
        remarks = demos;
        this.currentMobile = currentMobile;
        this.context = context;
    }

    /**
     * Rows already bound keep their delete button state until rebound; the new value is used by
     * later binds and by later delete requests.
     */
    public void setCurrentMobile(String m) {
        this.currentMobile = m;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindHolder((RemarkViewHolder) holder, position);
    }

    /**
     * RemarkViewHolder
     *
     * 
     */
    public class RemarkViewHolder extends RecyclerView.ViewHolder {
        /**
         * 头像
         */
        public SimpleDraweeView avatar;

        /**
         * nick
         */
        public TextView nickView;

        /**
         * LV
         */
        public TextView levelView;

        /**
         * time
         */
        public TextView timeView;

        /**
         * content
         */
        public TextView contentView;

        /**
         * repliesList
         */
        public NoScrollListView repliesList;

        /**
         * id
         */
        public final TextView idView;

        /**
         * mobile
         */
        public TextView mobileView;

        /**
         * 回复按钮
         */
        public ImageView replyButton;
        /**
         * deleteButton
         */
        public TextView deleteButton;

        /**
         * 构造方法
         *
         * @param itemView view
         */
        public RemarkViewHolder(View itemView) {
            // Click listeners are attached once per holder and read adapter state when clicked,
            // not when bound.
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.headimg);
            avatar.setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Without network the tap only shows a toast.
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        // 跳到别人的主页

                        int p = getAdapterPosition();
                        // The position is read at click time, so it follows rows that shifted
                        // after binding. A row being removed or not yet laid out has none.
                        if (p == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Remark r = remarks.get(p);
                        // The poster's mobile and nickname travel to the home page as extras.
                        Intent intent = new Intent(context, PersonalHomePageActivity.class);
                        intent.putExtra("personalmobile", r.getMobile());
                        intent.putExtra("personalname", r.getNick());
                        // The next line casts context to Activity, so this adapter must be built
                        // with an Activity context.
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    }
                }
            });
            nickView = (TextView) itemView.findViewById(R.id.nick);
            levelView = (TextView) itemView.findViewById(R.id.level);
            timeView = (TextView) itemView.findViewById(R.id.addtime);
            contentView = (TextView) itemView.findViewById(R.id.remark_content);
            repliesList = (NoScrollListView) itemView.findViewById(R.id.replyList);
            // The hidden id view holds the bound remark's id as text; the delete flow reads it
            // from here.
            idView = (TextView) itemView.findViewById(R.id.hide_remark_id);
            mobileView = (TextView) itemView.findViewById(R.id.hide_mobile);
            replyButton = (ImageView) itemView.findViewById(R.id.to_reply);
            replyButton.setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Login state is checked on every tap after init, so a login made since
                    // binding is seen at once.
                    AdConfig.init(MainApplication.appContext);
                    if(!AdConfig.isLoggedIn()){
                        Intent intent = new Intent(context, LoginInnerActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
                    } else {
                        int position = getAdapterPosition();
                        // -1 is RecyclerView.NO_POSITION, so a row being removed or not yet laid
                        // out is ignored.
                        if (position > -1 && actionListener != null) {
                            actionListener.onItemClick(v, position);
                        }
                    }
                }
            });
            deleteButton = (TextView) itemView.findViewById(R.id.remark_content_delte);
            deleteButton.setOnClickListener(new ThrottleClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        ToastUtil.show("无网络，请检查您的手机能否上网");
                    } else {
                        // onDeleteRequested fires when the dialog opens, before the user confirms
                        // or cancels.
                        if (actionListener != null) {
                            actionListener.onDeleteRequested();
                        }
                        final AlertDialog dg =
                                new AlertDialog.Builder(context)
                                        .setTitle("确定要删除吗?")
                                        .setPositiveButton(context.getString(R.string.delete),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The id is read when the user confirms, from
                                                        // whatever remark this holder shows at that moment.
                                                        final String id = idView.getText().toString();
                                                        new AsyncTask<Void, Void, String>() {

                                                            @Override
                                                            protected String doInBackground(Void... params) {
                                                                // Runs off the main thread, where the blocking
                                                                // network request is allowed.
                                                                return deleteRemark(params);
                                                            }

                                                            @Override
                                                            protected void onPostExecute(String res) {
                                                                // Runs on the main thread, where the list and
                                                                // adapter notifications may be changed.
                                                                onDeleted(res);
                                                            }

                                                            protected String deleteRemark(Void... params) {
                                                                // currentMobile is read when the request runs, and
                                                                // the text id is turned into a number for the URL.
                                                                return ApiClient.getString(
                                                                        ApiUrls.deleteRemarkUrl(currentMobile,
                                                                                StringUtil.toInt(id)));
                                                            }

                                                            protected void onDeleted(String res) {
                                                                super.onPostExecute(res);
                                                                // Only the exact response "s" counts as success; any
                                                                // other result leaves the list as it is and sends no
                                                                // broadcast.
                                                                if ("s".equals(res)) {
                                                                    // The remark is found again by its id after the
                                                                    // request, since rows may have moved, or this holder
                                                                    // been rebound to another remark, while it ran.
                                                                    int p = -1;
                                                                    // If several remarks share the id, the last match is
                                                                    // removed.
                                                                    for (int i = 0; i < remarks.size(); i++) {
                                                                        if (id.equals("" + remarks.get(i).getId())) {
                                                                            p = i;
                                                                        }
                                                                    }
                                                                    if (p > -1) {
                                                                        remarks.remove(p);
                                                                        notifyItemRemoved(p);
                                                                        // Rows after the removed one have moved up and carry
                                                                        // stale position tags, so they are rebound; with 5
                                                                        // remarks and p = 2, 4 are left and rows 2 and 3 are
                                                                        // refreshed. Removing the last row needs no range.
                                                                        if (p != remarks.size()) {
                                                                            notifyItemRangeChanged(p, remarks.size() - p);
                                                                        }
                                                                    }
                                                                    // This full redraw runs even when no matching remark
                                                                    // was found.
                                                                    notifyDataSetChanged();
                                                                    // The broadcast goes out on every success, whether
                                                                    // or not a row was removed here.
                                                                    context.sendBroadcast(
                                                                            new Intent(
                                                                                    "com.zenvonix.remarkcountchanged"));
                                                                }
                                                            }

                                                        }.execute();

                                                        // The dialog closes at once; the request finishes in
                                                        // the background.
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setNegativeButton(context.getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }

                                                }).show();
                        // 修改按钮的大小和颜色
                        dg.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                        // getButton returns the buttons only after show(), so this styling must
                        // follow it.
                        dg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.dialogSureBg));
                        dg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                        dg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.dialogCancelBg));

                    }
                }
            });
        }
    }

    /**
     * The adapter is the row click handler, and bindHolder's Integer tag tells it which row was
     * tapped.
     */
    public RemarkViewHolder createHolder(ViewGroup parent, int type) {
        View v =
                LayoutInflater.from(parent.getContext()).inflate(com.zenvonix.R.layout.remark_item, parent,
                        false);
        v.setOnClickListener(this);
        return new RemarkViewHolder(v);
    }

    public void bindHolder(RemarkViewHolder holder, int position) {

        Remark remark = remarks.get(position);
        holder.avatar.setImageURI(Uri.parse(remark.getHeadimg()));
        holder.nickView.setText(remark.getNick());
        // The level text is "LV" followed by the value StringUtil.getLevel derives from the total
        // score.
        holder.levelView.setText("LV" + StringUtil.getLevel(remark.getAllscore()));
        holder.timeView.setText(remark.getAddtime());
        holder.contentView.setText(remark.getContent());
        holder.idView.setText("" + remark.getId());
        holder.mobileView.setText(remark.getMobile());
        // A new ReplyAdapter is made on every bind with the remark's replies, nickname and row
        // position, and is handed the reply listener set at that time; rows bound before
        // setOnReplyListener keep the earlier one.
        ReplyAdapter replyAdapter = new ReplyAdapter(context,remark.getReplys(),remark.getNick(), position);
        replyAdapter.setOnReplyListener(replyListener);
        holder.repliesList.setAdapter(replyAdapter);
        // An empty reply list is hidden rather than shown as blank space.
        if (remark.getReplys().size() > 0) {
            holder.repliesList.setVisibility(View.VISIBLE);
        } else {
            holder.repliesList.setVisibility(View.GONE);
        }
        // getMobile must not be null, since equals is called on it; a null currentMobile shows no
        // delete button.
        if (remark.getMobile().equals(currentMobile)) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        // The position is stored as an Integer, which onClick unboxes; it stays as of this bind
        // until the row is rebound.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return remarks.size();
    }

    @Override
    public void onClick(View v) {
        AdConfig.init(MainApplication.appContext);
        // A logged-out user goes to the login screen and the listener is not called.
        if(!AdConfig.isLoggedIn()){
            Intent intent = new Intent(context, LoginInnerActivity.class);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
        } else {
            // The tag is the position from the last bind, not the live adapter position.
            int position = (int) v.getTag();
            if (actionListener != null) {
                actionListener.onItemClick(v, position);
            }
        }
    }

    /**
     * Optional; when null, row taps, reply taps and delete requests reach no one.
     */
    private OnRemarkActionListener actionListener;

    public void setOnRemarkActionListener(OnRemarkActionListener listener) {
        this.actionListener = listener;
    }
    /**
     * Passed to every ReplyAdapter built in bindHolder.
     */
    private OnReplyListener replyListener;
    public void setOnReplyListener(OnReplyListener listener) {
        this.replyListener = listener;
    }

    /**
     * onItemClick gets the row position for both row taps and the reply button.
     */
    public interface OnRemarkActionListener {
        void onDeleteRequested();

        void onItemClick(View view, int position);
    }

    /**
     * This listener is passed to each ReplyAdapter at bind time, together with the parent row's
     * position, which comes back as cp; p is the reply's place among that row's replies.
     */
    public interface OnReplyListener {
        void onReplyClick(View view, RemarkReply reply, int p, int cp);
    }
}
