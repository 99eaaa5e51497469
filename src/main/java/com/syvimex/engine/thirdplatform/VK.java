/*
 * Connects the engine to the VK SDK for login, account binding and wall-post sharing. The
 * constructor registers an event handler that passes activity results, start events and release
 * events to VKUIHelper, then initializes the SDK with the configured app id and a listener. Login,
 * bind and share requests start VK authorization and set state (1 for login or bind, 2 for share),
 * and the listener reads that state when a new token arrives to either verify the token with the
 * server through LoginTask or post to the user's wall. The fields carry callbacks, mode, share
 * data and the token between the request methods and these asynchronous callbacks, and outcomes go
 * out as event bus events and callback calls.
 */
package com.syvimex.engine.thirdplatform;

import android.app.Activity;
import android.content.Context;

import com.syvimex.R;
import com.syvimex.engine.controller.EngineController;
import com.syvimex.event.Handle;
import com.syvimex.event.PlatformReleaseEvent;
import com.syvimex.event.ShareEvent;
import com.syvimex.event.UserLoginEvent;
import com.syvimex.event.UserUpgradeEvent;
import com.syvimex.event.exevent.ActivityResultEvent;
import com.syvimex.event.exevent.ActivityStartEvent;
import com.syvimex.event.handler.EventHandler;
import com.syvimex.manager.InviteManager;
import com.syvimex.manager.ShareManager;
import com.syvimex.network.LoginTask;
import com.syvimex.ui.origin.TouristLoginStage;
import com.syvimex.utils.SyvimexLog;
import com.syvimex.utils.SyvimexString;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This plug-in will request connect to the VK service.
 */
public final class VK extends BaseThirdPlatform{
	/**
	 * Stored by requestLogin; told of cancel, success and failure when isBind is not "bind".
	 */
	private ThirdPlatform.LoginCallback callBack;
	/**
	 * Stored by requestBind; told of cancel, failure, success and account switches during a bind.
	 */
	private ThirdPlatform.BindCallback bindCallBack;
	/**
	 * Set to "login" by requestLogin and requestShare, or to the caller's type by requestBind; the
	 * cancel and failure paths test it against "bind", the success path against "login".
	 */
	private String isBind;
	/**
	 * Read by the token listener when state is 2, so it must be stored before authorization
	 * completes.
	 */
	private ShareManager.ShareRequest shareRequest;
	private InviteManager.InviteRequest inviteRequest;
	/**
	 * Taken from the "appId" config entry and passed to VKSdk.initialize.
	 */
	private String vkAppId;

	//状态，用来区分是登录还是分享
	//0:初始状态 1:登录 2:分享
	private int state=0;
	
	
	/**
	 * Filled with vkToken on every new token, whatever the state; requestShare posts straight away
	 * only when both are non-empty, and logging out does not clear them.
	 */
	private String vkUserId;
	private String vkToken;

	//重试连接服务器的次数
	private int failedCount=0;
	//首次登录标记
	private Boolean first_login = false;
	
	/**
	 * Requested on every authorize call, for login, bind and share alike.
	 */
	private static final String[] VK_SCOPE_ARR = {"offline","wall","friends"};
	




	@Override
	public final void requestLogout() {
		// Ends the VK SDK session only; the cached vkToken and vkUserId stay set.
		VKSdk.logout();
	}
	
	//获取当前活动，用于显示VK授权界面
	public static Activity getActiveActivity(){
		// Tries the current activity, then the game activity, then the engine context if it is an
		// Activity; returns null when none of these is available.
		Activity activity = EngineController.getInstance().activities.getCurrent();
		if(activity == null){
			activity = EngineController.getInstance().activities.getGame();
		}
		if(activity == null){
			Context context = EngineController.getInstance().getContext();
			if(context instanceof Activity){
				activity = (Activity)context;
			}
		}
		return activity;
	}

