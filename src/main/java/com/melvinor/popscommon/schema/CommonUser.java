/*
 * Collects a user's partner id, login name, password, one device and a list of services through
 * setters; it has no getters.
 */
package com.melvinor.popscommon.schema;

import java.util.List;

public class CommonUser {
	private int PartnerID;
	private String LoginName;
	private String Password;
	private CommonDevice commonDevice;
	private List<CommonService> commonService;

	public void setPartnerID(int partnerID) {
		this.PartnerID = partnerID;
	}

	public void setLoginName(String loginName) {
		this.LoginName = loginName;
	}

	public void setPassword(String password) {
		this.Password = password;
	}

	public void setCommonDevice(CommonDevice commonDevice) {
		this.commonDevice = commonDevice;
	}

	/**
	 * Stores the list reference itself, so later changes the caller makes to it show through here.
	 */
	public void setCommonService(List<CommonService> commonService) {
		this.commonService = commonService;
	}
}
