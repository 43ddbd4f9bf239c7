/*
 * Lists node types with their JSON titles and matches incoming type strings against them.
 */
package com.alnenor.droid.data;

public final class BarzDrupal {
	
	private BarzDrupal() {}

	public static enum BarzDrupalNodeType {
		
		Campaign ("Campaign"),
		Location ("Location"),
		Nomination ("Nomination"),
		Feature ("Feature"),
		CampaignCategory ("Campaign Category"),
		Event ("Event"),
		Package ("Package"),
		Page ("Page")
	;

		
		private String mJsonTitle;
		private BarzDrupalNodeType(String jsonTitle) {
			mJsonTitle = jsonTitle;
		}

		/**
		 * Null never matches; "campaign category" matches CampaignCategory because case is
		 * ignored.
		 */
		public boolean isOfType(String type) {
			if (type == null) {
				return false;
			}
			return type.equalsIgnoreCase(mJsonTitle);
		}
		
		
	}

}
