/*
 * Connects to Google Play Games and Plus through a GoogleApiClient, then gets an OAuth token for
 * the first Google account on the device and hands it to a LoginTask that either logs in or binds.
 * The client is built in an instance initializer and connected from the constructor. Connection
 * callbacks, activity results arriving on the engine event bus, and the requestLogin and
 * requestBind entry points all end by starting GetAuthToken. The shared fields isBind,
 * loginCallBack and bindCallBack are set by the last request call and decide which success or
 * failure path runs. Failures surface either through the stored callbacks or as UserLoginEvent and
 * UserUpgradeEvent posts.
 */
package com.syvimex.engine.thirdplatform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.syvimex.R;
import com.syvimex.engine.controller.EngineController;
import com.syvimex.event.Handle;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.event.exevent.ActivityResultEvent;
import com.syvimex.event.exevent.ActivityStartEvent;
import com.syvimex.event.exevent.ActivityStopEvent;
import com.syvimex.event.handler.EventHandler;
import com.syvimex.manager.InviteManager;
import com.syvimex.manager.ShareManager;
import com.syvimex.network.LoginTask;
import com.syvimex.utils.SyvimexLog;
import com.syvimex.utils.SyvimexString;

import java.io.IOException;
import java.util.Map;

/**
 * Extends BaseThirdPlatform; only login, bind, logout and the support check do work, while the
 * friend list, share and invite requests are left empty.
 */
public class GoogleGame extends BaseThirdPlatform {

	/**
	 * Request code shared by every screen this class starts, so onActivityResult can recognise all
	 * of them by this one value.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1001;
	/**
	 * Set by requestBind and called only by the bind LoginTask; the login paths never read it.
	 */
	private ThirdPlatform.BindCallback bindCallBack;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Counts consecutive -28001 login retries; requestLogin and any login or bind success reset it
	 * to 0.
	 */
	private int failedCount = 0;

	/**
	 * Holds "login" after requestLogin, or whatever string requestBind received; only the exact
	 * value "bind" routes the token to the bind request and to bind failures.
	 */
	private String isBind;
	/**
	 * Read only by a debug log in requestLogin; GetAuthToken and the LoginTask methods use their
	 * own local token.
	 */
	private String token = null;
	/**
	 * Starts true. The first connection result clears it, so onConnected fetches a token on every
	 * connect after the first.
	 */
	private Boolean firstLogin = true;
	private static final String TAG = GoogleGame.class.getSimpleName();
	/**
	 * While this is null, login failures are posted as a UserLoginEvent instead of reaching a
	 * callback.
	 */
	private ThirdPlatform.LoginCallback loginCallBack;
	/**
	 * The first account of type com.google, looked up again before each token fetch.
	 */
	private Account mAccount;


