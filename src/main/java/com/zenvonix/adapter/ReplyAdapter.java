/*
 * Binds each RemarkReply to a recycled remark_reply_item row with one text line. getView reads the
 * list and rootNick that the constructor stored, and wires the row's tap to whatever
 * OnReplyListener is set at that moment.
 */
package com.zenvonix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.json.RemarkReply;
import com.zenvonix.util.StringUtil;

import java.util.List;

/**
 * The replies under one remark, as "from 回复 to：text"; a reply without an addressee answers the
 * remark's author. A tap reports the reply, its place in this list and the remark's row.
 */
public class ReplyAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied; null is allowed and shows as no rows.
     */
    private List<RemarkReply> replys;
    /**
     * Shown as the addressee whenever a reply's toname is empty.
     */
    private String rootNick;
    /**
     * Fixed per adapter and passed back unchanged with every tap.
     */
    private int parentPosition;
    private RemarkAdapter.OnReplyListener listener;

    public ReplyAdapter(Context context, List<RemarkReply> replys, String rootNick, int parentPosition) {
        this.context = context;
        this.replys = replys;
        this.rootNick = rootNick;
        this.parentPosition = parentPosition;
    }

    public void setOnReplyListener(RemarkAdapter.OnReplyListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view asks for no items.
        return replys == null ? 0 : replys.size();
    }

    @Override
    public Object getItem(int position) {
        return replys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return replys.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its text and click listener are replaced below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.remark_reply_item, parent, false);
        }
        final RemarkReply reply = replys.get(position);
        // Example: fromname "B", toname empty, rootNick "A", text "hi" gives "B 回复 A：hi".
        String toName = StringUtil.isEmpty(reply.getToname()) ? rootNick : reply.getToname();
        ((TextView) convertView.findViewById(R.id.reply_content)).setText(
                reply.getFromname() + " 回复 " + toName + "：" + reply.getReplycontent());
        // A new listener on every bind, because a recycled row must report the reply and position
        // it now shows, not the ones it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so a listener set after binding still gets the tap; with none
                // set the tap is ignored.
                if (listener != null) {
                    listener.onReplyClick(v, reply, position, parentPosition);
                }
            }
        });
        return convertView;
    }
}
