/*
 * Holds one feature record as public fields and exposes it through the BarzPlace interface, with
 * fixed answers for the coupon, passcode and date methods. Instances come from a database cursor,
 * either in full or in meta mode with only id, downloads and parent, or from a Parcel;
 * writeToParcel and fromParcel must list fields in the same order. Equality and hashing use id,
 * sorting uses name, and the trigger and passport checks read the stored coordinates, radius, tags
 * and external key.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.List;

/**
 * Wrapper class from feature data received from the server.
 * 
 */
public final class BarzFeature implements Interfaces.BarzPlace, Comparable<BarzFeature>{

  public String   description;
  public String   name;
  public long     id;
  public float    latitude;
  public float    longitude;
  public String   phoneNumber;
  /**
   * Compared directly against the distance DataUtils.distance returns in triggersAt.
   */
  public int      triggerRadius;
  public String   email;
  public String   facebookUrl;
  public String   address;
  public String   url;
  public String   twitterName;
  /**
   * These start as empty lists, so a meta-only or blank instance can still be scanned by
   * getSplashImage, getSplashPhotoUrl and hasVideos; the full cursor read replaces them.
   */
  public List<BarzImage> images = J.newArrayList();
  public List<BarzVideo> videos = J.newArrayList();
  public List<BarzAudio> audios = J.newArrayList();

  //These won't be set 
  public String imagesString;
  public String videosString;

  public String   tags;
  /**
   * Neither cursor read assigns listIndex, so it stays 0 unless set directly or restored from a
   * Parcel.
   */
  public int      listIndex;
  public int      downloads;
  public String   parent;
  public String   uuid;
  public String   externalKey;
  public long     expirationDate;
  public long     lastStampedTime;
  public String   subName;
  /**
   * Related-id strings, one per type, read from the related_*_ids columns; linkedManifests comes
   * from related_package_ids.
   */
  public String   linkedLocations;
  public String   linkedEvents;
  public String   linkedDeals;
  public String   linkedFeatures;
  public String   linkedManifests;
  
  /**
   * Not written to the Parcel, so an unparcelled copy reads 0 here until setTriggeredAt is called
   * again.
   */
  private transient long triggeredAt; 
  
