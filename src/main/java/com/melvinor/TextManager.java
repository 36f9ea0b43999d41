/*
 * Serves UI strings from an in-memory map of resource id to text. A background thread started by
 * the constructor fills the map from every field of the app's R.string class, then overrides
 * entries from a downloaded per-language XML file. Until the map exists, getString falls back to
 * the context's resources. updateAppText fetches new XML for the device language through
 * UpdateAppText, stores it in private storage as "<lang>_text.xml" and applies it to the map
 * again. Overrides are matched to resource ids by the name attribute of each string element.
 */
package com.melvinor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.melvinor.api.content.UpdateAppText;
import com.melvinor.common.Logger;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TextManager {

    private static final String FILE_NAME = "text.xml";

    private String mLang;

    /**
     * volatile so that getString sees the map once the loader thread assigns it; before that the
     * field is null.
     */
    private volatile HashMap<Integer, String> mStrings;

    private Context mContext;

    public TextManager(Context context) {
        mContext = context;
        // The language is read once, so a later locale change keeps the old file name and update
        // request.
        mLang = Locale.getDefault().getLanguage();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The map is assigned before the file overrides are applied, so getString can
                // briefly return built-in text before the downloaded values arrive.
                mStrings = buildFromResource();
                updateFromFile();
            }
        });
        thread.start();
    }

    public synchronized String getString(int resId) {
        // Once the map exists, an id missing from it returns null rather than falling back to
        // resources.
        return mStrings == null ? mContext.getString(resId) : mStrings.get(resId);
    }

    public void updateAppText() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateAppText update = new UpdateAppText(mContext, mLang);
                    update.call();
                    String doc = update.getResult();
                    if (!TextUtils.isEmpty(doc)) {
                        saveXMLToFile(doc);
                        updateFromFile();
                        Logger.l("string.xml was updated");
                    }
                }
                catch (Exception e) {
                    Logger.l(e);
                }
            }
        });
        thread.start();
    }

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> buildFromResource() {
        HashMap<Integer, String> retVal = new HashMap<Integer, String>();

        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("com.melvinor.app.R$string");
            @SuppressWarnings("unchecked")
            Field[] fields = c.getFields();
            for (Field f : fields) {
                // The fields are static, so getInt ignores its argument. Any id whose lookup
                // throws is logged and skipped.
                int id = f.getInt(c);
                try {
                    String value = mContext.getString(id);
                    retVal.put(id, value);
                }
                catch (Exception e) {
                    Logger.l(f.getName());
                    Logger.l(e);
                }
            }
        }
        catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    @SuppressWarnings("deprecation")
    private synchronized void updateFromFile() {
        try {
            FileInputStream input = mContext.openFileInput(getFileName());
            if (input != null) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(input, "utf-8");

                    parseXML(xpp);
                }
                catch (Exception e) {
                    Logger.l(e);
                }

                input.close();
            }
        }
        catch (Exception e) {
        }
    }

    private void parseXML(XmlPullParser xpp) {
        try {
            Resources res = mContext.getResources();
            String packageName = mContext.getPackageName();
            while (XmlPullParser.END_DOCUMENT != xpp.getEventType()) {
                String tag = xpp.getName();
                // For each string element, the next event is taken as its text. An empty element
                // yields the end tag, and getText then gives null, which keeps the built-in value.
                if (XmlPullParser.START_TAG == xpp.getEventType() && tag.equals("string")) {
                    String name = xpp.getAttributeValue(null, "name");
                    xpp.next();
                    String value = xpp.getText();

                    // A name with no matching string resource gives 0 and is skipped, so the file
                    // can change existing keys but cannot add new ones.
                    int id = res.getIdentifier(name, "string", packageName);
                    if (id > 0 && value != null) {
                        mStrings.put(id, value);
                    }
                }

                xpp.next();
            }
        }
        catch (Exception e) {
            Logger.l(e);
        }
    }

    private void saveXMLToFile(String doc) {
        try {
            // MODE_PRIVATE replaces any earlier file for this language.
            FileOutputStream output = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);
            if (output != null) {
                try {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "utf-8"));
                    writer.write(doc);
                    writer.close();
                }
                catch (Exception e) {
                    Logger.l(e);
                }
                finally {
                    output.close();
                }
            }
        }
        catch (Exception e) {
        }
    }

    private String getFileName() {
        return mLang + "_" + FILE_NAME;
    }
}
