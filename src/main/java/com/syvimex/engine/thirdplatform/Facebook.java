/*
 * Connects the engine to the Facebook SDK for login and account binding, link sharing,
 * game-request invites and the friend list. Each request method records in state what it wants
 * and, when no usable token is held, opens Facebook authorization; the single LoginManager
 * callback then resumes the pending action by that state. The constructor routes engine
 * ActivityResultEvents into one shared CallbackManager, which feeds the login, share, invite and
 * game-request callbacks. Results go back as events on the engine bus plus optional LoginCallback
 * or BindCallback calls, and many paths also dismiss the loading indicator.
 */
package com.syvimex.engine.thirdplatform;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.syvimex.R;
import com.syvimex.engine.controller.EngineController;
import com.syvimex.event.Handle;
import com.syvimex.event.InviteEvent;
import com.syvimex.event.PlatformReleaseEvent;
import com.syvimex.event.ShareEvent;
import com.syvimex.event.ThirdPlatformFriendInforEvent;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserLogoutEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.event.exevent.ActivityResultEvent;
import com.syvimex.event.handler.EventHandler;
import com.syvimex.manager.InviteManager;
import com.syvimex.manager.ShareManager;
import com.syvimex.network.LoginTask;
import com.syvimex.utils.SyvimexLog;
import com.syvimex.utils.SyvimexString;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Facebook third-party platform.
 * 
 */
public class Facebook extends BaseThirdPlatform {

    /**
     * Chooses which branch of LoginManager's onSuccess runs after authorization; it is 0 until a
     * request method sets it. requestShare and requestInvite first set it to 1 and test for 1 to
     * decide whether to act at once.
     */
    private int state = 0;
    /**
     * Counts login failures with error -28001 since the last login or bind request. It also gates
     * the friend-list retry in onSuccess.
     */
    private int failedCount = 0;
    private boolean first_login=false;
    /**
     * Set to "login" by requestLogin or to the caller's value by requestBind. Failure and cancel
     * paths treat only "bind" as a bind, while LoginTask success treats only "login" as a login,
     * so any other value counts as a login on failure but as a bind on success.
     */
    private String isBind;
    /**
     * Holds the literal string "null" until onSuccess or friendListCallback copies the engine's
     * pictureType into it. That text is what goes into picture URLs before then.
     */
    private String pictureType = "null";
    /**
     * Values for state; each selects one branch of LoginManager's onSuccess.
     */
    private final int FB_LOGIN_AND_BIND = 1;
    private final int FB_SHARE = 2;
    private final int FB_INVITE = 3;
    private final int FB_FRIENDLIST = 4;

