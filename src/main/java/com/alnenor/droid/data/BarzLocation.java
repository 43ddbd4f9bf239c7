/*
 * Models a place with coordinates, contact details, media lists and strings of linked record ids,
 * built from a database cursor row or restored from a Parcel. fromCursor decodes the media JSON
 * columns into image, video and audio lists and strips brackets from the linked-id columns.
 * writeToParcel and fromParcel copy fields in one shared order. equals and hashCode rest on id
 * alone, while compareTo orders by name. Trigger checks compare a distance from DataUtils against
 * triggerRadius, and the linked strings feed related buttons through BarzDeal.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;

import java.util.List;

/**
 * Representing a BARZ Location
 */
public final class BarzLocation implements BarzPlace, Comparable<BarzLocation> {

    public static final String POI_PHOTO_LOCATION = "photos";

    public String description;
    public String name;
    public long id;

    public float latitude;
    public float longitude;

    public String phoneNumber;
    public String email;
    public String facebookUrl;
    public String twitterName;
    public String address;
    public String detailsUrl;

    public String imagesString;
    public String videosString;
    public String audiosString;

    public String linkedLocations;
    public String linkedEvents;
    public String linkedDeals;
    public String linkedFeatures;
    public String linkedManifests;

    /**
     * The lists are set at declaration, before any factory runs; fromParcel appends into these
     * instances, and the lean fromCursor path leaves them as set here.
     */
    public List<BarzImage> images = J.newArrayList();
    public List<BarzVideo> videos = J.newArrayList();
    public List<BarzAudio> audios = J.newArrayList();
    public String tags;
    public int listIndex;

    public int triggerRadius;
    /**
     * Transient and not written to the parcel, so a time set through setTriggeredAt is lost once
     * the object is parcelled and restored.
     */
    private transient long triggeredAt;
    public int downloads;

    public String parent;

    public String uuid;
    public String externalKey;
    public long expirationDate;
    public long lastStampedTime;
    public String subName;

    /**
     * Private, so instances come only from empty, fromParcel or the fromCursor factories.
     */
    private BarzLocation() {
    }

    public String getUUID() {
        return uuid;
    }

    public void setTriggeredAt(long triggerTime) {
        this.triggeredAt = triggerTime;
    }

    public long getTriggeredAt() {
        return triggeredAt;
    }

    public static BarzLocation empty() {
        return new BarzLocation();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(description);
        out.writeString(name);
        out.writeLong(id);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeString(phoneNumber);
        out.writeInt(triggerRadius);
        out.writeString(email);
        out.writeString(facebookUrl);
        out.writeString(address);
        out.writeString(detailsUrl);
        out.writeString(twitterName);

        // The media lists are written element by element with Parcel.writeList, so fromParcel must
        // supply the element class loaders to rebuild them.
        out.writeList(images);
        out.writeList(videos);
        out.writeList(audios);

        out.writeString(imagesString);
        out.writeString(videosString);
        out.writeString(tags);
        out.writeInt(listIndex);
        out.writeInt(downloads);
        out.writeString(parent);

        out.writeString(uuid);
        out.writeString(externalKey);
        out.writeLong(expirationDate);
        out.writeLong(lastStampedTime);
        out.writeString(subName);

        out.writeString(linkedLocations);
        out.writeString(linkedEvents);
        out.writeString(linkedDeals);
        out.writeString(linkedFeatures);
        out.writeString(linkedManifests);
    }

    public static final Parcelable.Creator<BarzLocation> CREATOR
            = new Parcelable.Creator<BarzLocation>() {
        public BarzLocation createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        public BarzLocation[] newArray(int size) {
            return new BarzLocation[size];
        }
    };

    private static BarzLocation fromParcel(Parcel in) {
        BarzLocation b = new BarzLocation();

        b.description = in.readString();
        b.name = in.readString();
        b.id = in.readLong();

        b.latitude = in.readFloat();
        b.longitude = in.readFloat();

        b.phoneNumber = in.readString();
        b.triggerRadius = in.readInt();
        b.email = in.readString();
        b.facebookUrl = in.readString();
        b.address = in.readString();
        b.detailsUrl = in.readString();
        b.twitterName = in.readString();

        // readList appends into the lists already held by the new object, using each element
        // class's loader.
        in.readList(b.images, BarzImage.class.getClassLoader());
        in.readList(b.videos, BarzVideo.class.getClassLoader());
        in.readList(b.audios, BarzAudio.class.getClassLoader());

        b.imagesString = in.readString();
        b.videosString = in.readString();
        b.tags = in.readString();
        b.listIndex = in.readInt();
        b.downloads = in.readInt();
        b.parent = in.readString();

        b.uuid = in.readString();
        b.externalKey = in.readString();
        b.expirationDate = in.readLong();
        b.lastStampedTime = in.readLong();

        b.subName = in.readString();
        b.linkedLocations = in.readString();
        b.linkedEvents = in.readString();
        b.linkedDeals = in.readString();
        b.linkedFeatures = in.readString();
        b.linkedManifests = in.readString();

        return b;
    }

