/*
 * Pairs a thumb string with a medium string and is built only through make, since the constructor
 * is private; toString prints both.
 */
package com.alnenor.droid.data;

public class GalleryItem {
	public String thumb;
	public String medium;

	private GalleryItem() {
	}

	@Override
	public String toString() {
		return "Gallery Item, Medium: " + this.medium + ", Thumb: " + this.thumb;
	}

	public static GalleryItem make(String thumb, String medium) {
		GalleryItem gi = new GalleryItem();
		gi.thumb = thumb;
		gi.medium = medium;
		return gi;
	}
}
