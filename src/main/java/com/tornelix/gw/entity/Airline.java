/*
 * Plain holder of an airline code and name; the code is set through setIataCode but read back with
 * getCode.
 */
package com.tornelix.gw.entity;

/**
 * An airline: IATA code and name.
 */
public class Airline {

	private String code;
	private String name;

	public void setIataCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Airline() {
	}

	public Airline(String code, String name) {
		this.code = code;
		this.name = name;
	}
}
