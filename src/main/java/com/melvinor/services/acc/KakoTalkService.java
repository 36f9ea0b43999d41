/*
 * Parses KakaoTalk notifications at the first colon, falling back to a generic message under the
 * app name.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;

public class KakoTalkService extends AccessibilityPopService {

    public static final String NAME = "kakaotalk";

    public static final String PACKAGE_NAME = "com.kakao.talk";

    public KakoTalkService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "KakaoTalk";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        int colonIndex = text.indexOf(':');
        if (-1 != colonIndex) {
            // Only the text is trimmed here, so "Kim : hey" gives sender "Kim " and text "hey".
            message.setSenderName(text.substring(0, colonIndex));
            message.setText(text.substring(colonIndex + 1).trim());
        } else {
            // Without a colon the sender is the fixed app name and the text is the template with
            // [app_name] replaced by "KakaoTalk".
            message.setSenderName("KakaoTalk");
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        }
    }

}
