/*
 * Queries the Android contacts provider through ContentResolver. It reads e-mail and phone numbers
 * for a contact id, finds contact details or ids by phone, e-mail or display name, and shortens
 * display names. Lookups return null or -1 when nothing is found, and getPhoneNumbers returns an
 * empty list. Each query closes its cursor when one is returned, and the id-returning lookups wrap
 * the detail lookups, keeping only the id.
 */
package com.melvinor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.melvinor.common.Logger;
import com.melvinor.common.contacts.ContactDetails;

import java.util.ArrayList;

public class ContactUtils {

    /**
     * Returns the e-mail from the first row the provider returns for this contact, or null if
     * there is none.
     */
    public static String getEmail(Context context, long id) {
        String retVal = null;
        ContentResolver cr = context.getContentResolver();
        Cursor emails = cr.query(CommonDataKinds.Email.CONTENT_URI, null,
                CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);
        if (emails != null) {
            int emailIndex = emails.getColumnIndex(CommonDataKinds.Email.DATA);
            if (emails.moveToFirst()) {
                retVal = emails.getString(emailIndex);
            }
            emails.close();
            emails = null;
        }
        return retVal;
    }

    /**
     * Mobile numbers go to the front of the list and others to the back, so the result is a mobile
     * number when one exists. For example, rows home A, mobile B, mobile C give [C, B, A] and
     * return C. Returns null when the contact has no numbers.
     */
    public static String getPhoneNumber(Context context, long id) {
        ArrayList<String> phones = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + id, null, null);
        if (pCur != null) {
            int numberIndex = pCur.getColumnIndex(Phone.NUMBER);
            int numTypeIndex = pCur.getColumnIndex(Phone.TYPE);
            while (pCur.moveToNext()) {
                String pNum = pCur.getString(numberIndex);
                int numType = pCur.getInt(numTypeIndex);
                if (Phone.TYPE_MOBILE == numType) {
                    phones.add(0, pNum);
                }
                else {
                    phones.add(pNum);
                }
            }
            pCur.close();
            pCur = null;
        }
        return !phones.isEmpty() ? phones.get(0) : null;
    }

    public static ArrayList<String> getPhoneNumbers(Context context, long id) {
        ArrayList<String> phones = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + id, null, null);

        if (pCur != null) {
            int numberIndex = pCur.getColumnIndex(Phone.NUMBER);
            while (pCur.moveToNext()) {
                String pNum = pCur.getString(numberIndex);
                // Inserting at index 0 leaves the numbers in reverse row order.
                phones.add(0, pNum);
            }
            pCur.close();
            pCur = null;
        }

        // Each number is reduced to its digits, keeping a leading plus, and duplicates are dropped
        // after stripping. For example, "+1 (555) 010-0200" and "+15550100200" both become
        // "+15550100200" and appear once.
        ArrayList<String> uniqNumbers = new ArrayList<String>();
        for (String num : phones) {
            String strippedNumber = num.replaceAll("\\D", "");
            if (num.startsWith("+")) {
                strippedNumber = "+" + strippedNumber;
            }

            if (!uniqNumbers.contains(strippedNumber)) {
                uniqNumbers.add(strippedNumber);
            }
        }

        return uniqNumbers;
    }

    /**
     * Keeps the first word and the space after it, then adds a dot: "John Smith" becomes "John .",
     * "John " becomes "John", and a name with no space is returned as given.
     */
    public static String getShortContactName(String userName) {
        String retVal = userName;
        int firstSpace = retVal.indexOf(' ');
        if (-1 != firstSpace) {
            if (firstSpace + 1 >= retVal.length()) {
                retVal = retVal.substring(0, firstSpace);
            }
            else {
                retVal = retVal.substring(0, firstSpace + 1) + ".";
            }
        }

        return retVal;
    }

    /**
     * Cuts at the first space: "Mary Ann Lee" gives "Mary", and a name with no space comes back
     * whole.
     */
    public static String getContactFirstName(String userName) {
        String retVal = userName;

        int firstSpace = retVal.indexOf(' ');
        if (-1 != firstSpace) {
            retVal = retVal.substring(0, firstSpace);
        }

        return retVal;
    }

    /*
     * Find android contact by phone number Returns null in case of
     * contact is not found
     */
    public static ContactDetails findContactByPhoneNumber(Context ctx, String phoneNumber) {
        ContactDetails retVal = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            int addressLength = phoneNumber.length();
            String number = phoneNumber;
            // Only the last 9 characters are looked up, so numbers that differ only in their
            // prefix match the same contact: "+15550100200" is searched as "550100200".
            if (addressLength > 9) {
                number = phoneNumber.substring(addressLength - 9, addressLength);
            }
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            ContentResolver cr = ctx.getContentResolver();
            Cursor c = cr.query(lookupUri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.PHOTO_ID }, null, null, null);
            if (c != null) {
                // Only the first matching row is used, and its columns follow the projection
                // order: id, display name, photo id.
                if (c.moveToFirst()) {
                    retVal = new ContactDetails();
                    retVal.setContactId(c.getLong(0));
                    retVal.setName(c.getString(1));
                    retVal.setPhotoId(c.getLong(2));
                }
                c.close();
                c = null;
            }
        }
        return retVal;
    }

    /*
     * Find android contact ID by its phone number Returns -1 in case of
     * contact is not found
     */
    public static long findContactIdByPhoneNumber(Context ctx, String phoneNumber) {
        // An empty phone number also gives -1, because no lookup is made.
        long retVal = -1;
        ContactDetails cd = findContactByPhoneNumber(ctx, phoneNumber);
        if (cd != null) {
            retVal = cd.getContactId();
        }

        return retVal;
    }

    public static String findContactAddress(Context ctx, long contactId) {
        String retVal = null;
        ContentResolver cr = ctx.getContentResolver();
        String where = Phone.CONTACT_ID + "=" + contactId;
        Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE }, where, null, null);
        if (c != null) {
            // Starts with the first row's number whatever its type, then takes the first mobile
            // number among the later rows. For example, home A and mobile B give B, while mobile A
            // and home B give A.
            if (c.moveToFirst()) {
                retVal = c.getString(0);
            }
            
            while (c.moveToNext()) {
                int numType = c.getInt(1);
                if (Phone.TYPE_MOBILE == numType) {
                    retVal = c.getString(0);
                    break;
                }
            }
            c.close();
            c = null;
        }
        Logger.l("findContactAddress : " + contactId + "=" + retVal);
        return retVal;
    }

    /*
     * Find android contact by email Returns null in case of contact is
     * not found
     */
    public static ContactDetails findContactByEmail(Context ctx, String email) {
        ContactDetails retVal = null;
        if (!TextUtils.isEmpty(email)) {
            ContentResolver cr = ctx.getContentResolver();
            // Reads every e-mail row in the provider and compares exactly, case included. The scan
            // continues after a match, so the last matching row sets the contact id, and only the
            // id is filled in.
            Cursor c = cr.query(CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
            boolean isFound = false;
            if (!isFound && c != null) {
                int emailIndex = c.getColumnIndex(CommonDataKinds.Email.DATA);
                int contactIdIndex = c.getColumnIndex(CommonDataKinds.Email.CONTACT_ID);
                while (c.moveToNext()) {
                    String cEmail = c.getString(emailIndex);
                    if (email.equals(cEmail)) {
                        retVal = new ContactDetails();
                        retVal.setContactId(c.getLong(contactIdIndex));
                    }
                }
                c.close();
                c = null;
            }
        }
        return retVal;
    }

    /*
     * Find android contact ID by its email Returns -1 in case of
     * contact is not found
     */
    public static long findContactIdByEmail(Context ctx, String email) {
        long retVal = -1;
        ContactDetails cd = findContactByEmail(ctx, email);
        if (cd != null) {
            retVal = cd.getContactId();
        }

        return retVal;
    }

    public static long findContactIdByName(Context ctx, String name) {
        long retVal = -1;
        if (!TextUtils.isEmpty(name)) {
            try {
                ContentResolver cr = ctx.getContentResolver();
                // The name is passed as a selection argument and must equal the display name
                // exactly. The first matching contact's id is returned, and any query failure
                // leaves -1.
                Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts.DISPLAY_NAME
                        + "=?", new String[] { name }, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        retVal = c.getLong(0);
                    }
                    c.close();
                    c = null;
                }
            }
            catch (Exception e) {
                // ignore lookup errors
            }
        }
        return retVal;
    }

    public static String findContactNameById(Context ctx, long contactId) {
        String retVal = null;
        // Ids of 0 or below are not queried and give null, as do a missing contact and a failed
        // query.
        if (contactId > 0) {
            try {
                ContentResolver cr = ctx.getContentResolver();
                Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, Contacts._ID
                        + "='" + contactId + "'", null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        retVal = c.getString(0);
                    }
                    c.close();
                    c = null;
                }
            }
            catch (Exception e) {
                // ignore lookup errors
            }
        }
        return retVal;
    }

    /**
     * Logs every column of the row the cursor is on. The cursor must already be positioned on a
     * row, and it is neither moved nor closed.
     */
    public static void printCursor(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); ++i) {
            Logger.l(c.getColumnName(i) + "=" + c.getString(i));
        }
    }
}
