// Stand-in for the Facebook SDK's LoginResult: never produced, since a login is never granted here.
package com.facebook.login;

public class LoginResult {
	private LoginResult() {
	}
}
