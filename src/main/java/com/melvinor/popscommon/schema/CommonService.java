/*
 * Names a service by type and login name and carries a list of key/value items for it. The
 * no-argument constructor leaves every field null, and the item list stays null until
 * setCommonServiceItem is called.
 */
package com.melvinor.popscommon.schema;

import java.util.List;

public class CommonService {
	
	private String serviceType;
	private String serviceLoginName;
	
	/**
	 * The getter returns this same list rather than a copy, so a caller's edits to it change this
	 * object.
	 */
	private List<CommonServiceItem> commonServiceItem;	

	public CommonService() {
		super();
	}

	public CommonService(String serviceType, String serviceLoginName) {
		super();
		this.serviceType = serviceType;
		this.serviceLoginName = serviceLoginName;
	}
	
	public List<CommonServiceItem> getCommonServiceItem() {
		return commonServiceItem;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	public String getServiceLoginName() {
		return serviceLoginName;
	}

	public void setServiceLoginName(String serviceLoginName) {
		this.serviceLoginName = serviceLoginName;
	}

	public void setCommonServiceItem(List<CommonServiceItem> commonServiceItem) {
		this.commonServiceItem = commonServiceItem;
	}
	
}
