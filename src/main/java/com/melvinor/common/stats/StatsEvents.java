/*
 * Groups the analytics paths in nested classes per screen or feature. Each path is concatenated
 * from its class's NAME plus path segments and ?-joined parameters. A NAME may or may not begin
 * with a slash: Launch, Locked, Rate, PackShare, PackAPK, PopIn and Test add the leading "/" at
 * each use, while Facebook, Feedback, Custom, Receive and Services carry it in NAME. Most fields
 * are final compile-time constants; a few groups declare plain static fields instead.
 */
package com.melvinor.common.stats;

/**
 * Analytics event paths. Parameters are appended as ?key=value,
 * bracketed values are placeholders filled in at tracking time.
 */
public class StatsEvents {

    /**
     * Not final, so it is not a compile-time constant and can be reassigned at run time.
     */
    public static String WEB_SEPARATOR = "/";

    public static class Launch {

        /**
         * Has no leading slash, so every Launch path adds "/" in front of it.
         */
        public static final String NAME = "launch";

        public static class Registration {
            public static final String NAME = "registration";

            /**
             * Resolves to
             * "/launch/registration?step=menu?visit-count=[count]?deviceId=[deviceId]"; the empty
             * "" pieces add nothing.
             */
            public static final String PAGE_MENU_PAGE = "/" + Launch.NAME + "/"
                    + "" + Registration.NAME + "?" + "step=" + "menu" + "?"
                    + "visit-count=" + "[count]" + "?" + "deviceId=" + "[deviceId]";

            /**
             * Resolves to
             * "/launch/registration?step=no-internet?retry-count=[retryCount]?deviceId=[deviceId]".
             */
            public static final String PAGE_NO_INTERNET_RETRY = "/" + Launch.NAME + "/"
                    + "" + Registration.NAME + "?" + "step=" + "no-internet" + "?"
                    + "retry-count=" + "[retryCount]" + "?"  + "deviceId=" + "[deviceId]";

            public static final String SUCCESS_PAGE = "/" + Launch.NAME + "/"
                    + "" + Registration.NAME + "?" + "step=" + "success" + "?"
                    + "type=" + "[type]"  + "?" + "deviceId=" + "[deviceId]" ;

            /**
             * PhoneNumber has no NAME of its own, so its paths keep the /launch/registration
             * prefix and differ only in the step value and parameters.
             */
            public static class PhoneNumber {

                public static final String LABEL_MANUALLY_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "entered-phone"
                        + "?" + "deviceId=" + "[deviceId]";


                public static final String LABEL_NOTIFICATION_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "notification"
                        + "?" + "type=" + "[type]" + "?" + "deviceId=" + "[deviceId]";

                public static final String LABEL_NUMBER_IDENTIFICATION = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "number-identification"
                        + "?" + "type=" + "[type]" + "?" + "deviceId=" + "[deviceId]";

                /**
                 * Carries the most parameters in Registration:
                 * "/launch/registration?step=sms-sent?type=[type]?origin=[origin]?result=[result]?deviceId=[deviceId]".
                 */
                public static final String LABEL_SMS_SENT_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "sms-sent"
                        + "?" + "type=" + "[type]" + "?" + "origin=" + "[origin]" + "?" + "result=" + "[result]" + "?" + "deviceId=" + "[deviceId]";

                public static final String LABEL_SMS_FAIL_SENT_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "sms-sent-failed"
                        + "?" + "type=" + "[type]" + "?" + "deviceId=" + "[deviceId]";

                public static final String LABEL_SMS_SUCCEED_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "sms-received"
                        + "?" + "deviceId=" + "[deviceId]";


                public static final String LABEL_SMS_FAIL_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "sms-failed"
                        + "?" + "deviceId=" + "[deviceId]";

                public static final String LABEL_SMS_WAIT_SHORT_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "sms-wait-short"
                        + "?" + "deviceId=" + "[deviceId]";

                public static final String LABEL_SMS_WAIT_LONG_PAGE = "/" + Launch.NAME + "/"
                        + "" + Registration.NAME + "?" + "step=" + "sms-wait-long"
                        + "?" + "deviceId=" + "[deviceId]";
            }
        }

        public static class SlideTour {
            public static final String NAME = "slide-tour";

