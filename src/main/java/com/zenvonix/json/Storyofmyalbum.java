/*
 * Parcelable record linking a story entry to a user's album. It carries ids, album names, title,
 * picture, audio location, duration text, a play value and an added date. writeToParcel stores all
 * twelve fields in a single Bundle keyed by field name, and CREATOR reads them back by the same
 * keys into a fresh instance. The two lists of keys must stay identical, because a key that is
 * written but not read is silently lost.
 */
package com.zenvonix.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Storyofmyalbum implements Parcelable {

    private int id;
    private int myalbumid;
    private int gsid;
    private int albumid;
    private String albumname;
    private String myalbumname;
    private String gstitle;
    private String gspic;
    private String gsaudio;
    /**
     * Kept as a String rather than a number, so it travels through the parcel exactly as it was
     * set and is never parsed here.
     */
    private String gsduration;
    private int gsplay;
    /**
     * Also a String, passed through unchanged, with no date parsing or validation.
     */
    private String adddate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGsid() {
        return gsid;
    }

    public void setGsid(int gsid) {
        this.gsid = gsid;
    }

    public String getGstitle() {
        return gstitle;
    }

    public void setGstitle(String gstitle) {
        this.gstitle = gstitle;
    }

    public String getGspic() {
        return gspic;
    }

    public void setGspic(String gspic) {
        this.gspic = gspic;
    }

    public String getGsaudio() {
        return gsaudio;
    }

    public void setGsaudio(String gsaudio) {
        this.gsaudio = gsaudio;
    }

    public int getGsplay() {
        return gsplay;
    }

    public void setGsplay(int gsplay) {
        this.gsplay = gsplay;
    }

    public int getMyalbumid() {
        return myalbumid;
    }

    public void setMyalbumid(int myalbumid) {
        this.myalbumid = myalbumid;
    }

    public String getGsduration() {
        return gsduration;
    }

    public void setGsduration(String gsduration) {
        this.gsduration = gsduration;
    }

    public String getMyalbumname() {
        return myalbumname;
    }

    public void setMyalbumname(String myalbumname) {
        this.myalbumname = myalbumname;
    }

    public int getAlbumid() {
        return albumid;
    }

    public void setAlbumid(int albumid) {
        this.albumid = albumid;
    }

    public String getAlbumname() {
        return albumname;
    }

    public void setAlbumname(String albumname) {
        this.albumname = albumname;
    }

    public String getAdddate() {
        return adddate;
    }

    public void setAdddate(String adddate) {
        this.adddate = adddate;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A single Bundle keyed by field name means the order of the puts does not matter. A
        // misspelled key, however, makes the reader get 0 or null for that field.
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putInt("myalbumid", myalbumid);
        bundle.putInt("gsid", gsid);
        bundle.putInt("albumid", albumid);
        bundle.putString("albumname", albumname);
        bundle.putString("myalbumname",myalbumname);
        bundle.putString("gstitle", gstitle);
        bundle.putString("gspic",gspic);
        bundle.putString("gsaudio",gsaudio);
        bundle.putString("gsduration",gsduration);
        bundle.putInt("gsplay",gsplay);
        bundle.putString("adddate",adddate);
        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<Storyofmyalbum> CREATOR = new  Parcelable.Creator<Storyofmyalbum>() {
        // Reads the Bundle written by writeToParcel and copies each key into the matching setter.
        // Keys that are missing give 0 for ints and null for strings, not an error.
        public Storyofmyalbum createFromParcel(Parcel in) {
            Storyofmyalbum story = new Storyofmyalbum();
            Bundle bundle = in.readBundle();
            story.setId(bundle.getInt("id"));
            story.setMyalbumid(bundle.getInt("myalbumid"));
            story.setGsid(bundle.getInt("gsid"));
            story.setAlbumid(bundle.getInt("albumid"));
            story.setAlbumname(bundle.getString("albumname"));
            story.setMyalbumname(bundle.getString("myalbumname"));
            story.setGstitle(bundle.getString("gstitle"));
            story.setGspic(bundle.getString("gspic"));
            story.setGsaudio(bundle.getString("gsaudio"));
            story.setGsduration(bundle.getString("gsduration"));
            story.setGsplay(bundle.getInt("gsplay"));
            story.setAdddate(bundle.getString("adddate"));
            return story;
        }

        @Override
        public Storyofmyalbum[] newArray(int size) {
            // Only allocates the array; the platform fills its slots.
            return new Storyofmyalbum[size];
        }
    };
}
