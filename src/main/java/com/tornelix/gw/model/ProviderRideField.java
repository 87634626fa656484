/*
 * Describes how one provider ride field is shown and checked: tag name, caption, field type,
 * order, default value, required flag, pick-list settings, a format pattern with its error text,
 * and a payment-type filter. Several getters have other names than their fields, so map each one
 * by the field it returns.
 */
package com.tornelix.gw.model;

/**
 * A ride field the provider asks for (caption, kind of input, pick list, format check, payment types).
 */
public class ProviderRideField {

	private String tagName;
	private String caption;
	private int fieldType;
	private int displayOrder;
	private String defaultValue;
	private boolean required;
	private int pickListOption;
	private String formatRegularExpression;
	private String formatErrorMessage;
	private int pickListDisplayType;
	private int pickListRestrictionType;
	private String forPaymentMethodTypes;

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * getOrder returns displayOrder, the int set through setDisplayOrder; ints in this class are 0
	 * when unset.
	 */
	public int getOrder() {
		return displayOrder;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public void setPickListOption(int pickListOption) {
		this.pickListOption = pickListOption;
	}

	/**
	 * getInputType returns pickListOption rather than fieldType.
	 */
	public int getInputType() {
		return pickListOption;
	}

	public void setFormatRegularExpression(String formatRegularExpression) {
		this.formatRegularExpression = formatRegularExpression;
	}

	/**
	 * getRegex returns the pattern text as stored; this class neither compiles nor applies it, and
	 * getRegexErrorMessage returns the text paired with it for a failed match.
	 */
	public String getRegex() {
		return formatRegularExpression;
	}

	public void setFormatErrorMessage(String formatErrorMessage) {
		this.formatErrorMessage = formatErrorMessage;
	}

	public String getRegexErrorMessage() {
		return formatErrorMessage;
	}

	public void setPickListDisplayType(int pickListDisplayType) {
		this.pickListDisplayType = pickListDisplayType;
	}

	/**
	 * getDisplayType returns pickListDisplayType, the pick-list display setting, not a general
	 * field display type.
	 */
	public int getDisplayType() {
		return pickListDisplayType;
	}

	public void setPickListRestrictionType(int pickListRestrictionType) {
		this.pickListRestrictionType = pickListRestrictionType;
	}

	public void setForPaymentMethodTypes(String forPaymentMethodTypes) {
		this.forPaymentMethodTypes = forPaymentMethodTypes;
	}

	/**
	 * getPaymentTypeFilter returns forPaymentMethodTypes as a raw string; this class does not
	 * split or parse it.
	 */
	public String getPaymentTypeFilter() {
		return forPaymentMethodTypes;
	}
}
