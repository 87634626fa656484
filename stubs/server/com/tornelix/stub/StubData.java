/*
 * Part of the stand-in for the company's ride service and Google's web APIs (see RideServiceStub).
 * Reads stubs/server/ride-service-data.txt (format described at the top of that file) and holds
 * the records the stand-in works with: the provider's fixed data and the mutable in-memory state
 * (users, sessions, saved locations, cards, rides).
 */
package com.tornelix.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds an in-memory data set from a pipe-separated text file, skipping blank and "#" lines. The
 * first field of each line picks the record kind, and anything unreadable is rethrown as an
 * IOException naming the path and line. Fixed records fill lists and maps, while users, sessions
 * and rides form mutable state, with users keyed by lower-case e-mail. Link, location and card
 * records look up an existing user, so each must come after the user lines it names. The lookup
 * methods, the great-circle mile distance and the word-based place matching serve the replies
 * built elsewhere.
 */
class StubData {

	/** Element names of a location, in the order the replies write them. */
	static final String[] LOCATION_FIELDS = {"LocationLabel", "LocationGeoType", "LandmarkName", "BuildingNumber",
			"StreetName", "RoomNumber", "AddressLine2", "AddressLine3", "AddressLine4", "City", "StateProvince",
			"PostalCode", "CountryCode", "AirportCode", "AirportName", "AirlineCode", "FlightNumber",
			"TrainStationName", "TrainNumber", "PhoneNumber", "MeetPointCode"};

	static class Loc {
		final Map<String, String> f = new LinkedHashMap<String, String>();
		double lat, lng; // 0,0 = unknown

		String get(String name) {
			String v = f.get(name);
			return v == null ? "" : v;
		}

		boolean hasCoord() {
			return lat != 0 || lng != 0;
		}
	}

	static class Place {
		String id, name, number, route, locality, state, country, postal;
		double lat, lng;

		String formatted() {
			String street = (number.isEmpty() ? "" : number + " ") + route;
			return (street.isEmpty() ? "" : street + ", ") + locality + ", " + state + " " + postal + ", "
					+ ("US".equals(country) ? "USA" : country);
		}

		String searchText() {
			return (name + " " + formatted()).toLowerCase(Locale.US);
		}
	}

	static class Vehicle {
		String no, type, driverNo, driverFirst, driverLast, driverPhone;
		double lat, lng;
	}

	static class Rate {
		String type, currency;
		double base, perMile, perHour, airportFee, taxPercent, gratuityPercent;
		int hourlyMinMinutes;
	}

	static class Airport {
		String code, name, city, state, countryName, countryCode;
		double lat, lng;
	}

	static class Card {
		int id, type, expMonth, expYear;
		String number = "", holder = "", cardType = "", postal = "";
		boolean isDefault;
	}

	static class User {
		String email, password, pin, deviceId = "", first, last, phone, devicePhone = "", profileId, bookerId;
		boolean canLoginWithoutPin;
		final Set<String> providers = new LinkedHashSet<String>();
		final List<Link> links = new ArrayList<Link>();
		final List<Loc> locations = new ArrayList<Loc>();
		final List<Card> cards = new ArrayList<Card>();
		int passwordResets;
	}

	static class Link {
		User user;
		int locationsAccessLevel, billingAccessLevel;
	}

	static class Session {
		String token;
		User user;
		boolean guest;
		LocalDateTime lastUsed;
	}

	static class Ride {
		User owner;
		String resNo, vehicleType, vehicleNo = "", cancellationNo = "";
		LocalDateTime pickupTime;
		Loc pickup, dropoff;
		final List<Loc> stops = new ArrayList<Loc>();
		final Map<String, String> d = new LinkedHashMap<String, String>(); // other request details by name
		final List<String[]> rideFields = new ArrayList<String[]>(); // {TagName, FieldValue, FieldKey}
		boolean cancelled;
		Quote quote;
		final List<String> receipts = new ArrayList<String>();
		final List<String[]> ratings = new ArrayList<String[]>(); // {sectionId, rowId, rating}

		String det(String name) {
			String v = d.get(name.toLowerCase(Locale.US));
			return v == null ? "" : v;
		}
	}

	static class Quote {
		boolean available;
		String currency = "USD";
		double flat, airportFee, taxes, gratuityPercent, gratuity, ratePerHour, total, miles;
		int hourlyMinimum, pricingMethod;
	}

