// Stand-in for Google Play services' AdSize: only the banner size (320x50 dp).
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Only BANNER here; the SDK has more sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int widthDp;
	final int heightDp;

	private AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
