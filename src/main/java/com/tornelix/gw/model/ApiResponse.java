package com.tornelix.gw.model;

/**
 * Base of every reply. ResponseParser sets the ResultCode (999 = success, -1000 = no reply) and
 * the ResultDescription; callers read them under several names.
 */
public class ApiResponse {

	private int resultCode;
	private String resultDescription;

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public int getStatusCode() {
		return resultCode;
	}

	public int getCode() {
		return resultCode;
	}

	public int getStatus() {
		return resultCode;
	}

	public void setResultDescription(String resultDescription) {
		this.resultDescription = resultDescription;
	}

	public String getMessage() {
		return resultDescription;
	}

	public String getErrorMessage() {
		return resultDescription;
	}
}
