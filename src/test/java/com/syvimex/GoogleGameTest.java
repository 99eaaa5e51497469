/*
 * Exercises GoogleGame login, bind and logout with Play services and accounts simulated through
 * Robolectric shadows. Play services count as present once the com.google.android.gms package is
 * installed, and an account's token is granted by storing it in the shadow AccountManager. The
 * game server knows gg-token as user gg-1 named Greg. With a token at hand, login goes straight to
 * the server. Without an account, it first runs the sign-in resolution on request code 1001, then
 * a consent screen on the same code, and only then gets the token.
 */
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

import com.syvimex.engine.controller.EngineController;
import com.syvimex.engine.thirdplatform.GoogleGame;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.utils.SyvimexString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameTest extends GameTest {

    @Before
    public void start() throws Exception {
        startGame(null);
        // Registered before each test, so any login that sends gg-token resolves to Greg.
        server.registerToken("googlegame", "gg-token", "gg-1", "Greg");
    }

    private void installPlayServices() {
        PackageInfo services = new PackageInfo();
        // Only the package name is set; installing it is what flips isSupportGoogle, as
        // withoutPlayServicesLoginFails shows.
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
    }

    private Account addAccount() {
        Account account = new Account("greg@example.com", "com.google");
        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        accounts.addAccount(account);
        return account;
    }

    /** The user grants the game the token. */
    private void grantToken(Account account) {
        // The token is stored under this exact auth token type for that account.
        AccountManager.get(activity).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/plus.login", "gg-token");
    }

    private GoogleGame connectedGoogleGame() {
        installPlayServices();
        grantToken(addAccount());
        GoogleGame game = new GoogleGame(appId());
        // The constructor starts a connect; idling lets it finish before the test logs in.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    @Test
    public void loginWithTheAccountsToken() throws Exception {
        connectedGoogleGame().requestLogin(loginCallback());
        awaitEvent(UserLoginEvent.class, 0);
        assertEquals(Arrays.asList("loginSuccess"), calls);
        assertEquals("Greg", EngineController.getInstance().user.get("user_name"));
    }

    @Test
    public void loginWithoutAccountGoesThroughTheResolutionAndConsent() throws Exception {
        GoogleGame game = resolvedGoogleGame();
        Account account = addAccount();
        // First result: the resolution succeeded once the account exists; the game then starts a
        // consent screen for result with 1001 again.
        answer(1001, Activity.RESULT_OK, null);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        screen(1001);
        // Granting only after the consent screen appears means the token is found on the second
        // result, not the first.
        grantToken(account);
        answer(1001, Activity.RESULT_OK, null);
        awaitEvent(UserLoginEvent.class, 0);
        assertTrue(calls.contains("loginSuccess"));
    }

    @Test
    public void playServicesLostBeforeTheTokenShowTheirDialog() throws Exception {
        resolvedGoogleGame();
        grantToken(addAccount());
        // Removing Play services after the token is granted makes the resumed login hit the
        // missing-services path, which must show a dialog naming Google Play services.
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        answer(1001, Activity.RESULT_OK, null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Without an account, the first connect fails and a login starts the sign-in resolution. */
    private GoogleGame resolvedGoogleGame() throws Exception {
        installPlayServices();
        GoogleGame game = new GoogleGame(appId());
        shadowOf(Looper.getMainLooper()).idle();
        // With no account, the constructor's connect fails and posts a single UserLoginEvent with
        // code 2.
        assertEquals(Arrays.asList(2), codes(UserLoginEvent.class));
        game.requestLogin(loginCallback());
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The resolution is launched as an intent sender request, not a plain activity start, with
        // request code 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        return game;
    }

    @Test
    public void bindWhileSignedInElsewhere() throws Exception {
        GoogleGame game = connectedGoogleGame();
        // Alice, signed in through vk, stays the user after the bind, which posts a
        // UserUpgradeEvent with code 0.
        signIn("vk", "vk-token", "Alice");
        game.requestBind(bindCallback(), "bind");
        awaitEvent(UserUpgradeEvent.class, 0);
        assertEquals(Arrays.asList("bindSuccess"), calls);
        assertEquals("Alice", EngineController.getInstance().user.get("user_name"));
    }

    @Test
    public void loginRefusedWithMinus28001RetriesThreeTimes() throws Exception {
        // The lambda runs after the engine points at the refusing server, so the Google login it
        // starts is the one refused.
        assertRefusedLoginRetriesThreeTimes(() -> connectedGoogleGame().requestLogin(loginCallback()));
    }

    @Test
    public void withoutPlayServicesLoginFails() {
        GoogleGame game = new GoogleGame(appId());
        // Play services are never installed here.
        shadowOf(Looper.getMainLooper()).idle();
        game.requestLogin(loginCallback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loginFailed"), calls);
        assertEquals(SyvimexString.not_suport_googleplay, ShadowToast.getTextOfLatestToast());
        assertFalse(game.isSupportGoogle());
        installPlayServices();
        // Installing the package afterwards changes the answer on the same instance, so support is
        // checked at each call.
        assertTrue(game.isSupportGoogle());
    }

    @Test
    public void loginAfterLogoutConnectsAgainNameAndIcon() throws Exception {
        GoogleGame game = connectedGoogleGame();
        game.requestLogout();
        // Disconnected, login connects again, then fetches the token.
        game.requestLogin(loginCallback());
        awaitEvent(UserLoginEvent.class, 0);
        assertEquals(Arrays.asList("loginSuccess"), calls);
        assertEquals("GoogleGame", game.getName());
        assertIconLoads(game);
    }
}
