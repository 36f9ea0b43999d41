/*
 * Looks up PopService instances by package name or index, and lists them plainly, in order, or by
 * name.
 */
package com.melvinor.common.services;

import java.util.ArrayList;

public interface ServiceManager {


    public PopService getService(String packageName);

    public String[] getServicesListName();

    public PopService getService(int index);


    public ArrayList<PopService> getOrderedServices();

    public ArrayList<PopService> getServices();
}
