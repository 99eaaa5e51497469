/*
 * Runs the game under Robolectric for the platform and billing tests. It builds an Activity,
 * starts a GameServer with the given billing key, and starts the EngineController singleton
 * pointed at that server's URL. It then registers a catch-all handler, so every event posted on
 * the engine bus is recorded in events, while callbacks hand out here record strings in calls. The
 * helpers work on those two lists: they drive the main looper until a condition holds, read back
 * event codes, feed Activity results through the bus and sign users in over LoginTask. startGame
 * must run first, since startEngine and the screen helpers use activity.
 */
package com.syvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.syvimex.engine.controller.EngineController;
import com.syvimex.engine.thirdplatform.ThirdPlatform;
import com.syvimex.event.Handle;
import com.syvimex.event.exevent.ActivityResultEvent;
import com.syvimex.event.handler.EventHandler;
import com.syvimex.network.LoginTask;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the game as the README shows: its Activity, the engine, the game-server stand-in. */
public abstract class GameTest {

    /**
     * Set by startGame; startEngine passes it to the engine and screen reads its started
     * activities, so it must be set before either runs.
     */
    protected Activity activity;
    protected GameServer server;
    /**
     * Copy-on-write lists give each loop in codes and last a snapshot, so a callback adding from
     * another thread during the loop does not throw.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<Object>();
    protected final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * billingKey may be null, as the VK and Google tests pass; server.start() yields the URL the
     * engine is given.
     */
    protected void startGame(PublicKey billingKey) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new GameServer(billingKey);
        startEngine(server.start());
    }

    /**
     * Also called again by assertRefusedLoginRetriesThreeTimes with another URL, restarting the
     * singleton engine on the same activity.
     */
    protected void startEngine(String serverUrl) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(EngineController.SERVER_URL, serverUrl);
        settings.put(EngineController.PICTURE_TYPE, "large");
        settings.put(EngineController.PAYTOKEN_TYPE, "google");
        EngineController.getInstance().start(activity, settings);
        EngineController.getInstance().eventBus.register(new EventHandler() {
            // Handle(Object.class) makes this method receive every event type, so events holds all
            // posts in the order they arrived.
            @Handle(Object.class)
            private void onEvent(Object event) {
                events.add(event);
            }
        });
    }

    @After
    public void stopServer() {
        // server stays null when startGame failed before creating it.
        if (server != null) {
            server.stop();
        }
    }

    protected static Map<String, String> appId() {
        Map<String, String> parameters = new HashMap<String, String>();
        // Every platform constructor in these tests gets appId 1234.
        parameters.put("appId", "1234");
        return parameters;
    }

    /** A loopback server that answers every request on the path with the JSON body, counting them. */
    protected static HttpServer jsonServer(String path, final String body, final AtomicInteger requests) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // Counted before answering, so the count includes requests whose response the client
            // never reads.
            requests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // The length is that of the UTF-8 bytes, not of the string, so the Content-Length
            // header matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The login runs against a server that refuses it with -28001: three retries, then one failure. */
    protected void assertRefusedLoginRetriesThreeTimes(Runnable login) throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer refusing = jsonServer("/login", "{\"code\":-28001,\"message\":\"refused\"}", requests);
        try {
            // Only the engine is repointed at the refusing server; the GameServer from startGame
            // stays up.
            startEngine("http://127.0.0.1:" + refusing.getAddress().getPort());
            login.run();
            // Four requests means the first try plus three retries; waiting also for a callback
            // ensures the failure has been reported.
            await(() -> requests.get() == 4 && !calls.isEmpty());
            // The pause and one more looper pass give a fifth request or a second callback the
            // chance to appear before the exact counts are asserted.
            Thread.sleep(200);
            await(() -> true);
            assertEquals(4, requests.get());
            assertEquals(Arrays.asList("loginFailed"), calls);
            // The game Activity is still the current one, so the failed login left no other screen
            // on top.
            assertSame(activity, EngineController.getInstance().activities.getCurrent());
        } finally {
            refusing.stop(0);
        }
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of idling and a 10 ms sleep, so a condition never met fails after at
        // least five seconds; the looper is always idled before the first check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The codes of the posted events of that class, in order. */
    protected <T extends com.syvimex.event.BaseEvent<?>> List<Integer> codes(Class<T> type) {
        // Reads the events in posting order, e.g. a failed connect then a login gives [2, 0] for
        // UserLoginEvent.
        List<Integer> codes = new ArrayList<Integer>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                codes.add(type.cast(event).getCode());
            }
        }
        return codes;
    }

    protected <T> T last(Class<T> type) {
        // Returns the latest recorded event of that type, or null when none was posted.
        T found = null;
        for (Object event : events) {
            if (type.isInstance(event)) {
                found = type.cast(event);
            }
        }
        return found;
    }

    /** Waits for an event of that class with that code. */
    protected <T extends com.syvimex.event.BaseEvent<?>> void awaitEvent(final Class<T> type, final int code)
            throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rebuilds the code list on each round, so events added between rounds are seen.
                return codes(type).contains(code);
            }
        });
    }

    /** The screen started for result last; asserts its request code. */
    protected Intent screen(int requestCode) {
        // Idling first runs any posted startActivityForResult; getNextStartedActivityForResult
        // then removes that entry, so each call checks the next started screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The game posts its Activity's result. */
    protected static void answer(int requestCode, int resultCode, Intent data) {
        // Posted straight on the engine bus, so every handler registered there gets the result
        // without going through the Activity.
        EngineController.getInstance().eventBus.post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    /** Signs a user in on the game server with another platform's account. */
    protected void signIn(final String platform, String token, String name) throws Exception {
        // The server maps this platform and token to user id platform-name, e.g. vk, vk-token and
        // Alice give vk-Alice, shown as Alice.
        server.registerToken(platform, token, platform + "-" + name, name);
        new LoginTask(platform, token, null, "login") {
            @Override
            protected void onLoginSuccess(String userId, String userName, String userToken, String email,
                    String picture) {
                // Success is reported to the engine under the given platform; failure and
                // switch-bind do nothing, so a failed sign-in only shows up as a timeout in
                // awaitEvent.
                EngineController.getInstance().notifyLoginSuccess(userId, userName, userToken, email, picture, platform, null);
            }

            @Override
            protected void onLoginFailed(int code, String message) {
            }

            @Override
            protected void onSwitchBind(String name) {
            }
        }.connect();
        // Code 0 on UserLoginEvent marks the finished login; clearing events afterwards means
        // later codes and awaitEvent only see what follows the sign-in.
        awaitEvent(com.syvimex.event.UserLoginEvent.class, 0);
        events.clear();
    }

    /** A login and bind callback that records what it hears in calls. */
    protected ThirdPlatform.LoginCallback loginCallback() {
        // Login and bind callbacks append to the same calls list, so a test sees their calls
        // interleaved in the order they happened.
        return new ThirdPlatform.LoginCallback() {
            public void onLoginSuccess() { calls.add("loginSuccess"); }
            public void onLoginFailed() { calls.add("loginFailed"); }
            public void onUserCancel() { calls.add("loginCancel"); }
        };
    }

    protected ThirdPlatform.BindCallback bindCallback() {
        return new ThirdPlatform.BindCallback() {
            public void onBindSuccess() { calls.add("bindSuccess"); }
            public void onBindFailed() { calls.add("bindFailed"); }
            public void onUserCancel() { calls.add("bindCancel"); }
            // The switched-to name is recorded with the call, e.g. switchBind Alice.
            public void onSwitchBind(String name) { calls.add("switchBind " + name); }
        };
    }

    protected void assertIconLoads(ThirdPlatform platform) {
        // getDrawable throws for an unknown resource id, and the width check fails for an empty
        // drawable.
        assertTrue(activity.getDrawable(platform.getIconResource()).getIntrinsicWidth() > 0);
    }
}
