package com.melvinor.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.melvinor.PopsApp;
import com.melvinor.common.Configuration;
import com.melvinor.common.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base class for one API call. It tries the shared document cache, then the network, and hands a
 * non-empty body to parse(). Only bodies that parse are stored, keyed by the final URL.
 */
public abstract class APIMethod {
	public static final String KEY_VALUE = "Value"; // key name for all json responses
	
	/**
	 * Pause between failed attempts in requestData. The value is in milliseconds and is passed to
	 * Thread.sleep.
	 */
	public static final int DEFAULT_RETRY_INTERVAL = 500; //milisec
	  
	/**
	 * Shared by all calls. It must be set through initDocCache before any cacheable call, or
	 * call() dereferences null.
	 */
	private static DocCache sCache;
	private Context mContext;
	private boolean mForceUpdate;
	private boolean mIsCacheable;
	private boolean mUseCacheOnly;
	private HttpRequestBase mRequest;
	private boolean mCancelled; 
	private int mResultCode;
	/**
	 * Total number of attempts, not extra attempts after the first. With 2, a failing request is
	 * sent at most twice.
	 */
	private int mMaxRetries = 2;
	
	/**
	 * Built once from the application Configuration. The context's application must therefore be a
	 * PopsApp, or the constructor throws ClassCastException.
	 */
	private final String cBaseAPIURL;
	private final String cBaseMediaURL;
	private final boolean cShowResponse;
	
	public APIMethod(Context context) {
		mContext = context;
		Configuration config = ((PopsApp)context.getApplicationContext()).getConfiguration();
		cShowResponse = config.shouldShowAPIResponse();
		cBaseAPIURL = config.getAPIProtocol() + config.getAPIServer() + "/";
		cBaseMediaURL = config.getAPIProtocol() + config.getMediaServer() + "/";
		
		// Caching is only switched on here, never off. Subclasses may still call setCacheable
		// afterwards to override it.
		if(config.isCachingAPICalls()) setCacheable(true);
		
		forceUpdate(false);
	}

	protected boolean isUseCacheOnly() {
		return mUseCacheOnly;
	}
	  
	public String call() {
		return call(DEFAULT_RETRY_INTERVAL);
	}
	  
	/**
	 * Returns the response body, or "" when nothing could be loaded. It never returns null, since
	 * getDoc and requestData both return "" on failure.
	 */
	public String call(int retryIntervalInMillisec) {
		String response = "";
		
		String url = getURL();
		
		if(mIsCacheable && !mForceUpdate) {
			long maxAgeForCache = DocCache.DEFAULT_MAX_CACHE_AGE;
			
			//if no access to servers then use any old cache item to increase robastness
			if(!isNetworkAvail()) maxAgeForCache = Long.MAX_VALUE; 
			
			response = sCache.getDoc(url, maxAgeForCache);
		}
		
		// An empty cached body counts as a miss. With useCacheOnly set, a miss is passed on as ""
		// without touching the network.
		if(!mUseCacheOnly && TextUtils.isEmpty(response)) {
			//continue downloading data from server if: not caching or cache is outdated and there is network connection
			if(isNetworkAvail()) response = requestData(url, retryIntervalInMillisec); 
			else {
				//no network and no cache - just exit
				Logger.l("no network and could not find cache item for " + url);
				// Returns early, so parse() is never called and the response is not logged.
				return ""; 
			}
		}
		
		if(!TextUtils.isEmpty(response)) {
			boolean parsedOK = parse(response); 
			
			//if can save item as cache do insert/update cache
			if(parsedOK && mIsCacheable) sCache.insertDoc(url, response);
		}
		
		if(cShowResponse) {
			Logger.l("response to request: " + url);
			Logger.l(response);
		}
		
		return response;
	}
	  
	/**
	 * Aborting the live request makes execute() or the stream read fail, and that failure is
	 * caught in requestData. The mCancelled flag stops further retries and line reading.
	 */
	public void cancel() {
		mCancelled = true;
		try {
			Logger.l("try to abort request");
			if(mRequest != null) mRequest.abort();
		} catch (Exception ex) {
			Logger.l(ex);
		}
	}
	  
	public boolean isCancelled() {
		return mCancelled;
	}
	  
	public int getResultCode() {
		return mResultCode;
	}
	  
	public void forceUpdate(boolean enable) {
		mForceUpdate = enable;
	}
	  
	public void setCacheable(boolean isCacheable) {
		mIsCacheable = isCacheable;
	}
	  
