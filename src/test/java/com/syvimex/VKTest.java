/*
 * Exercises the VK platform's login, bind, wall sharing and logout. The VK auth screen is started
 * for result with VKSdk.VK_AUTH_REQUEST_CODE, and authorize answers it with a token and user id
 * that the game server maps to Vera. All results are fed back through the engine bus. Wall posts
 * are read from VKApiWall's recorded post list.
 */
package com.syvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.syvimex.engine.controller.EngineController;
import com.syvimex.engine.thirdplatform.VK;
import com.syvimex.event.ShareEvent;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.manager.ShareManager;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApiWall;
import com.vk.sdk.api.VKParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VKTest extends GameTest {

    private VK vk;

    @Before
    public void start() throws Exception {
        startGame(null);
        server.registerToken("vk", "vk-token", "vk-7", "Vera");
        // Built after the engine is started, so it uses the engine set up by startGame.
        vk = new VK(appId());
    }

    private void authorize() {
        screen(VKSdk.VK_AUTH_REQUEST_CODE);
        // The result carries the access token and user id that the VK login sends to the game
        // server.
        answer(VKSdk.VK_AUTH_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(VKSdk.EXTRA_ACCESS_TOKEN, "vk-token").putExtra(VKSdk.EXTRA_USER_ID, "vk-7"));
    }

    @Test
    public void loginSignsInOrIsCancelled() throws Exception {
        vk.requestLogin(loginCallback());
        screen(VKSdk.VK_AUTH_REQUEST_CODE);
        // A result with another request code is ignored; only the cancelled VK auth result ends
        // the login, with one UserLoginEvent of code 1 and loginCancel.
        answer(7, Activity.RESULT_CANCELED, null);
        answer(VKSdk.VK_AUTH_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(1), codes(UserLoginEvent.class));

        vk.requestLogin(loginCallback());
        authorize();
        awaitEvent(UserLoginEvent.class, 0);
        // The cancelled first login and the second, successful one are both recorded, in order.
        assertEquals(Arrays.asList("loginCancel", "loginSuccess"), calls);
        assertEquals("Vera", EngineController.getInstance().user.get("user_name"));
    }

    @Test
    public void bindBindsAndEndsTheVkSession() throws Exception {
        // Alice signs in through facebook; binding VK keeps her as the user and leaves no VK token
        // behind.
        signIn("facebook", "fb-token", "Alice");
        vk.requestBind(bindCallback(), "bind");
        authorize();
        awaitEvent(UserUpgradeEvent.class, 0);
        assertEquals(Arrays.asList("bindSuccess"), calls);
        assertEquals("Alice", EngineController.getInstance().user.get("user_name"));
        assertNull(VKAccessToken.currentToken());
    }

    @Test
    public void shareToTheWallReauthorizesWhenRefused() throws Exception {
        vk.requestLogin(loginCallback());
        authorize();
        awaitEvent(UserLoginEvent.class, 0);
        ShareManager.ShareRequest share = new ShareManager.ShareRequest("Caption", "Text", "https://game.example", "https://game.example/p.png");
        // The post list is counted first, so earlier posts in it do not affect the indexes used
        // below.
        int posts = VKApiWall.getPosts().size();
        vk.requestShare(share);
        awaitEvent(ShareEvent.class, 0);
        VKParameters post = VKApiWall.getPosts().get(posts);
        // The message joins caption, text and link with newlines, and the picture URL goes as the
        // only attachment.
        assertEquals("Caption\nText\nhttps://game.example", post.get("message"));
        assertEquals(Arrays.asList("https://game.example/p.png"), post.get("attachments"));
        assertTrue(last(ShareEvent.class).getData().contains("post_id"));

        // Without a VK token the share starts the auth screen; after authorize it completes,
        // giving a second ShareEvent with code 0 and a second post.
        VKSdk.logout();
        vk.requestShare(share);
        authorize();
        await(() -> codes(ShareEvent.class).size() == 2);
        assertEquals(Arrays.asList(0, 0), codes(ShareEvent.class));
        assertEquals(posts + 2, VKApiWall.getPosts().size());
    }

    @Test
    public void loginRefusedWithMinus28001RetriesThreeTimes() throws Exception {
        assertRefusedLoginRetriesThreeTimes(() -> {
            // Created inside the lambda so the VK login runs after the engine points at the
            // refusing server.
            vk = new VK(appId());
            vk.requestLogin(loginCallback());
            authorize();
        });
        // The refused login ends in a single UserLoginEvent with code 2.
        assertEquals(Arrays.asList(2), codes(UserLoginEvent.class));
    }

    @Test
    public void logoutNameAndIcon() throws Exception {
        vk.requestLogin(loginCallback());
        authorize();
        vk.requestLogout();
        // Logout clears VK's current access token.
        assertNull(VKAccessToken.currentToken());
        assertEquals("VK", vk.getName());
        assertIconLoads(vk);
    }
}
