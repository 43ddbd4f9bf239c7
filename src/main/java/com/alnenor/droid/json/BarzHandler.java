/*
 * Reads JSON into Barz data objects with Jackson's streaming parser, and writes media lists back
 * out as JSON text. The entry points take an InputStream (getLocations, fromInputStream and the
 * handleSingle methods). Each opens a parser, checks for the top-level object and hands the parser
 * to a per-type object reader such as handleLocation or handleDeal. Those readers call the private
 * array readers for images, videos, audios, occurrences and id lists. All readers that take a
 * JsonParser share one cursor: each expects the opening token of its structure to be current and
 * returns with the cursor on that structure's closing token, so the caller's next nextToken()
 * lands on the following field. The listToJson methods emit the same wrapped {"image":{...}}
 * shapes that the media readers accept.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.data.BarzAudio;
import com.alnenor.droid.data.BarzDeal;
import com.alnenor.droid.data.BarzEvent;
import com.alnenor.droid.data.BarzFeature;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzLocation;
import com.alnenor.droid.data.BarzManifest;
import com.alnenor.droid.data.BarzOccurrence;
import com.alnenor.droid.data.BarzVideo;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Has only static members and keeps no state of its own; the JsonParser passed from method to
 * method is the only thing they share.
 */
public class BarzHandler {

	/**
	 * Result of getLocations. Both fields start as usable values (an empty string and an empty
	 * list), so callers get them back even when the stream is null or the fields are absent.
	 */
	public static class LocationTuple {
		public String tags="";
		public List<BarzLocation> locations=J.newArrayList();
		public static LocationTuple getNew() {
			return new LocationTuple();
		}
	}
	
