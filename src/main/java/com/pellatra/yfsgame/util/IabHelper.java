/*
 * Binds to the Play billing service in startSetup. Once isBillingSupported answers 0, callers can
 * query owned purchases, launch a buy flow and consume purchases through the bound
 * IInAppBillingService. flagStartAsync and flagEndAsync bracket each operation with the shared
 * mAsyncInProgress flag, so starting a second operation before the first ends throws
 * IabAsyncInProgressException. A purchase stays open across the activity round trip until
 * handleActivityResult ends it. Purchase data counts only when verifyPurchase checks its RSA
 * signature against the constructor's public key. disposeWhenFinished defers unbinding to the next
 * flagEndAsync, after which query and consume results are not passed to their listeners.
 */
package com.pellatra.yfsgame.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;

// Google Play's in-app billing, API 3. One async operation at a time; listeners are called on the main looper.
public class IabHelper {
	/**
	 * Codes 0 to 3 are the billing service's own answers; the negative codes below are this
	 * helper's, for failures it detects itself.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }

	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }

	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public static class IabAsyncInProgressException extends Exception { }

	final Context mContext;
	final String mSignatureBase64;
	/**
	 * queryInventoryAsync and consumeAsync post their service calls here, so the work runs later
	 * on the main thread rather than on the caller's stack.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog;
	/**
	 * Set only when the service reports billing supported; flagStartAsync refuses every operation
	 * until then, and disposal clears it again.
	 */
	boolean mSetupDone;
	boolean mDisposed;
	/**
	 * mDisposeAfterAsync requests disposal, and mDisposed records that flagEndAsync has carried it
	 * out.
	 */
	boolean mDisposeAfterAsync;
	boolean mAsyncInProgress;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Together these describe the purchase in flight; handleActivityResult claims a result only
	 * when its request code matches and this listener is non-null.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after disposal is ignored, and the setup listener is
				// never called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any answer other than 0, including -1001 after a RemoteException, leaves setup
				// undone; the listener still gets the raw code.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, "In-app billing supported: " + mSetupDone));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		// When bindService returns false, nothing answers the intent: the listener gets code 3 at
		// once, and mServiceConn is cleared so disposal will not try to unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	// Owned purchases whose signature verifies; no sku details are read.
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		mHandler.post(() -> {
			Inventory inventory = new Inventory();
			IabResult result;
			try {
				// No continuation token is passed or read, so only the purchases in this one
				// bundle are used.
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				result = new IabResult(owned.getInt(RESPONSE_CODE), "Inventory refresh done.");
				List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The loop runs only while the response code is 0. The two lists are paired by
				// index, and a purchase whose signature fails is skipped without failing the
				// query.
				for (int i = 0; result.isSuccess() && i < data.size(); i++) {
					if (verifyPurchase(data.get(i), signatures.get(i))) {
						inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
					}
				}
			} catch (RemoteException | JSONException e) {
				// Malformed purchase JSON is reported with the same -1001 code as a remote
				// failure, and the inventory built so far still reaches the listener.
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
			}
			if (flagEndAsync()) listener.onQueryInventoryFinished(result, inventory);
		});
	}

	// A launch that fails throws IllegalStateException.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) throws IabAsyncInProgressException {
		// The flag stays set after this method returns and is cleared only by handleActivityResult
		// or the catch below, so no other operation can start while the purchase screen is open.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A nonzero response is turned into an exception so that the catch clears the async
			// flag. For example, response 7 surfaces as "Unable to buy <sku>" caused by "Response
			// 7".
			if (response != BILLING_RESPONSE_RESULT_OK) throw new IllegalStateException("Response " + response);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// Stored only after the screen has started, so a failed launch leaves no listener
			// waiting for a result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
		} catch (RemoteException | IntentSender.SendIntentException | RuntimeException e) {
			flagEndAsync();
			throw new IllegalStateException("Unable to buy " + sku, e);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Results with another request code, or arriving when no purchase is pending, return false
		// and are left to the caller.
		if (requestCode != mRequestCode || listener == null) return false;
		mPurchaseListener = null;
		flagEndAsync();
		// RESULT_CANCELED gives 1, and a null intent gives -1002. Otherwise the intent's own code
		// is used, defaulting to 0, so RESULT_OK with no RESPONSE_CODE extra counts as success.
		int response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult result = new IabResult(response, "Purchase not completed.");
		Purchase purchase = null;
		if (result.isSuccess()) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The Purchase is built before verification, so the listener receives it even with
				// a -1003 result. A JSONException or NullPointerException here turns the result
				// into -1002.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				result = verifyPurchase(purchaseData, signature) ? new IabResult(response, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} catch (JSONException | NullPointerException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		// flagEndAsync has already run, so this listener may start the next operation, such as a
		// consume.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		mHandler.post(() -> {
			IabResult result;
			try {
				// Consumes by the token parsed from the purchase JSON and passes the service's
				// code on unchanged.
				int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
				result = new IabResult(response, "Consume of sku " + purchase.getSku());
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming sku " + purchase.getSku());
			}
			if (flagEndAsync()) listener.onConsumeFinished(purchase, result);
		});
	}

	// Unbinds the billing service once no async operation runs.
	public void disposeWhenFinished() {
		// If an operation is running, its own flagEndAsync performs the disposal; otherwise the
		// disposal happens now.
		mDisposeAfterAsync = true;
		if (!mAsyncInProgress) flagEndAsync();
	}

	void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// Calling before setup has succeeded throws an unchecked exception, unlike the checked
		// busy case below.
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation);
		if (mAsyncInProgress) throw new IabAsyncInProgressException();
		mAsyncInProgress = true;
	}

	// Returns whether the helper is still in use.
	boolean flagEndAsync() {
		mAsyncInProgress = false;
		// mDisposed makes the disposal happen once, so the service is never unbound twice.
		if (mDisposeAfterAsync && !mDisposed) {
			if (mDebugLog) Log.d(TAG, "Disposing.");
			mDisposed = true;
			mSetupDone = false;
			if (mServiceConn != null) mContext.unbindService(mServiceConn);
			mService = null;
		}
		return !mDisposed;
	}

	boolean verifyPurchase(String signedData, String signature) {
		try {
			// Checks a SHA1withRSA signature over the purchase JSON's bytes, using the X.509 key
			// decoded from mSignatureBase64 on every call.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | RuntimeException e) {
			Log.w(TAG, "Purchase signature does not verify: " + e);
			return false;
		}
	}
}
