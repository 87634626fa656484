/*
 * Part of the stand-in for the company's ride service and Google's web APIs (see RideServiceStub).
 * Answers the SOAP 1.2 operations of the TorneLix.iRideServer namespace that the app sends: it
 * reads the operation element of the request, works on the in-memory state in StubData and writes
 * the reply the way the app's ResponseParser reads it (unprefixed result elements, no whitespace
 * between tags, dates yyyy-MM-dd'T'HH:mm:ss, booleans true/false).
 */
package com.tornelix.stub;

import com.tornelix.stub.StubData.Airport;
import com.tornelix.stub.StubData.Card;
import com.tornelix.stub.StubData.Link;
import com.tornelix.stub.StubData.Loc;
import com.tornelix.stub.StubData.Quote;
import com.tornelix.stub.StubData.Rate;
import com.tornelix.stub.StubData.Ride;
import com.tornelix.stub.StubData.Session;
import com.tornelix.stub.StubData.User;
import com.tornelix.stub.StubData.Vehicle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

class SoapService {

	/**
	 * Result codes the app reads (util/ErrorMessages and LoginFragment's callbacks). -300, -301,
	 * -302 and -608 are this stand-in's own and always come with a ResultDescription text.
	 */
	static final int OK = 999, EMAIL_REGISTERED = -1, DUPLICATE_LABEL = -2, RATE_NOT_AVAILABLE = -100,
			NOT_FOUND = -300, NOT_ALLOWED = -301, LIMIT_REACHED = -302, BAD_SESSION = -400, SERVER_ERROR = -500,
			BAD_LOGIN = -600, BAD_EMAIL = -602, BLANK_NAME = -603, WEAK_PASSWORD = -604, BAD_EXP_MONTH = -605,
			BAD_EXP_YEAR = -606, BAD_CARD_NUMBER = -608, DEVICE_NOT_REGISTERED = -700, OLD_CLIENT = -801,
			NO_PROFILE = -1100, WRONG_PROVIDER = -1102;

	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/** An error answer: the code, and the text for ResultDescription ("" lets the app use its own). */
	static class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private final StubData data;

	SoapService(StubData data) {
		this.data = data;
		for (String[] s : data.seedRides) { // earlier rides of the data file, so the past list has some
			Ride r = new Ride();
			r.owner = data.user(s[0]);
			r.resNo = "R" + data.nextResNo++;
			r.pickupTime = LocalDate.now().plusDays(Integer.parseInt(s[1])).atTime(LocalTime.parse(s[2]));
			r.vehicleType = s[3];
			r.pickup = seedLocation(s[4]);
			r.dropoff = seedLocation(s[5]);
			r.d.put("numberofpassengers", s[6]);
			r.d.put("paymentmethod", "1");
			for (Card c : r.owner.cards) if (c.isDefault) seedCard(r, c); // paid with the owner's default card
			r.cancelled = Boolean.parseBoolean(s[7]);
			if (r.cancelled) r.cancellationNo = "CXL" + data.nextCancelNo++;
			r.vehicleNo = assignVehicle(r, "");
			r.quote = quote(r.vehicleType, r.pickup, r.stops, r.dropoff, false, 0);
			data.rides.put(r.resNo, r);
		}
	}

	/** Card type names in the order of the app's type codes (1 American Express ... 5 Discover). */
	private static final List<String> CARD_TYPES = Arrays.asList("AmericanExpress", "MasterCard", "Visa", "Diners", "Discover");

	private static void seedCard(Ride r, Card c) {
		r.d.put("creditcardno", c.number);
		r.d.put("creditcardholdername", c.holder);
		r.d.put("creditcardexpmonth", String.valueOf(c.expMonth));
		r.d.put("creditcardexpyear", String.valueOf(c.expYear));
		r.d.put("creditcardtype", String.valueOf(CARD_TYPES.indexOf(c.cardType) + 1));
		r.d.put("creditcardpostalcode", c.postal);
	}

	/** A location from an airport code or a place id of the data file. */
	private Loc seedLocation(String id) {
		Loc l = new Loc();
		Airport a = data.airport(id);
		StubData.Place p = data.place(id);
		if (a != null) {
			l.f.put("LocationGeoType", "1");
			l.f.put("AirportCode", a.code);
			l.f.put("AirportName", a.name);
			l.f.put("City", a.city);
			l.f.put("StateProvince", a.state);
			l.f.put("CountryCode", a.countryCode);
		} else if (p != null) {
			l.f.put("LandmarkName", p.name);
			l.f.put("BuildingNumber", p.number);
			l.f.put("StreetName", p.route);
			l.f.put("City", p.locality);
			l.f.put("StateProvince", p.state);
			l.f.put("PostalCode", p.postal);
			l.f.put("CountryCode", p.country);
		} else throw new IllegalArgumentException("no airport or place " + id + " in the data file");
		resolve(l);
		return l;
	}

	// ------------------------------------------------------------------ dispatch

