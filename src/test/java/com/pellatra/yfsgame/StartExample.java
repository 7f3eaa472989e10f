/*
 * Runs the same launch the tests use, then drives a cancelled purchase, two rewarded video calls
 * with an idle between them, a banner close and restart, and destroy. Every Robolectric log line
 * is streamed to standard output, so the whole sequence can be read in order.
 */
package com.pellatra.yfsgame;

import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStoreStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start: the host launches AppActivity, the game plays its part. Prints each log line; the game's calls: I/Game.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		ActivityController<AppActivity> controller = AppActivityTest.launch(
				new PlayStoreStandIn(RuntimeEnvironment.getApplication()));
		AppActivity a = controller.get();
		System.out.println("== googlePay, the purchase screen comes back cancelled");
		a.googlePay("yfsfarm_diamond30");
		// Feeding back the request code the purchase was launched with lets the helper claim the
		// cancelled result.
		a.onActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, 0, null);
		System.out.println("== playGoogleAds twice");
		a.playGoogleAds();
		AppActivityTest.idle();
		a.playGoogleAds();
		System.out.println("== closeGoogleBanner, restartGoogleBanner, destroy");
		a.closeGoogleBanner();
		a.restartGoogleBanner();
		controller.destroy();
	}
}
