/*
 * Holds a user record read from JSON and carries it between screens as a Parcelable. Fields are
 * set only by deserialisation or by CREATOR, since the class has no setters. writeToParcel and
 * createFromParcel each go through one Bundle, and each must use the same key for each field.
 */
package com.zenvonix.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile, scores and bindings as the content server sends them; passed between screens
 * as a Parcelable through a single Bundle.
 */
public class UserGson implements Parcelable {

    /**
     * A primitive, so an absent value reads as 0 and not as null.
     */
    private int userid;
    private String mobile;
    private String nickname;
    private String headimg;
    private String qianming;
    private int allscore;
    private int addscore;
    private int logincount;
    private int logindaycount;
    private int playcount;
    private int playtimecount;
    private String userposition;
    private String qqid;
    private String qqname;
    private String openid;
    private String wxname;

    public int getUserid() {
        return userid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public String getQianming() {
        return qianming;
    }

    public int getAllscore() {
        return allscore;
    }

    public int getAddscore() {
        return addscore;
    }

    public int getLogincount() {
        return logincount;
    }

    public int getLogindaycount() {
        return logindaycount;
    }

    public int getPlaycount() {
        return playcount;
    }

    public int getPlaytimecount() {
        return playtimecount;
    }

    public String getUserposition() {
        return userposition;
    }

    public String getQqid() {
        return qqid;
    }

    public String getQqname() {
        return qqname;
    }

    public String getOpenid() {
        return openid;
    }

    public String getWxname() {
        return wxname;
    }

    @Override
    public int describeContents() {
        // 0: nothing in the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keys match the field names; every key put here must be read back under the same name in
        // createFromParcel, or that field comes back empty.
        Bundle bundle = new Bundle();
        bundle.putInt("userid", userid);
        bundle.putString("mobile", mobile);
        bundle.putString("nickname", nickname);
        bundle.putString("headimg", headimg);
        bundle.putString("qianming", qianming);
        bundle.putInt("allscore", allscore);
        bundle.putInt("addscore", addscore);
        bundle.putInt("logincount", logincount);
        bundle.putInt("logindaycount", logindaycount);
        bundle.putInt("playcount", playcount);
        bundle.putInt("playtimecount", playtimecount);
        bundle.putString("userposition", userposition);
        bundle.putString("qqid", qqid);
        bundle.putString("qqname", qqname);
        bundle.putString("openid", openid);
        bundle.putString("wxname", wxname);
        // One Bundle per user, so the field order does not matter on reading.
        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<UserGson> CREATOR = new Parcelable.Creator<UserGson>() {
        @Override
        public UserGson createFromParcel(Parcel in) {
            // Fields are filled directly, since CREATOR is inside the class.
            UserGson user = new UserGson();
            // Reads the Bundle that writeToParcel wrote.
            Bundle bundle = in.readBundle();
            // An absent int key reads as 0 and an absent string key as null, so a missing field
            // comes back at its default.
            user.userid = bundle.getInt("userid");
            user.mobile = bundle.getString("mobile");
            user.nickname = bundle.getString("nickname");
            user.headimg = bundle.getString("headimg");
            user.qianming = bundle.getString("qianming");
            user.allscore = bundle.getInt("allscore");
            user.addscore = bundle.getInt("addscore");
            user.logincount = bundle.getInt("logincount");
            user.logindaycount = bundle.getInt("logindaycount");
            user.playcount = bundle.getInt("playcount");
            user.playtimecount = bundle.getInt("playtimecount");
            user.userposition = bundle.getString("userposition");
            user.qqid = bundle.getString("qqid");
            user.qqname = bundle.getString("qqname");
            user.openid = bundle.getString("openid");
            user.wxname = bundle.getString("wxname");
            return user;
        }

        @Override
        public UserGson[] newArray(int size) {
            // Slots start out null; the framework fills them.
            return new UserGson[size];
        }
    };
}
