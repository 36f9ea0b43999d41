/*
 * A mutable description of one device: identifiers, type and maker, OS and app version strings, a
 * country string and a list of per-device settings. It has no validation or logic beyond the
 * settings list helper. Every field starts as null until its setter is called.
 */
package com.melvinor.popscommon.schema;

import java.util.ArrayList;
import java.util.List;

public class CommonDevice {
	/**
	 * A default Gson, as used in JsonUtils, writes these field names exactly as JSON keys,
	 * capitals included, so renaming a field changes the JSON it produces and reads.
	 */
	private String DeviceId;
	private String C2DMRegistrationCode;
	private String TypeName;
	private String Manufacturer;
	private String OSVersion;
	/**
	 * Stays null until one of the two settings setters runs; the getter hands back this same list,
	 * so changes a caller makes to it show up here.
	 */
	private List<CommonDeviceSettings> commonDeviceSettings;
	private String CountryISO2;
	private String PopsVersion;

	public String getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(String deviceId) {
		this.DeviceId = deviceId;
	}

	public String getC2DMRegistrationCode() {
		return C2DMRegistrationCode;
	}

	public void setC2DMRegistrationCode(String c2DMRegistrationCode) {
		this.C2DMRegistrationCode = c2DMRegistrationCode;
	}

	public String getTypeName() {
		return TypeName;
	}

	public void setTypeName(String typeName) {
		this.TypeName = typeName;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.Manufacturer = manufacturer;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public void setOSVersion(String oSVersion) {
		this.OSVersion = oSVersion;
	}

	public List<CommonDeviceSettings> getCommonDeviceSettings() {
		return commonDeviceSettings;
	}

	public void setCommonDeviceSettings(
			List<CommonDeviceSettings> commonDeviceSettings) {
		this.commonDeviceSettings = commonDeviceSettings;
	}
	
	/**
	 * Replaces any earlier list, including one given to setCommonDeviceSettings, with a new list
	 * that holds only this setting. A null argument gives a one-element list that contains null.
	 */
	public void setCommonDeviceSetting(
			CommonDeviceSettings commonDeviceSetting) {
		commonDeviceSettings = new ArrayList<CommonDeviceSettings>();
		commonDeviceSettings.add(commonDeviceSetting);
	}

	public String getCountryISO2() {
		return CountryISO2;
	}

	public void setCountryISO2(String countryISO2) {
		this.CountryISO2 = countryISO2;
	}

	public String getPopsVersion() {
		return PopsVersion;
	}

	public void setPopsVersion(String popsVersion) {
		this.PopsVersion = popsVersion;
	}	
}
