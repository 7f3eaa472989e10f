/*
 * Hosts the Cocos2d-x game activity and connects it to Google Play in-app billing and AdMob ads,
 * sending every outcome back to the game through PlatformHelper. When it is created as the root of
 * its task, it registers itself with PlatformHelper, starts billing setup and initializes ads.
 * Billing is a chain of asynchronous callbacks that share mHelper. Setup queries the inventory and
 * consumes any leftover in-app items. A purchase started by googlePay comes back through
 * onActivityResult to mPurchaseFinishedListener, then goes to consumption and finally to
 * deliveries with a numeric code. Ad requests from the game are posted to the UI thread, and their
 * results are reported with PlatformHelper.playVideoEnd.
 */
package com.pellatra.yfsgame;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pellatra.yfsgame.util.IabBroadcastReceiver;
import com.pellatra.yfsgame.util.IabHelper;
import com.pellatra.yfsgame.util.IabResult;
import com.pellatra.yfsgame.util.Inventory;
import com.pellatra.yfsgame.util.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.platformCode.PlatformHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{

    // Debug tag, for logging
    static final String TAG = "yfsFarm_AppActivity";

    /**
     * Billing helper that every billing callback shares; it is null until initGooglePay runs and
     * is set back to null in onDestroy, so callbacks that arrive late check it and stop.
     */
    IabHelper mHelper;
	IabBroadcastReceiver mBroadcastReceiver;

	// 谷歌支付公钥
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the Cocos2d-x base activity sees the setting while it
		// builds its view.
		super.setEnableVirtualButton(false);

		super.onCreate(savedInstanceState);

		if(this.getGLSurfaceView() != null)
		{
			// Limits the GL view to single touch, so the game receives one pointer at a time.
			this.getGLSurfaceView().setMultipleTouchEnabled(false);
		}

		// 是否是根任务栈，非根任务栈不进行安装
		if(!isTaskRoot()) {
			// A non-root instance returns here, which skips keep-screen-on, PlatformHelper
			// registration, billing and ads.
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 设置java平台设备的activity
		PlatformHelper.setActivity(this);

        // Billing setup is started before ads, but both continue asynchronously, so neither waits
        // for the other.
        initGooglePay();

		initGoogleAds();
    }

	void initGooglePay(){
		// 初始化google支付
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs once setup ends; only a successful setup goes on to the inventory query.
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "初始化 Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "初始化失败 Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				try {
					// SKUs whose details are fetched together with the owned purchases; a new
					// product needs its ID added here for its details to be queried.
					List<String> skuList = new ArrayList<String>();

					skuList.add("yfsfarm_harvest2");
					skuList.add("yfsfarm_plant2");

					skuList.add("yfsfarm_diamond30");
					skuList.add("yfsfarm_diamond180");
					skuList.add("yfsfarm_diamond420");
					skuList.add("yfsfarm_diamond980");
					skuList.add("yfsfarm_diamond2700");
					skuList.add("yfsfarm_diamond6000");

					// The true argument asks for item details as well as ownership; the answer
					// goes to mGotInventoryListener.
					mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					// The query is skipped, not retried, if the helper is already busy with
					// another async operation.
					Log.d(TAG, "查询库存失败 Error querying inventory. Another async operation in progress.");
					e.printStackTrace();
				}
			}
		});
	}

    private LinearLayout adViewLayout;
    private AdView adView;
    /**
     * The isGoogleInit guard makes repeated calls do nothing, so the SDK, the rewarded ad and the
     * banner are each set up only once.
     */
    void initGoogleAds(){
        if (!isGoogleInit){
            isGoogleInit = true;
            MobileAds.initialize(this, googleAppId);
            // The rewarded ad is set up and begins loading before the banner is created and added
            // to the screen.
            initRewardAd();
            initBanner();
        }
    }

    // 获取已购买商品查询回调，用于监测有没有没消耗掉的商品，发现后进行补单操作
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "查询结果回调 Query inventory finished.");

			if (mHelper == null) return;

			if (result.isFailure()) {
				Log.d(TAG, "查询结果回调 Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "查询结果回调 query inventory was successful.");

			// The all-types list is used only for logging; recovery below works from the "inapp"
			// list alone.
			List<String> ownItemList = inventory.getAllOwnedSkus();
			StringBuilder ownListString = new StringBuilder();
			if(ownItemList.isEmpty()){
				Log.d(TAG, "查询已购买的商品结果：list为空");
			}else{
				for(int i = 0; i < ownItemList.size(); i++){
					ownListString.append(ownItemList.get(i)).append(",");
				}
				Log.d(TAG, "查询已购买的商品结果：拥有商品" + ownListString);
			}

			List<String> inappItemList = inventory.getAllOwnedSkus("inapp");
			if(inappItemList.isEmpty()){
				Log.d(TAG, "查询已购买的inapp商品结果：inapp-list为空");
			}else{
				StringBuilder ownInappListString = new StringBuilder();
				for(int i = 0; i < inappItemList.size(); i++){
					ownInappListString.append(inappItemList.get(i)).append(",");
				}
				Log.d(TAG, "查询已购买的inapp商品结果：拥有inapp商品" + ownInappListString);
				Log.d(TAG, "有已购买的inapp的商品，说明有漏单，进行补单");

				// Each owned in-app SKU is consumed again through mConsumeFinishedListener, so the
				// game gets a code 0 delivery for a purchase it never received.
				for(int i = 0; i < inappItemList.size(); i++){
					Purchase billingPurchase = inventory.getPurchase(inappItemList.get(i));
					try {
						Log.e(TAG, "发现漏单，进行补单，商品ID：" + inappItemList.get(i));
						// If the helper is busy, the catch logs the error and the loop moves on to
						// the next SKU; the skipped one stays owned until a later query.
						mHelper.consumeAsync(billingPurchase, mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(TAG, "发现漏单，进行补单，出现异常: " + "Error consuming. Another async operation in progress.");
					}
				}
			}
		}
	};


	// 支付完成时调用，用户取消时也会调用
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){

		// Reports each failure with a distinct code: 1 no helper, 2 no purchase (a cancel also
		// lands here if purchase is null), 3 failed result, 4 purchase state not 0, 100 unexpected
		// exception. Only a verified purchase reaches consumeAsync.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {
                if (mHelper == null) {
                    Log.d(TAG, "购买结束回调 mHelper = null");
                    deliveries(1, "", "mHelper = null");
                    return;
                }
                if (purchase == null) {
                    Log.d(TAG, "购买结束回调 purchase = null");
                    deliveries(2, "", "purchase = null");
                    return;
                }
                Log.d(TAG, "购买结束回调 Purchase finished: " + result.toString() + ", purchase: " + purchase.toString());

                if (result.isFailure()) {
                    deliveries(3, purchase.getSku(), result.toString());
                    Log.e(TAG, "购买结束回调 **** GOOGLE PAY Error: " + "Error purchasing: " + result.toString());
                    return;
                }

                if (!verifyDeveloperPayload(purchase)) {
                    Log.e(TAG, "*购买结束回调 *** GOOGLE PAY Error: " + "Error purchasing. Authenticity verification failed.");
                    deliveries(4, purchase.getSku(), "Error purchasing. Authenticity verification failed.");
                    showWaitScreen(false);
                    return;
                }
            }catch (Exception e){
                Log.e(TAG, "OnIabPurchaseFinishedListener mPurchaseFinishedListener..." + e.toString());
                deliveries(100, "", "");
            }

			Log.d(TAG, "购买结束回调  Purchase successful." + "Starting gas consumption.");
            try {
                // Consuming the item before delivery means the code 0 delivery comes from
                // mConsumeFinishedListener, after Play has confirmed consumption.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }catch (Exception e){
                Log.e(TAG, "OnIabPurchaseFinishedListener mPurchaseFinishedListener222222222222..." + e.toString());
                // Code 5 means consumption could not be started; the purchase stays owned, and the
                // next inventory query at startup can recover it.
                deliveries(5, purchase.getSku(), "Error consuming. Another async operation in progress.");
                Log.e(TAG, "购买结束回调 **** GOOGLE PAY Error: " + "Error consuming. Another async operation in progress.");
                showWaitScreen(false);
            }
		}
	};

    // 道具消耗完成时调用
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Code 0 tells the game to grant the SKU; code 6 carries the failed result text. The wait
		// screen is hidden in both cases.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "消耗结果回调 Consumption finished. Purchase: " + purchase.toString() + ", result: " + result.toString());

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				// 消耗成功，通知发货
                Log.d(TAG, "消耗结果回调 Consumption successful. Provisioning.");
				deliveries(0, purchase.getSku(), "");
			}
			else {
                deliveries(6, purchase.getSku(), "Error while consuming: " + result.toString());
				Log.e(TAG, "消耗结果回调 **** GOOGLE PAY Error: " + "Error while consuming: " + result.toString());
			}

            showWaitScreen(false);
			Log.d(TAG, "消耗结果回调 End consumption flow.");
		}
	};

	/**
	 * Empty, so every showWaitScreen call in the billing flow currently has no visible effect.
	 */
	void showWaitScreen(boolean show){
	}

	@Override
	public void onDestroy() {
		// The helper is released with disposeWhenFinished, which lets a running async operation
		// end, and then cleared so any late callback stops at its null check.
		super.onDestroy();

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		Log.d(TAG, "界面销毁 Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "支付结束回调 onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// With no helper, the method returns before calling super, so the result goes nowhere.
		if(mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// 没有支付相关类型回发
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(TAG, "支付结束回调 onActivityResult handled by IABUtil.");
		}
	}

	// 验证支付状态
	boolean verifyDeveloperPayload(Purchase p)
	{
		// Play billing uses purchase state 0 for purchased; any other state is rejected and
		// becomes delivery code 4 in mPurchaseFinishedListener.
		if(p.getPurchaseState() != 0)
		{
			// 没有支付
			Log.e(TAG, "支付结束验证  订单未支付!");
			return false;
		}
		return true;
	}

	/**
	 * Entry point called from the game; the purchase result comes back later through deliveries,
	 * not as a return value.
	 */
	public void googlePay(final String goodsID)
	{
			Log.d(TAG, "调起支付界面 googlePay: goodsID:" + goodsID);

            showWaitScreen(true);

			try {
				// Request code 10001 is what handleActivityResult matches in onActivityResult to
				// send the result to mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow(this, goodsID, 10001, mPurchaseFinishedListener, "abcde");
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				Log.e(TAG, "调起支付界面 "+"**** GOOGLE PAY Error: " + "Error launching purchase flow. Another async operation in progress.");
                showWaitScreen(false);
                // Code 1 here means the flow could not be launched, which includes a call made
                // while mHelper is null.
                deliveries(1, goodsID, "");
			}
	}

	/**
	 * Single exit to the game for every billing result; a null message becomes an empty string
	 * before it is passed on.
	 */
	public void deliveries(int code, String sku, String message)
	{
		PlatformHelper.payResult(code, sku, message!=null?message:"");
	}



	public static final int VIDEOTYPE_VUNGLE = 0;
	public static final int VIDEOTYPE_GOOGLE = 1;
	public static final int VIDEOTYPE_UNITY = 2;

	private final String GOOGLE_LOG_TAG = "GoogleAdsLog" ;

	private final String googleAppId = "YOUR_ADMOB_APP_ID"; // 去发布平台申请的AdMob应用
	/**
	 * Read by index: 0 in initBanner, 1 in initInterstitialAd, 2 in loadGoogleRewardedVideoAd.
	 */
	private final List<String> googlePlacementList = Arrays.asList("YOUR_BANNER_AD_UNIT_ID", // bottom_banner
			"YOUR_INTERSTITIAL_AD_UNIT_ID",   // interstitial_ad
			"YOUR_REWARDED_VIDEO_AD_UNIT_ID");  // reward_video 顺序不可更改

	private RewardedVideoAd rewardedVideoAd;

	private boolean isGoogleInit = false;


	/**
	 * The work is posted to the UI thread because the game may call this from its own thread, and
	 * the ad views and SDK calls run on the main thread.
	 */
	public void playGoogleAds() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // The selector is the constant VIDEOTYPE_UNITY, so each call takes the
                // rewarded-video branch.
                switch (VIDEOTYPE_UNITY){
                    case VIDEOTYPE_VUNGLE:
                        if (adView != null){
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                        }
                        break;
                    case VIDEOTYPE_GOOGLE:
                        if (interstitialAd != null && interstitialAd.isLoaded()){
                            interstitialAd.show();
                        }else{
                            loadInterstitialAd();
                        }
                        break;
                    case VIDEOTYPE_UNITY:
                        if (rewardedVideoAd.isLoaded()){
                            rewardedVideoAd.show();
                        }else{
                            // When no video is ready, a new load starts and playVideoEnd(1,1) is
                            // sent right away, so the game gets an answer instead of waiting.
                            loadGoogleRewardedVideoAd();
                            PlatformHelper.playVideoEnd(1,1);
                        }
                        break;
                }

			}
		});
	}


	private InterstitialAd interstitialAd;

	/**
	 * The banner sits in its own LinearLayout, which is added to the Cocos2d-x frame layout on top
	 * of the GL view. Bottom gravity places it at the bottom of that row.
	 */
	private void initBanner(){
		adViewLayout = new LinearLayout(this);
		adView = new AdView(this);
		adView.setAdUnitId(googlePlacementList.get(0));
		adView.setAdSize(AdSize.BANNER);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		adParams.gravity = Gravity.BOTTOM;
		adView.setLayoutParams(adParams);
		adViewLayout.addView(adView);
		mFrameLayout.addView(adViewLayout);
	}

	public void closeGoogleBanner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE hides the banner but keeps its space in the layout;
				// restartGoogleBanner reverses this.
				adView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void restartGoogleBanner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				// A fresh request is made each time the banner is shown again, so it shows a new
				// ad.
				adView.loadAd(adRequest);
			}
		});
	}

	private void initInterstitialAd(){
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(googlePlacementList.get(1));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading.
				Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdLoaded()");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdFailedToLoad()");
				// A load failure is reported with the same playVideoEnd(1,1) as a rewarded video
				// that was not ready.
				PlatformHelper.playVideoEnd(1,1);
			}

			@Override
			public void onAdOpened() {
				// Code to be executed when the ad is displayed.
				Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdOpened()");
			}

			@Override
			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
				Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdLeftApplication()");
			}

			@Override
			public void onAdClosed() {
				// Code to be executed when the interstitial ad is closed.
				Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdClosed()");
				// The next interstitial is loaded as soon as one closes, so a later call finds it
				// ready.
				loadInterstitialAd();
			}
		});
		// The first load starts right after the listener is attached, so the listener also
		// receives the load result.
		loadInterstitialAd();
	}

	private void loadInterstitialAd(){
		 AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	private void initRewardAd(){
		RewardedVideoAdListener rewardAdListener = new GoogleRewardedVideoAdListener();
		// The SDK returns one rewarded-ad instance for this activity; the listener is attached
		// before the first load so it receives that load's callbacks.
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedVideoAd.setRewardedVideoAdListener(rewardAdListener);
		loadGoogleRewardedVideoAd();
	}

	private void loadGoogleRewardedVideoAd(){
		rewardedVideoAd.loadAd(googlePlacementList.get(2), new AdRequest.Builder().build());
	}

	private class GoogleRewardedVideoAdListener implements RewardedVideoAdListener {

		@Override
		public void onRewardedVideoAdLoaded() {
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdLoaded()");
		}

		@Override
		public void onRewardedVideoAdOpened() {
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdOpened()");
		}

		@Override
		public void onRewardedVideoStarted() {
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoStarted()");
		}

		@Override
		public void onRewardedVideoAdClosed() {
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdClosed()");
			// The next video is preloaded on close; playVideoEnd(2,1) reports the close whether or
			// not a reward was earned.
			loadGoogleRewardedVideoAd();
			PlatformHelper.playVideoEnd(2,1);
		}

		@Override
		public void onRewarded(RewardItem rewardItem) {
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewarded()");
			// A watched video can send both this (0,1) and the (2,1) sent on close, so the game
			// has to handle both.
			PlatformHelper.playVideoEnd(0,1);
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			// 点击下载时回调
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdLeftApplication()");
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int errorCode) {
			// 加载广告错误
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdFailedToLoad()");
		}

		@Override
		public void onRewardedVideoCompleted() {
			Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoCompleted()");
		}
	}
}
