/*
 * Wraps one shared Gson instance so callers can convert objects to JSON and back through two
 * static methods. main builds a sample user with a device, serializes it, parses the result back
 * as a CommonUser and prints that copy again as JSON, so the two printed strings can be compared.
 */
package com.melvinor.popscommon.tools;

import com.google.gson.Gson;
import com.melvinor.popscommon.schema.CommonDevice;
import com.melvinor.popscommon.schema.CommonUser;

import java.lang.reflect.Type;

@SuppressWarnings("all")
public class JsonUtils {

	/**
	 * Gson instances are thread-safe, so every caller shares this single static instance.
	 */
	private static Gson _gson =new Gson();
	/**
	 * The parameter order is type first, then JSON, which is the reverse of Gson's own fromJson.
	 */
	public static <T> T fromJson(Type type,String json){
		return _gson.fromJson(json, type);
	}
	
	public static String toJson(Object obj){
		return _gson.toJson(obj);
	}
	

    public static void main( String[] args )
    {
    	CommonUser cu = new CommonUser();
    	cu.setLoginName("user@mail.example");
    	cu.setPartnerID(12);
    	cu.setPassword("pass1");
    	
    	CommonDevice cd = new CommonDevice();
    	cd.setC2DMRegistrationCode("c2dmcode");
    	cd.setDeviceId("ddid");
    	cd.setManufacturer("sam");
    	cd.setOSVersion("2.2.2");
    	cd.setTypeName("nexus");
    	cd.setCountryISO2("IL231");
    	cd.setPopsVersion("1.8.7.6");
    	
    	cu.setCommonDevice(cd);
    	
    	String json = toJson(cu);
    	System.out.println(json);
    	// A Class object can be passed where a Type is expected, because Class implements Type.
    	CommonUser userFromJson = fromJson(CommonUser.class, json);
    	System.out.println(toJson(userFromJson));
    }
}
