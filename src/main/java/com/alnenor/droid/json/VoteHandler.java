/*
 * Parses a JSON array of vote objects from a stream into BarzVote records holding cache id, entity
 * id, value and timestamp. The enum singleton's handleInputStream calls fromStream, copies its
 * result into a fresh list, and on a parse or I/O error prints the trace and returns that list
 * empty. fromStream advances to each object in the array and delegates to handleVote, which
 * consumes tokens up to the object's end and sets the matching fields on a record from
 * BarzVote.empty().
 */
package com.alnenor.droid.json;

import com.alnenor.droid.data.BarzVote;
import com.alnenor.droid.util.J;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public enum VoteHandler implements InputStreamHandler {
	INSTANCE;

	@Override
	public Object handleInputStream(InputStream inputStream) {
		// Created before the call so an exception still leaves an empty, non-null list to return.
		final List<BarzVote> list = J.newArrayList();
		try {
			final List<BarzVote> innerList = fromStream(inputStream);
			list.addAll(innerList);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return list;
	}

	public static List<BarzVote> fromStream(InputStream is)
			throws JsonParseException, IOException {

		final List<BarzVote> list = J.newArrayList();

		if (is != null) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(is);

			if (jp != null) {
				// initialize
				jp.nextToken();

				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// Scalar elements are passed over; only objects are handed to handleVote.
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						BarzVote userVote = handleVote(jp);
						if (userVote != null) {
							list.add(userVote);
						}
					}
				}
			}
		}

		return list;
	}

	private static BarzVote handleVote(JsonParser jp)
			throws JsonParseException, IOException {
		BarzVote vote = BarzVote.empty();

		// Each pass reads a field name, then the extra nextToken moves onto its value so the
		// JacksonHelper getters read that value; names not listed below are ignored.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jp.getCurrentName();
			jp.nextToken(); // get the value that follows the field name

			if (fieldName != null) {
				if ("vote_cache_id".equals(fieldName)) {
					vote.voteCacheId = JacksonHelper.getInt(jp);
				} else if ("entity_id".equals(fieldName)) {
					vote.entityId = JacksonHelper.getInt(jp);
				} else if ("value".equals(fieldName)) {
					vote.value = JacksonHelper.getInt(jp);
				} else if ("timestamp".equals(fieldName)) {
					vote.timeStamp = JacksonHelper.getLong(jp);
				}
			}
		}

		return vote;
	}
}
