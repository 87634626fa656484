/*
 * Every public method here is a static function with no shared state: it turns a request object or
 * a few strings into one SOAP 1.2 request string. The operation-specific builders assemble the
 * operation element, with its default namespace and usually an input wrapper. Most of them then
 * pass that fragment to wrapInSoapEnvelope, which adds the XML declaration, Envelope and Body.
 * Free-text values go through escapeXml on the way in. The ride builders first build repeated stop
 * and provider-field fragments in loops and splice them into the body. buildGetLinkedProfileDetail
 * writes the envelope text itself instead of calling wrapInSoapEnvelope.
 */
package com.tornelix.gw.util;

import android.annotation.SuppressLint;

import com.tornelix.gw.model.ActiveRideStatusRequest;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.DeleteUserLocationRequest;
import com.tornelix.gw.model.DeleteUserPaymentMethodRequest;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.EmailRegisterRequest;
import com.tornelix.gw.model.MeetPointsListRequest;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.GetRideDetailsRequest;
import com.tornelix.gw.model.GetRidesListRequest;
import com.tornelix.gw.model.GetUserInfoRequest;
import com.tornelix.gw.model.GetVehiclesNearLocationRequest;
import com.tornelix.gw.model.InsertUserPaymentMethodRequest;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.LoginAsNewUserCheckProfileRequest;
import com.tornelix.gw.model.LoginAsNewUserProfileChoiceRequest;
import com.tornelix.gw.model.LoginRequest;
import com.tornelix.gw.model.LoginWithDeviceIdProfileChoiceRequest;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RequestRideReceiptRequest;
import com.tornelix.gw.model.ResetUserPasswordRequest;
import com.tornelix.gw.model.ReviewAnswer;
import com.tornelix.gw.model.ReviewPayloadSection;
import com.tornelix.gw.model.RideReviewRequest;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UpdateUserLocationRequest;
import com.tornelix.gw.model.UpdateUserPasswordRequest;
import com.tornelix.gw.model.UpdateUserPaymentMethodRequest;

import java.text.SimpleDateFormat;

/**
 * Builds SOAP 1.2 request strings for operations in the TorneLix.iRideServer namespace by
 * concatenating text. Each method writes elements in the order of its appends. A value passed
 * through escapeXml renders null as empty. A value concatenated directly renders null as the text
 * null and is inserted without escaping.
 */
public class SoapRequestBuilder {