	public void useCacheOnly(boolean useCacheOnly) {
		mUseCacheOnly = useCacheOnly;
	}
	  
	public void setMaxRetries(int count) {
		mMaxRetries  = count;
	}
	  
	public static void initDocCache(Context context) {
		sCache = new DocCache(context) ;
	}
	  
	public static void clearDocCache() {
		sCache.clearCache();
	}

	protected boolean shouldAddCredentials() {
		return true;
	}
	
	/**
	 * Called once per attempt, so it must build a fresh request each time.
	 */
	abstract protected HttpRequestBase buildRequest(String url);
	
	abstract protected String getURL();
	  
	abstract protected boolean parse(String doc);
	
	protected String getEncoding() {
		return"UTF-8";
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected final String getBaseAPIURL() {
		return cBaseAPIURL;
	}
	
	protected final String getBaseMediaURL() {
		return cBaseMediaURL;
	}
	
	protected void onRequestDone() {
	}
	  
	/**
	 * The loop ends on cancel, on HTTP 200 or after mMaxRetries attempts. The buffer is reset
	 * after every failed attempt, so a partial body never leaks into the result.
	 */
	private String requestData(String urlStr, int retryIntervalInMillisec) {
	    StringBuffer responseBytes = new StringBuffer();
	    
	    int iTry = 0;
	    // A status left over from an earlier call on this instance must not end the loop early.
	    mResultCode = 0;
	    for (; !mCancelled && mResultCode != HttpStatus.SC_OK && iTry < mMaxRetries; iTry++) {
	      try {
	    	  HttpClient httpClient = CommonHttpClient.getInstance();
	    	  mRequest = buildRequest(urlStr);
	    	  Logger.l("request: " + urlStr);
	    	  HttpResponse response = httpClient.execute(mRequest);
	
	    	  mResultCode = response.getStatusLine().getStatusCode();
	    	  if (mResultCode != HttpStatus.SC_OK) {
	    		  Logger.l(response.getStatusLine().getReasonPhrase());
	    	  } else {
	    		  readStream(response, responseBytes);
	    	  }
	
	    	  // Releases the connection back to the shared client, even for non-200 responses.
	    	  response.getEntity().consumeContent();
	      } catch (Exception ex) {
	        Logger.l(ex);
	      }
	      if (mResultCode != HttpStatus.SC_OK) {
	    	  Logger.l(5, "wait and try to load again");
	    	  try {
	            Thread.sleep(retryIntervalInMillisec);
	    	  } catch (InterruptedException e) {
	            //do nothing
	    	  }
	    	  responseBytes = new StringBuffer();
	    	  continue;
	      }
	      
	    }
	    onRequestDone();
	    
	    return responseBytes.toString();
	}
	
	/**
	 * Reads the body line by line as UTF-8 and drops the line breaks. A cancel mid-read leaves a
	 * truncated body in sb. A read that fails clears the result code, so the attempt counts as
	 * failed.
	 */
	private void readStream(HttpResponse response, StringBuffer sb) {
		try {
			InputStream is = response.getEntity().getContent();
	        try {
	        	BufferedReader rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
	            try {
	            	String line = rd.readLine();
	                while (!mCancelled && line != null) {
	                	sb.append(line);
	                	line = rd.readLine();
	                }
	            } catch (Exception ex2) {
	            	Logger.l(ex2);
	            	mResultCode = 0;
	            }
	            rd.close();
	        } catch (Exception ex1) {
				Logger.l("Error while reading");
			}
			is.close();
		} catch (Exception ex) {
			Logger.l("Error while opening input stream");
		}
	}
	
	/**
	 * Dates that do not match the format become the current time instead of failing the whole
	 * parse.
	 */
	protected Gson buildGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			// Parses dates like "Jan 05, 2013 03:04:05 PM". It uses 12-hour "hh" with an AM/PM
			// marker and English month names, whatever the device's locale.
			DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa", Locale.US);
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				Date d;
				try {
					d = df.parse(json.getAsString());
				} catch (Exception ex) {
					d = new Date(); 
				}
				return d;
			}
		});
		return gsonBuilder.create();
	}
	
	/**
	 * Reports false when there is no active network, so call() treats that as offline.
	 */
	private boolean isNetworkAvail() {
		ConnectivityManager cnm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo inf = cnm.getActiveNetworkInfo();

		return (inf != null && inf.isConnected());
	}
}