            /**
             * PAGE1 through PAGE5 resolve to "/launch/slide-tour?page=1" up to
             * "/launch/slide-tour?page=5".
             */
            public static final String PAGE1 = "/" + Launch.NAME + "/"
                    + "" + SlideTour.NAME + "?" + "page=" + "1";
            public static final String PAGE2 = "/" + Launch.NAME + "/"
                    + "" + SlideTour.NAME + "?" + "page=" + "2";
            public static final String PAGE3 = "/" + Launch.NAME + "/"
                    + "" + SlideTour.NAME + "?" + "page=" + "3";
            public static final String PAGE4 = "/" + Launch.NAME + "/"
                    + "" + SlideTour.NAME + "?" + "page=" + "4";
            public static final String PAGE5 = "/" + Launch.NAME + "/"
                    + "" + SlideTour.NAME + "?" + "page=" + "5";
        }

        public static class Enter {
            /**
             * Resolves to
             * "/launch/enter?type=[type]?deviceId=[deviceId]?invitorId=[invitorId]?country=[countryIso2]";
             * the country placeholder name differs from its key.
             */
            public static final String NAME_PAGE = "/" + Launch.NAME + "/" + "enter" + "?" + "type=[type]" + "?deviceId=[deviceId]" + "?invitorId=[invitorId]" + "?country=[countryIso2]";

            /**
             * A literal path that does not build on Launch.NAME.
             */
            public static final String NAME_PAGE_REF = "/refferer/ref?deviceId=[deviceId]";
        }
    }

    public static class Locked {

        public static final String NAME = "locked";

        /**
         * Resolves to "/locked/notification-show"; the other Locked paths share the "/locked/"
         * prefix.
         */
        public static final String NOTIFICATION_SHOW = "/" + Locked.NAME + "/"
                + "notification-show";
        public static final String NOTIFICATION_CLICKED = "/" + Locked.NAME + "/"
                + "notification-clicked";

        public static final String INVITE_NO_THANKS = "/" + Locked.NAME + "/"
                + "no-thanks";
        public static final String INVITE_PAGE = "/" + Locked.NAME + "/"
                + "inviting-page?total-friends=[contacts]";
        /**
         * Has three placeholders:
         * "/locked/unlock-success?friend-invited=[invited]?changed=[changed]?uninvited-friends=[uninvited]".
         */
        public static final String UNLOCK_SUCCESS = "/" + Locked.NAME + "/"
                + "unlock-success?friend-invited=[invited]?changed=[changed]?uninvited-friends=[uninvited]";

        public static final String INVITE_SMS_FAILED = "/" + Locked.NAME + "/"
                + "sms-faild-to-invite?reason=[reason]";

        public static final String INVITE_FAILED = "/" + Locked.NAME + "/"
                + "initation-failed";
    }

    public static class KeepAlive {
        /**
         * Resolves to "/active/active?pop-version=[pop_version]"; the placeholder uses an
         * underscore while the key uses a hyphen.
         */
        public static final String NAME = "/active" + "/" + "active" + "?pop-version=[pop_version]";
    }

    public static class Contact {
        /**
         * Resolves to "/page/contact", under the same "/page" prefix as several Main pages.
         */
        public static final String NAME = "/page" + "/" + "contact";
    }

    public static class Facebook {
        /**
         * Already starts with a slash, so Facebook paths join it with one "/": FIRST_USAGE is
         * "/facebook/first-usage".
         */
        public static final String NAME = "/facebook";

        public static final String FIRST_USAGE = Facebook.NAME + "/" + "first-usage";
        public static final String INVITE_FACEBOOK_SHOW = Facebook.NAME + "/" + "invite_facebook_show";
        /**
         * Resolves to "/facebook/invite_facebook_sent?count=[count]"; the invite segments use
         * underscores where most paths use hyphens.
         */
        public static final String INVITE_FACEBOOK_SENT = Facebook.NAME + "/" + "invite_facebook_sent?count=[count]";
        public static final String INVITE_MAIL_SHOW = Facebook.NAME + "/" + "invite_mail_show";
        public static final String INVITE_MAIL_SENT = Facebook.NAME + "/" + "invite_mail_sent?count=[count]";
        public static final String LIKE_POP = Facebook.NAME + "/" + "pop-like?popId=[popId]";
        public static final String SET_POP = Facebook.NAME + "/" + "set-pop?popId=[popId]";
        public static final String REMINDER_NOTIFICATION_VIEW = Facebook.NAME + "/" + "notification-show";
        public static final String REMINDER_NOTIFICATION_CLICK = Facebook.NAME + "/" + "notification-click";
    }