	/**
	 * Reads only apiKey and sessionToken and nests them in getUserInfoInput under GetUserInfo2.
	 * The request itself must be non-null, because both getters are called on it directly and a
	 * null request throws NullPointerException.
	 */
	public static String buildGetUserInfo(GetUserInfoRequest request) {
		String inner = "<GetUserInfo2 xmlns=\"TorneLix.iRideServer\">"
				+ "<getUserInfoInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "</getUserInfoInput>"
				+ "</GetUserInfo2>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * The envelope text is the same for every operation, so the builders differ only in innerXml.
	 * The fragment is appended verbatim with no parsing or escaping, and StringBuilder.append of a
	 * null String writes the four characters null. Callers must therefore pass a complete,
	 * well-formed operation element.
	 */
	public static String wrapInSoapEnvelope(String innerXml) {
		StringBuilder sb = new StringBuilder();
		// The declaration only names UTF-8; the returned value is a Java String with no bytes yet.
		// The code that sends it must encode it as UTF-8 for the declaration to match the payload.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The soap12 prefix declared here is the one used by Body and by both closing tags below.
		// Renaming it means changing all four places, plus the same literal in
		// buildGetLinkedProfileDetail.
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append("<soap12:Body>");
		sb.append(innerXml);
		sb.append("</soap12:Body>");
		sb.append("</soap12:Envelope>");
		return sb.toString();
	}

	/**
	 * Unlike the numbered operations, apiKey and sessionToken sit directly under UserLogout with
	 * no input wrapper element. Both values are written unescaped.
	 */
	public static String buildUserLogout(String apiKey, String userSessionToken) {
		String inner = "<UserLogout xmlns=\"TorneLix.iRideServer\">"
				+ "<apiKey>" + apiKey + "</apiKey>"
				+ "<sessionToken>" + userSessionToken + "</sessionToken>"
						+ "</UserLogout>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Only the tag name is escaped here. For example, a tag name containing & reaches the server
	 * as &amp;, while the two tokens are written exactly as given.
	 */
	public static String buildGetUserRideFieldPickList(String apiKey, String userSessionToken, String providerRideFieldTagName) {
		String inner = "<GetUserRideFieldPickList2 xmlns=\"TorneLix.iRideServer\">"
				+ "<getUserRideFieldPickListInput>"
				+ "<apiKey>" + apiKey + "</apiKey>"
				+ "<sessionToken>" + userSessionToken + "</sessionToken>"
						+ "<providerRideFieldTagName>" + escapeXml(providerRideFieldTagName) + "</providerRideFieldTagName>"
						+ "</getUserRideFieldPickListInput>"
						+ "</GetUserRideFieldPickList2>";
		return wrapInSoapEnvelope(inner);
	}

	// Escapes XML special characters; null or empty input yields an empty string.
	public static String escapeXml(String str)
	{
		if(str != "" && str != null) {
			// The output is never shorter than the input, and one char grows to at most six chars.
			// For example, a string of ten double quotes becomes sixty chars of &quot; repeated.
			StringBuffer sb = new StringBuffer();
			// Works one UTF-16 char at a time. Both halves of a surrogate pair fall to the default
			// case and are copied unchanged. For example, a<b & 'c' becomes a&lt;b &amp;
			// &apos;c&apos;.
			for(int i=0, len=str.length(); i<len; ++i) {
				char c = str.charAt(i);
				switch(c)
				{
				// Escaping both quote kinds as well as < and > lets the result sit in element text
				// or inside an attribute value quoted with either character. All builders in this
				// class use it only as element text.
				case '<':   sb.append("&lt;"); break;
				case '>':   sb.append("&gt;"); break;
				case '\'':  sb.append("&apos;"); break;
				case '"':   sb.append("&quot;"); break;
				// The ampersand is handled like any other char in a single pass, so entities
				// produced in this call are never escaped twice. Escaping an already escaped
				// string turns &lt; into &amp;lt;, so escape each value exactly once.
				case '&':   sb.append("&amp;"); break;
				// Any char without a case, including control characters such as tab or newline, is
				// copied unchanged.
				default:    sb.append(c); break;
				}
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Same two-field shape as buildUserLogout: no wrapper element and both tokens unescaped.
	 */
	public static String buildGetUserLocationsAll(String apiKey, String userSessionToken) {
		String inner = "<GetUserLocationsAll xmlns=\"TorneLix.iRideServer\">"
				+ "<apiKey>" + apiKey + "</apiKey>"
				+ "<sessionToken>" + userSessionToken + "</sessionToken>"
						+ "</GetUserLocationsAll>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Same shape as buildUserLogout. The operation receives only the key and the session token, so
	 * the provider is identified by the token alone.
	 */
	public static String buildGetSessionProviderInfoForToken(String apiKey, String userSessionToken) {
		String inner = "<GetSessionProviderInfoForToken xmlns=\"TorneLix.iRideServer\">"
				+ "<apiKey>" + apiKey + "</apiKey>"
				+ "<sessionToken>" + userSessionToken + "</sessionToken>"
						+ "</GetSessionProviderInfoForToken>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Takes no session token, only apiKey and providerId, and both are concatenated unescaped
	 * inside getRegistrationRequirementsInput.
	 */
	public static String buildGetRegistrationRequirements(String apiKey, String providerId) {
		String inner =  "<GetRegistrationRequirements xmlns=\"TorneLix.iRideServer\">"
				+ "<getRegistrationRequirementsInput>"
				+ "<apiKey>" + apiKey + "</apiKey>"
						+ "<providerId>" + providerId + "</providerId>"
						+ "</getRegistrationRequirementsInput>"
						+ "</GetRegistrationRequirements>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Same two-field, wrapper-less shape as buildGetUserLocationsAll.
	 */
	public static String buildGetUserPaymentMethodsAll(String apiKey, String userSessionToken) {
		String inner = "<GetUserPaymentMethodsAll xmlns=\"TorneLix.iRideServer\">"
				+ "<apiKey>" + apiKey + "</apiKey>"
				+ "<sessionToken>" + userSessionToken + "</sessionToken>"
						+ "</GetUserPaymentMethodsAll>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Only the email address and password are escaped, since they can hold markup characters. The
	 * device, version, provider and activation-code values are written as their default string
	 * form, so null shows up as the text null.
	 */
	public static String buildUserLoginWithEmailAddressCheckProfile(EmailLoginRequest login) {
		String inner = "<UserLoginWithEmailAddressCheckProfile2 xmlns=\"TorneLix.iRideServer\">"
				+ "<userLoginWithEmailAddressInput>"
				+ "<apiKey>" + login.getApiKey() + "</apiKey>"
				+ "<emailAddress>" + escapeXml(login.getEmailAddress()) + "</emailAddress>"
				+ "<userPassword>" + escapeXml(login.getUserPassword()) + "</userPassword>"
				+ "<deviceType>" + login.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + login.getDeviceId() + "</deviceId>"
				+ "<clientAppVersion>" + login.getClientAppVersion() + "</clientAppVersion>"
				+ "<sessionProviderId>" + login.getSessionProviderId() + "</sessionProviderId>"
				+ "<deviceActivationCode>" + login.getDeviceActivationCode() + "</deviceActivationCode>"
						+ "</userLoginWithEmailAddressInput>"
						+ "</UserLoginWithEmailAddressCheckProfile2>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Matches buildUserLoginWithEmailAddressCheckProfile except for the element names and one
	 * field: profileChoice takes the place of deviceActivationCode.
	 */
	public static String buildUserLoginWithEmailAddressProfileChoice(EmailRegisterRequest login) {
		String inner = "<UserLoginWithEmailAddressProfileChoice xmlns=\"TorneLix.iRideServer\">"
				+ "<userLoginWithEmailAddressProfileChoiceInput>"
				+ "<apiKey>" + login.getApiKey() + "</apiKey>"
				+ "<emailAddress>" + escapeXml(login.getEmailAddress()) + "</emailAddress>"
				+ "<userPassword>" + escapeXml(login.getUserPassword()) + "</userPassword>"
				+ "<deviceType>" + login.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + login.getDeviceId() + "</deviceId>"
				+ "<clientAppVersion>" + login.getClientAppVersion() + "</clientAppVersion>"
				+ "<sessionProviderId>" + login.getSessionProviderId() + "</sessionProviderId>"
				+ "<profileChoice>" + login.getProfileChoice() + "</profileChoice>"
				+ "</userLoginWithEmailAddressProfileChoiceInput>"
				+ "</UserLoginWithEmailAddressProfileChoice>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * The password is the only escaped value. referenceNumber is written as an empty element on
	 * every call, whatever the request holds.
	 */
	public static String buildUserLoginWithDeviceIdCheckProfile(LoginRequest login) {
		String inner = "<UserLoginWithDeviceIdCheckProfile2 xmlns=\"TorneLix.iRideServer\">"
				+ "<userLoginWithDeviceIdInput>"
				+ "<apiKey>" + login.getApiKey() + "</apiKey>"
				+ "<deviceType>" + login.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + login.getDeviceId() + "</deviceId>"
				+ "<userPassword>" + escapeXml(login.getUserPassword()) + "</userPassword>"
				+ "<clientAppVersion>" + login.getClientAppVersion() + "</clientAppVersion>"
				+ "<sessionProviderId>" + login.getSessionProviderId() + "</sessionProviderId>"
				+ "<deviceActivationCode>" + login.getDeviceActivationCode() + "</deviceActivationCode>"
				+ "<referenceNumber></referenceNumber>"
				+ "</userLoginWithDeviceIdInput>"
						+ "</UserLoginWithDeviceIdCheckProfile2>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Same field set as buildUserLoginWithDeviceIdCheckProfile up to sessionProviderId, then
	 * profileChoice. It sends neither deviceActivationCode nor referenceNumber.
	 */
	public static String buildUserLoginWithDeviceIdProfileChoice(
			LoginWithDeviceIdProfileChoiceRequest login) {
		String inner = "<UserLoginWithDeviceIdProfileChoice xmlns=\"TorneLix.iRideServer\">"
				+ "<userLoginWithDeviceIdProfileChoiceInput>"
				+ "<apiKey>" + login.getApiKey() + "</apiKey>"
				+ "<deviceType>" + login.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + login.getDeviceId() + "</deviceId>"
				+ "<userPassword>" + escapeXml(login.getUserPassword()) + "</userPassword>"
				+ "<clientAppVersion>" + login.getClientAppVersion() + "</clientAppVersion>"
				+ "<sessionProviderId>" + login.getSessionProviderId() + "</sessionProviderId>"
				+ "<profileChoice>" + login.getProfileChoice() + "</profileChoice>"
				+ "</userLoginWithDeviceIdProfileChoiceInput>"
				+ "</UserLoginWithDeviceIdProfileChoice>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * getInitialUserPaymentMethod is called once per payment child, nine times in all, so it must
	 * return a non-null object or the method throws NullPointerException. Names, email, password,
	 * both phone numbers, holder name and postal code are escaped. The card number and the result
	 * of AppUtils.cardTypeName are written as returned.
	 */
	public static String buildUserLoginAsNewUserCheckProfile(LoginAsNewUserCheckProfileRequest login) {
		String inner = "<UserLoginAsNewUserCheckProfile2 xmlns=\"TorneLix.iRideServer\">"
				+ "<userLoginAsNewUserInput>"
				+ "<apiKey>" + login.getApiKey() + "</apiKey>"
				+ "<firstName>" + escapeXml(login.getFirstName()) + "</firstName>"
				+ "<lastName>" + escapeXml(login.getLastName()) + "</lastName>"
				+ "<emailAddress>" + escapeXml(login.getEmailAddress()) + "</emailAddress>"
				+ "<userPassword>" + escapeXml(login.getUserPassword()) + "</userPassword>"
				+ "<devicePhoneNumber>" + escapeXml(login.getDevicePhoneNumber()) + "</devicePhoneNumber>"
				+ "<otherPhoneNumber>" + escapeXml(login.getOtherPhoneNumber()) + "</otherPhoneNumber>"
				+ "<deviceType>" + login.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + login.getDeviceId() + "</deviceId>"
				+ "<clientAppVersion>" + login.getClientAppVersion() + "</clientAppVersion>"
				+ "<defaultProviderId>" + login.getDefaultProviderId() + "</defaultProviderId>"
				+ "<deviceActivationCode>" + login.getDeviceActivationCode() + "</deviceActivationCode>"
				+ "<initialUserPaymentMethod>"
				+ "<PaymentMethodId>" + login.getInitialUserPaymentMethod().getPaymentMethodId() + "</PaymentMethodId>"
				+ "<IsDefault>" + login.getInitialUserPaymentMethod().isDefault() + "</IsDefault>"
				+ "<PaymentMethodType>" + login.getInitialUserPaymentMethod().getPaymentMethodType() + "</PaymentMethodType>"
				+ "<CreditCardNumber>" + login.getInitialUserPaymentMethod().getCardNumber() + "</CreditCardNumber>"
				+ "<CreditCardHolderName>" + escapeXml(login.getInitialUserPaymentMethod().getHolderName()) + "</CreditCardHolderName>"
				+ "<CreditCardExpMonth>" + login.getInitialUserPaymentMethod().getCreditCardExpMonth() + "</CreditCardExpMonth>"
				+ "<CreditCardExpYear>" + login.getInitialUserPaymentMethod().getCreditCardExpYear() + "</CreditCardExpYear>"
				+ "<CreditCardType>" + AppUtils.cardTypeName(login.getInitialUserPaymentMethod().getCardType()) + "</CreditCardType>"
				+ "<CreditCardPostalCode>" + escapeXml(login.getInitialUserPaymentMethod().getPostalCode()) + "</CreditCardPostalCode>"
				+ "</initialUserPaymentMethod>"
				+ "</userLoginAsNewUserInput>"
				+ "</UserLoginAsNewUserCheckProfile2>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Sends the same personal and device fields as buildUserLoginAsNewUserCheckProfile, followed
	 * by profileChoice. It has no deviceActivationCode and no initialUserPaymentMethod block.
	 */
	public static String buildUserLoginAsNewUserProfileChoice(
			LoginAsNewUserProfileChoiceRequest login) {
		String inner = "<UserLoginAsNewUserProfileChoice xmlns=\"TorneLix.iRideServer\">"
				+ "<userLoginAsNewUserProfileChoiceInput>"
				+ "<apiKey>" + login.getApiKey() + "</apiKey>"
				+ "<firstName>" + escapeXml(login.getFirstName()) + "</firstName>"
				+ "<lastName>" + escapeXml(login.getLastName()) + "</lastName>"
				+ "<emailAddress>" + escapeXml(login.getEmailAddress()) + "</emailAddress>"
				+ "<userPassword>" + escapeXml(login.getUserPassword()) + "</userPassword>"
				+ "<devicePhoneNumber>" + escapeXml(login.getDevicePhoneNumber()) + "</devicePhoneNumber>"
				+ "<otherPhoneNumber>" + escapeXml(login.getOtherPhoneNumber()) + "</otherPhoneNumber>"
				+ "<deviceType>" + login.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + login.getDeviceId() + "</deviceId>"
				+ "<clientAppVersion>" + login.getClientAppVersion() + "</clientAppVersion>"
				+ "<defaultProviderId>" + login.getDefaultProviderId() + "</defaultProviderId>"
				+ "<profileChoice>" + login.getProfileChoice() + "</profileChoice>"
				+ "</userLoginAsNewUserProfileChoiceInput>"
				+ "</UserLoginAsNewUserProfileChoice>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Getter and element names do not line up one to one: getEmail feeds emailAddress, getAltPhone
	 * feeds userPhoneNumber and getPhone feeds devicePhoneNumber. canLoginWithoutPin is read from
	 * the core info but written after clientAppVersion, outside the userCoreInfo element.
	 * getUserCoreInfo must be non-null.
	 */
	public static String buildUpdateUserInfo(UpdateUserInfoRequest request) {
		String inner = "<UpdateUserInfo2 xmlns=\"TorneLix.iRideServer\">"
				+ "<updateUserInfoInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<userCoreInfo>"
				+ "<emailAddress>" + escapeXml(request.getUserCoreInfo().getEmail()) + "</emailAddress>"
				+ "<firstName>" + escapeXml(request.getUserCoreInfo().getFirstName()) + "</firstName>"
				+ "<lastName>" + escapeXml(request.getUserCoreInfo().getLastName()) + "</lastName>"
				+ "<userPhoneNumber>" + escapeXml(request.getUserCoreInfo().getAltPhone()) + "</userPhoneNumber>"
				+ "<defaultProviderId>" + request.getUserCoreInfo().getDefaultProviderId() + "</defaultProviderId>"
				+ "<devicePhoneNumber>" + escapeXml(request.getUserCoreInfo().getPhone()) + "</devicePhoneNumber>"
				+ "</userCoreInfo>"
				+ "<clientAppVersion>" + escapeXml(request.getClientAppVersion()) + "</clientAppVersion>"
				+ "<canLoginWithoutPin>" + String.valueOf(request.getUserCoreInfo().canLoginWithoutPin()) + "</canLoginWithoutPin>"
				+ "</updateUserInfoInput>"
				+ "</UpdateUserInfo2>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * The location label is escaped because it is free text. The element carries only the label,
	 * so the server identifies the location by that label.
	 */
	public static String buildDeleteUserLocation(DeleteUserLocationRequest request) {
		String inner = "<DeleteUserLocation2 xmlns=\"TorneLix.iRideServer\">"
				+ "<deleteUserLocationInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<locationLabel>" + escapeXml(request.getLocationLabel()) + "</locationLabel>"
				+ "</deleteUserLocationInput>"
				+ "</DeleteUserLocation2>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * Every value here, including apiKey, goes through escapeXml, so a null field becomes an empty
	 * element rather than the text null.
	 */
	public static String buildCancelRide(CancelRideRequest request) {
		String inner = "<CancelRide xmlns=\"TorneLix.iRideServer\">"
				+ "<cancelRideInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ "<providerResNo>" + escapeXml(request.getProviderResNo()) + "</providerResNo>"
				+ "</cancelRideInput>"
				+ "</CancelRide>";
		return wrapInSoapEnvelope(inner);
	}

	@SuppressLint("SimpleDateFormat")
	public static String buildChangeRide(ChangeRideRequest request) {
		// The request body is built in stages. First come the fixed ride fields, then the stops
		// and providerRideFields fragments, then the optional wait elements and the passenger
		// selection. Because inner is extended in that sequence, the order of the += statements is
		// the element order the server receives.
		String inner = "<ChangeRide xmlns=\"TorneLix.iRideServer\">"
				+ "<changeRideInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<providerResNo>" + request.getProviderResNo() + "</providerResNo>"
				+ "<changeRideDetails>"
				+ "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getDetails().getPickupDateTime()) + "</pickupDateTimeLocal>"
				+ "<vehicleTypeRequested>" + request.getDetails().getVehicleTypeRequested() + "</vehicleTypeRequested>"
				+ "<pickup>" + Location2.toXml(request.getDetails().getPickup()) + "</pickup>"
				+ "<dropoff>" + Location2.toXml(request.getDetails().getDropoff()) + "</dropoff>"
				+ "<meetGreetRequested>" + request.getDetails().getMeetGreetRequested() + "</meetGreetRequested>"
				+ "<PricingMethod>" + request.getDetails().getPricingMethod() + "</PricingMethod>"
				+ "<rideTypeRequested>" + request.getDetails().getRideTypeRequested() + "</rideTypeRequested>"
				+ "<hourlyRideMinutesRequested>" + request.getDetails().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>"
				+ "<numberOfPassengers>" + request.getDetails().getNumberOfPassengers() + "</numberOfPassengers>"
				+ "<paymentMethod>" + request.getDetails().getPaymentMethod() + "</paymentMethod>"
				+ "<passengerFirstName>" + escapeXml(request.getDetails().getPassengerFirstName())+ "</passengerFirstName>"
				+ "<passengerLastName>" + escapeXml(request.getDetails().getPassengerLastName())+ "</passengerLastName>"
				+ "<creditCardNo>" + request.getDetails().getCreditCardNo() + "</creditCardNo>"
				+ "<creditCardHolderName>" + escapeXml(request.getDetails().getCreditCardHolderName()) + "</creditCardHolderName>"
				+ "<creditCardExpMonth>" + request.getDetails().getCreditCardExpMonth() + "</creditCardExpMonth>"
				+ "<creditCardExpYear>" + request.getDetails().getCreditCardExpYear() + "</creditCardExpYear>"
				+ "<creditCardSecurityCode>" + escapeXml(request.getDetails().getCreditCardSecurityCode()) + "</creditCardSecurityCode>"
				+ "<creditCardType>" + request.getDetails().getCreditCardType() + "</creditCardType>"
				+ "<creditCardPostalCode>" + escapeXml(request.getDetails().getCreditCardPostalCode()) + "</creditCardPostalCode>"
				+ "<userComments>" + escapeXml(request.getDetails().getUserComments()) + "</userComments>"
				+ "<providerSpecificFields>0</providerSpecificFields>";

		// The stops list must be non-null. An empty list skips the loop and leaves stops_inner
		// empty, so the element becomes <stops></stops>. With two stops the fragment is two
		// Location elements, in list order.
		String stops_inner = "";
		if (request.getDetails().getStops().size() > 0) {
			for (int j = 0; j < request.getDetails().getStops().size(); j++) {
				stops_inner += "<Location>" + Location2.toXml(request.getDetails().getStops().get(j)) + " </Location>";
			}
		}

		inner += "<stops>" + stops_inner + "</stops>";

		// Each provider ride field becomes one PRFValue with TagName, FieldValue and FieldKey in
		// that order, all escaped. For example, a value of A&B is sent as A&amp;B. An empty list
		// yields an empty providerRideFields element.
		String prf_inner = "";
		if (request.getDetails().getProviderRideFields().size() > 0) {
			for (int j = 0; j < request.getDetails().getProviderRideFields().size(); j++) {
				prf_inner += "<PRFValue>" + "<TagName>" + escapeXml(request.getDetails().getProviderRideFields().get(j).getTagName()) + "</TagName>"
						+ "<FieldValue>" + escapeXml(request.getDetails().getProviderRideFields().get(j).getValue()) + "</FieldValue>"
						+ "<FieldKey>" + escapeXml(request.getDetails().getProviderRideFields().get(j).getFieldKey()) + "</FieldKey>"
						+ "</PRFValue>";
			}

		}

		inner += "<providerRideFields>" + prf_inner + "</providerRideFields>";
		inner += (String.valueOf(request.getDetails().getAuthorizedWait()) != null) ? "<authorizedWait>" + request.getDetails().getAuthorizedWait() + "</authorizedWait>" : "";
		inner += (String.valueOf(request.getDetails().getAuthorizedWaitMinutes()) != null) ? "<authorizedWaitMinutes>" + request.getDetails().getAuthorizedWaitMinutes() + "</authorizedWaitMinutes>" : "";

		// The closing tags must mirror the openings in reverse: first changeRideDetails, then
		// changeRideInput, then ChangeRide.
		inner += "<selectedPassengerMode>" + request.getDetails().getSelectedPassengerMode() + "</selectedPassengerMode>"
				+ "<selectedPassengerProfileId>" + request.getDetails().getSelectedPassengerProfileId() + "</selectedPassengerProfileId>"
						+ "</changeRideDetails>"
						+ "</changeRideInput>"
						+ "</ChangeRide>";
		return wrapInSoapEnvelope(inner);

	}

	/**
	 * The old label, escaped, names the stored location to replace. The new location is the
	 * Location2.toXml fragment inside updatedLocation.
	 */
	public static String buildUpdateUserLocation(UpdateUserLocationRequest request) {
		String inner = "<UpdateUserLocation3 xmlns=\"TorneLix.iRideServer\">"
				+ "<updateUserLocationInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<oldLocationLabel>" + escapeXml(request.getOldLocationLabel()) + "</oldLocationLabel>"
				+ "<updatedLocation>" + Location2.toXml(request.getUpdatedLocation()) + "</updatedLocation>"
				+ "</updateUserLocationInput>"
				+ "</UpdateUserLocation3>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetVehiclesNearLocation(GetVehiclesNearLocationRequest request) {
		// The coordinate fragment is built first and spliced between sessionToken and
		// vehicleTypeIds. Latitude and longitude use their default string conversion, with no
		// formatting or escaping.
		String locationXml = "<userCoordinate>" + "<Latitude>" + request.getUserCoordinate().getLatitude() + "</Latitude>" + "<Longitude>" + request.getUserCoordinate().getLongitude()
				+ "</Longitude>" + "</userCoordinate>";
		String inner = "<GetVehiclesNearLocation xmlns=\"TorneLix.iRideServer\">"
				+ "<getVehiclesNearLocationInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ locationXml
				+ "<vehicleTypeIds>" + escapeXml(request.getVehicleTypeIds()) + "</vehicleTypeIds>"
				+ "</getVehiclesNearLocationInput>"
				+ "</GetVehiclesNearLocation>";
		return wrapInSoapEnvelope(inner);
	}


	@SuppressLint("SimpleDateFormat")
	public static String buildGetRate(RateRequest request) {
		// The stops fragment is built before the body because the body is a single expression.
		// Unlike buildChangeRide and buildBookRide, no space precedes the closing Location tag
		// here.
		String locstops_inner = "";
		if (request.getRideDetails().getStops().size() > 0) {
			for (int j = 0; j < request.getRideDetails().getStops().size(); j++) {
				locstops_inner += "<Location>" + Location2.toXml(request.getRideDetails().getStops().get(j)) + "</Location>";
			}
		}

		// Only the api key, token, pickup time, vehicle type, pickup, dropoff, pricing method,
		// ride type, hourly minutes, passenger count and stops come from the request.
		// meetGreetRequested and every passenger, payment and comment element are fixed literals
		// written the same way on every call.
		String inner = "<GetRate xmlns=\"TorneLix.iRideServer\">"
				+ "<getRateInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<getRateRideDetails>"
				+ "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getRideDetails().getPickupDateTime()) + "</pickupDateTimeLocal>"
				+ "<vehicleTypeRequested>" + request.getRideDetails().getVehicleTypeRequested() + "</vehicleTypeRequested>"
				+ "<pickup>" + Location2.toXml(request.getRideDetails().getPickup()) + "</pickup>"
				+ "<dropoff>" + Location2.toXml(request.getRideDetails().getDropoff()) + "</dropoff>"
				+ "<meetGreetRequested>0</meetGreetRequested>"
				+ "<PricingMethod>" + request.getRideDetails().getPricingMethod() + "</PricingMethod>"
				+ "<rideTypeRequested>" + request.getRideDetails().getRideTypeRequested() + "</rideTypeRequested>"
				+ "<hourlyRideMinutesRequested>" + request.getRideDetails().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>"
				+ "<numberOfPassengers>" + request.getRideDetails().getNumberOfPassengers() + "</numberOfPassengers>"
				+ "<paymentMethod>0</paymentMethod>"
				+ "<passengerFirstName>blank</passengerFirstName>"
				+ "<passengerLastName>blank</passengerLastName>"
				+ "<creditCardNo>blank</creditCardNo>"
				+ "<creditCardHolderName>blank</creditCardHolderName>"
				+ "<creditCardExpMonth>0</creditCardExpMonth>"
				+ "<creditCardExpYear>0</creditCardExpYear>"
				+ "<creditCardSecurityCode>0</creditCardSecurityCode>"
				+ "<creditCardType>0</creditCardType>"
				+ "<creditCardPostalCode></creditCardPostalCode>"
				+ "<userComments>0</userComments>"
				+ "<providerSpecificFields>0</providerSpecificFields>"
				+ "<stops>" + locstops_inner + "</stops>"
				+ "</getRateRideDetails>"
				+ "</getRateInput>"
				+ "</GetRate>";
		return wrapInSoapEnvelope(inner);
	}

	/**
	 * The child elements match the initialUserPaymentMethod block in
	 * buildUserLoginAsNewUserCheckProfile and the newUserPaymentMethod block in
	 * buildInsertUserPaymentMethod, including the use of AppUtils.cardTypeName. A change to the
	 * payment element layout has to be made in all three places.
	 */
	public static String buildUpdateUserPaymentMethod(UpdateUserPaymentMethodRequest request) {
		String inner = "<UpdateUserPaymentMethod2 xmlns=\"TorneLix.iRideServer\">"
				+ "<updateUserPaymentMethodInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<updatedUserPaymentMethod>"
				+ "<PaymentMethodId>" + request.getUpdatedUserPaymentMethod().getPaymentMethodId() + "</PaymentMethodId>"
				+ "<IsDefault>" + request.getUpdatedUserPaymentMethod().isDefault() + "</IsDefault>"
				+ "<PaymentMethodType>" + request.getUpdatedUserPaymentMethod().getPaymentMethodType() + "</PaymentMethodType>"
				+ "<CreditCardNumber>" + request.getUpdatedUserPaymentMethod().getCardNumber() + "</CreditCardNumber>"
				+ "<CreditCardHolderName>" + escapeXml(request.getUpdatedUserPaymentMethod().getHolderName()) + "</CreditCardHolderName>"
				+ "<CreditCardExpMonth>" + request.getUpdatedUserPaymentMethod().getCreditCardExpMonth() + "</CreditCardExpMonth>"
				+ "<CreditCardExpYear>" + request.getUpdatedUserPaymentMethod().getCreditCardExpYear() + "</CreditCardExpYear>"
				+ "<CreditCardType>" + AppUtils.cardTypeName(request.getUpdatedUserPaymentMethod().getCardType()) + "</CreditCardType>"
				+ "<CreditCardPostalCode>" + escapeXml(request.getUpdatedUserPaymentMethod().getPostalCode()) + "</CreditCardPostalCode>"
				+ "</updatedUserPaymentMethod>"
				+ "</updateUserPaymentMethodInput>"
				+ "</UpdateUserPaymentMethod2>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildUpdateUserPassword(UpdateUserPasswordRequest request) {

		// Only the new password is sent, escaped; no current password element is written.
		String inner = "<UpdateUserPassword2 xmlns=\"TorneLix.iRideServer\">"
				+ "<updateUserPasswordInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<newUserPassword>" + escapeXml(request.getNewUserPassword()) + "</newUserPassword>"
				+ "</updateUserPasswordInput>"
				+ "</UpdateUserPassword2>";

		return wrapInSoapEnvelope(inner);
	}

	public static String buildRequestRideReceipt(RequestRideReceiptRequest request) {
		// Every field is escaped, so a null value becomes an empty element rather than the text
		// null.
		String inner = "<RequestRideReceipt2 xmlns=\"TorneLix.iRideServer\">"
				+ "<requestRideReceiptInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ "<providerResNo>" + escapeXml(request.getProviderResNo()) + "</providerResNo>"
				+ "<toEmailAddress>" + escapeXml(request.getToEmailAddress()) + "</toEmailAddress>"
				+ "</requestRideReceiptInput>"
				+ "</RequestRideReceipt2>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildResetUserPassword(ResetUserPasswordRequest request) {
		// Needs no session token. deviceType is concatenated raw, while the email, device id and
		// version are escaped.
		String inner = "<ResetUserPassword xmlns=\"TorneLix.iRideServer\">"
				+ "<resetUserPasswordInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<emailAddress>" + escapeXml(request.getEmailAddress()) + "</emailAddress>"
				+ "<deviceType>" + request.getDeviceType() + "</deviceType>"
				+ "<deviceId>" + escapeXml(request.getDeviceId()) + "</deviceId>"
				+ "<clientAppVersion>" + escapeXml(request.getClientAppVersion()) + "</clientAppVersion>"
				+ "</resetUserPasswordInput>"
				+ "</ResetUserPassword>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetRidesList(GetRidesListRequest request) {
		// startDate and endDate use the getters' default string form. They are not passed through
		// SimpleDateFormat like the pickup times in the ride builders, so whatever formats those
		// values also decides what the server receives here.
		String inner = "<GetRidesList xmlns=\"TorneLix.iRideServer\">"
				+ "<getRidesListInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<rideListType>" + request.getRideListType() + "</rideListType>"
				+ "<ridesListFilter>"
				+ "<passengerSearchType>" + request.getRidesListFilter().getPassengerSearchType() + "</passengerSearchType>"
				+ "<passengerProfileId>" + request.getRidesListFilter().getPassengerProfileId() + "</passengerProfileId>"
				+ "<startDate>" + request.getRidesListFilter().getStartDate() + "</startDate>"
				+ "<endDate>" + request.getRidesListFilter().getEndDate() + "</endDate>"
				+ "</ridesListFilter>"
				+ "</getRidesListInput>"
				+ "</GetRidesList>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetRideDetails(GetRideDetailsRequest request) {
		// Only apiKey is left unescaped; the token and reservation number are escaped.
		String inner = "<GetRideDetails xmlns=\"TorneLix.iRideServer\">"
				+ "<getRideDetailsInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ "<providerResNo>" + escapeXml(request.getProviderResNo()) + "</providerResNo>"
				+ "</getRideDetailsInput>"
				+ "</GetRideDetails>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetActiveRideStatus(ActiveRideStatusRequest request) {
		// All three values are escaped, the same shape as buildCancelRide under different element
		// names.
		String inner = "<GetActiveRideStatus xmlns=\"TorneLix.iRideServer\">"
				+ "<getActiveRideStatusInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ "<providerResNo>" + escapeXml(request.getProviderResNo()) + "</providerResNo>"
				+ "</getActiveRideStatusInput>"
				+ "</GetActiveRideStatus>";

		return wrapInSoapEnvelope(inner);
	}

	public static String buildRideReviewSubmitRatings(RideReviewRequest request) {
		// Sections and rows are nested in list order. For example, one section with two rows
		// produces one RideReviewRatingSection whose Rows element holds two RideReviewRatingRow
		// entries. An empty section list gives an empty RatingSections element.
		String rating_sections = "";
		for (ReviewPayloadSection section : request.getRatingSections()) {
			rating_sections += "<RideReviewRatingSection>" + "<Id>" + section.getId() + "</Id>" + "<Rows>";

			for (ReviewAnswer row : section.getRows()) {
				// Row and section ids and the rating are concatenated without escaping. Each row's
				// Id is preceded by a space, as written in the literal.
				rating_sections += "<RideReviewRatingRow>" + " <Id>" + row.getId() + "</Id>" + "<Rating>"
						+ row.getRating() + "</Rating>" + "</RideReviewRatingRow>";
			}
			rating_sections += "</Rows>" + "</RideReviewRatingSection>";
		}

		// The rating sections string is complete before this point, so the body is one expression
		// that places it last inside the input element.
		String inner = "<RideReviewSubmitRatings xmlns=\"TorneLix.iRideServer\">"
				+ "<rideReviewSubmitRatingsInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<providerResNo>" + request.getProviderResNo() + "</providerResNo>"
				+ "<RatingSections>" + rating_sections + "</RatingSections>"
				+ "</rideReviewSubmitRatingsInput>"
				+ "</RideReviewSubmitRatings>";

		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetAirportsList(AirportsListRequest request) {
		// Both values are escaped, and the body has the same shape as buildGetMeetPointsList and
		// buildGetAirlinesList.
		String inner = "<GetAirportsList xmlns=\"TorneLix.iRideServer\">"
				+ "<getAirportsListInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ "</getAirportsListInput>"
				+ "</GetAirportsList>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetMeetPointsList(MeetPointsListRequest request) {
		// Differs from buildGetAirportsList only in the operation and wrapper element names.
		String inner = "<GetMeetPointsList xmlns=\"TorneLix.iRideServer\">"
				+ "<getMeetPointsListInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken())	+ "</sessionToken>"
				+ "</getMeetPointsListInput>"
				+ "</GetMeetPointsList>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetAirlinesList(AirlinesListRequest request) {
		// Differs from buildGetAirportsList only in the operation and wrapper element names.
		String inner = "<GetAirlinesList xmlns=\"TorneLix.iRideServer\">"
				+ "<getAirlinesListInput>"
				+ "<apiKey>" + escapeXml(request.getApiKey()) + "</apiKey>"
				+ "<sessionToken>" + escapeXml(request.getSessionToken()) + "</sessionToken>"
				+ "</getAirlinesListInput>"
				+ "</GetAirlinesList>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildInsertUserPaymentMethod(InsertUserPaymentMethodRequest request) {
		// The operation element has no numeric suffix, unlike UpdateUserPaymentMethod2 and
		// DeleteUserPaymentMethod2. getNewUserPaymentMethod must be non-null, because it is called
		// for each child element.
		String inner = "<InsertUserPaymentMethod xmlns=\"TorneLix.iRideServer\">"
				+ "<insertUserPaymentMethodInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<newUserPaymentMethod>"
				+ "<PaymentMethodId>" + request.getNewUserPaymentMethod().getPaymentMethodId() + "</PaymentMethodId>"
				+ "<IsDefault>" + request.getNewUserPaymentMethod().isDefault() + "</IsDefault>"
				+ "<PaymentMethodType>" + request.getNewUserPaymentMethod().getPaymentMethodType() + "</PaymentMethodType>"
				+ "<CreditCardNumber>" + request.getNewUserPaymentMethod().getCardNumber() + "</CreditCardNumber>"
				+ "<CreditCardHolderName>" + escapeXml(request.getNewUserPaymentMethod().getHolderName()) + "</CreditCardHolderName>"
				+ "<CreditCardExpMonth>" + request.getNewUserPaymentMethod().getCreditCardExpMonth()+ "</CreditCardExpMonth>"
				+ "<CreditCardExpYear>" + request.getNewUserPaymentMethod().getCreditCardExpYear() + "</CreditCardExpYear>"
				+ "<CreditCardType>" + AppUtils.cardTypeName(request.getNewUserPaymentMethod().getCardType()) + "</CreditCardType>"
				+ "<CreditCardPostalCode>" + escapeXml(request.getNewUserPaymentMethod().getPostalCode()) + "</CreditCardPostalCode>"
				+ "</newUserPaymentMethod>"
				+ "</insertUserPaymentMethodInput>"
				+ "</InsertUserPaymentMethod>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildDeleteUserPaymentMethod(DeleteUserPaymentMethodRequest request) {
		// The id element here is paymentMethodId with a lower-case p, whereas the payment blocks
		// use PaymentMethodId. XML element names are case-sensitive, so each must be kept as
		// written.
		String inner = "<DeleteUserPaymentMethod2 xmlns=\"TorneLix.iRideServer\">"
				+ "<deleteUserPaymentMethodInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<paymentMethodId>" + request.getPaymentMethodId() + "</paymentMethodId>"
				+ "</deleteUserPaymentMethodInput>"
				+ "</DeleteUserPaymentMethod2>";
		return wrapInSoapEnvelope(inner);
	}

	public static String buildGetLinkedProfileDetail(GetLinkedProfileDetailRequest request) {
		// Writes the declaration and envelope inline instead of calling wrapInSoapEnvelope. The
		// prefix and suffix text match that method's output, so an envelope change must be made
		// here as well.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body>"
				+ "<GetLinkedProfileDetail xmlns=\"TorneLix.iRideServer\">"
				+ "<getLinkedProfileDetailInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<linkedProfileIdentifier>"
				+ "<profileId>" + request.getLinkedProfileIdentifier().getId() + "</profileId>"
				+ "<firstName>" + escapeXml(request.getLinkedProfileIdentifier().getFirstName()) + "</firstName>"
				+ "<lastName>" + escapeXml(request.getLinkedProfileIdentifier().getLastName()) + "</lastName>"
				+ "<emailAddress>" + escapeXml(request.getLinkedProfileIdentifier().getEmailAddress()) + "</emailAddress>"
				+ "<locationsAccessLevel>" + request.getLinkedProfileIdentifier().getLocationsAccessLevel() + "</locationsAccessLevel>"
				+ "<billingAccessLevel>" + request.getLinkedProfileIdentifier().getBillingAccessLevel() + "</billingAccessLevel>"
				+ "</linkedProfileIdentifier>"
				+ "</getLinkedProfileDetailInput>"
				+ "</GetLinkedProfileDetail>"
				+ "</soap12:Body>"
				+ "</soap12:Envelope>";
	}

	@SuppressLint("SimpleDateFormat")
	public static String buildBookRide(BookRideRequest request) {
		// The stops and provider-field fragments are built the same way as in buildChangeRide, and
		// an empty list yields an empty container element. getStops and getProviderRideFields must
		// be non-null.
		String stopsXml = "";
		if (request.getDetails().getStops().size() > 0) {
			for (int j = 0; j < request.getDetails().getStops().size(); j++) {
				stopsXml += "<Location>" + Location2.toXml(request.getDetails().getStops().get(j)) + " </Location>";
			}
		}
		// Each entry is escaped field by field. For example, with two provider fields the fragment
		// is two PRFValue elements in list order.
		String rideFieldsXml = "";
		if (request.getDetails().getProviderRideFields().size() > 0) {
			for (int j = 0; j < request.getDetails().getProviderRideFields().size(); j++) {
				rideFieldsXml += "<PRFValue>" + "<TagName>" + escapeXml(request.getDetails().getProviderRideFields().get(j).getTagName()) + "</TagName>"
						+ "<FieldValue>" + escapeXml(request.getDetails().getProviderRideFields().get(j).getValue()) + "</FieldValue>"
						+ "<FieldKey>" + escapeXml(request.getDetails().getProviderRideFields().get(j).getFieldKey()) + "</FieldKey>"
						+ "</PRFValue>";
			}
		}

		// Built ahead of the body and inserted later as authorizedWaitXml then authorizedWaitMinutesXml, so authorizedWait precedes
		// authorizedWaitMinutes, as in buildChangeRide.
		String authorizedWaitMinutesXml = String.valueOf(request.getDetails().getAuthorizedWaitMinutes())  != null ? "<authorizedWaitMinutes>"+request.getDetails().getAuthorizedWaitMinutes()+"</authorizedWaitMinutes>" : "";
		String authorizedWaitXml = String.valueOf(request.getDetails().getAuthorizedWait())  != null ? "<authorizedWait>"+request.getDetails().getAuthorizedWait()+"</authorizedWait>" : "";

		// The element order matches buildChangeRide except that preferredVehicleNo is inserted
		// after providerRideFields. The wait fragments and passenger selection follow it.
		String inner = "<BookRide xmlns=\"TorneLix.iRideServer\">"
				+ "<bookRideInput>"
				+ "<apiKey>" + request.getApiKey() + "</apiKey>"
				+ "<sessionToken>" + request.getSessionToken() + "</sessionToken>"
				+ "<bookRideDetails>"
				+ "<pickupDateTimeLocal>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(request.getDetails().getPickupDateTime()) + "</pickupDateTimeLocal>"
				+ "<vehicleTypeRequested>" + request.getDetails().getVehicleTypeRequested() + "</vehicleTypeRequested>"
				+ "<pickup>" + Location2.toXml(request.getDetails().getPickup()) + "</pickup>"
				+ "<dropoff>" + Location2.toXml(request.getDetails().getDropoff()) + "</dropoff>"
				+ "<meetGreetRequested>" + request.getDetails().getMeetGreetRequested() + "</meetGreetRequested>"
				+ "<PricingMethod>" + request.getDetails().getPricingMethod() + "</PricingMethod>"
				+ "<rideTypeRequested>" + request.getDetails().getRideTypeRequested() + "</rideTypeRequested>"
				+ "<hourlyRideMinutesRequested>" + request.getDetails().getHourlyRideMinutesRequested() + "</hourlyRideMinutesRequested>"
				+ "<numberOfPassengers>" + request.getDetails().getNumberOfPassengers() + "</numberOfPassengers>"
				+ "<paymentMethod>" + request.getDetails().getPaymentMethod() + "</paymentMethod>"
				+ "<passengerFirstName>" + escapeXml(request.getDetails().getPassengerFirstName()) + "</passengerFirstName>"
				+ "<passengerLastName>" + escapeXml(request.getDetails().getPassengerLastName()) + "</passengerLastName>"
				+ "<creditCardNo>" + request.getDetails().getCreditCardNo() + "</creditCardNo>"
				+ "<creditCardHolderName>" + escapeXml(request.getDetails().getCreditCardHolderName()) + "</creditCardHolderName>"
				+ "<creditCardExpMonth>" + request.getDetails().getCreditCardExpMonth() + "</creditCardExpMonth>"
				+ "<creditCardExpYear>" + request.getDetails().getCreditCardExpYear() + "</creditCardExpYear>"
				+ "<creditCardSecurityCode>" + escapeXml(request.getDetails().getCreditCardSecurityCode()) + "</creditCardSecurityCode>"
				+ "<creditCardType>" + request.getDetails().getCreditCardType() + "</creditCardType>"
				+ "<creditCardPostalCode>" + escapeXml(request.getDetails().getCreditCardPostalCode()) + "</creditCardPostalCode>"
				+ "<userComments>" + escapeXml(request.getDetails().getUserComments()) + "</userComments>"
				+ "<providerSpecificFields>0</providerSpecificFields>"
				+ "<stops>" + stopsXml + "</stops>"
				+ "<providerRideFields>" + rideFieldsXml + "</providerRideFields>"
				+ "<preferredVehicleNo>" + request.getDetails().getPreferredVehicleNo() + "</preferredVehicleNo>"
				+ authorizedWaitXml
				+ authorizedWaitMinutesXml
				+ "<selectedPassengerMode>" + request.getDetails().getSelectedPassengerMode() + "</selectedPassengerMode>"
				+ "<selectedPassengerProfileId>" + request.getDetails().getSelectedPassengerProfileId() + "</selectedPassengerProfileId>"
				+ "</bookRideDetails>"
				+ "</bookRideInput>"
				+ "</BookRide>";

		// The finished operation element is wrapped once, here. Nothing is sent, because the
		// method only returns the string.
		return wrapInSoapEnvelope(inner);

	}


}
