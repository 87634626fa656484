/*
 * Summarises one reservation: number, passenger name, pickup time and places, charges, status text
 * and code, what the user may do with it, vehicle and ETA, and rate and billing flags. The getters
 * that exist have shorter names than their fields, for example getPickupTime for pickupDateTime.
 */
package com.tornelix.gw.model;

import java.util.Date;

/**
 * One reservation in a rides list or inside a change/cancel reply.
 */
public class Ride {

	private String resNo;
	private String firstName;
	private String lastName;
	private Date pickupDateTime;
	private String pickupDescription;
	private String dropoffDescription;
	private double totalCharges;
	/**
	 * resStatus holds the status text and resStatusInt a numeric status; they are set separately,
	 * and this class does not keep them consistent.
	 */
	private String resStatus;
	private boolean canEdit;
	private boolean canCancel;
	private boolean canRequestReceipt;
	private String vehicleNo;
	private String etaToPickup;
	private boolean rateAvailable;
	private boolean canLocateMyDriver;
	private boolean billed;
	private int resStatusInt;

	public void setResNo(String resNo) {
		this.resNo = resNo;
	}

	public String getResNo() {
		return resNo;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPickupDateTime(Date pickupDateTime) {
		this.pickupDateTime = pickupDateTime;
	}

	public Date getPickupTime() {
		return pickupDateTime;
	}

	public void setPickupDescription(String pickupDescription) {
		this.pickupDescription = pickupDescription;
	}

	public String getPickupDescription() {
		return pickupDescription;
	}

	public void setDropoffDescription(String dropoffDescription) {
		this.dropoffDescription = dropoffDescription;
	}

	public String getDropoffDescription() {
		return dropoffDescription;
	}

	public void setTotalCharges(double totalCharges) {
		this.totalCharges = totalCharges;
	}

	public void setResStatus(String resStatus) {
		this.resStatus = resStatus;
	}

	/**
	 * getStatusText returns the text form, while getStatus further down returns the int.
	 */
	public String getStatusText() {
		return resStatus;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	public void setCanRequestReceipt(boolean canRequestReceipt) {
		this.canRequestReceipt = canRequestReceipt;
	}

	public void setVehicleNo(String vehicleNo) {
		this.vehicleNo = vehicleNo;
	}

	public void setEtaToPickup(String etaToPickup) {
		this.etaToPickup = etaToPickup;
	}

	public void setRateAvailable(boolean rateAvailable) {
		this.rateAvailable = rateAvailable;
	}

	public void setCanLocateMyDriver(boolean canLocateMyDriver) {
		this.canLocateMyDriver = canLocateMyDriver;
	}

	/**
	 * This boolean getter has the field's own name and returns false when the flag was never set.
	 */
	public boolean canLocateMyDriver() {
		return canLocateMyDriver;
	}

	public void setBilled(boolean billed) {
		this.billed = billed;
	}

	public void setResStatusInt(int resStatusInt) {
		this.resStatusInt = resStatusInt;
	}

	/**
	 * getStatus returns resStatusInt, which is 0 if setResStatusInt was never called; RideDetails
	 * instead uses getStatus for the text and getStatusCode for the int.
	 */
	public int getStatus() {
		return resStatusInt;
	}
}
