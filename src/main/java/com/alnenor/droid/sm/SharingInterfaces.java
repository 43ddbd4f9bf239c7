/*
 * Holds the sharing channel choices, their selection callback, and the share types that
 * ShareOnFacebook switches on.
 */
package com.alnenor.droid.sm;

public final class SharingInterfaces {
	
	public interface OnSharingOptionSelectedListener {
		void onSharingOptionSelected(SharingOption pSharingOption);
	}

	public static enum SharingOption {
		Facebook, Twitter, Email, Filesave
	}
	
	public static enum SMShareType {
		None, BasicTourGuideItem, Postcard, PassportItem;
		
		public boolean isNone() {
			return this == None;
		}
	}
	
	
	
}
