/*
 * Robolectric tests of what a start sends out, unpacks and wires up. They cover the device and
 * advertising-ID reports sent to the game server over HTTPS, enc taken from a kept install
 * referrer, help pages unpacked under files/html and tracked by a version saved in
 * SharedPreferences, lifecycle events reaching the data client, billing and overlay, and routing
 * of activity results and the long-press picker. report() waits for a page request carrying this
 * device's uuid and parses it as a Uri so each query parameter can be checked.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import com.gamesofa.GSDeviceInfo;
import com.zentefen.purchaseV3.ZenteFenIabHelper;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartupTest extends GameHarness {
    private static Uri report(String page) throws InterruptedException {
        // awaitRequest matches by prefix, so uuid must be the first query parameter. A null result
        // fails with the page name.
        String request = awaitRequest("https://www.cardgame.example/main/" + page + "?uuid=" + GSDeviceInfo.getUUID());
        assertNotNull(page + " over HTTPS", request);
        return Uri.parse(request);
    }

    @Test
    public void startReportsDeviceAndAdvertisingId() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With the store set as installer, isGooglePlay is 1 and installer carries the store's
        // package name.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // A known Android ID shows that androidID is passed through unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        start();

        Uri device = report("pregetdevice.php");
        assertEquals(GSDeviceInfo.getUUID(), device.getQueryParameter("uuid"));
        assertEquals(GSDeviceInfo.getAnotherUUID(), device.getQueryParameter("uuid2"));
        assertEquals(app.getPackageName(), device.getQueryParameter("bundleID"));
        assertEquals("1.0", device.getQueryParameter("client_ver"));
        assertFalse(device.getQueryParameter("device").isEmpty());
        // With no install referrer kept, enc is sent empty.
        assertEquals("", device.getQueryParameter("enc"));
        assertEquals("a1b2c3", device.getQueryParameter("androidID"));
        // totalRam is only checked to be above 0.
        assertTrue(Long.parseLong(device.getQueryParameter("totalRam")) > 0);
        assertEquals("1", device.getQueryParameter("isGooglePlay"));
        assertEquals("com.android.vending", device.getQueryParameter("installer"));
        assertEquals("1", device.getQueryParameter("isApk"));
        assertEquals("random", device.getQueryParameter("uuidType"));

        Uri adId = report("preget_adID.php");
        assertEquals(GSDeviceInfo.getUUID(), adId.getQueryParameter("uuid"));
        // The advertising ID report reuses the same uuid and must carry a non-empty AD_ID.
        assertFalse(adId.getQueryParameter("AD_ID").isEmpty());
    }

    @Test
    public void encComesFromInstallReferrerWhenManifestGivesNone() throws Exception {
        // Idle delivers the referrer broadcast before start, so the referrer is already kept when
        // the reports are built.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ads&enc=77"));
        idle();
        start();
        // enc=77 from the referrer appears in both reports.
        assertEquals("77", report("pregetdevice.php").getQueryParameter("enc"));
        assertEquals("77", report("preget_adID.php").getQueryParameter("enc"));
    }

    @Test
    public void helpPagesUnpackOnFirstStart() throws Exception {
        start();
        // Unpacking runs on HtmlThread, so the test joins that thread before checking the file and
        // the version saved under SP_KEY_HTML.
        awaitHelpPages();
        assertTrue(new File(activity.getFilesDir(), "html/index.html").isFile());
        assertEquals("1.0", GameInstance.getSharedInstance().getSharedPreferences().getString(GameInstance.SP_KEY_HTML, null));
    }

    @Test
    public void helpPagesUnpackAgainOnlyWhenVersionDiffers() throws Exception {
        start();
        awaitHelpPages();
        File index = new File(activity.getFilesDir(), "html/index.html");
        // After the file is deleted, a start with the same saved version leaves it missing, so
        // unpacking is skipped when the versions match.
        index.delete();
        start();
        awaitHelpPages();
        assertFalse(index.exists());

        SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
        // A different saved version makes the next start unpack again and store 1.0.
        sp.edit().putString(GameInstance.SP_KEY_HTML, "0.9").commit();
        start();
        awaitHelpPages();
        assertTrue(index.isFile());
        assertEquals("1.0", sp.getString(GameInstance.SP_KEY_HTML, null));
    }

    @Test
    public void lifecycleReachesShopDataClientBillingAndOverlay() {
        start();
        // A purchase finished directly through the store helper is owned but never consumed, so a
        // resume reports it to native as an old purchase.
        ZenteFenIabHelper store = new ZenteFenIabHelper(activity, "");
        store.launchPurchaseFlow(activity, "chips", 1, (result, purchase) -> { }, "");
        store.handleActivityResult(1, Activity.RESULT_OK, paid("chips", "t1"));
        WebView overlay = (WebView) GameActivity.mWebLayout.getChildAt(GameActivity.mWebLayout.getChildCount() - 1);

        // Pause and resume each leave the matching event JSON as the data client's latest log
        // line.
        controller.pause();
        idle();
        assertTrue(logs("GSDataClient").get(logs("GSDataClient").size() - 1).startsWith("onPause: {\"event\":\"pause\""));
        controller.resume();
        idle();
        assertTrue(logs("GSDataClient").get(logs("GSDataClient").size() - 1).startsWith("onResume: {\"event\":\"resume\""));
        assertTrue(nativeCalls().toString().contains("NotifyHaveOldPurchase iapp_bill_consume"));

        // Destroy releases the billing helper and destroys the overlay web view.
        controller.pause().stop().destroy();
        assertNull(PurchaseIabHelper.getInstance(activity).getIabHelper());
        assertTrue(shadowOf(overlay).wasDestroyCalled());
    }

    @Test
    public void activityResultsReachPluginsFacebookPickerAndBillingForItsCode() {
        start();
        GameActivity.mPurchaseLayout.startPurchaseFromNative("[0,\"chips\",\"pl\"]");
        idle();
        // A request code other than the billing one goes to the plugin, social and picker
        // handlers, each logging the code and result. Billing sends native nothing.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertTrue(logs("PluginWrapper").contains("onActivityResult: 7 0"));
        assertTrue(logs("FacebookWrapper").contains("onAcitivityResult: 7 0"));
        assertTrue(logs("GSPickers").contains("onActivityResult: 7 0"));
        assertFalse(nativeCalls().toString().contains("NotifyGooglePlayBillingResponseResultFail"));

        // Only ACTIVITY_IAB_REQUEST_CODE reaches billing, which reports the cancel to native with
        // the payload pl.
        activity.onActivityResult(GameInstance.ACTIVITY_IAB_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifyGooglePlayBillingResponseResultFail [\"-1005\",\"pl\"]"));
    }

    @Test
    public void longPressOnGlViewShowsPickerMenuAndPickerTakesItsItem() {
        start();
        // A long press on the GL view opens the picker menu, and its first item starts an
        // image-capture intent.
        assertTrue(Cocos2dxGLSurfaceView.getInstance().performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
