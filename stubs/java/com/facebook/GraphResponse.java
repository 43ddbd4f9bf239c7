// Stand-in for the Facebook SDK's GraphResponse: here always a failed response with no body.
package com.facebook;

public class GraphResponse {
	private final FacebookException error;

	GraphResponse(FacebookException error) {
		this.error = error;
	}

	public FacebookException getError() {
		return error;
	}

	public String getRawResponse() {
		return null;
	}
}
