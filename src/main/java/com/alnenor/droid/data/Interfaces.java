package com.alnenor.droid.data;

import android.location.Location;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic;

import java.util.List;

public class Interfaces {

	/**
	 * A place item passed between components through Parcelable. Implementations must write and
	 * read every field in the same order.
	 */
	public interface BarzPlace extends Parcelable {

		public String getPasscode();

		public String getUUID();

		public RestStatic.BarzDataType getType();

		public long getId();

		public String getName();

		public String getSubname();

		public double getLat();

		public double getLon();

		public int getTriggerRadius();

		public long getTriggeredAt();

		public long getLastStampedTimestamp();

		public void setTriggeredAt(long milli);

		public void setStamped();

		public boolean triggersAt(Location l);

		public String getDescription();

		public String getDetailsUrl();

		public BarzImage getSplashImage();

		public String getSplashPhotoUrl();

		public String getAddress();

		public long getExpirationDate();

		public long getStartDateTime();

		public long getEndDateTime();

		public String getPhoneNumber();

		public List<BarzImage> getImages();

		public List<BarzAudio> getAudios();

		public List<BarzVideo> getVideos();

		public int getListIndex();

		public String getExternalKey();

		public String getParent();

		public boolean hasVideos();

		/**
		 * The interface does not set what counts as having a location, so each implementation
		 * defines it.
		 */
		public boolean hasLocation();

		public String getTags();

		public String getEmail();
		
		public String getFacebookUrl();
		public String getTwitterName();


		/** Return the number of downloads this item has. */
		public int getDownloads();

		/**
		 * Return the number of times this coupon can be re-used before it is
		 * invalidated.
		 */
		public int getCouponReuse();

		/** Returns True if this is a coupon. */
		public boolean isCoupon();

		/**
		 * See if this Barz has a linked page.
		 */
		public boolean hasLinked();
		
		public List<RelatedButton> getLinkedButtons();

		public void setLinked(RestStatic.BarzDataType type, String url);

		/**
		 * Return the URL linked for the given type. Careful- if no link
		 * exists for the type, this may return null.
		 */
		public String getLinked(RestStatic.BarzDataType type);

		/**
		 * Returns the CanDoPassport value for this BarzItem.
		 */
		public boolean canDoPassport();
	}

	/**
	 * Declares the start and end times again. They are already on BarzPlace, so this adds no new
	 * methods and only marks the type as timed.
	 */
	public interface TimedBarzPlace extends BarzPlace {
		public long getStartDateTime();

		public long getEndDateTime();
	}

	public interface OnStartSearch {
		public void onSearch();
	}

}