	/**
	 * Expects a top-level object with an optional "tags" object and an optional "locations" array
	 * of {"location":{...}} wrappers. Other top-level fields are not skipped as a unit, so their
	 * values must be single scalar tokens. A null stream returns the empty tuple.
	 */
	public static LocationTuple getLocations(InputStream stream) throws JsonParseException, IOException{
		LocationTuple lt=LocationTuple.getNew();
		if (stream!=null){
			JsonParser jp = new JsonFactory().createJsonParser(stream);
			if (jp != null) {
				// A new parser sits before the first token, so this step is needed before
				// ensureCurrentToken can see the opening brace.
				jp.nextToken();
				JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName=jp.getCurrentName();
					// Moves from the FIELD_NAME to its value, because handleTags and
					// handleLocations both require their own opening token to be current.
					jp.nextToken();
					if ("tags".equals(fieldName)) {
						lt.tags=handleTags(jp);
					} else if ("locations".equals(fieldName)) {
						// Appends into the tuple's existing list rather than replacing it, so a
						// repeated "locations" field accumulates entries.
						lt.locations.addAll(handleLocations(jp));
					}
				}
			}
		}
		return lt;
	}

	/**
	 * Keeps the text of the "names" field, or "" when it is absent; a later "names" overrides an
	 * earlier one. Other fields are read past one value token at a time, so they must hold
	 * scalars.
	 */
	private static String handleTags(JsonParser jp) throws JsonParseException, IOException {
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
		String tags="";
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName=jp.getCurrentName();
			jp.nextToken();
			if ("names".equals(fieldName)){
				tags=jp.getText();
			}
		}
		return tags;
	}

	/**
	 * Reads one manifest object, starting on its START_OBJECT and stopping on its END_OBJECT.
	 * Compared with the deal, event, feature and location readers, it has no coordinates, address,
	 * trigger radius or occurrences.
	 */
	public static BarzManifest handleManifest(JsonParser jp) throws JsonParseException, IOException{
		BarzManifest manifest=BarzManifest.empty();
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName=jp.getCurrentName();
			// Every JacksonHelper getter and sub-handler below reads the token that is current
			// after this step, which is the field's value.
			jp.nextToken();
			// A token that reports no name maps to no field, so it is passed over without reading
			// a value.
			if (fieldName==null){
				continue;
			}
			// Basic keys match exactly with equals, while related_*, uuid, external_key,
			// expiration_date and subname match with equalsIgnoreCase, so "UUID" is accepted but
			// "Name" is not. Unmatched keys leave the field as BarzManifest.empty() set it.
			// Related ids arrive as a comma-separated string from handleIntArray, so [4,9] becomes
			// "4,9".
			if ("id".equals(fieldName))						manifest.id=JacksonHelper.getInt(jp);
			else if ("name".equals(fieldName))				manifest.name=JacksonHelper.getString(jp);
			else if ("description".equals(fieldName))		manifest.description=JacksonHelper.getString(jp);
			else if ("phone_number".equals(fieldName))		manifest.phoneNumber=JacksonHelper.getString(jp);
			else if ("email".equals(fieldName))				manifest.email=JacksonHelper.getString(jp);
			else if ("facebook_url".equals(fieldName))		manifest.facebookUrl=JacksonHelper.getString(jp);
			else if ("url".equals(fieldName))				manifest.url=JacksonHelper.getString(jp);
			else if ("twitter_name".equals(fieldName))		manifest.twitterName=JacksonHelper.getString(jp);
			else if ("images".equals(fieldName))			manifest.images=handleBarzImages(jp);
			else if ("videos".equals(fieldName))			manifest.videos=handleBarzVideos(jp);
			else if ("audios".equals(fieldName))			manifest.audios=handleBarzAudios(jp);
			else if ("tags".equals(fieldName))				manifest.tags=JacksonHelper.getString(jp);
			else if ("related_deal_ids".equalsIgnoreCase(fieldName))		manifest.linkedDeals=handleIntArray(jp);
			else if ("related_event_ids".equalsIgnoreCase(fieldName))		manifest.linkedEvents=handleIntArray(jp);
			else if ("related_feature_ids".equalsIgnoreCase(fieldName))		manifest.linkedFeatures=handleIntArray(jp);
			else if ("related_package_ids".equalsIgnoreCase(fieldName))		manifest.linkedManifests=handleIntArray(jp);
			else if ("related_location_ids".equalsIgnoreCase(fieldName))	manifest.linkedLocations=handleIntArray(jp);
			else if ("uuid".equalsIgnoreCase(fieldName))					manifest.uuid=JacksonHelper.getString(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			manifest.externalKey=JacksonHelper.getString(jp);
			else if ("expiration_date".equalsIgnoreCase(fieldName))			manifest.expirationDate=JacksonHelper.getTimestamp(jp);
			else if ("subname".equalsIgnoreCase(fieldName))					manifest.subName=JacksonHelper.getString(jp);
		}
		
		return manifest;
	}
	
	
	/**
	 * Uses the same name-then-value stride as handleManifest. It adds location fields (latitude
	 * and longitude as floats, trigger_radius, address), an occurrences array and coupon_reuse.
	 */
	public static BarzDeal handleDeal(JsonParser jp) throws JsonParseException, IOException{
		BarzDeal deal=BarzDeal.empty();
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName=jp.getCurrentName();
			jp.nextToken();
			if (fieldName==null){
				continue;
			}
			// Occurrences go through handleBarzOccurrences, which reads an array of bare objects
			// rather than the wrapped objects the media readers expect. coupon_reuse is the only
			// field here read through the two-argument getInt, with -1 as the second argument.
			if ("id".equals(fieldName))						deal.id=JacksonHelper.getInt(jp);
			else if ("name".equals(fieldName))				deal.name=JacksonHelper.getString(jp);
			else if ("description".equals(fieldName))		deal.description=JacksonHelper.getString(jp);
			else if ("latitude".equals(fieldName))			deal.latitude=JacksonHelper.getFloat(jp);
			else if ("longitude".equals(fieldName))			deal.longitude=JacksonHelper.getFloat(jp);
			else if ("phone_number".equals(fieldName))		deal.phoneNumber=JacksonHelper.getString(jp);
			else if ("trigger_radius".equals(fieldName))	deal.triggerRadius=JacksonHelper.getInt(jp);
			else if ("email".equals(fieldName))				deal.email=JacksonHelper.getString(jp);
			else if ("facebook_url".equals(fieldName))		deal.facebookUrl=JacksonHelper.getString(jp);
			else if ("address".equals(fieldName))			deal.address=JacksonHelper.getString(jp);
			else if ("url".equals(fieldName))				deal.url=JacksonHelper.getString(jp);
			else if ("twitter_name".equals(fieldName))		deal.twitterName=JacksonHelper.getString(jp);
			else if ("images".equals(fieldName))			deal.images=handleBarzImages(jp);
			else if ("videos".equals(fieldName))			deal.videos=handleBarzVideos(jp);
			else if ("audios".equals(fieldName))			deal.audios=handleBarzAudios(jp);
			else if ("tags".equals(fieldName))				deal.tags=JacksonHelper.getString(jp);
			else if ("related_deal_ids".equalsIgnoreCase(fieldName))		deal.linkedDeals=handleIntArray(jp);
			else if ("related_event_ids".equalsIgnoreCase(fieldName))		deal.linkedEvents=handleIntArray(jp);
			else if ("related_feature_ids".equalsIgnoreCase(fieldName))		deal.linkedFeatures=handleIntArray(jp);
			else if ("related_package_ids".equalsIgnoreCase(fieldName))		deal.linkedManifests=handleIntArray(jp);
			else if ("related_location_ids".equalsIgnoreCase(fieldName))	deal.linkedLocations=handleIntArray(jp);
			else if ("uuid".equalsIgnoreCase(fieldName))					deal.uuid=JacksonHelper.getString(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			deal.externalKey=JacksonHelper.getString(jp);
			else if ("occurrences".equalsIgnoreCase(fieldName))				deal.occurences=handleBarzOccurrences(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			deal.externalKey=JacksonHelper.getString(jp);
			else if ("expiration_date".equalsIgnoreCase(fieldName))			deal.expirationDate=JacksonHelper.getTimestamp(jp);
			else if ("coupon_reuse".equalsIgnoreCase(fieldName))			deal.couponReuse=JacksonHelper.getInt(jp,-1);
			else if ("subname".equalsIgnoreCase(fieldName))					deal.subName=JacksonHelper.getString(jp);
		}
		
		return deal;
	}
	
	
	/**
	 * Maps the same keys as handleDeal except coupon_reuse, and adds "cost", which is kept as a
	 * string.
	 */
	public static BarzEvent handleEvent(JsonParser jp) throws JsonParseException, IOException{
		BarzEvent event=BarzEvent.empty();
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName=jp.getCurrentName();
			jp.nextToken();
			if (fieldName==null){
				continue;
			}
			if ("id".equals(fieldName))						event.id=JacksonHelper.getInt(jp);
			else if ("name".equals(fieldName))				event.name=JacksonHelper.getString(jp);
			else if ("cost".equals(fieldName))				event.cost=JacksonHelper.getString(jp);
			else if ("description".equals(fieldName))		event.description=JacksonHelper.getString(jp);
			else if ("latitude".equals(fieldName))			event.latitude=JacksonHelper.getFloat(jp);
			else if ("longitude".equals(fieldName))			event.longitude=JacksonHelper.getFloat(jp);
			else if ("phone_number".equals(fieldName))		event.phoneNumber=JacksonHelper.getString(jp);
			else if ("trigger_radius".equals(fieldName))	event.triggerRadius=JacksonHelper.getInt(jp);
			else if ("email".equals(fieldName))				event.email=JacksonHelper.getString(jp);
			else if ("facebook_url".equals(fieldName))		event.facebookUrl=JacksonHelper.getString(jp);
			else if ("address".equals(fieldName))			event.address=JacksonHelper.getString(jp);
			else if ("url".equals(fieldName))				event.url=JacksonHelper.getString(jp);
			else if ("twitter_name".equals(fieldName))		event.twitterName=JacksonHelper.getString(jp);
			else if ("images".equals(fieldName))			event.images=handleBarzImages(jp);
			else if ("videos".equals(fieldName))			event.videos=handleBarzVideos(jp);
			else if ("audios".equals(fieldName))			event.audios=handleBarzAudios(jp);
			else if ("tags".equals(fieldName))				event.tags=JacksonHelper.getString(jp);
			else if ("related_deal_ids".equalsIgnoreCase(fieldName))		event.linkedDeals=handleIntArray(jp);
			else if ("related_event_ids".equalsIgnoreCase(fieldName))		event.linkedEvents=handleIntArray(jp);
			else if ("related_feature_ids".equalsIgnoreCase(fieldName))		event.linkedFeatures=handleIntArray(jp);
			else if ("related_package_ids".equalsIgnoreCase(fieldName))		event.linkedManifests=handleIntArray(jp);
			else if ("related_location_ids".equalsIgnoreCase(fieldName))	event.linkedLocations=handleIntArray(jp);
			else if ("uuid".equalsIgnoreCase(fieldName))					event.uuid=JacksonHelper.getString(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			event.externalKey=JacksonHelper.getString(jp);
			else if ("occurrences".equalsIgnoreCase(fieldName))				event.occurences=handleBarzOccurrences(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			event.externalKey=JacksonHelper.getString(jp);
			else if ("expiration_date".equalsIgnoreCase(fieldName))			event.expirationDate=JacksonHelper.getTimestamp(jp);
			else if ("subname".equalsIgnoreCase(fieldName))					event.subName=JacksonHelper.getString(jp);
		}
		
		return event;
	}
	
	
	/**
	 * Maps the same keys as handleDeal minus occurrences and coupon_reuse; a feature carries no
	 * schedule.
	 */
	public static BarzFeature handleFeature(JsonParser jp) throws JsonParseException, IOException{
		BarzFeature feature=BarzFeature.empty();
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName=jp.getCurrentName();
			jp.nextToken();
			if (fieldName==null){
				continue;
			}
			if ("id".equals(fieldName))						feature.id=JacksonHelper.getInt(jp);
			else if ("name".equals(fieldName))				feature.name=JacksonHelper.getString(jp);
			else if ("description".equals(fieldName))		feature.description=JacksonHelper.getString(jp);
			else if ("latitude".equals(fieldName))			feature.latitude=JacksonHelper.getFloat(jp);
			else if ("longitude".equals(fieldName))			feature.longitude=JacksonHelper.getFloat(jp);
			else if ("phone_number".equals(fieldName))		feature.phoneNumber=JacksonHelper.getString(jp);
			else if ("trigger_radius".equals(fieldName))	feature.triggerRadius=JacksonHelper.getInt(jp);
			else if ("email".equals(fieldName))				feature.email=JacksonHelper.getString(jp);
			else if ("facebook_url".equals(fieldName))		feature.facebookUrl=JacksonHelper.getString(jp);
			else if ("address".equals(fieldName))			feature.address=JacksonHelper.getString(jp);
			else if ("url".equals(fieldName))				feature.url=JacksonHelper.getString(jp);
			else if ("twitter_name".equals(fieldName))		feature.twitterName=JacksonHelper.getString(jp);
			else if ("images".equals(fieldName))			feature.images=handleBarzImages(jp);
			else if ("videos".equals(fieldName))			feature.videos=handleBarzVideos(jp);
			else if ("audios".equals(fieldName))			feature.audios=handleBarzAudios(jp);
			else if ("tags".equals(fieldName))				feature.tags=JacksonHelper.getString(jp);
			else if ("related_deal_ids".equalsIgnoreCase(fieldName))		feature.linkedDeals=handleIntArray(jp);
			else if ("related_event_ids".equalsIgnoreCase(fieldName))		feature.linkedEvents=handleIntArray(jp);
			else if ("related_feature_ids".equalsIgnoreCase(fieldName))		feature.linkedFeatures=handleIntArray(jp);
			else if ("related_package_ids".equalsIgnoreCase(fieldName))		feature.linkedManifests=handleIntArray(jp);
			else if ("related_location_ids".equalsIgnoreCase(fieldName))	feature.linkedLocations=handleIntArray(jp);
			else if ("uuid".equalsIgnoreCase(fieldName))					feature.uuid=JacksonHelper.getString(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			feature.externalKey=JacksonHelper.getString(jp);
			else if ("expiration_date".equalsIgnoreCase(fieldName))			feature.expirationDate=JacksonHelper.getTimestamp(jp);
			else if ("subname".equalsIgnoreCase(fieldName))					feature.subName=JacksonHelper.getString(jp);
		}
		
		return feature;
	}
	
	
	
	
	/**
	 * Handles a single location JSON object node (including parsing any children objects)
	 * @param jp
	 * @return Newly instantiated BarzLocation based on the parsed JSON node's fields
	 * @throws JsonParseException
	 * @throws IOException
	 */
	private static BarzLocation handleLocation(JsonParser jp) throws JsonParseException, IOException{
		// Differs from the other object readers only in reading "details_url" where they read
		// "url". The caller must already have moved the parser onto the location's own
		// START_OBJECT, not its wrapper.
		BarzLocation loc=BarzLocation.empty();
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName=jp.getCurrentName();
			jp.nextToken();
			if (fieldName==null){
				continue;
			}
			if ("id".equals(fieldName))						loc.id=JacksonHelper.getInt(jp);
			else if ("name".equals(fieldName))				loc.name=JacksonHelper.getString(jp);
			else if ("description".equals(fieldName))		loc.description=JacksonHelper.getString(jp);
			else if ("latitude".equals(fieldName))			loc.latitude=JacksonHelper.getFloat(jp);
			else if ("longitude".equals(fieldName))			loc.longitude=JacksonHelper.getFloat(jp);
			else if ("phone_number".equals(fieldName))		loc.phoneNumber=JacksonHelper.getString(jp);
			else if ("trigger_radius".equals(fieldName))	loc.triggerRadius=JacksonHelper.getInt(jp);
			else if ("email".equals(fieldName))				loc.email=JacksonHelper.getString(jp);
			else if ("facebook_url".equals(fieldName))		loc.facebookUrl=JacksonHelper.getString(jp);
			else if ("address".equals(fieldName))			loc.address=JacksonHelper.getString(jp);
			else if ("details_url".equals(fieldName))		loc.detailsUrl=JacksonHelper.getString(jp);
			else if ("twitter_name".equals(fieldName))		loc.twitterName=JacksonHelper.getString(jp);
			else if ("images".equals(fieldName))			loc.images=handleBarzImages(jp);
			else if ("videos".equals(fieldName))			loc.videos=handleBarzVideos(jp);
			else if ("audios".equals(fieldName))			loc.audios=handleBarzAudios(jp);
			else if ("tags".equals(fieldName))				loc.tags=JacksonHelper.getString(jp);
			else if ("related_deal_ids".equalsIgnoreCase(fieldName))		loc.linkedDeals=handleIntArray(jp);
			else if ("related_event_ids".equalsIgnoreCase(fieldName))		loc.linkedEvents=handleIntArray(jp);
			else if ("related_feature_ids".equalsIgnoreCase(fieldName))		loc.linkedFeatures=handleIntArray(jp);
			else if ("related_package_ids".equalsIgnoreCase(fieldName))		loc.linkedManifests=handleIntArray(jp);
			else if ("related_location_ids".equalsIgnoreCase(fieldName))	loc.linkedLocations=handleIntArray(jp);
			else if ("uuid".equalsIgnoreCase(fieldName))					loc.uuid=JacksonHelper.getString(jp);
			else if ("external_key".equalsIgnoreCase(fieldName))			loc.externalKey=JacksonHelper.getString(jp);
			else if ("expiration_date".equalsIgnoreCase(fieldName))			loc.expirationDate=JacksonHelper.getTimestamp(jp);
			else if ("subname".equalsIgnoreCase(fieldName))					loc.subName=JacksonHelper.getString(jp);
		}
		
		return loc;
	}
	
	
	
	// Collects the integer values of a JSON array into a comma-separated string
	private static String handleIntArray(JsonParser jp) throws JsonParseException, IOException {
		// Has no ensureCurrentToken check, so callers must have stepped onto the START_ARRAY; the
		// loop then runs until the matching END_ARRAY.
		StringBuilder array = new StringBuilder("");
		while(jp.nextToken() != JsonToken.END_ARRAY){
			// Only integer tokens are collected; strings, floats and other tokens in the array are
			// stepped over.
			if (jp.getCurrentToken()==JsonToken.VALUE_NUMBER_INT){
				int i=jp.getIntValue();
				array.append(i);
				array.append(',');
			}
		}
		String tos=array.toString();
		// Every number was followed by a comma, so the last character is dropped: [3,7] builds
		// "3,7," and returns "3,7".
		if (DataUtils.notEmpty(tos)){
			tos = tos.substring(0, tos.length()-1);
		}
		return tos;
	}
	
	
	
	
	/**
	 * Serializes the videos as a JSON array of {"video":{...}} objects
	 * @param vids
	 * @return
	 */
	public static String listToJsonVideos(List<BarzVideo> vids){
		// A null or empty list yields "[]". Two videos with URLs a and b yield
		// [{"video":{"video_url":"a"}},{"video":{"video_url":"b"}}], which is the wrapped shape
		// handleBarzVideos reads back.
		StringBuilder sb=new StringBuilder();
		sb.append('[');
		if (vids!=null && !vids.isEmpty()){
			int i=0;
			int size=vids.size();
			for(BarzVideo vid : vids){
				sb.append("{\"video\":{");
				sb.append("\"video_url\":\""+vid.videoUrl+"\"");
				sb.append("}}");
				
				// Separates elements by comparing the running index with size-1, so the last
				// element gets no trailing comma.
				if (i<size-1){
					sb.append(',');
				}
				i++;
			}
		}
		sb.append(']');
		String result = sb.toString();
		return result;
	}
	
	
	/**
	 * Serializes the audios as a JSON array of {"audio":{...}} objects
	 * @param auds
	 * @return
	 */
	public static String listToJsonAudios(List<BarzAudio> auds){
		// Builds the same layout as listToJsonVideos, using the "audio" wrapper and the audio_url
		// key; a null or empty list yields "[]".
		StringBuilder sb=new StringBuilder();
		sb.append('[');
		if (auds!=null && !auds.isEmpty()){
			int i=0;
			int size=auds.size();
			for(BarzAudio aud : auds){
				sb.append("{\"audio\":{");
				sb.append("\"audio_url\":\""+aud.audioUrl+"\"");
				sb.append("}}");
				
				if (i<size-1){
					sb.append(',');
				}
				i++;
			}
		}
		sb.append(']');
		String result = sb.toString();
		return result;
	}
	
	
	/**
	 * Serializes the images as a JSON array of {"image":{...}} objects, skipping empty URLs
	 * @param imgs
	 * @return
	 */
	public static String listToJsonImages(List<BarzImage> imgs){
		// Each image emits only its non-empty URLs, in the order splash, gallery, thumbnail. An
		// image with none still yields {"image":{}} and counts toward comma placement between
		// elements.
		StringBuilder sb=new StringBuilder();
		sb.append('[');
		if (imgs!=null && !imgs.isEmpty()){
			int i=0;
			int size=imgs.size();
			for(BarzImage img : imgs){
				sb.append("{\"image\":{");
				if (DataUtils.notEmpty(img.splashUrl)){
					sb.append("\"splash_url\":\""+img.splashUrl+"\"");
					// A comma follows splash_url only when a later key will be written. Splash "s"
					// with thumbnail "t" and no gallery gives
					// {"image":{"splash_url":"s","thumbnail_url":"t"}} with no dangling comma.
					if (DataUtils.anyIsNotEmpty(img.galleryUrl,img.thumbnailUrl)){
						sb.append(',');
					}
				}
				if (DataUtils.notEmpty(img.galleryUrl)){
					sb.append("\"gallery_url\":\""+img.galleryUrl+"\"");
					// thumbnail_url is always the last key, so gallery_url needs a comma only when
					// a thumbnail follows it.
					if (DataUtils.notEmpty(img.thumbnailUrl)){
						sb.append(',');
					}
				}
				if (DataUtils.notEmpty(img.thumbnailUrl)){
					sb.append("\"thumbnail_url\":\""+img.thumbnailUrl+"\"");
				}
				sb.append("}}");
				
				if (i<size-1){
					sb.append(',');
				}
				i++;
			}
		}
		sb.append(']');
		String result = sb.toString();
		return result;
	}

	/**
	 * Walks an array of {"image":{...}} wrappers and returns with the cursor on the array's
	 * END_ARRAY. The outer loop first meets each wrapper's START_OBJECT, which has no name, and on
	 * its next pass meets the "image" FIELD_NAME.
	 */
	private static List<BarzImage> handleBarzImages(JsonParser jp) throws JsonParseException, IOException{
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		StringBuilder sb= new StringBuilder("[");
		List<BarzImage> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			// Matches on the wrapper's FIELD_NAME token. Elements whose key is not "image" are
			// stepped over one token per pass until END_ARRAY.
			if ("image".equals(fieldName)){
				BarzImage bi=BarzImage.empty();
				// Each pass moves two tokens. The condition lands on a value named by its key, and
				// the trailing nextToken lands on the next key or the inner END_OBJECT, so the
				// loop ends on the wrapper's END_OBJECT. Trace for {"image":{"gallery_url":"g"}}:
				// inner START_OBJECT, step to the key, condition to "g" (read), step to the inner
				// END_OBJECT, condition to the wrapper's END_OBJECT. Values must be single scalar
				// tokens to keep this stride.
				while(jp.nextToken() != JsonToken.END_OBJECT){
					String fn=jp.getCurrentName();
					// The inner START_OBJECT also reports a name (Jackson gives it the enclosing
					// key, "image"). That is how the first pass steps onto the first key without
					// reading anything.
					if (fn!=null){
						if ("gallery_url".equals(fn)){
							bi.galleryUrl=JacksonHelper.getString(jp);
						} else if ("thumbnail_url".equals(fn)){
							bi.thumbnailUrl=JacksonHelper.getString(jp);
						} else if ("splash_url".equals(fn)){
							bi.splashUrl=JacksonHelper.getString(jp);
						}
						jp.nextToken();
					}
				}
				list.add(bi);
			}
		}
		sb.append("]");
		return list;
	}
	
	/**
	 * Occurrence arrays hold bare objects rather than wrappers, and any element that is not a
	 * START_OBJECT is passed over. Inside each object it uses the entity readers' name-then-value
	 * stride, keeping start_datetime and end_datetime as timestamps. Other keys are ignored.
	 */
	private static List<BarzOccurrence> handleBarzOccurrences(JsonParser jp) throws JsonParseException, IOException{
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		List<BarzOccurrence> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			if (jp.getCurrentToken()==JsonToken.START_OBJECT){
				BarzOccurrence occ=new BarzOccurrence();
				while(jp.nextToken() != JsonToken.END_OBJECT){
					String fieldName=jp.getCurrentName();
					jp.nextToken();
					if (fieldName==null){
						continue;
					}
					if ("start_datetime".equals(fieldName))				occ.startDateTime=JacksonHelper.getTimestamp(jp);
					else if ("end_datetime".equals(fieldName))			occ.endDateTime=JacksonHelper.getTimestamp(jp);
				}
				list.add(occ);
			}
		}
		
		return list;
	}
	
	/**
	 * Walks a video array with the same two-token stride as handleBarzImages, keyed on "video" and
	 * keeping only video_url; it ends on END_ARRAY.
	 */
	private static List<BarzVideo> handleBarzVideos(JsonParser jp) throws JsonParseException, IOException{
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		
		List<BarzVideo> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("video".equals(fieldName)){
				BarzVideo bi=BarzVideo.empty();
				while(jp.nextToken() != JsonToken.END_OBJECT){
					String fn=jp.getCurrentName();
					if (fn!=null){
						if ("video_url".equals(fn)){
							bi.videoUrl=JacksonHelper.getString(jp);
						}
						jp.nextToken();
					}
				}
				list.add(bi);
			}
		}
		
		return list;
	}
	
	/**
	 * Walks an audio array with the same two-token stride as handleBarzImages, keyed on "audio"
	 * and keeping only audio_url; it ends on END_ARRAY.
	 */
	private static List<BarzAudio> handleBarzAudios(JsonParser jp) throws JsonParseException, IOException{
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		
		List<BarzAudio> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("audio".equals(fieldName)){
				BarzAudio bi=BarzAudio.empty();
				while(jp.nextToken() != JsonToken.END_OBJECT){
					String fn=jp.getCurrentName();
					if (fn!=null){
						if ("audio_url".equals(fn)){
							bi.audioUrl=JacksonHelper.getString(jp);
						}
						jp.nextToken();
					}
				}
				list.add(bi);
			}
		}
		
		return list;
	}
	

	
	
	
	/**
	 * Dispatches on the data type to the matching single-object reader. Any other enum value
	 * returns null, and so does a stream whose wrapper key does not match the type.
	 */
	public static Interfaces.BarzPlace fromInputStream(InputStream is, RestStatic.BarzDataType target) throws JsonParseException, IOException {
		L.p("Fetching place from IS: " + target + ", " + is);
		switch (target) {
			case LOCATION:	return BarzHandler.handleSingleLocation(is);
			case EVENT:		return BarzHandler.handleSingleEvent(is);
			case DEAL:		return BarzHandler.handleSingleDeal(is);
			case FEATURE:	return BarzHandler.handleSingleFeature(is);
			case MANIFEST:	return BarzHandler.handleSingleManifest(is);
			default:		return null;
		}
	}
	
	
	/**
	 * Accepts a document shaped {"manifest":{...}}. Only the first key of the top-level object is
	 * checked, so if that key differs the result is null even when "manifest" appears later. A
	 * null stream also yields null.
	 */
	public static BarzManifest handleSingleManifest(InputStream stream) throws JsonParseException, IOException{
		BarzManifest manifest=null;
		if (stream!=null){
			JsonParser jp = new JsonFactory().createJsonParser(stream);
			if (jp != null) {
				jp.nextToken();
				JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
				jp.nextToken();	//move on to the wrapping field name
				String fieldName=jp.getCurrentName();
				if ("manifest".equals(fieldName)){
					// Steps from the "manifest" key onto the inner START_OBJECT, which
					// handleManifest requires to be current.
					jp.nextToken();
					manifest=BarzHandler.handleManifest(jp);
				}
			}
		}
		return manifest;
	}
	
	
	/**
	 * Same flow as handleSingleManifest with the "feature" wrapper key; it returns null when the
	 * first key differs or the stream is null.
	 */
	public static BarzFeature handleSingleFeature(InputStream stream) throws JsonParseException, IOException{
		BarzFeature feature=null;
		if (stream!=null){
			JsonParser jp = new JsonFactory().createJsonParser(stream);
			if (jp != null) {
				jp.nextToken();
				JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
				jp.nextToken();	//move on to the wrapping field name
				String fieldName=jp.getCurrentName();
				if ("feature".equals(fieldName)){
					jp.nextToken();
					feature=BarzHandler.handleFeature(jp);
				}
			}
		}
		return feature;
	}
	
	
	/**
	 * Same flow as handleSingleManifest with the "deal" wrapper key; it returns null when the
	 * first key differs or the stream is null.
	 */
	public static BarzDeal handleSingleDeal(InputStream stream) throws JsonParseException, IOException{
		BarzDeal deal=null;
		if (stream!=null){
			JsonParser jp = new JsonFactory().createJsonParser(stream);
			if (jp != null) {
				jp.nextToken();
				JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
				jp.nextToken();	//move on to the wrapping field name
				String fieldName=jp.getCurrentName();
				if ("deal".equals(fieldName)){
					jp.nextToken();
					deal=BarzHandler.handleDeal(jp);
				}
			}
		}
		return deal;
	}
	
	
	/**
	 * Same flow as handleSingleManifest with the "event" wrapper key; it returns null when the
	 * first key differs or the stream is null.
	 */
	public static BarzEvent handleSingleEvent(InputStream stream) throws JsonParseException, IOException{
		BarzEvent event=null;
		if (stream!=null){
			JsonParser jp = new JsonFactory().createJsonParser(stream);
			if (jp != null) {
				jp.nextToken();
				JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
				jp.nextToken();	//move on to the wrapping field name
				String fieldName=jp.getCurrentName();
				if ("event".equals(fieldName)){
					jp.nextToken();
					event=BarzHandler.handleEvent(jp);
				}
			}
		}
		return event;
	}
	
	
	/**
	 * Same flow as handleSingleManifest with the "location" wrapper key. It also logs when the
	 * parser could not be created, and then returns null.
	 */
	public static BarzLocation handleSingleLocation(InputStream stream) throws JsonParseException, IOException{
		BarzLocation location=null;
		if (stream!=null){
			JsonParser jp = new JsonFactory().createJsonParser(stream);
			if (jp == null){
				L.p("Couldn't create Parser...");
			}else{
				jp.nextToken();
				JacksonHelper.ensureCurrentToken(jp,JsonToken.START_OBJECT);
				jp.nextToken();	//move on to the wrapping field name
				String fieldName=jp.getCurrentName();
				if ("location".equals(fieldName)){
					jp.nextToken();
					location=BarzHandler.handleLocation(jp);
				}
			}
		}
		return location;
	}
	
	
	/**
	 * Reads an array of {"location":{...}} wrappers. In one pass the condition lands on a
	 * wrapper's START_OBJECT, which has no name, and the trailing step moves to the "location"
	 * key. In the next pass the condition lands on the inner START_OBJECT, which reports
	 * "location", so handleLocation reads it and stops on its END_OBJECT; the trailing step then
	 * reaches the wrapper's END_OBJECT.
	 */
	public static List<BarzLocation> handleLocations(JsonParser jp) throws JsonParseException, IOException {
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		List<BarzLocation> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("location".equals(fieldName)){
				BarzLocation loc=BarzHandler.handleLocation(jp);
				list.add(loc);
			}
			jp.nextToken(); //We have to move up n down whether it's a field name or start/end object...
		}
		return list;
	}
	
	
	/**
	 * Walks an array of {"event":{...}} wrappers the same way handleLocations walks location
	 * wrappers, handing each inner object to handleEvent.
	 */
	public static List<BarzEvent> handleEvents(JsonParser jp) throws JsonParseException, IOException {
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		List<BarzEvent> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("event".equals(fieldName)){
				BarzEvent loc=BarzHandler.handleEvent(jp);
				list.add(loc);
			}
			jp.nextToken(); //We have to move up n down whether it's a field name or start/end object...
		}
		return list;
	}
	
	
	/**
	 * Walks an array of {"feature":{...}} wrappers the same way handleLocations walks location
	 * wrappers, handing each inner object to handleFeature.
	 */
	public static List<BarzFeature> handleFeatures(JsonParser jp) throws JsonParseException, IOException {
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		List<BarzFeature> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("feature".equals(fieldName)){
				BarzFeature loc=BarzHandler.handleFeature(jp);
				list.add(loc);
			}
			jp.nextToken(); //We have to move up n down whether it's a field name or start/end object...
		}
		return list;
	}
	
	
	/**
	 * Walks an array of {"deal":{...}} wrappers the same way handleLocations walks location
	 * wrappers, handing each inner object to handleDeal.
	 */
	public static List<BarzDeal> handleDeals(JsonParser jp) throws JsonParseException, IOException {
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		List<BarzDeal> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("deal".equals(fieldName)){
				BarzDeal loc=BarzHandler.handleDeal(jp);
				list.add(loc);
			}
			jp.nextToken(); //We have to move up n down whether it's a field name or start/end object...
		}
		return list;
	}
	
	
	/**
	 * Walks an array of {"manifest":{...}} wrappers the same way handleLocations walks location
	 * wrappers, handing each inner object to handleManifest.
	 */
	public static List<BarzManifest> handleManifests(JsonParser jp) throws JsonParseException, IOException {
		JacksonHelper.ensureCurrentToken(jp,JsonToken.START_ARRAY);
		List<BarzManifest> list=J.newArrayList();
		while(jp.nextToken() != JsonToken.END_ARRAY){
			String fieldName=jp.getCurrentName();
			if ("manifest".equals(fieldName)){
				BarzManifest loc=BarzHandler.handleManifest(jp);
				list.add(loc);
			}
			jp.nextToken(); //We have to move up n down whether it's a field name or start/end object...
		}
		return list;
	}
	
}
