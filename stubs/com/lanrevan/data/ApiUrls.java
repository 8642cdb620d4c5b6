// Stand-in for the Lanrevan payment SDK's ApiUrls: the server's address comes from the system
// property lanrevan.api (default http://127.0.0.1:8400).
package com.lanrevan.data;

public class ApiUrls {
	public static String server() {
		return System.getProperty("lanrevan.api", "http://127.0.0.1:8400");
	}

	public static String getUrl(String lan) {
		return server() + "/api/channel?lan=" + lan;
	}
}
