/*
 * Keeps the registered PopService objects in registration order. It offers lookup by index or
 * name, a bulk start of enabled services, and a copy arranged in the fixed SERVICES_ORDER display
 * order.
 */
package com.melvinor.services;

import android.content.Context;

import com.melvinor.common.services.PopService;
import com.melvinor.common.services.ServiceManager;

import java.util.ArrayList;

public class ServiceManagerImpl implements ServiceManager {
	/**
	 * Names of services in display order. getServicesListName returns this array itself, so a
	 * caller that changes it changes the order for everyone.
	 */
	private static final String[] SERVICES_ORDER = { 
		"sms", 
		"whatsapp", 
		"gmail", 
		"facebook", 
		"googleplus", 
		"hangouts", 
		"twitter", 
		"yahoomail", 
		"instagram", 
		"skype", 
		"viber", 
		"kakaotalk", 
		"yahoomessenger",
		"pinger", 
		"nimbuzz", 
		"calendar", 
		"line", 
		"kik", 
		"chaton",
		"tango", 
		"wechat", 
		"snapchat"
	};
	private ArrayList<PopService> mServices;

	public ServiceManagerImpl(Context context) {
		mServices = new ArrayList<PopService>();
	}

	/**
	 * There is no duplicate check; the name lookups below return the first match.
	 */
	public void register(PopService service) {
		mServices.add(service);
	}

	public void unregister(int index) {
		// ArrayList.remove throws IndexOutOfBoundsException for an index outside the list, and
		// later services shift down one index.
		PopService removedService = mServices.remove(index);
		if (removedService != null) {
			removedService.stop();
		}
	}

	public void start(Context context) {
		for (int i = 0; i < mServices.size(); i++) {
			PopService service = mServices.get(i);
			if (service.isEnabled()) {
				service.start(context);
			}
		}
	}

	public String[] getServicesListName() {
		return SERVICES_ORDER;
	}
	
	public int getServicesCount() {
		return mServices.size();
	}

	public boolean isRegistered(String name) {
		boolean retVal = false;
		for (int i = 0; !retVal && i < mServices.size(); i++) {
			PopService service = mServices.get(i);
			retVal = service.getName().equals(name);
		}
		return retVal;
	}

	public ArrayList<PopService> getServices() {
		return mServices;
	}
	
	/**
	 * Walks SERVICES_ORDER and picks the first registered service of each name. With "gmail" and
	 * "sms" registered, the result is sms then gmail; a service whose name is not in the array is
	 * left out.
	 */
	public ArrayList<PopService> getOrderedServices() {
		ArrayList<PopService> retVal = new ArrayList<PopService>();
		for (int i = 0; i < SERVICES_ORDER.length; i++) {
			String serviceName = SERVICES_ORDER[i];
			PopService ps = null;
			for (int j = 0; ps == null && j < mServices.size(); j++) {
				PopService service = mServices.get(j);
				if (serviceName.equals(service.getName())) {
					ps = service;
				}
			}
			if (ps != null) {
				retVal.add(ps);
			}
		}
		return retVal;
	}

	public PopService getService(int index) {
		return (index >= 0 && index < mServices.size()) ? mServices.get(index)
				: null;
	}

	public PopService getService(String name) {
		PopService retVal = null;
		for (int i = 0; retVal == null && i < mServices.size(); i++) {
			PopService service = mServices.get(i);
			if (service.getName().equals(name)) {
				retVal = service;
			}
		}
		return retVal;
	}
}