    public static class Feedback {
        public static final String NAME = "/feedback";

        public static final String PROBLEM = Feedback.NAME + "/" + "problem";

        public static class Like {
            /**
             * Built on Feedback.NAME, giving "/feedback/like".
             */
            public static final String NAME = Feedback.NAME + "/" + "like";

            /**
             * EMAIL, FACEBOOK and REVIEW add a type parameter, as in "/feedback/like?type=review".
             * The reminder entries add a path segment instead, as in "/feedback/like/show".
             */
            public static final String EMAIL = Like.NAME + "?type=share-email";
            public static final String FACEBOOK = Like.NAME + "?type=share-facebook";
            public static final String REVIEW = Like.NAME + "?type=review";
            public static final String REMINDER_NOTIFICATION_VIEW = Like.NAME + "/" + "show";
            public static final String REMINDER_NOTIFICATION_CLICK = Like.NAME + "/" + "click";
        }
    }

    public static class Rate {
        public static final String NAME = "rateus";

        /**
         * Unlike Rate.NAME these are not final, so they are not compile-time constants; SHOW
         * resolves to "/rateus/show".
         */
        public static String SHOW = "/" + Rate.NAME + "/" + "show";
        public static String CLICK = "/" + Rate.NAME + "/" + "click";

        public static String FIVE_STARS = "/" + Rate.NAME + "/" + "five_stars";
        public static String LESS_STARS = "/" + Rate.NAME + "/" + "less_stars";
    }

    public static class PackShare {
        public static final String NAME = "packShare";

        /**
         * Resolves to "/packShare/invite-show"; NAME keeps its capital S in every path.
         */
        public static final String INVITE_SHOW = "/" + PackShare.NAME + "/"
                + "invite-show";
        /**
         * The key and the placeholder share a name:
         * "/packShare/invite-sent?sent-count=[sent-count]".
         */
        public static final String INVITE_SENT = "/" + PackShare.NAME + "/"
                + "invite-sent?sent-count=[sent-count]";
        public static final String INVITE_SENT_RESULT = "/" + PackShare.NAME + "/"
                + "sent-result?result=[result]";

        public static final String QUESTION_SHOW = "/" + PackShare.NAME + "/"
                + "question-show";
        public static final String QUESTION_CLICK = "/" + PackShare.NAME + "/"
                + "question-click?value=[value]";

        public static final String EDIT_SHOW = "/" + PackShare.NAME + "/"
                + "edit-show";
        public static final String EDIT_NEXT = "/" + PackShare.NAME + "/"
                + "edit-next";

        public static final String DONE_SHOW = "/" + PackShare.NAME + "/"
                + "done-show";
        public static final String DONE_FINISH = "/" + PackShare.NAME + "/"
                + "done-finish";

        public static final String CANCEL = "/" + PackShare.NAME + "/"
                + "cancel";
    }

    public static class PackAPK {

        public static final String NAME = "packapk";

        /**
         * These four are not final. NOTIFICATION_RECEIVED resolves to
         * "/packapk/notification-show?packId=[packId]", so its segment differs from its field
         * name.
         */
        public static String NOTIFICATION_RECEIVED = "/" + PackAPK.NAME + "/" + "notification-show?packId=[packId]";
        public static String NOTIFICATION_CLICKED = "/" + PackAPK.NAME + "/" + "notification-clicked?packId=[packId]";
        public static String DOWNLOAD_FROM_GALLERY = "/" + PackAPK.NAME + "/" + "gallery-download-click?packId=[packId]";

        /**
         * Resolves to "/packapk/enter?packId=[packId]?had-pops-before=[had-pops-before]".
         */
        public static String PACK_INSTALL = "/" + PackAPK.NAME + "/" + "enter?packId=[packId]?had-pops-before=[had-pops-before]";
    }

    public static class PopIn
    {
        public static final String NAME = "popin";