	/** Returns the whole reply envelope for one request envelope. */
	synchronized String handle(String requestXml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// a parser without this switch (Android's, inside a Robolectric test) just keeps its default
		}
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)));
		Element body = find(doc.getDocumentElement(), "Body");
		Element op = body == null ? null : firstChild(body);
		if (op == null) throw new IllegalArgumentException("no operation element in the SOAP body");
		String name = local(op);
		X x = new X();
		int code = OK;
		String text = "OK";
		try {
			operation(name, op, x);
		} catch (Fault e) {
			code = e.code;
			text = e.getMessage();
			x = new X();
			if (code == RATE_NOT_AVAILABLE) x.el("rateNotAvailableMessage", data.setting("RateNotAvailableMessage", ""));
		} catch (RuntimeException e) { // a request this stand-in cannot handle: the app's "server internal error"
			e.printStackTrace();
			code = SERVER_ERROR;
			text = "Server internal error: " + e;
			x = new X();
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + name + "Response xmlns=\"TorneLix.iRideServer\"><" + name + "Result>"
				+ "<ResultCode>" + code + "</ResultCode><ResultDescription>" + esc(text) + "</ResultDescription>"
				+ x + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>";
	}

	private void operation(String name, Element op, X x) {
		if (name.equals("GetRegistrationRequirements")) registrationRequirements(op, x);
		else if (name.equals("UserLoginWithEmailAddressCheckProfile2")) loginWithEmail(op, x, false);
		else if (name.equals("UserLoginWithEmailAddressProfileChoice")) loginWithEmail(op, x, true);
		else if (name.equals("UserLoginWithDeviceIdCheckProfile2")) loginWithDevice(op, x, false);
		else if (name.equals("UserLoginWithDeviceIdProfileChoice")) loginWithDevice(op, x, true);
		else if (name.equals("UserLoginAsNewUserCheckProfile2")) loginAsNewUser(op, x, false);
		else if (name.equals("UserLoginAsNewUserProfileChoice")) loginAsNewUser(op, x, true);
		else if (name.equals("ResetUserPassword")) resetPassword(op);
		else {
			// every other operation works for the user of a valid session
			Session s = session(op);
			User u = s.user;
			if (name.equals("UserLogout")) data.sessions.remove(s.token);
			else if (name.equals("GetSessionProviderInfoForToken")) providerInfo(x);
			else if (name.equals("GetUserInfo2")) userInfo(u, x);
			else if (name.equals("UpdateUserInfo2")) updateUserInfo(u, op);
			else if (name.equals("UpdateUserPassword2")) updatePassword(u, op);
			else if (name.equals("GetUserRideFieldPickList2")) pickList(op, x);
			else if (name.equals("GetUserLocationsAll")) locations(u, x);
			else if (name.equals("UpdateUserLocation3")) updateLocation(u, op);
			else if (name.equals("DeleteUserLocation2")) deleteLocation(u, op);
			else if (name.equals("GetUserPaymentMethodsAll")) paymentMethods(u, x);
			else if (name.equals("InsertUserPaymentMethod")) insertPaymentMethod(u, op);
			else if (name.equals("UpdateUserPaymentMethod2")) updatePaymentMethod(u, op);
			else if (name.equals("DeleteUserPaymentMethod2")) deletePaymentMethod(u, op);
			else if (name.equals("GetLinkedProfileDetail")) linkedProfile(u, op, x);
			else if (name.equals("GetVehiclesNearLocation")) vehiclesNear(op, x);
			else if (name.equals("GetAirportsList")) airports(x);
			else if (name.equals("GetAirlinesList")) airlines(x);
			else if (name.equals("GetMeetPointsList")) meetPoints(x);
			else if (name.equals("GetRate")) rate(op, x);
			else if (name.equals("BookRide")) bookRide(u, op, x);
			else if (name.equals("ChangeRide")) changeRide(u, op, x);
			else if (name.equals("CancelRide")) cancelRide(u, op, x);
			else if (name.equals("GetRidesList")) ridesList(u, op, x);
			else if (name.equals("GetRideDetails")) rideDetails(u, op, x);
			else if (name.equals("GetActiveRideStatus")) activeRideStatus(u, op, x);
			else if (name.equals("RequestRideReceipt2")) receipt(u, op);
			else if (name.equals("RideReviewSubmitRatings")) review(u, op);
			else throw new Fault(SERVER_ERROR, "Unknown operation " + name);
		}
	}

	// ------------------------------------------------------------------ sessions and sign-in

	private Session session(Element op) {
		Session s = data.sessions.get(text(op, "sessionToken"));
		if (s == null) throw new Fault(BAD_SESSION, "");
		LocalDateTime now = LocalDateTime.now();
		if (s.lastUsed.plusMinutes((long) data.settingNum("SessionMinutes", 720)).isBefore(now)) {
			data.sessions.remove(s.token);
			throw new Fault(BAD_SESSION, "");
		}
		s.lastUsed = now;
		return s;
	}

	private void registrationRequirements(Element op, X x) {
		checkProvider(text(op, "providerId"));
		x.el("mustAcceptTermsAndConditions", data.setting("MustAcceptTermsAndConditions", "false"))
				.el("termsAndConditionsUrl", data.setting("TermsAndConditionsUrl", ""))
				.el("userVerificationOption", data.setting("UserVerificationOption", "0"));
	}

	private void checkProvider(String providerId) {
		if (!providerId.isEmpty() && !providerId.equals(data.provider("ProviderId"))) throw new Fault(WRONG_PROVIDER, "");
	}

	/** The provider and app-version checks every sign-in makes; returns the provider id asked for. */
	private String checkClient(Element op) {
		String provider = text(op, "sessionProviderId");
		if (provider.isEmpty()) provider = text(op, "defaultProviderId");
		checkProvider(provider);
		if (olderThan(text(op, "clientAppVersion"), data.setting("MinimumClientAppVersion", "0"))) throw new Fault(OLD_CLIENT, "");
		return provider.isEmpty() ? data.provider("ProviderId") : provider;
	}

	private static boolean olderThan(String version, String minimum) {
		if (version.isEmpty()) return false;
		String[] a = version.split("\\."), b = minimum.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? leadingInt(a[i]) : 0, y = i < b.length ? leadingInt(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static int leadingInt(String s) {
		int n = 0;
		for (char c : s.toCharArray()) {
			if (c < '0' || c > '9') break;
			n = n * 10 + (c - '0');
		}
		return n;
	}

	private void loginWithEmail(Element op, X x, boolean choice) {
		String provider = checkClient(op);
		User u = data.findUser(text(op, "emailAddress"));
		if (u == null || !u.password.equals(text(op, "userPassword"))) throw new Fault(BAD_LOGIN, "");
		bindDevice(u, text(op, "deviceId"));
		signIn(u, provider, choice ? text(op, "profileChoice") : null, x);
	}

	private void loginWithDevice(Element op, X x, boolean choice) {
		String provider = checkClient(op);
		String device = text(op, "deviceId");
		User u = null;
		for (User each : data.users.values()) if (!device.isEmpty() && device.equals(each.deviceId)) u = each;
		if (u == null) throw new Fault(DEVICE_NOT_REGISTERED, "");
		String pin = text(op, "userPassword");
		boolean pinOk = pin.equals(u.pin) || pin.equals(u.password) || (pin.isEmpty() && u.canLoginWithoutPin);
		if (!pinOk) throw new Fault(BAD_LOGIN, "");
		signIn(u, provider, choice ? text(op, "profileChoice") : null, x);
	}

	private void loginAsNewUser(Element op, X x, boolean choice) {
		String provider = checkClient(op);
		String email = text(op, "emailAddress"), password = text(op, "userPassword");
		User u = data.findUser(email);
		if (u != null && !(choice && u.password.equals(password))) throw new Fault(EMAIL_REGISTERED, "");
		if (u == null) {
			if (text(op, "firstName").trim().isEmpty() || text(op, "lastName").trim().isEmpty()) throw new Fault(BLANK_NAME, "");
			checkEmail(email);
			checkPassword(password);
			Element pay = find(op, "initialUserPaymentMethod");
			Card card = null;
			if (pay != null && !text(pay, "CreditCardNumber").isEmpty()) {
				card = new Card();
				fillCard(card, pay);
				card.isDefault = true;
			}
			String other = text(op, "otherPhoneNumber"), devicePhone = text(op, "devicePhoneNumber");
			u = data.newUser(email.trim(), password, text(op, "firstName").trim(), text(op, "lastName").trim(),
					other.isEmpty() ? devicePhone : other);
			u.devicePhone = devicePhone;
			bindDevice(u, text(op, "deviceId"));
			if (card != null) {
				card.id = data.nextCardId++;
				u.cards.add(card);
			}
			if (!choice) u.providers.add(provider); // registering gives a profile with the company
		}
		signIn(u, provider, choice ? text(op, "profileChoice") : null, x);
	}

	/** The device signed in with last belongs to this user (device sign-in finds the user by it). */
	private void bindDevice(User u, String device) {
		if (device.isEmpty()) return;
		for (User other : data.users.values()) if (device.equals(other.deviceId)) other.deviceId = "";
		u.deviceId = device;
	}

	/**
	 * Opens a session. Without a profile choice the user needs a profile with the provider (else
	 * -1100, and the app asks for a choice); choice 0 creates that profile, choice 1 signs in as guest.
	 */
	private void signIn(User u, String provider, String choice, X x) {
		boolean guest = false;
		if (choice == null) {
			if (!u.providers.contains(provider)) throw new Fault(NO_PROFILE, "");
		} else if (choice.equals("0")) {
			u.providers.add(provider);
		} else {
			guest = !u.providers.contains(provider);
		}
		Session s = new Session();
		s.token = UUID.randomUUID().toString();
		s.user = u;
		s.guest = guest;
		s.lastUsed = LocalDateTime.now();
		data.sessions.put(s.token, s);
		x.el("sessionToken", s.token).el("loggedInAsGuest", guest).el("profileType", guest ? 0 : 1).el("bookerId", u.bookerId);
		x.open("linkedProfiles");
		for (Link l : u.links) {
			x.open("LinkedProfile");
			linkIdentifier(l, x);
			x.close("LinkedProfile");
		}
		x.close("linkedProfiles");
	}

	private void linkIdentifier(Link l, X x) {
		x.el("profileId", l.user.profileId).el("firstName", l.user.first).el("lastName", l.user.last)
				.el("emailAddress", l.user.email).el("locationsAccessLevel", l.locationsAccessLevel)
				.el("billingAccessLevel", l.billingAccessLevel);
	}

	private void resetPassword(Element op) {
		User u = data.findUser(text(op, "emailAddress"));
		if (u == null) throw new Fault(BAD_LOGIN, "");
		u.passwordResets++; // the real service e-mails a reset link; the count shows it was asked for
	}

	private static void checkEmail(String email) {
		if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fault(BAD_EMAIL, "");
	}

	private static void checkPassword(String password) {
		if (password.length() < 4) throw new Fault(WEAK_PASSWORD, "");
	}

	// ------------------------------------------------------------------ account

	/**
	 * The provider's settings: the scalar elements of the data file's provider lines, then the lists
	 * (the parser finds each element by name, so their place does not matter).
	 */
	private void providerInfo(X x) {
		for (String[] kv : data.provider) x.el(kv[0], kv[1]);
		x.open("VehicleTypes");
		for (String[] t : data.vehicleTypes)
			x.open("VehicleType").el("VehicleTypeId", t[0]).el("VehicleTypeDescription", t[1]).el("VehicleTypeDetails", t[2])
					.close("VehicleType");
		x.close("VehicleTypes");
		paymentConfigs("PaymentMethodConfigs", x);
		x.open("PaymentMethodTypes"); // each type one level down, the way the parser reads them
		for (String[] c : data.paymentConfigs) x.open("Item").el("int", c[0]).close("Item");
		x.close("PaymentMethodTypes");
		String[] r = data.review == null ? new String[]{"0", "", ""} : data.review;
		x.open("RideReviewSettings").el("ReviewOption", r[0]).el("ReviewTitle", r[1]).el("ReviewDescription", r[2]).open("Sections");
		for (String[] sec : data.reviewSections) {
			x.open("Section").el("Id", sec[0]).el("Title", sec[1]).open("Rows");
			for (String[] row : data.reviewRows)
				if (row[0].equals(sec[0])) x.open("Row").el("Id", row[1]).el("Title", row[2]).close("Row");
			x.close("Rows").close("Section");
		}
		x.close("Sections").close("RideReviewSettings");
		x.open("ProviderDefaultLocation").el("Latitude", data.setting("DefaultLatitude", ""))
				.el("Longitude", data.setting("DefaultLongitude", "")).close("ProviderDefaultLocation");
	}

	private void paymentConfigs(String container, X x) {
		x.open(container);
		for (String[] c : data.paymentConfigs)
			x.open("PaymentMethodConfig").el("PaymentMethodType", c[0]).el("Description", c[1]).el("IsCreditCard", c[2])
					.el("ThisUserCanSelect", c[3]).el("DefaultOrder", c[4]).close("PaymentMethodConfig");
		x.close(container);
	}

	private void userInfo(User u, X x) {
		x.el("emailAddress", u.email).el("firstName", u.first).el("lastName", u.last).el("userPhoneNumber", u.phone)
				.el("defaultProviderId", data.provider("ProviderId")).el("canLoginWithoutPin", u.canLoginWithoutPin)
				.el("devicePhoneNumber", u.devicePhone).open("providerRideFields");
		for (String[] f : data.rideFields)
			x.open("ProviderRideField").el("TagName", f[0]).el("Caption", f[1]).el("FieldType", f[2]).el("DisplayOrder", f[3])
					.el("DefaultValue", f[4]).el("IsRequired", f[5]).el("PickListOption", f[6])
					.el("FormatRegularExpression", f[7]).el("FormatErrorMessage", f[8]).el("PickListDisplayType", f[9])
					.el("PickListRestrictionType", f[10]).close("ProviderRideField");
		x.close("providerRideFields");
	}

	private void updateUserInfo(User u, Element op) {
		Element core = find(op, "userCoreInfo");
		if (core == null) throw new Fault(BLANK_NAME, "");
		String email = text(core, "emailAddress").trim(), first = text(core, "firstName").trim(), last = text(core, "lastName").trim();
		if (first.isEmpty() || last.isEmpty()) throw new Fault(BLANK_NAME, "");
		checkEmail(email);
		User other = data.findUser(email);
		if (other != null && other != u) throw new Fault(EMAIL_REGISTERED, "");
		data.users.remove(u.email.toLowerCase(Locale.US));
		u.email = email;
		data.users.put(email.toLowerCase(Locale.US), u);
		u.first = first;
		u.last = last;
		u.phone = text(core, "userPhoneNumber");
		u.devicePhone = text(core, "devicePhoneNumber");
		if (!text(op, "canLoginWithoutPin").isEmpty()) u.canLoginWithoutPin = bool(text(op, "canLoginWithoutPin"));
	}

	private void updatePassword(User u, Element op) {
		String password = text(op, "newUserPassword");
		checkPassword(password);
		if (u.pin.equals(u.password)) u.pin = password;
		u.password = password;
	}

	private void pickList(Element op, X x) {
		String tag = text(op, "providerRideFieldTagName");
		x.open("prfPickListItems");
		for (String[] p : data.pickLists)
			if (p[0].equalsIgnoreCase(tag)) x.open("PickListItem").el("ItemKey", p[1]).el("ItemValue", p[2]).close("PickListItem");
		x.close("prfPickListItems");
	}

	// ------------------------------------------------------------------ saved locations

	private void locations(User u, X x) {
		x.open("Locations");
		for (Loc l : u.locations) location("Location", l, x, false);
		x.close("Locations");
	}

	private void updateLocation(User u, Element op) {
		Element e = find(op, "updatedLocation");
		Loc l = e == null ? new Loc() : readLoc(e);
		String label = l.get("LocationLabel").trim(), old = text(op, "oldLocationLabel").trim();
		if (label.isEmpty()) throw new Fault(NOT_FOUND, "A location needs a label.");
		Loc existing = savedLocation(u, old);
		Loc clash = savedLocation(u, label);
		if (clash != null && clash != existing) throw new Fault(DUPLICATE_LABEL, "");
		resolve(l);
		if (existing != null) {
			u.locations.set(u.locations.indexOf(existing), l);
		} else {
			if (u.locations.size() >= data.providerInt("MaximumLocationsAllowedPerUser", 20))
				throw new Fault(LIMIT_REACHED, "You can save at most " + data.provider("MaximumLocationsAllowedPerUser") + " locations.");
			u.locations.add(l);
		}
	}

	private void deleteLocation(User u, Element op) {
		Loc l = savedLocation(u, text(op, "locationLabel").trim());
		if (l == null) throw new Fault(NOT_FOUND, "No saved location has this label.");
		u.locations.remove(l);
	}

	private static Loc savedLocation(User u, String label) {
		if (label.isEmpty()) return null;
		for (Loc l : u.locations) if (l.get("LocationLabel").equalsIgnoreCase(label)) return l;
		return null;
	}

	// ------------------------------------------------------------------ payment methods

	private void paymentMethods(User u, X x) {
		x.open("UserPaymentMethods");
		for (Card c : u.cards) card("UserPaymentMethod", c, x);
		x.close("UserPaymentMethods");
	}

	private void card(String name, Card c, X x) {
		x.open(name).el("PaymentMethodId", c.id).el("IsDefault", c.isDefault).el("PaymentMethodType", c.type)
				.el("CreditCardNumber", c.number).el("CreditCardHolderName", c.holder).el("CreditCardExpMonth", c.expMonth)
				.el("CreditCardExpYear", c.expYear).el("CreditCardType", c.cardType).el("CreditCardPostalCode", c.postal).close(name);
	}

	private void insertPaymentMethod(User u, Element op) {
		if (u.cards.size() >= data.providerInt("MaximumPaymentMethodsAllowedPerUser", 5))
			throw new Fault(LIMIT_REACHED, "You can store at most " + data.provider("MaximumPaymentMethodsAllowedPerUser") + " payment methods.");
		Element e = find(op, "newUserPaymentMethod");
		if (e == null) throw new Fault(NOT_FOUND, "No payment method was sent.");
		Card c = new Card();
		fillCard(c, e);
		c.id = data.nextCardId++;
		if (c.isDefault || u.cards.isEmpty()) makeDefault(u, c);
		u.cards.add(c);
	}

	private void updatePaymentMethod(User u, Element op) {
		Element e = find(op, "updatedUserPaymentMethod");
		if (e == null) throw new Fault(NOT_FOUND, "No payment method was sent.");
		Card c = card(u, text(e, "PaymentMethodId"));
		Card changed = new Card();
		changed.number = c.number;
		fillCard(changed, e);
		c.type = changed.type; c.number = changed.number; c.holder = changed.holder; c.expMonth = changed.expMonth;
		c.expYear = changed.expYear; c.cardType = changed.cardType; c.postal = changed.postal;
		if (changed.isDefault) makeDefault(u, c);
		else c.isDefault = false;
	}

	private void deletePaymentMethod(User u, Element op) {
		Card c = card(u, text(op, "paymentMethodId"));
		u.cards.remove(c);
		if (c.isDefault && !u.cards.isEmpty()) u.cards.get(0).isDefault = true;
	}

	private static Card card(User u, String id) {
		for (Card c : u.cards) if (String.valueOf(c.id).equals(id.trim())) return c;
		throw new Fault(NOT_FOUND, "No payment method has this id.");
	}

	private static void makeDefault(User u, Card c) {
		for (Card other : u.cards) other.isDefault = false;
		c.isDefault = true;
	}

	/** Copies and checks the payment method children; a number with '*' keeps the stored one. */
	private void fillCard(Card c, Element e) {
		c.type = integer(text(e, "PaymentMethodType"));
		c.isDefault = bool(text(e, "IsDefault"));
		String number = text(e, "CreditCardNumber").replaceAll("[\\s-]", "");
		if (!number.contains("*")) c.number = number;
		c.holder = text(e, "CreditCardHolderName");
		c.expMonth = integer(text(e, "CreditCardExpMonth"));
		c.expYear = integer(text(e, "CreditCardExpYear"));
		c.cardType = text(e, "CreditCardType");
		c.postal = text(e, "CreditCardPostalCode");
		if (!isCreditCard(c.type)) return;
		if (!luhn(c.number)) throw new Fault(BAD_CARD_NUMBER, "The credit card number is not valid.");
		LocalDateTime now = LocalDateTime.now();
		if (c.expMonth < 1 || c.expMonth > 12) throw new Fault(BAD_EXP_MONTH, "");
		if (c.expYear < now.getYear()) throw new Fault(BAD_EXP_YEAR, "");
		if (c.expYear == now.getYear() && c.expMonth < now.getMonthValue()) throw new Fault(BAD_EXP_MONTH, "");
	}

	private boolean isCreditCard(int type) {
		for (String[] c : data.paymentConfigs) if (c[0].equals(String.valueOf(type))) return bool(c[2]);
		return false;
	}

	private static boolean luhn(String number) {
		if (!number.matches("[0-9]{12,19}")) return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	// ------------------------------------------------------------------ linked profiles

	private void linkedProfile(User u, Element op, X x) {
		String profileId = text(op, "profileId");
		Link link = null;
		for (Link l : u.links) if (l.user.profileId.equals(profileId)) link = l;
		if (link == null) throw new Fault(NOT_FOUND, "This profile is not linked to your account.");
		x.open("linkedProfileIdentifier");
		linkIdentifier(link, x);
		x.close("linkedProfileIdentifier");
		paymentConfigs("linkedProfilePaymentMethodConfigs", x);
		x.open("linkedProfileRideFields");
		for (String[] f : data.rideFields)
			x.open("ProviderRideField").el("TagName", f[0]).el("Caption", f[1]).el("FieldType", f[2]).el("DisplayOrder", f[3])
					.el("DefaultValue", f[4]).el("ForPaymentMethodTypes", f[11]).el("IsRequired", f[5]).close("ProviderRideField");
		x.close("linkedProfileRideFields");
		x.open("linkedProfileLocations");
		if (link.locationsAccessLevel > 0) for (Loc l : link.user.locations) location("Location", l, x, false);
		x.close("linkedProfileLocations");
		if (link.billingAccessLevel > 0) for (Card c : link.user.cards) card("linkedProfilePaymentMethods", c, x);
	}

	// ------------------------------------------------------------------ provider lists and vehicles

	private void airports(X x) {
		x.open("AirportsList");
		for (Airport a : data.airports)
			x.open("Airport").el("AirportCodeIATA", a.code).el("AirportName", a.name).el("City", a.city).el("StateCode", a.state)
					.el("CountryName", a.countryName).el("CountryCodeISO", a.countryCode).open("Coordinate")
					.el("Latitude", a.lat).el("Longitude", a.lng).close("Coordinate").close("Airport");
		x.close("AirportsList");
	}

	private void airlines(X x) {
		x.open("AirlinesList");
		for (String[] a : data.airlines) x.open("Airline").el("AirlineCodeIATA", a[0]).el("AirlineName", a[1]).close("Airline");
		x.close("AirlinesList");
	}

	private void meetPoints(X x) {
		x.open("MeetPointsList");
		for (String[] m : data.meetPoints) x.open("MeetPoint").el("Code", m[0]).el("Description", m[1]).close("MeetPoint");
		x.close("MeetPointsList");
	}

	private void vehiclesNear(Element op, X x) {
		Element c = find(op, "userCoordinate");
		double lat = c == null ? 0 : dbl(text(c, "Latitude")), lng = c == null ? 0 : dbl(text(c, "Longitude"));
		if (lat == 0 && lng == 0) {
			lat = data.settingNum("DefaultLatitude", 0);
			lng = data.settingNum("DefaultLongitude", 0);
		}
		List<String> types = new ArrayList<String>();
		for (String t : text(op, "vehicleTypeIds").split("[,;\\s]+")) if (!t.isEmpty()) types.add(t.toUpperCase(Locale.US));
		final double la = lat, ln = lng;
		final LocalDateTime now = LocalDateTime.now();
		List<Vehicle> near = new ArrayList<Vehicle>();
		for (Vehicle v : data.vehicles) {
			double[] p = position(v, now);
			if ((types.isEmpty() || types.contains(v.type.toUpperCase(Locale.US)))
					&& StubData.miles(la, ln, p[0], p[1]) <= data.settingNum("VehicleSearchRadiusMiles", 15)) near.add(v);
		}
		Collections.sort(near, new Comparator<Vehicle>() {
			public int compare(Vehicle a, Vehicle b) {
				double[] pa = position(a, now), pb = position(b, now);
				return Double.compare(StubData.miles(la, ln, pa[0], pa[1]), StubData.miles(la, ln, pb[0], pb[1]));
			}
		});
		x.open("Vehicles");
		for (Vehicle v : near) {
			double[] p = position(v, now);
			x.open("Vehicle").el("VehicleNo", v.no).el("VehicleTypeId", v.type).open("VehicleCoordinate").el("Latitude", p[0])
					.el("Longitude", p[1]).close("VehicleCoordinate").el("VehicleLocationTimestamp", now.format(DATE_TIME)).close("Vehicle");
		}
		x.close("Vehicles");
	}

	/**
	 * Where a vehicle is now: at its base, or, during the hour before the pickup of an active ride
	 * it is assigned to, on the straight way from its base to that pickup.
	 */
	private double[] position(Vehicle v, LocalDateTime now) {
		Ride next = null;
		for (Ride r : data.rides.values())
			if (v.no.equals(r.vehicleNo) && !r.cancelled && r.pickup.hasCoord() && !r.pickupTime.isBefore(now)
					&& (next == null || r.pickupTime.isBefore(next.pickupTime))) next = r;
		if (next == null) return new double[]{v.lat, v.lng};
		double minutes = ChronoUnit.SECONDS.between(now, next.pickupTime) / 60.0;
		double f = Math.max(0, Math.min(1, 1 - minutes / 60));
		return new double[]{v.lat + (next.pickup.lat - v.lat) * f, v.lng + (next.pickup.lng - v.lng) * f};
	}

	// ------------------------------------------------------------------ quotes and rides

	/** Straight-line miles along pickup, stops and drop-off (points without coordinates are skipped). */
	private double tripMiles(Loc pickup, List<Loc> stops, Loc dropoff) {
		List<Loc> points = new ArrayList<Loc>();
		points.add(pickup);
		points.addAll(stops);
		if (dropoff != null) points.add(dropoff);
		double miles = 0;
		Loc last = null;
		for (Loc p : points) {
			if (!resolve(p)) continue;
			if (last != null) miles += StubData.miles(last.lat, last.lng, p.lat, p.lng);
			last = p;
		}
		return miles;
	}

	/** Gives a location coordinates from its airport or its address text when it has none. */
	private boolean resolve(Loc l) {
		if (l == null) return false;
		if (l.hasCoord()) return true;
		Airport a = data.airport(l.get("AirportCode"));
		if (a != null) {
			l.lat = a.lat;
			l.lng = a.lng;
			return true;
		}
		if ((l.get("LandmarkName") + l.get("StreetName") + l.get("PostalCode")).trim().isEmpty()) return false; // a city alone is no address
		StubData.Place p = data.matchPlace(l.get("LandmarkName") + " " + l.get("BuildingNumber") + " " + l.get("StreetName")
				+ " " + l.get("City") + " " + l.get("StateProvince") + " " + l.get("PostalCode"));
		if (p == null) return false;
		l.lat = p.lat;
		l.lng = p.lng;
		return true;
	}

	/** The quote from the rate table: base + per mile, or per hour for at least the minimum time. */
	private Quote quote(String vehicleType, Loc pickup, List<Loc> stops, Loc dropoff, boolean hourly, int minutes) {
		Quote q = new Quote();
		q.pricingMethod = hourly ? 1 : 0;
		Rate r = data.rates.get(vehicleType.toUpperCase(Locale.US));
		if (r == null || !resolve(pickup) || (!hourly && !resolve(dropoff))) return q;
		q.currency = r.currency;
		q.miles = tripMiles(pickup, stops, hourly && !resolve(dropoff) ? null : dropoff);
		if (hourly) {
			q.hourlyMinimum = r.hourlyMinMinutes;
			q.ratePerHour = r.perHour;
			q.flat = round(r.perHour * Math.max(minutes, r.hourlyMinMinutes) / 60.0);
		} else {
			q.flat = round(r.base + r.perMile * q.miles);
		}
		boolean airport = !pickup.get("AirportCode").isEmpty() || (dropoff != null && !dropoff.get("AirportCode").isEmpty());
		q.airportFee = airport ? r.airportFee : 0;
		q.taxes = round(q.flat * r.taxPercent / 100);
		q.gratuityPercent = r.gratuityPercent;
		q.gratuity = round(q.flat * r.gratuityPercent / 100);
		q.total = round(q.flat + q.airportFee + q.taxes + q.gratuity);
		q.available = true;
		return q;
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private void rate(Element op, X x) {
		Element d = find(op, "getRateRideDetails");
		if (d == null) throw new Fault(NOT_FOUND, "No ride details were sent.");
		Ride r = new Ride();
		readDetails(r, d);
		Quote q = quote(r.vehicleType, r.pickup, r.stops, r.dropoff, hourly(r), integer(r.det("hourlyRideMinutesRequested")));
		if (!q.available) throw new Fault(RATE_NOT_AVAILABLE, "Rate not available");
		x.el("currencyCode", q.currency).el("estimatedTotalCharge", money(q.total)).el("estimatedRatePerHour", money(q.ratePerHour))
				.el("hourlyRideMinimumMinutes", q.hourlyMinimum).el("rateDisclaimers", data.setting("RateDisclaimer", ""))
				.el("charges_FlatRate", money(q.flat)).el("rateNotAvailableMessage", "");
	}

	private static boolean hourly(Ride r) {
		return "1".equals(r.det("rideTypeRequested")) || "1".equals(r.det("PricingMethod"));
	}

	/** Reads a bookRideDetails / changeRideDetails / getRateRideDetails element into a ride. */
	private void readDetails(Ride r, Element d) {
		for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || firstChild((Element) n) != null) continue;
			String v = n.getTextContent().trim();
			r.d.put(local((Element) n).toLowerCase(Locale.US), v.equals("null") ? "" : v);
		}
		r.vehicleType = r.det("vehicleTypeRequested");
		if (r.vehicleType.isEmpty()) r.vehicleType = data.provider("DefaultVehicleTypeId");
		r.pickupTime = dateTime(r.det("pickupDateTimeLocal"));
		Element p = child(d, "pickup"), o = child(d, "dropoff"), stops = child(d, "stops"), fields = child(d, "providerRideFields");
		r.pickup = p == null ? new Loc() : readLoc(p);
		r.dropoff = o == null ? new Loc() : readLoc(o);
		r.stops.clear();
		if (stops != null)
			for (Node n = stops.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) r.stops.add(readLoc((Element) n));
		r.rideFields.clear();
		if (fields != null)
			for (Node n = fields.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					r.rideFields.add(new String[]{text((Element) n, "TagName"), text((Element) n, "FieldValue"), text((Element) n, "FieldKey")});
	}

	private void bookRide(User u, Element op, X x) {
		Element d = find(op, "bookRideDetails");
		if (d == null) throw new Fault(NOT_FOUND, "No ride details were sent.");
		Ride r = new Ride();
		r.owner = u;
		readDetails(r, d);
		checkRide(r);
		if (r.pickupTime.isBefore(LocalDateTime.now().plusMinutes(data.providerInt("MinimumMinutesAheadToBookRide", 0))))
			throw new Fault(NOT_ALLOWED, data.provider("BookingPickupTimeUnderThresholdMessage"));
		r.resNo = "R" + data.nextResNo++;
		r.vehicleNo = assignVehicle(r, r.det("preferredVehicleNo"));
		r.quote = quote(r.vehicleType, r.pickup, r.stops, r.dropoff, hourly(r), integer(r.det("hourlyRideMinutesRequested")));
		data.rides.put(r.resNo, r);
		x.el("providerResNo", r.resNo);
		quoteFields(r.quote, x, false);
		x.el("switchToLocateMyDriver", status(r, LocalDateTime.now()) == 40 && !r.vehicleNo.isEmpty());
	}

	private void checkRide(Ride r) {
		if (r.pickupTime == null) throw new Fault(NOT_FOUND, "The pickup date and time are missing.");
		if (r.pickupTime.isBefore(LocalDateTime.now().minusMinutes(5))) throw new Fault(NOT_ALLOWED, "The pickup time is in the past.");
		if (data.rates.get(r.vehicleType.toUpperCase(Locale.US)) == null && !knownVehicleType(r.vehicleType))
			throw new Fault(NOT_FOUND, "Unknown vehicle type " + r.vehicleType + ".");
	}

	private boolean knownVehicleType(String id) {
		for (String[] t : data.vehicleTypes) if (t[0].equalsIgnoreCase(id)) return true;
		return false;
	}

	/** The preferred vehicle when it exists, else the nearest vehicle of the type to the pickup. */
	private String assignVehicle(Ride r, String preferred) {
		Vehicle v = data.vehicle(preferred);
		if (v != null) return v.no;
		if (!resolve(r.pickup)) return "";
		Vehicle best = null;
		for (Vehicle each : data.vehicles)
			if (each.type.equalsIgnoreCase(r.vehicleType) && (best == null
					|| StubData.miles(each.lat, each.lng, r.pickup.lat, r.pickup.lng) < StubData.miles(best.lat, best.lng, r.pickup.lat, r.pickup.lng)))
				best = each;
		return best == null ? "" : best.no;
	}

	private void quoteFields(Quote q, X x, boolean changeSpelling) {
		x.el("currencyCode", q.currency);
		x.el("estimatedTotalCharge", money(q.total));
		x.el("estimatedRatePerHour", money(q.ratePerHour));
		if (changeSpelling) x.el("hourlyRideMinimumMinutes", q.hourlyMinimum);
		x.el("rateDisclaimers", data.setting("RateDisclaimer", "")).el("pickupInstructions", data.setting("PickupInstructions", ""))
				.el("charges_FlatRate", money(q.flat)).el("charges_Parking", money(0)).el("charges_Tolls", money(0))
				.el("charges_AirportFee", money(q.airportFee)).el("charges_Taxes", money(q.taxes))
				.el("charges_GratuityPercent", money(q.gratuityPercent)).el("charges_Gratuity", money(q.gratuity))
				.el("pricingMethod", q.pricingMethod);
	}

	private Ride ride(User u, Element op) {
		Ride r = data.rides.get(text(op, "providerResNo").trim());
		if (r == null || r.owner != u) throw new Fault(NOT_FOUND, "No reservation has this number.");
		return r;
	}

	private void changeRide(User u, Element op, X x) {
		Ride r = ride(u, op);
		if (!canEdit(r, LocalDateTime.now())) throw new Fault(NOT_ALLOWED, "This ride can no longer be changed.");
		Element d = find(op, "changeRideDetails");
		if (d == null) throw new Fault(NOT_FOUND, "No ride details were sent.");
		Ride changed = new Ride();
		readDetails(changed, d);
		checkRide(changed);
		r.d.clear();
		r.d.putAll(changed.d);
		r.vehicleType = changed.vehicleType;
		r.pickupTime = changed.pickupTime;
		r.pickup = changed.pickup;
		r.dropoff = changed.dropoff;
		r.stops.clear();
		r.stops.addAll(changed.stops);
		r.rideFields.clear();
		r.rideFields.addAll(changed.rideFields);
		Vehicle v = data.vehicle(r.vehicleNo);
		if (v == null || !v.type.equalsIgnoreCase(r.vehicleType)) r.vehicleNo = assignVehicle(r, "");
		r.quote = quote(r.vehicleType, r.pickup, r.stops, r.dropoff, hourly(r), integer(r.det("hourlyRideMinutesRequested")));
		quoteFields(r.quote, x, true);
		summary("ride", r, x, LocalDateTime.now());
	}

	private void cancelRide(User u, Element op, X x) {
		Ride r = ride(u, op);
		LocalDateTime now = LocalDateTime.now();
		if (!canCancel(r, now)) throw new Fault(NOT_ALLOWED, "This ride can no longer be cancelled.");
		r.cancelled = true;
		r.cancellationNo = "CXL" + data.nextCancelNo++;
		x.el("cancellationPolicy", data.setting("CancellationPolicy", "")).el("cancellationNo", r.cancellationNo);
		summary("ride", r, x, now);
	}

	/** Ride status code (the app colours 200 red, 40/60 orange, 220 dark blue, others green). */
	private int status(Ride r, LocalDateTime now) {
		if (r.cancelled) return 200;
		if (!now.isBefore(r.pickupTime.plusMinutes(tripMinutes(r)))) return 220;
		if (!now.isBefore(r.pickupTime)) return 60;
		if (!now.isBefore(r.pickupTime.minusMinutes(60))) return 40;
		return 1;
	}

	private static String statusText(int status) {
		switch (status) {
			case 200: return "Cancelled";
			case 220: return "Completed";
			case 60: return "In progress";
			case 40: return "Driver en route";
			default: return "Confirmed";
		}
	}

	/** Minutes the ride lasts: the hours booked, or the distance at the average speed (60 at least). */
	private long tripMinutes(Ride r) {
		long minutes = 60;
		if (r.quote != null && r.quote.pricingMethod == 1) minutes = Math.max(minutes, Math.max(r.quote.hourlyMinimum, integer(r.det("hourlyRideMinutesRequested"))));
		else if (r.quote != null) minutes = Math.max(minutes, (long) (r.quote.miles / data.settingNum("AverageSpeedMph", 20) * 60));
		return minutes;
	}

	private boolean active(Ride r, LocalDateTime now) {
		int s = status(r, now);
		return s != 200 && s != 220;
	}

	private boolean canEdit(Ride r, LocalDateTime now) {
		return status(r, now) == 1 || (status(r, now) == 40
				&& !now.isAfter(r.pickupTime.minusMinutes(data.providerInt("MinimumMinutesAheadToChangeRide", 0))));
	}

	private boolean canCancel(Ride r, LocalDateTime now) {
		int s = status(r, now);
		return s == 1 || s == 40;
	}

	private boolean canLocate(Ride r, LocalDateTime now) {
		return active(r, now) && !r.vehicleNo.isEmpty() && data.providerInt("LocateMyDriverOption", 0) != 0;
	}

	private String eta(Ride r, LocalDateTime now) {
		Vehicle v = data.vehicle(r.vehicleNo);
		if (v == null || !r.pickup.hasCoord() || status(r, now) != 40) return "";
		double[] p = position(v, now);
		long minutes = Math.round(StubData.miles(p[0], p[1], r.pickup.lat, r.pickup.lng) / data.settingNum("AverageSpeedMph", 20) * 60);
		return minutes + " min";
	}

	private String[] passengerNames(Ride r) {
		String first = r.det("passengerFirstName"), last = r.det("passengerLastName");
		User p = data.userByProfileId(r.det("selectedPassengerProfileId"));
		if (first.isEmpty() && last.isEmpty()) {
			User who = p != null ? p : r.owner;
			first = who.first;
			last = who.last;
		}
		return new String[]{first, last};
	}

	private void summary(String name, Ride r, X x, LocalDateTime now) {
		String[] names = passengerNames(r);
		int s = status(r, now);
		x.open(name).el("ResNo", r.resNo).el("FirstName", names[0]).el("LastName", names[1])
				.el("PickupDateTime", r.pickupTime.format(DATE_TIME)).el("PickupDescription", describe(r.pickup))
				.el("DropoffDescription", describe(r.dropoff)).el("TotalCharges", money(r.quote.total)).el("ResStatus", statusText(s))
				.el("CanEdit", canEdit(r, now)).el("CanCancel", canCancel(r, now)).el("CanRequestReceipt", !r.cancelled)
				.el("VehicleNo", r.vehicleNo).el("EtaToPickup", eta(r, now)).el("RateAvailable", r.quote.available)
				.el("CanLocateMyDriver", canLocate(r, now)).el("IsBilled", s == 220).el("ResStatusInt", s).close(name);
	}

	private static String describe(Loc l) {
		if (!l.get("AirportCode").isEmpty())
			return l.get("AirportCode") + (l.get("AirportName").isEmpty() ? "" : " (" + l.get("AirportName") + ")");
		String street = (l.get("BuildingNumber") + " " + l.get("StreetName")).trim();
		String text = street.isEmpty() ? l.get("LandmarkName") : street;
		if (!l.get("City").isEmpty()) text = text.isEmpty() ? l.get("City") : text + ", " + l.get("City");
		return text.isEmpty() ? l.get("LocationLabel") : text;
	}

	private void ridesList(User u, Element op, X x) {
		boolean past = text(op, "rideListType").equals("1");
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime from = day(text(op, "startDate"), false), to = day(text(op, "endDate"), true);
		String passenger = text(op, "passengerProfileId");
		List<Ride> list = new ArrayList<Ride>();
		for (Ride r : data.rides.values()) {
			if (r.owner != u || active(r, now) == past) continue;
			if (from != null && r.pickupTime.isBefore(from)) continue;
			if (to != null && !r.pickupTime.isBefore(to)) continue;
			if (!passenger.isEmpty() && !passenger.equals("0") && !passenger.equals(r.det("selectedPassengerProfileId"))) continue;
			list.add(r);
		}
		Collections.sort(list, new Comparator<Ride>() {
			public int compare(Ride a, Ride b) {
				return a.pickupTime.compareTo(b.pickupTime);
			}
		});
		if (past) Collections.reverse(list);
		x.open("Rides");
		for (Ride r : list) summary("ProviderRideSummary", r, x, now);
		x.close("Rides");
	}

	/** Start of a filter day (or the start of the day after, for the end date); null when not a date. */
	private static LocalDateTime day(String s, boolean end) {
		if (s.length() < 10) return null;
		try {
			LocalDateTime d = java.time.LocalDate.parse(s.substring(0, 10)).atStartOfDay();
			return end ? d.plusDays(1) : d;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void rideDetails(User u, Element op, X x) {
		Ride r = ride(u, op);
		LocalDateTime now = LocalDateTime.now();
		User passenger = data.userByProfileId(r.det("selectedPassengerProfileId"));
		if (passenger == null) passenger = r.owner;
		String[] names = passengerNames(r);
		Quote q = r.quote;
		int s = status(r, now);
		x.el("PickupDateTimeLocal", r.pickupTime.format(DATE_TIME)).el("VehicleTypeRequested", r.vehicleType);
		location("Pickup", r.pickup, x, true);
		location("Dropoff", r.dropoff, x, true);
		x.open("Stops");
		for (Loc l : r.stops) location("Location", l, x, true);
		x.close("Stops");
		x.el("MeetGreetRequested", integer(r.det("meetGreetRequested"))).el("PricingMethod", q.pricingMethod)
				.el("HourlyRideMinutesRequested", integer(r.det("hourlyRideMinutesRequested")))
				.el("NumberOfPassengers", integer(r.det("numberOfPassengers"))).el("PaymentMethod", integer(r.det("paymentMethod")))
				.el("AccountNo", "").el("DeptNo", "").el("PassengerFirstName", names[0]).el("PassengerLastName", names[1])
				.el("PassengerPhoneNo", passenger.phone).el("PassengerEmailAddress", passenger.email)
				.el("CreditCardNo", r.det("creditCardNo").equals("blank") ? "" : r.det("creditCardNo")).el("CreditCardHolderName", r.det("creditCardHolderName"))
				.el("CreditCardExpMonth", integer(r.det("creditCardExpMonth"))).el("CreditCardExpYear", integer(r.det("creditCardExpYear")))
				.el("CreditCardSecurityCode", "").el("CreditCardType", integer(r.det("creditCardType")))
				.el("CreditCardPostalCode", r.det("creditCardPostalCode")).el("UserComments", r.det("userComments"))
				.el("CurrencyCode", q.currency).el("EstimatedTotalCharge", money(q.total)).el("EstimatedRatePerHour", money(q.ratePerHour))
				.el("Charges_FlatRate", money(q.flat)).el("Charges_Parking", money(0)).el("Charges_Tolls", money(0))
				.el("Charges_AirportFee", money(q.airportFee)).el("Charges_Taxes", money(q.taxes))
				.el("Charges_GratuityPercent", money(q.gratuityPercent)).el("Charges_Gratuity", money(q.gratuity))
				.el("ResStatus", statusText(s)).el("CanEditRide", canEdit(r, now)).el("CanCancelRide", canCancel(r, now))
				.el("CanRequestReceipt", !r.cancelled).el("CanLocateMyDriver", canLocate(r, now)).el("VehicleNo", r.vehicleNo)
				.el("EtaToPickup", eta(r, now)).el("RateAvailable", q.available).el("IsBilled", s == 220)
				.el("RateDisclaimers", data.setting("RateDisclaimer", "")).el("AuthorizedWait", bool(r.det("authorizedWait")))
				.el("AuthorizedWaitMinutes", integer(r.det("authorizedWaitMinutes"))).open("ProviderRideFields");
		for (String[] f : r.rideFields) x.open("PRFValue").el("TagName", f[0]).el("FieldValue", f[1]).close("PRFValue");
		x.close("ProviderRideFields").el("SelectedPassengerMode", integer(r.det("selectedPassengerMode")))
				.el("SelectedPassengerProfileId", r.det("selectedPassengerProfileId")).el("ResStatusInt", s);
	}

	private void activeRideStatus(User u, Element op, X x) {
		Ride r = ride(u, op);
		LocalDateTime now = LocalDateTime.now();
		if (!active(r, now)) throw new Fault(NOT_ALLOWED, "This ride is no longer active.");
		Vehicle v = data.vehicle(r.vehicleNo);
		double[] p = v == null ? new double[]{0, 0} : position(v, now);
		int s = status(r, now);
		x.el("ResStatus", statusText(s)).el("DriverNo", v == null ? "" : v.driverNo).el("VehicleNo", r.vehicleNo)
				.el("DriverFirstName", v == null ? "" : v.driverFirst).el("DriverLastName", v == null ? "" : v.driverLast)
				.el("DriverPhoneNo", v == null ? "" : v.driverPhone).el("EtaToPickup", eta(r, now)).open("VehicleCoordinate")
				.el("Latitude", p[0]).el("Longitude", p[1]).close("VehicleCoordinate")
				.el("VehicleLocationTimestamp", now.format(DATE_TIME)).el("ResStatusInt", s).el("RefreshRateSeconds", 30)
				.el("SuppressBlankVehicleMessage", false).el("SuppressBlankDriverMessage", false);
	}

	private void receipt(User u, Element op) {
		Ride r = ride(u, op);
		if (r.cancelled) throw new Fault(NOT_ALLOWED, "A cancelled ride has no receipt.");
		String to = text(op, "toEmailAddress").trim();
		if (to.isEmpty()) to = u.email;
		checkEmail(to);
		r.receipts.add(to);
	}

	private void review(User u, Element op) {
		Ride r = ride(u, op);
		r.ratings.clear();
		Element sections = find(op, "RatingSections");
		if (sections == null) return;
		for (Node s = sections.getFirstChild(); s != null; s = s.getNextSibling()) {
			if (!(s instanceof Element)) continue;
			String sectionId = text((Element) s, "Id");
			Element rows = find((Element) s, "Rows");
			if (rows == null) continue;
			for (Node row = rows.getFirstChild(); row != null; row = row.getNextSibling())
				if (row instanceof Element)
					r.ratings.add(new String[]{sectionId, text((Element) row, "Id"), text((Element) row, "Rating")});
		}
	}

	// ------------------------------------------------------------------ locations in requests and replies

	/** Reads the location children of an element (pickup, dropoff, a stop, updatedLocation). */
	private static Loc readLoc(Element e) {
		Loc l = new Loc();
		for (String name : StubData.LOCATION_FIELDS) l.f.put(name, text(e, name));
		Element c = find(e, "Coordinate");
		Element from = c == null ? e : c;
		l.lat = dbl(text(from, "Latitude"));
		l.lng = dbl(text(from, "Longitude"));
		return l;
	}

	private static void location(String name, Loc l, X x, boolean rideFields) {
		x.open(name);
		for (String field : StubData.LOCATION_FIELDS) {
			if (!rideFields && (field.equals("FlightNumber") || field.equals("MeetPointCode"))) continue;
			boolean number = field.equals("LocationGeoType") || field.equals("MeetPointCode");
			x.el(field, number ? String.valueOf(integer(l.get(field))) : l.get(field));
		}
		x.open("Coordinate").el("Latitude", l.lat).el("Longitude", l.lng).close("Coordinate").close(name);
	}

	// ------------------------------------------------------------------ small XML and value helpers

	/** Builds reply XML with no whitespace between tags. */
	static class X {
		private final StringBuilder sb = new StringBuilder();

		X el(String name, Object value) {
			sb.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
			return this;
		}

		X open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		X close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String local(Element e) {
		String n = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		return n.substring(n.indexOf(':') + 1);
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
		return null;
	}

	private static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && local((Element) n).equalsIgnoreCase(name)) return (Element) n;
		return null;
	}

	/** First descendant with this local name (any case), in document order. */
	static Element find(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			if (local((Element) n).equalsIgnoreCase(name)) return (Element) n;
			Element deeper = find((Element) n, name);
			if (deeper != null) return deeper;
		}
		return null;
	}

	/** Trimmed text of the first descendant with this name; "" when missing or the text "null". */
	static String text(Element e, String name) {
		Element f = find(e, name);
		String v = f == null ? "" : f.getTextContent().trim();
		return v.equals("null") ? "" : v;
	}

	private static int integer(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean bool(String s) {
		return s.trim().equalsIgnoreCase("true") || s.trim().equals("1");
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static LocalDateTime dateTime(String s) {
		if (s.length() < 19) return null;
		try {
			return LocalDateTime.parse(s.substring(0, 19), DATE_TIME);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Ends every session at once (lets a test see the app's return to sign-in). */
	synchronized void expireSessions() {
		data.sessions.clear();
	}

	synchronized StubData state() {
		return data;
	}
}
