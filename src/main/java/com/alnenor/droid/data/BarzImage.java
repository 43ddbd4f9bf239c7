/*
 * Holds the three URL strings of an image (gallery, splash, thumbnail). When built through the
 * Context constructor, it instead holds a bitmap decoded from a resource, marking it as a video
 * placeholder with a video URL. Only the three URLs travel through Parcel, written and read in one
 * shared order. A copy restored from a parcel therefore has no bitmap, no video URL and a false
 * placeholder flag.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Representation of a barz image
 */
public class BarzImage implements Parcelable {

    public String galleryUrl;
    public String splashUrl;
    public String thumbnailUrl;

    private Bitmap bmp;
    private boolean isVideoPlaceholder = false;

    private String videoUrl;

    public BarzImage(){

    }

    /**
     * Decodes the resource at construction, so getBitmap needs no later load; the placeholder flag
     * is set only on this path.
     */
    public BarzImage(Context context, int resId, String videoUrl){
        this.bmp = BitmapFactory.decodeResource(context.getResources(), resId);
        this.isVideoPlaceholder = true;
        this.videoUrl = videoUrl;
    }

    public boolean isVideoPlaceholder(){
        return isVideoPlaceholder;
    }

    public Bitmap getBitmap(){
        return bmp;
    }

    public String getVideoUrl(){return videoUrl;}

    public static BarzImage fromData(String gallery, String splash, String thumb){
        BarzImage b = new BarzImage();
        b.galleryUrl = gallery;
        b.splashUrl = splash;
        b.thumbnailUrl = thumb;

        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(galleryUrl);
        out.writeString(splashUrl);
        out.writeString(thumbnailUrl);
    }

    public static final Parcelable.Creator<BarzImage> CREATOR
            = new Parcelable.Creator<BarzImage>() {
        public BarzImage createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        public BarzImage[] newArray(int size) {
            return new BarzImage[size];
        }
    };

    /**
     * Reads strings in exactly the order writeToParcel wrote them; reordering either side would
     * swap the URLs.
     */
    private static BarzImage fromParcel(Parcel in) {
        BarzImage b = new BarzImage();
        b.galleryUrl = in.readString();
        b.splashUrl = in.readString();
        b.thumbnailUrl = in.readString();

        return b;
    }

    public static BarzImage empty() {
        return new BarzImage();
    }

    @Override
    public String toString() {
        return "Barz Image: " + "Gallery Url: " + galleryUrl + ", Splash Url: " + splashUrl + ", " +
                "Thumb Url: " + thumbnailUrl;
    }


}