  @Override
  public String getUUID() {
    return uuid;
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
  public void setStamped() {
    
  }
  
  @Override
  public void setTriggeredAt(long time) {
    this.triggeredAt = time;
  }
  
  @Override
  public long getTriggeredAt() {
    return triggeredAt;
  }
  
  /**
   * The constructor is private, so this is the public way to get a blank instance: every field has
   * its default and the three media lists are empty.
   */
  public static BarzFeature empty() {
    return new BarzFeature();
  }
  
  private BarzFeature() {
    
  }

  @Override
  public long getStartDateTime() {
    return -1;
  }
  
  @Override
  public long getEndDateTime() {
    return -1;
  }
  
  @Override
  public String getPasscode() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  /**
   * The write order here is the Parcel layout, and fromParcel reads it back in exactly this
   * sequence. Adding or moving a field means changing both methods together; otherwise every later
   * field is read into the wrong slot.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(description);
    dest.writeString(name);
    dest.writeLong(id);
    dest.writeFloat(latitude);
    dest.writeFloat(longitude);
    dest.writeString(phoneNumber);
    dest.writeInt(triggerRadius);
    dest.writeString(email);
    dest.writeString(facebookUrl);
    dest.writeString(address);
    dest.writeString(url);
    dest.writeString(twitterName);
    
    dest.writeList(images);
    dest.writeList(videos);
    dest.writeList(audios);
    dest.writeString(imagesString);
    dest.writeString(videosString);
    dest.writeString(tags);
    dest.writeInt(listIndex);
    dest.writeInt(downloads);
    dest.writeString(parent);
    dest.writeString(uuid);
    dest.writeString(externalKey);
    dest.writeLong(expirationDate);
    dest.writeLong(lastStampedTime);
    dest.writeString(subName);
    dest.writeString(linkedLocations);
    dest.writeString(linkedEvents);
    dest.writeString(linkedDeals);
    dest.writeString(linkedFeatures);
    dest.writeString(linkedManifests);
  }
  
  private static BarzFeature fromParcel(Parcel p) {
    BarzFeature place = new BarzFeature();
    place.description = p.readString();
    place.name = p.readString();
    place.id = p.readLong();
    place.latitude = p.readFloat();
    place.longitude = p.readFloat();
    place.phoneNumber = p.readString();
    place.triggerRadius = p.readInt();
    place.email = p.readString();
    place.facebookUrl = p.readString();
    place.address = p.readString();
    place.url = p.readString();
    place.twitterName = p.readString();
    // readList appends into the lists made by the field initializers, and the class loaders let
    // the Parcel rebuild the element types.
    p.readList(place.images, BarzImage.class.getClassLoader());
    p.readList(place.videos, BarzVideo.class.getClassLoader());
    p.readList(place.audios, BarzAudio.class.getClassLoader());
    place.imagesString =  p.readString();
    place.videosString = p.readString();
    place.tags =  p.readString();
    place.listIndex = p.readInt();
    place.downloads = p.readInt();
    place.parent = p.readString();
    place.uuid = p.readString();
    place.externalKey = p.readString();
    place.expirationDate = p.readLong();
    place.lastStampedTime = p.readLong();
    place.subName = p.readString();
    place.linkedLocations = p.readString();
    place.linkedEvents = p.readString();
    place.linkedDeals = p.readString();
    place.linkedFeatures = p.readString();
    place.linkedManifests = p.readString();
    return place;
  }

  public static final Parcelable.Creator<BarzFeature> CREATOR = new Parcelable.Creator<BarzFeature>()
  {
    @Override
    public BarzFeature createFromParcel(Parcel in) {
      return fromParcel(in);
    }

    @Override
    public BarzFeature[] newArray(int size) {
      return new BarzFeature[size];
    }
  };

  /**
   * With meta true, every field except id, downloads and parent keeps its default (null or 0), and
   * the media lists stay empty.
   */
  public static BarzFeature fromCursor(Cursor cursor, boolean meta) {
    BarzFeature place;
    
    if (meta) {
      place = new BarzFeature();
      place.id = DBUtils.getLong(cursor, "id");
      place.downloads = DBUtils.getInt(cursor, "downloads");
      place.parent = DBUtils.getString(cursor, "parent");
    }
    else
      place = fromCursor(cursor);
    
    return place;
  }
  
  /**
   * Reads every mapped column from the cursor's current row without moving it. Some column names
   * differ from the field names: stamped_at fills lastStampedTime and subname fills subName.
   */
  public static BarzFeature fromCursor(Cursor cursor) {
    
    BarzFeature place = new BarzFeature();
    place.description = DBUtils.getString(cursor, "description");
    place.id = DBUtils.getLong(cursor, "id");
    place.name = DBUtils.getString(cursor, "name");
    place.latitude = DBUtils.getFloat(cursor, "latitude");
    place.longitude = DBUtils.getFloat(cursor, "longitude");
    place.phoneNumber = DBUtils.getString(cursor, "phone_number");
    place.triggerRadius = DBUtils.getInt(cursor, "trigger_radius");
    place.email = DBUtils.getString(cursor, "email");
    place.facebookUrl = DBUtils.getString(cursor, "facebook_url");
    place.twitterName = DBUtils.getString(cursor, "twitter_name");
    place.address = DBUtils.getString(cursor, "address");
    place.url = DBUtils.getString(cursor, "url");
    
    // The BarzManifest helpers parse the JSON text columns into the media lists, replacing the
    // empty starting lists.
    place.images = BarzManifest.imagesFromJson(DBUtils.getString(cursor, "images"));
    place.videos = BarzManifest.videosFromJson(DBUtils.getString(cursor, "videos"));
    place.audios = BarzManifest.audiosFromJson(DBUtils.getString(cursor, "audios"));
    
    place.tags = DBUtils.getString(cursor, "tags");
    place.downloads = DBUtils.getInt(cursor, "downloads");
    place.parent = DBUtils.getString(cursor, "parent");
    place.uuid = DBUtils.getString(cursor, "uuid");
    place.externalKey = DBUtils.getString(cursor, "external_key");
    place.expirationDate = DBUtils.getLong(cursor, "expiration_date");
    place.lastStampedTime = DBUtils.getLong(cursor, "stamped_at");
    place.subName = DBUtils.getString(cursor, "subname");
    place.linkedLocations =  DBUtils.getString(cursor, "related_location_ids");
    place.linkedEvents =  DBUtils.getString(cursor, "related_event_ids");
    place.linkedDeals =  DBUtils.getString(cursor, "related_deal_ids");
    place.linkedFeatures =  DBUtils.getString(cursor, "related_feature_ids");
    place.linkedManifests =  DBUtils.getString(cursor, "related_package_ids");
    
    return place;
  }

  @Override
  public boolean hasLocation() {
    boolean hasLoc = false;
    // Both coordinates must be non-zero and neither may equal 1e4f. A point at latitude 0
    // therefore counts as having no location, whatever its longitude.
    if (latitude != 0 && longitude != 0
        && latitude != 1e4f && longitude != 1e4f) {
      hasLoc = true;
    }
    return hasLoc;
  }
  
  /**
   * Equality is by id alone, so a meta-only row and a full row with the same id are equal.
   * hashCode is likewise derived from id alone.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    if (!(obj instanceof BarzFeature))
      return false;
    BarzFeature other = (BarzFeature) obj;
    if (id != other.id)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR of its high and low halves, as Long.hashCode does;
    // for id 0x100000002 that gives 1 ^ 2 = 3.
    return (int) (id ^ (id >>> 32));
  }

  public String toString() {
    return "Barz Feature: " + id + ", " + name ;
  }

  /**
   * Returns the first image whose splashUrl is non-null, or null when no image has one;
   * getSplashPhotoUrl does the same scan but returns the URL string.
   */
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

  @Override
  public long getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public RestStatic.BarzDataType getType() {
    return RestStatic.BarzDataType.FEATURE;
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
  public boolean triggersAt(Location loc) {
    boolean boom = false;
    
    // This skips the distance check only when both coordinates are zero and ignores 1e4f, unlike
    // hasLocation. The check passes when the distance is at most triggerRadius, so a radius of 0
    // matches only at distance 0.
    if (latitude != 0 || longitude != 0) {
      float distance = DataUtils.distance(loc, latitude, longitude);
      if (distance <= triggerRadius)
        boom = true;
    }
    
    return boom;
  }

  @Override
  public List<BarzVideo> getVideos() {
    return this.videos;
  }

  @Override
  public List<BarzImage> getImages() {
    return this.images;
  }

  @Override
  public int getDownloads() {
    return this.downloads;
  }

  @Override
  public String getParent() {
    return this.parent;
  }

  @Override
  public List<BarzAudio> getAudios() {
    return this.audios;
  }

  /**
   * Casts when place is a BarzFeature and returns null otherwise, including for null input.
   */
  public static BarzFeature fromPlace(Interfaces.BarzPlace place) {
    BarzFeature e = null;
    if (place instanceof BarzFeature) {
      e = (BarzFeature) place;
    }
    return e;
  }
  
  @Override
  public String getTags() {
    return tags;
  }

  @Override
  public int compareTo(BarzFeature another) {
    // Returns 1 when another or its name is null; otherwise -1 when only this name is null;
    // otherwise String.compareTo. For example, two features that both have null names compare as
    // 1.
    int r = 1;
    if (another != null && another.name != null)
      r = name == null ? -1 : name.compareTo(another.name);
    return r;
  }

  @Override
  public boolean hasLinked() {
    // Only the location, event, deal and feature id strings count, and getLinkedButtons passes the
    // same four to BarzDeal.relatedFromData; linkedManifests is used by neither.
    return DataUtils.notEmpty(linkedLocations) ||
        DataUtils.notEmpty(linkedEvents) ||
        DataUtils.notEmpty(linkedDeals) ||
        DataUtils.notEmpty(linkedFeatures) ;
  }
  
  @Override
  public List<RelatedButton> getLinkedButtons() {
    return BarzDeal.relatedFromData(linkedLocations, linkedEvents, linkedDeals, linkedFeatures);  
  }

  @Override
  public boolean canDoPassport() {
    // All four conditions must hold: a passport in BarzSettings, hasLocation, a non-empty external
    // key, and tags containing passport participant as a substring, so a longer tag holding that
    // text also matches.
    boolean hasPassport = BarzSettings.INSTANCE.hasPassport();
    boolean hasGeo = hasLocation();
    boolean hasKey = DataUtils.notEmpty(externalKey);
    boolean hasTag = (DataUtils.notEmpty(tags) ? tags.contains("passport participant") : false);
    return hasPassport && hasGeo && hasKey && hasTag;
  }
  
  @Override
  public String getExternalKey() {
    return externalKey;
  }

  @Override
  public long getExpirationDate() {
    return expirationDate;
  }
  
  @Override
  public String getLinked(RestStatic.BarzDataType type) {
    // Maps each type to its related-id string; setLinked writes the same field for each type, so a
    // value set for a type is what this returns for it.
    String related = null;
    switch (type) {
      case LOCATION:
        related = linkedLocations;
        break;
      case EVENT:
        related = linkedEvents;
        break;
      case DEAL:
        related = linkedDeals;
        break;
      case FEATURE:
        related = linkedFeatures;
        break;
      case MANIFEST:
        related = linkedManifests;
        break;
    }
    return related;
  }
  
  @Override
  public void setLinked(RestStatic.BarzDataType type, String linked) {
    switch (type) {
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
  public String getSubname() {
    return subName;
  }
}