    /**
     * With lean set, only id, downloads and parent are read, so every other field keeps its
     * default (null, 0, or the declared lists). Callers that need names, coordinates or media must
     * pass false.
     */
    public static BarzLocation fromCursor(Cursor positioned, boolean lean) {
        BarzLocation location;
        if (lean) {
            location = new BarzLocation();
            location.id = DBUtils.getLong(positioned, "id");
            location.downloads = DBUtils.getInt(positioned, "downloads");
            location.parent = DBUtils.getString(positioned, "parent");
        } else {
            location = BarzLocation.fromCursor(positioned);
        }

        return location;
    }

    /**
     * Reads each mapped column by name through DBUtils; the cursor must already sit on a row.
     */
    public static BarzLocation fromCursor(Cursor positioned) {
        BarzLocation l = new BarzLocation();

        l.description = DBUtils.getString(positioned, "description");
        l.id = DBUtils.getLong(positioned, "id");
        l.name = DBUtils.getString(positioned, "name");
        l.latitude = DBUtils.getFloat(positioned, "latitude");
        l.longitude = DBUtils.getFloat(positioned, "longitude");
        l.phoneNumber = DBUtils.getString(positioned, "phone_number");
        l.triggerRadius = DBUtils.getInt(positioned, "trigger_radius");
        l.email = DBUtils.getString(positioned, "email");
        l.facebookUrl = DBUtils.getString(positioned, "facebook_url");
        l.twitterName = DBUtils.getString(positioned, "twitter_name");
        l.address = DBUtils.getString(positioned, "address");
        l.detailsUrl = DBUtils.getString(positioned, "details_url");

        // The media columns hold JSON that BarzManifest turns into object lists; this path does
        // not fill imagesString or videosString.
        l.images = BarzManifest.imagesFromJson(DBUtils.getString(positioned, "images"));
        l.videos = BarzManifest.videosFromJson(DBUtils.getString(positioned, "videos"));
        l.audios = BarzManifest.audiosFromJson(DBUtils.getString(positioned, "audios"));

        l.tags = DBUtils.getString(positioned, "tags");
        l.downloads = DBUtils.getInt(positioned, "downloads");
        l.parent = DBUtils.getString(positioned, "parent");
        l.uuid = DBUtils.getString(positioned, "uuid");
        l.externalKey = DBUtils.getString(positioned, "external_key");
        l.expirationDate = DBUtils.getLong(positioned, "expiration_date");
        l.lastStampedTime = DBUtils.getLong(positioned, "stamped_at");
        l.subName = DBUtils.getString(positioned, "subname");

        // Linked-id columns come stored with brackets, which are removed here; for example, a
        // value of [3,7] becomes 3,7. Null or empty values are kept as read.
        l.linkedLocations = DBUtils.getString(positioned, "related_location_ids");
        if (DataUtils.notEmpty(l.linkedLocations)) {
            l.linkedLocations = l.linkedLocations.replace("[", "").replace("]", "");
        }
        l.linkedEvents = DBUtils.getString(positioned, "related_event_ids");
        if (DataUtils.notEmpty(l.linkedEvents)) {
            l.linkedEvents = l.linkedEvents.replace("[", "").replace("]", "");
        }
        l.linkedDeals = DBUtils.getString(positioned, "related_deal_ids");
        if (DataUtils.notEmpty(l.linkedDeals)) {
            l.linkedDeals = l.linkedDeals.replace("[", "").replace("]", "");
        }
        l.linkedFeatures = DBUtils.getString(positioned, "related_feature_ids");
        if (DataUtils.notEmpty(l.linkedFeatures)) {
            l.linkedFeatures = l.linkedFeatures.replace("[", "").replace("]", "");
        }
        l.linkedManifests = DBUtils.getString(positioned, "related_package_ids");
        if (DataUtils.notEmpty(l.linkedManifests)) {
            l.linkedManifests = l.linkedManifests.replace("[", "").replace("]", "");
        }

        return l;
    }

    // Returns the first image that has a splash url
    public BarzImage getSplashImage() {
        BarzImage spu = null;

        for (BarzImage i : images) {
            if (i.splashUrl != null) {
                spu = i;
                break;
            }
        }

        // Null when the list is empty or no image has a splash URL.
        return spu;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on id, matching hashCode, so two objects with the same id but
        // different data count as equal and collapse in hash sets.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        if (!(obj instanceof BarzLocation)) return false;
        BarzLocation other = (BarzLocation) obj;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves; for id 5 the high
        // half is 0, giving 5.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Barz Location: " + id + ", " + name;
    }

