package com.belberix.days.theme;

import com.belberix.days.token.CloudDiskClient;

public final class EventHolder {
	public CloudDiskClient event;
	public EventHolder(String pThemeText){
		event=new CloudDiskClient(pThemeText);
	}
}
