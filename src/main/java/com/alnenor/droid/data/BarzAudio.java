/*
 * Holds one audio URL and lets it cross Android Parcel boundaries; instances come only from empty,
 * fromUrl or the CREATOR, because the constructor is private.
 */
package com.alnenor.droid.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class BarzAudio implements Parcelable {
	
	public String audioUrl;
	
	private BarzAudio() {}
	
	public static BarzAudio empty() {
		return new BarzAudio();
	}
	
	public static BarzAudio fromUrl(String audioUrl) {
		BarzAudio audio = new BarzAudio();
		audio.audioUrl = audioUrl;	
		return audio;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(audioUrl);
	}
	
	public static final Parcelable.Creator<BarzAudio> CREATOR = new Parcelable.Creator<BarzAudio>() {
        public BarzAudio createFromParcel(Parcel in) {
            return BarzAudio.fromParcel(in);
        }

        public BarzAudio[] newArray(int size) {
            return new BarzAudio[size];
        }
    };	
	
	/**
	 * Reads back the single string that writeToParcel wrote, so the two must change together; an
	 * instance from empty() carries a null URL, which Parcel strings pass through.
	 */
	private static BarzAudio fromParcel(Parcel in) {
		BarzAudio audio = new BarzAudio();
		audio.audioUrl = in.readString();
		return audio;
	}

}