	public VK(Map<String, String> config) {
		super(config);
		//返回的事件信息
		EngineController.getInstance().eventBus.register(new EventHandler() {

			@Handle(ActivityResultEvent.class)
			private void onActivityResult(ActivityResultEvent event){
				SyvimexLog.debug("VK","event.getRequestCode() = " + event.getRequestCode());
				SyvimexLog.debug("VK","event.getResultCode() = " + event.getResultCode());
				SyvimexLog.debug("VK","event.getData() = " + event.getData());
				// VKUIHelper must see the result so the SDK can complete authorization and call
				// loginVKListener.
				VKUIHelper.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
				// Every result goes to VKUIHelper first. A cancel of the VK authorization screen
				// counts as the user cancelling login or bind.
				if(event.getRequestCode() == VKSdk.VK_AUTH_REQUEST_CODE && event.getResultCode()== Activity.RESULT_CANCELED){

					//关闭当前活动
					Activity  activity  = EngineController.getInstance().activities.getCurrent();
					// Closes whatever activity is current after the VK screen was cancelled.
					if(activity != null){
						activity.finish();
					}
					//通知取消
					if ("bind".equals(isBind)) {
						// Code 1 marks a cancel; the failure path posts the same event types with
						// code 2.
						EngineController.getInstance().eventBus.post(new UserUpgradeEvent(1, null));

						if (bindCallBack != null) {
							bindCallBack.onUserCancel();
						}

					} else {
						EngineController.getInstance().eventBus.post(new UserLoginEvent(1, null));

						if (callBack != null) {
							callBack.onUserCancel();
						}
					}
					// Hides the loading indicator shown by requestLogin or requestBind.
					EngineController.getInstance().dismissLoading();
				}
			}
			

			@Handle(ActivityStartEvent.class)
			private void onResumeEvent(ActivityStartEvent event){
				// Keeps VKUIHelper pointed at the activity now in front, found through
				// getActiveActivity.
				VKUIHelper.onResume(getActiveActivity());
			}
			
			
			@Handle(PlatformReleaseEvent.class)
			private void onActivityDestroyEvent(PlatformReleaseEvent event){
				VKUIHelper.onDestroy(getActiveActivity());
			}
		});
		
		//VK环境 创建
		VKUIHelper.onCreate(getActiveActivity());
		// loginVKListener is a field initializer, so it is already set when the constructor body
		// reaches initialize.
		vkAppId = config.get("appId");
		VKSdk.initialize(loginVKListener, vkAppId);
	}
	
	@Override
	public final String getName() {
		return "VK";
	}

	@Override
	public final int getIconResource() {
		return R.drawable.syvimex_vk_icon;
	}

