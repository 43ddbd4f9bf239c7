/*
 * Turns JSON from an InputStream into lists of BarzDrupalNode with Jackson's streaming parser,
 * token by token. getFreshNodes expects a root object and reads only the array under its first
 * "json" key. fromStream expects a root array and also records an update status through
 * BestOfUtils. Both hand each object element to handleNode, which maps known keys onto node data
 * keys and passes votes, loyalty codes and opening hours to helper methods. Each helper works on
 * the shared parser's current token and must leave it on the last token of the value it read, so
 * that the caller's next nextToken lands on the following field.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static methods and keeps no state between calls, since each public entry point
 * creates its own parser.
 */
public class NodeHandler {

	/**
	 * Returns an empty list when the stream is null, when no parser is created or when no "json"
	 * field appears; it sets no update status.
	 */
	public static List<BarzDrupalNode> getFreshNodes(InputStream is) throws JsonParseException, IOException {
		final List<BarzDrupalNode> freshNodes = J.newArrayList();
		if(is != null) {
			final JsonParser jp = new JsonFactory().createJsonParser(is); // will return JsonParser instance
			if(jp != null) {
				jp.nextToken(); // get initial START_OBJECT
				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_OBJECT);
				BarzDrupalNode node;
				while(true) {
					JsonToken token = jp.nextToken();
					// A null current token means the input ended before the closing brace, so the
					// loop also stops there instead of reading past the end.
					if(token == JsonToken.END_OBJECT || jp.getCurrentToken() == null) {
						break;
					}
					
					final String fieldName = jp.getCurrentName();
					// This skips past the field name to its value, and a value that is not the
					// "json" array is skipped whole.
					token = jp.nextToken();
					if(fieldName != null && "json".equals(fieldName)) {
						while(true) {
							// Reads array elements until END_ARRAY or end of input; scalar
							// elements match neither test and are passed over.
							token = jp.nextToken();
							if(token == JsonToken.END_ARRAY || jp.getCurrentToken() == null) {
								break;
							}
							// loop through the array of nodes
							if (token == JsonToken.START_OBJECT) {
								// handleNode starts on this START_OBJECT and returns on its
								// matching END_OBJECT, so the next nextToken reads the next
								// element.
								node = handleNode(jp);
								if(node != null){
									freshNodes.add(node);
								}
							}
						}
						// only the first "json" field is read
						return freshNodes;
					}
					// skipChildren moves from a START_OBJECT or START_ARRAY value to its matching
					// end token and does nothing on a scalar, so the next nextToken reads the
					// following field name.
					jp.skipChildren();
				}
			} else {
				if (L.debug) {
					L.p("Couldn't create JSON Parser @ NodeHandler.getFreshNodes");
				}
			}
		}
		return freshNodes;
	}
	
	/**
	 * Unlike getFreshNodes, this expects the root to be an array and reports the outcome through
	 * BestOfUtils: server error for a null stream, empty response when no parser is created or no
	 * node is read, and successfully updated otherwise.
	 */
	public static List<BarzDrupalNode> fromStream(InputStream is) throws JsonParseException, IOException {
		final List<BarzDrupalNode> nodes = J.newArrayList();
		if(is == null) {
			BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_server_error);
		} else {
			final JsonParser jp = new JsonFactory().createJsonParser(is); // will return JsonParser instance
			if(jp != null) {
				jp.nextToken(); // get initial START_ARRAY
				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);
				BarzDrupalNode node;
				while(true) {
					JsonToken token = jp.nextToken();
					if(token == JsonToken.END_ARRAY) {
						break;
					}
					// loop through the array of nodes
					if (token == JsonToken.START_OBJECT) {
						node = handleNode(jp);
						if(node != null){
							nodes.add(node);
						}
					}
				}
				
				if(nodes.size() == 0){
					BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_empty_response);
				} else {
					BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_successfully_updated);
				}
				
			} else {
				BestOfUtils.INSTANCE.setUptodataStatus(R.string.status_empty_response);
			}
		}
		return nodes;
	}
	
		
	/**
	 * Must be called with the parser on a node's START_OBJECT, and returns with it on the matching
	 * END_OBJECT. Each recognised key is stored under its data name, e.g. "nomination period
	 * start" becomes "nomination_start". Keys not listed are consumed and dropped, except
	 * author_name and author_uuid, which are read only when their value is a scalar.
	 */
	public static BarzDrupalNode handleNode(JsonParser jp) throws JsonParseException, IOException{
		final BarzDrupalNode node = BarzDrupalNode.empty();
		while(true) {
			final JsonToken nodeLoopToken = jp.nextToken();
			if(nodeLoopToken == JsonToken.END_OBJECT) {
				break;
			}
			final String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if (fieldName != null) {
				// Errors are caught per field, printed, and the loop goes on with the next token,
				// so the node built so far is still returned.
				try{
					if("node_title".equals(fieldName)) {
						// Title, subtitle, tags, address and the link type and URL fields pass
						// through DataUtils.handleDecodings before they are stored; the other
						// string fields are stored as read.
						node.setData("title", DataUtils.handleDecodings(JacksonHelper.getString(jp)));
						
					} else if("node_subtitle".equals(fieldName)){
						node.setData("subtitle", DataUtils.handleDecodings(JacksonHelper.getString(jp)));
						
					} else if("email".equals(fieldName)){
						node.setData("email", JacksonHelper.getString(jp));
						
					} else if("body".equals(fieldName)){
						node.setData("body", JacksonHelper.getString(jp));
						
					} else if("nid".equals(fieldName)){
						node.setData("nid", JacksonHelper.getInt(jp));
						
					} else if("nomination period start".equals(fieldName)){
						node.setData("nomination_start", JacksonHelper.dateFromString(jp));
						
					} else if("nomination period end".equals(fieldName)){
						node.setData("nomination_end", JacksonHelper.dateFromString(jp));
						
					}  else if("voting period start".equals(fieldName)){
						node.setData("voting_start", JacksonHelper.dateFromString(jp));
						
					} else if("voting period end".equals(fieldName)){
						node.setData("voting_end", JacksonHelper.dateFromString(jp));
						
					} else if("reporting period start".equals(fieldName)){
						node.setData("reporting_start", JacksonHelper.dateFromString(jp));
						
					} else if("reporting period end".equals(fieldName)){
						node.setData("reporting_end", JacksonHelper.dateFromString(jp));
						
					}  else if("image".equals(fieldName)){
						node.setData("image", JacksonHelper.getString(jp));
						
					} else if("tags".equals(fieldName)){
						String clean = DataUtils.handleDecodings(JacksonHelper.getString(jp));
						node.setData("tags", clean);
						
					} else if("type".equals(fieldName)){
						// Lower-cased with Locale.ENGLISH so the result does not depend on the
						// device locale, then all whitespace is removed, e.g. "Loyalty Card"
						// becomes "loyaltycard".
						node.setData("type", JacksonHelper.getString(jp).toLowerCase(Locale.ENGLISH).replaceAll("\\s", ""));
						
					} else if("address".equals(fieldName)){
						node.setData("address", DataUtils.handleDecodings(JacksonHelper.getString(jp)));
					
					} else if("campaign".equals(fieldName)){
						node.setData("campaign", JacksonHelper.getInt(jp));
						
					} else if("campaign category".equals(fieldName)){
						node.setData("campaign_category", JacksonHelper.getInt(jp));
						
					} else if("latitude".equals(fieldName)){
						node.setData("latitude", JacksonHelper.getFloat(jp));
						
					} else if("longitude".equals(fieldName)){
						node.setData("longitude", JacksonHelper.getFloat(jp));
						
					} else if("nominations".equals(fieldName)){
						node.setData("nominations", JacksonHelper.getString(jp));
						
					} else if("parent campaign category".equals(fieldName)){
						node.setData("parent_campaign_category", JacksonHelper.getInt(jp));
						
					} else if("phone".equals(fieldName)){
						node.setData("phone", JacksonHelper.getString(jp));
						
					} else if("secondary images".equals(fieldName)){
						node.setData("secondary_images", JacksonHelper.getString(jp));
						
					} else if("twitter id".equals(fieldName)){
						node.setData("twitter_id", JacksonHelper.getString(jp));
						
					} else if("url".equals(fieldName)){
						node.setData("url", JacksonHelper.getString(jp));
						
					} else if("sharing_url".equals(fieldName)){
						node.setData("sharing_url", JacksonHelper.getString(jp));
						
					} else if("audio".equals(fieldName)){
						node.setData("audio", JacksonHelper.getString(jp));
						
					} else if("video".equals(fieldName)){
						node.setData("video", JacksonHelper.getString(jp));
						
					} else if("node uuid".equals(fieldName)){
						node.setData("node_uuid", JacksonHelper.getString(jp));
						
					} else if("result".equals(fieldName)){
						node.setData("result", JacksonHelper.getInt(jp));
						
					} else if("clean body".equals(fieldName)){
						node.setData("clean_body", JacksonHelper.getString(jp));
						
					} else if("days between reuse".equals(fieldName)){
						node.setData("days_between_reuse", JacksonHelper.getInt(jp));
						
					} else if("price".equals(fieldName)){
						node.setData("price", JacksonHelper.getString(jp));
						
					} else if("time".equals(fieldName)){
						node.setData("time", JacksonHelper.getString(jp));
						
					} else if("trigger radius".equals(fieldName)){
						node.setData("trigger_radius", JacksonHelper.getInt(jp));
						
					} else if("link type".equals(fieldName)){
						node.setData("link_type", DataUtils.handleDecodings(JacksonHelper.getString(jp)));
						
					} else if("external url".equals(fieldName)){
						node.setData("external_url", DataUtils.handleDecodings(JacksonHelper.getString(jp)));
					
					} else if("internal url".equals(fieldName)){
						node.setData("internal_url", DataUtils.handleDecodings(JacksonHelper.getString(jp)));
					
					} else if("relationships".equals(fieldName)){
						node.setData("relationships", JacksonHelper.getString(jp));
						
					} else if("facebook page".equals(fieldName)){
						node.setData("facebook_page", JacksonHelper.getString(jp));
						
					} else if("nominee".equals(fieldName)){
						node.setData("nominee", JacksonHelper.getInt(jp));
						
					} else if("publish on".equals(fieldName)){
						node.setData("publish_on", JacksonHelper.dateFromString(jp));
						
					} else if("unpublish on".equals(fieldName)){
						node.setData("unpublish_on", JacksonHelper.dateFromString(jp));
						
						
					} else if("opening_hours".equals(fieldName)){
						// openingHoursToString consumes the whole object and leaves the parser on
						// its closing END_OBJECT; a value that is not an object is skipped, and
						// null is stored.
						node.setData("opening_hours", openingHoursToString(jp));

					} else if("has_opening_hours".equals(fieldName)){
						node.setData("has_opening_hours", JacksonHelper.getInt(jp));
						
					} else if("acronym".equals(fieldName)){
						node.setData("acronym", JacksonHelper.getString(jp));
						
					} else if("primary color".equals(fieldName)){
						node.setData("primary_color", JacksonHelper.getString(jp));
						
					} else if("secondary color".equals(fieldName)){
						node.setData("secondary_color", JacksonHelper.getString(jp));
						
					} else if("rank".equals(fieldName)){
						node.setData("rank", JacksonHelper.getString(jp));
											
					} else if("home overtime".equals(fieldName)){
						node.setData("home_overtime", JacksonHelper.getString(jp));
						
					} else if("home periods".equals(fieldName)){
						node.setData("home_periods", JacksonHelper.getString(jp));
						
					} else if("home score".equals(fieldName)){
						node.setData("home_score", JacksonHelper.getString(jp));
						
					} else if("home team".equals(fieldName)){
						node.setData("home_team", JacksonHelper.getInt(jp));
						
					} else if("visiting team".equals(fieldName)){
						node.setData("visiting_team", JacksonHelper.getInt(jp));
						
					} else if("visitor overtime".equals(fieldName)){
						node.setData("visitor_overtime", JacksonHelper.getString(jp));
						
					} else if("visitor periods".equals(fieldName)){
						node.setData("visitor_periods", JacksonHelper.getString(jp));
						
					} else if("visitor score".equals(fieldName)){
						node.setData("visitor_score", JacksonHelper.getString(jp));
						
					} else if("one time start".equals(fieldName)){
						node.setData("one_time_start", JacksonHelper.dateFromString(jp));
						
					} else if("one time end".equals(fieldName)){
						node.setData("one_time_end", JacksonHelper.dateFromString(jp));
						
					} else if("winner".equals(fieldName)){
						node.setData("winner", JacksonHelper.getString(jp));
						
					} else if("contents".equals(fieldName)){
						node.setData("contents", JacksonHelper.getString(jp));
						
					} else if("game type".equals(fieldName)){
						node.setData("game_type", JacksonHelper.getString(jp));
						
					} else if("votes".equals(fieldName)){
						// votes array
						handleVotes(jp, node.votes);
						L.p("Got %d votes for node: ", node.votes.size(), node.getTitle());
						
					
					} else if("loyalty_codes".equals(fieldName)) {
						// The array is stored as one flat string; see handleLoyaltyCodes for its
						// format.
						node.setData("loyalty_codes", handleLoyaltyCodes(jp));
					
					} else if("rules and regulations".equals(fieldName)) {
						node.setData("rules_and_regulations", JacksonHelper.getString(jp));
						
					} else if("passport access code".equals(fieldName)) {
						node.setData("passport_access_code", JacksonHelper.getString(jp));
						
					} else if("images".equals(fieldName)) {
						node.setData("images", JacksonHelper.getString(jp));
						
					} else if("parents".equals(fieldName)) {
						node.setData("parents", JacksonHelper.getString(jp));
						
					} else if("flat_cats".equals(fieldName)) {
						node.setData("flat_cats", JacksonHelper.getString(jp));
						
					} else if("sticky".equals(fieldName)) {
						node.setData("sticky", JacksonHelper.getBooleanInt(jp));
						
					} else if("incl suggested order".equals(fieldName)) {
						node.setData("include_suggested_order", JacksonHelper.getBooleanInt(jp));
						
					} else if("sort order".equals(fieldName)) {
						node.setData("sort_order", JacksonHelper.getString(jp));
						
						
					} else if("redemption instructions".equals(fieldName)) {
						node.setData("redemption_instructions", JacksonHelper.getString(jp));
						
					} else if("frequency".equals(fieldName)) {
						node.setData("frequency", JacksonHelper.getInt(jp));
						
					} else if("frequency per".equals(fieldName)) {
						node.setData("frequency_per", JacksonHelper.getString(jp));
						
					} else if("locations".equals(fieldName)) {
						node.setData("locations", JacksonHelper.getString(jp));
						
					} else if("required stamps".equals(fieldName)) {
						node.setData("required_stamps", JacksonHelper.getInt(jp));
						
					} else if("reward description".equals(fieldName)) {
						node.setData("reward_description", JacksonHelper.getString(jp));
						
					} else if("stamp image".equals(fieldName)) {
						node.setData("stamp_image", JacksonHelper.getString(jp));
						
					} else if("missing stamp image".equals(fieldName)) {
						node.setData("missing_stamp_image", JacksonHelper.getString(jp));
						
					} else {
						// The parser is now on the value. An unknown array or object has to be
						// consumed to its end, otherwise the outer loop would read its inner field
						// names as fields of this node.
						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							L.p("consuming array: " + fieldName);
							int loops = consumeUnknownArray(jp);
							L.p("consumed array [%s]. Consumed loops: %d. ", jp.getCurrentName(), loops);
													
						} else if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
							L.p("consuming unknown field: " + fieldName);
							consumeUnknownObject(jp);
						} else {
							// Unknown scalars need no skipping because the value token is already
							// current; only the two author keys are kept.
							if("author_name".equals(fieldName)){
								node.setData("author_name", JacksonHelper.getString(jp));
							} else if("author_uuid".equals(fieldName)){
								node.setData("author_uuid", JacksonHelper.getString(jp));
							}
						}
					}
				} catch(Exception e) {
					L.p("Error parsing JSON");
					e.printStackTrace();
				} 
			}
		}
		
		return node;
	}
	
	// ================================================================================
	
	public static void consumeUnknownObject(JsonParser jp) throws JsonParseException, IOException {
		// Called on a START_OBJECT, it walks field by field and leaves the parser on that object's
		// END_OBJECT. For {"a":1,"b":[2]}: at a, nextToken reaches 1 and nothing matches; at b,
		// nextToken reaches START_ARRAY and consumeUnknownArray runs to its END_ARRAY; the next
		// token is END_OBJECT.
		while(true) {
			JsonToken token = jp.nextToken();
			if(token == JsonToken.END_OBJECT) {
				break;
			} else {
				// The || short-circuits, so nextToken runs only when the current token is not
				// already START_ARRAY. That call moves from a field name onto its value, and a
				// scalar value is consumed by it alone.
				if(jp.getCurrentToken() == JsonToken.START_ARRAY || jp.nextToken() == JsonToken.START_ARRAY) {
					consumeUnknownArray(jp);
				} else if(jp.getCurrentToken() == JsonToken.START_OBJECT) {
					consumeUnknownObject(jp);
				}
			}
		}
	}
	
	/**
	 * Called on a START_ARRAY and returns on its END_ARRAY with the number of arrays consumed:
	 * itself, plus nested ones reached through elements or through fields of object elements.
	 * Arrays handled inside consumeUnknownObject are not counted. Example: [1,[2,[3]]] returns 3,
	 * since the innermost returns 1, the middle 1+1=2 and the outer 1+2.
	 */
	public static int consumeUnknownArray(JsonParser jp) throws JsonParseException, IOException {
		int loops = 1;
		while(true) {
			JsonToken token = jp.nextToken();
			if(token == JsonToken.END_ARRAY) {
				break;
			} else {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					// An object element is walked inline, in the same way as consumeUnknownObject,
					// but counts from nested arrays are added to loops.
					while(true) {
						token = jp.nextToken();
						if(token == JsonToken.END_OBJECT) {
							break;
						} else {
							if(jp.getCurrentToken() == JsonToken.START_ARRAY || jp.nextToken() == JsonToken.START_ARRAY) {
								loops += consumeUnknownArray(jp);
							} else if(jp.getCurrentToken() == JsonToken.START_OBJECT) {
								consumeUnknownObject(jp);
							}
						}
					}
				} else {
					if(jp.getCurrentToken() == JsonToken.START_ARRAY) {
						loops += consumeUnknownArray(jp);
					}
				}
			}
		}
		return loops;
	}
	
	// ================================================================================
	
	private static String handleLoyaltyCodes(JsonParser jp) throws JsonParseException, IOException{
		// Called on the "loyalty_codes" START_ARRAY; it ends on that array's END_ARRAY. Each
		// object is flattened into key=value pairs joined by &, and objects are separated by |,
		// e.g. [{"a":"1","b":"2"},{"c":"3"}] gives "a=1&b=2|c=3".
		final StringBuilder loyaltyCodes = new StringBuilder("");
		JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);
		while(true) {
			final JsonToken loyaltyc = jp.nextToken();
			if(loyaltyc == JsonToken.END_ARRAY) {
				break;
			}
			// loop through the array of loyalty codes
			if(loyaltyc == JsonToken.START_OBJECT){
				while(true) {
					final JsonToken singleofl = jp.nextToken();
					if(singleofl == JsonToken.END_OBJECT) {
						break;
					}
					final String codeFieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if (codeFieldName != null) {
						loyaltyCodes.append(codeFieldName + "=" + JacksonHelper.getString(jp) + "&");
					}
				}
				// remove the last & and add the |
				loyaltyCodes.deleteCharAt(loyaltyCodes.length()-1);
				loyaltyCodes.append("|");
			}
		}
		// An empty array leaves the builder empty, so an empty string is returned.
		if(loyaltyCodes.length() > 0){
			// remove the extra |
			loyaltyCodes.deleteCharAt(loyaltyCodes.length()-1);
		}
		return loyaltyCodes.toString();
	}

	// ================================================================================

	private static void removeTrailingComma(StringBuilder stringbuilder){
		// Drops at most one trailing comma, and logs the builder before and after.
		L.p("In removeTrailingComma: " + stringbuilder.toString());
		if(stringbuilder.length() > 0){
			if(stringbuilder.charAt(stringbuilder.length() -1) == ','){
				stringbuilder.setLength(stringbuilder.length() -1);				
			}
		}
		L.p("In removeTrailingComma: " + stringbuilder.toString());
	}
	
	// Rebuilds the opening hours object as a JSON-like string
	private static String openingHoursToString (JsonParser jp) throws IOException {
		// Starts with a space so the last-character checks below always have a character to read;
		// the space stays at the front of the result. For example, {"mon":[{"open":"9"}]} gives "
		// {"mon":[{"open":9}]}", because scalars are written through getText without quotes.
		final StringBuilder sb = new StringBuilder(" ");
		// Depth of open objects; the loop ends when it drops back to zero.
		int openedObjects = 0;
	
		// Only an object value is rebuilt; any other value is skipped and null is returned.
		if(jp.getCurrentToken() == JsonToken.START_OBJECT){
			while (true) {	
				final JsonToken token = jp.getCurrentToken();
				L.p(token.toString());
				// This branch sees arrays that are elements of another array. An array that is a
				// field value is written by the getText call below as "[," and that comma is
				// removed by the next bracket branch.
				if (token == JsonToken.START_ARRAY) {
					removeTrailingComma(sb);
					// Adds a comma between this array and a sibling array just closed.
					if(sb.substring(sb.length() -1).equals(JsonToken.END_ARRAY.asString())){
						sb.append(",");
					}					
					sb.append("[");

				} else if (token == JsonToken.END_ARRAY){
					removeTrailingComma(sb);
					sb.append("]");
					
				} else if (token == JsonToken.START_OBJECT){
					openedObjects ++;
					removeTrailingComma(sb);
					// Adds a comma between this object and a sibling object just closed, as in
					// [{...},{...}].
					if(sb.substring(sb.length() -1).equals(JsonToken.END_OBJECT.asString())){
						sb.append(",");
					}
					sb.append("{");
					
				} else if (token == JsonToken.END_OBJECT){
					removeTrailingComma(sb);
					sb.append("}");
					openedObjects --;
					// Depth zero means the opening hours object itself has closed; the parser
					// stays on that END_OBJECT, as handleNode expects.
					if(openedObjects == 0){
						break;
					}
				} else if (token == JsonToken.FIELD_NAME){
					// A field that follows a closed array or object needs a comma, since the
					// closing branches write none; scalar values already end with one.
					if(sb.substring(sb.length() -1).equals(JsonToken.END_ARRAY.asString()) || sb.substring(sb.length() -1).equals(JsonToken.END_OBJECT.asString())){
						sb.append(",");
					}
					sb.append("\"" + jp.getCurrentName() + "\":");
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if(jp.getCurrentToken() == JsonToken.START_OBJECT){
						// continue skips the nextToken at the bottom of the loop, so the
						// START_OBJECT just reached is handled by the next pass.
						continue;
					}
					sb.append(jp.getText() + ",");
				}
				L.p(sb.toString());
				jp.nextToken(); // move to the next field, start array or start object
			}
			return sb.toString();
		}
		jp.skipChildren();
		return null;
	}
	
	// ================================================================================
		
	private static void handleVotes(JsonParser jp, Map<Integer, Integer> map) throws JsonParseException, IOException{
		// Called on the "votes" START_ARRAY. Each object's category_id and number_of_votes become
		// one map entry, e.g. {"category_id":4,"number_of_votes":10} puts 4 -> 10. A later entry
		// for the same category replaces the earlier one.
		JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);
		while(true) {
			final JsonToken votesLoopToken = jp.nextToken();
			if(votesLoopToken == JsonToken.END_ARRAY) {
				break;
			}
			// loop through the array of votes
			if(votesLoopToken == JsonToken.START_OBJECT){
				int cat_id = -1;
				int votes = -1; // use -1 as default value to check both "cat_id" and "number_of_votes" had initialized
				while(true) {
					final JsonToken singleofl = jp.nextToken();
					if(singleofl == JsonToken.END_OBJECT) {
						break;
					}
					final String codeFieldName = jp.getCurrentName();
					jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
					if (codeFieldName != null) {
						if("category_id".equals(codeFieldName)){
							cat_id = JacksonHelper.getInt(jp);
						} else if ("number_of_votes".equals(codeFieldName)) {
							votes = JacksonHelper.getInt(jp);
						}
					}
				}
				// if vote data is incorrect, don't put into map
				if( (cat_id > -1) && (votes > -1) ){
					map.put(cat_id, votes);
				}
			}
		}
	}
	
}