	private GoogleApiClient.ConnectionCallbacks connectionCallback = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(
				Bundle bundle) {
			Log.i("", "onConnected");
			// The connect started by the constructor only clears firstLogin here when it succeeds.
			if (firstLogin) {
				firstLogin = false;
			} else {
				AccountManager accountManager = AccountManager.get(EngineController.getInstance().getGameActivity());
				Account[] accounts = accountManager.getAccountsByType("com.google");
				mAccount = accounts[0];
				// The token fetch runs on an AsyncTask because GoogleAuthUtil.getToken blocks and
				// must not run on the main thread.
				new GetAuthToken().execute(new String[] {mAccount.name});
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Log.i("", "onConnectionSuspended");
		}
	};
	
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// A failure of the constructor's connect only ends loading and reports a login
			// failure; later failures go to processConnectionResultCode, which tries to recover.
			if (firstLogin) {
				firstLogin = false;
				EngineController.getInstance().dismissLoading();
				SyvimexLog.debug(TAG,"onConnectionFailed : " + connectionResult);
				SyvimexLog.debug("connectionResult.getErrorCode() : " + connectionResult.getErrorCode());
				notifyLoginFailed();
			} else {
				processConnectionResultCode(connectionResult);
			}
		}
	};
	
	{
		// The instance initializer runs before the constructor body, so the client exists when the
		// constructor calls connect, and both listeners are registered at build time.
		mGoogleApiClient = new GoogleApiClient.Builder(EngineController.getInstance().getContext(), connectionCallback, connectionFailedListener)
		.addApi(Games.API)
		.addApi(Plus.API)
		.addScope(Games.SCOPE_GAMES).addApiIfAvailable(Games.API, Games.SCOPE_GAMES)
		.build();
	}
	
	public GoogleGame(Map<String, String> config) {
		super(config);
		// Registers handlers on the engine event bus so that results of activities this class
		// starts come back here; the start and stop handlers only log.
		EngineController.getInstance().eventBus.register(new EventHandler() {
			@Handle(ActivityStartEvent.class)
			private void onActivityStart(ActivityStartEvent e) {
				SyvimexLog.debug(TAG, "onActivityStart");
			}

			@Handle(ActivityStopEvent.class)
			private void onActivityStop(ActivityStopEvent e) {
				SyvimexLog.debug(TAG, "onActivityStop");
			}

			@Handle(ActivityResultEvent.class)
			private void onActivityResult(ActivityResultEvent event) {
				SyvimexLog.error(TAG, "onActivityResult");
				SyvimexLog.error(TAG, "event.getRequestCode() = " + event.getRequestCode());
				SyvimexLog.error(TAG, "event.getResultCode() = " + event.getResultCode());
				SyvimexLog.error(TAG, "event.getData() = " + event.getData());
				// Only REQUEST_CODE_SIGN_IN results, such as those from startResolutionForResult
				// and the screens GetAuthToken starts, are handled.
				if (event.getRequestCode() == REQUEST_CODE_SIGN_IN) {
					if (event.getResultCode() == Activity.RESULT_OK) {
						AccountManager accountManager = AccountManager.get(EngineController.getInstance().getGameActivity());
						Account[] accounts = accountManager.getAccountsByType("com.google");
						mAccount = accounts[0];
						new GetAuthToken().execute(new String[] {mAccount.name});
					} else if (event.getResultCode() == Activity.RESULT_CANCELED) {
						// A cancelled sign-in posts code 1 on both the upgrade and the login
						// event, whichever flow was active.
						EngineController.getInstance().eventBus.post(new UserUpgradeEvent(1, null));
						EngineController.getInstance().eventBus.post(new UserLoginEvent(1, null));
					} else {
						// Any other result code fails both the login and the bind path.
						notifyLoginFailed();
						notifyBindFailed();
					}
				} else {
					Log.e("", "getRequestCode != " + REQUEST_CODE_SIGN_IN);
				}
			}
		});
		
		// This first connect is the one firstLogin tracks; if it succeeds, it only clears the flag
		// and fetches no token.
		mGoogleApiClient.connect();
	}
	
	class GetAuthToken extends AsyncTask<String, Void, String> {

		private GetAuthToken() {
		}

		@Override
		protected String doInBackground(String... params) {
			EngineController.getInstance().showLoading(SyvimexString.network_loading_loading);
			String accountName = params[0];
			// The oauth2: prefix asks GoogleAuthUtil for an OAuth 2.0 access token for the listed
			// scope.
			String scopes = "oauth2:https://www.googleapis.com/auth/plus.login";
			String token = null;
			try {
				token = GoogleAuthUtil.getToken(EngineController.getInstance().getGameActivity(), accountName, scopes);
				// Only an isBind of exactly "bind" binds; "login", null or any other value logs
				// in.
				if ("bind".equals(isBind)) {
					requestGoogleGameBind(token);
				} else {
					requestGoogleGameLogin(token);
				}
			} catch (final GooglePlayServicesAvailabilityException playEx) {
				// A dialog needs a looper, so it is built and shown on the main thread.
				EngineController.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Dialog alert = GooglePlayServicesUtil.getErrorDialog(
								playEx.getConnectionStatusCode(), EngineController.getInstance().getGameActivity(), REQUEST_CODE_SIGN_IN);
						alert.show();
					}
				});
			    // This token string only records the error; no request is sent with it.
			    token = "error - Play Services needed " + playEx;
			} catch (final UserRecoverableAuthException userAuthEx){
			    // Start the user recoverable action using the returned intent
				EngineController.getInstance().getGameActivity().startActivityForResult(userAuthEx.getIntent(), REQUEST_CODE_SIGN_IN);
				token = "error - Autorization needed " + userAuthEx;
			} catch (IOException transientEx) {
				// Network and other auth errors end the flow through notifyTokenFailed, unlike the
				// two recoverable cases above, which wait for onActivityResult.
				token = "error - Network error " + transientEx;
				notifyTokenFailed();
			} catch (GoogleAuthException authEx) {
				token = "error - Other auth error " + authEx;
				notifyTokenFailed();
			}
			return token;
		}
	}
	
	@Override
	public String getName() {
		// Returns "GoogleGame" for this class, or a subclass's simple name.
		return this.getClass().getSimpleName();
	}

	@Override
	public void requestLogin(ThirdPlatform.LoginCallback callback) {
		this.loginCallBack = callback;
		this.isBind = "login";
		// A fresh login starts the retry count over.
		failedCount = 0;
		// Without Play Services the login fails at once, before any connect.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(EngineController.getInstance().getContext()) != ConnectionResult.SUCCESS){
			notifyLoginFailed();
			EngineController.getInstance().showToast(SyvimexString.not_suport_googleplay);
		} else {
			SyvimexLog.debug(TAG,"requestLogin : "+ token);
			// Connecting ends either in onConnected, which fetches the token only if firstLogin
			// was already cleared, or in onConnectionFailed.
			if (!mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			} else {
				// Already connected, so no connect callback will come; the token fetch starts
				// directly.
				Log.i("", "onConnected");
				AccountManager accountManager = AccountManager.get(EngineController.getInstance()
						.getGameActivity());
				Account[] accounts = accountManager
						.getAccountsByType("com.google");
				mAccount = accounts[0];
				new GetAuthToken().execute(new String[] { mAccount.name });
			}
		}
	}
	
	/**
	 * Handles connection failures after the first one on a new thread: resolvable codes start the
	 * resolution screen, service problems show an error dialog, and other listed codes continue to
	 * a token fetch.
	 */
	private void processConnectionResultCode(final ConnectionResult connectionResult){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (connectionResult != null) {
					// The resolution result returns through onActivityResult with
					// REQUEST_CODE_SIGN_IN.
					switch (connectionResult.getErrorCode()) {
					// Cases that return leave any token fetch to a later activity result; only the
					// cases that break reach the fetch below.
					case ConnectionResult.SUCCESS:
						break;
					case ConnectionResult.SIGN_IN_REQUIRED:
					case ConnectionResult.RESOLUTION_REQUIRED:
					case ConnectionResult.SERVICE_MISSING_PERMISSION:
						SyvimexLog.debug("", "connectionResult code : " + connectionResult);
						try {
							connectionResult.startResolutionForResult(EngineController.getInstance().getGameActivity(), REQUEST_CODE_SIGN_IN);
						} catch (IntentSender.SendIntentException e) {
							notifyLoginFailed();
						}
						return;
					case ConnectionResult.TIMEOUT:
						// TIMEOUT reports the failure but still breaks, so it also goes on to the
						// token fetch below.
						notifyLoginFailed();
						break;
					case ConnectionResult.SERVICE_MISSING:
					case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					case ConnectionResult.SERVICE_DISABLED:
						// Shown on the main thread, as this one has no looper.
						EngineController.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								GoogleApiAvailability.getInstance().getErrorDialog(EngineController.getInstance().getGameActivity(), connectionResult.getErrorCode(), REQUEST_CODE_SIGN_IN).show();
							}
						});
						return;
					// Any code not listed is ignored, with nothing reported.
					default:
						return;
					}
					// Success or code 14 continue with fetching a token for the first Google account
					AccountManager accountManager = AccountManager.get(EngineController.getInstance()
							.getGameActivity());
					Account[] accounts = accountManager
							.getAccountsByType("com.google");
					mAccount = accounts[0];
					new GetAuthToken().execute(new String[] { mAccount.name });
				}
			}
		}).start();
	}

	/**
	 * Prefers the stored login callback; without one, the failure is posted as a UserLoginEvent
	 * with code 2.
	 */
	private void notifyLoginFailed() {
		if (loginCallBack != null) {
			loginCallBack.onLoginFailed();
		} else {
			EngineController.getInstance().eventBus.post(new UserLoginEvent(2, null));
		}
	}
	
	/**
	 * Posts a UserUpgradeEvent with code 2 and does not call bindCallBack.
	 */
	private void notifyBindFailed(){
		EngineController.getInstance().eventBus.post(new UserUpgradeEvent(2, null));
	}

	/** A token that can't be had ends the login or bind flow with a failure. */
	private void notifyTokenFailed() {
		EngineController.getInstance().dismissLoading();
		if ("bind".equals(isBind)) {
			notifyBindFailed();
		} else {
			notifyLoginFailed();
		}
	}

	@Override
	public int getIconResource() {
		return R.drawable.syvimex_gg_icon;
	}

	@Override
	public void requestGetFriendList() {
	}

	@Override
	public void requestLogout() {
		// Signs out and disconnects only a connected client; otherwise nothing happens. Because
		// firstLogin stays false, the next successful connect makes onConnected fetch a token.
		if(mGoogleApiClient.isConnected()){
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void requestShare(ShareManager.ShareRequest request) {
	}

	@Override
	public void requestInvite(InviteManager.InviteRequest request) {
	}

	@Override
	public void requestBind(ThirdPlatform.BindCallback callback, String isBind) {
		// Unlike requestLogin, this does not reset failedCount, and the token goes to the bind
		// request only when isBind is "bind".
		this.bindCallBack = callback;
		this.isBind = isBind;
		SyvimexLog.debug(TAG,"requestBind");
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(EngineController.getInstance().getContext()) != ConnectionResult.SUCCESS) {
			notifyBindFailed();
			EngineController.getInstance().showToast(SyvimexString.not_suport_googleplay);
		} else {
			if (!mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			} else {
				Log.i("", "onConnected");
				AccountManager accountManager = AccountManager.get(EngineController.getInstance().getGameActivity());
				Account[] accounts = accountManager.getAccountsByType("com.google");
				mAccount = accounts[0];
				new GetAuthToken().execute(new String[] { mAccount.name });
			}
		}
	}
	
	/**
	 * Sends the token to LoginTask with the type googlegame and the mode login; the overrides
	 * below receive the outcome.
	 */
	private void requestGoogleGameLogin(final String token) {
		new LoginTask("googlegame", token, null, "login") {
			@Override
			protected void onLoginSuccess(String userId, String userName,
					String userToken, String email, String picture) {
				// GoogleApiClient.connect does nothing when the client is already connected or
				// connecting.
				mGoogleApiClient.connect();
				failedCount = 0;
				EngineController.getInstance().notifyLoginSuccess(userId, userName, userToken, email, picture, "googlegame", null);
				if (loginCallBack != null)
					loginCallBack.onLoginSuccess();
				EngineController.getInstance().dismissLoading();
			}

			@Override
			protected void onLoginFailed(int code, String msg) {
				SyvimexLog.error("GoogleGame TPLogin Failed.");
				EngineController.getInstance().dismissLoading();
				// Falls back to casting the engine context when no game activity is registered.
				Activity activity = EngineController.getInstance().activities.getGame();
				if (activity == null) {
					activity = (Activity) EngineController.getInstance().getContext();
				}
				// Retries with the same token on code -28001. Example: the first three such
				// failures retry, raising failedCount to 1, 2 and 3, and report nothing yet. At 3,
				// the branch below runs on the next -28001 until a success or a new login resets
				// the count. notifyLoginFailed fires on every failure that started no retry.
				if (failedCount < 3 && code == -28001) {
					requestGoogleGameLogin(token);
					failedCount++;
					return;
				}
				if (failedCount == 3 && code == -28001) {
					EngineController.getInstance().activities.setCurrent(activity);
				}
				notifyLoginFailed();
				EngineController.getInstance().showToast(msg);
			}

			@Override
			protected void onSwitchBind(String bindName) {
			}
		}.connect();
	}
	
	private void requestGoogleGameBind(final String token) {
		// Passes isBind as the mode, which is "bind" whenever GetAuthToken chose this path.
		new LoginTask("googlegame", token, null, this.isBind) {
			@Override
			protected void onLoginSuccess(String userId, String userName,
					String userToken, String email, String picture) {
				failedCount = 0;
				mGoogleApiClient.connect();
				EngineController.getInstance().notifyBindSuccess(userId, userName, userToken, email, picture, "googlegame",
						null);
				bindCallBack.onBindSuccess();
				EngineController.getInstance().dismissLoading();
			}

			@Override
			protected void onLoginFailed(int code, String msg) {
				SyvimexLog.info("GoogleGame TPLogin Failed.");
				// Reports the failure through both the event bus and bindCallBack, and unlike
				// login never retries.
				EngineController.getInstance().eventBus.post(new UserUpgradeEvent(2, null));
				EngineController.getInstance().dismissLoading();
				bindCallBack.onBindFailed();
				EngineController.getInstance().showToast(msg);
			}

			@Override
			protected void onSwitchBind(String bindName) {
				// Passes the server's request to switch the binding on to the caller, with the
				// bound name.
				bindCallBack.onSwitchBind(bindName);
			}
		}.connect();
	}
	
	@Override
	public boolean isSupportGoogle() {
		// Uses the same check that guards requestLogin and requestBind, and logs the status code
		// in either case.
		int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(EngineController.getInstance().getContext());
		final boolean isSupported;
		if (isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
			isSupported = false;
			SyvimexLog.debug("Devices not support Google Plus , Guest Login : " + isGooglePlayServicesAvailable);
		} else {
			isSupported =  true;
			SyvimexLog.debug("GoogleGame", "GooglePlayServices is Available : " + isGooglePlayServicesAvailable);
		}
		return isSupported;
	}

}
