/*
 * Parses a JSON object from a stream to pull out either the integer "uid" field or the string
 * "author_uuid" field. Both static readers walk the object's field names, step onto each name's
 * value, and keep the text of the matching field, so a repeated field keeps its last value.
 * handleInputStream uses the uid reader and returns -1 on a parse, I/O or number format error, or
 * when the field is absent. The first token is handed to JacksonHelper.ensureCurrentToken with
 * START_OBJECT before the loop starts.
 */
package com.alnenor.droid.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

public enum UserRegistrationHandler implements InputStreamHandler {
	INSTANCE;

	@Override
	public Integer handleInputStream(InputStream ins) {
		int uid = -1;

		try {
			uid = fromStream(ins);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return uid;
	}

	public static String fromStreamUuid(InputStream inputStream)
			throws JsonParseException, IOException {
		// Returned unchanged when the stream is null or no author_uuid field appears.
		String uuid = "";
		if (inputStream != null) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(inputStream);

			if (jp != null) {
				jp.nextToken();

				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_OBJECT);

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String fieldName = jp.getCurrentName();
					jp.nextToken(); //get the value that follows the field name

					if (fieldName != null) {
						if ("author_uuid".equals(fieldName)) {
							uuid = jp.getText();
						}
					}
				}
			}
		}

		return uuid;
	}
	
	/**
	 * A "uid" value that is not an integer string makes parseInt throw an unchecked exception, which
	 * handleInputStream turns into -1. Example: {"uid":"42"} returns 42.
	 */
	public static int fromStream(InputStream inputStream)
			throws JsonParseException, IOException {
		// Stays -1 when the stream is null or the object has no uid field.
		int uid = -1;
		if (inputStream != null) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(inputStream);

			if (jp != null) {
				jp.nextToken();

				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_OBJECT);

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					final String fieldName = jp.getCurrentName();
					jp.nextToken(); //get the value that follows the field name

					if (fieldName != null) {
						if ("uid".equals(fieldName)) {
							String val = jp.getText();
							uid = Integer.parseInt(val);
						}
					}
				}
			}
		}

		return uid;
	}
}
