/*
 * Holds one provider payment method for reading; every getter has a different name than its
 * setter.
 */
package com.tornelix.gw.model;

/**
 * A payment method the provider offers (PaymentMethodConfigs): its type id, name, whether it needs
 * card details, whether this user may select it, and its sort order.
 */
public class PaymentMethod {

	private int paymentMethodType;
	private String description;
	private boolean creditCard;
	private boolean userCanSelect;
	private int defaultOrder;

	public void setPaymentMethodType(int paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}

	/**
	 * getId returns paymentMethodType, so the id is the type number set through
	 * setPaymentMethodType.
	 */
	public int getId() {
		return paymentMethodType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return description;
	}

	public void setCreditCard(boolean creditCard) {
		this.creditCard = creditCard;
	}

	public boolean requiresCardDetails() {
		return creditCard;
	}

	public void setUserCanSelect(boolean userCanSelect) {
		this.userCanSelect = userCanSelect;
	}

	/**
	 * isEnabled reads userCanSelect and is false when it was never set.
	 */
	public boolean isEnabled() {
		return userCanSelect;
	}

	public void setDefaultOrder(int defaultOrder) {
		this.defaultOrder = defaultOrder;
	}

	/**
	 * getSortOrder returns defaultOrder, which is 0 when unset.
	 */
	public int getSortOrder() {
		return defaultOrder;
	}
}