    public String getAddress() {
        return address;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTwitterName() {
        return twitterName;
    }

    public String getDescription() {
        return description;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSplashPhotoUrl() {
        String spu = null;

        for (BarzImage i : images) {
            if (i.splashUrl != null) {
                spu = i.splashUrl;
                break;
            }
        }

        // Same scan as getSplashImage, but returns the URL itself, or null when no image carries
        // one.
        return spu;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public BarzDataType getType() {
        return BarzDataType.LOCATION;
    }

    @Override
    public boolean hasVideos() {
        return !videos.isEmpty();
    }

    @Override
    public double getLat() {
        return this.latitude;
    }

    @Override
    public double getLon() {
        return this.longitude;
    }

    @Override
    public int getTriggerRadius() {
        return this.triggerRadius;
    }

    @Override
    public int getListIndex() {
        return this.listIndex;
    }

    @Override
    public boolean triggersAt(Location location) {
        // The test is inclusive, so a distance exactly equal to triggerRadius still triggers.
        double distance = DataUtils.distance(location, latitude, longitude);
        if (distance <= triggerRadius) {
            return true;
        }

        return false;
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

    public boolean hasLocation(){
        // Both coordinates must differ from 0 and from 10000; for example, latitude 52.5 with
        // longitude 0 returns false.
        return this.latitude != 0 && this.longitude != 0 && latitude != 10000 && longitude != 10000;
    }

    @Override
    public List<BarzAudio> getAudios() {
        return audios;
    }

    /**
     * Returns the same object cast when the place is a BarzLocation, and null otherwise, including
     * for a null place, since instanceof is false for null.
     */
    public static BarzLocation fromPlace(BarzPlace place) {
        if (place instanceof BarzLocation)
            return (BarzLocation) place;

        return null;
    }

    public String getTags() {
        return tags;
    }

    @Override
    public int compareTo(BarzLocation another) {
        // Starts at 1, so a null argument, or one with a null name, sorts before this object. If
        // only this name is null, the result is -1. If both names exist, the case-sensitive
        // String.compareTo decides.
        int i = 1;
        if (another != null){
            String anotherName = another.name;
            if (anotherName != null) i = name == null ? -1 : name.compareTo(anotherName);
        }

        return i;
    }

    public boolean hasLinked(){
        // Manifest links are not checked, so a location with only linkedManifests set reports
        // false.
        return DataUtils.notEmpty(linkedLocations) || DataUtils.notEmpty(linkedEvents) ||
                DataUtils.notEmpty(linkedDeals) || DataUtils.notEmpty(linkedFeatures);
    }

    public List<RelatedButton> getLinkedButtons(){
        // Passes the linked strings, without manifests, to BarzDeal to build the buttons.
        return BarzDeal.relatedFromData(linkedLocations, linkedEvents, linkedDeals,
                linkedFeatures);
    }

    public boolean canDoPassport() {
        // All four conditions must hold. The tag test is a case-sensitive substring search over
        // the whole tags string, so "passport participants" would also match.
        return BarzSettings.INSTANCE.hasPassport() && hasLocation() && DataUtils.notEmpty
                (externalKey) && DataUtils.notEmpty(tags)
                && tags.contains("passport participant");
    }

    @Override
    public String getSubname() {
        return subName;
    }

    /**
     * Fixed answers: a location is not a coupon, has no passcode, and reports -1 for coupon reuse
     * and for start and end times.
     */
    @Override
    public boolean isCoupon() {
        return false;
    }

    @Override
    public int getCouponReuse() {
        return -1;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public long getStartDateTime() {
        return -1;
    }

    @Override
    public long getEndDateTime() {
        return -1;
    }

    /**
     * Does nothing, so getLastStampedTimestamp keeps the value loaded by fromCursor or fromParcel
     * unless the public field is assigned.
     */
    @Override
    public void setStamped() {
    }

    @Override
    public long getLastStampedTimestamp() {
        return lastStampedTime;
    }

    @Override
    public String getPasscode() {
        return null;
    }

    /**
     * Maps the five linked kinds to their fields; any other type yields null.
     */
    public String getLinked(BarzDataType type) {
        String correspondingString = null;

        switch (type) {
            case LOCATION: {
                correspondingString = linkedLocations;
                break;
            }
            case EVENT: {
                correspondingString = linkedEvents;
                break;
            }
            case DEAL: {
                correspondingString = linkedDeals;
                break;
            }
            case FEATURE: {
                correspondingString = linkedFeatures;
                break;
            }
            case MANIFEST: {
                correspondingString = linkedManifests;
                break;
            }
            default:
                break;
        }

        return correspondingString;
    }

    /**
     * Counterpart of getLinked, where values for other types are ignored. The value is stored as
     * given, without the bracket stripping that fromCursor applies.
     */
    public void setLinked(BarzDataType type, String value) {
        switch (type) {
            case LOCATION: {
                linkedLocations = value;
                break;
            }
            case EVENT: {
                linkedEvents = value;
                break;
            }
            case DEAL: {
                linkedDeals = value;
                break;
            }
            case FEATURE: {
                linkedFeatures = value;
                break;
            }
            case MANIFEST : {
                linkedManifests = value;
                break;
            }
            default:
                break;
        }
    }

}
