/*
 * Robolectric tests that drive the Facebook platform through the GameTest harness and the engine.
 * Before each test, the game starts, the server learns that fb-token belongs to fb-42 named Bob,
 * and any Facebook session is logged out. Each test calls a platform request, reads what was
 * launched under a request code with screen, and feeds a result back with answer. It then checks
 * the callbacks recorded in calls, the codes of posted events, the engine's user and
 * thirdPlatforms, and toasts.
 */
package com.syvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.sun.net.httpserver.HttpServer;
import com.syvimex.engine.controller.EngineController;
import com.syvimex.engine.thirdplatform.Facebook;
import com.syvimex.event.InviteEvent;
import com.syvimex.event.ShareEvent;
import com.syvimex.event.ThirdPlatformFriendInforEvent;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.manager.InviteManager;
import com.syvimex.manager.ShareManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends GameTest {

    private Facebook facebook;
    /**
     * One share request reused by several tests. Its caption must come back as the share dialog's
     * title extra.
     */
    private final ShareManager.ShareRequest share = new ShareManager.ShareRequest("Caption", "Text", "https://game.example", "https://game.example/p.png");

    /**
     * Runs before every test. A new Facebook instance is built each time, so no platform state
     * carries over between tests.
     */
    @Before
    public void start() throws Exception {
        startGame(null);
        server.registerToken("facebook", "fb-token", "fb-42", "Bob");
        LoginManager.getInstance().logOut();
        facebook = new Facebook(appId());
    }

    /**
     * Builds the result Intent of a successful Facebook login: the token, the user id and a
     * public_profile permission list, under LoginManager's extra keys.
     */
    private static Intent facebookUser(String token, String userId) {
        return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token).putExtra(LoginManager.EXTRA_USER_ID, userId)
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList("public_profile")));
    }

    /**
     * A full sign-in. It requests login, checks that the login screen opened, and answers with the
     * registered user. It then waits for a code-0 UserLoginEvent, so callers go on only after the
     * server sign-in has finished.
     */
    private void login() throws Exception {
        facebook.requestLogin(loginCallback());
        screen(LoginManager.LOGIN_REQUEST_CODE);
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookUser("fb-token", "fb-42"));
        awaitEvent(UserLoginEvent.class, 0);
    }

    @Test
    public void loginSignsInOnTheServerWithTheHeadPortrait() throws Exception {
        login();
        assertEquals(Arrays.asList("loginSuccess"), calls);
        assertEquals("Bob", EngineController.getInstance().user.get("user_name"));
        // The head portrait is derived from the Facebook user id fb-42 with the large picture
        // type.
        assertEquals("https://graph.facebook.com/v2.5/picture?id=fb-42&type=large", EngineController.getInstance().user.get("head_portrait"));
    }

    @Test
    public void cancelledOrFailedLoginIsReported() {
        facebook.requestLogin(loginCallback());
        screen(LoginManager.LOGIN_REQUEST_CODE);
        // A cancelled result gives loginCancel and code 1. The next answer has RESULT_OK but
        // carries an error extra, and it counts as a failure with code 2, so the result code alone
        // does not decide success.
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        facebook.requestLogin(loginCallback());
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals(Arrays.asList("loginCancel", "loginFailed"), calls);
        assertEquals(Arrays.asList(1, 2), codes(UserLoginEvent.class));
    }

    @Test
    public void loginRefusedWithMinus28001RetriesThreeTimes() throws Exception {
        // Each run of the lambda builds a fresh Facebook instance and answers its login directly,
        // without reading the screen first.
        assertRefusedLoginRetriesThreeTimes(() -> {
            facebook = new Facebook(appId());
            facebook.requestLogin(loginCallback());
            answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookUser("fb-token", "fb-42"));
        });
    }

    @Test
    public void bindAddsFacebookOrNamesItsOwner() throws Exception {
        // Alice is signed in through vk first. The bind therefore sends her user token, and on
        // success the engine's thirdPlatforms lists facebook.
        signIn("vk", "vk-token", "Alice");
        facebook.requestBind(bindCallback(), "bind");
        screen(LoginManager.LOGIN_REQUEST_CODE);
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookUser("fb-token", "fb-42"));
        awaitEvent(UserUpgradeEvent.class, 0);
        assertEquals(Arrays.asList("bindSuccess"), calls);
        assertTrue(EngineController.getInstance().thirdPlatforms.toString().contains("\"tp_name\":\"facebook\""));

        // Carol now holds the session. Binding the same fb-token meets an account already tied to
        // Alice, so the server's bind_name reaches onSwitchBind as "switchBind Alice". The answer
        // comes back asynchronously, so the test waits for it.
        signIn("googlegame", "gg-token", "Carol");
        calls.clear();
        facebook.requestBind(bindCallback(), "bind");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookUser("fb-token", "fb-42"));
        await(() -> calls.contains("switchBind Alice"));
    }

    @Test
    public void shareAfterLoginAndBeforeIt() throws Exception {
        // Sharing before any login first opens the Facebook login screen. Only after that answer
        // does the share dialog open, with the caption as its title.
        facebook.requestShare(share);
        screen(LoginManager.LOGIN_REQUEST_CODE);
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookUser("fb-token", "fb-42"));
        assertEquals("Caption", screen(ShareDialog.REQUEST_CODE).getStringExtra("title"));
        answer(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("post_id", "1"));
        assertEquals(Arrays.asList(0), codes(ShareEvent.class));

        // The session now exists, so this share goes straight to the dialog. Its cancel is
        // reported as code 4, not the 1 used for cancelled logins and invites.
        facebook.requestShare(share);
        screen(ShareDialog.REQUEST_CODE);
        answer(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(0, 4), codes(ShareEvent.class));
    }

    @Test
    public void inviteAfterLogin() throws Exception {
        login();
        InviteManager.InviteRequest invite = new InviteManager.InviteRequest("Join", "Play with me");
        facebook.requestInvite(invite);
        assertEquals("Play with me", screen(GameRequestDialog.REQUEST_CODE).getStringExtra("message"));
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("request_id", "9"));
        facebook.requestInvite(invite);
        screen(GameRequestDialog.REQUEST_CODE);
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Invite success gives code 0 and cancel gives 1. The share afterwards shows that invites
        // add no ShareEvents and that sharing still works once a session exists.
        assertEquals(Arrays.asList(0, 1), codes(InviteEvent.class));
        facebook.requestShare(share);
        screen(ShareDialog.REQUEST_CODE);
        answer(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("post_id", "1"));
        assertEquals(Arrays.asList(0), codes(ShareEvent.class));
    }

    @Test
    public void friendListOnlyForTheBoundFacebookUser() throws Exception {
        // A local HTTP server answers /me/friends with one friend, Dan with id 7. setGraphAddress
        // sends the SDK's graph requests to that server.
        HttpServer graph = jsonServer("/me/friends", "{\"data\":[{\"id\":\"7\",\"name\":\"Dan\"}]}", new AtomicInteger());
        FacebookSdk.setGraphAddress("http://127.0.0.1:" + graph.getAddress().getPort());
        try {
            login();
            facebook.requestGetFriendList();
            awaitEvent(ThirdPlatformFriendInforEvent.class, 0);
            // Advances the main looper ten seconds so that delayed posts run. The test then checks
            // that there is still exactly one friend-list event, so no extra event arrived later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(Arrays.asList(0), codes(ThirdPlatformFriendInforEvent.class));
            JSONArray friends = last(ThirdPlatformFriendInforEvent.class).getData();
            // The friend's picture is derived from its id 7, in the same way the head portrait
            // comes from the user's id.
            assertEquals("https://graph.facebook.com/v2.5/picture?id=7&type=large", friends.getJSONObject(0).getString("picture"));

            // After logout, the friend-list request first asks for a new login. Signing in as
            // fb-99 instead of the bound fb-42 gives code 2 and a toast naming Bob, the bound
            // account's name.
            facebook.requestLogout();
            facebook.requestGetFriendList();
            screen(LoginManager.LOGIN_REQUEST_CODE);
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, facebookUser("fb-other", "fb-99"));
            awaitEvent(ThirdPlatformFriendInforEvent.class, 2);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob"));
        } finally {
            // Stops the local graph server even when an assertion fails, so later tests don't find
            // its port still in use.
            graph.stop(0);
        }
    }

    @Test
    public void logoutNameIconAndGoogleSupport() throws Exception {
        login();
        facebook.requestLogout();
        // Logout must clear the SDK's current access token, and the platform must report its name,
        // load its icon and say it has no Google support.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("Facebook", facebook.getName());
        assertIconLoads(facebook);
        assertFalse(facebook.isSupportGoogle());
    }
}
