/*
 * Pairs a service data key with a string value. The only constructor takes both, so no no-argument
 * constructor exists.
 */
package com.melvinor.popscommon.schema;

public class CommonServiceItem {

	private String serviceDataKey;
	private String value;

	public CommonServiceItem(String serviceDataKey, String value) {
		this.serviceDataKey = serviceDataKey;
		this.value = value;
	}
	
	public String getServiceDataKey() {
		return serviceDataKey;
	}

	public void setServiceDataKey(String serviceDataKey) {
		this.serviceDataKey = serviceDataKey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
