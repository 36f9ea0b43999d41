// Stand-in for the Facebook SDK 3.x GraphObject: a JSONObject-backed typed view; Factory.create makes a proxy whose getX/setX read/write key "x".
package com.facebook.model;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public interface GraphObject {

	void setProperty(String propertyName, Object propertyValue);

	JSONObject getInnerJSONObject();

	final class Factory {

		private Factory() {
		}

		public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
			final JSONObject json = new JSONObject();
			InvocationHandler handler = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					String name = method.getName();
					int argc = args == null ? 0 : args.length;
					if (name.equals("equals") && argc == 1)
						return proxy == args[0];
					if (name.equals("hashCode") && argc == 0)
						return System.identityHashCode(proxy);
					if (name.equals("toString") && argc == 0)
						return "GraphObject" + json;
					if (name.equals("getInnerJSONObject"))
						return json;
					if (name.equals("setProperty")) {
						json.put((String) args[0], args[1]);
						return null;
					}
					if (name.length() > 3 && name.startsWith("set") && argc == 1) {
						json.put(key(name), args[0]);
						return null;
					}
					if (name.length() > 3 && name.startsWith("get") && argc == 0)
						return json.opt(key(name));
					throw new UnsupportedOperationException(name);
				}
			};
			return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
					new Class<?>[] { graphObjectClass }, handler));
		}

		private static String key(String accessor) {
			// Keys drop the get/set prefix and lower only its first letter (getFirstName reads
			// "firstName"), whereas the SDK's own proxy turns camel case into underscores
			// ("first_name").
			return Character.toLowerCase(accessor.charAt(3)) + accessor.substring(4);
		}
	}
}
