/*
 * Holds one stored payment method of the user: id, default flag, type, card type and name, card
 * number, holder, expiry month and year, postal code, account id and security code. Expiry month
 * and year each have three setters and two getters that all touch one field, so whichever name a
 * caller uses, the value lands in the same place.
 */
package com.tornelix.gw.model;

/**
 * A payment method stored for the user (UserPaymentMethod): a card or another payment type.
 */
public class PaymentMethod2 {

	private int paymentMethodId;
	private boolean isDefault;
	private int paymentMethodType;
	private int cardType;
	private String cardTypeName;
	private String cardNumber;
	private String holderName;
	private int expMonth;
	private int expYear;
	private String postalCode;
	private int accountId;
	private String securityCode;

	public void setPaymentMethodId(int paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}

	public int getPaymentMethodId() {
		return paymentMethodId;
	}

	/**
	 * setDefault and isDefault share the isDefault field, which is false unless set.
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setPaymentMethodType(int paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}

	public int getPaymentMethodType() {
		return paymentMethodType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardTypeName(String cardTypeName) {
		this.cardTypeName = cardTypeName;
	}

	public String getCardTypeName() {
		return cardTypeName;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getHolderName() {
		return holderName;
	}

	/**
	 * setExpiryMonth, setExpMonth and setCreditCardExpMonth all write expMonth, and the last call
	 * wins: setExpMonth(3) followed by setExpiryMonth(7) leaves 7.
	 */
	public void setExpiryMonth(int expMonth) {
		this.expMonth = expMonth;
	}

	public void setExpMonth(int expMonth) {
		this.expMonth = expMonth;
	}

	public void setCreditCardExpMonth(int expMonth) {
		this.expMonth = expMonth;
	}

	/**
	 * getCreditCardExpMonth and getExpMonth both return expMonth, so they always agree.
	 */
	public int getCreditCardExpMonth() {
		return expMonth;
	}

	public int getExpMonth() {
		return expMonth;
	}

	/**
	 * The three year setters all write expYear, in the same way the month setters write expMonth.
	 */
	public void setExpiryYear(int expYear) {
		this.expYear = expYear;
	}

	public void setExpYear(int expYear) {
		this.expYear = expYear;
	}

	public void setCreditCardExpYear(int expYear) {
		this.expYear = expYear;
	}

	public int getCreditCardExpYear() {
		return expYear;
	}

	public int getExpYear() {
		return expYear;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}
}
