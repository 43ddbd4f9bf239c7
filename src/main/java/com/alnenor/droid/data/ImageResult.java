/*
 * Holds a bitmap together with the key it was loaded for.
 */
package com.alnenor.droid.data;

import android.graphics.Bitmap;

import com.alnenor.droid.util.L;

public class ImageResult {

	public Bitmap bitmap;
	public String url;

	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	public boolean isFor(String str) {
		if (!DataUtils.isEmpty(str)) {
			if (this.hasUrl()) {
				// Matches when url equals the decimal hashCode of str, ignoring case; for example,
				// str "a" has hashCode 97, so url must be "97".
				String strUrl = String.valueOf(str.hashCode());

				L.p("Comparing " + this.url + " AND " + strUrl);

				return this.url.equalsIgnoreCase(strUrl);
			}
		}
		return false;
	}

	public static ImageResult make(String u, Bitmap bmp) {
		ImageResult result = new ImageResult();
		result.url = u;
		result.bitmap = bmp;
		return result;
	}
}
