/*
 * A plain Gson target for a story row; there are no setters, so values come only from
 * deserialisation.
 */
package com.zenvonix.json;

/**
 * A story as the content server lists it; oprtime is the time of a favourite or a play.
 */
public class GeDanGeInfo {

    /**
     * The ids are strings here, so callers that need numbers must parse them.
     */
    private String song_id;
    private String title;
    private String album_id;
    private String album_title;
    private String lrc;
    private String pic;
    private String path;
    private String duration;
    /**
     * An int, unlike the string ids, so a missing field reads as 0.
     */
    private int playcount;
    /**
     * Null when the reply carries no time.
     */
    private String oprtime;

    public String getSong_id() {
        return song_id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getAlbum_title() {
        return album_title;
    }

    public String getLrc() {
        return lrc;
    }

    public String getPic() {
        return pic;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }

    public int getPlaycount() {
        return playcount;
    }

    public String getOprtime() {
        return oprtime;
    }
}
