package com.zenvonix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.zenvonix.R;
import com.zenvonix.info.MusicInfo;
import com.zenvonix.util.StringUtil;

import java.util.List;

/**
 * 面板
 *
 * 
 */
public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * 项目列表
     */
    public List<ListItem> items;

    /**
     * context
     */
    private Context context;

    private MusicInfo musicInfo;

    /**
     * 构造方法
     *
     * @param context context
     * @param demos  列表
     */
    public MusicAdapter(Context context, List<ListItem> demos, MusicInfo musicInfo) {
        items = demos;
        this.musicInfo = musicInfo;
        this.context = context;
    }

    /**
     * 点击监听
     */
    private OnItemClickListener listener = null;

    /**
     * ListView 点击监听
     *
     * 
     */
    public interface OnItemClickListener {
        /**
         * 点击回调
         *
         * @param view view
         * @param position position
         */
        void onItemClick(View view, String position);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the row position as text, set in onBindViewHolder. Listeners must parse
            // it back to a number.
            listener.onItemClick(v, (String)v.getTag());
        }
    }

    /**
     * OnItemClickListener 接口
     *
     * @param listener listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 视图创建
     *
     * @param parent   parent
     * @param viewType viewType
     * @return RecyclerView.ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_flow_layout, parent, false);
        RecyclerView.ViewHolder mvh = new MusicViewHolder(v);
        // One listener instance serves every row. The tapped row is identified only by its
        // position tag.
        v.setOnClickListener(this);
        return mvh;
    }

    /**
     * 视图绑定
     *
     * @param holder holder
     * @param position position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // iconRes is passed to setImageResource here, so in this list it must be a drawable
        // resource id.
        ListItem item = items.get(position);
        ((MusicViewHolder) holder).icon.setImageResource(item.getIconRes());
        ((MusicViewHolder) holder).icon.setImageTintList(R.color.blue);
        ((MusicViewHolder) holder).titleView.setText(StringUtil.trim(item.getTitle()));
        // A subtitle of "no_goto_img" hides the arrow and empties descView, which a recycled holder
        // may still fill. Any other subtitle shows the arrow and the normalized text.
        if(StringUtil.trim(item.getSubtitle()).equals("no_goto_img")){
            ((MusicViewHolder) holder).gotoIcon.setVisibility(View.GONE);
            ((MusicViewHolder) holder).descView.setText("");
        }else{
            ((MusicViewHolder) holder).gotoIcon.setVisibility(View.VISIBLE);
            ((MusicViewHolder) holder).descView.setText(StringUtil.trim(item.getSubtitle()));
        }
        ((MusicViewHolder) holder).itemView.setTag("" + position);
    }

    /**
     * 获得大小
     *
     * @return 大小
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 视图元素
     *
     * 
     */
    public class MusicViewHolder extends RecyclerView.ViewHolder {
        /**
         * 标题
         */
        TextView titleView;

        TintImageView icon;

        TextView descView;

        ImageView gotoIcon;

        /**
         * 构建
         *
         * @param itemView 视图
         */
        MusicViewHolder(View itemView) {
            super(itemView);
            // All four views must exist in music_flow_layout, or binding fails on null.
            icon = (TintImageView) itemView.findViewById(R.id.pop_list_view);
            titleView = (TextView) itemView.findViewById(R.id.pop_list_item);
            descView = (TextView) itemView.findViewById(R.id.pop_list_item_desc);
            gotoIcon = (ImageView) itemView.findViewById(R.id.go_to);
        }
    }
}
