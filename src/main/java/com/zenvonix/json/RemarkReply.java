/*
 * Reply record that can cross process or component boundaries as a Parcelable. writeToParcel packs
 * every field into one Bundle, and CREATOR rebuilds a new instance by reading the same keys back.
 */
package com.zenvonix.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class RemarkReply implements Parcelable{
    private int rootid;
    private int id;
    private String frommobile;
    private String fromname;
    private String toname;
    private String replycontent;
    private int gid;

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getReplycontent() {
        return replycontent;
    }

    public void setReplycontent(String replycontent) {
        this.replycontent = replycontent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRootid() {
        return rootid;
    }

    public void setRootid(int rootid) {
        this.rootid = rootid;
    }

    public String getFrommobile() {
        return frommobile;
    }

    public void setFrommobile(String frommobile) {
        this.frommobile = frommobile;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Every field goes into a Bundle under a key equal to its name, and the parcel gets only
        // that one Bundle. Adding a field needs a put here and a matching get in CREATOR under the
        // same key.
        Bundle bundle = new Bundle();
        bundle.putInt("rootid", rootid);
        bundle.putInt("id", id);
        bundle.putString("frommobile", frommobile);
        bundle.putString("fromname", fromname);
        bundle.putString("toname",toname);
        bundle.putString("replycontent", replycontent);
        bundle.putInt("gid",gid);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<RemarkReply> CREATOR = new  Parcelable.Creator<RemarkReply>(){
        @Override
        public RemarkReply createFromParcel(Parcel in) {
            RemarkReply reply = new RemarkReply();
            // Values are looked up by key, not by position, so read order does not have to match
            // write order. A key that is absent reads back as 0 for ints and null for strings.
            Bundle bundle = in.readBundle();
            reply.setRootid(bundle.getInt("rootid"));
            reply.setId(bundle.getInt("id"));
            reply.setFrommobile(bundle.getString("frommobile"));
            reply.setFromname(bundle.getString("fromname"));
            reply.setToname(bundle.getString("toname"));
            reply.setReplycontent(bundle.getString("replycontent"));
            reply.setGid(bundle.getInt("gid"));
            return reply;
        }

        @Override
        public RemarkReply[] newArray(int size) {
            // Only allocates the array; the platform fills its slots.
            return new RemarkReply[size];
        }
    };



}
