/*
 * Builds the parameter Bundle for a Facebook feed post about a place, and scales bitmaps onto a
 * white background before they are shared; the single enum constant serves as a stateless
 * singleton.
 */
package com.alnenor.droid.sm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.net.URLDecoder;

public enum SMUtils {
	INSTANCE;

	/**
	 * Picture, link and description each fall back when data is missing. Not wanting a photo, or
	 * having no splash URL, gives the fixed placeholder image. No details URL gives a blank
	 * caption instead of a link. An empty description leaves only the prefix text.
	 */
	public Bundle prepareFacebookBundle(Context pContext, Interfaces.BarzPlace pPlace, boolean pIncludePhoto) {
		Bundle facebookBundle = new Bundle();

		L.p("Facebook Bundle: Include Picture? " + pIncludePhoto + ": " + pPlace.getSplashPhotoUrl());

		if (pIncludePhoto && !DataUtils.isEmpty(pPlace.getSplashPhotoUrl())) {
			// A URL that decodes to empty puts no picture at all, unlike the placeholder branch.
			String pictureLoc = URLDecoder.decode(pPlace.getSplashPhotoUrl());
			if (DataUtils.notEmpty(pictureLoc)) {
				facebookBundle.putString("picture", pictureLoc);
			}
		}
		else {
			facebookBundle.putString("picture", "https://cdn.example/placeholder/td.png");
		}

		String textToPost = "";
		String prefixText = pContext.getString(R.string.prefix_share_facebook);

		if (DataUtils.notEmpty(prefixText)) { // Prefix text
			textToPost = prefixText;
		}

		if (DataUtils.notEmpty(pPlace.getDetailsUrl())) {
			facebookBundle.putString("link", pPlace.getDetailsUrl());
		}
		else {
			facebookBundle.putString("caption", " ");
		}

		if (DataUtils.notEmpty(pPlace.getName())) {
			facebookBundle.putString("message", pPlace.getName());
		}
		
		if (DataUtils.notEmpty(pPlace.getDescription())) {
			facebookBundle.putString("description", textToPost + "\n\n" + DataUtils.stripHtml(pPlace.getDescription()));
		}
		else {
			facebookBundle.putString("description", textToPost);
		}

		return facebookBundle;
	}

	/**
	 * Bitmaps 800 pixels wide or more are scaled by 0.8, and narrower or null ones by 1.0, so a
	 * 1000-pixel source becomes 800 wide; this overload always passes true for the recycle flag.
	 */
	public static Bitmap resizeOnWhiteBackgroundAndRecycleSource(Bitmap source) {
		return A.resizeOnWhiteBackground(source, (source != null && source.getWidth() >= 800) ? 0.8f : 1.0f, true);
	}

	public static Bitmap resizeOnWhiteBackgroundAndRecycleSource(Bitmap source, boolean recycleSource) {
		return A.resizeOnWhiteBackground(source, (source != null && source.getWidth() >= 800) ? 0.8f : 1.0f, recycleSource);
	}

}