        /**
         * Bare NAME here means PopIn.NAME, "popin", and these fields are not final.
         * SHARE_SCREEN_VIEW resolves to "/popin/share?action=share-screen"; the five share paths
         * differ only in the action value.
         */
        public static String SHARE_SCREEN_VIEW  = "/"+ NAME + "/" + "share?action=share-screen";
        public static String CANCEL_SHARE       = "/"+ NAME + "/" + "share?action=no-thanks";
        /**
         * The only share path with a placeholder: "/popin/share?action=ok?Always-inform=[value]",
         * with a capitalised key.
         */
        public static String APPROVE_SHARE      = "/"+ NAME + "/" + "share?action=ok?Always-inform=[value]";
        public static String SHARE_DONE         = "/"+ NAME + "/" + "share?action=sent-done";
        public static String SHARE_ANOTHER_POP  = "/"+ NAME + "/" + "share?action=another-pop";

        /**
         * The contact and default variants share the "set-done" segment and differ only in type:
         * "/popin/set-done?type=contact?popId=[popId]?contacts-set=[count]".
         */
        public static String REPLACE_CONTACT_PAGE = "/"+ NAME + "/" + "set-done?type=contact?popId=[popId]?contacts-set=[count]";
        public static String REPLACE_DEFAULT_PAGE  = "/"+ NAME + "/" + "set-done?type=default?popId=[popId]?contacts-set=[count]";

    }

    public static class PopOut {
        /**
         * Bare action values with no slash or path, unlike every other group.
         */
        public static final String ACTION_DIRECT = "direct";
        public static final String ACTION_LOG = "log";
        public static final String ACTION_REPLY = "reply";
    }

    public static class Custom {
        /**
         * Includes its leading slash, so Custom paths read like "/custom/photo?source=camera".
         */
        public static final String NAME = "/" + "custom";

        public static final String SHOOT_PHOTO = Custom.NAME
                + "/"
                + "photo?source=camera";
        public static final String SELECT_PHOTO = Custom.NAME
                + "/"
                + "photo?source=gallery";
        /**
         * The OK variants append "?done=ok" to a base path: SELECT_PHOTO_OK is
         * "/custom/photo?source=gallery?done=ok".
         */
        public static final String SELECT_PHOTO_OK = Custom.NAME
                + "/"
                + "photo?source=gallery?done=ok";
        public static final String SHOOT_PHOTO_OK = Custom.NAME
                + "/"
                + "photo?source=camera?done=ok";
        public static final String SHOOT_VIDEO = Custom.NAME
                + "/"
                + "video?source=camera";
        public static final String SELECT_VIDEO = Custom.NAME
                + "/"
                + "video?source=gallery";
        public static final String SHOOT_VIDEO_OK = Custom.NAME
                + "/"
                + "video?source=camera?done=ok";
        public static final String SELECT_VIDEO_OK = Custom.NAME
                + "/"
                + "video?source=gallery?done=ok";

        /**
         * Resolves to "/custom/set-contact?type=[type]?done=ok" and already carries done=ok, with
         * no separate base entry.
         */
        public static final String SELECT_CONTACT = Custom.NAME
                + "/" + "set-contact?type=" + "[type]?done=ok";

        public static final String SET_TO_CONTACT = Custom.NAME
                + "/" + "set-to-contact?type=" + "[type]";

        public static final String SET_TO_DEFAULT =
                Custom.NAME
                        + "/" + "set-to-default?type=" + "[type]";
    }

    public static class Main {

        /**
         * Resolves to "/compose" and prefixes INPUT_TEXT, ATTACH_POP, both send paths and
         * INVITE_NEW_USER.
         */
        public static final String COMPOSE_MESSAGE_PAGE = "/" + "compose";
        public static final String INPUT_TEXT = COMPOSE_MESSAGE_PAGE + "/" + "input-text";

        /**
         * Resolves to "/compose/attach-pop?popout-type=[type]?popId=[popId]".
         */
        public static final String ATTACH_POP = COMPOSE_MESSAGE_PAGE + "/" + "attach-pop" + "?popout-type=[type]" + "?popId=[popId]";

        public static final String SEND_WITHOUT_POP = COMPOSE_MESSAGE_PAGE + "/" + "send-sms-done"
                + "?popout-type=[type]";

