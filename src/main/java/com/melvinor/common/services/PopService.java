/*
 * Declares what one messaging service must provide: start and stop, enabled and initialized
 * checks, names, account, package names and index, plus actions on a PopMessage such as opening,
 * sharing, replying and marking read. ServiceManager hands out these instances.
 */
package com.melvinor.common.services;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.melvinor.common.data.PopMessage;
import com.melvinor.popscommon.schema.CommonServiceItem;

import java.util.List;

public interface PopService {

    public void start(Context context);

    public void stop();

    public boolean isEnabled();

    public boolean updateContactImage(Context context, PopMessage popMessage, ImageView contactImageView);

    public String getName();

    public String getFriendlyName();

    public String getAccount();

    public String[] getPackagesNames();

    public Intent getOpenMessageIntent(Context context, PopMessage popMessage);

    public Intent getShareMessageIntent(Context context, PopMessage popMessage, String subject, String message);

    public void reply(PopMessage popMessage, String text, String imagePath, int sendType);

    public void markAsRead(PopMessage popMessage);

    public void save(Context context);

    public List<CommonServiceItem> getCommonServiceItems();

    /**
     * Declared without public, but interface methods are implicitly public, so it is exactly as
     * visible as the others.
     */
    boolean isInitialized();

    public int getIndex();

}
