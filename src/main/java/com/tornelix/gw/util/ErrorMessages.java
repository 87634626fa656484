/*
 * Maps numeric error codes to short English messages through one static lookup: a caller passes a
 * code and gets its text, and any code without a case gets an empty string.
 */
package com.tornelix.gw.util;

public class ErrorMessages {
	
	public static String getErrorMessage(int errorCode) {
		// Stays empty when no case matches, so an unknown code such as -3 yields an empty string
		// rather than null.
		String message = "";
		
		switch(errorCode) {
		case -1000:
			message = "No connection";
			break;
		case -999:
			message = "Generic failure code";
			break;
		case -607:
			message = "Only credit card payment";
			break;
		case -606:
			message = "Credit card exp year";
			break;
		case -605:
			message = "Credit card exp month";
			break;
		case -604:
			message = "Password is not strong";
			break;
		case -603:
			message = "First last name cannot be blank";
			break;
		case -602:
			message = "Invalid email address";
			break;
		case -800:
			message = "Invalid api key";
			break;
		case -700:
			message = "Server error validating login";
			break;
		case -600:
			message = "User id or password is invalid";
			break;
		case -400:
			message = "Invalid or expired token";
			break;
		case -5000:
			message = "No default payment methods";
			break;
		case -2:
			message = "Another location with this LocationLabel already exists";
			break;
		case -1:
			message = "No Payment Methods";
			break;
			
		}
		
		return message;
	}
}
