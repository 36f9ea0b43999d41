/*
 * Holds the fixed string names used to label tracked events: a set of category names and, grouped
 * by comment, the action names that belong under them. There is no logic here. Callers that use a
 * constant pass its string value, so renaming a constant changes nothing recorded, but editing a
 * value changes the event name itself. Most values are lowercase words joined by hyphens, and a
 * few use underscores.
 */
package com.melvinor.stats;

/**
 * A plain holder of public static final constants, with no instances or methods.
 */
public class Stats {
    public static final String CATEGORY_CONTENT = "content";
    public static final String CATEGORY_SOCIAL = "social";
    public static final String CATEGORY_CONTACTS = "contacts";
    public static final String CATEGORY_SETTINGS = "settings";
    public static final String CATEGORY_CUSTOM_POP = "custom-pop";
    public static final String CATEGORY_MESSAGE = "message";
    public static final String CATEGORY_TOOLTIP = "tooltip";
    /**
     * Category names end here; every constant below is an action name.
     */
    public static final String CATEGORY_DIALOGS = "dialogs";

    // content actions
    public static final String POP_PREVIEW = "pop-preview";
    public static final String POP_SET = "pop-set";
    public static final String SHUFFLE_POP_PREVIEW = "shuffle-pop-preview";
    public static final String SHUFFLE_POP_SET = "shuffle-pop-set";
    public static final String PACK_UNLOCK = "pack-unlock";
    /**
     * Ends in "-buy", which sets it apart from PACK_UNLOCK as a separate action name.
     */
    public static final String PACK_UNLOCK_BUY = "pack-unlock-buy";

    // social actions
    public static final String REPLY = "reply";
    public static final String LIKE_POP = "like-pop";
    public static final String SHARE_POP = "share-pop";

    // settings actions
    public static final String SERVICE_ENABLE = "service-enable";
    public static final String SERVICE_DISABLE = "service-disable";
    public static final String SOUND_ENABLE = "sound-enable";
    public static final String SOUND_DISABLE = "sound-disable";
    public static final String VIBRATE_ENABLE = "vibrate-enable";
    public static final String VIBRATE_DISABLE = "vibrate-disable";
    public static final String CHANGE_LANGUAGE = "change-language";
    public static final String RATE_US = "rate-us";
    public static final String OPEN_SCREEN_ENABLE = "open-screen-enable";
    public static final String OPEN_SCREEN_DISABLE = "open-screen-disable";
    /**
     * The value "autoshare-enable" joins "auto" and "share" without the hyphen that the constant
     * name suggests.
     */
    public static final String AUTO_SHARE_ENABLE = "autoshare-enable";
    public static final String NOTIFICATIONS_ENABLE = "notifications-enable";
    /**
     * The value uses an underscore, unlike the hyphenated settings values around it, so a search
     * by value must match it exactly.
     */
    public static final String OPENSCREEN_TOOLTIP = "openscreen_tooltip";

    // custom pop actions
    public static final String CUSTOM_POP_CREATE = "custom_pop_create";
    public static final String DELETE_DEFAULT_POP = "delete-default-pop";
    public static final String CUSTOM_POP_PREVIEW = "custom-pop-preview";
    public static final String CUSTOM_POP_SET = "custom-pop-set";
    public static final String SHARE_FROM_MESSAGE = "share_from_message";

    // contacts actions
    public static final String DELETE_CONTACT = "delete-contact";

    // message actions
    public static final String POP_MESSAGE_SHOW = "pop-message-show";
    public static final String POP_MESSAGE_SHOW_CUSTOM = "pop-message-show-custom";
    public static final String POP_MESSAGE_SHOW_FULLSCREEN = "pop-message-show-fullscreen";
    public static final String POP_MESSAGE_SHOW_FULLSCREEN_CUSTOM = "pop-message-show-fullscreen-custom";
    public static final String POP_MESSAGE_SHOW_SHUFFLE = "pop-message-show-shuffle";
    public static final String POP_MESSAGE_SHOW_FULLSCREEN_SHUFFLE = "pop-message-show-fullscreen-shuffle";
    public static final String OPEN_APP_FROM_POP = "open-app-from-pop";

    // dialog actions
    public static final String SHOW_DIALOG_NOSIM = "show-nosim-dialog";
    public static final String CLICK_DIALOG_NOSIM = "click-nosim-dialog";

    public static final String SHOW_DIALOG_SERVICES = "show-services-dialog";
    public static final String CLICK_DIALOG_SERVICES = "click-services-dialog";

    /**
     * The Facebook pair keeps "dialog" second, unlike the two pairs above, so each of these value
     * strings must be matched exactly as written.
     */
    public static final String SHOW_DIALOG_FACEBOOK = "show-dialog-facebook";
    public static final String CLICK_DIALOG_FACEBOOK = "click-dialog-facebook";

}
