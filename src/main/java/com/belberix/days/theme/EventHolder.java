/*
 * Holds a CloudDiskClient built from the given access token in a public field.
 */
package com.belberix.days.theme;

import com.belberix.days.token.CloudDiskClient;

public final class EventHolder {
	public CloudDiskClient client;
	public EventHolder(String accessToken){
		client=new CloudDiskClient(accessToken);
	}
}
