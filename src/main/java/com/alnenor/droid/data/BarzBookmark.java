/*
 * Represents a saved bookmark with a name, id, image URL, data type and uuid, built either from a
 * database Cursor row or from a Parcel. Writing to and reading from a Parcel follow the same field
 * order. Equality rests on id and type alone, and natural ordering is by name, with null names
 * handled explicitly.
 */
package com.alnenor.droid.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic.BarzDataType;

public final class BarzBookmark implements Parcelable, Comparable<BarzBookmark> {
	
	public String name;
	public long id;
	public String image;
	public BarzDataType type;
	public String uuid;
	
	private BarzBookmark() {
	}
	
	public static BarzBookmark empty() {
		return new BarzBookmark();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(id);
		dest.writeString(image);
		// The enum travels as a Serializable, so fromParcel must cast it back at this same
		// position.
		dest.writeSerializable(type);
		dest.writeString(uuid);
	}
	
	public static final Parcelable.Creator<BarzBookmark> CREATOR = new Parcelable.Creator<BarzBookmark>() {
        public BarzBookmark createFromParcel(Parcel in) {
            return BarzBookmark.fromParcel(in);
        }

        public BarzBookmark[] newArray(int size) {
            return new BarzBookmark[size];
        }
    };
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: name, id, image, type, uuid.
	 * Reordering either side shifts and corrupts every later field.
	 */
	private static BarzBookmark fromParcel(Parcel in) {
		BarzBookmark b = new BarzBookmark();
		b.name = in.readString();
		b.id = in.readLong();
		b.image = in.readString();
		b.type = (BarzDataType) in.readSerializable();
		b.uuid = in.readString();
		return b;
	}
	
	public static BarzBookmark fromCursor(Cursor c) {
		BarzBookmark b = new BarzBookmark();
		b.id = DBUtils.getLong(c, "id");
		b.name = DBUtils.getString(c, "name");
		b.image = DBUtils.getString(c, "thumbnail_url");
		String type = DBUtils.getString(c, "data_type");
		// Enum.valueOf throws IllegalArgumentException if the stored text names no BarzDataType
		// constant, and NullPointerException if the text is null.
		b.type = BarzDataType.valueOf(type);
		b.uuid =DBUtils.getString(c, "uuid");
		return b;
	}

	/**
     * Compare items by equality and return a boolean value. 
     * Only the ID and TYPE must equate for this function to return TRUE.
     */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	
    	if (obj == null) {
    		return false;
    	}
    	
    	if (getClass() != obj.getClass()) {
    		return false;
    	}
    	
    	if (!(obj instanceof BarzBookmark)) {
    		return false;
    	}
    	
    	BarzBookmark b = (BarzBookmark) obj;
    	
    	// Only ID and TYPE are used in equals()
    	
    	if (id != b.id) {
    		return false;
    	}
    	// Enum constants are singletons, so comparing references is enough; two bookmarks with
    	// null types count as equal here.
    	if (type != b.type) {
    		return false;
    	}
    	
    	return true;
    }
	    
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("[Barz Bookmark. Id: ")
		.append(id)
		.append(", Type: ")
		.append(type)
		.append(", UUID: ")
		.append(uuid)
		.append("]");
		
		return sb.toString();
	}
	
	public String getPhotoUrl() {
		return image;
	}
	
	public long getId() {
		return id;
	}
	
	public BarzDataType getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}

    /**
     * Sort by name if possible.
     */
    @Override
    public int compareTo(BarzBookmark another) {
        if (another != null && another.name != null) {
            if (this.name == null) {
                return -1; // A null name of this item sorts first.
            }
            // For names "Bar" and "Cafe", this returns "Bar".compareTo("Cafe"), a negative value,
            // so "Bar" sorts first; the comparison is case-sensitive.
            return this.name.compareTo(another.name);
        }
        return 1; // A null item or name of the other sorts first.
    }
    
    public boolean isTourGuide() {
    	// Five data types count as tour-guide content; a null type or any other type returns
    	// false.
    	return (type != null && (type == BarzDataType.LOCATION 
    			|| type == BarzDataType.FEATURE
    			|| type == BarzDataType.EVENT
    			|| type == BarzDataType.DEAL
    			|| type == BarzDataType.MANIFEST));
    }

}