	// ---- fixed data from the file ----
	final List<String[]> provider = new ArrayList<String[]>();
	final Map<String, String> settings = new LinkedHashMap<String, String>();
	final List<String[]> vehicleTypes = new ArrayList<String[]>();
	final List<String[]> paymentConfigs = new ArrayList<String[]>();
	String[] review;
	final List<String[]> reviewSections = new ArrayList<String[]>();
	final List<String[]> reviewRows = new ArrayList<String[]>();
	final List<Vehicle> vehicles = new ArrayList<Vehicle>();
	final Map<String, Rate> rates = new LinkedHashMap<String, Rate>();
	final List<Airport> airports = new ArrayList<Airport>();
	final List<String[]> airlines = new ArrayList<String[]>();
	final List<String[]> meetPoints = new ArrayList<String[]>();
	final List<String[]> rideFields = new ArrayList<String[]>();
	final List<String[]> pickLists = new ArrayList<String[]>();
	final List<Place> places = new ArrayList<Place>();
	final List<String[]> seedRides = new ArrayList<String[]>(); // booked by SoapService when it starts

	// ---- state ----
	final Map<String, User> users = new LinkedHashMap<String, User>(); // key: lower-case e-mail
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	final Map<String, Ride> rides = new LinkedHashMap<String, Ride>();
	int nextUserNo = 100, nextCardId = 1, nextResNo = 1001, nextCancelNo = 501;

