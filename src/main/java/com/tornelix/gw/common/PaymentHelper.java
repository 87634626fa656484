/*
 * Maps card names to numeric codes, and searches the cached payment method list linearly for the
 * card method, a name by id or an id by name. Each search falls back to a fixed value (-1 or "")
 * when nothing matches.
 */
package com.tornelix.gw.common;

import android.content.Context;

import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.util.RideCache;

import java.util.ArrayList;

/**
 * The payment methods the provider offers to this user, as cached in RideCache from the session's
 * provider settings, looked up by type id and by name.
 */
public class PaymentHelper {

	/** Card type codes of the ride service, from the names it sends (AppUtils.cardTypeName). */
	public static class CardCodes {

		/**
		 * Names are matched exactly and case-sensitively, so "Visa" gives 3 while "visa", null or
		 * any unknown name gives 0.
		 */
		public static int getCode(String name) {
			if ("AmericanExpress".equals(name)) {
				return 1;
			} else if ("MasterCard".equals(name)) {
				return 2;
			} else if ("Visa".equals(name)) {
				return 3;
			} else if ("Diners".equals(name)) {
				return 4;
			} else if ("Discover".equals(name)) {
				return 5;
			}
			return 0;
		}
	}

	/**
	 * Each lookup below calls this again rather than keeping its own copy of the list.
	 */
	public static ArrayList<PaymentMethod> getPaymentTypes(Context context) {
		return RideCache.getInstance(context).getPaymentMethods();
	}

	/** The type id of the payment method that takes card details, -1 when there is none. */
	public static int getCreditCardId(Context context) {
		// The first method that needs card details wins, so with two such methods only the earlier
		// one's id is returned.
		for (PaymentMethod pm : getPaymentTypes(context)) {
			if (pm.requiresCardDetails()) {
				return pm.getId();
			}
		}
		return -1;
	}

	/** The name of the payment method with this type id, "" when there is none. */
	public static String getPaymentNameById(Context context, int id) {
		for (PaymentMethod pm : getPaymentTypes(context)) {
			if (pm.getId() == id) {
				return pm.getName();
			}
		}
		return "";
	}

	/** The type id of the payment method with this name, -1 when there is none. */
	public static int getPaymentIdByName(Context context, String name) {
		for (PaymentMethod pm : getPaymentTypes(context)) {
			// The null check skips methods without a name; names are compared exactly, so null as
			// the argument never matches.
			if (pm.getName() != null && pm.getName().equals(name)) {
				return pm.getId();
			}
		}
		return -1;
	}
}
