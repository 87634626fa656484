/*
 * Gives every reply type its result code and description, so subclasses add only their own payload
 * fields.
 */
package com.tornelix.gw.model;

/**
 * Base of every reply. ResponseParser sets the ResultCode (999 = success, -1000 = no reply) and
 * the ResultDescription; callers read them with getCode and getMessage.
 */
public class ApiResponse {

	private int resultCode;
	private String resultDescription;

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * The getters are named differently from the setters for the same fields; a new object reads 0
	 * and null.
	 */
	public int getCode() {
		return resultCode;
	}

	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}

	public String getMessage() {
		return resultDescription;
	}
}
