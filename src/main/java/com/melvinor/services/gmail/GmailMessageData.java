/*
 * Holds the Gmail-specific payload of a pop message, keeping the sender's email address under the
 * key "address" in the data held by PopMessageData. Failures are logged, and getAddress then
 * returns null.
 */
package com.melvinor.services.gmail;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessageData;

public class GmailMessageData extends PopMessageData
{
	public GmailMessageData()
	{
	}
	
	public GmailMessageData(final String data) throws Exception
	{
		super(data);
	}
	
	public String getAddress()
	{
		try
		{
			return getData().getString("address");
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
		
		return null;
	}
	
	public void setAddress(final String address)
	{
		try
		{
			getData().put("address", address);
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
	}
}