	//登录VK后返回的值
	private VKSdkListener loginVKListener = new VKSdkListener() {
		@Override
		public void onTokenExpired(VKAccessToken res) {
			SyvimexLog.info("onTokenExpired");
			// An expired token ends the SDK session; no event is posted here.
			requestLogout();
		}
		
		@Override
		public void onCaptchaError(VKError res) {
			SyvimexLog.info("onCaptchaError");
			// Captcha and access-denied errors only reach tracking; no login or share event is
			// posted for them.
			EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("VK_login",res.errorMessage);
		}
		
		@Override
		public void onAccessDenied(VKError res) {
			SyvimexLog.info("onAccessDenied");
			EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("VK_login",res.errorMessage);
		}
		//拿到access_token后按state登录或分享
		@Override
		public void onReceiveNewToken(VKAccessToken token) {
			vkToken = token.accessToken;
			vkUserId = token.userId;
			// State 1 comes from requestLogin or requestBind, state 2 from
			// requestAuthorizeAndShare.
			if(state == 1){
				Map<String, String> userProfile = new HashMap<String, String>();
				userProfile.put("tp_uid", token.userId);
				if ("bind".equals(isBind)) {
					// For a bind the SDK session is ended, but the token was already copied into
					// vkToken for the server check.
					requestLogout();
				}
				requestVKLogin(vkToken, isBind,first_login);
				
			
			}else if(state == 2){
				
				ArrayList<String> attachments = new ArrayList<String>();
                attachments.add(shareRequest.getPictureLink());
                // Joins caption, description and target link with newlines; a caption "Hi",
                // description "Play" and link "x" give "Hi\nPlay\nx".
                String	msg = shareRequest.getCaption() + "\n" + shareRequest.getDescription() + "\n" + shareRequest.getTargetLink();
                VKRequest post = VKApi.wall().post(VKParameters.from("owner_id", vkUserId, "message",msg, "attachments", attachments));
                //出错时最多发起的请求次数
                post.attempts = 10;
                EngineController.getInstance().showLoading(SyvimexString.network_loading_loading);
                // Each callback hides the loading indicator; attemptFailed posts a failure
                // ShareEvent every time it is called.
                post.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                    	EngineController.getInstance().dismissLoading();
						EngineController.getInstance().eventBus.post(new ShareEvent(0, response.json.toString()));
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                    	EngineController.getInstance().dismissLoading();
						SyvimexLog.info("VK requestAuthorizeAndShare attemptFailed : " + attemptNumber
								+ "/" + totalAttempts);
						EngineController.getInstance().eventBus.post(new ShareEvent(1,null));
                    }

                    @Override
                    public void onError(VKError error) {
						SyvimexLog.info("VK requestAuthorizeAndShare onError : "
								+ error.errorCode);
						SyvimexLog.info("VK requestAuthorizeAndShare onError : "
								+ error.errorMessage);
						SyvimexLog.info("VK requestAuthorizeAndShare onError : "
								+ error.errorReason);
						EngineController.getInstance().dismissLoading();
						EngineController.getInstance().eventBus.post(new ShareEvent(1,null));
						EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("VK_share",error.errorMessage);

                    }

					@Override
					public void onProgress(
							VKRequest.VKProgressType progressType,
							long bytesLoaded, long bytesTotal) {
						// Any progress report hides the loading indicator shown above.
						EngineController.getInstance().dismissLoading();
					}
				});                
			}
		}
		
		
		//服务器验证返回信息
		private void requestVKLogin(String token, final String bind, final Boolean first_login_state){
			// Sends vkToken and the bind mode to the server; connect() starts the request and one
			// of the callbacks below reports the outcome.
			new LoginTask("vk",vkToken,null,bind) {

				@Override
				protected void onLoginSuccess(String userId, String userName, String userToken, String email, String picture) {
					// Only the exact mode "login" counts as a login here; any other mode is
					// reported as a bind success.
					if("login".equals(bind)){
						EngineController.getInstance().notifyLoginSuccess(userId, userName, userToken, email, picture, "vk",null);
						if(callBack != null){
							callBack.onLoginSuccess();
						}
					}else{
						EngineController.getInstance().notifyBindSuccess(userId, userName, userToken, email, picture, "vk",null);
						if(bindCallBack != null){
							bindCallBack.onBindSuccess();
						}
					}
					EngineController.getInstance().dismissLoading();

				}

				@Override
				protected void onLoginFailed(int code, String msg) {
					EngineController.getInstance().dismissLoading();
					// Uses the game activity, or the engine context cast to Activity, as the
					// activity to make current once retries run out.
					Activity activity =EngineController.getInstance().activities.getGame();
					if(activity == null){
						activity = (Activity)(EngineController.getInstance().getContext());
					}
					// Retries only on code -28001. With failedCount at 0, 1 and 2, three retries
					// start and report nothing yet. After the third, failedCount is 3 and the next
					// -28001 failure reaches the branch below.
					if(failedCount < 3 && code  == (-28001)){
						// The retry reuses the same mode and flag; failedCount rises after the new
						// task starts, and requestLogin or requestBind reset it to 0.
						requestVKLogin(vkToken,bind,first_login_state);
						failedCount++;
						return;
					}
					if(failedCount == 3 && code  == -28001){
						// Makes the game activity current again after the retries run out.
						EngineController.getInstance().activities.setCurrent(activity);
					}
					
					// The failure event and callback below run on every failure that started no
					// retry.
					EngineController.getInstance().showToast(msg);
					if("bind".equals(bind)){
						EngineController.getInstance().eventBus.post(new UserUpgradeEvent(2, null));
						
						if(bindCallBack != null){
							bindCallBack.onBindFailed();
						}
					}else{
						EngineController.getInstance().eventBus.post(new UserLoginEvent(2, null));
						
						if(callBack != null){
							callBack.onLoginFailed();
						}
					}
				}

				@Override
				protected void onSwitchBind(String bindName) {
					// Passes the switch target's name from the server to the bind callback.
					bindCallBack.onSwitchBind(bindName);
				}
			}.connect();
		}


	};

	@Override
	public final void requestLogin(ThirdPlatform.LoginCallback callBack) {
		// Mode "login" sends the server result to notifyLoginSuccess and callBack.
		this.callBack = callBack;
		this.isBind = "login";
		// Each new login gets its own three retries for code -28001.
		failedCount = 0;
		// Ending any earlier session first means authorize goes through VK authorization and
		// delivers a token to onReceiveNewToken.
		VKSdk.logout();
		VKSdk.authorize(VK_SCOPE_ARR);
		state = 1;
        EngineController.getInstance().showLoading(SyvimexString.network_loading_login);
	}

	@Override
	public final void requestShare(final ShareManager.ShareRequest shareRequest) {
		// A cancel during share authorization is therefore reported as a login cancel through
		// UserLoginEvent and callBack.
		isBind = "login";   
		this.shareRequest = shareRequest;
		//判断是否有access_token
		if(TouristLoginStage.StringUtils.isNotEmpty(vkToken) && TouristLoginStage.StringUtils.isNotEmpty(vkUserId)){
			
			// With a cached token and user id the post is made at once, without new authorization.
			ArrayList<String> attachments = new ArrayList<String>();
            attachments.add(shareRequest.getPictureLink());
            String msg = shareRequest.getCaption() + "\n" + shareRequest.getDescription() + "\n" + shareRequest.getTargetLink();
            VKRequest post = VKApi.wall().post(VKParameters.from("owner_id", vkUserId, "message", msg, "attachments", attachments));
            //出错时最多发起的请求次数
            post.attempts = 10;
            EngineController.getInstance().showLoading(SyvimexString.network_loading_loading);
            post.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                	EngineController.getInstance().dismissLoading();
					EngineController.getInstance().eventBus.post(new ShareEvent(0, response.json.toString()));
                }

                @Override
                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
					SyvimexLog.info("VK requestShare attemptFailed : " + attemptNumber
							+ "/" + totalAttempts);
					EngineController.getInstance().dismissLoading();
					//分享失败
					EngineController.getInstance().eventBus.post(new ShareEvent(1,null));
                }

                @Override
                public void onError(VKError error) {
					EngineController.getInstance().dismissLoading();
					SyvimexLog.info("VK requestShare onError : " + error.errorCode);
					SyvimexLog.info("VK requestShare onError : " + error.errorMessage);
					SyvimexLog.info("VK requestShare onError : " + error.errorReason);
					SyvimexLog.info("Try authorize and share again.");
                	// A failed post falls back to authorizing again; the new token then drives the
                	// post through the listener with state 2.
                	requestAuthorizeAndShare(shareRequest);
					EngineController.getInstance().trackManager.notifyThirdplatformErroeInfo("VK_share",error.errorMessage);
                }

				@Override
				public void onProgress(
						VKRequest.VKProgressType progressType,
						long bytesLoaded, long bytesTotal) {
					EngineController.getInstance().dismissLoading();
				}
			});
            
		}else{
			// Without a cached token or user id, authorization must come first.
			requestAuthorizeAndShare(shareRequest);
		}
	}
	
	
	
	//请求授权和分享
	protected final void requestAuthorizeAndShare(final ShareManager.ShareRequest shareRequest) {
		// Shows no loading indicator; the listener shows one when it starts the post.
		VKSdk.authorize(VK_SCOPE_ARR);
		state = 2;
		this.shareRequest = shareRequest;
	}

	@Override
	public final void requestInvite(InviteManager.InviteRequest inviteRequest) {
	}

	@Override
	public final void requestBind(ThirdPlatform.BindCallback bindCallback, String type) {
		// Same as requestLogin except that the bind callback and the caller's type are stored, so
		// results go to notifyBindSuccess and bindCallBack.
		this.bindCallBack = bindCallback;
		this.isBind = type;
		failedCount = 0;
		VKSdk.logout();
        VKSdk.authorize(VK_SCOPE_ARR);
		state = 1;
        EngineController.getInstance().showLoading(SyvimexString.network_loading_login);
	}

	@Override
	public final void requestGetFriendList() {
		// Does nothing for this platform.
		return;
	}

	@Override
	public final boolean isSupportGoogle() {
		// Reports that this platform does not support Google.
		return false;
	}
	
}
