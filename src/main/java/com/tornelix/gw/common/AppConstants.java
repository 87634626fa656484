package com.tornelix.gw.common;

/**
 * Values shared across the app. The two addresses point the app at the ride service (by default the
 * test server on this machine) and at the base of Google's web APIs (by default Google, over https);
 * they are not final, so a test or a start script can point them elsewhere before the first call.
 */
public class AppConstants {

	/** Where the SOAP 1.2 envelopes of RideApiClient are posted. */
	public static String RIDE_SERVICE_URL = "http://127.0.0.1:8089/RideService.asmx";

	/** Scheme and host (no trailing slash) put in front of every "/maps/api/..." path. */
	public static String GOOGLE_API_BASE = "https://maps.googleapis.com";

	/**
	 * Google Places key. Filled from the provider's GooglePlacesApiKey by ResponseParser; empty
	 * until then.
	 */
	public static String apiKey = "";

	/** 1-based number of the stop being edited, shared between the booking screens. */
	public static int defaultIndex = 0;
}
