package com.melvinor.api;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One HttpClient shared by all API calls; its pooled connection manager makes it safe to use
 * from several threads at once.
 */
public class CommonHttpClient {
	private static HttpClient sInstance;

	public static synchronized HttpClient getInstance() {
		if (sInstance == null) {
			// At most 20 open connections in all and 10 to any one host; the client is created
			// once, on first use.
			PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			sInstance = new DefaultHttpClient(cm);
		}
		return sInstance;
	}
}
