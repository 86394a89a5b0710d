package com.zenvonix.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A remark on a story (gid) or an album, with its replies; rootid is above 0 when the remark is
 * itself a reply, toname then naming the user replied to.
 */
public class Remark {

    private int id;
    private int rootid;
    private int gid;
    private String mobile;
    private String nick;
    private String toname;
    private String headimg;
    private int allscore;
    private String addtime;
    private String content;
    private List<RemarkReply> replys = new ArrayList<>();

    public int getId() {
        return id;
    }

    public int getRootid() {
        return rootid;
    }

    public int getGid() {
        return gid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNick() {
        return nick;
    }

    public String getToname() {
        return toname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public int getAllscore() {
        return allscore;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** Never null: a reply added here shows under the remark. */
    public List<RemarkReply> getReplys() {
        if (replys == null) {
            replys = new ArrayList<>();
        }
        return replys;
    }
}
