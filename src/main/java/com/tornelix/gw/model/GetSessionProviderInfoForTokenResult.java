/*
 * A reply carrying one AccountData, which setProviderInfo stores and getAccount returns.
 */
package com.tornelix.gw.model;

public class GetSessionProviderInfoForTokenResult extends ApiResponse {

	private AccountData account;

	public void setProviderInfo(AccountData account) {
		this.account = account;
	}

	public AccountData getAccount() {
		return account;
	}
}
