/*
 * Holds one content node as a map of column names to values, mData, filled from a database cursor
 * row or a parcel, and exposes typed getters that cast those values by key. Derived views sit on
 * top of the map: media URLs built through BestOfUtils, a BarzDataType chosen from the "type"
 * string, start and end times parsed from "time" and cached under a shared static lock, and
 * location triggering that combines distance with schedule. Voting and scoreboard values live in
 * public fields set by fromCursor, and loyalty-card history is queried from BestOfDB by nid.
 * setData only stores keys BofDB recognises, and toContentValues writes those keys back.
 */
package com.alnenor.droid.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.data.BarzDB.SortType;
import com.alnenor.droid.feedreader.FeedFetcher;
import com.alnenor.droid.rest.GetBestOfData.BestOfDataType;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarzDrupalNode implements Serializable, Nomineeable, Interfaces.BarzPlace,
		Comparable<BarzDrupalNode> {

	/**
	 * Sorts by the "result" value, highest first, because the arguments are swapped inside
	 * Float.compare; null nodes sort before non-null ones.
	 */
	public static Comparator<BarzDrupalNode> votingComparator = new Comparator<BarzDrupalNode>() {

		@Override
		public int compare(BarzDrupalNode arg0, BarzDrupalNode arg1) {
			if (arg0 == null && arg1 == null) {
				return 0;
			} else if (arg0 == null) {
				return -1;
			} else if (arg1 == null) {
				return 1;
			} else {
				// Example: results 3 for arg0 and 7 for arg1 give Float.compare(7, 3) = 1, so the
				// node with 7 is placed first.
				return Float.compare(arg1.getResult(), arg0.getResult());
			}
		}
	};
	/**
	 * Sorts by title, ignoring case; when the first title is empty and the second is not, the
	 * result is 1, so the untitled node goes after; two empty titles compare equal.
	 */
	public static Comparator<BarzDrupalNode> azComparator = new Comparator<BarzDrupalNode>() {

		@Override
		public int compare(BarzDrupalNode arg0, BarzDrupalNode arg1) {
			if (DataUtils.notEmpty(arg0.getName())) {
				return arg0.getName().compareToIgnoreCase(arg1.getName());
			} else if (DataUtils.notEmpty(arg1.getName())) {
				return 1;
			}
			return 0;

		}
	};

	/**
	 * Shared by every instance; the start and end time getters hold it while they read and fill a
	 * node's time cache, so parsing and caching never interleave across threads.
	 */
	private static Object lock = new Object();

	public static final String GAME_PERIOD_DELIMITER = "|";

	/**
	 * Missing "result" counts as 0; votingComparator sorts on this value.
	 */
	protected int getResult() {
		Integer result = (Integer) get("result");
		return result == null ? 0 : result;
	}

	/**
	 * Media
	 */

	@Override
	public List<BarzAudio> getAudios() {
		// Holds at most one entry, built from the single "audio" name; the list is empty when that
		// value is empty.
		List<BarzAudio> audios = J.newArrayList();
		String audio = get("audio");
		if (DataUtils.notEmpty(audio)) {
			audios.add(BarzAudio.fromUrl(BestOfUtils.getNomineeAudioUrl(audio)));
		}
		return audios;
	}

	@Override
	public List<BarzImage> getImages() {
		List<BarzImage> images = J.newArrayList();
		String secondary = (String) get("images");
		if (DataUtils.notEmpty(secondary)) {
			// "images" holds image names separated by "|", sometimes with a space after the bar;
			// folding "| " to "|" first keeps that space off the names before the regex split on a
			// literal bar. Example: "a.jpg| b.jpg" gives "a.jpg" and "b.jpg".
			List<String> gallery = Arrays.asList(secondary.replace("| ", "|")
					.split("\\|"));
			for (String galleryImage : gallery) {
				String img = BestOfUtils.getNomineeImageUrl(galleryImage);
				// The gallery URL goes in the first slot, and the nominee image URL fills both of
				// the other two.
				BarzImage bimg = BarzImage.fromData(
						BestOfUtils.getGalleryImageUrl(galleryImage), img, img);
				images.add(bimg);
			}
		}
		return images;

	}

	@Override
	public BarzImage getSplashImage() {
		// Returns null when there is no "image"; otherwise both the large URL and the thumbnail
		// URL come from the same image name.
		if (DataUtils.isEmpty(getImage())) {
			return null;
		}
		String img = BestOfUtils.getNomineeLargeImgUrl(getImage());
		String thumbnailImg = BestOfUtils.getThumbnailImgUrl(getImage());
		return BarzImage.fromData(img, img, thumbnailImg);
	}

	@Override
	public List<BarzVideo> getVideos() {
		List<BarzVideo> videos = J.newArrayList();
		String video = (String) get("video");
		if (DataUtils.notEmpty(video)) {
			videos.add(BarzVideo.fromUrl(BestOfUtils.getNomineeVideoUrl(video)));
		}
		return videos;
	}

	/* Drupal */

	@Override
	public boolean hasLocation() {
		// A coordinate of exactly 0.0 or 10000 on either axis counts as no location. Example: lat
		// 45.1 with lon 10000 gives false.
		return !(getLat() == 0.0 || getLon() == 0.0 || getLon() == 10000 || getLat() == 10000);
	}

	public String getLocations() {
		return (String) get("locations");
	}

	/**
	 * Builds the same gallery and nominee URLs as getImages, but from the single "image" value,
	 * without an empty check.
	 */
	public BarzImage getBarzImage() {
		String imageName = getImage();
		String img = BestOfUtils.getNomineeImageUrl(imageName);
		BarzImage bimg = BarzImage.fromData(
				BestOfUtils.getGalleryImageUrl(imageName), img, img);
		return bimg;
	}

	/**
	 * Returns the same instance, not a copy; any other BarzPlace implementation gives null.
	 */
	public static BarzDrupalNode fromPlace(Interfaces.BarzPlace place) {
		if (place instanceof BarzDrupalNode) {
			return (BarzDrupalNode) place;
		}

		return null;
	}

	@Override
	public int getListIndex() {
		return 0;
	}

	/**
	 * Nodes whose parsed start and end are both positive must be inside the radius and also pass
	 * willBeOngoingSoon; all other nodes only need to be inside the radius.
	 */
	@Override
	public boolean triggersAt(Location nodeLocation) {
		double lat = getLat();
		double lon = getLon();
		int radius = getTriggerRadius();
		float distance = DataUtils.distance(nodeLocation, lat, lon);
		L.p("triggersAt: Node id: " + getNid() + ", Distance Away: " + distance
				+ "/nRadius: " + radius);
		L.p("triggersAt: Node's lat/lon:     " + lat + " / " + lon);
		L.p("triggersAt: Location's lat/lon: " + nodeLocation.getLatitude()
				+ " / " + nodeLocation.getLongitude());

		// isOccurable parses and caches the "time" field as a side effect, so the first call may
		// do date parsing here.
		return isOccurable() ? timedTriggersAt(nodeLocation, lat, lon, radius)
				: distance <= radius;
	}

	/**
	 * Returns true when now is inside the start to end range. Otherwise it returns true when the
	 * node has not ended yet and starts no later than the end of tomorrow. Example: now Monday
	 * 10:00, start Tuesday 20:00, end Tuesday 22:00 gives a limit of Tuesday 23:59:59, so the
	 * result is true; a start of Wednesday 09:00 gives false.
	 */
	public boolean willBeOngoingSoon() {
		Calendar now = Calendar.getInstance();
		long nowLong = now.getTimeInMillis();
		long startDate = getStartDateTime();
		long endDate = getEndDateTime();

		if (nowLong >= startDate && nowLong <= endDate) {
			return true;
		}
		// get 23:59:59 of today (set it to 1 second before tomorrow)
		now.set(Calendar.HOUR_OF_DAY, 23);
		now.set(Calendar.MINUTE, 59);
		now.set(Calendar.SECOND, 59);
		// Despite its name, this is 23:59:59 today plus 86,400,000 ms, which is the end of
		// tomorrow; the milliseconds field keeps its current value because it is never set.
		long tomorrowMidnight = now.getTimeInMillis() + 24 * 60 * 60 * 1000;

		return getEndDateTime() > nowLong && getStartDateTime() <= tomorrowMidnight;
	}

	/**
	 * The schedule check runs only after the distance test passes.
	 */
	private boolean timedTriggersAt(Location nodeLocation, double lat,
			double lon, int radius) {
		float distance = DataUtils.distance(nodeLocation, lat, lon);
		return distance <= radius ? willBeOngoingSoon() : false;
	}

	/**
	 * Builds new maps for votes and mData, so puts on the copy do not reach the original, although
	 * the values inside are shared. Fields not assigned here, such as openingHours, flatCats,
	 * acronyms, colours, tags and related buttons, keep their defaults, and the time cache starts
	 * empty, so times are parsed again.
	 */
	public BarzDrupalNode copy() {
		BarzDrupalNode node = new BarzDrupalNode();
		node.localVotingStatus = this.localVotingStatus;
		node.localVotingTimestamp = this.localVotingTimestamp;
		node.nominationId = this.nominationId;
		node.placeOfNomineeInContest = this.placeOfNomineeInContest;
		node.votingValue = this.votingValue;
		node.totalVotingSum = this.totalVotingSum;
		node.homeTeamTitle = this.homeTeamTitle;
		node.visitingTeamTitle = this.visitingTeamTitle;
		node.homeImage = this.homeImage;
		node.visitorImage = this.visitorImage;
		node.votes = J.newHashMap();
		node.votes.putAll(votes);
		node.categoryChildren = this.categoryChildren;
		node.mData = J.newHashMap();
		node.mData.putAll(mData);

		return node;
	}

	public String getFlatCategories() {
		return (String) get("flat_cats");
	}

	/**
	 * Unboxes "_id", so a missing value throws NullPointerException; getNid, getLat, getLon and
	 * getTriggerRadius unbox the same way.
	 */
	public int getAndroidId() {
		return (Integer) get("_id");

	}

	@Override
	public boolean isInternal() {
		return true;
	}

	@Override
	public long getId() {
		return getNid();
	}

	@Override
	public String getName() {
		return (String) get("title");
	}

	@Override
	public String getDescription() {
		return (String) get("body");
	}

	@Override
	public String getDetailsUrl() {
		return (String) get("url");
	}
	
	/**
	 * Uses "sharing_url" when it is present and falls back to "url"; either one goes through
	 * DataUtils.makeFullUrl.
	 */
	public String getSharingUrl() {
		String sharing_url = (String) get("sharing_url");
		return DataUtils.isEmpty(sharing_url) ? DataUtils.makeFullUrl(get("url").toString()) : DataUtils
				.makeFullUrl(sharing_url);
	}

	/**
	 * Output is built in this order: the title, the event time in parentheses for EVENT nodes, " -
	 * " with the sharing URL when it is non-empty, two blank lines, and the description. HTML is
	 * stripped only at the end, so tags in any part are removed.
	 */
	public CharSequence getShareText() {
		StringBuilder shareText = new StringBuilder(getTitle());
		String sharingUrl = getSharingUrl();
		if (getType() == BarzDataType.EVENT) {
			String time = (String) get("time");
			// replaceAll swaps every capital T for a space. Example: "xTy to zTw" becomes "x y to
			// z w".
			shareText.append(" (" + time.replaceAll("T", " ") + ") ");
		}
		if (DataUtils.notEmpty(sharingUrl)) {
			shareText.append(" - " + sharingUrl);
		}
		shareText.append(" \n\r \n\r").append(getDescription());
		return DataUtils.stripHtml(shareText.toString());
	}

	@Override
	public String getEmail() {
		return (String) get("email");
	}

	@Override
	public String getPhoneNumber() {
		return (String) get("phone");
	}

	@Override
	public String getSplashPhotoUrl() {
		String image = (String) get("image");
		return DataUtils.isEmpty(image) ? null : BestOfUtils
				.getNomineeLargeImgUrl(image);
	}

	@Override
	public boolean hasVideos() {
		String video = (String) get("video");
		return DataUtils.notEmpty(video);
	}

	@Override
	public double getLat() {
		return (Double) get("latitude");
	}

	@Override
	public double getLon() {
		return (Double) get("longitude");
	}

	@Override
	public int getTriggerRadius() {
		return (Integer) get("trigger_radius");
	}

	@Override
	public String getParent() {
		return null;
	}

	@Override
	public String getAddress() {
		return (String) get("address");
	}

	@Override
	public String getFacebookUrl() {
		return (String) get("facebook_page");
	}

	@Override
	public String getTwitterName() {
		return (String) get("twitter_id");
	}

	@Override
	public String getTags() {
		return (String) get("tags");
	}

	public String getRewardDescription() {
		return (String) get("reward_description");
	}

	@Override
	public String getExternalKey() {
		return null;
	}

	@Override
	public String getSubname() {
		return (String) get("subtitle");
	}

	/**
	 * The typed get returns null when "type" is not a String, and equalsIgnoreCase(null) is false,
	 * so such nodes are not teams; the other is* checks below behave the same way.
	 */
	public boolean isTeam() {
		return BarzDataType.TEAM.name().equalsIgnoreCase(
				get("type", String.class));
	}

	public boolean isGame() {
		return BarzDataType.GAME.name().equalsIgnoreCase(
				get("type", String.class));
	}

	public boolean isLoyaltyCard() {
		return BarzDataType.LOYALTYCARD.name().equalsIgnoreCase(
				get("type", String.class));
	}

	public boolean isLink() {
		return BarzDataType.LINK.name().equalsIgnoreCase(
				get("type", String.class));
	}

	public boolean isLocation() {
		return BarzDataType.LOCATION.name().equalsIgnoreCase(
				get("type", String.class));
	}

	/**
	 * Compares "type" to each enum name, ignoring case; the literal "Package" maps to MANIFEST,
	 * and anything unmatched, including null, falls through to NOMINEE. Example: "event" gives
	 * EVENT, "package" gives MANIFEST, and "foo" gives NOMINEE.
	 */
	@Override
	public BarzDataType getType() {
		String type = (String) get("type");
		return BarzDataType.CAMPAIGN.name().equalsIgnoreCase(type) ? BarzDataType.CAMPAIGN
				: BarzDataType.CATEGORY.name().equalsIgnoreCase(type) ? BarzDataType.CATEGORY
						: BarzDataType.LOCATION.name().equalsIgnoreCase(type) ? BarzDataType.LOCATION
								: BarzDataType.EVENT.name().equalsIgnoreCase(
										type) ? BarzDataType.EVENT
										: BarzDataType.DEAL
												.name()
												.equalsIgnoreCase(type) ? BarzDataType.DEAL
												: BarzDataType.FEATURE.name()
														.equalsIgnoreCase(type) ? BarzDataType.FEATURE
														: "Package"
																.equalsIgnoreCase(
																		type) ? BarzDataType.MANIFEST
																: BarzDataType.GAME
																		.name()
																		.equalsIgnoreCase(
																				type) ? BarzDataType.GAME
																		: BarzDataType.TEAM
																				.name()
																				.equalsIgnoreCase(
																						type) ? BarzDataType.TEAM
																				: BarzDataType.LOYALTYCARD
																						.name()
																						.equalsIgnoreCase(
																								type) ? BarzDataType.LOYALTYCARD
																						: BarzDataType.LINK
																								.name()
																								.equalsIgnoreCase(
																										type) ? BarzDataType.LINK
																								: BarzDataType.WEBFORM
																										.name()
																										.equalsIgnoreCase(
																												type) ? BarzDataType.WEBFORM
																										: BarzDataType.NOMINEE;
	}

	/**
	 * Checks the raw "type" string, so it agrees with getType() returning CAMPAIGN.
	 */
	public boolean isCampaign() {
		String type = getNodeType();
		return DataUtils.notEmpty(type)
				&& type.equalsIgnoreCase("Campaign");
	}

	/**
	 * Missing "campaign" is returned as 0.
	 */
	public long getCampaign() {
		Integer campaign = (Integer) get("campaign");
		return campaign == null ? 0 : campaign.intValue();
	}

	/**
	 * Returns the internal list itself; setRelated changes its contents in place.
	 */
	@Override
	public List<RelatedButton> getLinkedButtons() {
		return mRelated;
	}

	@Override
	public boolean hasLinked() {
		return false;
	}

	@Override
	public String getLinked(BarzDataType p) {
		return null;
	}

	@Override
	public void setLinked(BarzDataType p, String ids) {
	}

	@Override
	public void setTriggeredAt(long time) {
	}

	/**
	 * A "days_between_reuse" of 0 or more marks a coupon; a negative value means it is not one. A
	 * missing value throws on unboxing.
	 */
	@Override
	public boolean isCoupon() {
		Integer reuse = (Integer) get("days_between_reuse");
		return reuse.intValue() >= 0;
	}

	@Override
	public int getCouponReuse() {
		return (Integer) get("days_between_reuse");
	}

	@Override
	public String getPasscode() {
		return (String) get("passport_access_code");
	}

	@Override
	public String getUUID() {
		return (String) get("node_uuid");
	}

	public String getLinkType() {
		return (String) get("link_type");
	}

	/**
	 * @return the primaryColor
	 */
	public String getPrimaryColor() {
		return (String) get("primary_color");
	}

	/**
	 * @return the secondaryColor
	 */
	public String getSecondaryColor() {
		return (String) get("secondary_color");
	}

	/**
	 * @return the acronym
	 */
	public String getAcronym() {
		return (String) get("acronym");
	}

	/**
	 * @return the internal_url
	 */
	public String getInternalUrl() {
		return (String) get("internal_url");
	}

	/**
	 * @return the external_url
	 */
	public String getExternalUrl() {
		return (String) get("external_url");
	}

	/*** Loyalty Cards ***/

	public String getStampImage() {
		return (String) get("stamp_image");
	}

	public String getMissingStampImage() {
		return (String) get("missing_stamp_image");
	}

	public int getStampFrequency() {
		return (Integer) get("frequency");
	}

	public String getStampPer() {
		return (String) get("frequency_per");
	}

	public String getRulesAndRegulations() {
		return (String) get("rules_and_regulations");
	}

	public String getRedemptionInstructions() {
		return (String) get("redemption_instructions");
	}

	/**
	 * Each call queries BestOfDB by nid; nothing is cached on the node.
	 */
	public List<BarzPP2RedeemedCard> getRedeemedCards() {
		return BestOfDB.INSTANCE.findRedeemedCards(getNid());
	}

	public List<BarzPP2RedeemedCard> getEarnedCards() {
		return BestOfDB.INSTANCE.findEarnedCards(getNid());
	}

	public List<BarzPP2Stamp> getPreviousStamps() {
		return BestOfDB.INSTANCE.findStamps(getNid());
	}

	/**
	 * Only LOCATION nodes with at least one related loyalty card in BestOfDB qualify.
	 */
	@Override
	public boolean canDoPassport() {
		BarzDataType type = getType();
		if (type == BarzDataType.LOCATION) {
			List<BarzDrupalNode> loyaltyCards = BestOfDB.INSTANCE
					.getRelatedLoyaltyCardsById(getNid());
			if (loyaltyCards.size() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long getLastStampedTimestamp() {
		// Missing "stamped_at" means the node was never stamped, and 0 is returned.
		return get("stamped_at") == null ? 0 : ((Long) get("stamped_at"));
	}

	/**
	 * Stores the same timestamp in memory and in BestOfDB. The in-memory copy is kept only if
	 * BofDB recognises "stamped_at" as a node key.
	 */
	@Override
	public void setStamped() {
		long now = new Date().getTime();
		setData("stamped_at", now);
		BestOfDB.INSTANCE.setLastStamped(this, now);
	}

	/*** END Loyalty Cards ***/

	@Override
	public long getTriggeredAt() {
		return 0;
	}

	@Override
	public int getDownloads() {
		return 0;
	}

	@Override
	public long getExpirationDate() {
		return 0;
	}

	/**
	 * Null values and empty strings become SQL NULL, and other values go through
	 * BofDB.putContentValue. A null mData gives empty ContentValues. Public fields such as
	 * votingValue are not included.
	 */
	public ContentValues toContentValues() {
		ContentValues vals;
		if (mData == null) {
			vals = new ContentValues();
		} else {
			vals = new ContentValues();
			for (Map.Entry<String, Object> entry : mData.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null
						|| (value instanceof String && DataUtils
								.isEmpty((String) value))) {
					vals.putNull(key);
				} else
					BofDB.putContentValue(vals, key, value);
			}
		}

		return vals;
	}

	/**
	 * Backing store for all column-based fields, keyed by column name; it is the only state
	 * writeToParcel sends.
	 */
	private HashMap<String, Object> mData = (HashMap<String, Object>) J
			.newLinkedHashMap();

	// caches the parsed start and end times
	private transient HashMap<String, Object> mCache = (HashMap<String, Object>) J
			.newHashMap();

	/**
	 * Keys rejected by BofDB.nodeHasKey are dropped without any error, so the map only holds known
	 * columns. It recreates mData if it is null, and returns this so calls can be chained.
	 */
	public BarzDrupalNode setData(String key, Object value) {
		boolean hasKey = BofDB.nodeHasKey(key);
		if (hasKey) {
			if (mData == null) {
				mData = (HashMap<String, Object>) J.newHashMap();
			}
			mData.put(key, value);
		}

		return this;
	}

	/**
	 * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller's
	 * assignment, not here; a null key returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return key == null ? null : (T) mData.get(key);
	}

	/**
	 * Unlike the single-argument get, this returns null instead of throwing when the stored value
	 * does not match; subclasses of the requested type are accepted.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> type) {
		if (key == null) {
			return null;
		}
		Object obj = mData.get(key);
		if (obj != null && type.isAssignableFrom(obj.getClass())) {
			return (T) obj;
		}
		return null;
	}

	/**
	 * Instances come only from empty, fromCursor, fromParcel, copy and fromNid.
	 */
	private BarzDrupalNode() {
	}

	private List<RelatedButton> mRelated = J.newArrayList();

	/**
	 * A null argument leaves the current buttons unchanged; otherwise it replaces the contents of
	 * the same list object that getLinkedButtons returns.
	 */
	public void setRelated(List<RelatedButton> related) {
		if (related != null) {
			mRelated.clear();
			mRelated.addAll(related);
		}
	}

	public static BarzDrupalNode empty() {
		return new BarzDrupalNode();
	}

	public BestOfDataType getBestOfType() {
		return BestOfDataType.NOMINEE;
	}

	/**
	 * Equality depends on nid alone, so two loaded versions of one node are equal even when their
	 * other fields differ.
	 */
	@Override
	public boolean equals(Object another) {
		return another != null && another instanceof BarzDrupalNode ? ((BarzDrupalNode) another)
				.getNid() == getNid() : false;
	}

	@Override
	public String getTitle() {
		return (String) get("title");
	}

	@Override
	public String getSubtitle() {
		return (String) get("subtitle");
	}

	@Override
	public String getBody() {
		return (String) get("body");
	}

	public int getVotingValue() {
		return votingValue;
	}

	@Override
	public String getImage() {
		return (String) get("image");
	}

	@Override
	public NomineeableType getNomineeableType() {
		return NomineeableType.INTERNAL;
	}

	@Override
	public int getNid() {
		// getId, equals, the BestOfDB lookups and the log lines all depend on this value being
		// present.
		return (Integer) get("nid");
	}

	@Override
	public void setNid(int value) {
		setData("nid", value);
	}

	@Override
	public String toString() {
		return "Barz [" + get("type") + "]. Title: " + get("title");
	}

	/**
	 * A non-numeric string throws NumberFormatException from Integer.parseInt.
	 */
	public static BarzDrupalNode fromNid(String nid) {
		return fromNid(Integer.parseInt(nid));
	}

	/**
	 * Looks across all data types by id and returns the first match, or null when nothing is
	 * found.
	 */
	public static BarzDrupalNode fromNid(int nid) {
		List<BarzDrupalNode> n = new ArrayList<BarzDrupalNode>();
		n = BestOfDB.INSTANCE.getItemsByIds(BarzDataType.ALL,
				String.valueOf(nid));
		return n.isEmpty() ? null : n.get(0);
	}

	/**
	 * The cursor must already be positioned on a row; it is never moved here. Every column in
	 * BofDB.NODE_MAPPINGS is read with its mapped type and stored through setData, and the public
	 * fields come from extra columns, with -1 or 0 passed as fallbacks.
	 */
	public static BarzDrupalNode fromCursor(Cursor positioned) {
		if (positioned != null) {
			BarzDrupalNode node = new BarzDrupalNode();

			for (Map.Entry<String, BofDB.ObjectType> entry : BofDB.NODE_MAPPINGS
					.entrySet()) {
				String key = entry.getKey();
				BofDB.ObjectType type = entry.getValue();
				node.setData(key, DBUtils.get(positioned, key, type));
			}
			node.openingHours = DBUtils.getString(positioned, "opening_hours");
			node.placeOfNomineeInContest = DBUtils.getInt(positioned,
					"place_in_contest", -1);
			node.votingValue = DBUtils.getInt(positioned, "voting_value", 0);
			node.categoryChildren = DBUtils.getInt(positioned, "children", 0);
			node.totalVotingSum = DBUtils.getInt(positioned, "total_voting_sum", 0);
			node.nominationId = DBUtils.getInt(positioned, "nomination_nid", -1);
			node.localVotingStatus = DBUtils.getInt(positioned, "local_voting_status",
					-1);

			node.localVotingTimestamp = DBUtils.getLong(positioned,
					"local_voting_timestamp", -1);

			// This second read of "total_voting_sum" overwrites the one above, so the fallback
			// that applies is -1.
			node.totalVotingSum = DBUtils.getInt(positioned, "total_voting_sum", -1);
			node.homeTeamTitle = DBUtils.getString(positioned, "htitle");
			node.visitingTeamTitle = DBUtils.getString(positioned, "vtitle");
			node.flatCats = DBUtils.getString(positioned, "flat_cats");
			node.homeImage = DBUtils.getString(positioned, "himage");
			node.visitorImage = DBUtils.getString(positioned, "vimage");
			node.homeAcronym = DBUtils.getString(positioned, "hacronym");
			node.visitingAcronym = DBUtils.getString(positioned, "vacronym");
			node.homePrimaryColor = DBUtils.getString(positioned, "homePrimaryColor");
			node.homeSecondaryColor = DBUtils.getString(positioned,
					"homeSecondaryColor");
			node.visitingPrimaryColor = DBUtils.getString(positioned,
					"visitingPrimaryColor");
			node.visitingSecondaryColor = DBUtils.getString(positioned,
					"visitingSecondaryColor");

			return node;
		}
		return null;
	}

	/**
	 * These fields live outside mData, so toContentValues and the parcel leave them out.
	 */
	public String openingHours;
	public int placeOfNomineeInContest;
	public int votingValue;
	public int categoryChildren;
	public int totalVotingSum;

	public int nominationId;
	public int localVotingStatus;

	public long localVotingTimestamp;

	/**
	 * Transient, so Java serialization drops it; copy gives the new node its own map.
	 */
	public transient Map<Integer, Integer> votes = J.newLinkedHashMap();

	/**
	 * In-memory side values, separate from the mData columns; they are not parcelled or written to
	 * the database.
	 */
	public Map<String, Object> tags = J.newHashMap();

	public String homeTeamTitle;
	public String visitingTeamTitle;
	public String flatCats;
	public String homeImage;
	public String visitorImage;
	public String homeAcronym;
	public String visitingAcronym;

	public String homePrimaryColor;
	public String homeSecondaryColor;

	public String visitingPrimaryColor;
	public String visitingSecondaryColor;

	public static final String TAG_DUPLICATE = "duplicate";

	/**
	 * Each period getter returns 0 when its key is missing.
	 */
	public long getReportingPeriodStart() {
		Long start = (Long) get("reporting_start");
		return start == null ? 0 : start;
	}

	public long getReportingPeriodEnd() {
		Long start = (Long) get("reporting_end");
		return start == null ? 0 : start;
	}

	public long getVotingPeriodEnd() {
		Long start = (Long) get("voting_end");
		return start == null ? 0 : start;
	}

	public long getVotingPeriodStart() {
		Long start = (Long) get("voting_start");
		return start == null ? 0 : start;
	}

	public long getNominationPeriodStart() {
		Long start = (Long) get("nomination_start");
		return start == null ? 0 : start;
	}

	public long getNominationPeriodEnd() {
		Long end = (Long) get("nomination_end");
		return end == null ? 0 : end;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only mData is written, so public fields, tags and related buttons come back as defaults in
	 * fromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeMap(mData);
	}

	public static final Parcelable.Creator<BarzDrupalNode> CREATOR = new Parcelable.Creator<BarzDrupalNode>() {

		@Override
		public BarzDrupalNode createFromParcel(Parcel in) {
			return fromParcel(in);
		}

		@Override
		public BarzDrupalNode[] newArray(int size) {
			return new BarzDrupalNode[size];
		}
	};

	/**
	 * Replaces mData wholesale with the map read from the parcel, bypassing the key filter in
	 * setData.
	 */
	private static BarzDrupalNode fromParcel(Parcel in) {
		BarzDrupalNode node = new BarzDrupalNode();
		node.mData = in.readHashMap(BarzDrupalNode.class.getClass()
				.getClassLoader());

		return node;
	}

	/**
	 * Example: "12|34" gives [12, 34]. An empty value gives an empty array, and a non-numeric part
	 * throws NumberFormatException.
	 */
	public int[] getNominationsIds() {
		String nominations = get("nominations");
		int[] ids;
		if (DataUtils.notEmpty(nominations)) {
			String[] split = nominations.split("\\|");
			int size = split.length;
			ids = new int[size];
			for (int i = 0; i < size; i++) {
				ids[i] = Integer.parseInt(split[i]);
			}
		} else {
			ids = new int[0];
		}
		return ids;
	}

	public String getCleanBody() {
		return (String) get("clean_body");
	}

	/**
	 * Decided from the raw type alone; isOccurable instead requires the parsed times to be
	 * positive.
	 */
	public boolean isTimed() {
		String type = get("type");
		return BarzDataType.EVENT.name().equalsIgnoreCase(type)
				|| BarzDataType.DEAL.name().equalsIgnoreCase(type);
	}

	/**
	 * GAME nodes return "one_time_start" directly, without using the cache. Other nodes parse the
	 * text before " to " in "time" and cache the result in milliseconds. An empty "time" or a
	 * failed parse returns 0 and caches nothing, so parsing is tried again on the next call.
	 * Example: "A to B" parses "A".
	 */
	@Override
	public long getStartDateTime() {
		
		long startTime = 0;
		// mCache is transient, so it is null after Java deserialization; that is why it is
		// recreated here.
		synchronized (lock) {
			if (BarzDataType.GAME == getType()) {
				startTime = getOnetimeStart();
			} else {
				if (mCache == null) {
					mCache = (HashMap<String, Object>) J.newHashMap();
				}
				Long start = (Long) mCache.get("getStartDateTime");
				if (start != null) {
					L.p("cached value of getStartDateTime is " + start
							+ " so we'll return that!");
					startTime = start.longValue();
				} else {
					String time = get("time");
					if (DataUtils.notEmpty(time)) {
						String start_ = time.split(" to ")[0];
						Date date = FeedFetcher.dateFromString(start_);
						L.p("BBB Deal/Event Node START datetime is: "
								+ start_ + " (" + date
								+ ")\nBBB thread:"
								+ Thread.currentThread().getName());
						L.p("node: " + getTitle());
						if (date != null) {
							long result = date.getTime();							
							mCache.put("getStartDateTime", result);
							startTime = result;
						}
					}
				}
			}
		}
		return startTime;
	}

	/**
	 * Holds both the instance monitor and the static lock. The end is the part after " to " when
	 * there are exactly two parts, otherwise the first part, so a single time gives the same start
	 * and end. Example: "A to B" gives B, and "A" gives A.
	 */
	@Override
	public synchronized long getEndDateTime() {
		
		long endTime=0;
		synchronized (lock) {
			if (BarzDataType.GAME == getType()) {
				endTime = getOnetimeEnd();
			} else {
				if (mCache == null) {
					mCache = (HashMap<String, Object>) J.newHashMap();
				}
				Long end = (Long) mCache.get("getEndDateTime");
				
				if (end != null) {
					endTime = end.longValue();
				} else {
					String time = get("time");
					if (DataUtils.notEmpty(time)) {
						String[] times = time.split(" to ");
						String end_;
						if (times.length == 2) {
							end_ = times[1];
						} else {
							end_ = times[0];
						}
						Date date = FeedFetcher.dateFromString(end_);

						L.p("BBB Deal/Event Node END datetime is: " + end_
								+ " (" + date + ")\n BBBthread:"
								+ Thread.currentThread().getName());
						L.p("node: " + getTitle());
						if (date != null) {
							long result = date.getTime();							
							mCache.put("getEndDateTime", result);
							endTime = result;
						}
					}
				}
			}
		}
		return endTime;
	}

	public String getCost() {
		return get("price");
	}

	public String getHomeScore() {
		return (String) get("home_score");
	}

	public String getVisitorScore() {
		return (String) get("visitor_score");
	}

	public List<String> getOvertimes() {
		List<String> overtimes = J.newArrayList();
		String home = (String) get("home_overtime");
		if (DataUtils.notEmpty(home)) {
			overtimes.add(home);
		}
		String visitor = (String) get("visitor_overtime");
		if (DataUtils.notEmpty(visitor)) {
			overtimes.add(visitor);
		}
		return overtimes;
	}

	/**
	 * Maps a sport name, ignoring case, to its number of scoring periods; an empty or unknown name
	 * gives 0. Example: "baseball" gives 9 and "soccer" gives 2.
	 */
	private int getGamePeriodsByType(String gameType) {
		int numCols = 0;
		if (L.debug)
			L.p("Game Type to Num ==> " + gameType);
		if (!DataUtils.notEmpty(gameType)) {
			return numCols;
		}

		if ("football".equalsIgnoreCase(gameType)) {
			numCols = 4;
		} else if ("soccer".equalsIgnoreCase(gameType)) {
			numCols = 2;
		} else if ("Basketball".equalsIgnoreCase(gameType)) {
			numCols = 4;
		} else if ("Baseball".equalsIgnoreCase(gameType)) {
			numCols = 9;
		} else if ("Hockey".equalsIgnoreCase(gameType)) {
			numCols = 3;
		} else if ("Softball".equalsIgnoreCase(gameType)) {
			numCols = 9;
		} else if ("Volleyball".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Field Hockey".equalsIgnoreCase(gameType)) {
			numCols = 2;
		} else if ("Cheeer".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Cross Country".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Equestrian".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Golf".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Sailing".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Tennis".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Track & Field".equalsIgnoreCase(gameType)) {
			numCols = 0;
		} else if ("Water Polo".equalsIgnoreCase(gameType)) {
			numCols = 4;
		}

		return numCols;

	}

	/**
	 * Returns the home periods followed by the visitor periods, each padded with "-" so the two
	 * halves are the same length. "home_periods" and "visitor_periods" are bar-separated strings,
	 * and the sport's period count sets the minimum width.
	 */
	public List<String> getPeriods() {
		List<String> periods = J.newArrayList();
		String home = (String) get("home_periods");
		int sizehop = 0;
		int sizevip = 0;
		// home is set to "" before splitting, while visitor is set to "" only after its size is
		// counted; both must be non-null before the splits further down.
		if (home == null)
			home = "";
		if (DataUtils.notEmpty(home)) {
			String[] strs = home.split("\\|");
			sizehop = strs.length;
		}
		String visitor = (String) get("visitor_periods");
		if (DataUtils.notEmpty(visitor)) {
			String[] strs = visitor.split("\\|");
			sizevip = strs.length;
		}

		if (visitor == null)
			visitor = "";

		if (L.debug) {
			L.p("Periods lengths: "+sizehop + ", "+ sizevip +". Home: " + home + ". Visitor: "+visitor);
		}

		int numCols = getGamePeriodsByType(getGameType());
		// Example: home "1|2|3", visitor "1|2", football (4) gives size 4 and the list
		// 1,2,3,-,1,2,-,-.
		if (sizehop != sizevip) {

			// pad the shorter side with "-" up to the longest period count
			int size = Math.max(Math.max(sizehop, sizevip), numCols);
			L.p("Not equal: " + sizehop + ", " + sizevip+ ", "+numCols);

			String[] h = home.split("\\|");
			String[] v = visitor.split("\\|");
			int i = 0;
			for (i = 0; i < size; i++) {
				if(i < sizehop)
					periods.add(h[i]);
				else
					periods.add("-");
			}
			
			for (i = 0; i < size; i++) {
				if(i < sizevip)
					periods.add(v[i]);
				else
					periods.add("-");
			}
		} else {
			if (DataUtils.notEmpty(home) && DataUtils.notEmpty(visitor)) {
				String[] h = home.split("\\|");
				for (String s : h) {					
					periods.add(s);
				}
				
				String[] v = visitor.split("\\|");
				for (String s : v) {					
					periods.add(s);
				}
				// Inserting at h.length + i places the home padding before the visitor values.
				// Example: home "7|3", visitor "0|1", basketball (4) gives 7,3,-,-,0,1,-,-.
				if (numCols > h.length) {
					int additional = numCols - h.length;
					for (int i =0; i < additional; i++) {
						periods.add(h.length + i, "-");
						periods.add("-");
					}
				}
			} else {
				// With no period data, this produces two halves of dashes. Example: hockey (3)
				// gives 6 dashes, and an unknown sport gives 8.
				int to = numCols*2;
				to = to > 0 ? to : 8;
				if (L.debug) {
					L.p("Number of columns: " + to);
				}
				for (int i = 0; i < to; i++) {
					periods.add("-");
				}
			}

		}

		return periods;
	}

	/**
	 * Compared against System.currentTimeMillis in isOngoingGame and isPastGame; a missing value
	 * is 0.
	 */
	public long getOnetimeStart() {
		Long start = (Long) get("one_time_start");
		return start == null ? 0 : start;
	}

	public long getOnetimeEnd() {
		Long end = (Long) get("one_time_end");
		return end == null ? 0 : end;
	}

	/**
	 * A missing start gives an empty string instead of a formatted date.
	 */
	public String getFormattedOnetimeStart() {
		Long start = (Long) get("one_time_start");
		return start == null ? "" : DataUtils.formatDate(start);
	}

	/**
	 * True only when "winner" is a non-empty String; a value of another type reads as null and
	 * gives false.
	 */
	public boolean gameHasWinner() {
		boolean game = false;
		try {
			String winner = get("winner", String.class);
			if (DataUtils.notEmpty(winner)) {
				game = true;
			}
		} catch (Exception e) {
			game = false;
		}
		return game;
	}

	/**
	 * Ongoing means start is at or before now and now is before end; a missing end of 0 is never
	 * ongoing.
	 */
	public boolean isOngoingGame() {
		long start = getOnetimeStart();
		long end = getOnetimeEnd();
		long now = System.currentTimeMillis();
		return start <= now && now < end;
	}

	/**
	 * A missing end of 0 makes every current time count as past.
	 */
	public boolean isPastGame() {
		long end = getOnetimeEnd();
		long now = System.currentTimeMillis();

		return now > end;
	}

	public String getRelationShips() {
		return (String) get("relationships");
	}

	public String getWinner() {
		return (String) get("winner");
	}

	public String getHomeOvertime() {
		return (String) get("home_overtime");
	}

	public String getVisitorOvertime() {
		return (String) get("visitor_overtime");
	}

	public String getVisitorPeriods() {
		return (String) get("visitor_periods");
	}

	public String getGameType() {
		return (String) get("game_type");
	}

	public String getHomePeriods() {
		return (String) get("home_periods");
	}

	/**
	 * Turns the bar-separated list into a comma-separated one, and gives an empty string when the
	 * value is empty; getParents works the same way.
	 */
	public String getContents() {
		String conts = (String) get("contents");
		return DataUtils.isEmpty(conts) ? "" : conts.replace("|", ",");
	}

	public boolean hasNominations() {
		String nominations = (String) get("nominations");
		return DataUtils.notEmpty(nominations);
	}

	public int getHomeTeamId() {
		Integer hid = (Integer) get("home_team");
		return hid == null ? 0 : hid;
	}

	public int getVisitingTeamId() {
		Integer hid = (Integer) get("visiting_team");
		return hid == null ? 0 : hid;
	}

	public String getParents() {
		String parents = (String) get("parents");
		return DataUtils.isEmpty(parents) ? "" : parents.replace("|", ",");
	}

	@Override
	public Object getTag() {
		return null;
	}

	/**
	 * Only an Integer equal to 1 counts as sticky; a missing value or any other value is false.
	 */
	public boolean isSticky() {
		Integer sticky = (Integer) get("sticky");
		return sticky != null && 1 == sticky;
	}

	public String getNodeType() {
		return (String) get("type");
	}

	public String getRawTime() {
		return (String) get("time");
	}

	/**
	 * Compares titles with case; a null other node or a null other title gives 1, and a null title
	 * on this node gives -1. azComparator, by contrast, ignores case.
	 */
	@Override
	public int compareTo(BarzDrupalNode another) {
		if (another != null) {
			String anotherName = another.getTitle();
			if (anotherName != null) {
				return getTitle() == null ? -1 : getTitle().compareTo(
						anotherName);
			}
		}
		return 1;
	}

	public void setTime(String occuring) {
		setData("time", occuring);
	}

	public boolean hasTag(String key) {
		return getTag(key) != null;
	}

	/**
	 * Class.cast throws ClassCastException when the stored tag has a different type; a missing tag
	 * passes through as null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getTag(String key, Class<T> clazz) {
		return clazz.cast(tags.get(key));
	}

	@SuppressWarnings("unchecked")
	public <T> T getTag(String key) {
		return (T) tags.get(key);
	}

	public void setTag(String key, Object tag) {
		tags.put(key, tag);
	}

	/**
	 * Calling this parses and caches both times, so it costs a parse the first time for each node.
	 */
	public boolean isOccurable() {
		return getStartDateTime() > 0 && getEndDateTime() > 0;
	}

	public boolean shouldIncludeSuggestedOption() {
		Integer include = (Integer) get("include_suggested_order");
		return include != null && 1 == include;
	}

	/**
	 * Adds a label to the sort type's text: " (default) " when the node has no "sort_order" and
	 * the settings default applies, and " (category) " when the node sets its own.
	 */
	public String getSortOrderWithHint() {
		String sortOrder = (String) get("sort_order");
		return sortOrder == null ? BarzSettings.INSTANCE
				.getCategoriesDefaultSortOrder() + " (default) "
				: SortType.fromString(sortOrder) + " (category) ";
	}

	/**
	 * Passing true gives null when "sort_order" is unset; passing false falls back to the settings
	 * default.
	 */
	public SortType getSortOrder(boolean returnActualValue) {
		if (returnActualValue) {
			String sortOrder = (String) get("sort_order");
			return sortOrder == null ? null : SortType.fromString(sortOrder);
		}
		return getSortOrder();

	}

	public SortType getSortOrder() {
		String sortOrder = (String) get("sort_order");
		return sortOrder == null ? BarzSettings.INSTANCE
				.getCategoriesDefaultSortOrder() : SortType.fromString(sortOrder);

	}

	/**
	 * Loyalty Model
	 */

	public List<LoyaltyCode> getLoyaltyCodes() {
		// "loyalty_codes" holds bar-separated query strings, each turned into a LoyaltyCode; a
		// missing value gives an empty list.
		List<LoyaltyCode> loyaltyCodes = new ArrayList();
		String allCards = (String) get("loyalty_codes");
		if (allCards != null) {
			String[] split = allCards.split("\\|");
			for (String thisCard : split) {
				loyaltyCodes.add(new LoyaltyCode(thisCard));
			}
			return loyaltyCodes;
		} else {
			return loyaltyCodes;
		}
	}

	/**
	 * Inner class, so each code keeps a reference to the node that built it; its fields are set
	 * once in the constructor.
	 */
	public class LoyaltyCode {
		private String uuid;
		private String name;
		private int value;

		/**
		 * Example: "loyalty_code_uuid=u1&name=Gold%20Tier&value=5" gives uuid "u1", name "Gold
		 * Tier" (Uri decodes it) and value 5.
		 */
		public LoyaltyCode(String code) {
			// the code is a query string; a dummy URL lets Uri parse it
			Uri uri = Uri.parse("http://a?" + code);
			uuid = uri.getQueryParameter("loyalty_code_uuid");
			name = uri.getQueryParameter("name");
			// A missing or non-numeric "value" parameter throws NumberFormatException, which
			// aborts getLoyaltyCodes.
			value = Integer.parseInt(uri.getQueryParameter("value"));
		}

		public String getUuid() {
			return uuid;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

	}

	
}
