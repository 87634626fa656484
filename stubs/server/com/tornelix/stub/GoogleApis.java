/*
 * Part of the stand-in for the company's ride service and Google's web APIs (see RideServiceStub).
 * Answers the Google web API calls the app makes (geocode by address and by coordinates, place
 * autocomplete, place details, directions) from the places listed in the data file, with the JSON
 * keys the app reads: status, results[].address_components[].types/long_name/short_name,
 * results[].geometry.location.lat/lng, predictions[].description/place_id, result.name/
 * formatted_address, routes[].legs[].distance.text and duration.text.
 */
package com.tornelix.stub;

import com.tornelix.stub.StubData.Place;

import java.util.List;
import java.util.Locale;
import java.util.Map;

class GoogleApis {

	private final StubData data;

	GoogleApis(StubData data) {
		this.data = data;
	}

	/** The JSON answer for a path under /maps/api/ and its query parameters. */
	synchronized String answer(String path, Map<String, String> q) {
		if (path.endsWith("/geocode/json")) return geocode(q);
		if (path.endsWith("/place/autocomplete/json")) return autocomplete(q.get("input"));
		if (path.endsWith("/place/details/json")) return details(q.get("placeid") != null ? q.get("placeid") : q.get("reference"));
		if (path.endsWith("/directions/json")) return directions(q.get("origin"), q.get("destination"));
		return null;
	}

	private String geocode(Map<String, String> q) {
		Place p = null;
		if (q.get("latlng") != null) {
			double[] c = coordinates(q.get("latlng"));
			if (c == null) return status("INVALID_REQUEST");
			p = data.nearestPlace(c[0], c[1]);
			if (p != null && StubData.miles(c[0], c[1], p.lat, p.lng) > 25) p = null;
		} else if (q.get("address") != null) {
			p = data.matchPlace(q.get("address"));
		} else {
			return status("INVALID_REQUEST");
		}
		if (p == null) return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		return "{\"results\":[" + place(p, false) + "],\"status\":\"OK\"}";
	}

	private String autocomplete(String input) {
		if (input == null) return status("INVALID_REQUEST");
		List<Place> found = data.completePlaces(input);
		if (found.isEmpty()) return "{\"predictions\":[],\"status\":\"ZERO_RESULTS\"}";
		StringBuilder sb = new StringBuilder("{\"predictions\":[");
		for (int i = 0; i < found.size() && i < 5; i++) {
			Place p = found.get(i);
			if (i > 0) sb.append(',');
			sb.append("{\"description\":").append(str(p.name + ", " + p.formatted()))
					.append(",\"place_id\":").append(str(p.id)).append("}");
		}
		return sb.append("],\"status\":\"OK\"}").toString();
	}

	private String details(String id) {
		if (id == null || id.isEmpty()) return status("INVALID_REQUEST");
		Place p = data.place(id);
		if (p == null) return status("NOT_FOUND");
		return "{\"result\":" + place(p, true) + ",\"status\":\"OK\"}";
	}

	/** Straight-line distance between the two ends, and the time it takes at the average speed. */
	private String directions(String origin, String destination) {
		if (origin == null || destination == null) return status("INVALID_REQUEST");
		double[] a = end(origin), b = end(destination);
		if (a == null || b == null) return "{\"routes\":[],\"status\":\"NOT_FOUND\"}";
		double miles = StubData.miles(a[0], a[1], b[0], b[1]);
		long seconds = Math.round(miles / data.settingNum("AverageSpeedMph", 20) * 3600);
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		String duration = minutes >= 60 ? (minutes / 60) + (minutes >= 120 ? " hours" : " hour")
				+ (minutes % 60 == 0 ? "" : " " + (minutes % 60) + " mins") : minutes + (minutes == 1 ? " min" : " mins");
		String leg = "{\"distance\":{\"text\":" + str(String.format(Locale.US, "%.1f mi", miles))
				+ "},\"duration\":{\"text\":" + str(duration) + "}}";
		return "{\"routes\":[{\"legs\":[" + leg + "]}],\"status\":\"OK\"}";
	}

	/** A directions end given as "lat,lng" or as an address. */
	private double[] end(String s) {
		double[] c = coordinates(s);
		if (c != null) return c;
		Place p = data.matchPlace(s);
		return p == null ? null : new double[]{p.lat, p.lng};
	}

	private static double[] coordinates(String s) {
		String[] parts = s.split(",");
		if (parts.length != 2) return null;
		try {
			return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String place(Place p, boolean withName) {
		StringBuilder sb = new StringBuilder("{\"address_components\":[");
		if (!p.number.isEmpty()) sb.append(component(p.number, p.number, "street_number")).append(',');
		sb.append(component(p.route, p.route, "route")).append(',')
				.append(component(p.locality, p.locality, "locality\",\"political")).append(',')
				.append(component(p.state, p.state, "administrative_area_level_1\",\"political")).append(',')
				.append(component("US".equals(p.country) ? "United States" : p.country, p.country, "country\",\"political")).append(',')
				.append(component(p.postal, p.postal, "postal_code")).append("],\"formatted_address\":").append(str(p.formatted()))
				.append(",\"geometry\":{\"location\":").append(latLng(p.lat, p.lng)).append("}");
		if (withName) sb.append(",\"name\":").append(str(p.name));
		return sb.append("}").toString();
	}

	private static String component(String longName, String shortName, String types) {
		return "{\"long_name\":" + str(longName) + ",\"short_name\":" + str(shortName) + ",\"types\":[\"" + types + "\"]}";
	}

	private static String latLng(double lat, double lng) {
		return "{\"lat\":" + lat + ",\"lng\":" + lng + "}";
	}

	private static String status(String s) {
		return "{\"status\":\"" + s + "\"}";
	}

	/** A JSON string literal. Non-ASCII characters are written as \\u escapes. */
	static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
