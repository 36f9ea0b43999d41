/*
 * Carries a test or promotion request as a Bundle keyed by fixed names. It is built from a JSON
 * object or an existing Bundle, and can be turned back into JSON or passed through a Parcel.
 * Getters read single keys. getType and getBillingType map text codes to int constants and return
 * -1 for unknown codes, while the product id getters parse numbers from text. The code and flag
 * getters dereference their value, so those keys must be present; plain string getters return null
 * for an absent key.
 */
package com.melvinor.common.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvinor.common.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TestRequest implements Parcelable {

    public static final String NOTIFICATION_IMAGE_FILENAME = "notification_image.png";
    public static final String MENU_IMAGE_FILENAME = "test_image.png";

    /**
     * Key names shared by the JSON and Bundle forms; the two button keys are public for use
     * outside the class.
     */
    private static final String KEY_ID                      = "TestId";
    private static final String KEY_TYPE                    = "TestType";
    private static final String KEY_PRODUCT_ID              = "ProductId";
    private static final String KEY_PRODUCT_NAME            = "ProductName";
    private static final String KEY_PACK_URL                = "PackUrl";
    private static final String KEY_NOTIFICATION_ICON       = "Icon";
    private static final String KEY_NOTIFICATION_TITLE      = "NotificationTitle";
    private static final String KEY_NOTIFICATION_MESSAGE    = "NotificationMessage";
    private static final String KEY_DIALOG_TITLE            = "NotificationDialogTitle";
    private static final String KEY_DIALOG_TEXT             = "NotificationDialogText";
    public static final String KEY_BUTTON_1                 = "NotificationDialogButton1";
    public static final String KEY_BUTTON_2                 = "NotificationDialogButton2";
    private static final String KEY_ICON_TYPE               = "IconType";
    private static final String KEY_UI_TYPE                 = "UiType";
    private static final String KEY_BANNER                  = "Banner";
    private static final String KEY_MARKET_PRODUCT_ID       = "PaymentProductId";
    private static final String KEY_MARKET_PRODUCT_ID_2     = "PaymentProductId2";
    private static final String KEY_BILLING_TYPE            = "BillingType";


    /**
     * Values returned by getType; -1 means the TestType text matched no known code.
     */
    public static final int     TYPE_NOTIFICATION_ONLY      = 0;
    public static final int     TYPE_PACK_PROMO_POP         = 1;
    public static final int     TYPE_PACK_NOTIFICATION      = 2;
    public static final int     TYPE_PACK_INCOMING_POP      = 3;
    public static final int     TYPE_PACK_GALLERY           = 4;
    public static final int     TYPE_PACK_AFTER_FREE_APK    = 5;

    public static final int     TYPE_POP_PROMO_POP          = 6;
    public static final int     TYPE_POP_NOTIFICATION       = 7;
    public static final int     TYPE_POP_GALLERY            = 8;
    public static final int     TYPE_POP_INCOMING_POP       = 9;
    public static final int     TYPE_REGISTERATION_POP      = 10;

    /**
     * Values returned by getBillingType, which returns -1 for an unmatched BillingType text.
     */
    public static final int     BILLING_TYPE_PLAYSTORE_PURCHASE = 0;
    public static final int     BILLING_TYPE_PLAYSTORE_INAPP    = 1;
    public static final int     BILLING_TYPE_PREMIUM_SMS        = 2;
    public static final int     BILLING_TYPE_ZOOZ               = 3;
    public static final int     BILLING_TYPE_FAKE               = 4;

    private Bundle mData;

    public Bundle getBundle() {
        return mData;
    }

    /**
     * Keeps the given Bundle itself, so later changes to that Bundle show through this request.
     */
    public TestRequest(Bundle b){
        mData = b;
    }

    public TestRequest(String jsonStr) throws JSONException {
        // Each JSON value is read with getString and stored as text under the same key, so a
        // ProductId of 12 is later read back as "12".
        mData = new Bundle();
        JSONObject json = new JSONObject(jsonStr);
        Iterator<?> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next().toString();
            mData.putString(key, json.getString(key));
        }
    }

    @Override
    public String toString() {
        // Copies each Bundle entry into a JSON object under the same key. A failing put is logged,
        // and the entries added so far are still returned.
        JSONObject retVal = new JSONObject();
        try {
            Iterator<String> iter = mData.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                retVal.put(key, mData.get(key));
            }
        } catch (Exception e) {
            Logger.l(e);
        }
        return retVal.toString();
    }

    public String getId(){
        return mData.getString(KEY_ID);
    }

    public int getType(){
        // Matches the exact, case-sensitive TestType text. For example, "pack-gallery" gives 4,
        // and any unlisted text gives -1.
        int retVal = -1;
        String type = mData.getString(KEY_TYPE);
        if (type.equals("notificaionOnly")) {
            retVal = TYPE_NOTIFICATION_ONLY;
        } else if (type.equals("pack-promoPop")) {
            retVal = TYPE_PACK_PROMO_POP;
        } else if (type.equals("pack-notification")) {
            retVal = TYPE_PACK_NOTIFICATION;
        } else if (type.equals("pack-incomingPop")) {
            retVal = TYPE_PACK_INCOMING_POP;
        } else if (type.equals("pack-gallery")) {
            retVal = TYPE_PACK_GALLERY;
        } else if (type.equals("pack-afterFreeApk")) {
            retVal = TYPE_PACK_AFTER_FREE_APK;
        } else if (type.equals("pop-promoPop")) {
            retVal = TYPE_POP_PROMO_POP;
        } else if (type.equals("pop-notificaion")) {
            retVal = TYPE_POP_NOTIFICATION;
        } else if (type.equals("pop-gallery")) {
            retVal = TYPE_POP_GALLERY;
        } else if (type.equals("pop-incomingPop")) {
            retVal = TYPE_POP_INCOMING_POP;
        } else if (type.equals("registration-pop")) {
            retVal = TYPE_REGISTERATION_POP;
        }

        return retVal;
    }

    public int getProductId(){
        // Returns 0 when the key is absent or its text is not a single integer. For example, "12"
        // gives 12, but "12,15" fails to parse and gives 0.
        int retVal = 0;
        try {
            retVal = Integer.parseInt(mData.getString(KEY_PRODUCT_ID));
        } catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    public String getProductIdString(){
        return mData.getString(KEY_PRODUCT_ID);
    }

    public int[] getProductIds(){
        int[] retVal = null;
        try {
            // Splits a comma list: "12,15" gives {12, 15}, while "12,x" or "12, 15" gives {12, 0}
            // because a part that fails to parse is logged and left at 0. With no ProductId the
            // split throws, the error is logged and null is returned.
            String[] parts = getProductIdString().split(",");
            if (parts.length > 0) {
                retVal = new int[parts.length];
                for (int i=0; i<parts.length; ++i) {
                    try {
                        retVal[i] = Integer.parseInt(parts[i]);
                    } catch (Exception e) {
                        Logger.l(e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.l(e);
        }
        return retVal;
    }

    public String getProductName(){
        return mData.getString(KEY_PRODUCT_NAME);
    }

    public String getPackURL(){
        return mData.getString(KEY_PACK_URL);
    }

    public int getBillingType(){
        // Matches the exact BillingType text, so "zooz" gives 3, and falls back to -1 for any
        // other text.
        int retVal = -1;
        String type = mData.getString(KEY_BILLING_TYPE);
        if (type.equals("PlayStorePurchase")) {
            retVal = BILLING_TYPE_PLAYSTORE_PURCHASE;
        } else if (type.equals("playStroreInApp")) {
            retVal = BILLING_TYPE_PLAYSTORE_INAPP;
        } else if (type.equals("premiumSms")) {
            retVal = BILLING_TYPE_PREMIUM_SMS;
        } else if (type.equals("zooz")) {
            retVal = BILLING_TYPE_ZOOZ;
        } else if (type.equals("fakeSms")) {
            retVal = BILLING_TYPE_FAKE;
        }

        return retVal;
    }

    public String getPrice(int num) {
        // Selects "Price1" for 0 and "Price2" for any other number, so 1 and 5 both read Price2.
        return mData.getString(num == 0 ? "Price1" : "Price2");
    }

    public String getNotificationTitle(){
        return mData.getString(KEY_NOTIFICATION_TITLE);
    }

    public String getNotificationMessage(){
        return mData.getString(KEY_NOTIFICATION_MESSAGE);
    }

    public String getDialogTitle(){
        return mData.getString(KEY_DIALOG_TITLE);
    }

    public String getDialogText(){
        return mData.getString(KEY_DIALOG_TEXT);
    }

    public String getButton1(){
        return mData.getString(KEY_BUTTON_1);
    }

    public String getButton2(){
        return mData.getString(KEY_BUTTON_2);
    }

    public boolean isVIP(){
        // Lowercases before comparing, so "VIP" and "Vip" both count; the key must be present.
        return mData.getString(KEY_ICON_TYPE).toLowerCase().equals("vip");
    }

    public boolean isDialog(){
        // isDialog and isBanner read the same UiType key, so at most one of them is true.
        return mData.getString(KEY_UI_TYPE).toLowerCase().equals("dialog");
    }

    public boolean isBanner(){
        return mData.getString(KEY_UI_TYPE).toLowerCase().equals("banner");
    }

    public String getMarketProductId(){
        return mData.getString(KEY_MARKET_PRODUCT_ID);
    }

    public String getMarketProductId2(){
        return mData.getString(KEY_MARKET_PRODUCT_ID_2);
    }

    public String getBannerURL(){
        return mData.getString(KEY_BANNER);
    }

    public String getNotificationIconURL(){
        return mData.getString(KEY_NOTIFICATION_ICON);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The whole Bundle is written as one Parcelable; the Parcel constructor reads it back with
        // the Bundle class loader.
        parcel.writeParcelable(mData, flags);
    }

    public static final Parcelable.Creator<TestRequest> CREATOR = new Parcelable.Creator<TestRequest>() {
        public TestRequest createFromParcel(Parcel in) {
            return new TestRequest(in);
        }

        public TestRequest[] newArray(int size) {
            return new TestRequest[size];
        }
    };

    protected TestRequest(Parcel in) {
        mData = in.readParcelable(Bundle.class.getClassLoader());
    }
}
