package com.zenvonix.adapter;

/**
 * 项目元素
 *
 * 
 */
public class ListItem {
    /**
     * 标题
     */
    private String title;

    /**
     * 图标
     */
    private int iconRes;

    /**
     * Only MusicAdapter reads subtitle. There the value "no_goto_img" hides the arrow.
     */
    private String subtitle;

    /**
     * 获取标题
     *
     * @return 标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取图标
     *
     * @return 图标
     */
    public int getIconRes() {
        // Not always drawn. TimingAdapter compares it with the timer position, and
        // PopupMenuAdapter sends it to its listener as text.
        return iconRes;
    }

    /**
     * 设置图标
     *
     * @param iconRes 图标
     */
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
