/*
 * Models one place record that reports itself as a deal. It can be loaded from a database row
 * through fromCursor, passed between components as a Parcel, or duplicated through deepCopy. Its
 * public fields are the state every path fills: fromCursor maps column names onto them, and
 * writeToParcel and fromParcel move them in one fixed order that must stay identical on both
 * sides. The interface getters mostly return those fields directly. Location triggering combines
 * the trigger radius with the start and end times, and the linked-id strings feed the related
 * buttons built by relatedFromData.
 */
package com.alnenor.droid.data;

import static com.alnenor.droid.data.DataUtils.notEmpty;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.data.Interfaces.TimedBarzPlace;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class BarzNode implements TimedBarzPlace, Comparable<BarzNode> {
	
	/**
	 * Returns a distinct String with the same characters, or null for null, so the copy made by
	 * deepCopy shares no string instances with the original.
	 */
	public static String getString(String str) {
		return str == null ? null : new String(str);
	}
	
	/**
	 * Builds the copy field by field and duplicates strings through getString. The media lists
	 * receive the same element objects through addAll, so changing an image object is seen by both
	 * nodes. downloads, occurences, passportAccessCode, subName and triggeredAt are not copied and
	 * keep their initial values in the copy.
	 */
	public BarzNode deepCopy() {
		BarzNode deal = new BarzNode();
		deal.id = id;
		deal.name = getString(name);
		deal.description = getString(description);
		deal.latitude = latitude;
		deal.longitude = longitude;
		deal.phoneNumber = getString(phoneNumber);
		deal.url = getString(url);
		deal.email = getString(email);
		deal.facebookUrl = getString(facebookUrl);
		deal.address = getString(address);
		deal.twitterName = getString(twitterName);
		deal.images.addAll(images);
		deal.videos.addAll(videos);
		deal.audios.addAll(audios);
		deal.tags = getString(tags);
		deal.startDateTime = startDateTime;
		deal.endDateTime = endDateTime;
		deal.listIndex = listIndex;
		deal.triggerRadius = triggerRadius;
		deal.parent = getString(parent);
		
		deal.linkedLocations = getString(linkedLocations);
		deal.linkedEvents = getString(linkedEvents);
		deal.linkedDeals = getString(linkedDeals);
		deal.linkedFeatures = getString(linkedFeatures);
		deal.linkedManifests = getString(linkedManifests);
		
		deal.uuid = getString(uuid);
		deal.externalKey = getString(externalKey);
		deal.expirationDate = expirationDate;
		deal.lastStampedTime = lastStampedTime;
		deal.couponReuse = couponReuse;
		return deal;
	}
	
	/**
	 * The only field that equals and hashCode look at.
	 */
	public long id;
	public String uuid;
	public String externalKey;
	public String name;
	public String description;
	public float latitude;
	public float longitude;
	public String phoneNumber;
	public String url;
	public String email;
	public String facebookUrl;
	public String twitterName;
	public String address;
	public List<BarzImage> images = J.newArrayList();
	public List<BarzVideo> videos = J.newArrayList();
	public List<BarzAudio> audios = J.newArrayList();
	public String tags;
	/**
	 * Compared in triggersAt with Calendar.getTimeInMillis, so these times are treated as epoch
	 * milliseconds.
	 */
	public long startDateTime;
	public long endDateTime;
	public int listIndex;
	/**
	 * Compared with DataUtils.distance in triggersAt; a distance equal to the radius still counts
	 * as inside.
	 */
	public int triggerRadius;
	public int downloads;
	/**
	 * Neither read from the cursor nor written to the Parcel, so it stays the empty initial list
	 * on those paths.
	 */
	public List<BarzOccurrence> occurences = J.newArrayList();
	public String parent;
	
	public String linkedLocations;
	public String linkedEvents;
	public String linkedDeals;
	public String linkedFeatures;
	public String linkedManifests;
	public long expirationDate;
	
	public long lastStampedTime;
	public int couponReuse;
	public String passportAccessCode;
	public String subName;
	
	@Override
	public String getUUID() {
		return uuid;
	}
	
	/**
	 * Set only through setTriggeredAt and never written to the Parcel, so a node rebuilt by
	 * fromParcel starts at 0.
	 */
	private transient long triggeredAt;
	@Override
	public void setTriggeredAt(long at) {
		triggeredAt = at;
	}

	@Override
	public long getTriggeredAt() {
		return triggeredAt;
	}

	/**
	 * Private, so new instances come only from deepCopy, fromParcel, the two fromCursor methods
	 * and empty.
	 */
	private BarzNode() { }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in fromParcel exactly, because a Parcel
		// carries no field names; a new field needs its call at the same position in both methods.
		// occurences, passportAccessCode, subName and triggeredAt are not written, so they are
		// lost across a Parcel.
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
		out.writeLong(lastStampedTime);
		out.writeInt(couponReuse);
		out.writeString(linkedLocations);
		out.writeString(linkedEvents);
		out.writeString(linkedDeals);
		out.writeString(linkedFeatures);
		out.writeString(linkedManifests);
	}
	
	/**
	 * Lets Android rebuild nodes from a Parcel; newArray only allocates an array of nulls.
	 */
	public static final Parcelable.Creator<BarzNode> CREATOR = new Parcelable.Creator<BarzNode>() {
        @Override
        public BarzNode createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public BarzNode[] newArray(int size) {
            return new BarzNode[size];
        }
    };
    
    /**
     * Reads values back in the order writeToParcel wrote them. The lists are filled into the
     * already created lists, with each media class's loader used to rebuild its elements.
     */
    private static BarzNode fromParcel(Parcel in) {
		BarzNode b = new BarzNode();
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
        b.lastStampedTime = in.readLong();
        b.couponReuse = in.readInt();
        b.linkedLocations = in.readString();
		b.linkedEvents = in.readString();
		b.linkedDeals = in.readString();
		b.linkedFeatures = in.readString();
		b.linkedManifests = in.readString();
		return b;
	}
    
    /**
     * With lean set, fills only id, downloads and parent; name, times and coordinates stay null or
     * 0, so hasLocation on such a node reports false.
     */
    public static BarzNode fromCursor(Cursor positioned, boolean lean) {
    	BarzNode node;
    	if (lean) {
    		node = new BarzNode();
    		node.id = DBUtils.getLong(positioned, "id");
    		node.downloads = DBUtils.getInt(positioned, "downloads");
    		node.parent = DBUtils.getString(positioned, "parent");
    	} else {
    		node = fromCursor(positioned);
    	}
    	return node;
    }
    
    /**
     * Expects the cursor to be on the row to read, as nothing here moves it. The media columns
     * hold JSON that BarzManifest parses, and those parsed lists replace the initial empty lists.
     * listIndex and subName are not read and stay 0 and null.
     */
    public static BarzNode fromCursor(Cursor positioned) {
		BarzNode d = new BarzNode();
		d.id = DBUtils.getLong(positioned, "id");
		d.name = DBUtils.getString(positioned, "name");
		d.description = DBUtils.getString(positioned, "description");
		d.latitude = DBUtils.getFloat(positioned, "latitude");
		d.longitude = DBUtils.getFloat(positioned, "longitude");
		d.phoneNumber = DBUtils.getString(positioned, "phone_number");
		d.url = DBUtils.getString(positioned, "url");
		d.email = DBUtils.getString(positioned, "email");
		d.facebookUrl = DBUtils.getString(positioned, "facebook_url");
		d.twitterName = DBUtils.getString(positioned, "twitter_name");
		d.startDateTime = DBUtils.getLong(positioned, "start_datetime");
		d.endDateTime = DBUtils.getLong(positioned, "end_datetime");
		d.images = BarzManifest.imagesFromJson(DBUtils.getString(positioned, "images"));
		d.videos = BarzManifest.videosFromJson(DBUtils.getString(positioned, "videos"));
		d.audios = BarzManifest.audiosFromJson(DBUtils.getString(positioned, "audios"));
		d.tags = DBUtils.getString(positioned, "tags");
		d.address = DBUtils.getString(positioned, "address");
		d.triggerRadius = DBUtils.getInt(positioned, "trigger_radius");
		d.downloads = DBUtils.getInt(positioned, "downloads");
		d.parent = DBUtils.getString(positioned, "parent");
		d.uuid = DBUtils.getString(positioned, "uuid");
		d.externalKey = DBUtils.getString(positioned, "external_key");
		d.expirationDate = DBUtils.getLong(positioned, "expiration_date");
		d.lastStampedTime = DBUtils.getLong(positioned, "stamped_at");
		d.couponReuse = DBUtils.getInt(positioned, "coupon_reuse");
		
		d.linkedLocations = DBUtils.getString(positioned, "related_location_ids");
		d.linkedEvents = DBUtils.getString(positioned, "related_event_ids");
		d.linkedDeals = DBUtils.getString(positioned, "related_deal_ids");
		d.linkedFeatures = DBUtils.getString(positioned, "related_feature_ids");
		d.linkedManifests = DBUtils.getString(positioned, "related_package_ids");
		
		d.passportAccessCode = DBUtils.getString(positioned, "passport_access_code");
		return d;
    }
	
	/**
	 * Treats 0 and 10000 on either axis as no coordinate, so a point exactly on the equator or
	 * prime meridian also counts as missing; latitude 0 with longitude 12.5 returns false.
	 */
	@Override
	public boolean hasLocation() {
		return latitude != 0 && longitude != 0 && latitude != 10000 && longitude != 10000;
	}
	

	/**
	 * Two nodes are equal when they have the same id, whatever their other fields hold.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean result = true;
		if ( this == obj ) {
			result = true;
		} else if ( obj == null ) {
			result = false;
		} else if ( this.getClass() != obj.getClass() ) {
			result = false;
		} else if ( !(obj instanceof BarzNode) ) {
			result = false;
		} else {
			final BarzNode other = (BarzNode) obj;
			if ( this.id != other.id ) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Folds the 64-bit id into 32 bits by XOR of its two halves, so it depends only on id, as
	 * equals does; for id 0x100000001 both halves are 1 and the hash is 0.
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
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
	 * Returns the splashUrl of the first image that has one, or null when the list is empty or no
	 * image has one; getSplashImage makes the same scan but returns the image itself.
	 */
	@Override
	public String getSplashPhotoUrl() {
		String spu = null;
		for (BarzImage i : images) {
			if (i.splashUrl != null) {
				spu = i.splashUrl;
				break;
			}
		}
		return spu;
	}

	/**
	 * Reports DEAL for every node, whatever its fields hold.
	 */
	@Override
	public BarzDataType getType() {
		return BarzDataType.DEAL;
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
	 * Returns false outside the radius; inside it, the node triggers while running now, with both
	 * ends of the interval inclusive.
	 */
	@Override
	public boolean triggersAt(Location location) {
		boolean in = !(DataUtils.distance(location, latitude, longitude) > triggerRadius);
		if (!in) return false;
		Calendar now = Calendar.getInstance();
		long nowLong = now.getTimeInMillis();
		if (nowLong >= startDateTime && nowLong <= endDateTime) {
			return true;
		} else {
			// not running now: still triggers if it starts before the end of tomorrow
			now.set(Calendar.HOUR_OF_DAY, 23);
			now.set(Calendar.MINUTE, 59);
			now.set(Calendar.SECOND, 59);
			// Today's 23:59:59 plus 24 hours gives the last second of tomorrow, and the current
			// milliseconds are kept. At 10:00 today, a node that starts at 20:00 tomorrow and has
			// not ended triggers; one starting at 09:00 the day after tomorrow does not.
			long tomorrowMidnight = now.getTimeInMillis() + 24 * 60 * 60 * 1000;
			// The endDateTime check rejects nodes that have already ended, so only upcoming ones
			// pass here.
			if (endDateTime > nowLong && startDateTime <= tomorrowMidnight) {
				return true;
			}
		}
		return false;
	}

	@Override
	public BarzImage getSplashImage() {
		BarzImage spu = null;
		for (BarzImage i : images) {
			if (i.splashUrl != null) {
				spu = i;
				break;
			}
		}
		return spu;
	}

	@Override
	public List<BarzVideo> getVideos() {
		return videos;
	}
	
	@Override
	public String toString() {
		return "[Barz Deal]" + name + ", " + description;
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

	@Override
	public List<BarzAudio> getAudios() {
		return audios;
	}
	
	/**
	 * Casts when the place is a BarzNode and returns null for any other implementation or for
	 * null.
	 */
	public static BarzNode fromPlace(BarzPlace place) {
		return (place instanceof BarzNode) ? (BarzNode) place : null;
	}

	@Override
	public String getTags() {
		return tags;
	}

	/**
	 * Orders by name with case-sensitive String.compareTo. A null argument, or an argument with a
	 * null name, puts this node after it; otherwise a null name on this node puts it first.
	 */
	@Override
	public int compareTo(BarzNode another) {
		if (another == null || another.name == null) {
			return 1;
		} else {
			return name == null ? -1 : name.compareTo(another.name);
		}
	}

	/**
	 * Checks only the location, event, deal and feature id strings, so a node with just
	 * linkedManifests set reports false.
	 */
	@Override
	public boolean hasLinked() {
		return notEmpty(linkedLocations) || notEmpty(linkedEvents) || notEmpty(linkedDeals) || notEmpty(linkedFeatures);
	}
	
	/**
	 * Builds at most one button per type, in the order location, event, deal, feature, and skips
	 * empty strings and buttons that RelatedButton.fromData returns as null.
	 */
	public static List<RelatedButton> relatedFromData(String linkedLocations, String linkedEvents, String linkedDeals, String linkedFeatures) {
		List<RelatedButton> list = J.newArrayList();
		
		if (notEmpty(linkedLocations)) {
			RelatedButton button = RelatedButton.fromData(BarzDataType.LOCATION, linkedLocations); 
			if (button != null) list.add(button);
		}
		
		if (notEmpty(linkedEvents)) {
			RelatedButton button = RelatedButton.fromData(BarzDataType.EVENT, linkedEvents); 
			if (button != null) list.add(button);
		}
		
		if (notEmpty(linkedDeals)) {
			RelatedButton button = RelatedButton.fromData(BarzDataType.DEAL, linkedDeals); 
			if (button != null) list.add(button);
		}
		
		if (notEmpty(linkedFeatures)) {
			RelatedButton button = RelatedButton.fromData(BarzDataType.FEATURE, linkedFeatures); 
			if (button != null) list.add(button);
		}
		
		// Keeps only buttons holding at least one id and then sorts them by RelatedButton's own
		// ordering, so the insertion order above does not fix the final order.
		List<RelatedButton> filtered = J.newArrayList();
		for (RelatedButton button : list) {
			if (button != null) {
				L.p("Adding... " + button.ids.length);
				if (button != null && button.ids.length > 0) filtered.add(button);
			}
		}
		
		Collections.sort(filtered);
		return filtered;
	}

	/**
	 * Manifest ids are not passed, so no manifest button is ever built here.
	 */
	@Override
	public List<RelatedButton> getLinkedButtons() {
		return relatedFromData(linkedLocations, linkedEvents, linkedDeals, linkedFeatures);
	}
	
	/**
	 * Public route to a blank node, since the constructor is private; numbers are 0, strings null
	 * and lists empty.
	 */
	public static BarzNode empty() {
		return new BarzNode();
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
	 * Maps each of the five types to its id string and returns null for any other type.
	 */
	@Override
	public String getLinked(BarzDataType type) {
		String linked;
		switch(type) {
			case LOCATION:
				linked = linkedLocations;
				break;
			case EVENT:
				linked = linkedEvents;
				break;
			case DEAL:
				linked = linkedDeals;
				break;
			case FEATURE:
				linked = linkedFeatures;
				break;
			case MANIFEST:
				linked = linkedManifests;
				break;
			default:
				linked = null;
		}
		return linked;
	}
	
	/**
	 * Stores the string in the field for that type; any type outside these five is ignored.
	 */
	@Override
	public void setLinked(BarzDataType type, String linked) {
		switch(type) {
			case LOCATION:
				linkedLocations = linked;
				break;
			case EVENT:
				linkedEvents = linked;
				break;
			case DEAL:
				linkedDeals = linked;
				break;
			case FEATURE:
				linkedFeatures = linked;
				break;
			case MANIFEST:
				linkedManifests = linked;
				break;
		}
	}

	@Override
	public long getLastStampedTimestamp() {
		return lastStampedTime;
	}

	
	
	@Override
	public void setStamped() {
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
