/*
 * A reply carrying one UserInfo beside the inherited result code.
 */
package com.tornelix.gw.model;

public class GetUserInfo2Result extends ApiResponse {

	private UserInfo userInfo;

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
