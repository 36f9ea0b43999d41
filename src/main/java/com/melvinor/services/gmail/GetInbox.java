/*
 * Fetches the Gmail Atom feed with an OAuth token and turns up to ten feed entries into
 * GmailMessage objects. buildRequest and getURL describe the HTTP GET. parse(String) takes the
 * response body, writes it to a private temporary file and reads it back through a namespace-aware
 * pull parser. parse(XmlPullParser), parseEntry and parseAuthor nest: each one consumes events
 * until its own closing tag and stops on that tag, so the caller's next() moves past it. Results
 * build up in mMessages, which callers read through getMessages after the call.
 */
package com.melvinor.services.gmail;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.Logger;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetInbox extends APIGetMethod 
{
	/**
	 * Caps mMessages; entries after the tenth are skipped, but the document is still read to its
	 * end.
	 */
	private static final int MAX_MESSAGES = 10;
	
	private String mToken;
	/**
	 * Filled in place by parse; it starts empty, so an unparsed or failed response yields an empty
	 * list rather than null.
	 */
	private ArrayList<GmailMessage> mMessages;
	
	public GetInbox(Context context, String token)
	{
		super(context);
		setCacheable(false);
		
		mToken = token;
		mMessages = new ArrayList<GetInbox.GmailMessage>();
	}

	public ArrayList<GmailMessage> getMessages()
	{
		return mMessages;
	}
	
	 @Override
	 protected HttpRequestBase buildRequest(String url)
	 {
        HttpGet retVal = new HttpGet(url);
        
        // The token goes in the Authorization header with an "OAuth " prefix.
        retVal.addHeader("Authorization", "OAuth " + mToken);
        
        return retVal;
	 }	 
	    
	 @Override
	 protected String getURL()
	 {
		 return "https://mail.google.com/mail/feed/atom";
	 }

	 @Override
	 protected boolean parse(final String doc)
	 {
	    // The temporary file lives in the app's private storage and is named from the current time
	    // in milliseconds.
	    String tempFileName = "_" + System.currentTimeMillis() + ".xml";
		    	
	    saveTextFile(tempFileName, doc);
	    
	    try
	    {
	    	// Reads the saved copy back as a stream; if opening or closing it throws, the error is
	    	// swallowed and nothing is parsed.
	    	FileInputStream input = getContext().openFileInput(tempFileName);

		   	try
		   	{
			   	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    		
			   	factory.setNamespaceAware(true);
		    		
			   	XmlPullParser xpp = factory.newPullParser();
		    		
			   	xpp.setInput(input,"utf-8");
		    		
			   	parse(xpp);
		   	}
		   	catch (Exception e)
		   	{
		   		// Factory or input setup errors are logged, and the stream is still closed below.
		   		Logger.l(e);
		   	}
	    		
		    input.close();
	    }
	    catch (Exception e)
	    {
	    }
	    
	    // The temporary file is removed whether or not parsing worked, and the method reports
	    // success in every case.
	    getContext().deleteFile(tempFileName);

	    return true;
	 }

	 private void saveTextFile(final String fileName, final String data)
	 {
		 try
		 {
			 FileOutputStream output = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			
			 if (null != output)
			 {
				 final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
						    
				 try
				 {
					 writer.write(data);
				 }
				 finally
				 {
					 writer.close();
				 }
			 }    	
		 }
		 catch (Exception e)
		 {
		 }
	 }

	 private void parse(XmlPullParser xpp)
	 {
		 boolean done = false;
			
		 try
		 {
			 // Scans events to the end of the document; names are only compared on START_TAG,
			 // because getName is null for text events.
			 while (!done && XmlPullParser.END_DOCUMENT != xpp.getEventType())
			 {
				 String tag = xpp.getName();   
					
				 if (XmlPullParser.START_TAG == xpp.getEventType())
				 {
					 if (tag.equals("entry"))
					 {
						 // Entries past MAX_MESSAGES are not consumed here, so this loop also sees
						 // their child tags and ignores them.
						 if (mMessages.size() < GetInbox.MAX_MESSAGES)
						 {
							 GmailMessage msg = parseEntry(xpp);

							 if (null != msg)
								 mMessages.add(msg);
						 }
					 }
				 }
				
				 // Also steps past the closing entry tag on which parseEntry stops.
				 xpp.next();		
			 }
		 }
		 catch (Exception e)
		 {
			 Logger.l(e);
		 }
	 }

	/**
	 * Called with the parser on an entry start tag; reads child elements up to the matching entry
	 * end tag and returns the message even if reading fails part-way.
	 */
	private GmailMessage parseEntry(XmlPullParser xpp)
	{
		GmailMessage retVal = new GmailMessage();
		
		retVal.mText = "";
		
		try
		{
			boolean done = false;
			
			while (!done && XmlPullParser.END_DOCUMENT != xpp.getEventType())
			{
				String tag = xpp.getName();   
				
				if (XmlPullParser.START_TAG == xpp.getEventType())
				{
					if (tag.equals("title"))
					{
						// Moves onto the text inside the element; an empty element lands on its
						// end tag, where getText is null, and isEmpty rejects that.
						xpp.next();
						String title = xpp.getText();
						
						if (!TextUtils.isEmpty(title))
						{
							// Title and summary are joined with one space, e.g. title "Lunch" and
							// summary "See you at noon" give "Lunch See you at noon".
							if (!TextUtils.isEmpty(retVal.mText))
								retVal.mText += " ";
							
							retVal.mText += title;
						}
					}
					else if (tag.equals("summary"))
					{
						xpp.next();
						String summary = xpp.getText();
						
						if (!TextUtils.isEmpty(summary))
						{
							if (!TextUtils.isEmpty(retVal.mText))
								retVal.mText += " ";
							
							retVal.mText += summary;
						}
					}
					else if (tag.equals("author"))
						parseAuthor(xpp, retVal);
					else if (tag.equals("modified"))
					{
						xpp.next();
						String timeStr = xpp.getText();
						Logger.l("modified: " + timeStr);
						Time time = new Time();
						// Expects an RFC 3339 timestamp; toMillis(false) turns it into epoch
						// milliseconds, which become mTime.
						time.parse3339(timeStr);
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(time.toMillis(false));
						
						retVal.mTime = c.getTimeInMillis();
					}
				}
				else if (XmlPullParser.END_TAG == xpp.getEventType())
				{
					done = tag.equals("entry");
				}

				if (!done)
					xpp.next();
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}

		return retVal;
	}
	
	/**
	 * Called on an author start tag; fills the sender name and address from its name and email
	 * children and returns on the author end tag, which parseEntry then steps past.
	 */
	private void parseAuthor(XmlPullParser xpp, GmailMessage retVal)
	{
		try
		{
			boolean done = false;
			
			while (!done && XmlPullParser.END_DOCUMENT != xpp.getEventType())
			{
				String tag = xpp.getName();   
				
				if (XmlPullParser.START_TAG == xpp.getEventType())
				{
					if (tag.equals("name"))
					{
						xpp.next();
						retVal.mSenderName = xpp.getText();
						
						if (!TextUtils.isEmpty(retVal.mSenderName))
						{
							final int cutIndex = retVal.mSenderName.indexOf("(");
						
							// Cuts a parenthesised suffix only when the bracket is past index 5:
							// "Ann Lee (via list)" has it at 8 and becomes "Ann Lee " with the
							// trailing space kept, while "Bo (x)" has it at 3 and stays whole.
							if ((-1 != cutIndex) && (cutIndex > 5))
								retVal.mSenderName = retVal.mSenderName.substring(0, cutIndex);
						}
					}
					else if (tag.equals("email"))
					{
						xpp.next();
						retVal.mSenderAddress = xpp.getText();
						
						// Falls back to the address when no name has been read yet; a name element
						// that comes after email still overwrites it.
						if (TextUtils.isEmpty(retVal.mSenderName))
							retVal.mSenderName = retVal.mSenderAddress;
					}
				}
				else if (XmlPullParser.END_TAG == xpp.getEventType())
				{
					done = tag.equals("author");
				}

				if (!done)
					xpp.next();
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
	}
	
	/**
	 * Plain holder for one parsed entry; mTime stays 0 when the entry has no modified element.
	 */
	public class GmailMessage
	{
		public String mSenderName;
		public String mSenderAddress;
		public String mText;
		public long mTime;
	}
}
