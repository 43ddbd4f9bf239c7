/*
 * Turns a JSON array of vote objects from a stream into a list of BarzUserVote records. fromStream
 * walks the array and hands each object start to handleUserVote, which reads fields up to the
 * object's end and copies recognized names into a record from BarzUserVote.empty(); other names
 * are ignored. Parse and I/O exceptions are not caught here and reach the caller.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.data.BarzUserVote;
import com.alnenor.droid.util.J;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UserVoteHandler {
	public static List<BarzUserVote> fromStream(InputStream is)
			throws JsonParseException, IOException {

		// A null stream yields this empty list.
		final List<BarzUserVote> list = J.newArrayList();

		if (is != null) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(is);

			if (jp != null) {
				// initialize
				jp.nextToken();

				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// Scalar elements of the array are passed over; only objects become votes.
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						BarzUserVote userVote = handleUserVote(jp);
						if (userVote != null) {
							list.add(userVote);
						}
					}
				}
			}
		}

		return list;
	}

	private static BarzUserVote handleUserVote(JsonParser jp)
			throws JsonParseException, IOException {
		BarzUserVote userVote = BarzUserVote.empty();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken(); // get the value that follows the field name

			if (fieldName != null) {
				if ("vote_id".equals(fieldName)) {
					userVote.voteId = JacksonHelper.getInt(jp);
				} else if ("entity_id".equals(fieldName)) {
					userVote.entityId = JacksonHelper.getInt(jp);
				} else if ("value".equals(fieldName)) {
					userVote.value = JacksonHelper.getInt(jp);
				} else if ("uid".equals(fieldName)) {
					// Here uid is kept as a string, unlike the integer uid read by
					// UserRegistrationHandler.
					userVote.userId = JacksonHelper.getString(jp);
				} else if ("timestamp".equals(fieldName)) {
					userVote.timeStamp = JacksonHelper.getLong(jp);
				} else if ("tag".equals(fieldName)) {
					userVote.tag = JacksonHelper.getString(jp);
				}
			}
		}

		return userVote;
	}
}
