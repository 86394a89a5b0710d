package com.zenvonix.service;

/**
 * One row of the play queue stored by LocalMusicProvider, in queue order.
 */
public class MusicTrack {

    public long id;
    public int albumId;
    public String title;
    public String albumName;
    public String pic;
    public String path;
    public String duration;
    public String lrc;
    public int playCount;
}
