/*
 * Reads account names from AccountManager: every Google-type account, the first such account, or
 * the first account of a given type. Each method catches and logs any exception, then returns its
 * default or whatever it has collected so far.
 */
package com.melvinor.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.melvinor.common.Logger;

import java.util.ArrayList;

public class AccountUtils {

	/*
	 * Returns unsorted list of google account names
	 * If there is no google accounts, empty list returned
	 */
	public static ArrayList<String> getGoogleAccounts(Context context) {
		ArrayList<String> retVal = new ArrayList<String>();

		try {
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			if (accounts != null) {
				for (int i = 0; i < accounts.length; ++i) {
					Account account = accounts[i];
					if (account != null && account.type.equals("com.google")) 
					{
						retVal.add(account.name);
					}
				}
			}
		}
		catch (Exception e) {
			Logger.l(e);
		}
		
		return retVal;
	}

	/*
	 * Returns primary google account
	 * In case there is no google accounts, null returned
	 */
	public static String getPrimaryGoogleAccount(Context context) {
		try {
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			if (accounts != null) {
				for (int i = 0; i < accounts.length; ++i) {
					Account account = accounts[i];
					// The first Google account in the order getAccounts returns wins; no other
					// ordering is applied.
					if (account != null && account.type.equals("com.google")) 
					{
						return account.name;
					}
				}
			}
		}
		catch (Exception e) {
			Logger.l(e);
		}
		
		return null;
	}

	public static String getAccountName(Context context, String accountType) {

		// The result is the empty string, not null, for an empty type, for no match, or for a
		// failure before any match.
		String retVal = "";
		if(TextUtils.isEmpty(accountType)) {
			return retVal;
		}
		try {
			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			if (accounts != null) {
				// The loop stops at the first match that has a non-empty name; a matching account
				// with an empty name does not stop it.
				for (int i = 0; TextUtils.isEmpty(retVal) && i < accounts.length; ++i) {
					Account account = accounts[i];
					if (account.type.equals(accountType)) 
					{
						retVal = account.name;
					}
				}
			}
		}
		catch (Exception e) {
			Logger.l(e);
		}

		return retVal;
	}
	
}