	static StubData load(String path) throws IOException {
		StubData data = new StubData();
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			lineNo++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] p = line.split("\\|", -1);
			try {
				data.add(p);
			} catch (RuntimeException e) {
				throw new IOException(path + ":" + lineNo + ": cannot read '" + line + "' (" + e + ")");
			}
		}
		return data;
	}

	private void add(String[] p) {
		String kind = p[0];
		if (kind.equals("provider")) provider.add(new String[]{p[1], p[2]});
		else if (kind.equals("setting")) settings.put(p[1], p[2]);
		else if (kind.equals("vehicletype")) vehicleTypes.add(tail(p));
		else if (kind.equals("paymentconfig")) paymentConfigs.add(tail(p));
		else if (kind.equals("review")) review = tail(p);
		else if (kind.equals("reviewsection")) reviewSections.add(tail(p));
		else if (kind.equals("reviewrow")) reviewRows.add(tail(p));
		else if (kind.equals("airline")) airlines.add(tail(p));
		else if (kind.equals("meetpoint")) meetPoints.add(tail(p));
		else if (kind.equals("ridefield")) rideFields.add(tail(p));
		else if (kind.equals("picklist")) pickLists.add(tail(p));
		else if (kind.equals("ride")) seedRides.add(tail(p));
		else if (kind.equals("vehicle")) {
			Vehicle v = new Vehicle();
			v.no = p[1]; v.type = p[2]; v.lat = num(p[3]); v.lng = num(p[4]);
			v.driverNo = p[5]; v.driverFirst = p[6]; v.driverLast = p[7]; v.driverPhone = p[8];
			vehicles.add(v);
		} else if (kind.equals("rate")) {
			Rate r = new Rate();
			r.type = p[1]; r.currency = p[2]; r.base = num(p[3]); r.perMile = num(p[4]); r.perHour = num(p[5]);
			r.hourlyMinMinutes = Integer.parseInt(p[6]); r.airportFee = num(p[7]); r.taxPercent = num(p[8]);
			r.gratuityPercent = num(p[9]);
			rates.put(r.type, r);
		} else if (kind.equals("airport")) {
			Airport a = new Airport();
			a.code = p[1]; a.name = p[2]; a.city = p[3]; a.state = p[4]; a.countryName = p[5]; a.countryCode = p[6];
			a.lat = num(p[7]); a.lng = num(p[8]);
			airports.add(a);
		} else if (kind.equals("place")) {
			Place pl = new Place();
			pl.id = p[1]; pl.name = p[2]; pl.number = p[3]; pl.route = p[4]; pl.locality = p[5]; pl.state = p[6];
			pl.country = p[7]; pl.postal = p[8]; pl.lat = num(p[9]); pl.lng = num(p[10]);
			places.add(pl);
		} else if (kind.equals("user")) {
			User u = newUser(p[1], p[2], p[5], p[6], p[7]);
			if (!p[3].isEmpty()) u.pin = p[3];
			u.deviceId = p[4];
			for (String id : p[8].split(",")) if (!id.trim().isEmpty()) u.providers.add(id.trim());
			u.canLoginWithoutPin = Boolean.parseBoolean(p[9]);
		} else if (kind.equals("link")) {
			Link l = new Link();
			l.user = user(p[2]);
			l.locationsAccessLevel = Integer.parseInt(p[3]);
			l.billingAccessLevel = Integer.parseInt(p[4]);
			user(p[1]).links.add(l);
		} else if (kind.equals("location")) {
			Loc l = new Loc();
			String[] names = {"LocationLabel", "LocationGeoType", "LandmarkName", "BuildingNumber", "StreetName", "City",
					"StateProvince", "PostalCode", "CountryCode", "AirportCode", "AirportName", "PhoneNumber"};
			for (int i = 0; i < names.length; i++) l.f.put(names[i], p[2 + i]);
			l.lat = num(p[14]); l.lng = num(p[15]);
			user(p[1]).locations.add(l);
		} else if (kind.equals("card")) {
			Card c = new Card();
			c.id = nextCardId++; c.type = Integer.parseInt(p[2]); c.number = p[3]; c.holder = p[4];
			c.expMonth = Integer.parseInt(p[5]); c.expYear = Integer.parseInt(p[6]); c.cardType = p[7]; c.postal = p[8];
			c.isDefault = Boolean.parseBoolean(p[9]);
			user(p[1]).cards.add(c);
		} else throw new IllegalArgumentException("unknown record kind " + kind);
	}

	User newUser(String email, String password, String first, String last, String phone) {
		User u = new User();
		u.email = email; u.password = password; u.pin = password; u.first = first; u.last = last; u.phone = phone; u.devicePhone = phone;
		int no = nextUserNo++;
		u.profileId = "P" + no;
		u.bookerId = "B" + no;
		users.put(email.toLowerCase(Locale.US), u);
		return u;
	}

	User user(String email) {
		User u = email == null ? null : users.get(email.trim().toLowerCase(Locale.US));
		if (u == null) throw new IllegalArgumentException("unknown user " + email);
		return u;
	}

	User findUser(String email) {
		return email == null ? null : users.get(email.trim().toLowerCase(Locale.US));
	}

	User userByProfileId(String profileId) {
		for (User u : users.values()) if (u.profileId.equals(profileId)) return u;
		return null;
	}

	String provider(String name) {
		for (String[] kv : provider) if (kv[0].equals(name)) return kv[1];
		return "";
	}

	String setting(String name, String def) {
		String v = settings.get(name);
		return v == null ? def : v;
	}

	int providerInt(String name, int def) {
		try {
			return Integer.parseInt(provider(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	double settingNum(String name, double def) {
		try {
			return Double.parseDouble(setting(name, ""));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	Airport airport(String code) {
		for (Airport a : airports) if (a.code.equalsIgnoreCase(code)) return a;
		return null;
	}

	Vehicle vehicle(String no) {
		for (Vehicle v : vehicles) if (v.no.equalsIgnoreCase(no)) return v;
		return null;
	}

	Place place(String id) {
		for (Place p : places) if (p.id.equals(id)) return p;
		return null;
	}

	private static String[] tail(String[] p) {
		String[] t = new String[p.length - 1];
		System.arraycopy(p, 1, t, 0, t.length);
		return t;
	}

	private static double num(String s) {
		return s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
	}

	// ---- geography shared by the SOAP and Google answers ----

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double r = 3958.8;
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static List<String> words(String text) {
		List<String> w = new ArrayList<String>();
		for (String s : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) if (!s.isEmpty()) w.add(s);
		return w;
	}

	/**
	 * The place that best matches a typed address: the most words of the text found among the
	 * place's words, at least half of them. Null when nothing matches.
	 */
	Place matchPlace(String text) {
		List<String> q = words(text == null ? "" : text);
		if (q.isEmpty()) return null;
		Place best = null;
		int bestScore = 0;
		for (Place p : places) {
			List<String> pw = words(p.searchText());
			int score = 0;
			for (String w : q) if (pw.contains(w) || (w.equals("usa") && p.country.equals("US"))) score++;
			if (score > bestScore) {
				best = p;
				bestScore = score;
			}
		}
		return bestScore * 2 >= q.size() ? best : null;
	}

	/** Places whose words start with every word typed, in file order. */
	List<Place> completePlaces(String input) {
		List<Place> out = new ArrayList<Place>();
		List<String> q = words(input == null ? "" : input);
		if (q.isEmpty()) return out;
		for (Place p : places) {
			List<String> pw = words(p.searchText());
			boolean all = true;
			for (String w : q) {
				boolean found = false;
				for (String x : pw) if (x.startsWith(w)) found = true;
				all &= found;
			}
			if (all) out.add(p);
		}
		return out;
	}

	Place nearestPlace(double lat, double lng) {
		Place best = null;
		double bestD = Double.MAX_VALUE;
		for (Place p : places) {
			double d = miles(lat, lng, p.lat, p.lng);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}
}
