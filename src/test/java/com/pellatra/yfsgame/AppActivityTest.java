/*
 * Robolectric tests drive AppActivity through PlayStoreStandIn, which is bound as the billing
 * service, and read the game's side from ShadowPlatformHelper.calls. launch registers the store
 * for the billing intent, sets up the activity and idles the main looper so that work posted
 * during start completes. Because the store's purchases carry empty signatures, tests that need a
 * verified purchase call the activity's listeners directly with a success result. Assertions check
 * the log, the recorded calls and the activity's views.
 */
package com.pellatra.yfsgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.android.vending.billing.PlayStoreStandIn;
import com.pellatra.yfsgame.util.IabResult;
import com.pellatra.yfsgame.util.Inventory;
import com.pellatra.yfsgame.util.Purchase;
import com.platformCode.ShadowPlatformHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	static final String BILLING = "com.android.vending.billing.InAppBillingService.BIND";
	static final String SKU = "yfsfarm_diamond30";
	final PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
	final List<String> game = ShadowPlatformHelper.calls;

	{
		// JUnit creates a new instance for each test, so this clears the static call record left
		// by earlier tests.
		game.clear();
	}

	// The host's part: binds the store for the billing intent, launches AppActivity.
	static ActivityController<AppActivity> launch(PlayStoreStandIn store) {
		// Maps the exact intent IabHelper binds, action plus package, to the store binder, so
		// onServiceConnected receives it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BILLING).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), store);
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Runs whatever the activity posted to the main looper during start, such as the billing
		// and ad callbacks.
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void startSetsUpEngineBillingAndAdsAndRestoresNothingFromAFreshStore() {
		AppActivity a = launch(store).get();
		assertFalse(a.getGLSurfaceView().isMultipleTouchEnabled());
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(logged("query inventory was successful") && logged("onRewardedVideoAdLoaded"));
		// A fresh store owns nothing, so no payResult reaches the game.
		assertEquals(List.of(), game);
	}

	@Test
	public void startInATaskThatIsNotTheRootSetsUpNeitherBillingNorAds() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
		// Marking the activity as not the task root makes start skip billing and ads: mHelper
		// stays null and no ad load is logged.
		shadowOf(controller.get()).setIsTaskRoot(false);
		AppActivity a = controller.setup().get();
		idle();
		assertTrue(a.mHelper == null && !logged("onRewardedVideoAdLoaded"));
	}

	@Test
	public void restoreConsumesAndDeliversOnlyVerifiedPurchases() throws Exception {
		String json = store.own(SKU);
		AppActivity a = launch(store).get();
		// The owned purchase has an empty signature, so the startup query drops it and the game
		// hears nothing.
		assertTrue(logged("Purchase signature does not verify") && game.isEmpty());
		Inventory inventory = new Inventory(); // behind the signature check
		inventory.addPurchase(new Purchase("inapp", json, ""));
		// Calling the listener with result 0 stands for a passed check; once the looper idles, the
		// purchase is consumed and reported as code 0 with an empty message.
		a.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "verified"), inventory);
		idle();
		assertEquals(List.of("payResult(0, " + SKU + ", )"), game);
	}

	@Test
	public void buyReportsCancelledAndUnverifiedPurchasesAndLeavesOtherResultsAlone() throws Exception {
		AppActivity a = launch(store).get();
		a.googlePay(SKU);
		// googlePay launched the purchase screen with request code 10001.
		assertEquals(10001, shadowOf(a).getLastIntentSenderRequest().requestCode);
		a.onActivityResult(7, -1, null); // not billing's
		assertTrue(game.isEmpty());
		// A cancelled result ends the purchase and frees the helper for the second googlePay; the
		// game gets code 2 with a null purchase.
		a.onActivityResult(10001, 0, null);
		a.googlePay(SKU);
		// RESULT_OK with no RESPONSE_CODE extra counts as 0, but the signature fails, so the
		// helper's -1003 result reaches the game as code 3 with its text.
		a.onActivityResult(10001, -1, new Intent().putExtra("INAPP_PURCHASE_DATA", store.own(SKU))
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
		assertEquals("payResult(2, , purchase = null)", game.get(0));
		assertTrue(game.get(1).startsWith("payResult(3, " + SKU + ", IabResult: Signature verification failed"));
	}

	@Test
	public void verifiedPurchaseIsConsumedAndDeliveredUnlessNotPurchased() throws Exception {
		AppActivity a = launch(store).get();
		String json = store.own(SKU);
		// The second pass sets purchaseState to 1. The first purchase is paid as code 0, and the
		// second is reported as code 4.
		for (String paid : List.of(json, json.replace("\"purchaseState\":0", "\"purchaseState\":1"))) {
			a.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "verified"), new Purchase("inapp", paid, ""));
			idle();
		}
		a.googlePay(SKU); // starts: the consume has ended
		assertEquals("payResult(0, " + SKU + ", )", game.get(0));
		assertTrue(game.get(1).startsWith("payResult(4, " + SKU + ", ") && game.size() == 2);
	}

	@Test
	public void buyWithoutABillingServiceReportsCode1() {
		// bindService fails for the billing action, so setup fails and googlePay reaches the game
		// as code 1 with an empty message.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING);
		Robolectric.setupActivity(AppActivity.class).googlePay(SKU);
		assertEquals(List.of("payResult(1, " + SKU + ", )"), game);
	}

	@Test
	public void destroyUnbindsTheStore() {
		launch(store).destroy();
		// Exactly one connection is unbound, the billing connection made at launch.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void rewardedVideoRewardsAndReloadsWhenLoadedElseLoadsOne() {
		AppActivity a = launch(store).get();
		// Launch already loaded a video. The first call shows it (playVideoEnd 0 then 2); the
		// second finds nothing loaded and reports 1; after idling, the third shows again.
		a.playGoogleAds();
		a.playGoogleAds();
		idle();
		a.playGoogleAds();
		assertEquals(List.of("playVideoEnd(0, 1)", "playVideoEnd(2, 1)", "playVideoEnd(1, 1)", "playVideoEnd(0, 1)",
				"playVideoEnd(2, 1)"), game);
	}

	@Test
	public void bannerSitsAtTheBottomAndIsClosedAndRestarted() {
		AppActivity a = launch(store).get();
		// The content's first child is the engine's frame; its child 1 is the layout added after
		// the GL view, which holds the banner.
		ViewGroup frame = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		View banner = ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
		// The height comes from the minimum size AdView sets, and matching bottoms place the
		// banner at the frame's bottom edge.
		assertTrue(banner.getHeight() > 0 && banner.getBottom() == frame.getHeight());
		a.closeGoogleBanner();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		// Clearing the log lets the check below see only the load caused by the restart.
		ShadowLog.clear();
		a.restartGoogleBanner();
		assertTrue(banner.getVisibility() == View.VISIBLE && logged("loadAd YOUR_BANNER_AD_UNIT_ID"));
	}
}
