/*
 * Holds one key and value pair, set once by the constructor.
 */
package com.melvinor.popscommon.schema;

public class CommonDeviceSettings {

	private String key;
	private String value;

	public CommonDeviceSettings(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
