/*
 * Holds the build's fixed server settings as compile-time constants: the server name, basic-auth
 * credentials and the base addresses for requests, resources and uploads, with and without the
 * CDN.
 */
package com.evnovio.android.free;

public class Environment {
	public static final String BLENDED_SERVER = "prod";

	public static final String BASIC_AUTH_USERNAME = "YOUR_BASIC_AUTH_USERNAME";
	public static final String BASIC_AUTH_PASSWORD = "YOUR_BASIC_AUTH_PASSWORD";

	// Conection
	public static final String BASE_URL = "https://app.example/";
	public static final String BASE_CDN_URL = "https://app.example/resources/";
	public static final String BASE_UPLOADS_NO_CDN_URL = "https://uploads-origin.example/uploads/prod/";
	public static final String BASE_UPLOADS_URL = "https://uploads-cdn.example/uploads/prod/";
}
