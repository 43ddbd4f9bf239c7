/*
 * Models one place from a Google Places JSON search result and exposes it through the BestOfData
 * and Nomineeable views as an external nominee. fromJson fills in the title, the vicinity address,
 * the reference, the id and the coordinates, then builds an image URL from the first photo entry.
 * nid starts at -1 until setNid assigns one.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.rest.GetBestOfData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesResult implements BestOfData, Nomineeable {

	/**
	 * The format slots are filled in order: max width, max height, then the photo reference.
	 */
	private final static String PHOTO_URL = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=%d&maxheight=%d&photoreference=%s&sensor=true&key=YOUR_GOOGLE_PLACES_API_KEY";

	public String title;
	public String subtitle;

	public String address;
	public double lat;
	public double lon;
	public String image;

	public String reference;
	public String placeId;
	public int nid = -1;

	private GooglePlacesResult() {
	};

	public static GooglePlacesResult empty() {
		return new GooglePlacesResult();
	}

	public boolean hasLocation() {
		// A value of 0 or 10000 in either coordinate counts as no location, so a result whose JSON
		// had no geometry, which leaves both coordinates at 0, returns false.
		return lat != 0 && lon != 0 && lat != 10000 && lon != 10000;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public GetBestOfData.BestOfDataType getBestOfType() {
		return GetBestOfData.BestOfDataType.NOMINEE;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public String getBody() {
		return address;
	}

	@Override
	public String getImage() {
		return image;
	}

	@Override
	public NomineeableType getNomineeableType() {
		return NomineeableType.GOOGLE;
	}

	/**
	 * Uses only the first element of photos; a missing width, height or photo_reference in that
	 * element throws JSONException. No photos key, an empty array, or a reference that
	 * DataUtils.notEmpty rejects yields an empty string.
	 */
	private static String getPhotoUrl(JSONObject json) throws JSONException {
		if (json != null) {
			if (json.has("photos")) {
				JSONArray photos = json.getJSONArray("photos");
				if (photos.length() > 0) {
					JSONObject photo = photos.getJSONObject(0);

					int width = photo.getInt("width");
					int height = photo.getInt("height");
					String ref = photo.getString("photo_reference");

					if (DataUtils.notEmpty(ref)) {
						return String.format(PHOTO_URL, width, height, ref);
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns the same object, cast, when it is a GooglePlacesResult, and null for null or for any
	 * other Nomineeable type.
	 */
	public static GooglePlacesResult fromNomineeable(Nomineeable nom) {
		if (nom != null && nom instanceof GooglePlacesResult) {
			return (GooglePlacesResult) nom;
		}
		return null;
	}

	public static GooglePlacesResult fromJson(JSONObject json)
			throws JSONException {
		GooglePlacesResult place = GooglePlacesResult.empty();

		place.title = JsonUtils.getString(json, "name");
		place.address = JsonUtils.getString(json, "vicinity");

		place.reference = JsonUtils.getString(json, "reference");
		// placeId is read from the JSON id field, while getTag returns reference, not this id.
		place.placeId = JsonUtils.getString(json, "id");

		if (json.has("geometry")) {
			JSONObject geom = json.getJSONObject("geometry");
			if (geom.has("location")) {
				JSONObject location = geom.getJSONObject("location");
				place.lat = JsonUtils.getDouble(location, "lat");
				place.lon = JsonUtils.getDouble(location, "lng");
			}
		}
		place.image = getPhotoUrl(json);

		return place;
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public int getNid() {
		return nid;
	}

	@Override
	public void setNid(int nid) {
		this.nid = nid;
	}

	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getLon() {
		return lon;
	}

	@Override
	public Object getTag() {
		return reference;
	}

	public String getRefernece() {
		return reference;
	}

	public String getGooglePlaceId() {
		return placeId;
	}

}
