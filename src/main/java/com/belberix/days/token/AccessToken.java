/*
 * Holds a token that is parsed from a JSON string and stored as four strings, each empty by
 * default. access_token and expires_in are read with getString, while refresh_token and uid are
 * read with optString.
 */
package com.belberix.days.token;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken implements Serializable {
	String accessToken = "";
	String refreshToken = "";
	String expiresIn = "";
	private String uid = "";

	public AccessToken(String json) {
		// Input that has no "{" leaves every field empty and is never parsed.
		if (json == null || json.indexOf("{") < 0) {
			return;
		}
		// When getString finds a key missing, it throws before the later fields are assigned, and
		// the exception is only printed.
		try {
			JSONObject jsonObject = new JSONObject(json);
			accessToken = jsonObject.getString("access_token");
			expiresIn = jsonObject.getString("expires_in");
			refreshToken = jsonObject.optString("refresh_token");
			this.uid = jsonObject.optString("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
