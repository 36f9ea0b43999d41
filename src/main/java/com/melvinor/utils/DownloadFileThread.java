package com.melvinor.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.melvinor.common.CancelableThread;
import com.melvinor.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Thread that fetches one URL over HTTP GET into a file under the app's "pops" output directory;
 * subclasses override updateProgress to receive the fraction done.
 */
public class DownloadFileThread extends CancelableThread 
{	
	private Context mContext;
	private String mURL;
	
	/**
	 * The HTTP request (used for aborting) 
	 */
	private HttpGet mRequest;

	/**
	 * @param context Context used to locate the output directory
	 * @param url URL to download
	 */
	public DownloadFileThread(Context context, String url) 
	{
		mContext = context;
		mURL = url;
	}

	@Override
	public void cancel()
	{
		super.cancel();

		// abort() runs on its own thread so cancel() returns at once; if the request has not been
		// created yet, nothing is aborted and only the cancelled flag stops the work.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (mRequest != null)
				{
					mRequest.abort();
				}
			}
		});

		/* abort the request on a separate thread */
		thread.start();
	}

	/**
	 * Make the HTTP call to download the resource into a timestamped file.
	 * 
	 * @return path of the downloaded file, or null on failure
	 */
	protected String download() 
	{
		// The file name is "p", the current milliseconds, then ".pop", for example
		// "p1400000000000.pop", so two downloads started in the same millisecond share a name.
		return download("p" + System.currentTimeMillis() + ".pop");
	}
	/**
	 * Returns the written file's path, or null for an empty URL, a non-200 status, cancellation,
	 * or any exception.
	 */
	protected String download(String outfileName) 
	{
		String retVal = null;
		
		if (!TextUtils.isEmpty(mURL))
		{
			Logger.l("download: " + mURL);
			HttpClient httpClient = null;
			try 
			{
				HttpParams httpParameters = new BasicHttpParams();
				
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 10000;
				// Both limits are 10 seconds: one for connecting, one for each wait on incoming
				// data.
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				
				httpClient = new DefaultHttpClient(httpParameters);
				
				mRequest = new HttpGet(mURL);
				
				HttpResponse response = httpClient.execute(mRequest);
				// A cancel that lands while execute is blocked leaves the response unread and the
				// result null.
				if (!mCancelled)
				{
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK)
					{
						Logger.l(response.getStatusLine().getReasonPhrase());
					}
					else
					{
						retVal = readStream(response, outfileName);
					}
				}
			} 
			catch (Exception e) 
			{
				Logger.l(e);
			}
			finally
			{
				// Runs after every attempt, whether it succeeded or threw; closes the connection.
				if (httpClient != null)
				{
					httpClient.getConnectionManager().shutdown();
				}
				System.gc();
			}
		}

		return retVal;
	}

	protected void updateProgress(double progress)
	{
	}
	
	/**
	 * Prefers the app's external cache directory on API 8 and later, else the external storage
	 * root; creates a "pops" subdirectory and returns its absolute path, or null when no base
	 * directory exists.
	 */
	protected String getOutputPath()
	{
		File cache = Environment.getExternalStorageDirectory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
        	File extCache = mContext.getExternalCacheDir();
        	if (extCache != null)
        	{
        		cache = extCache;
        	}
		}
        
		String retPath = null;
        if (cache != null)
        {
            String path = cache + "/pops";
            File outFileDir = new File(path);
            outFileDir.mkdirs();
            retPath = outFileDir.getAbsolutePath();
        }
		
		return retPath;
	}
	
	/**
	 * Streams the body into fileName inside the output directory; the returned path is set before
	 * writing and cleared, and the file deleted, if the copy loop throws or is cancelled.
	 */
	private String readStream(HttpResponse response, String fileName)
	{
		String retVal = null;
		try
		{
	        InputStream is = response.getEntity().getContent();
	        try
	        {
	        	String outFilePath = getOutputPath();
	        	if (outFilePath != null)
	        	{
			        outFilePath += "/" + fileName;
			        retVal = outFilePath;
			        File outFile = new File(outFilePath);
		        	FileOutputStream fos = new FileOutputStream(outFile);
			        try
			        {
				        // Copies in 64 KB chunks; progress is bytes read divided by
				        // Content-Length, and is not reported when the length is unknown (-1).
				        byte[] bytes = new byte[64*1024];
				    	int data = is.read(bytes);
				    	double total = response.getEntity().getContentLength();
				    	double ttl = 0.0;
				    	ttl += data;
				    	while (!mCancelled && data > 0)
				    	{
				    		fos.write(bytes, 0, data);
				    		data = is.read(bytes);
				    		// The last read returns -1, which is still added, so the final
				    		// progress is one byte short of the total.
				    		ttl += data;
				    		if (total > 0)
				    		{
				    			updateProgress(ttl / total);
				    		}
				    	}
				    	if (mCancelled)
				    	{
				    		outFile.delete();
				    		retVal = null;
				    	}
			        }
			        catch (Exception e)
			        {
			        	Logger.l(e);
			        	outFile.delete();
			        	retVal = null;
			        }
		        	// Reached after both success and failure, so the stream is closed either way.
		        	fos.close();
	        	}
	        }
	        catch (Exception e)
	        {
	        	Logger.l(e);
	        }
	        is.close();
		}
		catch (Exception e1)
		{
        	Logger.l(e1);
		}
		return retVal;
	}
}
