/*
 * Plain mutable holder for one track's display data: position, title, artist, album, file path,
 * duration, play count, lyrics, picture URL, an integer flag and a background drawable. It has no
 * logic or checks, so every field reads as null or 0 until its setter is called.
 */
package com.zenvonix.info;

import android.graphics.drawable.TransitionDrawable;

public class CardInfo {

    private int position;
    private String title;
    private String artist;
    private String album;
    private String path;
    private int duration;
    private int playCount;
    private String lyrics;
    private String picUrl;
    private int flag;
    /**
     * The drawable is stored by reference, so a caller that gets it and starts a transition
     * changes the same instance that anything else holding it will draw.
     */
    private TransitionDrawable background;


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public TransitionDrawable getBackground() {
        return background;
    }

    public void setBackground(TransitionDrawable background) {
        this.background = background;
    }
}
