/*
 * Wraps a single video URL as a Parcelable so it can travel in Intents and Bundles. writeToParcel
 * stores only videoUrl, and fromParcel, reached through CREATOR, reads it back into a fresh
 * instance; the field must be written and read in the same order.
 */
package com.alnenor.droid.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class BarzVideo implements Parcelable{

    public String videoUrl;

    private BarzVideo()
    {}

    public static BarzVideo empty(){
        return new BarzVideo();
    }

    public static BarzVideo fromUrl(String url){
        BarzVideo bv = new BarzVideo();
        bv.videoUrl = url;
        return bv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(videoUrl);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<BarzVideo> CREATOR = new Parcelable.Creator<BarzVideo>()
    {
        public BarzVideo createFromParcel (Parcel in)
        {
            return fromParcel(in);
        }
        public BarzVideo[] newArray (int size)
        {
            return new BarzVideo[size];
        }
    };

    private static BarzVideo fromParcel (Parcel in)
    {
        BarzVideo b = new BarzVideo();
        b.videoUrl = in.readString();
        return b;
    }
}
