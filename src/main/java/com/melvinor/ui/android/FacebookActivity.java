/*
 * Provides a base activity whose subclasses share pops, category unlocks and friend invites on
 * Facebook. It opens a session and asks for publish permission first when needed. Each entry point
 * runs its share step at once when an open session already holds publish_actions; otherwise it
 * passes that step as a Runnable to connectForPost, which opens the active session and runs the
 * step from the status callback. Two flags shared by these paths track an interactive connect and
 * a pending publish-permission request. onActivityResult must pass results to the session so the
 * login and permission flows can finish, and outcomes reach subclasses through the empty hook
 * methods.
 */
package com.melvinor.ui.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.ui.utils.GetLandingPageURLThread;
import com.melvinor.utils.PopUtils;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends BaseActivity {

    /**
     * Image attached to the first-use feed post, the unlock-category story and the created-pop
     * story.
     */
    private static final String POPS_IMAGE_URL = "http://app.example/img/logo_big.png";
    /**
     * Link used only by the first-use feed post.
     */
    private static final String STORE_URL = "http://app.example/LandingPage/";

    private ProgressDialog mProgress;

    /**
     * Set when connectForPost starts with UI allowed and cleared by
     * showFacebookConnectProgress(false); isTryingToConnect exposes it so subclasses can tell an
     * interactive connect is underway.
     */
    private boolean mFacebookConnect;

    /**
     * True from requestSharePermission until the next session callback, so that callback treats
     * its result as the answer to the permission request rather than as a fresh open.
     */
    private boolean mRequestingPostPermission;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.l("FacebookActivity::onActivityResult: " + requestCode + ", " + resultCode
                + ", data=" + data);
        // The login and permission screens started by the session deliver their outcome only
        // through this call; with no active session there is nothing to resume.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Posts a feed entry for the pop. onLikeStarted runs right after the post starts, and on the
     * connect path only if publish_actions is actually held, so a declined permission leaves it
     * unrun.
     */
    protected void postLikePop(final Pop pop, final Runnable onLikeStarted) {
        if (hasOpenSession()) {
            doLikePop(pop);
            if (onLikeStarted != null)
                onLikeStarted.run();
        } else {
            // true lets the session show login and permission screens.
            connectForPost(new Runnable() {

                @Override
                public void run() {
                    if (hasPublishPermission(Session.getActiveSession())) {
                        doLikePop(pop);
                        if (onLikeStarted != null)
                            onLikeStarted.run();
                    }
                }
            }, true);
        }
    }

    /**
     * Shares the pop as an Open Graph set action; the connect path passes false, so no login or
     * permission screen is shown.
     */
    protected void postSetPop(final Pop pop) {
        if (hasOpenSession()) {
            doShareSetPop(pop);
        } else {
            connectForPost(new Runnable() {

                @Override
                public void run() {
                    doShareSetPop(pop);
                }
            }, false);
        }
    }

    /**
     * Publishes the unlock story for the group, connecting silently (no UI) when no open session
     * with publish permission exists.
     */
    protected void postUnlockCategory(final PopGroup group) {
        if (hasOpenSession()) {
            doShareUnlockCategory(group);
        } else {
            connectForPost(new Runnable() {

                @Override
                public void run() {
                    // Rechecked because connectForPost's permission-result branch runs onDone
                    // whenever no exception came back, even if publish_actions was not granted.
                    if (hasPublishPermission(Session.getActiveSession())) {
                        doShareUnlockCategory(group);
                    }
                }
            }, false);
        }
    }

    /**
     * Publishes the created-pop story, connecting silently when needed and rechecking the
     * permission before posting.
     */
    protected void postCreatePop(final Pop pop) {
        if (hasOpenSession()) {
            doShareCreatePop(pop);
        } else {
            connectForPost(new Runnable() {
                @Override
                public void run() {
                    if (hasPublishPermission(Session.getActiveSession())) {
                        doShareCreatePop(pop);
                    }
                }
            }, false);
        }
    }

    /**
     * Opens the app-request dialog; UI is allowed so login and permission prompts can appear
     * first, and the recipient count reaches onFriendsInvited.
     */
    protected void inviteToUnlock() {
        if (hasOpenSession()) {
            doInviteToUnlock();
        } else {
            connectForPost(new Runnable() {
                @Override
                public void run() {
                    doInviteToUnlock();
                }
            }, true);
        }
    }

    /**
     * Opens the feed web dialog for the given link and image, connecting with UI first when
     * needed.
     */
    protected void showFacebookShareDialog(final String link, final String imageURL) {
        if (hasOpenSession()) {
            doShareDialog(link, imageURL);
        } else {
            connectForPost(new Runnable() {
                @Override
                public void run() {
                    doShareDialog(link, imageURL);
                }
            }, true);
        }
    }

    /**
     * Uses the same interactive connect as sharing, so logging in also asks for publish_actions
     * when it is missing.
     */
    protected void login(final Runnable onDone) {
        // show Facebook connect UI
        connectForPost(onDone, true);
    }

    /**
     * Receives the number of recipients counted from the request dialog, and is called only when
     * that number is above zero.
     */
    protected void onFriendsInvited(int count) {
        // intended to be implemented
    }

    protected boolean isTryingToConnect() {
        return mFacebookConnect;
    }

    /**
     * Called when the user taps OK on the error alert; not reached when the alert was skipped
     * because the activity was paused.
     */
    protected void onErrorHandled() {
        // intended to be implemented
    }

    /**
     * Called after a cancelled login or permission request, only while the activity is not paused.
     */
    protected void onCancelHandled() {
        // intended to be implemented
    }

    /**
     * The status callback can fire several times per session, so the flags tell the calls apart.
     * When the session is open with a permission request pending, an exception ends in error or
     * cancel handling and otherwise onDone runs. When it is open without publish_actions,
     * permission is requested (UI only), which brings another callback with the pending flag set.
     * When it is open with the permission, onDone runs directly. A failed open reports error or
     * cancel.
     */
    private void connectForPost(final Runnable onDone, final boolean allowUI) {
        if (allowUI) {
            mFacebookConnect = true;
        }
        showFacebookConnectProgress(true);
        Session.openActiveSession(this, allowUI, new Session.StatusCallback() {
            // callback when session changes state
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session != null && session.isOpened()) {
                    if (mRequestingPostPermission) {
                        // Cleared first so later callbacks of this session are handled as ordinary
                        // opens.
                        mRequestingPostPermission = false;
                        if (exception != null) {
                            // cancellation is not treated as an error
                            if (!(exception instanceof FacebookOperationCanceledException)) {
                                handleFacebookError();
                            } else {
                                handleFacebookCancel();
                            }
                        } else {
                            // show_login_facebook acts as a one-time marker: while it reads true
                            // the first-use post is published, and it is then set false so this
                            // happens once.
                            if (Pref.getPrefBoolean("show_login_facebook")) {
                                postFirstTime();
                            }
                            Pref.setPrefBoolean("show_login_facebook", false);
                            showFacebookConnectProgress(false);
                            if (onDone != null) {
                                onDone.run();
                            }
                        }
                    } else if (!hasPublishPermission(Session.getActiveSession())) {
                        // Without UI the permission is never requested, so the pending action is
                        // dropped and only the connect flag is cleared.
                        if (allowUI) {
                            requestSharePermission(Session.getActiveSession());
                        } else {
                            showFacebookConnectProgress(false);
                        }
                    } else {
                        showFacebookConnectProgress(false);
                        if (Pref.getPrefBoolean("show_login_facebook")) {
                            postFirstTime();
                        }
                        Pref.setPrefBoolean("show_login_facebook", false);
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                } else {
                    // A session that is not open and carries no exception, such as one still
                    // opening, is ignored here.
                    if (exception != null) {
                        // cancellation is not treated as an error
                        if (!(exception instanceof FacebookOperationCanceledException)) {
                            handleFacebookError();
                        } else {
                            handleFacebookCancel();
                        }
                    }
                }
            }
        });
    }

    /**
     * Announces the first connection with a feed post linking to STORE_URL, shown with the shared
     * app image.
     */
    private void postFirstTime() {
        post(R.string.share_facebook_message, R.string.facebook_first_use_msg, STORE_URL, POPS_IMAGE_URL,
                R.string.successfull_shared_on_facebook);
    }

    /**
     * Resolves the pop's landing-page link and image on GetLandingPageURLThread; its listener then
     * publishes them as a feed post through post.
     */
    private void doLikePop(Pop pop) {
        Logger.l("post like pop " + pop.getId());
        GetLandingPageURLThread thread = new GetLandingPageURLThread(this, pop.getId(),
                pop.getImageLargeURL(), new GetLandingPageURLThread.OnGetLandingPageURLDoneListener() {

                    @Override
                    public void onGetLandingPageURLDone(String url, String imageURL) {
                        post(R.string.set_pop_message, R.string.share_pop_title, url, imageURL,
                                R.string.successfull_shared_on_facebook);
                    }
                });
        thread.start();

    }

    /**
     * Like doLikePop, but the listener records the share time in last_set_facebook_share_time and
     * publishes an Open Graph set action instead of a feed post.
     */
    private void doShareSetPop(final Pop pop) {
        Logger.l("post like pop " + pop.getId());
        GetLandingPageURLThread thread = new GetLandingPageURLThread(this, pop.getId(),
                pop.getImageLargeURL(), new GetLandingPageURLThread.OnGetLandingPageURLDoneListener() {

                    @Override
                    public void onGetLandingPageURLDone(String url, String imageURL) {
                        Pref.setPrefLong("last_set_facebook_share_time",
                                System.currentTimeMillis());
                        postOGAction(pop.getName(), url, imageURL);
                    }
                });
        thread.start();
    }

    /**
     * Builds an Open Graph object whose title is the group name plus " Pops" (group "Animals"
     * gives "Animals Pops", a null name gives "null Pops") and posts it as the unlock action under
     * the pops_bundle parameter; the response is only logged.
     */
    private void doShareUnlockCategory(PopGroup group) {
        PopGraphObject pop = GraphObject.Factory.create(PopGraphObject.class);
        pop.setUrl("http://app.example/LandingPage/");
        pop.setProperty("title", new StringBuilder(String.valueOf(group.getName())).append(" Pops").toString());
        pop.setProperty("description", getString(R.string.set_pop_message));
        pop.setProperty("image", POPS_IMAGE_URL);

        Bundle params = new Bundle();
        params.putString("pops_bundle", pop.getInnerJSONObject().toString());
        Request request = new Request(Session.getActiveSession(),
                "me/popsnotfications:unlock", params, HttpMethod.POST);

        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                Logger.l("postOGAction::onCompleted: " + response);
            }
        });

        Request.executeBatchAsync(request);
    }

    private void doShareCreatePop(Pop createdPop) {
        PopGraphObject pop = GraphObject.Factory.create(PopGraphObject.class);
        pop.setUrl("http://app.example/LandingPage/");
        // The title depends on the file type: "an Image Pop" when PopUtils.isImagePop accepts the
        // file name, "a Video Pop" otherwise.
        if (PopUtils.isImagePop(createdPop.getFileName())) {
            pop.setProperty("title", "an Image Pop");
        } else {
            pop.setProperty("title", "a Video Pop");
        }
        pop.setProperty("description", getString(R.string.set_pop_message));
        pop.setProperty("image", POPS_IMAGE_URL);

        Bundle params = new Bundle();
        params.putString("pop", pop.getInnerJSONObject().toString());
        Request request = new Request(Session.getActiveSession(), "me/popsnotfications:create",
                params, HttpMethod.POST);

        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                Logger.l("postOGAction::onCompleted: " + response);
            }
        });

        request.executeAsync();
    }

    /**
     * Sends the share message as the request text of the app-request dialog.
     */
    private void doInviteToUnlock() {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.share_facebook_message));

        showDialogWithoutNotificationBar("apprequests", params);

    }

    /**
     * Shows a web dialog for the given action and, on success or cancel, counts the recipient ids
     * it returns and reports them to onFriendsInvited.
     */
    private void showDialogWithoutNotificationBar(String action, Bundle params) {
        // Create the builder for the request dialog
        WebDialog.Builder builder = new WebDialog.Builder(this, Session.getActiveSession(), action,
                params);
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                Logger.l("webdialog.onComplete :" + values + ", e=" + error);
                // A cancel is handled like a success; any other error ends without a count.
                if (error == null || error instanceof FacebookOperationCanceledException) {
                    // count the invited friends ("to[0]", "to[1]", ...)
                    boolean done = false;
                    int invited = 0;
                    // Keys to[0], to[1], ... are read in order until one is missing or empty, up
                    // to 100; values holding to[0] and to[1] give invited 2, stopping at to[2].
                    // Any exception, such as values being null, also ends the scan.
                    for (int i = 0; !done && i < 100; ++i) {
                        try {
                            String friendId = values.getString("to[" + i + "]");
                            if (!TextUtils.isEmpty(friendId)) {
                                ++invited;
                            } else {
                                done = true;
                            }
                        } catch (Exception ex) {
                            done = true;
                        }
                    }
                    if (invited > 0) {
                        onFriendsInvited(invited);
                    }
                }
            }
        });
        WebDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Counts as open only when an active session exists, is opened and holds publish_actions, so a
     * read-only session still goes through connectForPost.
     */
    private boolean hasOpenSession() {
        return (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) ? hasPublishPermission(Session
                .getActiveSession()) : false;
    }

    private void requestSharePermission(Session session) {
        // Set before asking, so the callback caused by the answer takes the permission-result
        // branch in connectForPost.
        mRequestingPostPermission = true;
        List<String> permissions = Arrays.asList(new String[] { "publish_actions" });
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,
                permissions);
        session.requestNewPublishPermissions(newPermissionsRequest);
    }

    /**
     * Linear search of the granted permissions; a null or empty list yields false.
     */
    private boolean hasPublishPermission(Session session) {
        List<String> permissions = session.getPermissions();
        if (permissions != null && !permissions.isEmpty()) {
            for (ListIterator<String> iter = permissions.listIterator(); iter.hasNext();) {
                if (iter.next().equals("publish_actions")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the hide call changes state, by clearing mFacebookConnect; show(true) leaves everything
     * as it is.
     */
    private void showFacebookConnectProgress(boolean show) {
        if (!show) {
            mFacebookConnect = false;
        }
    }

    private void handleFacebookError() {
        Logger.l("handleFacebookError");
        showFacebookConnectProgress(false);
        // don't show the alert dialog if this activity is not active
        if (!isPaused()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.facebook_error);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onErrorHandled();
                }
            });
            builder.show();
        }
    }

    private void handleFacebookCancel() {
        Logger.l("handleFacebookCancel");
        showFacebookConnectProgress(false);
        // only notify if this activity is active
        if (!isPaused()) {
            onCancelHandled();
        }
    }

    public interface OnFetchUserDetailsListener {
        void onFetchUserDetails(JSONObject object);
    }

    /**
     * desc and msg are string resource ids. Publishes message, description, link and optional
     * picture to the user's feed asynchronously. The toast appears only when the response JSON
     * holds an id; a missing graph object or id is just logged. Nothing is sent without an active
     * session.
     */
    private void post(int desc, int msg, String link, String imageURL, int toastText) {
        // create the params bundle
        Bundle postParams = new Bundle();
        postParams.putString("message", getString(msg));
        postParams.putString("description", getString(desc));
        postParams.putString("link", link);
        // picture is left out for a null image, so the post carries only the link.
        if (imageURL != null) {
            postParams.putString("picture", imageURL);
        }

        // create the Request object
        Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                Logger.l("shareByFacebook::onCompleted");
                try {
                    JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
                    String postId = null;
                    try {
                        postId = jsonObject.getString("id");
                        Logger.l("post to fb: " + postId);
                        Toast.makeText(FacebookActivity.this, toastText, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Logger.l(e);
                    }
                    response.getError();
                } catch (Exception e) {
                    Logger.l(e);
                }
            }
        };

        if (Session.getActiveSession() != null) {
            Logger.l("shareByFacebook");
            Request request = new Request(Session.getActiveSession(), "me/feed", postParams,
                    HttpMethod.POST, callback);
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    /**
     * Publishes the set action with an Open Graph object; a null or empty pop name falls back to
     * the title "a Pop". The response is only logged.
     */
    private void postOGAction(String popName, String link, String imageURL) {
        String title = TextUtils.isEmpty(popName) ? "a Pop" : popName;
        PopGraphObject pop = GraphObject.Factory.create(PopGraphObject.class);
        pop.setUrl(link);
        pop.setProperty("title", title);
        pop.setProperty("description", getString(R.string.set_pop_message));
        pop.setProperty("image", imageURL);

        Bundle params = new Bundle();
        params.putString("pop", pop.getInnerJSONObject().toString());
        Request request = new Request(Session.getActiveSession(), "me/popsnotfications:set", params,
                HttpMethod.POST);

        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                Logger.l("postOGAction::onCompleted: " + response);
            }
        });

        Request.executeBatchAsync(request);
    }

    /**
     * Typed view over a GraphObject made by GraphObject.Factory; url goes through setUrl, other
     * fields through setProperty.
     */
    private interface PopGraphObject extends GraphObject {
        public String getId();

        public void setId(String id);

        public String getUrl();

        public void setUrl(String url);
    }

    /**
     * Opens the feed web dialog prefilled with title, description, picture and link; unlike the
     * request dialog, its result is only logged.
     */
    private void doShareDialog(String link, String imageURL) {
        Bundle params = new Bundle();
        params.putString("name", getString(R.string.share_pop_title));
        params.putString("description", getString(R.string.set_pop_message));
        params.putString("picture", imageURL);
        params.putString("link", link);

        WebDialog.Builder builder = new WebDialog.Builder(this, Session.getActiveSession(), "feed",
                params);
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                Logger.l("webdialog.onComplete :" + values + ", e=" + error);
            }
        });
        WebDialog dialog = builder.build();
        dialog.show();
    }
}
