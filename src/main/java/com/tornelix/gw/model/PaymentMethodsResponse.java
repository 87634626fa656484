/*
 * Extends ApiResponse with the user's stored payment methods as an ArrayList of PaymentMethod2;
 * the getter returns the same list instance that was set.
 */
package com.tornelix.gw.model;

import java.util.ArrayList;

public class PaymentMethodsResponse extends ApiResponse {

	private ArrayList<PaymentMethod2> paymentMethods;

	public void setPaymentMethods(ArrayList<PaymentMethod2> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	public ArrayList<PaymentMethod2> getPaymentMethods() {
		return paymentMethods;
	}
}
