/*
 * Builds lists of BarzNomination from JSON arrays, either from a whole string with org.json or
 * from an InputStream with Jackson's streaming parser. fromStream hands each object element to
 * handleNomination, which fills the nid, campaign, campaign category and nominee fields from the
 * parser it shares with the caller.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.data.BarzNomination;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NominationHandler {

	/**
	 * Returns one BarzNomination.empty() per array element. A blank string gives an empty list. A
	 * JSONException, from parsing or from an element that is not an object, is printed, and the
	 * entries added before it are returned.
	 */
	public static List<BarzNomination> fromString(String stream) {
		final List<BarzNomination> nominations = J.newArrayList();
		if (!DataUtils.isEmpty(stream)) {
			try {
				JSONArray nominationArray = new JSONArray(stream);
				int arrayLenght = nominationArray.length();
				for (int i=0; i<arrayLenght; i++) {
					nominationArray.getJSONObject(i);
					BarzNomination n = BarzNomination.empty();
					nominations.add(n);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return nominations;
	}	
	
	/**
	 * A null stream gives an empty list. The root must be an array, and scalar elements add
	 * nothing.
	 */
	public static List<BarzNomination> fromStream(InputStream is) throws JsonParseException, IOException {
		final List<BarzNomination> nominations = J.newArrayList();
		if(is != null) {
			final JsonParser jp = new JsonFactory().createJsonParser(is); // will return JsonParser instance
			if(jp != null) {
				jp.nextToken(); // get initial START_ARRAY
				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);
				BarzNomination n;
				while(true) {
					final JsonToken token = jp.nextToken();
					if(token == JsonToken.END_ARRAY) {
						break;
					}
					// loop through the array of nodes
					if (token == JsonToken.START_OBJECT) {
						n = handleNomination(jp);
						if(n != null){
							nominations.add(n);
						}
					}
				}
			}
		}
		return nominations;
	}	
	
	/**
	 * Call on a START_OBJECT. Only these four scalar keys are read; any nested array or object
	 * under another key is skipped.
	 */
	private static BarzNomination handleNomination(JsonParser jp) throws JsonParseException, IOException{
		final BarzNomination nomination = BarzNomination.empty();
		while(true) {
			final JsonToken nodeLoopToken = jp.nextToken();
			if(nodeLoopToken == JsonToken.END_OBJECT) {
				break;
			}
			final String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if (fieldName != null) {
				if("nid".equals(fieldName)){
					nomination.nid = JacksonHelper.getInt(jp);
				} else if ("campaign".equals(fieldName)) {
					nomination.campaign = JacksonHelper.getInt(jp);
				} else if ("campaign category".equals(fieldName)) {
					nomination.campaignCategory = JacksonHelper.getInt(jp);
				} else if("nominee".equals(fieldName)){
					nomination.nominee = JacksonHelper.getInt(jp);
				} else {
					// skipChildren moves past a nested value to its closing token and leaves a
					// scalar as is, so the next nextToken reads the following field.
					jp.skipChildren();
				}
			}
		}
		return nomination;
	}

}
