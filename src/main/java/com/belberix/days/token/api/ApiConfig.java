package com.belberix.days.token.api;

/**
 * Address of the cloud disk service, read once from a system property. Tests and local runs
 * point it at the stand-in server in stubs/. The default is a closed port on this machine, so a
 * run that sets nothing reaches no outside host and fails like a server that is down.
 */
public final class ApiConfig {

	public static final String API_SERVER = System.getProperty("days.cloud.api_server",
			"http://127.0.0.1:1");
}