        /**
         * Resolves to "/page/custom", which is not Custom.NAME ("/custom").
         */
        public static final String VIDEO_CLICK = "/page" + "/" + "custom";

        /**
         * Resolves to
         * "/compose/send-pop-done?popout-type=[type]?popId=[popId]?userType=[userType]".
         */
        public static final String SEND_WITH_POP = COMPOSE_MESSAGE_PAGE + "/" + "send-pop-done"
                + "?popout-type=[type]?popId=[popId]?userType=[userType]";
        /**
         * Main mixes prefixes: "/pop" for pop screens such as "/pop/select-default", "/page" for
         * pages such as "/page/settings", and "/compose".
         */
        public static final String SELECT_DEFAULT_PAGE = "/pop"
                + "/" + "select-default";
        public static final String SELECT_CONTACT_PAGE = "/pop"
                + "/" + "select-contact";
        public static final String SETTINGS_PAGE = "/page"
                + "/" + "settings";
        public static final String PREVIEW_PAGE = "/pop"
                + "/" + "preview-pop";
        public static final String CONTACTS_CLICK = "/page"
                + "/" + "contacts";
        public static final String POPULAR_PAGE = "/page" + "/" + "popular";
        public static final String FEATURED_PAGE = "/page"
                + "/" + "featured";
        public static final String PACKS_PAGE = "/page" + "/" + "packs";

        public static final String LOG_CLICK = "/page" + "/" + "log";

        public static final String MY_PAGE = "/page" + "/" + "my";

        public static final String LOG_MESSAGE_SET_POPIN = "/page" + "/" + "message-log-setPopin";

        public static final String LOG_MESSAGE_TAP_CLICK = "/page" + "/" + "message-log-tap";

        public static final String CONTACTS_CLICK_OTHER = "/page"
                + "/" + "contacts-other";

        public static final String POPOUT_CLICK = "/page"
                + "/" + "direct-popout-start";

        /*
            Event: compose/invite-new-user
            Parameters: None
         */
        public static final String INVITE_NEW_USER = COMPOSE_MESSAGE_PAGE + "/invite-new-user";

        /*
            Event: settings/[feature]?action=[activate|deactivate]  Tracking each feature's activation and deactivation
            Parameters: [feature]: the feature name
         */
        public static final String FEATURE_ENABLE = Services.NAME + "/" + "[feature]?action=activate";
        /**
         * Like FEATURE_ENABLE, this uses Services.NAME, which is declared further down. Because it
         * is a compile-time constant it is inlined, giving
         * "/settings/[feature]?action=deactivate".
         */
        public static final String FEATURE_DISABLE = Services.NAME + "/"+ "[feature]?action=deactivate";

        /**
         * This path and its end and cancel variants all carry popId and fileId; the latter two add
         * downloadTime, as in
         * "/pop/preview-download-end?popId=[popId]?fileId=[fileId]?downloadTime=[downloadTimeInSeconds]".
         */
        public static final String PREVIEW_DOWNLOAD = "/pop/" + "preview-download?popId=[popId]?fileId=[fileId]";

        public static final String PREVIEW_DOWNLOAD_COMPLETE = "/pop/" + "preview-download-end?popId=[popId]?fileId=[fileId]?downloadTime=[downloadTimeInSeconds]";

        public static final String PREVIEW_DOWNLOAD_CANCEL = "/pop/" + "preview-download-cancel?popId=[popId]?fileId=[fileId]?downloadTime=[downloadTimeInSecondsTillCancellation]";

        /**
         * The only path ending in a slash. It is a literal that shares the "/settings" prefix
         * without being built on Services.NAME.
         */
        public static final String SERVICES_MORE = "/settings/tap-more/";
    }

    public static class Pop {

        public static final String OPEN_IN_APP = "/page/pop-message";
        /**
         * Ends at "popId=" with no bracket placeholder, so the id has to be appended to the string
         * rather than filled in.
         */
        public static final String ACTION_SET = "/pop/set?popId=";
    }

    public static class Services {
        public static final String NAME = "/settings";
        /**
         * Resolves to "/settings/[service]?action=activate"; FAILED_PAGE, CANCELED_PAGE and
         * DEACTIVATE_PAGE differ only in the action value.
         */
        public static final String ACTIVATE_PAGE = Services.NAME + "/"
                + "[service]?action=activate";

