package com.zenvonix.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One story as the lists, the play queue and the menus hand it around. Public fields, filled by
 * the callers from the server's replies or from the stored queue; Parcelable so that menus can
 * take it as an argument.
 */
public class MusicInfo implements Parcelable {

    public long songId;
    public int albumId;
    public String title;
    public String albumName;
    public String artist;
    /** Cover image URL. */
    public String pic;
    /** Audio URL. */
    public String path;
    /** Duration as the server writes it, e.g. "05:20". */
    public String duration;
    public String lrc;
    public String description;
    public int playCount;
    public boolean isLocal;
    public boolean favorited;
    public int flag;
    public int category;
    /** When the story was played or favourited, as the server writes it. */
    public String oprTime;

    public MusicInfo() {
    }

    protected MusicInfo(Parcel in) {
        songId = in.readLong();
        albumId = in.readInt();
        title = in.readString();
        albumName = in.readString();
        artist = in.readString();
        pic = in.readString();
        path = in.readString();
        duration = in.readString();
        lrc = in.readString();
        description = in.readString();
        playCount = in.readInt();
        isLocal = in.readByte() != 0;
        favorited = in.readByte() != 0;
        flag = in.readInt();
        category = in.readInt();
        oprTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(songId);
        dest.writeInt(albumId);
        dest.writeString(title);
        dest.writeString(albumName);
        dest.writeString(artist);
        dest.writeString(pic);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeString(lrc);
        dest.writeString(description);
        dest.writeInt(playCount);
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeByte((byte) (favorited ? 1 : 0));
        dest.writeInt(flag);
        dest.writeInt(category);
        dest.writeString(oprTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };
}
