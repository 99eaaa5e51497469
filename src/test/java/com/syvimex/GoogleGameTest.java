package com.syvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.syvimex.engine.thirdplatform.GoogleGame;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.utils.SyvimexString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameTest extends GameTest {

    @Before
    public void start() throws Exception {
        startGame(null);
        server.registerToken("googlegame", "gg-token", "gg-1", "Greg");
    }

    private void installPlayServices() {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
    }

    private void addAccount() {
        Account account = new Account("greg@example.com", "com.google");
        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        accounts.addAccount(account);
        AccountManager.get(activity).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/plus.login", "gg-token");
    }

    private GoogleGame connectedGoogleGame() {
        installPlayServices();
        addAccount();
        GoogleGame game = new GoogleGame(appId());
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    @Test
    public void loginWithTheAccountsToken() throws Exception {
        connectedGoogleGame().requestLogin(loginCallback());
        awaitEvent(UserLoginEvent.class, 0);
        assertEquals(Arrays.asList("loginSuccess"), calls);
        assertEquals("Greg", com.syvimex.engine.controller.b.a().u.get("user_name"));
    }

    @Test
    public void loginWithoutAccountGoesThroughTheResolution() throws Exception {
        installPlayServices();
        GoogleGame game = new GoogleGame(appId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), codes(UserLoginEvent.class));

        game.requestLogin(loginCallback());
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        addAccount();
        answer(1001, Activity.RESULT_OK, null);
        awaitEvent(UserLoginEvent.class, 0);
        assertTrue(calls.contains("loginSuccess"));
    }

    @Test
    public void bindWhileSignedInElsewhere() throws Exception {
        GoogleGame game = connectedGoogleGame();
        signIn("vk", "vk-token", "Alice");
        game.requestBind(bindCallback(), "bind");
        awaitEvent(UserUpgradeEvent.class, 0);
        assertEquals(Arrays.asList("bindSuccess"), calls);
        assertEquals("Alice", com.syvimex.engine.controller.b.a().u.get("user_name"));
    }

    @Test
    public void withoutPlayServicesLoginFails() {
        GoogleGame game = new GoogleGame(appId());
        shadowOf(Looper.getMainLooper()).idle();
        game.requestLogin(loginCallback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loginFailed"), calls);
        assertEquals(SyvimexString.not_suport_googleplay, ShadowToast.getTextOfLatestToast());
        assertFalse(game.isSupportGoogle());
        installPlayServices();
        assertTrue(game.isSupportGoogle());
    }

    @Test
    public void logoutDisconnectsNameAndIcon() throws Exception {
        GoogleGame game = connectedGoogleGame();
        game.requestLogout();
        // Disconnected, login connects again instead of fetching the token at once.
        game.requestLogin(loginCallback());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(codes(UserLoginEvent.class).isEmpty());
        assertEquals("GoogleGame", game.getName());
        assertIconLoads(game);
    }
}
