/*
 * Turns XML replies from the booking web service into typed ApiResponse objects. A caller passes
 * the raw reply text and the name of the result element to parse2. parse2 gets an empty response
 * of the right subclass from createResult, parses the text with a DOM builder and reads
 * ResultCode. For codes 999 and 998 it hands the result element to the one parse method matching
 * that name. Each parse method casts the response to its subclass, takes the first text child of
 * named descendant elements and converts numbers and booleans on the way. Two methods also write
 * static fields elsewhere: parsePaymentMethods sets AppUtils.cards, and parseProviderInfo may set
 * AppConstants.apiKey.
 */
package com.tornelix.gw.util;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.model.LatLng;
import com.tornelix.gw.common.AppConstants;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.ActiveRideStatusResult;
import com.tornelix.gw.model.AddressResultResponse;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.model.AirportsListResult;
import com.tornelix.gw.model.AppSettings;
import com.tornelix.gw.model.CancelRideResult;
import com.tornelix.gw.model.ChangeRideResult;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.EmptyRideInfo;
import com.tornelix.gw.model.Favorite;
import com.tornelix.gw.model.GetSessionProviderInfoForTokenResult;
import com.tornelix.gw.model.GetUserInfo2Result;
import com.tornelix.gw.model.Location2;
import com.tornelix.gw.model.LoginResponse;
import com.tornelix.gw.model.MeetPointsListResult;
import com.tornelix.gw.model.PastRidesResponse;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.model.PaymentMethodsResponse;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.PickListResult;
import com.tornelix.gw.model.PredictionsResult;
import com.tornelix.gw.model.ProviderRideField;
import com.tornelix.gw.model.Ride;
import com.tornelix.gw.model.RideDetails;
import com.tornelix.gw.model.RideDetailsResult;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.RideReviewData;
import com.tornelix.gw.model.RateQuote;
import com.tornelix.gw.model.RegistrationRequirementsResult;
import com.tornelix.gw.model.ReviewItem;
import com.tornelix.gw.model.ReviewSection;
import com.tornelix.gw.model.UserInfo;
import com.tornelix.gw.model.Vehicle;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.model.VehiclesResult;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.entity.Airport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * SimpleDateFormat is built without a Locale throughout, so patterns use the device default locale
 * and time zone; the annotation silences the Android lint warning about that for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class ResponseParser {
	/**
	 * Created once, when the class loads; the class has no instance fields, so every caller of
	 * getInstance shares this object without sharing any per-call parse state.
	 */
	private static ResponseParser instance = new ResponseParser();

	/**
	 * Private, so getInstance is the only way to reach a parser.
	 */
	private ResponseParser(){}

	public static ResponseParser getInstance(){
		return instance;
	}


	/**
	 * Maps a result element name to the empty ApiResponse subclass that the matching parse method
	 * later casts to. The checks are separate ifs with no else, and each name sits in one branch
	 * only, so at most one assignment runs. A name that is not listed returns null, and parse2
	 * calls a setter on the result straight away, so callers must pass a listed name. Example:
	 * GetRateResult yields a RateQuote, which parseRate casts and fills.
	 */
	private ApiResponse createResult(String resultName){
		ApiResponse result = null;
		if(resultName.equals("GetRidesListResult"))
			result = new PastRidesResponse();
		if(resultName.equals("GetSessionProviderInfoForTokenResult"))
			result = new GetSessionProviderInfoForTokenResult();
		if(resultName.equals("GetRegistrationRequirementsResult"))
			result = new RegistrationRequirementsResult();
		// Every login variant shares LoginResponse, including the one whose name ends in Response
		// rather than Result. parse2 routes the same twelve names to parseLogin, so the two lists
		// must be kept identical or a login reply would get the right class but no fields.
		if (resultName.equals("UserLoginWithDeviceId2Result") ||
				resultName.equals("UserLoginWithDeviceIdProfileChoiceResult") ||
				resultName.equals("UserLoginWithDeviceIdCheckProfileResult") ||
				resultName.equals("UserLoginWithDeviceIdCheckProfile2Result") ||
				resultName.equals("UserLoginWithEmailAddress2Result") ||
				resultName.equals("UserLoginWithEmailAddressCheckProfileResult") ||
				resultName.equals("UserLoginWithEmailAddressCheckProfile2Result") ||
				resultName.equals("UserLoginWithEmailAddressProfileChoiceResult") ||
				resultName.equals("UserLoginAsNewUser2Result") ||
				resultName.equals("UserLoginAsNewUserCheckProfileResult") ||
				resultName.equals("UserLoginAsNewUserCheckProfile2Result") ||
				resultName.equals("UserLoginAsNewUserProfileChoiceResponse")){
			result = new LoginResponse();
		}
		// These operations only need the result code and description, so the base class is enough
		// and parse2 runs no field parser for them. RideReviewSubmitRatingsResponse appears here
		// but not in parse2's matching empty branch; neither branch reads fields, so the outcome
		// is the same.
		if (resultName.equals("UserLogoutResult") ||
				resultName.equals("UpdateUserInfo2Result") ||
				resultName.equals("UpdateUserPassword2Result") ||
				resultName.equals("ResetUserPasswordResult") ||
				resultName.equals("InsertUserLocationResult") ||
				resultName.equals("InsertUserPaymentMethodResult") ||
				resultName.equals("DeleteUserLocation2Result") ||
				resultName.equals("DeleteUserPaymentMethod2Result") ||
				resultName.equals("UpdateUserPaymentMethod2Result") ||
				resultName.equals("RideReviewSubmitRatingsResponse") ||
				resultName.equals("UpdateUserLocation3Result")){
			result = new ApiResponse();
		}
		if (resultName.equals("GetUserInfo2Result"))
			result = new GetUserInfo2Result();
		if (resultName.equals("GetUserLocationsAllResult"))
			result = new PredictionsResult();
		if (resultName.equals("GetUserPaymentMethodsAllResult"))
			result = new PaymentMethodsResponse();
		if (resultName.equals("GetRateResult"))
			result = new RateQuote();
		if (resultName.equals("BookRideResult"))
			result = new AddressResultResponse();
		if (resultName.equals("GetActiveRideStatusResult"))
			result = new ActiveRideStatusResult();
		if (resultName.equals("GetRideDetailsResult"))
			result = new RideDetailsResult();
		if (resultName.equals("CancelRideResult"))
			result = new CancelRideResult();
		if (resultName.equals("ChangeRideResult"))
			result = new ChangeRideResult();
		// Receipt requests also carry only a code and a description.
		if (resultName.equals("RequestRideReceipt2Result"))
			result = new ApiResponse();
		if (resultName.equals("GetAirportsListResult"))
			result = new AirportsListResult();
		if (resultName.equals("GetMeetPointsListResult"))
			result = new MeetPointsListResult();
		if (resultName.equals("GetAirlinesListResult"))
			result = new AirlinesListResult();
		if (resultName.equals("GetUserRideFieldPickList2Result"))
			result = new PickListResult();
		if (resultName.equals("GetVehiclesNearLocationResult"))
			result = new VehiclesResult();
		// The linked-profile reply is stored in AppSettings, which parseLinkedProfile casts to and
		// fills.
		if (resultName.equals("GetLinkedProfileDetailResponse"))
			result = new AppSettings();


		// Null when no branch matched the name.
		return result;
	}

	/**
	 * Copies a booking confirmation into an AddressResultResponse. Each field follows one pattern:
	 * take the first descendant with that tag anywhere under element1, and if it has a first
	 * child, read that child's value. A missing element, or one with no content, leaves the setter
	 * uncalled, so the model keeps its default. Numbers go through Double.parseDouble or
	 * Integer.parseInt. These throw NumberFormatException on bad text, and neither this method nor
	 * parse2 catches that, so it reaches parse2's caller.
	 */
	private void parseBookRide(Element element1, ApiResponse result1) {
		AddressResultResponse result = (AddressResultResponse) result1;
		Node node;
		// getElementsByTagName matches at any depth, so item(0) is the first providerResNo in
		// document order below the result element, not necessarily a direct child.
		NodeList list = element1.getElementsByTagName("providerResNo");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setProviderResNo(item.getNodeValue());
		}
		 node = null;
		 // Only the first child node is read. If the element's text is split across several child
		 // nodes, for example by a comment or a CDATA section, only the first piece is kept.
		 list = element1.getElementsByTagName("currencyCode");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setCurrencyCode(item.getNodeValue());
				}
		node = null;
		 // Double.parseDouble trims surrounding whitespace, so text such as 12.50 with spaces
		 // around it still gives 12.5. An element with no content has no child and is skipped
		 // rather than set to 0.
		 list = element1.getElementsByTagName("estimatedTotalCharge");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setEstimatedTotalCharge(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		 list = element1.getElementsByTagName("estimatedRatePerHour");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setEstimatedRatePerHour(Double.parseDouble(item.getNodeValue()));
				}

		node = null;
		 // Disclaimers are kept as one string exactly as sent; no splitting into separate lines or
		 // items happens here.
		 list = element1.getElementsByTagName("rateDisclaimers");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setRateDisclaimers(item.getNodeValue());
				}

		node = null;
		 // Pickup instructions are copied as plain text for display by the caller.
		 list = element1.getElementsByTagName("pickupInstructions");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setPickupInstructions(item.getNodeValue());
				}
		node = null;
		// The charge tags here start with lower-case charges_, while parseRideDetails reads
		// Charges_ with a capital C. Tag matching is case-sensitive, so the two spellings cannot
		// be swapped between the methods.
		list = element1.getElementsByTagName("charges_FlatRate");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setFlatRateCharge(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		 list = element1.getElementsByTagName("charges_Parking");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setParkingCharge(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		 list = element1.getElementsByTagName("charges_Tolls");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setTollsCharge(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		 list = element1.getElementsByTagName("charges_AirportFee");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setAirportFeeCharge(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		 list = element1.getElementsByTagName("charges_Taxes");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setTaxesCharge(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		 // The gratuity percent and the gratuity amount are separate tags, and both are stored
		 // unchanged. Nothing here derives one from the other or checks that they agree.
		 list = element1.getElementsByTagName("charges_GratuityPercent");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setGratuityPercent(Double.parseDouble(item.getNodeValue()));
		}
		 node = null;
		list = element1.getElementsByTagName("charges_Gratuity");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setGratuityCharge(Double.parseDouble(item.getNodeValue()));
		}
		node = null;
		// pricingMethod must be a plain integer. Integer.parseInt does not trim, so a value with
		// spaces around it, or a decimal such as 1.0, throws NumberFormatException.
		list = element1.getElementsByTagName("pricingMethod");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setPricingMethod(Integer.parseInt(item.getNodeValue()));
		}
		node = null;
		// Boolean.parseBoolean returns true only for the text true, in any letter case. Any other
		// text, such as 1 or yes, gives false rather than an error.
		list = element1.getElementsByTagName("switchToLocateMyDriver");
		node = list.item(0);
		if(node!=null){
			Node item = node.getFirstChild();
			if(item!=null)
				result.setSwitchToLocateMyDriver(Boolean.parseBoolean(item.getNodeValue()));
		}
	}





	/**
	 * Builds the user's stored payment methods from every UserPaymentMethod element under the
	 * result, in document order. The list is attached to the response before it is filled, so the
	 * response holds the same list object that grows in the loop. Afterwards the same list is also
	 * assigned to the static AppUtils.cards, so code reading that field sees this reply's methods
	 * until the next call replaces them.
	 */
	private void parsePaymentMethods(Element element1, ApiResponse result1) {
		PaymentMethodsResponse result = (PaymentMethodsResponse) result1;
		ArrayList<PaymentMethod2> list = new ArrayList<>();
		result.setPaymentMethods(list);
		Node node;
		// This uses a descendant search rather than walking a container's child nodes. Whitespace
		// between entries therefore does no harm, and UserPaymentMethod elements at any depth are
		// included.
		NodeList nodes = element1.getElementsByTagName("UserPaymentMethod");

		for (int i=0; i< nodes.getLength(); i++){
			PaymentMethod2 item = new PaymentMethod2();
			Element elem = (Element) nodes.item(i);

			NodeList list2 = null;
			node = null;
			 // Lookups inside the loop are scoped to elem, so each field comes from its own
			 // UserPaymentMethod entry rather than from the first one in the document.
			 list2 = elem.getElementsByTagName("PaymentMethodId");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setPaymentMethodId(Integer.parseInt(attr.getNodeValue()));
					}
			node = null;
			 // IsDefault marks the preferred method. The flag is copied per entry, and nothing
			 // here checks that only one entry carries it.
			 list2 = elem.getElementsByTagName("IsDefault");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setDefault(Boolean.parseBoolean(attr.getNodeValue()));
					}
			node = null;
			 list2 = elem.getElementsByTagName("PaymentMethodType");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setPaymentMethodType(Integer.parseInt(attr.getNodeValue()));
					}
			node = null;
			 // The card number text is stored as the server sends it, with no formatting or
			 // validation here.
			 list2 = elem.getElementsByTagName("CreditCardNumber");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setCardNumber(attr.getNodeValue());
					}
			node = null;
			 list2 = elem.getElementsByTagName("CreditCardHolderName");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setHolderName(attr.getNodeValue());
					}
			node = null;
			 // Expiry month and year are parsed as separate ints; a month like 07 parses to 7.
			 list2 = elem.getElementsByTagName("CreditCardExpMonth");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setCreditCardExpMonth(Integer.parseInt(attr.getNodeValue()));
					}
			node = null;
			 list2 = elem.getElementsByTagName("CreditCardExpYear");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				if(attr!=null)
					item.setCreditCardExpYear(Integer.parseInt(attr.getNodeValue()));
					}
			node = null;
			 list2 = elem.getElementsByTagName("CreditCardType");
			node = list2.item(0);
			if(node!=null){
				Node attr = node.getFirstChild();
				// The raw card type text is turned into a code by PaymentHelper.CardCodes.getCode
				// before it is stored, so the model holds that code, not the server's text.
				if(attr!=null)
					item.setCardType(PaymentHelper.CardCodes.getCode(attr.getNodeValue()));
					}
			// The postal code is read inside a try that drops any exception. A failure here leaves
			// the postal code unset, but the entry is still added to the list.
			try{
				node = null;
				list2 = elem.getElementsByTagName("CreditCardPostalCode");
				node = list2.item(0);
				if(node!=null){
					Node attr = node.getFirstChild();
					if(attr!=null)
						item.setPostalCode(attr.getNodeValue());
				}
			} catch(Exception ex){}
			list.add(item);
		}

		// Shared static copy of the list, replaced on each parse of this reply type.
		AppUtils.cards=list;
	}




	/**
	 * Fills an AirlinesListResult from the children of the first AirlinesList element. The empty
	 * list is set on the result first, so a reply without AirlinesList still yields an empty list.
	 * Each child node is cast to Element, so the container may hold only element children. A
	 * whitespace text node between entries would raise a ClassCastException, which parse2 does not
	 * catch.
	 */
	private void parseAirlines(Element element1, ApiResponse result) {
		AirlinesListResult result1 = (AirlinesListResult) result;
		List <Airline> list = new ArrayList<Airline>();
		result1.setAirlines(list);
		NodeList airlinesListNodes = null;
		Node node;
		NodeList airlinesListCredentials = element1.getElementsByTagName("AirlinesList");
		node = airlinesListCredentials.item(0);
		if (node != null)
			airlinesListNodes = node.getChildNodes();
		
		if (airlinesListNodes != null){
			for (int i=0;i<airlinesListNodes.getLength();i++){
				Airline item = new Airline();
				// Each airline keeps its IATA code and name. Either stays unset if its element is
				// missing or empty, and the airline is added to the list regardless.
				Element elem = (Element) airlinesListNodes.item(i);
				NodeList list1=null; 
				node = null;
				 list1 = elem.getElementsByTagName("AirlineCodeIATA");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setIataCode(attr.getNodeValue());
						}

				node = null;
				 list1 = elem.getElementsByTagName("AirlineName");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setName(attr.getNodeValue());
						}
				list.add(item);
			}
		}
	}




	/**
	 * Builds Airport entries from the children of the first AirportsList element: code, name,
	 * city, state, country and coordinate for each. The list is attached before the loop, so a
	 * missing container gives an empty list. As with airlines, every child must be an Element.
	 */
	private void parseAirports(Element element1, ApiResponse result) {
		AirportsListResult result1 = (AirportsListResult) result;
		List <Airport> list = new ArrayList<Airport>();
		result1.setAirports(list);
		NodeList airportsListNodes = null;
		Node node;
		NodeList airportsListCredentials = element1.getElementsByTagName("AirportsList");
		node = airportsListCredentials.item(0);
		if (node != null)
			airportsListNodes = node.getChildNodes();


		if (airportsListNodes != null){
			for (int i=0;i<airportsListNodes.getLength();i++){
				Airport item = new Airport();
				Element elem = (Element) airportsListNodes.item(i);
				NodeList list1=null;

				Node nodeElem = null;
				 // Searches are scoped to the current airport element, so a tag such as City is
				 // taken from this entry only.
				 list1 = elem.getElementsByTagName("AirportCodeIATA");
				nodeElem = list1.item(0);

				if (nodeElem!=null){
					Node attr = nodeElem.getFirstChild();
					if (attr != null)
						item.setIataCode(attr.getNodeValue());
				}

				nodeElem = null;
				 list1 = elem.getElementsByTagName("AirportName");
				nodeElem = list1.item(0);

				if (nodeElem!=null){
					Node attr = nodeElem.getFirstChild();
					if (attr != null)
						item.setName(attr.getNodeValue());
				}
				nodeElem = null;
				// City is the only text field with a fallback. A missing element, or one with no
				// text, sets an empty string, so each parsed airport carries a city string.
				list1 = elem.getElementsByTagName("City");
				nodeElem = list1.item(0);
				if (nodeElem!=null){
					Node attr = nodeElem.getFirstChild();
					if (attr != null)
						item.setCity(attr.getNodeValue());
					else
						item.setCity("");
				} else
					item.setCity("");
				nodeElem = null;
				// State code, country name and ISO country code have no fallback, unlike City.
				// When absent they stay at whatever default Airport has.
				list1 = elem.getElementsByTagName("StateCode");
				nodeElem = list1.item(0);
				if (nodeElem!=null){
					Node attr = nodeElem.getFirstChild();
					if (attr != null)
						item.setStateCode(attr.getNodeValue());
				}
				nodeElem = null;
				list1 = elem.getElementsByTagName("CountryName");
				nodeElem = list1.item(0);
				if (nodeElem!=null){
					Node attr = nodeElem.getFirstChild();
					if (attr != null)
						item.setCountryName(attr.getNodeValue());
				}
				nodeElem = null;
				list1 = elem.getElementsByTagName("CountryCodeISO");
				nodeElem = list1.item(0);
				if (nodeElem!=null){
					Node attr = nodeElem.getFirstChild();
					if (attr != null)
						item.setCountryCodeIso(attr.getNodeValue());
				}

				// Coordinate children are read by position, not by name: child 0 is latitude and
				// child 1 is longitude. An empty child sets 0, and a missing Coordinate element
				// stores the fresh Coordinate unchanged. Example: two children holding 51.47 and
				// -0.45 give latitude 51.47 and longitude -0.45. The two values must be the first
				// two child nodes, with no text between them.
				Coordinate coordinate = new Coordinate();
				nodeElem = null;
				list1 = elem.getElementsByTagName("Coordinate");
				nodeElem = list1.item(0);
				if (nodeElem != null) {
					NodeList coordinateNodes =nodeElem.getChildNodes();
					nodeElem = coordinateNodes.item(0);
					if (nodeElem!=null){
						Node attr = nodeElem.getFirstChild();
						if (attr != null) {
							coordinate.setLatitude(Double.parseDouble(attr.getNodeValue()));
						} else {
							coordinate.setLatitude(0);
						}
					}
					nodeElem = null;
					nodeElem = coordinateNodes.item(1);
					if (nodeElem!=null){
						Node attr = nodeElem.getFirstChild();
						if (attr != null){
							coordinate.setLongitude(Double.parseDouble(attr.getNodeValue()));
						} else {
							coordinate.setLongitude(0);
						}
					}
					item.setCoordinate(coordinate);
				} else {
					item.setCoordinate(coordinate);
				}

				if (item.getCoordinate() != null)
					list.add(item);
			}
		}
	}




	/**
	 * Reads the MeetPointsList container into Favorite items, each with an integer code and a
	 * description. Code goes through Integer.parseInt, so non-numeric text aborts the whole parse
	 * with NumberFormatException. The container rules match the airline list: the list is attached
	 * even when empty, and every child must be an Element.
	 */
	private void parseMeetPoints(Element element1, ApiResponse result) {
		MeetPointsListResult result1 = (MeetPointsListResult) result;
		List <Favorite> list = new ArrayList<Favorite>();
		result1.setMeetPoints(list);
		NodeList meetPointsListNodes = null;
		Node node;
		NodeList meetPointsListCredentials = element1.getElementsByTagName("MeetPointsList");
		node = meetPointsListCredentials.item(0);
		if (node != null)
			meetPointsListNodes = node.getChildNodes();
		
		if (meetPointsListNodes != null){
			for (int i=0;i<meetPointsListNodes.getLength();i++){
				Favorite item = new Favorite();
				Element elem = (Element) meetPointsListNodes.item(i);
				NodeList list1=null; 
				node = null;
				 list1 = elem.getElementsByTagName("Code");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setCode(Integer.parseInt(attr.getNodeValue()));
						}

				node = null;
				 list1 = elem.getElementsByTagName("Description");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setDescription(attr.getNodeValue());
						}
				list.add(item);
			}
		}

		
	}




	/**
	 * Turns the children of prfPickListItems into key/value PickListItem pairs, keeping the
	 * server's order. Both sides stay strings. A missing ItemKey or ItemValue leaves that side
	 * unset, but the item is still added.
	 */
	private void parsePickList(Element element1, ApiResponse result) {
		PickListResult result1 = (PickListResult) result;
		List <PickListItem> list = new ArrayList<PickListItem>();
		result1.setItems(list);
		NodeList pickList = null;
		Node node;
		NodeList pickListCredentials = element1.getElementsByTagName("prfPickListItems");
		node = pickListCredentials.item(0);
		if (node != null)
			pickList = node.getChildNodes();
		
		if (pickList != null){
			for (int i=0;i<pickList.getLength();i++){
				PickListItem item = new PickListItem();
				Element elem = (Element) pickList.item(i);
				NodeList list1=null; 
				node = null;
				 list1 = elem.getElementsByTagName("ItemKey");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setKey(attr.getNodeValue());
						}

				node = null;
				 list1 = elem.getElementsByTagName("ItemValue");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setValue(attr.getNodeValue());
						}
				list.add(item);
			}
		}

		
	}




	/**
	 * Reads three flat fields: whether terms must be accepted, the terms link and an integer
	 * verification option. Only the first match of each tag anywhere under the result element is
	 * used.
	 */
	private void parseRegistrationRequirements(Element element1, ApiResponse result) {
		RegistrationRequirementsResult result1 = (RegistrationRequirementsResult) result;
		Node node;
		NodeList list1 = element1.getElementsByTagName("mustAcceptTermsAndConditions");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				result1.setMustAcceptTermsAndConditions(Boolean.parseBoolean(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("termsAndConditionsUrl");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				result1.setTermsAndConditionsUrl(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("userVerificationOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				result1.setUserVerificationOption(Integer.parseInt(attr.getNodeValue()));
				}

		
	}




	/**
	 * Builds the provider's AccountData and attaches it to the response before reading any field,
	 * so the object is already on the response if a later conversion throws. Flat fields use the
	 * first matching descendant. The nested sections walk child nodes and cast each one to
	 * Element. Elements that are missing leave the matching setters uncalled, except
	 * RideReviewSettings, which falls back to an empty object.
	 */
	private void parseProviderInfo(Element element1, ApiResponse result) {
		GetSessionProviderInfoForTokenResult result1 = (GetSessionProviderInfoForTokenResult) result;
		AccountData item = new AccountData();
		result1.setProviderInfo(item);
		Node node;
		// ProviderId, DefaultVehicleTypeId and the other id-like fields stay strings, while minute
		// limits and option codes below are parsed as ints.
		NodeList list1 = element1.getElementsByTagName("ProviderId");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setProviderId(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("ProviderName");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setProviderName(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("DefaultVehicleTypeId");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setDefaultVehicleTypeId(attr.getNodeValue());
				}
		node = null;
		 // The minimum lead times for booking and for changing a ride are separate tags, each
		 // parsed as a whole number of minutes.
		 list1 = element1.getElementsByTagName("MinimumMinutesAheadToBookRide");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setMinimumMinutesAheadToBookRide(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("MinimumMinutesAheadToChangeRide");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setMinimumMinutesAheadToChangeRide(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 // The website address and the integration method are copied as text and are not checked
		 // here.
		 list1 = element1.getElementsByTagName("WebsiteAddress");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setWebsiteAddress(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("UserProfileIntegrationMethod");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setUserProfileIntegrationMethod(attr.getNodeValue());
				}
		// Vehicle types are built only when a VehicleTypes element exists. Otherwise
		// setVehicleTypes is never called, and the AccountData keeps its default.
		NodeList  nodesVehicleTypes=null;
		node = null;
		 list1 = element1.getElementsByTagName("VehicleTypes");

		node = list1.item(0);
		if (node!=null){
			nodesVehicleTypes = node.getChildNodes();
			List <VehicleType> vehicleTypes = new ArrayList<VehicleType>();
			for (int i=0; i< nodesVehicleTypes.getLength();i++){
				VehicleType vt = new VehicleType();
				Element elm = (Element) nodesVehicleTypes.item(i);
				node = null;
				 // Lookups use elm, so each value comes from the current vehicle type entry and
				 // not from the first one in the reply.
				 list1 = elm.getElementsByTagName("VehicleTypeId");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setId(attr.getNodeValue());
						}
				node = null;
				 list1 = elm.getElementsByTagName("VehicleTypeDescription");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setDescription(attr.getNodeValue());
						}
				node = null;
				 list1 = elm.getElementsByTagName("VehicleTypeDetails");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setDetails(attr.getNodeValue());
						}
				vehicleTypes.add(vt);
			}
			item.setVehicleTypes(vehicleTypes);
		}


		// Payment method configs follow the same pattern as vehicle types: one PaymentMethod per
		// child element, stored only when PaymentMethodConfigs exists.
		NodeList  nodesPaymentMethodConfigs=null;
		node = null;
		 list1 = element1.getElementsByTagName("PaymentMethodConfigs");

		node = list1.item(0);
		if (node!=null){
			nodesPaymentMethodConfigs = node.getChildNodes();
			ArrayList <PaymentMethod> paymentMethodConfigs = new ArrayList<PaymentMethod>();
			for (int i=0; i< nodesPaymentMethodConfigs.getLength();i++){
				PaymentMethod vt = new PaymentMethod();
				Element elm = (Element) nodesPaymentMethodConfigs.item(i);
				node = null;
				 list1 = elm.getElementsByTagName("PaymentMethodType");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setPaymentMethodType(Integer.parseInt(attr.getNodeValue()));
						}
				node = null;
				 list1 = elm.getElementsByTagName("Description");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setDescription(attr.getNodeValue());
						}
				node = null;
				 // IsCreditCard and ThisUserCanSelect are independent flags per config;
				 // DefaultOrder is an int the caller can sort by.
				 list1 = elm.getElementsByTagName("IsCreditCard");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setCreditCard(Boolean.parseBoolean(attr.getNodeValue()));
						}
				node = null;
				 list1 = elm.getElementsByTagName("ThisUserCanSelect");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setUserCanSelect(Boolean.parseBoolean(attr.getNodeValue()));
						}
				node = null;
				 list1 = elm.getElementsByTagName("DefaultOrder");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						vt.setDefaultOrder(Integer.parseInt(attr.getNodeValue()));
						}
				paymentMethodConfigs.add(vt);
			}
			item.setPaymentMethodConfigs(paymentMethodConfigs);
		}



		node = null;
		 // The reservations phone number is copied as text; ContactUsOption below is an int code.
		 list1 = element1.getElementsByTagName("PhoneNumberReservations");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setReservationsPhoneNumber(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("ContactUsOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setContactUsOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 // nodesPaymentMethodConfigs is reused to hold the PaymentMethodTypes children. The
		 // configs were already stored above, so overwriting the variable does not change them.
		 list1 = element1.getElementsByTagName("PaymentMethodTypes");

		node = list1.item(0);
		if (node!=null){
			nodesPaymentMethodConfigs = node.getChildNodes();
			ArrayList <Integer> paymentMethodTypes = new ArrayList<Integer>();
			for (int i=0; i< nodesPaymentMethodConfigs.getLength();i++){
				
				Element elm = (Element) nodesPaymentMethodConfigs.item(i);
				node = null;
				 // getElementsByTagName searches below elm only, never elm itself. A value is
				 // therefore added only when the child wraps an int element, and only the first
				 // int inside each child is taken.
				 list1 = elm.getElementsByTagName("int");

				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						paymentMethodTypes.add(Integer.parseInt(attr.getNodeValue()));
						}
				// setPaymentMethodTypes runs on every pass with the same list, so the stored list
				// is the one being filled. When the container has no children, the setter is never
				// called.
				item.setPaymentMethodTypes(paymentMethodTypes);
			}
		}		
		
		node = null;
		// The per-user maximums for saved locations and payment methods are ints, stored without
		// range checks.
		list1 = element1.getElementsByTagName("MaximumLocationsAllowedPerUser");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setMaximumLocationsAllowedPerUser(Integer.parseInt(attr.getNodeValue()));
				}

		node = null;
		list1 = element1.getElementsByTagName("MaximumPaymentMethodsAllowedPerUser");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setMaximumPaymentMethodsAllowedPerUser(Integer.parseInt(attr.getNodeValue()));
				}

		node = null;
		 // The option fields from here on are integer codes copied straight from the reply; what
		 // each value means is decided by the code that reads AccountData.
		 list1 = element1.getElementsByTagName("LocateMyDriverOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setLocateMyDriverOption(Integer.parseInt(attr.getNodeValue()));
				}

		node = null;
		 list1 = element1.getElementsByTagName("AddressGeocodeOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setAddressGeocodeOption(Integer.parseInt(attr.getNodeValue()));
				}

		node = null;
		 list1 = element1.getElementsByTagName("CreditCardNumberValidationOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setCreditCardNumberValidationOption(Integer.parseInt(attr.getNodeValue()));
				}

		node = null;
		 list1 = element1.getElementsByTagName("RateDisplayOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setRateDisplayOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("FlightInfoInputOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setFlightInfoInputOption(Integer.parseInt(attr.getNodeValue()));
				}

		node = null;
		 // The message for a pickup time under the threshold is stored as the server's text, ready
		 // to show as is.
		 list1 = element1.getElementsByTagName("BookingPickupTimeUnderThresholdMessage");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setBookingPickupTimeUnderThresholdMessage(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("DriverFieldName");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setDriverFieldName(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("FindACarOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setFindACarOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 // Review settings are read by position among the container's child nodes: 0 is the review
		 // option, 1 the title, 2 the description and 3 the sections list. Reordering or inserting
		 // any node, whitespace included, shifts every value. When the element is absent, an empty
		 // RideReviewData is stored instead, so a review settings object is always set after this
		 // method runs.
		 list1 = element1.getElementsByTagName("RideReviewSettings");

		node = list1.item(0);
		if (node!=null){
			NodeList rrNodes = node.getChildNodes();
			RideReviewData r = new RideReviewData();
			Node attr1 = rrNodes.item(0);
			if (attr1 !=null){
				Node attr2 = attr1.getFirstChild();
				if (attr2 != null)
					r.setReviewOption(Integer.parseInt(attr2.getNodeValue()));
			}
			attr1 = rrNodes.item(1);
			if (attr1 !=null){
				Node attr2 = attr1.getFirstChild();
				if (attr2 != null)
					r.setReviewTitle(attr2.getNodeValue());
			}
			attr1 = rrNodes.item(2);
			if (attr1 !=null){
				Node attr2 = attr1.getFirstChild();
				if (attr2 != null)
					r.setReviewDescription(attr2.getNodeValue());
			}
			attr1 = rrNodes.item(3);
			if (attr1 !=null){
				NodeList pERevs = attr1.getChildNodes();
				
				ArrayList<ReviewSection> prers = new ArrayList<ReviewSection>();
				// Each child of the sections node becomes a ReviewSection with an id, a title and
				// an optional list of row items.
				for (int i=0; i < pERevs.getLength() ; i++){
					ReviewSection p = new ReviewSection();
					Element elm1 = (Element) pERevs.item(i);
					NodeList  list2;
					node = null;
					// getElementsByTagName returns descendants in document order, so the section's
					// own Id and Title must come before its Rows; otherwise the first row's Id or
					// Title would be taken for the section.
					list2 = elm1.getElementsByTagName("Id");
					node = list2.item(0);
					if (node!=null){
						Node attr = node.getFirstChild();
						if (attr != null)
							p.setId(attr.getNodeValue());
						}
					node = null;
					list2 = elm1.getElementsByTagName("Title");
					node = list2.item(0);
					if (node!=null){
						Node attr = node.getFirstChild();
						if (attr != null)
							p.setTitle(attr.getNodeValue());
						}
					node = null;
					list2 = elm1.getElementsByTagName("Rows");
					node = list2.item(0);
					NodeList nodes;
					if (node!=null){
						ArrayList<ReviewItem> rows = new ArrayList<ReviewItem>();
						nodes = node.getChildNodes();
						for (int k=0;  k<nodes.getLength(); k++){
							ReviewItem row = new ReviewItem();
							// elm1 now points at the row. The section's own fields were read
							// before this loop, and nothing after the loop reads the section
							// element again.
							elm1 = (Element) nodes.item(k);
							
							node = null;
							list2 = elm1.getElementsByTagName("Id");
							node = list2.item(0);
							if (node!=null){
								Node attr = node.getFirstChild();
								if (attr != null)
									row.setId(attr.getNodeValue());
								}
							
							node = null;
							list2 = elm1.getElementsByTagName("Title");
							node = list2.item(0);
							if (node!=null){
								Node attr = node.getFirstChild();
								if (attr != null)
									row.setTitle(attr.getNodeValue());
								}
							rows.add(row);
						}
						// A section without a Rows element gets no items list set at all.
						p.setItems(rows);
					}
					
					prers.add(p);
				}
				r.setSections(prers);
			}
			item.setRideReviewSettings(r);	
		} else {
			item.setRideReviewSettings(new RideReviewData());
		}

		
		node = null;
		 // The car-finder display method is an int, and the preferred-vehicle setting is a boolean
		 // parsed with parseBoolean.
		 list1 = element1.getElementsByTagName("FindACarVehicleDisplayMethod");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setFindACarVehicleDisplayMethod(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("FindACarSetPreferredVehicle");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setFindACarSetPreferredVehicle(Boolean.parseBoolean(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("ProviderRideFieldsName");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setProviderRideFieldsName(attr.getNodeValue());
				}
		node = null;
		 // The authorized-wait field settings come as a group: an active option, help text, a
		 // display name and a type code, each read separately and left unset when absent.
		 list1 = element1.getElementsByTagName("AuthorizedWaitFieldActiveOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setAuthorizedWaitFieldActiveOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("AuthorizedWaitFieldHelpText");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setAuthorizedWaitFieldHelpText(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("AuthorizedWaitFieldName");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setAuthorizedWaitFieldName(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("AuthorizedWaitFieldType");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setAuthorizedWaitFieldType(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 // The option for editing provider ride field values and the meet point option are ints
		 // read like the other options.
		 list1 = element1.getElementsByTagName("CanEditPRFValuesOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setCanEditPrfValuesOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("MeetPointFieldActiveOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setMeetPointFieldActiveOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("PickupDateTimeInputOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setPickupDateTimeInputOption(Integer.parseInt(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("GooglePlacesApiKey");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null) {
				// The key is stored on AccountData and, when the check below passes, also copied
				// into the static AppConstants.apiKey, which then holds the last value parsed.
				item.setGooglePlacesApiKey(attr.getNodeValue());
				if (attr.getNodeValue() != ""){
					AppConstants.apiKey= attr.getNodeValue();
				}
			}
		}

		node = null;
		 list1 = element1.getElementsByTagName("VehicleTypeInputOption");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null) {
				item.setVehicleTypeInputOption(Integer.parseInt(attr.getNodeValue()));
			}
		}

		node = null;
		 // Read by position like the other coordinates: child 0 is latitude, child 1 longitude. An
		 // empty child falls back to 40.7484 or -73.9857 rather than 0, and a missing child leaves
		 // that axis at the Coordinate default. The location is stored only when
		 // ProviderDefaultLocation exists.
		 list1 = element1.getElementsByTagName("ProviderDefaultLocation");

		node = list1.item(0);
		if(node!=null){
			// list1 is reused to hold the location's children; later lookups reassign it, so
			// nothing carries over.
			list1 = node.getChildNodes();
			Coordinate c = new Coordinate();
			node = list1.item(0);
			if (node!=null){
				Node attr = node.getFirstChild();
				if (attr != null) {
					c.setLatitude(Double.parseDouble(attr.getNodeValue()));
				} else {
					c.setLatitude(40.7484);
				}
			}
			
			node = null;
			node = list1.item(1);
			if (node!=null){
				Node attr = node.getFirstChild();
				if (attr != null){
					c.setLongitude(Double.parseDouble(attr.getNodeValue()));
				} else {
					c.setLongitude(-73.9857);
				}
			}
			item.setProviderDefaultLocation(c);

		}

		node = null;
		// The passenger-count field settings mirror the authorized-wait group: an active option, a
		// name, help text and a type code.
		list1 = element1.getElementsByTagName("NumberOfPassengersFieldActiveOption");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null){
				item.setNumberOfPassengersFieldActiveOption(Integer.parseInt(attr.getNodeValue()));
			}
		}

		node = null;
		node = null;
		list1 = element1.getElementsByTagName("NumberOfPassengersFieldName");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null){
				item.setNumberOfPassengersFieldName(attr.getNodeValue());
			}
		}

		node = null;
		list1 = element1.getElementsByTagName("NumberOfPassengersFieldHelpText");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null){
				item.setNumberOfPassengersFieldHelpText(attr.getNodeValue());
			}
		}

		node = null;
		list1 = element1.getElementsByTagName("NumberOfPassengersFieldType");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null){
				item.setNumberOfPassengersFieldType(Integer.parseInt(attr.getNodeValue()));
			}
		}

		node = null;
		node = null;
		// The general notes option is an int read the same way.
		list1 = element1.getElementsByTagName("GeneralNotesFieldActiveOption");
		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null){
				item.setGeneralNotesFieldActiveOption(Integer.parseInt(attr.getNodeValue()));
			}
		}

		// These two reads have no null checks. Both elements must be present and hold text, or a
		// NullPointerException leaves this method and parse2. Boolean.valueOf gives true only for
		// the text true, in any case.
		item.setProviderSpecifiedAirports(Boolean.valueOf(element1.getElementsByTagName("ProviderSpecifiedAirports").item(0).getFirstChild().getNodeValue()));
		item.setProviderSpecifiedAirlines(Boolean.valueOf(element1.getElementsByTagName("ProviderSpecifiedAirlines").item(0).getFirstChild().getNodeValue()));

	}




	/**
	 * Copies session details from any of the login results into LoginResponse: the session token,
	 * guest flag, profile type, booker id and linked profiles. Each flat value is taken from the
	 * first matching descendant of the result element.
	 */
	private void parseLogin(Element elem, ApiResponse result) {
		Node node;
		LoginResponse result1 = (LoginResponse) result;
		NodeList loginCredentials;
		// The session token is stored as text exactly as sent.
		loginCredentials = elem.getElementsByTagName("sessionToken");
		node = loginCredentials.item(0);

		if (node != null){
			Node item = node.getFirstChild();
			if (item != null)
				result1.setSessionToken(item.getNodeValue());
				}
		loginCredentials = elem.getElementsByTagName("loggedInAsGuest");
		node = loginCredentials.item(0);
		if (node != null){
			Node item = node.getFirstChild();
			if (item != null)
				result1.setLoggedInAsGuest(Boolean.parseBoolean(item.getNodeValue()));
				}

		// profileType is an int code; bad or spaced text throws NumberFormatException to parse2's
		// caller.
		loginCredentials = elem.getElementsByTagName("profileType");
		node = loginCredentials.item(0);
		if (node != null){
			Node item = node.getFirstChild();
			if (item != null)
				result1.setProfileType(Integer.parseInt(item.getNodeValue()));
		}

		loginCredentials = elem.getElementsByTagName("bookerId");
		node = loginCredentials.item(0);
		if (node != null){
			Node item = node.getFirstChild();
			if (item != null)
				result1.setBookerId(item.getNodeValue().toString());
		}


		// The children of linkedProfiles become EmptyRideInfo entries holding a profile id, names,
		// an email and two access levels. The list is set only when the element exists, and every
		// child must be an Element.
		NodeList linkedProfiles=null;
		loginCredentials = elem.getElementsByTagName("linkedProfiles");
		node = loginCredentials.item(0);
		if (node != null){
			linkedProfiles = node.getChildNodes();
			ArrayList<EmptyRideInfo> lps = new ArrayList<>();
			for (int i=0; i< linkedProfiles.getLength(); i++){
				EmptyRideInfo lp = new EmptyRideInfo();
				Element elem1 = (Element) linkedProfiles.item(i);
				// Lookups are scoped to elem1, so each profile's values come from its own entry.
				NodeList loginCredentials2 = elem1.getElementsByTagName("profileId");
				node = loginCredentials2.item(0);

				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						lp.setProfileId(item.getNodeValue());
				}

				node = null;
				loginCredentials2 = elem1.getElementsByTagName("firstName");
				node = loginCredentials2.item(0);
				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						lp.setFirstName(item.getNodeValue());
				}
				node = null;
				loginCredentials2 = elem1.getElementsByTagName("lastName");
				node = loginCredentials2.item(0);
				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						lp.setLastName(item.getNodeValue());
				}
				node = null;
				loginCredentials2 = elem1.getElementsByTagName("emailAddress");
				node = loginCredentials2.item(0);
				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						lp.setEmailAddress(item.getNodeValue());
				}
				node = null;
				// The locations and billing access levels are ints per linked profile; how each
				// level limits access is decided by the code reading them.
				loginCredentials2 = elem1.getElementsByTagName("locationsAccessLevel");
				node = loginCredentials2.item(0);
				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						lp.setLocationsAccessLevel(Integer.parseInt(item.getNodeValue()));
				}

				node = null;
				loginCredentials2 = elem1.getElementsByTagName("billingAccessLevel");
				node = loginCredentials2.item(0);
				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						lp.setBillingAccessLevel(Integer.parseInt(item.getNodeValue()));
				}

				lps.add(lp);
			}
			result1.setLinkedProfiles(lps);

		}

	}




	/**
	 * Fills a new UserInfo and attaches it to the response, copying contact fields and the
	 * provider ride field definitions. userPhoneNumber is stored through setAltPhone and
	 * devicePhoneNumber through setPhone, so these setters are not named after their tags.
	 */
	private void parseUserInfo(Element element1, ApiResponse result) {
		GetUserInfo2Result result1 = (GetUserInfo2Result) result;
		UserInfo item = new UserInfo();
		result1.setUserInfo(item);
		Node node;
		NodeList list1 = element1.getElementsByTagName("emailAddress");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setEmail(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("firstName");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setFirstName(attr.getNodeValue());
				}
		 node = null;
		 list1 = element1.getElementsByTagName("lastName");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setLastName(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("userPhoneNumber");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setAltPhone(attr.getNodeValue());
				}
		node = null;
		 list1 = element1.getElementsByTagName("defaultProviderId");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setDefaultProviderId(attr.getNodeValue());
				}
		node = null;
		 // canLoginWithoutPin uses parseBoolean, so any text other than true, in any case, gives
		 // false.
		 list1 = element1.getElementsByTagName("canLoginWithoutPin");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setCanLoginWithoutPin(Boolean.parseBoolean(attr.getNodeValue()));
				}
		node = null;
		 list1 = element1.getElementsByTagName("devicePhoneNumber");

		node = list1.item(0);
		if (node!=null){
			Node attr = node.getFirstChild();
			if (attr != null)
				item.setPhone(attr.getNodeValue());
				}

		// The assignment inside the condition fetches the providerRideFields container and tests
		// it in one step. Without the container, no ride field list is set.
		if ((node=element1.getElementsByTagName("providerRideFields").item(0))!=null){
			NodeList rideFieldNodes = node.getChildNodes();
			List <ProviderRideField> prfs = new ArrayList<>();

			// Each field keeps its tag name, caption, type codes, display order, default value,
			// required flag, and a format regular expression with its error message, all copied
			// unchanged. Every child of the container must be an Element.
			for (int i=0; i < rideFieldNodes.getLength(); i++){
				ProviderRideField r = new ProviderRideField();
				Element rrp = (Element) rideFieldNodes.item(i);
				node = null;
				 list1 = rrp.getElementsByTagName("TagName");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setTagName(attr.getNodeValue());
						}
				node = null;
				 list1 = rrp.getElementsByTagName("Caption");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setCaption(attr.getNodeValue());
						}
				node = null;
				 list1 = rrp.getElementsByTagName("FieldType");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setFieldType(Integer.parseInt(attr.getNodeValue()));
						}
				node = null;
				 list1 = rrp.getElementsByTagName("DisplayOrder");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setDisplayOrder(Integer.parseInt(attr.getNodeValue()));
						}
				node = null;
				 list1 = rrp.getElementsByTagName("DefaultValue");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setDefaultValue(attr.getNodeValue());
						}
				node = null;
				 list1 = rrp.getElementsByTagName("IsRequired");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setRequired(Boolean.parseBoolean(attr.getNodeValue()));
						}
				node = null;
				 list1 = rrp.getElementsByTagName("PickListOption");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setPickListOption(Integer.parseInt(attr.getNodeValue()));
						}
				node = null;
				 list1 = rrp.getElementsByTagName("FormatRegularExpression");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setFormatRegularExpression(attr.getNodeValue());
						}
				node = null;
				 list1 = rrp.getElementsByTagName("FormatErrorMessage");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setFormatErrorMessage(attr.getNodeValue());
						}
				node = null;
				 list1 = rrp.getElementsByTagName("PickListDisplayType");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setPickListDisplayType(Integer.parseInt(attr.getNodeValue()));
						}
				node = null;
				 list1 = rrp.getElementsByTagName("PickListRestrictionType");
				node = list1.item(0);
				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						r.setPickListRestrictionType(Integer.parseInt(attr.getNodeValue()));
						}

				if(!(r.getCaption()=="")){
					prfs.add(r);
				}
			}
			item.setProviderRideFields(prfs);
		}
		
	}




	/**
	 * Builds the saved-location list for PredictionsResult, taking Home and Work out of the
	 * general list and placing them first. Every Location element under the result is visited in
	 * document order.
	 */
	private void parseUserLocations(Element element1, ApiResponse result) {
		PredictionsResult result1 = (PredictionsResult) result;
		List<Location2> list = new ArrayList<>();
		result1.setLocations(list);
		Node node = null;		
		Node node1 = null;
		Location2 homeLocation = null;
		Location2 workLocation = null;
		
		
		NodeList loginCredentials = element1.getElementsByTagName("Location");
		for(int i=0; i< loginCredentials.getLength(); i++){
			
			// A fresh empty address from AppUtils.createEmptyAddress per entry, so fields that the
			// reply leaves out keep that method's defaults and never carry over from the previous
			// location.
			Location2 item = AppUtils.createEmptyAddress();
			Element elem = (Element) loginCredentials.item(i);
			NodeList loginCredentials2;
			node = null;
			loginCredentials2 = elem.getElementsByTagName("LocationLabel");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setLabel(item2.getNodeValue());
					}
			node = null;
			 // LocationGeoType is an int address type; bad text throws and stops the whole parse.
			 loginCredentials2 = elem.getElementsByTagName("LocationGeoType");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setAddressType(Integer.parseInt(item2.getNodeValue()));
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("LandmarkName");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setLandmarkName(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("BuildingNumber");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setBuildingNumber(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("StreetName");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setStreet(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("RoomNumber");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setRoomNumber(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("AddressLine2");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setNotes(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("AddressLine3");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setAddressLine3(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("AddressLine4");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setAddressLine4(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("City");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setCity(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("StateProvince");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setState(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("PostalCode");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setPostalCode(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("CountryCode");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setCountryCode(item2.getNodeValue());
					}
			node = null;
			 // Airport, airline and train fields are read for every location whatever its type, so
			 // any of them may be set on an ordinary street address if the reply includes them.
			 loginCredentials2 = elem.getElementsByTagName("AirportCode");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setAirportCode(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("AirportName");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setAirportName(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("AirlineCode");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setAirlineCode(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("TrainStationName");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setTrainStationName(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("TrainNumber");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setTrainNumber(item2.getNodeValue());
					}
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("PhoneNumber");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					item.setPhoneNumber(item2.getNodeValue());
					}
			
			//coordinate
			Coordinate coordinate = new Coordinate();
			// When Coordinate is present, child 0 is latitude and child 1 longitude, and an empty
			// child gives 0.0. When it is absent, the coordinate is set to null, unlike the
			// airport parser, which keeps a default object.
			NodeList coordinateNodes;
			node = null;
			 loginCredentials2 = elem.getElementsByTagName("Coordinate");
			node = loginCredentials2.item(0);
			
			if (node != null){
				coordinateNodes = node.getChildNodes();
				node1 = coordinateNodes.item(0);
				if (node1 != null){
					Node attr = node1.getFirstChild();
					if (attr != null) {
						coordinate.setLatitude(Double.parseDouble(attr.getNodeValue()));
					} else {
						coordinate.setLatitude(0.0);
					}
				}

				node1 = null;
				node1 = coordinateNodes.item(1);
				if (node1 != null){
					Node attr = node1.getFirstChild();
					if (attr != null){
						coordinate.setLongitude(Double.parseDouble(attr.getNodeValue()));
					} else {
						coordinate.setLongitude(0.0);
					}
				}
				item.setCoordinate(coordinate);
				
			} else {
				item.setCoordinate(null);
			}
			
			// getLabel is compared with equals, so it must not be null here. A Location without
			// LocationLabel relies on the label set by createEmptyAddress. A label of exactly Home
			// or Work, case-sensitive, is held aside; if several entries share that label, the
			// last one wins and the earlier ones are dropped from the result.
			if (item.getLabel().equals("Home")){
				homeLocation = item;
				continue;
			}
			
			else if (item.getLabel().equals("Work")){
				workLocation = item;
				continue;
			}
			
			else {
				list.add(item);
				continue;
			}

		}

		// Missing Home or Work slots are filled with empty placeholder addresses carrying the
		// right label, so the list always starts with both.
		if (workLocation == null){
			workLocation = AppUtils.createEmptyAddress();
			workLocation.setLabel("Work");
		}
		if (homeLocation == null){
			homeLocation = AppUtils.createEmptyAddress();
			homeLocation.setLabel("Home");
		}
		// Inserting at 0 twice puts Home before Work. Example: other entries [A, B] become [Work,
		// A, B], then [Home, Work, A, B].
		list.add(0,workLocation);
		list.add(0,homeLocation);

	}


	/**
	 * Turns each ProviderRideSummary element into a Ride for the past-rides list, in document
	 * order. The list is attached before the loop, so an absent or empty set gives an empty list.
	 * Lookups use elem1, so each ride reads only its own summary.
	 */
	private void parseRidesList(Element element1, ApiResponse result){
		Node node = null;
		PastRidesResponse result1 = (PastRidesResponse) result;
		List<Ride> list = new ArrayList<>();
		result1.setRides(list);
		NodeList  ridesNodes = element1.getElementsByTagName("ProviderRideSummary");
		
		for (int i=0; i< ridesNodes.getLength(); i++){
			Node node2 = null;
			Ride item = new Ride();
			Element elem1 = (Element) ridesNodes.item(i);
			
			NodeList ridesNode = elem1.getElementsByTagName("ResNo");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setResNo(node2.getNodeValue());
			}
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("FirstName");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setFirstName(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("LastName");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setLastName(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("PickupDateTime");
			node = ridesNode.item(0);
			// The pattern has no zone, so the time is read in the device's default time zone.
			// parse stops after the pattern, which means trailing text such as fractional seconds
			// is ignored, while text that does not fit is caught and leaves the pickup time unset.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null) {
					try {
						item.setPickupDateTime(format.parse(node2.getNodeValue()));
					} catch (DOMException e) {
					} catch (ParseException e) {
					}
					}
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("PickupDescription");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setPickupDescription(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("DropoffDescription");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setDropoffDescription(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 // TotalCharges is a double; an empty element leaves the charge at its default rather
			 // than 0 being parsed.
			 ridesNode = elem1.getElementsByTagName("TotalCharges");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setTotalCharges(Double.parseDouble(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("ResStatus");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setResStatus(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 // The Can flags use Boolean.valueOf, which gives true only for the text true in any
			 // case; missing tags leave the flags at their defaults.
			 ridesNode = elem1.getElementsByTagName("CanEdit");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setCanEdit(Boolean.valueOf(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("CanCancel");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setCanCancel(Boolean.valueOf(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("CanRequestReceipt");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setCanRequestReceipt(Boolean.valueOf(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("VehicleNo");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setVehicleNo(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("EtaToPickup");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setEtaToPickup(node2.getNodeValue());
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("RateAvailable");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setRateAvailable(Boolean.valueOf(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("CanLocateMyDriver");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setCanLocateMyDriver(Boolean.valueOf(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 ridesNode = elem1.getElementsByTagName("IsBilled");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setBilled(Boolean.valueOf(node2.getNodeValue()));
			}
			
			
			node = null;
			node2 = null;
			 // ResStatusInt is the numeric form stored next to the ResStatus text. Bad text throws
			 // NumberFormatException, which is not caught here.
			 ridesNode = elem1.getElementsByTagName("ResStatusInt");
			node = ridesNode.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					item.setResStatusInt(Integer.parseInt(node2.getNodeValue()));
			}
			
			
			list.add(item);
		}
		
	}
	
	
	/**
	 * Reads the live status of an active ride: reservation status, driver and vehicle details,
	 * ETA, the vehicle's position and its timestamp, a refresh interval and two suppression flags.
	 */
	private void parseActiveRideStatus(Element element1, ApiResponse result) {
		ActiveRideStatusResult result1 = (ActiveRideStatusResult) result;
		Node node = null;


		NodeList loginCredentials2 = element1.getElementsByTagName("ResStatus");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setResStatus(item2.getNodeValue());
				}

		node = null;
		// Driver number, names and phone are copied as text; any of them may be left unset if the
		// driver is not yet in the reply.
		loginCredentials2 = element1.getElementsByTagName("DriverNo");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setDriverNo(item2.getNodeValue());
				}

		node = null;
		loginCredentials2 = element1.getElementsByTagName("VehicleNo");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setVehicleNo(item2.getNodeValue());
				}

		node = null;
		loginCredentials2 = element1.getElementsByTagName("DriverFirstName");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setDriverFirstName(item2.getNodeValue());
				}

		node = null;
		loginCredentials2 = element1.getElementsByTagName("DriverLastName");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setDriverLastName(item2.getNodeValue());
				}

		node = null;
		loginCredentials2 = element1.getElementsByTagName("DriverPhoneNo");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setDriverPhoneNo(item2.getNodeValue());
				}

		node = null;
		loginCredentials2 = element1.getElementsByTagName("EtaToPickup");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
				result1.setEtaToPickup(item2.getNodeValue());
				}

		// Unlike the positional coordinate readers, this one looks up Latitude and Longitude by
		// name, so child order and whitespace do not matter. A Coordinate is always set, holding
		// defaults when VehicleCoordinate or either value is missing.
		Coordinate coordinate = new Coordinate();
		node = null;
		 loginCredentials2 = element1.getElementsByTagName("VehicleCoordinate");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = ((Element)node).getElementsByTagName("Latitude").item(0);
			if (item2 != null){
				Node item3 = item2.getFirstChild();
				if (item3 != null) 
					coordinate.setLatitude(Double.parseDouble(item3.getNodeValue()));
			}
			Node item4 = ((Element)node).getElementsByTagName("Longitude").item(0);
			if (item4 != null){
				Node item5 = item4.getFirstChild();
				if (item5 != null)
					coordinate.setLongitude(Double.parseDouble(item5.getNodeValue()));
			}
			result1.setVehicleCoordinate(coordinate);
				} else {
					result1.setVehicleCoordinate(coordinate);
				}
		
		// When the timestamp text does not parse, null is stored rather than the field being left
		// untouched, unlike the ride list parser.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		node = null;
		 loginCredentials2 = element1.getElementsByTagName("VehicleLocationTimestamp");
			node = loginCredentials2.item(0);
			if(node!=null){
				Node item2 = node.getFirstChild();
				if (item2 != null) {
					Date locationTimeStamp=null;
					try {
						locationTimeStamp = sf.parse(item2.getNodeValue());
					} catch (DOMException | ParseException e) {
					}
					result1.setVehicleLocationTimestamp(locationTimeStamp);
				}
			}
			
			node = null;
			loginCredentials2 = element1.getElementsByTagName("ResStatusInt");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
					try{
						result1.setResStatusInt(Integer.parseInt(item2.getNodeValue()));
					}catch(Exception ex){}
		}
			node = null;
			// RefreshRateSeconds is stored as the refresh interval. It has no try guard, so a
			// non-integer value throws NumberFormatException to the caller.
			loginCredentials2 = element1.getElementsByTagName("RefreshRateSeconds");
			node = loginCredentials2.item(0);

			if (node != null){
				Node item2 = node.getFirstChild();
				if (item2 != null)
						result1.setRefreshInterval(Integer.parseInt(item2.getNodeValue()));
			}

		node = null;
		// Both suppression flags use parseBoolean, so a missing tag leaves the default and any
		// text other than true gives false.
		loginCredentials2 = element1.getElementsByTagName("SuppressBlankVehicleMessage");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
					result1.setSuppressBlankVehicleMessage(Boolean.parseBoolean(item2.getNodeValue()));
		}
		node = null;
		loginCredentials2 = element1.getElementsByTagName("SuppressBlankDriverMessage");
		node = loginCredentials2.item(0);

		if (node != null){
			Node item2 = node.getFirstChild();
			if (item2 != null)
					result1.setSuppressBlankDriverMessage(Boolean.parseBoolean(item2.getNodeValue()));
		}

	}

	
	/**
	 * Builds a full RideDetails for one reservation: pickup time, the pickup, dropoff and stop
	 * addresses, passenger and payment data, the charge breakdown, status flags and provider ride
	 * field values. Flat fields search the whole result element, so a flat tag name that also
	 * appeared inside an address block would match whichever comes first in document order.
	 * Address blocks are read with the same field list each time.
	 */
	private void parseRideDetails(Element elem, ApiResponse result){
		Node node2;
		RideDetailsResult result1 = (RideDetailsResult) result;
		RideDetails riderDetails = new RideDetails();
		result1.setRideDetails(riderDetails);
		Node node = null;
		// PickupDateTimeLocal is parsed with the zone-less pattern into a Date in the device
		// default time zone. Text that cannot be parsed leaves it unset.
		NodeList list = elem.getElementsByTagName("PickupDateTimeLocal");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null){
				try {
					riderDetails.setPickupDateTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(node2.getNodeValue()));
				} catch (DOMException e) {
				} catch (ParseException e) {
				}
			}
		}
		node = null;
		// The requested vehicle type is kept as text.
		list = elem.getElementsByTagName("VehicleTypeRequested");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null){
					riderDetails.setVehicleTypeRequested(node2.getNodeValue());
				
			}
		}
		node = null;
		NodeList nodes = elem.getElementsByTagName("Pickup");
		// pickUpNode and pickUpAddress are reused for Pickup, Dropoff and each stop. Each block
		// first creates a new address, so filling one block never changes an address already
		// stored.
		Node pickUpNode = nodes.item(0);
		// The address is created before the presence check, so a reply without Pickup still stores
		// an empty address rather than null.
		Location2 pickUpAddress = AppUtils.createEmptyAddress();
		if (pickUpNode!=null){
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LocationLabel");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setLabel(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LocationGeoType");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					// Integer.valueOf behaves like parseInt on bad text and throws
					// NumberFormatException.
					pickUpAddress.setAddressType(Integer.valueOf(node2.getNodeValue()));
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LandmarkName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setLandmarkName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("BuildingNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setBuildingNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("StreetName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setStreet(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("RoomNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setRoomNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine2");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setNotes(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine3");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressLine3(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine4");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressLine4(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("City");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setCity(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("StateProvince");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setState(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("PostalCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setPostalCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("CountryCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setCountryCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirportCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirportCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirportName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirportName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirlineCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirlineCode(node2.getNodeValue()); 
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("FlightNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setFlightNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("TrainStationName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setTrainStationName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("TrainNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setTrainNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("PhoneNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setPhoneNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("MeetPointCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					// MeetPointCode becomes the integer meet point id of the address.
					pickUpAddress.setMeetPointId(Integer.parseInt(node2.getNodeValue()));
				}
			}
			Coordinate coordinate=new Coordinate(); 
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("Coordinate");
			node = list.item(0);
			if (node!=null){
				NodeList nodes2 = node.getChildNodes();
				node = null;
				node2= null;
				node = nodes2.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						coordinate.setLatitude(Double.parseDouble(node2.getNodeValue()));
					}
				node = null;
				node2= null;
				node = nodes2.item(1);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						coordinate.setLongitude(Double.parseDouble(node2.getNodeValue()));
				}
				// A coordinate that reads exactly (0, 0) is stored as null, as if no location were
				// given; any other pair is kept. Example: children holding 0 and 0 give null,
				// while 0 and 12.5 keep the coordinate. A missing Coordinate element also gives
				// null.
				pickUpAddress.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0,0))?null:coordinate);
			} else {
				pickUpAddress.setCoordinate(null);
			}
		}
		
		
		
		riderDetails.setPickup(pickUpAddress);
		// Dropoff repeats the Pickup field list on a fresh address, again stored even when the
		// element is missing.
		nodes = elem.getElementsByTagName("Dropoff");
		pickUpNode = nodes.item(0);
		pickUpAddress = AppUtils.createEmptyAddress();
		if (pickUpNode!=null){
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LocationLabel");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setLabel(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LocationGeoType");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressType(Integer.valueOf(node2.getNodeValue()));
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LandmarkName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setLandmarkName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("BuildingNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setBuildingNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("StreetName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setStreet(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("RoomNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setRoomNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine2");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setNotes(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine3");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressLine3(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine4");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressLine4(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("City");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setCity(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("StateProvince");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setState(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("PostalCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setPostalCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("CountryCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setCountryCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirportCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirportCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirportName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirportName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirlineCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirlineCode(node2.getNodeValue()); 
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("FlightNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setFlightNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("TrainStationName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setTrainStationName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("TrainNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setTrainNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("PhoneNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setPhoneNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("MeetPointCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setMeetPointId(Integer.parseInt(node2.getNodeValue()));
				}
			}
			Coordinate coordinate=new Coordinate(); 
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("Coordinate");
			node = list.item(0);
			if (node!=null){
				NodeList nodes2 = node.getChildNodes();
				node = null;
				node2= null;
				node = nodes2.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						coordinate.setLatitude(Double.parseDouble(node2.getNodeValue()));
					}
				node = null;
				node2= null;
				node = nodes2.item(1);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						coordinate.setLongitude(Double.parseDouble(node2.getNodeValue()));
				}
				pickUpAddress.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0,0))?null:coordinate);
			} else {
				pickUpAddress.setCoordinate(null);
			}
		}
		riderDetails.setDropoff(pickUpAddress);
		List<Location2> stops = new ArrayList<Location2>();
		// Each child of the first Stops element becomes one address, in order. The loop ends when
		// item(i) returns null, which the DOM does past the last index. Stops read the same fields
		// as Pickup except FlightNumber, and the list is empty when Stops is absent.
		NodeList containerNodes = elem.getElementsByTagName("Stops");
		pickUpNode = containerNodes.item(0);
		if(pickUpNode!=null){
		NodeList nodes1 = pickUpNode.getChildNodes();
		
		for (int i=0; nodes1.item(i)!=null; i++){
			pickUpAddress = AppUtils.createEmptyAddress();
			pickUpNode = nodes1.item(i);
			
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LocationLabel");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setLabel(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LocationGeoType");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressType(Integer.parseInt(node2.getNodeValue()));
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("LandmarkName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setLandmarkName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("BuildingNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setBuildingNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("StreetName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setStreet(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("RoomNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setRoomNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine2");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setNotes(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine3");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressLine3(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AddressLine4");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAddressLine4(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("City");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setCity(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("StateProvince");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setState(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("PostalCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setPostalCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("CountryCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setCountryCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirportCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirportCode(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirportName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirportName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("AirlineCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setAirlineCode(node2.getNodeValue()); 
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("TrainStationName");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setTrainStationName(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("TrainNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setTrainNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("PhoneNumber");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setPhoneNumber(node2.getNodeValue());
				}
			}
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("MeetPointCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null){
					pickUpAddress.setMeetPointId(Integer.parseInt(node2.getNodeValue()));
				}
			}
			Coordinate coordinate=new Coordinate(); 
			node = null;
			node2= null;
			 list = ((Element)pickUpNode).getElementsByTagName("Coordinate");
			node = list.item(0);
			if (node!=null){
				NodeList coordinateNodes = node.getChildNodes();
				node = null;
				node2= null;
				node = coordinateNodes.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						coordinate.setLatitude(Double.parseDouble(node2.getNodeValue()));
					}
				node = null;
				node2= null;
				node = coordinateNodes.item(1);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						coordinate.setLongitude(Double.parseDouble(node2.getNodeValue()));
				}
				// The same (0, 0) rule as for pickup and dropoff turns an all-zero stop coordinate
				// into null.
				pickUpAddress.setCoordinate(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()).equals(new LatLng(0,0))?null:coordinate);
			} else {
				pickUpAddress.setCoordinate(null);
			}
			 stops.add(pickUpAddress);
		}
		}
		riderDetails.setStops(stops);
		
		
		// MeetGreetRequested is stored as an int, not a boolean.
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("MeetGreetRequested");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setMeetGreetRequested(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // PricingMethod is read here and again further down from the same first match, so both
		 // reads store the same value.
		 list = elem.getElementsByTagName("PricingMethod");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPricingMethod(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // HourlyRideMinutesRequested and NumberOfPassengers are ints; an empty element leaves
		 // them unset.
		 list = elem.getElementsByTagName("HourlyRideMinutesRequested");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setHourlyRideMinutesRequested(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("NumberOfPassengers");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setNumberOfPassengers(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // PaymentMethod is the int payment method type for the ride.
		 list = elem.getElementsByTagName("PaymentMethod");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPaymentMethod(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // Account and department numbers stay text, so leading zeros are kept.
		 list = elem.getElementsByTagName("AccountNo");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setAccountNo(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("DeptNo");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setDeptNo(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("PassengerFirstName");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPassengerFirstName(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("PassengerLastName");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPassengerLastName(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("PassengerPhoneNo");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPassengerPhoneNo(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("PassengerEmailAddress");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPassengerEmailAddress(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 // Card fields are copied as the reply gives them, the security code text included.
		 // CreditCardType here is stored as the raw integer, not mapped through PaymentHelper as
		 // in the payment-method parsers.
		 list = elem.getElementsByTagName("CreditCardNo");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCreditCardNo(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CreditCardHolderName");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCreditCardHolderName(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CreditCardExpMonth");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCreditCardExpMonth(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CreditCardExpYear");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCreditCardExpYear(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CreditCardSecurityCode");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCreditCardSecurityCode(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CreditCardType");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCreditCardType(Integer.valueOf(node2.getNodeValue()));
		}
		// The postal code read is guarded as in parsePaymentMethods: any exception is dropped and
		// the field stays unset.
		try{
			node = null;
			node2= null;
			 list = elem.getElementsByTagName("CreditCardPostalCode");
			node = list.item(0);
			if (node!=null){
				node2 = node.getFirstChild();
				if (node2!=null)
					riderDetails.setCreditCardPostalCode(node2.getNodeValue());
			}
		} catch(Exception ex){}
		
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("UserComments");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setUserComments(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 // The currency code and the estimates use the capitalised tag names of this reply, unlike
		 // the lower-case names in the booking and quote replies.
		 list = elem.getElementsByTagName("CurrencyCode");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCurrencyCode(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("EstimatedTotalCharge");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setEstimatedTotalCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("EstimatedRatePerHour");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setEstimatedRatePerHour(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // The charge tags here start with a capital C in Charges_, unlike the lower-case charges_
		 // read in parseBookRide, parseChangeRide and parseRate.
		 list = elem.getElementsByTagName("Charges_FlatRate");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setFlatRateCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("Charges_Parking");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setParkingCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("Charges_Tolls");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setTollsCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("Charges_AirportFee");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setAirportFeeCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("Charges_Taxes");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setTaxesCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("Charges_GratuityPercent");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setGratuityPercent(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("Charges_Gratuity");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setGratuityCharge(Double.parseDouble(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("PricingMethod");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setPricingMethod(Integer.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // ResStatus text and the status flags below come from the first matching descendant;
		 // CanEditRide and CanCancelRide are named differently from the CanEdit and CanCancel tags
		 // of the ride summaries.
		 list = elem.getElementsByTagName("ResStatus");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setResStatus(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CanEditRide");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCanEditRide(Boolean.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CanCancelRide");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCanCancelRide(Boolean.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CanRequestReceipt");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCanRequestReceipt(Boolean.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("CanLocateMyDriver");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setCanLocateMyDriver(Boolean.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("VehicleNo");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setVehicleNo(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("EtaToPickup");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setEtaToPickup(node2.getNodeValue());
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("RateAvailable");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setRateAvailable(Boolean.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 list = elem.getElementsByTagName("IsBilled");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setBilled(Boolean.valueOf(node2.getNodeValue()));
		}
		node = null;
		node2= null;
		 // Disclaimers are stored as a single string.
		 list = elem.getElementsByTagName("RateDisclaimers");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setRateDisclaimers(node2.getNodeValue());
		}
		
		node = null;
		node2= null;
		 // AuthorizedWait uses parseBoolean; AuthorizedWaitMinutes below must be an integer or the
		 // parse throws.
		 list = elem.getElementsByTagName("AuthorizedWait");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setAuthorizedWait(Boolean.parseBoolean(node2.getNodeValue()));
		}

		node = null;
		node2= null;
		list = elem.getElementsByTagName("AuthorizedWaitMinutes");
		node = list.item(0);
		if (node!=null){
			node2 = node.getFirstChild();
			if (node2!=null)
				riderDetails.setAuthorizedWaitMinutes(Integer.parseInt(node2.getNodeValue()));
		}


		// Provider ride field values are pairs of TagName and FieldValue. The list is always set,
		// and is empty when ProviderRideFields is missing; every child must be an Element.
		ArrayList<RideField> providerRideFields = new ArrayList<RideField>();
		containerNodes = elem.getElementsByTagName("ProviderRideFields");
		pickUpNode = containerNodes.item(0);
		if(pickUpNode!=null){
			NodeList nodes1 = pickUpNode.getChildNodes();
			for (int i=0; nodes1.item(i)!=null; i++){
				RideField rideField = new RideField();
				pickUpNode = nodes1.item(i);
		
				node = null;
				node2= null;
				 list = ((Element)pickUpNode).getElementsByTagName("TagName");
				node = list.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						rideField.setTagName(node2.getNodeValue());
					}
				}
				node = null;
				node2= null;
				 list = ((Element)pickUpNode).getElementsByTagName("FieldValue");
				node = list.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						rideField.setValue(node2.getNodeValue());
					}
				}
		
		providerRideFields.add(rideField);
		
			}
		}
		riderDetails.setProviderRideFields(providerRideFields);
				node = null;
				node2= null;
				 // SelectedPassengerMode is an int code and SelectedPassengerProfileId a string.
				 list = elem.getElementsByTagName("SelectedPassengerMode");
				node = list.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						riderDetails.setSelectedPassengerMode(Integer.parseInt(node2.getNodeValue()));
				}
				node = null;
				node2= null;
				 list = elem.getElementsByTagName("SelectedPassengerProfileId");
				node = list.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						riderDetails.setSelectedPassengerProfileId(node2.getNodeValue());
				}
				node = null;
				node2= null;
				 // ResStatusInt here has no try guard, unlike in parseActiveRideStatus, so bad
				 // text throws.
				 list = elem.getElementsByTagName("ResStatusInt");
				node = list.item(0);
				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null)
						riderDetails.setResStatusInt(Integer.parseInt(node2.getNodeValue()));
				}
	}
	
	/**
	 * Reads the cancellation policy text and the cancellation number, then builds a Ride summary
	 * from the ride tags found anywhere under the same result element and attaches it. The Ride is
	 * always set, even when none of its tags are present.
	 */
	private void parseCancelRide(Element elem, ApiResponse result){
		Node node;
		CancelRideResult result1 = (CancelRideResult) result;
		NodeList list = elem.getElementsByTagName("cancellationPolicy");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setCancellationPolicy(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("cancellationNo");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setCancellationNo(attr.getNodeValue());
		}
		// The Ride is built separately and attached only at the end, after every ride field has
		// been read.
		Ride r = new Ride();
		
		
		node = null;
		list = elem.getElementsByTagName("ResNo");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setResNo(attr.getNodeValue());
		}
		
		node = null;
		list = elem.getElementsByTagName("FirstName");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setFirstName(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("LastName");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setLastName(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("PickupDateTime");
		
		node = list.item(0);
		// The date format is made only when PickupDateTime exists. A parse failure is dropped and
		// leaves the pickup time unset.
		Date d;
		if (node!=null){
			Node attr = node.getFirstChild();
			SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			if (attr!=null){
				try {
					d = dff.parse(attr.getNodeValue());
					r.setPickupDateTime(d);
				} catch (DOMException | ParseException e) {
				}
			}
		}
		
		
		
		
		node = null;
		list = elem.getElementsByTagName("PickupDescription");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setPickupDescription(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("DropoffDescription");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setDropoffDescription(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("TotalCharges");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setTotalCharges(Double.parseDouble(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("ResStatus");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setResStatus(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanEdit");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanEdit(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanCancel");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanCancel(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanRequestReceipt");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanRequestReceipt(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("VehicleNo");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setVehicleNo(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("EtaToPickup");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setEtaToPickup(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("RateAvailable");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setRateAvailable(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanLocateMyDriver");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanLocateMyDriver(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("IsBilled");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null){
				r.setBilled(Boolean.valueOf(attr.getNodeValue()));
			}
		}
		result1.setRide(r);
		
		
		
		
	}



	/**
	 * Reads the updated quote for a changed ride: currency, estimates, minimum hourly minutes,
	 * disclaimers, pickup instructions and the lower-case charges_ breakdown. Then, like
	 * parseCancelRide, it builds a Ride summary from the same result element; the Ride part
	 * mirrors that method field for field.
	 */
	private void parseChangeRide(Element elem, ApiResponse result) {
		Node node;
		ChangeRideResult result1 = (ChangeRideResult) result;
		NodeList list;
		
		node = null;
		list = elem.getElementsByTagName("currencyCode");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setCurrencyCode(attr.getNodeValue());
		}
		
		node = null;
		list = elem.getElementsByTagName("estimatedTotalCharge");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setEstimatedTotalCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("estimatedRatePerHour");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setEstimatedRatePerHour(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		// hourlyRideMinimumMinutes is an int read with Integer.valueOf; bad text throws
		// NumberFormatException.
		list = elem.getElementsByTagName("hourlyRideMinimumMinutes");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setHourlyRideMinimumMinutes(Integer.valueOf(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("rateDisclaimers");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setRateDisclaimers(attr.getNodeValue());
		}
		
		node = null;
		list = elem.getElementsByTagName("pickupInstructions");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setPickupInstructions(attr.getNodeValue());
		}
		
		node = null;
		list = elem.getElementsByTagName("charges_FlatRate");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setFlatRateCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("charges_Parking");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setParkingCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("charges_Tolls");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setTollsCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("charges_AirportFee");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setAirportFeeCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("charges_Taxes");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setTaxesCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("charges_GratuityPercent");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setGratuityPercent(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		list = elem.getElementsByTagName("charges_Gratuity");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setGratuityCharge(Double.parseDouble(attr.getNodeValue()));
		}
		
		node = null;
		// pricingMethod uses the lower-case tag, which differs from the PricingMethod tag read in
		// parseRideDetails.
		list = elem.getElementsByTagName("pricingMethod");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				result1.setPricingMethod(Integer.valueOf(attr.getNodeValue()));
		}
		
		
		// The Ride is always created and attached, even when the reply holds no ride tags.
		Ride r = new Ride();
		
		
		node = null;
		list = elem.getElementsByTagName("ResNo");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setResNo(attr.getNodeValue());
		}
		
		node = null;
		list = elem.getElementsByTagName("FirstName");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setFirstName(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("LastName");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setLastName(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("PickupDateTime");
		
		node = list.item(0);
		Date d;
		if (node!=null){
			Node attr = node.getFirstChild();
			SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			if (attr!=null){
				try {
					d = dff.parse(attr.getNodeValue());
					r.setPickupDateTime(d);
				} catch (DOMException | ParseException e) {
				}
			}
		}
		
		
		
		
		node = null;
		list = elem.getElementsByTagName("PickupDescription");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setPickupDescription(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("DropoffDescription");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setDropoffDescription(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("TotalCharges");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			// Double.valueOf is used here instead of parseDouble. For the same text both give the
			// same number, and both throw on bad text.
			if(attr!=null)
				r.setTotalCharges(Double.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("ResStatus");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setResStatus(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanEdit");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanEdit(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanCancel");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanCancel(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanRequestReceipt");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanRequestReceipt(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("VehicleNo");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setVehicleNo(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("EtaToPickup");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setEtaToPickup(attr.getNodeValue());
		}
		
		
		node = null;
		list = elem.getElementsByTagName("RateAvailable");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setRateAvailable(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("CanLocateMyDriver");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setCanLocateMyDriver(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		node = null;
		list = elem.getElementsByTagName("IsBilled");
		
		node = list.item(0);
		if(node!=null){
			Node attr = node.getFirstChild();
			if(attr!=null)
				r.setBilled(Boolean.valueOf(attr.getNodeValue()));
		}
		
		
		
		
		result1.setRide(r);
	}



	/**
	 * Lists the vehicles near a location from the children of the first Vehicles element, each
	 * with a number, a type id, a coordinate and a location time. The list is attached first, so a
	 * reply without Vehicles gives an empty list. Every child must be an Element.
	 */
	private void parseVehicles(Element elem, ApiResponse result) {
		Node node;
		List<Vehicle> vehicles = new ArrayList<>();
		VehiclesResult result1 = (VehiclesResult) result;
		result1.setVehicles(vehicles);

		// The cast to Element only narrows the static type; a null item stays null, and the check
		// below handles it.
		node = (Element) elem.getElementsByTagName("Vehicles").item(0);
		Vehicle vehicle;
		if (node != null){
			NodeList vehiclesNodes =  node.getChildNodes();
			for (int i=0;i< vehiclesNodes.getLength();i++){
				vehicle = new Vehicle();

				Element elem1 = (Element) vehiclesNodes.item(i);
				NodeList credentials = elem1.getElementsByTagName("VehicleNo");
				node = null;
				node = credentials.item(0);

				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						vehicle.setVehicleNo(item.getNodeValue());
				}

				node = null;
				credentials = elem1.getElementsByTagName("VehicleTypeId");
				node = credentials.item(0);

				if (node != null){
					Node item = node.getFirstChild();
					if (item != null)
						vehicle.setVehicleTypeId(item.getNodeValue());
				}

				node = null;
				Coordinate coordinate = new Coordinate();
				credentials = elem1.getElementsByTagName("VehicleCoordinate");
				node = credentials.item(0);
				// Coordinate children are positional, 0 for latitude and 1 for longitude, and node
				// is reused to step down to each text child. A vehicle without VehicleCoordinate
				// gets no coordinate set.
				if (node!=null){
					NodeList nodes = node.getChildNodes();
					node = nodes.item(0);
					if (node!=null){
						node = node.getFirstChild();
						if (node!=null) {
							coordinate.setLatitude(Double.parseDouble(node.getNodeValue()));
						}
					}
					node = null;
					node = nodes.item(1);
					if (node!=null){
						node = node.getFirstChild();
						if (node!=null){
							coordinate.setLongitude(Double.parseDouble(node.getNodeValue()));
						}
					}
					vehicle.setCoordinate(coordinate);
				}

				node = null;
				credentials = elem1.getElementsByTagName("VehicleLocationTimestamp");
				node = credentials.item(0);
				if(node!=null){
					Node item2 = node.getFirstChild();
					if (item2 != null) {
						Date locationTimeStamp=null;
						// The format is created for each vehicle that has a timestamp; a parse
						// failure stores null.
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						try {
							locationTimeStamp = sf.parse(item2.getNodeValue());
						} catch (DOMException | ParseException e) {
						}
						vehicle.setLocationTimestamp(locationTimeStamp);
					}
				}

				vehicles.add(vehicle);
			}
		}


	}



	/**
	 * Fills AppSettings for a linked profile: the profile's identity and access levels, payment
	 * method configs, ride fields, saved locations and stored cards. Each section runs only when
	 * its container tag exists, so a missing section leaves the matching AppSettings field unset.
	 */
	private void parseLinkedProfile(Element elem, ApiResponse result) {
		AppSettings result1 = (AppSettings) result;
		NodeList nodes;
		// The same descendant search runs twice, once to test and once to fetch; both return the
		// first linkedProfileIdentifier.
		if (elem.getElementsByTagName("linkedProfileIdentifier").item(0) != null){
			Element lpi = (Element) elem.getElementsByTagName("linkedProfileIdentifier").item(0);
			EmptyRideInfo ei = new EmptyRideInfo();
			// The EmptyRideInfo is attached before it is filled, so the access levels set through
			// getLinkedProfile below land on the same object as the names and email set through
			// ei.
			result1.setLinkedProfile(ei);
			Node node=null;
			node = lpi.getElementsByTagName("locationsAccessLevel").item(0);
			if (node!=null){
				node = node.getFirstChild();
				if (node!=null)
					result1.getLinkedProfile().setLocationsAccessLevel(Integer.valueOf(node.getNodeValue()));
			}
			node=null;
			node = lpi.getElementsByTagName("billingAccessLevel").item(0);
			if (node!=null){
				node = node.getFirstChild();
				if (node!=null)
					result1.getLinkedProfile().setBillingAccessLevel(Integer.valueOf(node.getNodeValue()));
			}

			node=null;
			node = lpi.getElementsByTagName("profileId").item(0);
			if (node!=null){
				node = node.getFirstChild();
				if (node!=null)
					ei.setProfileId(node.getNodeValue());
			}
			node=null;
			node = lpi.getElementsByTagName("firstName").item(0);
			if (node!=null){
				node = node.getFirstChild();
				if (node!=null)
					ei.setFirstName(node.getNodeValue());
			}
			node=null;
			node = lpi.getElementsByTagName("lastName").item(0);
			if (node!=null){
				node = node.getFirstChild();
				if (node != null)
					ei.setLastName(node.getNodeValue());
			}
			node=null;
			node = lpi.getElementsByTagName("emailAddress").item(0);
			if (node!=null){
				node = node.getFirstChild();
				if (node != null)
					ei.setEmailAddress(node.getNodeValue());
			}
		}

		// Payment method configs are parsed as in parseProviderInfo, one PaymentMethod per child
		// element, and every child must be an Element.
		if (elem.getElementsByTagName("linkedProfilePaymentMethodConfigs").item(0) != null){
			nodes = elem.getElementsByTagName("linkedProfilePaymentMethodConfigs").item(0).getChildNodes();

			ArrayList <PaymentMethod> paymentMethodConfigs = new ArrayList<PaymentMethod>();
			PaymentMethod item;
			for (int i=0;i<nodes.getLength();i++){
				item = new PaymentMethod();
				Element elem1 = (Element) nodes.item(i);
				NodeList list=null;
				Node node = null;

				node = null;
				list = elem1.getElementsByTagName("PaymentMethodType");
				node = list.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setPaymentMethodType(Integer.parseInt(attr.getNodeValue()));
				}

				node = null;
				list = elem1.getElementsByTagName("Description");
				node = list.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setDescription(attr.getNodeValue());
				}
				node = null;
				list = elem1.getElementsByTagName("IsCreditCard");
				node = list.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setCreditCard(Boolean.parseBoolean(attr.getNodeValue()));
				}
				node = null;
				list = elem1.getElementsByTagName("ThisUserCanSelect");
				node = list.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setUserCanSelect(Boolean.parseBoolean(attr.getNodeValue()));
				}

				node = null;
				list = elem1.getElementsByTagName("DefaultOrder");
				node = list.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						item.setDefaultOrder(Integer.parseInt(attr.getNodeValue()));
				}

				paymentMethodConfigs.add(item);
			}
			result1.setPaymentMethods(paymentMethodConfigs);

		}



		// The ride fields also read ForPaymentMethodTypes as a raw string, which parseUserInfo
		// does not read; they skip the pick list and format fields that parseUserInfo reads.
		if (elem.getElementsByTagName("linkedProfileRideFields").item(0) != null){
			NodeList linkedProfileRideFieldsNodes = elem.getElementsByTagName("linkedProfileRideFields").item(0).getChildNodes();

			ArrayList<ProviderRideField> rideFields = new ArrayList<ProviderRideField>();


			for (int i=0;i<linkedProfileRideFieldsNodes.getLength(); i++){
				ProviderRideField rideField = new ProviderRideField();
				Element elem1 = (Element) linkedProfileRideFieldsNodes.item(i);
				NodeList list1=null;
				Node node;

				node = null;
				list1 = elem1.getElementsByTagName("TagName");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setTagName(attr.getNodeValue());
				}

				node = null;
				list1 = elem1.getElementsByTagName("Caption");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setCaption(attr.getNodeValue());
				}
				node = null;
				list1 = elem1.getElementsByTagName("FieldType");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setFieldType(Integer.parseInt(attr.getNodeValue()));
				}

				node = null;
				list1 = elem1.getElementsByTagName("DisplayOrder");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setDisplayOrder(Integer.parseInt(attr.getNodeValue()));
				}
				node = null;
				list1 = elem1.getElementsByTagName("DefaultValue");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setDefaultValue(attr.getNodeValue());
				}
				node = null;
				list1 = elem1.getElementsByTagName("ForPaymentMethodTypes");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setForPaymentMethodTypes(attr.getNodeValue());
				}
				node = null;
				list1 = elem1.getElementsByTagName("IsRequired");
				node = list1.item(0);

				if (node!=null){
					Node attr = node.getFirstChild();
					if (attr != null)
						rideField.setRequired(Boolean.parseBoolean(attr.getNodeValue()));
				}
				rideFields.add(rideField);

			}
			result1.setRideFields(rideFields);
		}


		// linkedProfileLocations only gates this section. The Location search runs on the whole
		// result element, so every Location element under it is included, wherever it sits.
		// Locations keep document order without the Home and Work handling of parseUserLocations,
		// and no coordinate is read.
		if(elem.getElementsByTagName("linkedProfileLocations").item(0)!=null){
			ArrayList<Location2> locations=new ArrayList<Location2>();
			result1.setLocations(locations);
			Location2 item;
			nodes = elem.getElementsByTagName("Location");
			for (int i=0;i<nodes.getLength();i++){
				item = AppUtils.createEmptyAddress();
				Element elem1 = (Element) nodes.item(i);
				NodeList list=null;
				Node node2=null;
				Node node;

				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("LocationLabel");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setLabel(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("LocationGeoType");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setAddressType(Integer.parseInt(node2.getNodeValue()));
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("LandmarkName");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setLandmarkName(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("BuildingNumber");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setBuildingNumber(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("StreetName");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setStreet(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("RoomNumber");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setRoomNumber(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("AddressLine2");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setNotes(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("AddressLine3");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setAddressLine3(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("AddressLine4");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setAddressLine4(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("City");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setCity(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("StateProvince");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setState(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("PostalCode");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setPostalCode(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("CountryCode");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setCountryCode(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("AirportCode");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setAirportCode(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("AirportName");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setAirportName(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("AirlineCode");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setAirlineCode(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("TrainStationName");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setTrainStationName(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("TrainNumber");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setTrainNumber(node2.getNodeValue());
					}
				}
				node = null;
				node2 = null;
				list = elem1.getElementsByTagName("PhoneNumber");
				node = list.item(0);

				if (node!=null){
					node2 = node.getFirstChild();
					if (node2!=null){
						item.setPhoneNumber(node2.getNodeValue());
					}
				}
				locations.add(item);
			}

			// The cards are read inside the same block, so they are parsed only when
			// linkedProfileLocations is present. Each linkedProfilePaymentMethods element is
			// treated as one card, and its fields are searched below that element.
			ArrayList <PaymentMethod2> cards = new ArrayList<PaymentMethod2>();
			result1.setUserPaymentMethods(cards);
			PaymentMethod2 card;
			NodeList cardNodes = elem.getElementsByTagName("linkedProfilePaymentMethods");
			for (int i=0; i< cardNodes.getLength(); i++){
				card = new PaymentMethod2();
				Element elem1 = (Element) cardNodes.item(i);
				Node node=null;

				NodeList list=null;
				node = null;
				list = elem1.getElementsByTagName("PaymentMethodId");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setPaymentMethodId(Integer.parseInt(node2.getNodeValue()));
				}
				node = null;
				list = elem1.getElementsByTagName("IsDefault");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setDefault(Boolean.parseBoolean(node2.getNodeValue()));
				}
				node = null;
				list = elem1.getElementsByTagName("PaymentMethodType");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setPaymentMethodType(Integer.parseInt(node2.getNodeValue()));
				}
				node = null;
				list = elem1.getElementsByTagName("CreditCardNumber");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setCardNumber(node2.getNodeValue());
				}

				node = null;
				list = elem1.getElementsByTagName("CreditCardHolderName");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setHolderName(node2.getNodeValue());
				}
				node = null;
				list = elem1.getElementsByTagName("CreditCardExpMonth");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setCreditCardExpMonth(Integer.parseInt(node2.getNodeValue()));
				}
				node = null;
				list = elem1.getElementsByTagName("CreditCardExpYear");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					if (node2!=null)
						card.setCreditCardExpYear(Integer.parseInt(node2.getNodeValue()));
				}
				node = null;
				list = elem1.getElementsByTagName("CreditCardType");
				node = list.item(0);
				if (node!=null){
					Node node2 = node.getFirstChild();
					// The card type is mapped through PaymentHelper.CardCodes.getCode, as in
					// parsePaymentMethods.
					if (node2!=null)
						card.setCardType(PaymentHelper.CardCodes.getCode(node2.getNodeValue()));
				}
				// As in the other card parsers, a failure while reading the postal code is dropped
				// and the card is still added.
				try{
					node = null;
					list = elem1.getElementsByTagName("CreditCardPostalCode");
					node = list.item(0);
					if (node!=null){
						Node node2 = node.getFirstChild();
						if (node2!=null)
							card.setPostalCode(node2.getNodeValue());
					}
				} catch(Exception ex){}
				cards.add(card);
			}
		}
	}


	/**
	 * The entry point: parses the reply text into the ApiResponse subclass chosen by resultName. A
	 * null reply gets code -1000 and the matching ErrorMessages text, with no parsing. Parser
	 * configuration, SAX and I/O failures are caught silently, and the response comes back with
	 * only what was set before the failure. NumberFormatException, ClassCastException and
	 * NullPointerException from the field parsers are not caught and reach the caller.
	 */
	public ApiResponse parse2(String response, String resultName){

		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		 ByteArrayInputStream inputStream;
		    Document doc;
		    Element elem;
		    NodeList list;
		    NodeList fieldList;
		    Node node;
		    Element elem1=null;
		    // createResult runs before the null check, so an unknown resultName yields null here
		    // and the next call on result throws.
		    ApiResponse result = createResult(resultName);
		    if (response==null){
		    	result.setResultCode(-1000);
		    	result.setResultDescription(ErrorMessages.getErrorMessage(-1000));
		    }
		    else
		    	try{
		    		// The reply text is turned into UTF-8 bytes because the DOM builder reads from
		    		// a byte stream.
		    		inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
		    		factory = DocumentBuilderFactory.newInstance();
		    		// Reject DTDs so external entities are never resolved; parsers without this feature keep their defaults.
		    		try {
		    			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    		} catch(ParserConfigurationException ex){
		    		}
		    		// A new builder per call, so parse2 shares no parser state between calls.
		    		builder = factory.newDocumentBuilder();
		    		doc = builder.parse(inputStream);
		    		// Only the root element is kept; all lookups below start from it.
		    		elem = doc.getDocumentElement();
		    		// Every element named resultName anywhere in the document is processed. The
		    		// loop writes into the same result each time, so when there are several
		    		// matches, the last one's code and fields win.
		    		list = elem.getElementsByTagName(resultName);
		    		for (int i=0; i<list.getLength(); i++){
		    			node = null;
		    			elem1 = (Element) list.item(i);
		    			fieldList = elem1.getElementsByTagName("ResultCode");
		    			node = fieldList.item(0);
		    			// -999 stands in for a ResultCode element that is missing or empty. It is
		    			// stored as the code and, being neither 999 nor 998, takes the description
		    			// path.
		    			int code =-999;
		    			if (node!=null){
		    				Node item = node.getFirstChild();
		    				if (item!=null)
		    					code = Integer.parseInt(item.getNodeValue());
		    			}
		    			result.setResultCode(code);
		    			// Only codes 999 and 998 run a field parser; any other code reads only
		    			// ResultDescription, apart from the rate case below.
		    			if (code== 999 || code== 998){

							if (resultName.equals("UserLoginWithDeviceId2Result") ||
									resultName.equals("UserLoginWithDeviceIdProfileChoiceResult") ||
									resultName.equals("UserLoginWithDeviceIdCheckProfileResult") ||
									resultName.equals("UserLoginWithDeviceIdCheckProfile2Result") ||
									resultName.equals("UserLoginWithEmailAddress2Result") ||
									resultName.equals("UserLoginWithEmailAddressCheckProfileResult") ||
									resultName.equals("UserLoginWithEmailAddressCheckProfile2Result") ||
									resultName.equals("UserLoginWithEmailAddressProfileChoiceResult") ||
									resultName.equals("UserLoginAsNewUser2Result") ||
									resultName.equals("UserLoginAsNewUserCheckProfileResult") ||
									resultName.equals("UserLoginAsNewUserCheckProfile2Result") ||
									resultName.equals("UserLoginAsNewUserProfileChoiceResponse")){
								// The login names here must match the LoginResponse list in
								// createResult, since parseLogin casts to that class.
								parseLogin(elem1, result);
							}
							
							// Empty branches: these names need nothing beyond the code already
							// stored.
							if (resultName.equals("UserLogoutResult") ||
									resultName.equals("UpdateUserInfo2Result") ||
									resultName.equals("UpdateUserPassword2Result") ||
									resultName.equals("ResetUserPasswordResult") ||
									resultName.equals("InsertUserLocationResult") ||
									resultName.equals("InsertUserPaymentMethodResult") ||
									resultName.equals("DeleteUserLocation2Result") ||
									resultName.equals("DeleteUserPaymentMethod2Result") ||
									resultName.equals("UpdateUserPaymentMethod2Result") ||
									resultName.equals("UpdateUserLocation3Result")){
							}
							
							if (resultName.equals("RequestRideReceipt2Result")){
							}

							// The ifs below are independent, and at most one matches a given name;
							// each parser casts result to the class createResult chose for the
							// same name.
							if (resultName.equals("GetUserInfo2Result"))
								parseUserInfo(elem1, result);
							
							if (resultName.equals("GetUserLocationsAllResult"))
								parseUserLocations(elem1, result);
							
							if (resultName.equals("GetRidesListResult"))
								parseRidesList(elem1, result);
							
							if (resultName.equals("GetSessionProviderInfoForTokenResult"))
								parseProviderInfo(elem1, result);
							
							if (resultName.equals("GetRegistrationRequirementsResult"))
								parseRegistrationRequirements(elem1, result);
							
							if (resultName.equals("GetUserPaymentMethodsAllResult"))
								parsePaymentMethods(elem1, result);
							
							if (resultName.equals("GetRateResult"))
								parseRate(elem1, result);
							
							if (resultName.equals("BookRideResult"))
								parseBookRide(elem1, result);
							
							if (resultName.equals("GetActiveRideStatusResult"))
								parseActiveRideStatus(elem1, result);
							
							if (resultName.equals("GetRideDetailsResult"))
								parseRideDetails(elem1, result);
							
							if (resultName.equals("CancelRideResult"))
								parseCancelRide(elem1, result);
							
							if (resultName.equals("ChangeRideResult"))
								parseChangeRide(elem1, result);
							
							if (resultName.equals("GetAirlinesListResult"))
								parseAirlines(elem1, result);
							
							if (resultName.equals("GetAirportsListResult"))
								parseAirports(elem1, result);
							
							if (resultName.equals("GetMeetPointsListResult"))
								parseMeetPoints(elem1, result);
							
							if (resultName.equals("GetUserRideFieldPickList2Result"))
								parsePickList(elem1, result);
							
							if (resultName.equals("GetVehiclesNearLocationResult"))
								parseVehicles(elem1, result);
							
							if (resultName.equals("GetLinkedProfileDetailResponse"))
								parseLinkedProfile(elem1, result);
		    				
		    				
		    			} else {
		    				node = null;
			    			fieldList = elem1.getElementsByTagName("ResultDescription");
			    			node = fieldList.item(0);

			    			// GetRateResult with code -100 is the one case outside 999 and 998
			    			// that still parses fields: parseRate fills the RateQuote from the
			    			// same element, and the description is read as well.
			    			if (code == -100 && resultName.equals("GetRateResult")){
			    				parseRate(elem1, result);
			    			}
		    				
			    			// If ResultDescription is present but empty, the message comes from
			    			// ErrorMessages for the code; if the element is absent, no description
			    			// is set. Example: code 5 with an empty ResultDescription gets
			    			// ErrorMessages.getErrorMessage(5).
			    			if (node!=null){
			    				Node item = node.getFirstChild();
			    				if (item!=null)
			    					result.setResultDescription(item.getNodeValue());
			    				else
			    					result.setResultDescription(ErrorMessages.getErrorMessage(code));
			    			}
		    			}
		    		}
		    		
		    	} catch(ParserConfigurationException ex){
		    	} catch(SAXException ex){
		    	} catch(IOException ex){
		    	}
		// A null reply also ends here, carrying the -1000 code.
		return result;
	}
	
	
	/**
	 * Public, unlike the other parsers; parse2 calls it for GetRateResult on codes 999 and 998 and
	 * on -100. It reads the quote currency, estimated total and hourly rate, minimum hourly
	 * minutes, disclaimers, the flat-rate charge and a rate-not-available message, each from the
	 * first matching descendant.
	 */
	public void parseRate(Element elem, ApiResponse result){
		RateQuote result1 = (RateQuote) result;
		Node node = null;
		NodeList list = null;
		
		node = null;
		list = elem.getElementsByTagName("currencyCode");
		
		node = list.item(0);
		if (node!=null){
			Node item = node.getFirstChild();
			if (item!=null)
				result1.setCurrencyCode(item.getNodeValue());
				}
		
		node = null;
		list = elem.getElementsByTagName("estimatedTotalCharge");
		node = list.item(0);
		if (node!=null){
			Node item = node.getFirstChild();
			if (item!=null)
				result1.setEstimatedTotalCharge(Double.parseDouble(item.getNodeValue()));
				}
		node = null;
		list = elem.getElementsByTagName("estimatedRatePerHour");
		node = list.item(0);
		if (node!=null){
			Node item = node.getFirstChild();
			if (item!=null)
				result1.setEstimatedRatePerHour(Double.parseDouble(item.getNodeValue()));
				}
		node = null;
		// The minimum hourly minutes are parsed with parseInt, so a decimal or spaced value throws
		// NumberFormatException to the caller.
		list = elem.getElementsByTagName("hourlyRideMinimumMinutes");
		node = list.item(0);
		if (node!=null){
			Node item = node.getFirstChild();
			if (item!=null)
				result1.setHourlyRideMinimumMinutes(Integer.parseInt(item.getNodeValue()));
				}
		node = null;
		list = elem.getElementsByTagName("rateDisclaimers");
		node = list.item(0);
		if (node!=null){
			Node item = node.getFirstChild();
			if (item!=null)
				result1.setRateDisclaimers(item.getNodeValue());
				}
		node = null;
		
		// Of the charge breakdown, only the flat rate is read for quotes; the other charges_ tags
		// are ignored here.
		list = elem.getElementsByTagName("charges_FlatRate");
		node = list.item(0);
		
		if (node!=null){
			Node item1 = node.getFirstChild();
			if (item1!=null){
				result1.setFlatRateCharge(Double.parseDouble(item1.getNodeValue()));
			}
		}
		
		node= null;
		// The rate-not-available message is plain text and can be set alongside the numeric
		// fields, since every tag is read independently.
		list = elem.getElementsByTagName("rateNotAvailableMessage");
		node = list.item(0);
		if (node!=null){
			Node item = node.getFirstChild();
			if (item!=null)
				result1.setRateNotAvailableMessage(item.getNodeValue());
				}
	}

}
