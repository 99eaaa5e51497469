/*
 * Connects to the Google Play in-app billing service (API version 3) through the application
 * context, and uses it to price products, launch purchases and settle them with the game server. A
 * payment flows from doPay, to a server-side order, to requestGooglePay on the main thread, to the
 * purchase activity, and back through an ActivityResultEvent to notifyActivityResult, then
 * verifyPurchase and finally consumePurchase. The shared fields billingService and available are
 * set when the service connects and cleared on PlatformReleaseEvent. purchaseInProgress keeps a
 * second purchase from being launched while one is pending. Purchases still owned from earlier
 * sessions are re-verified on a worker thread when the service connects and before each new order.
 */
package com.syvimex.engine.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.syvimex.engine.controller.EngineController;
import com.syvimex.engine.manager.AbstractPaymentManager;
import com.syvimex.event.Handle;
import com.syvimex.event.PlatformReleaseEvent;
import com.syvimex.event.exevent.ActivityResultEvent;
import com.syvimex.event.handler.EventHandler;
import com.syvimex.manager.PaymentManager;
import com.syvimex.manager.TrackManager;
import com.syvimex.network.CreateOrderTask;
import com.syvimex.network.UpdateOrderTask;
import com.syvimex.ui.origin.TouristLoginStage;
import com.syvimex.utils.SyvimexLog;
import com.syvimex.utils.SyvimexString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentManagerImpl extends AbstractPaymentManager {

	/**
	 * Passed to CreateOrderTask as the platform of the order and recorded as paymentType in the
	 * CREATE_ORDER tracking event.
	 */
	protected static final String GOOGLE_PLATFORM_NAME = "google";

	private Context applicationContext;
	private ServiceConnection serviceConnection;
	private IInAppBillingService billingService;

	/**
	 * Set only after the purchase intent has been launched, and cleared by every activity result
	 * and by platform release; while true, requestGooglePay rejects new purchases.
	 */
	private boolean purchaseInProgress;
	/**
	 * Becomes true in onServiceConnected; doPay takes the order path only when this is set.
	 */
	private boolean available;

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Request code for startIntentSenderForResult; notifyActivityResult handles only results
	 * carrying this code.
	 */
	private static final int PURCHASE_RESULT_CODE = 777;

	
	/**
	 * Sent with every billing call and also given to UpdateOrderTask as its version argument.
	 */
	private static final int API_VERSION = 3;

	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String ITEM_TYPE_INAPP = "inapp";

	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final String GETPRICESUCCESS_STR = "Get Price Successful";
	private static final String GETPRICEFAILD_STR = "Get Price Failed";

	/**
	 * Kept by doPay so that init(true) can replay the same request after rebinding.
	 */
	private PaymentManager.PaymentRequest request;
	/**
	 * True after the service connects, false on disconnect or when the device has no billing
	 * service; this is what getIsPay reports.
	 */
	private boolean isPay = false;

	/**
	 * Overwritten on each price query and then serialized into the returned JSON.
	 */
	private ArrayList<String> priceInfo;
	private String errorCode, errorMessage;

	/**
	 * Retries beyond this number switch the server update request to GET.
	 */
	private static final int UPDATEORDER_RETRY_COUNT = 5;

	/**
	 * Binds to the service right away; false means no payment is replayed on connect.
	 */
	public GooglePaymentManagerImpl() {
		init(false);
	}

	/**
	 * Returns a list holding one JSON string, e.g. {"error_code":"0","error_message":"Get Price
	 * Successful","price_info":...} on success. Every failure sets error_code "1". A null value in
	 * org.json put removes the key, so price_info is then absent.
	 */
	@Override
	public ArrayList<String> getPriceByProductId(ArrayList<String> productIds) {
		SyvimexLog.debug("", "获取价格" + productIds);
		ArrayList<String> returnInfo = new ArrayList<String>();
		
		ArrayList<String> skuList = new ArrayList<String>();
		JSONObject availValues = new JSONObject();
		for (int i = 0; i < productIds.size(); i++) {
			skuList.add(productIds.get(i));
		}

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			if (billingService != null) {
				Bundle skuDetails = billingService.getSkuDetails(API_VERSION,
						EngineController.getInstance().getContext()
								.getApplicationContext().getPackageName(),
						ITEM_TYPE_INAPP, querySkus);
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				// A missing or empty DETAILS_LIST fails the same way as an unbound service or a
				// RemoteException.
				if (responseList == null || responseList.size() == 0) {
					errorCode = String.valueOf(1);
					errorMessage = GETPRICEFAILD_STR;
					priceInfo = null;
				} else {
					priceInfo = responseList;
					errorCode = String.valueOf(0);
					errorMessage = GETPRICESUCCESS_STR;
				}
			} else {
				errorCode = String.valueOf(1);
				errorMessage = GETPRICEFAILD_STR;
				priceInfo = null;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			errorCode = String.valueOf(1);
			errorMessage = GETPRICEFAILD_STR;
			priceInfo = null;
		}

		try {
			availValues.put("error_code", errorCode);
			availValues.put("error_message", errorMessage);
			availValues.put("price_info", priceInfo);
			// If a JSONException is thrown before this add, the caller receives an empty list
			// instead of one entry.
			returnInfo.add(0, availValues.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnInfo;
	}

	@Override
	public boolean getIsPay() {
		return isPay;
	}

	/**
	 * Stores the request, then asks the game server to create an order when the service is
	 * connected. Leftover purchases are checked in parallel on a worker thread.
	 */
	@Override
	protected void doPay(PaymentManager.PaymentRequest request) {
		this.request = request;

		if (available) {

			checkUnconsumePurchases();

			CreateOrderTask createOrderTask = new CreateOrderTask(GOOGLE_PLATFORM_NAME, request) {

				@Override
				protected void onCreateOrderSuccess(final String orderId,
						JSONObject extras) {

					// The purchase launch is posted to the main looper because requestGooglePay
					// starts an activity from the order task's callback.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							requestGooglePay(request, orderId);
						}
					});

					EngineController.getInstance().trackManager
							.trackEvent(new TrackManager.Event(
									"CREATE_ORDER")
									.put( "orderId",
											orderId)
									.put( "amount",
											request.getAmount() + "")
									.put( "productId",
											request.getProductId())
									.put( "currency",
											request.getCurrency())
									.put( "gameCoinAmount",
													request.getGameCoinAmount()
															+ "")
									.put( "paymentType",
											GOOGLE_PLATFORM_NAME));

				}

				@Override
				protected void onCreateOrderFailed(int lastAction, String detail) {

					switch (lastAction) {
					// user token could not be obtained
					case -16:
						notifyUserTokenUnavailable();
						break;

					// Every other failure code is reported as a payment failure with no message.
					default:
						notifyPayFailed(null);
						break;
					}

				}

			};

			createOrderTask.connect();


		} else {
			// Reached when the service never connected or was released. The user sees a toast and
			// the request fails at once.
			EngineController.getInstance().showToast(
					SyvimexString.not_suport_googleplay);
			isPay = false;
			notifyPayFailed("Your device can't support Google Play.");
		}
	}
	
	/**
	 * Binds a new ServiceConnection and registers another handler on the event bus on each call.
	 * With isToPay true, the stored request is replayed once the service connects;
	 * requestGooglePay uses this after a RemoteException.
	 */
	public void init(final Boolean isToPay) {

		applicationContext = EngineController.getInstance().getContext().getApplicationContext();

		//初始化Google Play
		try {

			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					isPay = false;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					billingService = IInAppBillingService.Stub
							.asInterface(service);
					available = true;

					// Leftover purchases are settled before any replayed payment can start a new
					// one.
					checkUnconsumePurchases();

					isPay = true;

					if(isToPay){
						doPay(request);
					}
				}
			};

			// The intent names the Play Store package because Android rejects binding with an
			// implicit service intent from API 21 on.
			Intent intent = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			applicationContext.bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);


		} catch (Exception e) {
			SyvimexLog.warn("Init GooglePlay throws Exception : ");
			SyvimexLog.error(e);
		}

		EngineController.getInstance().eventBus.register(new EventHandler() {
			
			@Handle(ActivityResultEvent.class)
			private void onActivityResult(ActivityResultEvent event) {
				// Forwards every activity result; notifyActivityResult filters by request code.
				notifyActivityResult(event.getRequestCode(),
						event.getResultCode(), event.getData());
			}
			
			@Handle(PlatformReleaseEvent.class)
			private void onPlatformRelease(PlatformReleaseEvent event) {
				// After release, doPay reports the device as unsupported until init binds again.
				applicationContext.unbindService(serviceConnection);
				billingService = null;
				serviceConnection = null;
				available = false;
				purchaseInProgress = false;
			}
		});
		
	}

	
	/**
	 * Sends the purchase receipt and signature to the server to close the order. silent hides the
	 * progress dialog, and count is the retry number for this receipt.
	 */
	private void verifyPurchase(final String purchaseData,
			final String signature, boolean silent, final int count) {

		JSONObject purchaseJson = null;

		try {
			purchaseJson = new JSONObject(purchaseData);
		} catch (JSONException e) {
			SyvimexLog.warn("GooglePayManager",
					"verifyPurchase : failed to parse purchaseData json");
			SyvimexLog.error(e);
			return;
		}

		SyvimexLog.info("GooglePayManager", "verifyPurchase : purchaseJson="
				+ purchaseJson + " \r\nsignature=" + signature);

		// requestGooglePay passed the server order id as the developer payload, so it comes back
		// here inside the purchase JSON.
		final String orderId = purchaseJson.optString("developerPayload");
		final String purchaseToken = purchaseJson.optString("purchaseToken");

		Map<String, String> platformVerification = new HashMap<String, String>();

		platformVerification.put("platform_reciept", purchaseData);
		platformVerification.put("platform_signature", signature);

		if (TouristLoginStage.StringUtils.isNotEmpty(
				EngineController.getInstance().payTokenType)) {
			platformVerification.put("paytoken_type",
					EngineController.getInstance().payTokenType);
		}

		// Example: the first call uses count 0, so nextCount is 1; once count reaches 5, nextCount
		// is 6, which exceeds UPDATEORDER_RETRY_COUNT, so the request uses GET.
		final int nextCount = count + 1;

		UpdateOrderTask updateOrderTask = new UpdateOrderTask(orderId, API_VERSION,
				platformVerification) {

			@Override
			protected void onUpdateOrderSuccess() {

				SyvimexLog.info("onUpdateOrderSuccess", "orderId : "
						+ orderId);
				SyvimexLog.info("onUpdateOrderSuccess",
						"Consume this purchase.");

				// Consumption happens only after the server accepts the order. Until then the item
				// stays owned and __checkUnconsumePurchases picks it up again.
				consumePurchase(purchaseToken);

				EngineController.getInstance().trackManager
						.trackEvent(new TrackManager.Event(
								"VERIFIED_ORDER")
								.put( "orderId", orderId));

			}

			@Override
			protected void onUpdateOrderFailed(int lastAction,
					String detail) {

				SyvimexLog.info("onUpdateOrderFailed", "orderId : "
						+ orderId);

				// positive codes and -10 (network failure) are retried; other failures consume the purchase
				if (lastAction > 0
						|| lastAction == -10) {
					SyvimexLog.info( "GooglePayManager",
									"Server or network error , Try to update it one minute later.");

					// Retries silently after 60 seconds with nextCount; the count only changes the
					// request method.
					EngineController.getInstance().runOnMainThread(
							new Runnable() {
								@Override
								public void run() {
									verifyPurchase(purchaseData, signature,
											true, nextCount);
								}
							}, 60000L);
				} else {

					SyvimexLog.info( "GooglePayManager",
							"Sign error , Consume this purchase.");

					// Failures the server rejects consume the purchase, so it is not retried
					// again.
					consumePurchase(purchaseToken);

				}

			}
		};

		if (nextCount > UPDATEORDER_RETRY_COUNT) {
			updateOrderTask.setRequestMethod("GET");
		}
		updateOrderTask.enableProgressDialog((silent ? false : true));
		updateOrderTask.connect();


	}


	/**
	 * Does nothing when the service is unbound; a RemoteException is only logged, which leaves the
	 * item owned.
	 */
	private void consumePurchase(String purchaseToken) {

		try {
			if (billingService != null) {

				billingService.consumePurchase(API_VERSION, applicationContext
						.getPackageName(), purchaseToken);
			}
		} catch (RemoteException e) {
			SyvimexLog.warn("GooglePayManager",
					"consume this purchase throw exception , purchaseToken = "
							+ purchaseToken);
			SyvimexLog.error(e);
		}

	}

	
	/**
	 * Asks the service for owned in-app purchases, passing a null continuation token so the list
	 * starts from the beginning. Each purchase goes through verifyPurchase silently, with count 0.
	 */
	private void __checkUnconsumePurchases() {

		SyvimexLog.info("GooglePlayManager", "__checkUnconsumePurchases");

		Bundle ownedItems;

		try {

			if (billingService == null || applicationContext == null) {
				return;
			}
			ownedItems = billingService.getPurchases(API_VERSION,
					applicationContext.getPackageName(), ITEM_TYPE_INAPP, null);

			SyvimexLog.info("GooglePlayManager",
					"checkUnconsumePurchases ownedItems = " + ownedItems.toString());
			SyvimexLog.info("GooglePlayManager",
					"checkUnconsumePurchases ownedItems.get(RESPONSE_CODE) = " + ownedItems.get(RESPONSE_CODE));

			if (ownedItems == null || ownedItems.get(RESPONSE_CODE) == null) {
				return;
			}

			// The response code can arrive as Integer or Long, so it is read through Number.
			int response = ((Number) ownedItems.get(RESPONSE_CODE)).intValue();

			SyvimexLog.info("GooglePlayManager",
					"checkUnconsumePurchases response = " + response);

			if (response == BILLING_RESPONSE_RESULT_OK) {

				SyvimexLog.info("GooglePlayManager",
						"checkUnconsumePurchases RESPONSE_INAPP_ITEM_LIST = "
								+ ownedItems
										.containsKey(RESPONSE_INAPP_ITEM_LIST));
				SyvimexLog.info("GooglePlayManager",
						"checkUnconsumePurchases RESPONSE_INAPP_PURCHASE_DATA_LIST = "
								+ ownedItems
										.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST));
				SyvimexLog.info("GooglePlayManager",
						"checkUnconsumePurchases RESPONSE_INAPP_SIGNATURE_LIST = "
								+ ownedItems
										.containsKey(RESPONSE_INAPP_SIGNATURE_LIST));

				// All three lists must be present before anything is verified.
				if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
						|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
						|| !ownedItems
								.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
					return;
				}

				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

				SyvimexLog.info("GooglePlayManager", "purchaseDataList size = "
						+ purchaseDataList.size());
				SyvimexLog.info("GooglePlayManager", "signatureList size = "
						+ signatureList.size());

				// The data and signature lists are parallel: entry i of one belongs with entry i
				// of the other.
				for (int i = 0; i < purchaseDataList.size(); i++) {

					SyvimexLog.info(
							"GooglePlayManager",
							"checkUnconsumePurchases consume : "
									+ purchaseDataList.get(i));

					verifyPurchase(purchaseDataList.get(i),
							signatureList.get(i), true, 0);
				}
			}

		} catch (RemoteException e) {
			SyvimexLog.warn(
					"GooglePayManager",
					"checkUnconsumePurchases throws RemoteException : ");
			SyvimexLog.error(e);
		}

	}

	
	/**
	 * Runs the blocking getPurchases binder call on a new thread so that neither the caller nor
	 * the connection callback waits on it.
	 */
	private void checkUnconsumePurchases() {

		SyvimexLog.info( "GooglePlayManager",
				"checkUnconsumePurchases");
		new Thread(new Runnable() {
			@Override
			public void run() {
				__checkUnconsumePurchases();
			}
		}).start();

	}

	
	/**
	 * Gets a buy intent for the product and launches the Play purchase screen, tagged with the
	 * server order id. The outcome arrives later in notifyActivityResult.
	 */
	public void requestGooglePay(PaymentManager.PaymentRequest request, String orderId) {

		if (purchaseInProgress) {

			SyvimexLog.info(
					"Another Payment is in progress. Create payment failed.");
			notifyPayFailed("Another Payment is in progress. Create payment failed.");

			return;
		}

		SyvimexLog.debug(
				"GooglePayManager",
				"requestGooglePay--------------- : " + orderId);
		SyvimexLog.debug(
				"GooglePayManager",
				"request.getProductId() -------- : "
						+ request.getProductId());

		SyvimexLog.debug(
				"GooglePayManager",
				"applicationContext ------------ : " + applicationContext
						+ " & " + applicationContext + " & " + applicationContext + " & "
						+ applicationContext + " & " + applicationContext);
		try {

			// orderId goes in as the developer payload, so it returns in the purchase data and
			// links the receipt to the server order.
			Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION,
					
					EngineController.getInstance().getContext()
							.getApplicationContext().getPackageName(),
					request.getProductId(), ITEM_TYPE_INAPP, orderId);
			
			Object responseObject = buyIntentBundle.get(RESPONSE_CODE);

			if (responseObject instanceof Integer
					|| responseObject instanceof Long) {

				// The value -999 is only an initial value; one of the two casts below always
				// replaces it, because the enclosing check admits only Integer or Long.
				long responseCode = -999L;
				if (responseObject instanceof Integer)
					responseCode = (Integer) responseObject;
				if (responseObject instanceof Long)
					responseCode = (Long) responseObject;

				if (responseCode != BILLING_RESPONSE_RESULT_OK) {

					SyvimexLog.warn("GooglePayManager",
							"requestGooglePay returns error code : "
									+ responseCode);
					notifyPayFailed("requestGooglePay returns error code : "
							+ responseCode);

				} else {

					PendingIntent buyIntent = buyIntentBundle
							.getParcelable("BUY_INTENT");

					// The result comes back as an ActivityResultEvent with request code 777.
					getActivityContext().startIntentSenderForResult(
							buyIntent.getIntentSender(), PURCHASE_RESULT_CODE,
							new Intent(), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0));

					// Set only after the launch succeeds, so a failed launch does not block later
					// purchases.
					purchaseInProgress = true;

				}

			} else {

				SyvimexLog.warn("GooglePayManager",
						"requestGooglePay return unknown code.");

				SyvimexLog.warn("GooglePayManager", "class : "
						+ responseObject.getClass().getName());

				notifyPayFailed("requestGooglePay return unknown code."
						+ "class : " + responseObject.getClass().getName());
			}
		} catch (RemoteException e) {
			SyvimexLog.warn("GooglePayManager",
					"requestGooglePay throws RemoteException : ");
			// Instead of failing, rebinds and replays this.request (stored by doPay) once the
			// service reconnects.
			init(true);
		} catch (Exception e) {
			SyvimexLog.warn("GooglePayManager",
					"requestGooglePay throws Exception : ");
			notifyPayFailed("requestGooglePay throws Exception");
		}

	}

	
	/**
	 * Turns the purchase activity's result into a success, cancel or failure notification, and
	 * starts server verification on success.
	 */
	public void notifyActivityResult(int requestCode, int responseCode,
			Intent data) {

		SyvimexLog.debug( "", "requestCode : " + requestCode);
		SyvimexLog.debug( "", "responseCode : " + responseCode);
		
		// Cleared before the request code is checked, so any activity result ends the pending
		// purchase.
		purchaseInProgress = false;

		if (requestCode == PURCHASE_RESULT_CODE) {
			if (responseCode == Activity.RESULT_OK) {
				if (data == null) {
					SyvimexLog.warn( "GooglePayManager",
							"onActivityResult returns null Intent.");
					notifyPayFailed("onActivityResult returns null Intent.");
				} else {

					Object response = data.getExtras().get(RESPONSE_CODE);

					JSONObject purchaseInfoJson = null;
					String signature = null;

					try {
						purchaseInfoJson = new JSONObject(
								(String) data.getExtras().get(
										INAPP_PURCHASE_DATA));
						signature = (String) data.getExtras().get(
								INAPP_DATA_SIGNATURE);

						SyvimexLog.info("notifyActivityResult : purchaseInfoJson=" + purchaseInfoJson.toString());
						SyvimexLog.info("notifyActivityResult : signature=" + signature);

					} catch (JSONException e) {

						SyvimexLog.warn(
								"GooglePayManager",
								"notifyActivityResult parse json failed.");
						SyvimexLog.error(e);
						notifyPayFailed("notifyActivityResult parse json failed.");

						return;
					}

					// Only an Integer response code is accepted here, unlike the Integer or Long
					// check in requestGooglePay.
					if (response instanceof Integer) {

						if (((Integer) response) == BILLING_RESPONSE_RESULT_OK) {

							// Verification runs with a visible progress dialog and count 0.
							// Success is reported right away, without waiting for the server to
							// confirm the order.
							verifyPurchase(
									(String) data.getExtras().get(
											INAPP_PURCHASE_DATA), signature,
									false, 0);

							String orderId = purchaseInfoJson
									.optString("developerPayload");
							String productId = purchaseInfoJson
									.optString("productId");

							notifyPaySuccess(orderId, productId);

							EngineController.getInstance().trackManager
									.trackEvent(new TrackManager.Event(
											"FINISH_ORDER").
											put( "orderId",
													orderId).
											put( "productId",
													productId));

						} else if (((Integer) response) == BILLING_RESPONSE_RESULT_USER_CANCELED) {

							notifyCancelPay();

						} else {

							SyvimexLog.warn("GooglePayManager",
									"GoogleService returns "
											+ (Integer) response);
							notifyPayFailed("GoogleService returns "
									+ (Integer) response);

						}

					} else {

						SyvimexLog.warn(
								"GooglePayManager",
								"onActivityResult returns unknown result.");
						notifyPayFailed("onActivityResult returns unknown result.");

					}
				}
			} else if (responseCode == Activity.RESULT_CANCELED) {
				notifyCancelPay();
			} else {

				// Any result code other than OK or CANCELED is also treated as a cancellation, not
				// a failure.
				SyvimexLog.warn("GooglePayManager",
						"onActivityResult response Code : " + responseCode);
				notifyCancelPay();

			}
		}

	}

}
