/*
 * Reads a JSON array of integer values from a stream and returns the last one as an int, or -1
 * when the stream is null or the array is empty. The enum singleton's handleInputStream wraps
 * fromStream, printing the trace of a parse or I/O error and returning -1 in that case.
 */
package com.alnenor.droid.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

public enum RolloverTimeHandler implements InputStreamHandler {
	INSTANCE;

	@Override
	public Integer handleInputStream(InputStream ins) {
		int rollover = -1;

		try {
			rollover = fromStream(ins);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rollover;
	}

	public static int fromStream(InputStream inputStream)
			throws JsonParseException, IOException {
		int uid = -1;
		if (inputStream != null) {
			JsonFactory f = new JsonFactory();
			JsonParser jp = f.createJsonParser(inputStream);

			if (jp != null) {
				jp.nextToken();

				JacksonHelper.ensureCurrentToken(jp, JsonToken.START_ARRAY);

				// the last value in the array wins
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					String strValue = jp.getText();
					// Example: [3, 7, 12] parses each element's text in turn and returns 12.
					uid = Integer.parseInt(strValue);
				}
			}
		}

		return uid;
	}

}