    /**
     * Field initializers such as shareCallback and invateCallback run before this body, so they
     * are already set when the dialogs register them at the end.
     */
    public Facebook(Map<String, String> parameters) {
        super(parameters);
        EngineController.getInstance().eventBus.register(new EventHandler() {

            @Handle(ActivityResultEvent.class)
            private void onActivityResult(ActivityResultEvent event) {

                Activity activity = EngineController.getInstance().activities.getCurrent();
                if (activity == null) {
                    activity = EngineController.getInstance().activities.getGame();
                }

                if (activity == null) {
                    EngineController.getInstance().getContext();
                }
                SyvimexLog.debug("", "event.getRequestCode(): " + event.getRequestCode());
                SyvimexLog.debug("", "event.getResultCode(): " + event.getResultCode());
                SyvimexLog.debug("", "event.getData(): " + event.getData());
                // Passes every activity result to the shared CallbackManager, which dispatches it
                // to the SDK callback registered for that request code; without this no login,
                // share or invite callback would fire.
                callbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
            }

            @Handle(UserLogoutEvent.class)
            private void onUserLogout(UserLogoutEvent event) {}


            /** component destroy */
            @Handle(PlatformReleaseEvent.class)
            private void onActivityDestroyEvent(PlatformReleaseEvent event) {
                SyvimexLog.debug("Facebok", "onActivityDestroyEvent ===============>>>>>" + accessTokenTracker);
                if (accessTokenTracker != null) {
                    accessTokenTracker.stopTracking();
                }
            }

        });

        // The application id from the "appId" parameter is set before sdkInitialize so the SDK
        // starts with it.
        facebookAppId = parameters.get("appId");
        FacebookSdk.setApplicationId(facebookAppId);
        FacebookSdk.sdkInitialize(EngineController.getInstance().getContext().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {
                // Refreshed on each success so avatar URLs built later use the engine's current
                // pictureType.
                pictureType = EngineController.getInstance().pictureType;
                accessToken = result.getAccessToken();
                // The token and user id are saved before the state dispatch, so they are stored
                // whichever action resumes.
                EngineController.getInstance().tokenStore.saveFacebookToken(accessToken.getToken(), accessToken.getUserId());
                if (state == FB_LOGIN_AND_BIND) {
                    requestFBLogin(accessToken.getToken(), isBind, first_login);
                } else if (state == FB_SHARE) {
                    EngineController.getInstance().showLoading(SyvimexString.network_loading_loading);
                    ShareLinkContent shareLinkContent =
                            new ShareLinkContent.Builder().setContentTitle(shareRequest.getCaption())
                                    .setContentDescription(shareRequest.getDescription())
                                    .setContentUrl(Uri.parse(shareRequest.getTargetLink()))
                                    .setImageUrl(Uri.parse(shareRequest.getPictureLink())).build();
                    Profile pro = Profile.getCurrentProfile();
                    // The dialog is used whenever the SDK reports it can show link content;
                    // ShareApi posts directly and needs a current Profile and the publish_actions
                    // permission. Otherwise only an error is logged and no ShareEvent is posted.
                    if (canPresentShareDialogWithPhotos) {
                        shareDialog.show(shareLinkContent);
                    } else if (pro != null && hasPublishPermission()) {
                        ShareApi.share(shareLinkContent, shareCallback);
                    } else {
                        SyvimexLog.error("", "Facebook share error");
                    }
                } else if (state == FB_INVITE) {
                    notifyInvite();
                } else if (state == FB_FRIENDLIST) {
                    // failedCount is reset only by requestLogin and requestBind, so after two or
                    // more -28001 login failures a friend-list authorization no longer restarts
                    // the fetch.
                    if (failedCount < 2) {
                        requestGetFriendList();
                    }
                } else {
                    // Reached when authorization succeeds while state is still 0, before any
                    // request method has set it.
                    Log.e("", "Facebook  没有对应 state");
                }
            }

            @Override
            public void onCancel() {
                EngineController.getInstance().dismissLoading();
                SyvimexLog.debug("Facebook onCancel", "Facebook   onCancel");
                // A "bind" request gets UserUpgradeEvent code 1 and onUserCancel; any other isBind
                // value, including null before any request, gets UserLoginEvent code 1.
                if ("bind".equals(isBind)) {
                    EngineController.getInstance().eventBus.post(new UserUpgradeEvent(1, null));
                    if (mBindCallBack != null) {
                        mBindCallBack.onUserCancel();
                    }
                } else {
                    EngineController.getInstance().eventBus.post(new UserLoginEvent(1, null));
                    if (mCallBack != null) {
                        mCallBack.onUserCancel();
                    }
                }
                // Posted whatever action was pending: invite uses code 1 for cancel, while the
                // friend list gets code 2, the same code as a failure.
                EngineController.getInstance().eventBus.post(new InviteEvent(1, null));
                EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(2, null));
            }

            @Override
            public void onError(FacebookException error) {
                EngineController.getInstance().dismissLoading();
                SyvimexLog.error("Facebook Error", "FacebookException  Message : " + error.getMessage());
                SyvimexLog.error("Facebook Error", "FacebookException  Localized : " + error.getLocalizedMessage());
                // Tracked as "Facebook_login" even when the pending action was a share, invite or
                // friend-list request.
                EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("Facebook_login", error.getMessage());
                // Like onCancel: "bind" reports an upgrade failure, any other isBind value a login
                // failure, and invite and friend-list failure events are posted whatever the state.
                if ("bind".equals(isBind)) {
                    EngineController.getInstance().eventBus.post(new UserUpgradeEvent(2, null));
                    if (mBindCallBack != null) {
                        mBindCallBack.onBindFailed();
                    }
                } else {
                    EngineController.getInstance().eventBus.post(new UserLoginEvent(2, null));
                    if (mCallBack != null) {
                        mCallBack.onLoginFailed();
                    }
                }
                EngineController.getInstance().eventBus.post(new InviteEvent(2, null));
                EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(2, null));
            }
        });

        // Dialogs are built once, against the engine's game Activity, or its context when that is
        // null.
        Activity activity = EngineController.getInstance().activities.getGame();
        if (activity == null) {
            // The context is cast to Activity, so this fallback requires the engine context to be
            // an Activity or the cast throws.
            activity = (Activity) EngineController.getInstance().getContext();
        }
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // Checked once at construction; requestShare and the FB_SHARE branch both reuse this
        // cached answer.
        canPresentShareDialogWithPhotos = ShareDialog.canShow(ShareLinkContent.class);

        inviteDialog = new AppInviteDialog(activity);
        inviteDialog.registerCallback(callbackManager, invateCallback);
    }

    /**
     * Sends the Facebook token to the game server through LoginTask, whose outcome arrives in
     * onLoginSuccess, onLoginFailed or onSwitchBind. The isBind parameter shadows the field, so a
     * retry keeps the value this call started with even if the field changes later.
     */
    private void requestFBLogin(final String token, final String isBind,final Boolean first_login) {

        new LoginTask("facebook", token, null, isBind) {
            @Override
            protected void onLoginSuccess(final String userId, final String userName, 
                    final String userToken,final String email, final String picture) {

                // Both branches build the avatar URL from the user id of the last Facebook
                // authorization, not from the userId the server returned.
                if ("login".equals(isBind)) {
                    EngineController.getInstance().notifyLoginSuccess(userId, userName, userToken, email, picture, "facebook",
                            makeHeadPortrait(accessToken.getUserId(), pictureType));
                    if (mCallBack != null) {
                        mCallBack.onLoginSuccess();
                    }
                } else {
                    // In the bind branch the callback runs before notifyBindSuccess(...); in the login
                    // branch it runs after notifyLoginSuccess(...).
                    if (mBindCallBack != null) {
                        mBindCallBack.onBindSuccess();
                    }
                    EngineController.getInstance().notifyBindSuccess(userId, userName, userToken, email, picture, "facebook",
                            makeHeadPortrait(accessToken.getUserId(), pictureType));
                }

            }

            @Override
            protected void onLoginFailed(int errCode, String errMsg) {
                SyvimexLog.info("Facebook TPLogin Failed.");
                // This activity is used only when the fourth -28001 failure calls
                // activities.setCurrent.
                Activity activity = EngineController.getInstance().activities.getGame();
                if (activity == null) {
                    activity = (Activity) EngineController.getInstance().getContext();
                }

                // With -28001 failures, the 1st to 3rd each start a retry, taking failedCount to
                // 1, 2 and 3, and report nothing yet. The 4th calls activities.setCurrent(activity) below
                // and reports the failure, without a retry.
                if (failedCount < 3) {
                    if (errCode == -28001) {
                        requestFBLogin(token, isBind,first_login);
                        failedCount++;
                        return;
                    }
                }

                if (failedCount == 3) {
                    if (errCode == -28001) {
                        EngineController.getInstance().activities.setCurrent(activity);
                    }
                }

                // Failure events and callbacks fire on every failure that started no retry.
                if ("bind".equals(isBind)) {
                    EngineController.getInstance().eventBus.post(new UserUpgradeEvent(2, null));
                    if (mBindCallBack != null) {
                        mBindCallBack.onBindFailed();
                    }
                } else {
                    EngineController.getInstance().eventBus.post(new UserLoginEvent(2, null));
                    if (mCallBack != null) {
                        mCallBack.onLoginFailed();
                    }
                }
                // errMsg is shown as a toast, and the loading indicator shown by requestLogin or
                // requestBind is cleared.
                EngineController.getInstance().showToast(errMsg);
                EngineController.getInstance().dismissLoading();
            }

            @Override
            protected void onSwitchBind(String bindName) {
                // Forwarded only to a bind callback; a login caller gets no notice of this
                // outcome.
                if (mBindCallBack != null) {
                    mBindCallBack.onSwitchBind(bindName);
                }
            }
        }.connect();
    }

    @Override
    public void requestLogin(ThirdPlatform.LoginCallback callBack) {
        this.mCallBack = callBack;
        isBind = "login";
        state = FB_LOGIN_AND_BIND;
        // Resetting failedCount gives each login request its own three -28001 retries.
        failedCount = 0;
        // Logs out of the SDK session before authorizing, so the result delivered to onSuccess
        // comes from this new authorization.
        requestLogout();
        openFacebookAuthorize();
        // Cleared by onCancel, onError or onLoginFailed; the success path in this class does not
        // dismiss it.
        EngineController.getInstance().showLoading(SyvimexString.network_loading_login);
    }

    @Override
    public void requestShare(ShareManager.ShareRequest shareRequest) {
        // 1 means share at once. If either the field token or the SDK's current token is missing,
        // state becomes FB_SHARE and the share instead runs from LoginManager's onSuccess after
        // authorization.
        state = 1;
        this.shareRequest = shareRequest;
        if (accessToken == null || AccessToken.getCurrentAccessToken() == null) {
            state = FB_SHARE;
            openFacebookAuthorize();
        }
        if (state == 1) {
            ShareLinkContent shareLinkContent =
                    new ShareLinkContent.Builder().setContentTitle(shareRequest.getCaption())
                            .setContentDescription(shareRequest.getDescription())
                            .setContentUrl(Uri.parse(shareRequest.getTargetLink()))
                            .setImageUrl(Uri.parse(shareRequest.getPictureLink())).build();
            // Same choice of dialog, ShareApi or logged error as the FB_SHARE branch in onSuccess.
            Profile pro = Profile.getCurrentProfile();
            if (canPresentShareDialogWithPhotos) {
                shareDialog.show(shareLinkContent);
            } else if (pro != null && hasPublishPermission()) {
                ShareApi.share(shareLinkContent, shareCallback);
            } else {
                SyvimexLog.error("", "Facebook share error");
            }
        }
    }

    /**
     * Requests the read permissions public_profile, user_friends and user_events on the current
     * Activity, or the game Activity when none is current. The outcome returns through
     * onActivityResult to the LoginManager callback, which acts by state.
     */
    private void openFacebookAuthorize() {

        Activity activity = EngineController.getInstance().activities.getCurrent();
        if (activity == null) {
            activity = (Activity) EngineController.getInstance().getGameActivity();
        }
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile",
                "user_friends", "user_events"));
    }

    /**
     * Reads the SDK's current token rather than the field and is false when there is none.
     * openFacebookAuthorize asks only for read permissions, so publish_actions is not granted by
     * this class.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Share outcomes become ShareEvent codes 0 for success, 1 for error and 4 for cancel, and each
     * one also dismisses the loading indicator.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            EngineController.getInstance().eventBus.post(new ShareEvent(4, null));
            EngineController.getInstance().dismissLoading();
        }

        @Override
        public void onError(FacebookException error) {
            SyvimexLog.error("FacebookShare", "FacebookShare error : " + error);
            EngineController.getInstance().eventBus.post(new ShareEvent(1, null));
            EngineController.getInstance().dismissLoading();
            EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("Facebook_share", error.getMessage());
        }

        @Override
        public void onSuccess(Sharer.Result result) {

            EngineController.getInstance().eventBus.post(new ShareEvent(0, null));
            EngineController.getInstance().dismissLoading();
        }
    };

    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Token from the last successful authorization. requestShare and requestInvite test it for
     * null to decide whether to authorize first, and login success uses its user id for the avatar
     * URL.
     */
    private AccessToken accessToken;
    private ShareManager.ShareRequest shareRequest;
    private ThirdPlatform.LoginCallback mCallBack;
    private AccessTokenTracker accessTokenTracker;
    private String facebookAppId;
    private boolean canPresentShareDialogWithPhotos;
    /**
     * Set false when a friend-list request starts and true in friendListCallback; the 10-second
     * timer reads it to decide whether to report a failure.
     */
    private boolean friendListAnswered;

    @Override
    public String getName() {
        // Returns the runtime class's simple name, so a subclass would report its own name.
        return this.getClass().getSimpleName();
    }

    @Override
    public int getIconResource() {
        return R.drawable.syvimex_fb_icon;
    }

    @Override
    public void requestLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void requestGetFriendList() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Set before any authorization below so a successful login resumes the friend-list fetch.
        state = FB_FRIENDLIST;
        EngineController.getInstance().showLoading(SyvimexString.network_loading_loading);
        // Runs after 10000 ms and reports a failure unless friendListCallback has had the answer.
        friendListAnswered = false;
        EngineController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!friendListAnswered) {
                    EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(2, null));
                    EngineController.getInstance().dismissLoading();
                }
            }
        }, 10000L);

        // Finds the Facebook entry among the engine's linked platforms; if several match, the last
        // one wins. optString yields an empty string for a missing key, so uuid and displayName
        // stay null only when no entry matched.
        JSONArray thirdplatforms = EngineController.getInstance().thirdPlatforms;
        String uuid = null;
        String displayName = null;
        if (thirdplatforms != null) {
            for (int i = 0; i < thirdplatforms.length(); i++) {
                JSONObject thirdplatform = thirdplatforms.optJSONObject(i);
                if ("facebook".equalsIgnoreCase(thirdplatform.optString("tp_name"))) {
                    uuid = thirdplatform.optString("social_identifier");
                    displayName = thirdplatform.optString("display_name");
                }
            }
        }

        // A missing or expired token opens authorization, and onSuccess then calls this method
        // again. A live token is used only if its user id equals the linked social_identifier;
        // otherwise a toast names the linked display name and failure code 2 is posted.
        if (accessToken == null) {
            openFacebookAuthorize();
        } else if (!accessToken.isExpired()) {
            if (uuid != null && displayName != null) {
                if (accessToken.getUserId().equals(uuid)) {
                    getFriend();
                } else {
                    EngineController controller = EngineController.getInstance();
                    controller.runOnMainThread(new EngineController.ToastRunnable(controller, SyvimexString.Facebook_friendlist_before + displayName
                            + SyvimexString.Facebook_friendlist_bebind));
                    EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(2, null));
                }
            } else {
                EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(2, null));
            }
        } else {
            openFacebookAuthorize();
        }

    }

    /**
     * Fetches /me/friends asynchronously with the SDK's current token and passes the response to
     * friendListCallback.
     */
    public void getFriend() {
        SyvimexLog.debug("", "异步获取Facebook列表");
        // 使用 Graph API 获取游戏Facebook 好友信息
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                EngineController.getInstance().dismissLoading();
                SyvimexLog.debug("", "Facebook 获取好友列表 : " + response);
                friendListCallback(response);
            }
        }).executeAsync();
    }

    /**
     * Marks the request answered so the timer stays silent. On response code "200" each friend
     * object gets a "picture" URL built from its "id" and is posted with code 0; any other code
     * posts 2. An entry whose put throws JSONException is left out, so a three-entry list with one
     * such failure posts two.
     */
    public void friendListCallback(GraphResponse response) {
        friendListAnswered = true;
        EngineController.getInstance().dismissLoading();
        pictureType = EngineController.getInstance().pictureType;
        JSONArray value = new JSONArray();
        JSONObject jsonObject = response.getJSONObject();
        if ("200".equals(response.getResponseCode())) {
            JSONArray list = jsonObject.optJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject temp = null;
                try {
                    temp = (JSONObject) list.get(i);
                    temp.put("picture", makeHeadPortrait(temp.optString("id"), pictureType));
                    value.put(temp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(0, value));
        } else {
            EngineController.getInstance().eventBus.post(new ThirdPlatformFriendInforEvent(2, null));
        }

    }

    /**
     * Builds the Graph picture URL by plain concatenation with no escaping; for example, uuid 42
     * and type large end it with ?id=42&type=large.
     */
    public String makeHeadPortrait(String uuid, String pictureType) {
        Log.e("", "获取头像");
        return "https://graph.facebook.com/v2.5/picture?id=" + uuid + "&type=" + pictureType;
    }

    /**
     * Invite outcomes become InviteEvent codes 0 for success, 2 for error and 1 for cancel, each
     * followed by dismissing the loading indicator.
     */
    FacebookCallback<AppInviteDialog.Result> invateCallback = new FacebookCallback<AppInviteDialog.Result>() {
        @Override
        public void onSuccess(AppInviteDialog.Result result) {

            EngineController.getInstance().eventBus.post(new InviteEvent(0, null));
            EngineController.getInstance().dismissLoading();
        }

        @Override
        public void onError(FacebookException error) {
            Log.e("", "Facebook  邀请失败 : " + error);
            EngineController.getInstance().eventBus.post(new InviteEvent(2, null));
            EngineController.getInstance().dismissLoading();
            EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("Facebook_invite", error.getMessage());
        }

        @Override
        public void onCancel() {
            EngineController.getInstance().eventBus.post(new InviteEvent(1, null));
            EngineController.getInstance().dismissLoading();
        }
    };
    private AppInviteDialog inviteDialog;
    private InviteManager.InviteRequest inviteRequest;

    @Override
    public void requestInvite(InviteManager.InviteRequest inviteRequest) {
        this.inviteRequest = inviteRequest;
        state = 1;
        // Only the token field is checked here, not the SDK's current token as requestShare also
        // does. With a token, state stays 1 and the game-request dialog opens at once.
        if (accessToken == null) {
            state = FB_INVITE;
            openFacebookAuthorize();
        } else if (state == 1) {
            notifyInvite();
        }
    }

    /**
     * Builds a new GameRequestDialog and callback on each call from the request stored by
     * requestInvite, so inviteRequest must be set before authorization resumes here.
     */
    private void notifyInvite() {
        Activity activity = EngineController.getInstance().getGameActivity();
        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        // Registers on the shared callbackManager, beside the login, share and invite callbacks.
        requestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        Log.d("", "Success!");
                        Log.d("", "Request id: " + result.getRequestId());
                        Log.d("", "Recipients:");
                        EngineController.getInstance().eventBus.post(new InviteEvent(0, null));
                        EngineController.getInstance().dismissLoading();
                    }

                    @Override
                    public void onCancel() {
                        EngineController.getInstance().eventBus.post(new InviteEvent(1, null));
                        EngineController.getInstance().dismissLoading();

                    }

                    @Override
                    public void onError(FacebookException error) {
                        EngineController.getInstance().eventBus.post(new InviteEvent(2, null));
                        EngineController.getInstance().dismissLoading();
                        EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("Facebook_invite", error.getMessage());
                    }
                });


        // The message and title come from the stored InviteRequest's getMessage and getCaption.
        GameRequestContent content = new GameRequestContent.Builder().setMessage(inviteRequest.getMessage())
                .setTitle(inviteRequest.getCaption()).build();
        requestDialog.show(content);
    }

    private ThirdPlatform.BindCallback mBindCallBack;

    /**
     * Follows the same steps as requestLogin but stores a BindCallback and the caller's isBind,
     * which decides how the cancel, failure and success paths report the result.
     */
    @Override
    public void requestBind(ThirdPlatform.BindCallback callBack, String isBind) {
        this.mBindCallBack = callBack;
        this.isBind = isBind;
        state = FB_LOGIN_AND_BIND;
        failedCount = 0;
        requestLogout();
        openFacebookAuthorize();
        EngineController.getInstance().showLoading(SyvimexString.network_loading_login);

    }

    @Override
    public boolean isSupportGoogle() {
        return false;
    }

}
