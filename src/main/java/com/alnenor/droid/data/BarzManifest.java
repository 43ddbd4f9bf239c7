/*
 * Holds one manifest record and presents it through the BarzPlace interface, so it can be handled
 * alongside other place types. An instance is built in one of several ways: fully from a
 * positioned database cursor, leanly from the same cursor for list display, from a Parcel, or as a
 * bare shell by makeForId or empty. Image, video and audio columns hold JSON array text, which the
 * static FromJson helpers parse into typed lists. writeToParcel and fromParcel must move fields in
 * the same order. Identity is the numeric id, ordering is by name, and the location, trigger and
 * coupon methods of the interface return fixed values.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarzManifest implements Interfaces.BarzPlace, Comparable<BarzManifest>
{
    public String       name;
    public String       subName;
    public String       description;
    public int          id;
    public int          downloads;
    public String       url;
    public String       phoneNumber;
    public String       email;
    public String       facebookUrl;
    public String       twitterName;
    /**
     * The three media lists start empty and non-null, and every FromJson helper also returns a
     * list, so getSplashImage, getSplashPhotoUrl and hasVideos can iterate without null checks.
     */
    public List<BarzImage> images  = J.newArrayList();
    public List<BarzVideo> videos  = J.newArrayList();
    public List<BarzAudio> audios  = J.newArrayList();
    public String          tags;
    public String          uuid;
    public String          externalKey;
    /**
     * Read from the expiration_date column as a long; it stays 0 for lean cursor reads and for
     * objects built by makeForId or empty.
     */
    public long            expirationDate;
    public long            lastStampedTime;
    public String          imagesString;
    public String          videosString;
    /**
     * The linked strings are raw values from the related_*_ids columns, kept unparsed; hasLinked
     * tests them for emptiness and getLinked and setLinked select one of them by data type.
     */
    public String          linkedLocations;
    public String          linkedEvents;
    public String          linkedFeatures;
    public String          linkedDeals;
    public String          linkedManifests;

    /**
     * Android restores parcelled instances through this creator, which delegates to fromParcel;
     * newArray only allocates the typed array the framework asks for.
     */
    public static final Parcelable.Creator<BarzManifest> CREATOR =
						new Parcelable.Creator<BarzManifest>() {
							public BarzManifest createFromParcel(Parcel in) { return fromParcel(in); }
							public BarzManifest[] newArray(int size) {
							    return new BarzManifest[size];
							}
						};

    @Override public String getUUID() { return uuid; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(description);
        out.writeInt(id);
        out.writeString(url);
        out.writeString(phoneNumber);
        out.writeString(email);
        out.writeString(facebookUrl);
        out.writeString(twitterName);
        // writeList writes each element with its type, which is why the reading side passes each
        // media class's class loader to readList.
        out.writeList(images);
        out.writeList(videos);
        out.writeList(audios);
        out.writeString(tags);
        out.writeInt(downloads);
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

    @Override
    public BarzImage getSplashImage() {
        BarzImage spu = null;
        for (BarzImage i : this.images) {
            if (i.splashUrl != null) {
                spu = i;
                break;
            }
        }
        return spu;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, including linkedDeals before
     * linkedFeatures.
     */
    private static BarzManifest fromParcel(Parcel in) {
        BarzManifest b = new BarzManifest();
        b.name = in.readString();
        b.description = in.readString();
        b.id = in.readInt();
        b.url = in.readString();
        b.phoneNumber = in.readString();
        b.email = in.readString();
        b.facebookUrl = in.readString();
        b.twitterName = in.readString();
        // readList appends into the given list, which here is the empty list the field initializer
        // created.
        in.readList(b.images, BarzImage.class.getClassLoader());
        in.readList(b.videos, BarzVideo.class.getClassLoader());
        in.readList(b.audios, BarzAudio.class.getClassLoader());
        b.tags = in.readString();
        b.downloads = in.readInt();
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
     * A lean read sets only id and downloads; every other field keeps its default of null, zero or
     * an empty list, so lean objects suit lists but not detail views.
     */
    public static BarzManifest fromCursor(Cursor positioned, boolean lean) {
        BarzManifest manifest;
        if (lean) {
            // Don't read expensive fields, but read what is needed for a list
            manifest = new BarzManifest();
            manifest.id = DBUtils.getInt(positioned, "id");
            manifest.downloads = DBUtils.getInt(positioned, "downloads");
        } else {
            manifest = fromCursor(positioned);
        }
        return manifest;
    }

    /**
     * The cursor must already be moved to a row. Column names do not always match the field names,
     * for example subname for subName and related_package_ids for linkedManifests.
     */
    public static BarzManifest fromCursor(Cursor positioned) {
        BarzManifest m = new BarzManifest();
        m.name = DBUtils.getString(positioned, "name");
        m.description = DBUtils.getString(positioned, "description");
        m.id = DBUtils.getInt(positioned, "id");
        m.url = DBUtils.getString(positioned, "url");
        m.phoneNumber = DBUtils.getString(positioned, "phone_number");
        m.email = DBUtils.getString(positioned, "email");
        m.facebookUrl = DBUtils.getString(positioned, "facebook_url");
        m.twitterName = DBUtils.getString(positioned, "twitter_name");
        // These columns store JSON array text, and an empty value yields an empty list.
        m.images = imagesFromJson(DBUtils.getString(positioned, "images"));
        m.videos = videosFromJson(DBUtils.getString(positioned, "videos"));
        m.audios = audiosFromJson(DBUtils.getString(positioned, "audios"));
        m.tags = DBUtils.getString(positioned, "tags");
        m.downloads = DBUtils.getInt(positioned, "downloads");
        m.uuid = DBUtils.getString(positioned, "uuid");
        m.externalKey = DBUtils.getString(positioned, "external_key");
        m.expirationDate = DBUtils.getLong(positioned, "expiration_date");
        m.subName = DBUtils.getString(positioned, "subname");
        m.linkedLocations = DBUtils.getString(positioned, "related_location_ids");
        m.linkedEvents = DBUtils.getString(positioned, "related_event_ids");
        m.linkedDeals = DBUtils.getString(positioned, "related_deal_ids");
        m.linkedFeatures = DBUtils.getString(positioned, "related_feature_ids");
        m.linkedManifests = DBUtils.getString(positioned, "related_package_ids");
        return m;
    }

    /**
     * Expects an array whose elements each wrap an image object, e.g.
     * [{"image":{"gallery_url":"g","splash_url":"s"}}] gives one BarzImage. If element two lacks
     * an image key, getJSONObject throws, the exception is caught, and the list comes back holding
     * only element one.
     */
    public static List<BarzImage> imagesFromJson(String jsonArray) {
        List<BarzImage> list = J.newArrayList();
        if (!DataUtils.isEmpty(jsonArray)) {
            try {
                JSONArray j = new JSONArray(jsonArray);
                BarzImage b;
                for (int i = 0 ; i < j.length() ; i++) {
                    JSONObject item = j.getJSONObject(i).getJSONObject("image");
                    String splashUrl = JsonUtils.getString(item, "splash_url");
                    String thumbUrl = JsonUtils.getString(item, "thumbnail_url");
                    b = BarzImage.fromData(JsonUtils.getString(item, "gallery_url"),
                                                                splashUrl, thumbUrl);
                    list.add(b);
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same shape as images but keyed by video and video_url; a parse error ends the loop and keeps
     * the videos read before it.
     */
    public static List<BarzVideo> videosFromJson(String jsonArray) {
        List<BarzVideo> list = J.newArrayList();
        if (!DataUtils.isEmpty(jsonArray)) {
            try {
                JSONArray j = new JSONArray(jsonArray);
                for (int i = 0 ; i < j.length() ; i++) {
                    BarzVideo v = BarzVideo.fromUrl((JsonUtils.getString(j.getJSONObject(i).getJSONObject("video"), "video_url")));
                    list.add(v);
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Mirrors videosFromJson with the audio and audio_url keys.
     */
    public static List<BarzAudio> audiosFromJson(String jsonArray) {
        List<BarzAudio> list = J.newArrayList();
        if (!DataUtils.isEmpty(jsonArray)) {
            try {
                JSONArray j = new JSONArray(jsonArray);
                for (int i = 0 ; i < j.length() ; i++) {
                    BarzAudio v = BarzAudio.fromUrl((JsonUtils.getString(j.getJSONObject(i).getJSONObject("audio"), "audio_url")));
                    list.add(v);
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (this != obj) {
            if (obj == null) {
                z = false;
            } else if (getClass() != obj.getClass()) {
                z = false;
            } else if (!(obj instanceof BarzManifest)) {
                z = false;
            } else {
                BarzManifest other = (BarzManifest) obj;
                if (this.id != other.id) {
                    z = false;
                }
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals, which compares only id.
        return id;
    }

    @Override
    public String toString() {
        return "Barz Manifest: " + id + "[" + name + "]";
    }

    /**
     * Because equals and hashCode use only id, the returned shell matches any fully loaded
     * manifest with the same id in hashed or list lookups.
     */
    public static BarzManifest makeForId(int id) {
        BarzManifest m = new BarzManifest();
        m.id = id;
        return m;
    }

    @Override public long getId() { return this.id; }
    @Override public String getName() { return this.name; }
    @Override public String getDescription() { return this.description; }
    @Override public String getDetailsUrl() { return this.url; }
    @Override public String getEmail() { return this.email; }
    @Override public String getPhoneNumber() { return this.phoneNumber; }

    @Override
    public String getSplashPhotoUrl() {
        String spu = null;
        for (BarzImage i : this.images) {
            if (i.splashUrl != null) {
                spu = i.splashUrl;
                break;
            }
        }
        return spu;
    }

    @Override public RestStatic.BarzDataType getType() { return RestStatic.BarzDataType.MANIFEST; }
    @Override public List<BarzVideo> getVideos() { return this.videos; }
    @Override public List<BarzImage> getImages() { return this.images; }
    @Override public boolean hasVideos() { return this.videos.size() > 0; }


    /**
     * A manifest has no position: coordinates, radius and list index are zero, triggersAt is
     * always false and hasLocation reports false.
     */
    @Override public double getLat()            { return 0; }
    @Override public double getLon()            { return 0; }
    @Override public int getTriggerRadius()     { return 0; }
    @Override public int getListIndex()         { return 0;}
    @Override public boolean triggersAt(Location loc) { return false; }

    /**
     * The trigger time is not stored; the setter discards its argument and the getter always
     * returns 0.
     */
    @Override public void setTriggeredAt(long zone)            {                     }
    @Override public long getTriggeredAt()                     { return 0;           }
    @Override public String getAddress()                    { return null;           }
    @Override public String getFacebookUrl() { return this.facebookUrl; }
    @Override public String getTwitterName() { return this.twitterName; }
    @Override public int getDownloads() { return downloads; }
    /**
     * Returns an empty string rather than null for the parent.
     */
    @Override public String getParent() { return ""; }
    @Override public boolean hasLocation() { return false; }
    @Override public List<BarzAudio> getAudios() { return audios; }

    /**
     * Yields null for any other place type and for a null argument, since instanceof is false for
     * null.
     */
    public static BarzManifest fromPlace(Interfaces.BarzPlace place) {
        return place instanceof BarzManifest ? (BarzManifest)place : null;
    }

    @Override public String getTags() { return tags; }

    /**
     * Orders by name. A null argument, or an argument with a null name, gives 1. A null name on
     * this side against a non-null name gives -1. When both names are null, they compare as equal.
     */
    @Override
    public int compareTo(BarzManifest another) {
        int i = 1;
        if (another != null) {
            String anotherName = another.name;
            if (anotherName != null) {
                // String.compareTo orders by character code, so uppercase sorts first: "Zoo" comes
                // before "apple".
                i = (name == null) ? -1 : name.compareTo(anotherName);
            } else if (name == null) {
                i = 0;
            }
        }
        return i;
    }

    @Override
    public boolean hasLinked() {
        return DataUtils.notEmpty(linkedLocations) || DataUtils.notEmpty(linkedEvents) ||
               DataUtils.notEmpty(linkedDeals) || DataUtils.notEmpty(linkedFeatures) ||
               DataUtils.notEmpty(linkedManifests);
    }

    /**
     * Delegates to BarzDeal's builder, passing the location, event, deal and feature strings in
     * that order.
     */
    @Override public List<RelatedButton> getLinkedButtons() {
        return BarzDeal.relatedFromData(linkedLocations, linkedEvents, linkedDeals, linkedFeatures);
    }

    /**
     * Passport and coupon features do not apply. Reuse and the date range return -1, which differs
     * from the 0 used for the location defaults.
     */
    @Override public boolean canDoPassport() { return false; }
    @Override public boolean isCoupon() { return false; }
    @Override public int getCouponReuse() { return -1; }
    @Override public long getStartDateTime() { return -1; }
    @Override public long getEndDateTime() { return -1; }
    @Override public String getPasscode() { return null; }

    /**
     * Same as calling the constructor: id 0, null strings and empty media lists.
     */
    public static BarzManifest empty() { return new BarzManifest(); }

    @Override public String getExternalKey() { return externalKey; }
    @Override public long getExpirationDate() { return expirationDate; }
    /**
     * Does nothing, so calling it leaves getLastStampedTimestamp unchanged.
     */
    @Override public void setStamped() { }

    @Override
    public String getLinked(RestStatic.BarzDataType type) {
        String linked = null;
        switch (type) {
            case LOCATION : linked = linkedLocations; break;
            case EVENT    : linked = linkedEvents; break;
            case FEATURE  : linked = linkedFeatures; break;
            case MANIFEST : linked = linkedManifests; break;
            case DEAL     : linked = linkedDeals; break;
            default       : break;
        }
        return linked;
    }

    @Override
    public void setLinked(RestStatic.BarzDataType type, String linked) {
        switch (type) {
            case LOCATION : linkedLocations = linked; break;
            case EVENT    : linkedEvents = linked; break;
            case FEATURE  : linkedFeatures = linked; break;
            case MANIFEST : linkedManifests = linked; break;
            case DEAL     : linkedDeals = linked; break;
            default       : break;
        }
    }

    @Override
    public long getLastStampedTimestamp() {
        return lastStampedTime;
    }

    @Override
    public String getSubname() { return subName; }

}
