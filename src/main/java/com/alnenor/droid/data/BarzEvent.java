/*
 * Holds one event record and moves it between three forms: rows read from a database Cursor, an
 * Android Parcel, and the in-memory object used through the TimedBarzPlace interface. fromCursor
 * maps column names to fields, either fully or in a lean form, while writeToParcel and fromParcel
 * copy fields in one shared fixed order. equals and hashCode use the numeric id alone, while
 * compareTo orders by name. triggersAt combines the distance to a Location with the event's start
 * and end times to decide whether the event fires now.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BarzEvent implements Interfaces.TimedBarzPlace, Comparable<BarzEvent> {

	/**
	 * Android uses this to rebuild an event from a Parcel; it delegates to fromParcel, so the
	 * field order there must match writeToParcel.
	 */
	public static final Parcelable.Creator<BarzEvent> CREATOR = new Parcelable.Creator<BarzEvent>() {
		@Override
		public BarzEvent createFromParcel(final Parcel in) {
			return fromParcel(in);
		}

		@Override
		public BarzEvent[] newArray(final int size) {
			return new BarzEvent[size];
		}
	};

	public long id;
	public String name;
	public String description;
	public float latitude;
	public float longitude;
	public String phoneNumber;
	public String url;
	public String email;
	public String facebookUrl;
	public String cost;
	public String address;
	public String twitterName;
	public List<BarzImage> images;
	public List<BarzVideo> videos;
	public List<BarzAudio> audios;
	public String tags;
	public long startDateTime;
	public long endDateTime;
	public int listIndex;
	public int triggerRadius;
	public int downloads;
	public String parent;
	public List<BarzOccurrence> occurences;
	public long lastStampedTime;
	public String uuid;
	public String externalKey;
	public long expirationDate;
	public String subName;

	public String linkedLocations;
	public String linkedEvents;
	public String linkedFeatures;
	public String linkedDeals;
	public String linkedManifests;

	/**
	 * The four lists start empty and non-null, so deepCopy can addAll into them and fromParcel can
	 * readList into them without null checks.
	 */
	private BarzEvent() {
		images = J.newArrayList();
		videos = J.newArrayList();
		audios = J.newArrayList();
		occurences = J.newArrayList();
	}

	public static BarzEvent empty() {
		return new BarzEvent();
	}

	/**
	 * Returns an equal but newly created String, because concatenation that is not a constant
	 * expression yields a new object; null stays null.
	 */
	public static String getString(String s) {
		return s == null ? null : "" + s;
	}

	/**
	 * Strings are copied through getString and primitives by value, but each list is a new list
	 * holding the same element objects as this one, so changing an image inside the copy also
	 * changes it here.
	 */
	public BarzEvent deepCopy() {
		final BarzEvent b = new BarzEvent();
		b.id = id;
		b.name = getString(name);
		b.description = getString(description);
		b.latitude = latitude;
		b.longitude = longitude;
		b.phoneNumber = getString(phoneNumber);
		b.url = getString(url);
		b.email = getString(email);
		b.facebookUrl = getString(facebookUrl);
		b.cost = getString(cost);
		b.address = getString(address);
		b.twitterName = getString(twitterName);
		b.images.addAll(images);
		b.videos.addAll(videos);
		b.audios.addAll(audios);
		b.tags = getString(tags);
		b.startDateTime = startDateTime;
		b.endDateTime = endDateTime;
		b.listIndex = listIndex;
		b.triggerRadius = triggerRadius;
		b.parent = getString(parent);

		b.linkedLocations = getString(linkedLocations);
		b.linkedEvents = getString(linkedEvents);
		b.linkedDeals = getString(linkedDeals);
		b.linkedFeatures = getString(linkedFeatures);
		b.linkedManifests = getString(linkedManifests);

		b.uuid = getString(uuid);
		b.externalKey = getString(externalKey);

		b.expirationDate = expirationDate;
		b.subName = subName;
		
		return b;
	}
	
	@Override
	public String getUUID() {
		return uuid;
	}
	
	@Override
	public void setStamped() {
		// do nothing yet	
	}
		
	/**
	 * Transient and not written by writeToParcel, so a parcelled copy reads it back as 0.
	 */
	private transient long triggeredAt;

	@Override
	public void setTriggeredAt(final long timestamp) {
		triggeredAt = timestamp;		
	}

	@Override
	public long getTriggeredAt() {
		
		return triggeredAt;
	}		

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The order of writes here is the wire format: fromParcel reads in exactly this sequence,
		// so adding, removing or reordering a field must be done in both methods at once, or every
		// later value is read into the wrong field.
		out.writeLong(id);
		out.writeString(name);
		out.writeString(description);
		out.writeFloat(latitude);
		out.writeFloat(longitude);
		out.writeString(phoneNumber);
		out.writeString(url);
		out.writeString(email);
		out.writeString(facebookUrl);
		out.writeString(twitterName);

		out.writeString(address);
		out.writeString(cost);
		out.writeList(images);
		out.writeList(videos);
		out.writeList(audios);
		out.writeString(tags);
		out.writeLong(startDateTime);
		out.writeLong(endDateTime);
		out.writeInt(listIndex);
		out.writeInt(triggerRadius);
		out.writeInt(downloads);
		out.writeString(parent);
		out.writeString(uuid);
		out.writeString(externalKey);
		out.writeLong(expirationDate);
		out.writeString(subName);
		
		out.writeString(linkedLocations);
		out.writeString(linkedEvents);
		out.writeString(linkedDeals);
		out.writeString(linkedFeatures);
		out.writeString(linkedManifests);
		
	}

	/**
	 * Mirrors writeToParcel step by step; readList appends into the empty lists made by the
	 * constructor.
	 */
	private static BarzEvent fromParcel(final Parcel in) {
		final BarzEvent b = new BarzEvent();
		b.id = in.readLong();
		b.name = in.readString();
		b.description = in.readString();
		b.latitude = in.readFloat();
		b.longitude = in.readFloat();
		b.phoneNumber = in.readString();
		b.url = in.readString();
		b.email = in.readString();
		b.facebookUrl = in.readString();
		b.twitterName = in.readString();

		b.address = in.readString();
		b.cost = in.readString();
		in.readList(b.images, BarzImage.class.getClassLoader());
		in.readList(b.videos, BarzVideo.class.getClassLoader());
		in.readList(b.audios, BarzAudio.class.getClassLoader());
		b.tags = in.readString();
		b.startDateTime = in.readLong();
		b.endDateTime = in.readLong();
		b.listIndex = in.readInt();
		b.triggerRadius = in.readInt();
		b.downloads = in.readInt();
		b.parent = in.readString();
		b.uuid = in.readString();
		b.externalKey = in.readString();
		b.expirationDate = in.readLong();

		b.subName = in.readString();
		
		b.linkedLocations = in.readString();
		b.linkedEvents = in.readString();
		b.linkedDeals = in.readString();
		b.linkedFeatures = in.readString();
		b.linkedManifests = in.readString();
		
		return b;
	}

	/**
	 * A lean read fills only id, downloads and parent, leaving the other fields at their defaults
	 * (null strings, zero numbers, empty lists); otherwise it falls through to the full column
	 * mapping.
	 */
	public static BarzEvent fromCursor(final Cursor c, final boolean isLean) {
		final BarzEvent e;

		if (isLean) {
			e = new BarzEvent();

			e.id = DBUtils.getLong(c, "id");
			e.downloads = DBUtils.getInt(c,
					"downloads");
			e.parent = DBUtils.getString(c,
					"parent");
		}

		else {
			e = fromCursor(c);
		}

		return e;
	}

	/**
	 * Column names are the snake_case database names; the images, videos and audios columns hold
	 * JSON text that BarzManifest turns into lists, replacing the lists made by the constructor.
	 */
	public static BarzEvent fromCursor(final Cursor c) {
		final BarzEvent e = new BarzEvent();
		e.id = DBUtils.getLong(c, "id");
		e.name = DBUtils.getString(c, "name");
		e.description = DBUtils.getString(c,
				"description");
		e.latitude = DBUtils.getFloat(c,
				"latitude");
		e.longitude = DBUtils.getFloat(c,
				"longitude");
		e.phoneNumber = DBUtils.getString(c,
				"phone_number");
		e.url = DBUtils.getString(c, "url");
		e.email = DBUtils.getString(c, "email");
		e.facebookUrl = DBUtils.getString(c,
				"facebook_url");
		e.cost = DBUtils.getString(c, "cost");

		e.address = DBUtils.getString(c, "address");
		e.twitterName = DBUtils.getString(c,
				"twitter_name");
		e.images = BarzManifest.imagesFromJson(DBUtils.getString(c,
				"images"));
		e.videos = BarzManifest.videosFromJson(DBUtils.getString(c,
				"videos"));
		e.audios = BarzManifest.audiosFromJson(DBUtils.getString(c,
				"audios"));
		e.tags = DBUtils.getString(c, "tags");
		e.startDateTime = DBUtils.getLong(c,
				"start_datetime");
		e.endDateTime = DBUtils.getLong(c,
				"end_datetime");
		e.triggerRadius = DBUtils.getInt(c,
				"trigger_radius");
		e.downloads = DBUtils.getInt(c,
				"downloads");
		e.parent = DBUtils.getString(c, "parent");
		e.uuid = DBUtils.getString(c, "uuid");
		e.externalKey = DBUtils.getString(c,
				"external_key");
		e.expirationDate = DBUtils.getLong(c,
				"expiration_date");
		e.subName = DBUtils.getString(c, "subname");
		
		e.linkedLocations = DBUtils.getString(c, "related_location_ids");
		e.linkedEvents = DBUtils.getString(c, "related_event_ids");
		e.linkedDeals = DBUtils.getString(c, "related_deal_ids");
		e.linkedFeatures = DBUtils.getString(c, "related_feature_ids");
		e.linkedManifests =DBUtils.getString(c, "related_package_ids");
		
		return e;
	}

	/**
	 * Removes every square bracket instead of parsing the JSON, so "[3,5]" becomes "3,5"; input
	 * that DataUtils.isEmpty accepts gives "".
	 */
	public static String replaceJsonArray(final String string) {
		if (DataUtils.isEmpty(string)) {
			return "";
		} else {
			return string.replace("[", "").replace("]", "");
		}

	}

	public static List<BarzOccurrence> occurrencesFromJson(String jsonInput) {
		final List<BarzOccurrence> ret = J.newArrayList();

		try {
			final JSONArray j = new JSONArray(jsonInput);
			for (int i = 0; i < j.length(); i++) {
				final JSONObject json = j.getJSONObject(i);

				JsonUtils.getDate(json, "start_datetime");
				JsonUtils.getDate(json, "end_datetime");
			}

		} catch (JSONException e) {
			// A JSONException is only logged, and the list is still returned.
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns false when either coordinate equals 0 or 10000, so a point that lies exactly on the
	 * equator or the prime meridian counts as having no location.
	 */
	@Override
	public boolean hasLocation() {
		return latitude != 0.0f && longitude != 0.0f && latitude != 10000f
				&& longitude != 10000f;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Unreachable once the getClass check above has passed; the cast below depends on that
		// check.
		if (!(obj instanceof BarzEvent)) {
			return false;
		}
		BarzEvent other = (BarzEvent) obj;
		// Equality depends only on id, so two events with different names but the same id are
		// equal.
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low 32, the same as Long.hashCode; for id = 4294967301
		// (2^32 + 5) it gives (2^32 + 5) ^ 1 = 2^32 + 4, which casts to 4.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return "Barz Event: " + id + " | " + name;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDetailsUrl() {
		return url;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Returns the splashUrl of the first image that has one, or null when none does or the list is
	 * empty.
	 */
	@Override
	public String getSplashPhotoUrl() {
		String spu = null;
		for (final BarzImage i : images) {
			if (i.splashUrl != null) {
				spu = i.splashUrl;
				break;
			}
		}
		return spu;
	}

	/**
	 * Same search as getSplashPhotoUrl, but returns the image itself.
	 */
	@Override
	public BarzImage getSplashImage() {
		BarzImage spu = null;
		for (final BarzImage i : images) {
			if (i.splashUrl != null) {
				spu = i;
				break;
			}
		}
		return spu;
	}

	@Override
	public RestStatic.BarzDataType getType() {
		return RestStatic.BarzDataType.EVENT;
	}

	@Override
	public boolean hasVideos() {
		return !videos.isEmpty();
	}

	@Override
	public double getLat() {
		return latitude;
	}

	@Override
	public double getLon() {
		return longitude;
	}

	@Override
	public int getTriggerRadius() {
		return triggerRadius;
	}

	@Override
	public int getListIndex() {
		return listIndex;
	}

	/**
	 * The distance is compared directly against triggerRadius, so both must use the unit that
	 * DataUtils.distance returns.
	 */
	@Override
	public boolean triggersAt(final Location location) {
		final float distance = DataUtils.distance(location, latitude, longitude);

		if (distance > triggerRadius) {
			return false;
		} else {
			final Calendar c = Calendar.getInstance();
			final long now = c.getTimeInMillis();

			// The first case fires while the event is running, with both ends inclusive.
			if (now >= startDateTime && now <= endDateTime) {
				return true;
			}

			// Moves the calendar to 23:59:59 of today (milliseconds keep their current value);
			// adding one day gives 23:59:59 of tomorrow, so endOfToday actually marks the end of
			// tomorrow.
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			final long midnight = c.getTimeInMillis();
			final long endOfToday = midnight + 86400000L;

			// Also fires for an event that has not ended yet and starts by that limit; for
			// example, at 10:00 on day D, an event running from 20:00 to 23:00 on D+1 returns
			// true, while one starting on D+2 returns false.
			if (endDateTime > now && startDateTime <= endOfToday) {
				return true;
			}

			else {
				return false;
			}
		}

	}

	@Override
	public List<BarzVideo> getVideos() {
		return videos;
	}

	@Override
	public List<BarzImage> getImages() {
		return images;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getFacebookUrl() {
		return facebookUrl;
	}

	@Override
	public String getTwitterName() {
		return twitterName;
	}

	@Override
	public int getDownloads() {
		return downloads;
	}

	@Override
	public String getParent() {
		return parent;
	}

	@Override
	public long getStartDateTime() {
		return startDateTime;
	}

	@Override
	public long getEndDateTime() {
		return endDateTime;
	}

	/**
	 * Returns the same object cast to BarzEvent, or null for any other kind of place.
	 */
	public static BarzEvent fromPlace(final Interfaces.BarzPlace place) {
		final BarzEvent event;

		if (place instanceof BarzEvent) {
			event = (BarzEvent) place;
		} else {
			event = null;
		}

		return event;
	}

	@Override
	public List<BarzAudio> getAudios() {
		return audios;
	}

	@Override
	public String getTags() {
		return tags;
	}

	@Override
	public int compareTo(final BarzEvent another) {
		final int ret;

		// If another or its name is null the result is 1, even when this name is also null; only a
		// null name here with a non-null name there gives -1.
		if (another == null || another.name == null) {
			ret = 1;
		} else {
			if (name == null) {
				ret = -1;
			}
			
			else {
				ret = name.compareTo(another.name);
			}

		} 
		
		return ret;

	}

	/**
	 * Checks the location, event, deal and feature links; linkedManifests is not consulted.
	 */
	@Override
	public boolean hasLinked() {
		return DataUtils.notEmpty(linkedLocations) ||
		DataUtils.notEmpty(linkedEvents) ||
		DataUtils.notEmpty(linkedDeals) ||
		DataUtils.notEmpty(linkedFeatures);
	}

	@Override
	public List<RelatedButton> getLinkedButtons() {
		return BarzDeal.relatedFromData(linkedLocations, linkedEvents, linkedDeals, linkedFeatures);
	}

	@Override
	public boolean canDoPassport() {
		return false;
	}

	@Override
	public String getExternalKey() {
		return externalKey;
	}

	@Override
	public long getExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Any type other than these five gives null.
	 */
	@Override
	public String getLinked(final RestStatic.BarzDataType type) {
		final String ret;
		
		switch (type) {
		case LOCATION:
			ret = linkedLocations;
			break;
			
		case EVENT:
			ret = linkedEvents;
			break;
			
		case DEAL:
			ret = linkedDeals;
			break;
			
		case FEATURE:
			ret = linkedFeatures;
			break;
			
		case MANIFEST:
			ret = linkedManifests;
			break;
			
		default:
			ret = null;
					
		}
		
		return ret;
	}

	@Override
	public void setLinked(final RestStatic.BarzDataType type, final String linkedString) {
		switch (type) {
		case LOCATION:
			linkedLocations = linkedString;
			break;
			
		case EVENT:
			linkedEvents = linkedString;
			break;
			
		case DEAL:
			linkedDeals = linkedString;
			break;
			
		case FEATURE:
			linkedFeatures = linkedString;
			break;
			
		case MANIFEST:
			linkedManifests = linkedString;
			break;
					
		}
		
	}

	@Override
	public long getLastStampedTimestamp() {
		return lastStampedTime;
	}

	@Override
	public String getSubname() {
		return subName;
	}

	@Override
	public boolean isCoupon() {
		return false;
	}

	@Override
	public int getCouponReuse() {
		return -1;
	}

	@Override
	public String getPasscode() {
		return null;
	}

	

}