        /**
         * The Facebook entries use a fixed segment instead of [service]:
         * "/settings/facebook?action=requestToActivate?source=[source]".
         */
        public static final String ACTIVATE_FACEBOOK_CONNECT = Services.NAME + "/"
                + "facebook?action=requestToActivate?source=[source]";

        public static final String ACTIVATE_FACEBOOK_SKIP = Services.NAME + "/"
                + "facebook?action=skip?source=[source]";

        public static final String FAILED_PAGE = Services.NAME + "/"
                + "[service]?action=active_failed";
        public static final String CANCELED_PAGE = Services.NAME + "/"
                + "[service]?action=active_cancel";
        public static final String DEACTIVATE_PAGE = Services.NAME + "/"
                + "[service]?action=deactivate";
    }

    public static class Test {
        public static final String NAME = "testing";

        /**
         * Bare NAME means Test.NAME, giving "/testing/notification-show?testId=[id]". The cancel,
         * miss and message paths carry no testId.
         */
        public static final String NOTIFICATION_SHOW = "/" + NAME + "/" + "notification-show?testId=[id]";
        public static final String NOTIFICATION_CLICK = "/" + NAME + "/" + "notification-click?testId=[id]";
        public static final String NOTIFICATION_SET_CLICK = "/" + NAME + "/" + "notification-set-click?testId=[id]";
        public static final String NOTIFICATION_POP_CLICK = "/" + NAME + "/" + "notification-pop-click?testId=[id]";
        public static final String NOTIFICATION_CANCEL_SHOW = "/" + NAME + "/" + "cancel-notification-show";
        public static final String NOTIFICATION_CANCEL_CLICK = "/" + NAME + "/" + "cancel-notification-click";
        public static final String NOTIFICATION_MISS_SHOW = "/" + NAME + "/" + "miss-notification-show";

        public static final String LOG_MESSAGE_CLICK = "/" + NAME + "/" + "log-message-click";
        public static final String CANCEL_MESSAGE_SHOW = "/" + NAME + "/" + "cancel-message-show";
        public static final String CANCEL_MESSAGE_CLICK = "/" + NAME + "/" + "cancel-message-click";

        /**
         * Resolves to "/testing/result?testId=[id]?result=[result]".
         */
        public static final String RESULT = "/" + NAME + "/" + "result?testId=[id]?result=[result]";
    }

    public static class Receive {

        public static final String NAME = "/" + "receive";

        /**
         * Resolves to "/receive/popout?type=missed".
         */
        public static final String MISSED = Receive.NAME + "/"
                + "popout?type=missed";

        public static class PopIn {
            /**
             * Inside Receive, PopIn means this nested class, not StatsEvents.PopIn, so its NAME is
             * "/receive/popin" and not "popin".
             */
            public static final String NAME = Receive.NAME + "/" + "popin";

            /**
             * Parameters:[inout]:IN   service :[service]
             */
            public static final String RECEIVE_PAGE =
                    PopIn.NAME + "?popId=[popId]?poptype=[inout]?state=[state]?service=[service]";

            /**
             * Resolves to
             * "/receive/popin?type=activate-notification?service=[service]?action=tap", which is
             * NOTIFICATION_ACTIVATE plus an action parameter.
             */
            public static final String NOTIFICATION_TAP = PopIn.NAME + "?"
                    + "type=activate-notification?" + "service=[service]?action=tap";
            public static final String NOTIFICATION_ACTIVATE =
                    PopIn.NAME + "?type=activate-notification?service=[service]";

            /**
             * REPLY_POP and GO_TO_APP both start with "?action=view" and differ only in type, as
             * in "/receive/popin?action=view?type=reply-pop?popId=[popId]".
             */
            public static final String REPLY_POP = PopIn.NAME
                    + "?action=view?" + "type=reply-pop?popId=[popId]";

            public static final String GO_TO_APP = PopIn.NAME
                    + "?action=view?type=go-to-gallery?popId=[popId]";

            /**
             * Resolves to "/receive/popin?action=click-open-screen-pop?popId=[popId]".
             */
            public static final String VIEW_POP = PopIn.NAME
                    + "?action=click-open-screen-pop?popId=[popId]";
        }
    }
}
