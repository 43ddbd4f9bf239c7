/*
 * Holds one deal record and moves it between layers: fromCursor builds it from a database row,
 * writeToParcel and CREATOR carry it across Android parcels, and deepCopy clones it. Through the
 * place interface it exposes its fields, decides in triggersAt whether a device location and the
 * current time activate it, and turns its link strings into sorted RelatedButton lists. Equality
 * and hashing use the numeric id alone, while compareTo orders by name. The private constructor
 * leaves the four lists non-null, and the copy, parcel and media methods rely on that.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class BarzDeal implements Interfaces.TimedBarzPlace, Comparable<BarzDeal> {
	public long id;
	public String name;
	public String description;
	/**
	 * Stored as float, and hasLocation treats 0 or 10000 in either coordinate as having no
	 * location.
	 */
	public float latitude;
	public float longitude;
	public String phoneNumber;
	public String url;
	public String email;
	public String facebookUrl;
	public String twitterName;
	public String tags;
	public String address;
	public List<BarzImage> images;
	public List<BarzVideo> videos;
	public List<BarzAudio> audios;
	public long startDateTime;
	public long endDateTime;
	public int listIndex;
	public int triggerRadius;
	public int downloads;
	public String parent;
	public String uuid;
	public String externalKey;
	public long expirationDate;
	public String linkedLocations;
	public String linkedEvents;
	public String linkedDeals;
	public String linkedFeatures;
	public String linkedManifests;
	public long lastStampedTime;
	public String subName;
	/**
	 * The -1 default survives lean cursor loads and empty(), so those deals report isCoupon false.
	 */
	public int couponReuse=-1;
	public List<BarzOccurrence> occurences;
	
	/**
	 * Creates all four lists up front so even lean or blank deals have non-null lists; deepCopy's
	 * addAll, fromParcel's readList and hasVideos use them without null checks.
	 */
	private BarzDeal() {
		images = J.newArrayList();
		videos = J.newArrayList();
		audios = J.newArrayList();
		occurences = J.newArrayList();
	} 
	
	/**
	 * Builds a fresh instance field by field; most strings go through getString for their own
	 * String objects, while the media lists are new lists holding the same element objects as this
	 * deal's lists.
	 */
	public BarzDeal deepCopy() {
        BarzDeal barzDeal = new BarzDeal();
	    barzDeal.id = id;
		barzDeal.name = getString(name);
		barzDeal.description = getString(description);
		barzDeal.latitude = latitude;
		barzDeal.longitude = longitude;
		barzDeal.phoneNumber = getString(phoneNumber);
		barzDeal.url = getString(url);
		barzDeal.email = getString(email);
		barzDeal.facebookUrl = getString(facebookUrl);
		barzDeal.address = getString(address);
		barzDeal.twitterName = getString(twitterName);
		barzDeal.images.addAll(images);
		barzDeal.videos.addAll(videos);
		barzDeal.audios.addAll(audios);
		barzDeal.tags = getString(tags);
		barzDeal.startDateTime = startDateTime;
		barzDeal.endDateTime = endDateTime;
		barzDeal.listIndex = listIndex;
		barzDeal.triggerRadius = triggerRadius;
		barzDeal.parent = getString(parent);
		barzDeal.linkedLocations = getString(linkedLocations);
		barzDeal.linkedEvents = getString(linkedEvents);
		barzDeal.linkedDeals = getString(linkedDeals);
		barzDeal.linkedFeatures = getString(linkedFeatures);
		barzDeal.linkedManifests = getString(linkedManifests);
		barzDeal.uuid = getString(uuid);
		barzDeal.externalKey = getString(externalKey);
		barzDeal.expirationDate = expirationDate;
		barzDeal.lastStampedTime = lastStampedTime;
		barzDeal.couponReuse = couponReuse;
		barzDeal.subName = subName;
		return barzDeal;
	}
	
	/**
	 * Returns a new String with the same characters, or null for null input.
	 */
	public static String getString(String str) {
		return str==null ? null : new String(str);
	}
	@Override
	public String getUUID() {
		return uuid;
	}
	
	/**
	 * Transient and absent from writeToParcel, so a deal rebuilt from a parcel starts with 0 here
	 * until setTriggeredAt is called.
	 */
	private transient long triggeredAt;
	@Override
	public void setTriggeredAt(long timeInMillis) {
         triggeredAt = timeInMillis;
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
	 public void writeToParcel(Parcel out, int flags) {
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
	 	  out.writeString(subName);
	 	  out.writeString(linkedLocations);
	 	  out.writeString(linkedEvents);
	 	  out.writeString(linkedDeals);
	 	  out.writeString(linkedFeatures);
	 	  out.writeString(linkedManifests);
	 }
	  
	/**
	 * Mirrors writeToParcel step for step; readList appends into the empty lists the constructor
	 * made, loading elements with each media class's loader.
	 */
	private static BarzDeal fromParcel(Parcel in) {
		 BarzDeal deal = new BarzDeal();
		 deal.id = in.readLong();
	     deal.name = in.readString();
	     deal.description = in.readString();
	     deal.latitude = in.readFloat();
	     deal.longitude = in.readFloat();
	     deal.phoneNumber = in.readString();
	     deal.url = in.readString();
	     deal.email = in.readString();
	     deal.facebookUrl = in.readString();
	     deal.twitterName = in.readString();
	     deal.address = in.readString();
	     in.readList(deal.images, BarzImage.class.getClassLoader());
	     in.readList(deal.videos, BarzVideo.class.getClassLoader());
	     in.readList(deal.audios, BarzAudio.class.getClassLoader());
	     deal.tags = in.readString();
	     deal.startDateTime = in.readLong();
	     deal.endDateTime = in.readLong();
	     deal.listIndex = in.readInt();
	     deal.triggerRadius = in.readInt();
	     deal.downloads = in.readInt();
	     deal.parent = in.readString();
	     deal.uuid = in.readString();
	     deal.externalKey = in.readString();
	     deal.expirationDate = in.readLong();
	     deal.lastStampedTime = in.readLong();
	     deal.couponReuse = in.readInt();
	     deal.subName = in.readString();
	     deal.linkedLocations = in.readString();	
	     deal.linkedEvents = in.readString();
	     deal.linkedDeals = in.readString();
	     deal.linkedFeatures = in.readString();	
	     deal.linkedManifests = in.readString();	
	     return deal;
	}
	  
	/**
	 * Parcelable.Creator that instantiates BarzDeal objects
	 */
	 public static final Parcelable.Creator<BarzDeal> CREATOR
	         = new Parcelable.Creator<BarzDeal>() {
	     @Override
	     public BarzDeal createFromParcel(Parcel in) {
	         return BarzDeal.fromParcel(in);
	     }
	  
	     @Override
	     public BarzDeal[] newArray(int size) {
	         return new BarzDeal[size];
	     }
	 };
	  
	 
	 
	 //Note: this is only for the "lean" deals fetched from the DB. 
	 //It is ONLY valid if you do SELECT [id], [downloads], [parent]
	  public static BarzDeal fromCursor(Cursor cursor, boolean lean) {
		  // Sets only the three selected columns; every other field keeps its default, such as
		  // empty lists and couponReuse of -1.
		  if(lean) {
			  BarzDeal deal = new BarzDeal();
			  deal.id = DBUtils.getLong(cursor, "id");
			  deal.downloads = DBUtils.getInt(cursor, "downloads");
			  deal.parent = DBUtils.getString(cursor, "parent");
			  return deal;
		  } else {
			  return fromCursor(cursor);
		  }
	  }
	  
	 
	 //Converts a database query result to a BarzDeal.
	  public static BarzDeal fromCursor(Cursor cursor) {
		  // Reads each column by name through DBUtils. The media columns hold JSON text that
		  // BarzManifest parses, and those lists replace the constructor's empty ones; listIndex
		  // is not read here.
		  BarzDeal deal = new BarzDeal();
		  deal.id = DBUtils.getLong(cursor, "id");
		  deal.name = DBUtils.getString(cursor, "name");
		  deal.description = DBUtils.getString(cursor, "description");
		  deal.latitude = DBUtils.getFloat(cursor, "latitude");
		  deal.longitude = DBUtils.getFloat(cursor, "longitude");
		  deal.phoneNumber = DBUtils.getString(cursor, "phone_number");
		  deal.url = DBUtils.getString(cursor, "url");
		  deal.email = DBUtils.getString(cursor, "email");
		  deal.facebookUrl = DBUtils.getString(cursor, "facebook_url");
		  deal.twitterName = DBUtils.getString(cursor, "twitter_name");
		  deal.startDateTime = DBUtils.getLong(cursor, "start_datetime");
		  deal.endDateTime = DBUtils.getLong(cursor, "end_datetime");
		  deal.images = BarzManifest.imagesFromJson(DBUtils.getString(cursor, "images"));
		  deal.videos = BarzManifest.videosFromJson(DBUtils.getString(cursor, "videos"));
		  deal.audios = BarzManifest.audiosFromJson(DBUtils.getString(cursor, "audios"));
		  deal.tags = DBUtils.getString(cursor, "tags");
		  deal.address = DBUtils.getString(cursor, "address");
		  deal.triggerRadius = DBUtils.getInt(cursor, "trigger_radius");
		  deal.downloads = DBUtils.getInt(cursor, "downloads");
		  deal.parent = DBUtils.getString(cursor, "parent");
		  deal.uuid = DBUtils.getString(cursor, "uuid");
		  deal.externalKey = DBUtils.getString(cursor, "external_key");
		  deal.expirationDate = DBUtils.getLong(cursor, "expiration_date");
		  deal.lastStampedTime = DBUtils.getLong(cursor, "stamped_at");
		  deal.couponReuse = DBUtils.getInt(cursor, "coupon_reuse");
		  deal.subName = DBUtils.getString(cursor, "subname");
		  deal.linkedLocations = DBUtils.getString(cursor, "related_location_ids");
		  deal.linkedEvents = DBUtils.getString(cursor, "related_event_ids");
		  deal.linkedDeals = DBUtils.getString(cursor, "related_deal_ids");
		  deal.linkedFeatures = DBUtils.getString(cursor, "related_feature_ids");
		  deal.linkedManifests = DBUtils.getString(cursor, "related_package_ids");
		  return deal;
	  }
	  
	  @Override
	  public boolean hasLocation() {
		  // Either coordinate equal to 0 or 10000 counts as no location, so a deal lying exactly
		  // on latitude 0 also reports false.
		  return latitude != 0f && longitude != 0f && latitude != 10000f && longitude != 10000f;
	  }
	  
	  @Override
		public boolean equals(Object other) {
			// Deals are equal when their ids match, whatever their other fields hold.
			if (this == other)
				return true;
			if (other == null)
				return false;
			if (getClass() != other.getClass())
				return false;
			if(!(other instanceof BarzDeal))
				return false;
			BarzDeal otherDeal = (BarzDeal) other;
			if(this.id != otherDeal.id)
				return false;
			return true;						
		}
	  
	  @Override
	  public int hashCode() {
		  // Folds the 64-bit id into 32 bits by XORing the high half into the low half, consistent
		  // with equals using only id. For id 0x100000002 the high half 1 XORs with the low half
		  // 2, giving 3.
		  return (int) (id ^ (id >>> 32));
	  }
	  
	  @Override
	  public long getId()
	  {
		  return this.id;
	  }
	  
	  @Override
	  public String getName()
	  {
		  return this.name;		  
	  }
	  
	  @Override
	  public String getDescription()
	  {
		  return this.description;		  
	  }

	  @Override
	  public String getDetailsUrl()
	  {
		  return this.url;		  
	  }
	  
	  @Override
	  public String getEmail()
	  {
		  return this.email;		  
	  }
	  
	  @Override
	  public String getPhoneNumber()
	  {
		  return this.phoneNumber;		  
	  }
	  
	  @Override
	  public String getSplashPhotoUrl() {
		  String spu = null;
		  // Walks images in order and returns the first splash URL found; an empty list, or no
		  // image with one, gives null.
		  for (BarzImage i : images) if (i.splashUrl != null) {
			  spu = i.splashUrl;
			  break;
		  }
		  return spu;
	  }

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
	@Override
	public boolean triggersAt(Location location) {
		// A location farther than triggerRadius from the deal never triggers; a distance exactly
		// equal to the radius still counts as inside.
		boolean triggered = DataUtils.distance(location, latitude, longitude) > triggerRadius ? false : true;
		if(triggered) {
			Calendar cal = Calendar.getInstance();					
    		long now = cal.getTimeInMillis();  
    		// Inside the start-end window, both ends inclusive, the deal triggers outright.
    		if (now >= startDateTime && now <= endDateTime) {
    			triggered = true;
    		//Else, check if we are in the twilight zone
    		} else {
    			// Calendar.HOUR_OF_DAY is the 24-hour field, so this lands on 23:59:59 today, the
    			// end of the day.
    			cal.set(Calendar.HOUR_OF_DAY, 23);
    			cal.set(Calendar.MINUTE, 59);
    			cal.set(Calendar.SECOND, 59);
    			// Adds 86,400,000 ms (24*60*60*1000) to that moment. For example, at 10:00 AM this
    			// gives 11:59:59 PM of the next day.
    			long tomorrow = cal.getTimeInMillis() +(24*60*60*1000);
    			// Outside the window the deal still triggers if it has not ended and starts no
    			// later than the end of tomorrow. At 10:00 Monday, a deal running 09:00 to 18:00
    			// Tuesday passes both tests; one starting 09:00 Wednesday fails the second.
    			if((now < endDateTime) && (startDateTime <= tomorrow))
    				triggered = true;
    			else
    				triggered = false;
    		}
    	}
		return triggered;
	}
	

	@Override
	public BarzImage getSplashImage() {
		BarzImage spu = null;
		// Same search as getSplashPhotoUrl, but returns the image itself, or null.
		for (BarzImage i : images) if (i.splashUrl != null) {
			spu = i;
			break;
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
	 * Downcasts when the place is a deal; any other place, or null, gives null.
	 */
	public static BarzDeal fromPlace(Interfaces.BarzPlace place) {
		return place instanceof BarzDeal ? (BarzDeal)place : null;
	}

	@Override
	public String getTags() {
		return tags;
	}
	
	@Override
	public int compareTo(BarzDeal another) {
		// A null other deal or other name returns 1 before this deal's own name is checked;
		// otherwise a null name here returns -1, and two names compare with String's
		// case-sensitive order. The ordering ignores id, which equals uses.
		if(another == null || another.name == null) return 1;
		return name == null ? -1 : name.compareTo(another.name);
	}

	@Override
	public boolean hasLinked() {
		// True when any of the location, event, deal or feature link strings is non-empty;
		// linkedManifests does not count.
		return DataUtils.notEmpty(linkedLocations) || DataUtils.notEmpty(linkedEvents) || DataUtils.notEmpty(linkedDeals) || DataUtils.notEmpty(linkedFeatures);
	}
	
	/**
	 * Builds at most one button per category, in location, event, deal, feature order, skipping
	 * empty strings and null results from RelatedButton.fromData. A second pass keeps only buttons
	 * with at least one id, logging each id count, and the final sort uses RelatedButton's natural
	 * order, so the category order is not kept.
	 */
	public static List<RelatedButton> relatedFromData(String linkedLocations, String linkedEvents,
			String linkedDeals, String linkedFeatures) {
		List<RelatedButton> list = J.newArrayList();
		if (DataUtils.notEmpty(linkedLocations)) {
			RelatedButton rel = RelatedButton.fromData(BarzDataType.LOCATION, linkedLocations);
			if (rel != null) {
				list.add(rel);
			}
		}
		if (DataUtils.notEmpty(linkedEvents)) {
			RelatedButton rel = RelatedButton.fromData(BarzDataType.EVENT, linkedEvents);
			if (rel != null) {
				list.add(rel);
			}
		}
		if (DataUtils.notEmpty(linkedDeals)) {
			RelatedButton rel = RelatedButton.fromData(BarzDataType.DEAL, linkedDeals);
			if (rel != null) {
				list.add(rel);
			}
		}
		if (DataUtils.notEmpty(linkedFeatures)) {
			RelatedButton rel = RelatedButton.fromData(BarzDataType.FEATURE, linkedFeatures);
			if (rel != null) {
				list.add(rel);
			}
		}
		List<RelatedButton> filtered = J.newArrayList();
		for (RelatedButton r : list) {
			if (r != null) {
				L.p("Adding... " + r.ids.length);
				if (r != null && r.ids.length > 0) {
					filtered.add(r);
				}
			}
		}
		Collections.sort(filtered);
		return filtered;
	}
	
	@Override
	public List<RelatedButton> getLinkedButtons() {
		// Rebuilt from the link strings on every call, so setLinked changes show up on the next
		// call.
		return relatedFromData(linkedLocations, linkedEvents, linkedDeals, linkedFeatures);
	}

	/**
	 * The only public way to get a blank deal, since the constructor is private; it comes with
	 * empty lists and couponReuse -1.
	 */
	public static BarzDeal empty() {
		return new BarzDeal();
	}

	@Override
	public boolean canDoPassport() {
		return false;
	}

	@Override
	public String getExternalKey() {
		return this.externalKey;
	}

	@Override
	public long getExpirationDate() {
		return this.expirationDate;
	}

	@Override
	public String getLinked(BarzDataType type) {
		// Maps each data type to its link string; any other type returns null.
		switch(type) {
		case LOCATION:
			return linkedLocations;
		case EVENT:
			return linkedEvents;
		case DEAL:
			return linkedDeals;
		case FEATURE:
			return linkedFeatures;
		case MANIFEST:
			return linkedManifests;
		default:
			return null;
		}
	}

	@Override
	public void setStamped() {
	}

	@Override
	public long getLastStampedTimestamp() {
		return this.lastStampedTime;
	}

	@Override
	public void setLinked(BarzDataType type, String linked) {
		// Stores the link string under the given type's field; types without one are ignored.
		// MANIFEST is stored here and read by getLinked even though hasLinked ignores it.
		switch(type) {
		case LOCATION:
			this.linkedLocations = linked;
			break;
		case EVENT:
			this.linkedEvents = linked;
			break;
		case DEAL:
			this.linkedDeals = linked;
			break;
		case FEATURE:
			this.linkedFeatures = linked;
			break;
		case MANIFEST:
			this.linkedManifests = linked;
			break;
		default:
			return;
		}
	}

	@Override
	public String getSubname() {
		return subName;
	}

	@Override
	public boolean isCoupon() {
		// Zero counts as a coupon too; only negative values, such as the default, do not.
		return this.couponReuse >= 0;
	}

	@Override
	public int getCouponReuse() {
		return this.couponReuse;
	}
	
	@Override
	public String getPasscode() {
		return null;
	}
}
