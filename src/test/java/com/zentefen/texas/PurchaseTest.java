/*
 * Robolectric tests of the purchase flow between native calls, the shop page, the store's
 * buy-screen result and the saved purchase record. Each test starts the activity from
 * GameHarness's clean state. It drives buys through startPurchaseFromNative, the page's JavaScript
 * bridge or onActivityResult. It then checks the logged native calls, the latest alert dialog, the
 * stored record and the requests that reach the game server.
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

import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;

import org.junit.Test;

public class PurchaseTest extends GameHarness {
    /**
     * The consume message native receives for the "chips" purchase with token t1 built by paid().
     * It holds an array with the escaped purchase JSON, followed by an array with its signature
     * "sig-t1".
     */
    private static final String BOUGHT =
            "iapp_bill_consume [[\"{\\\"productId\\\":\\\"chips\\\",\\\"purchaseToken\\\":\\\"t1\\\"}\"],[\"sig-t1\"]]";

    @Test
    public void purchaseRecordIsStoredEncipheredAndLoadsBack() {
        start();
        GameInstance game = GameInstance.getSharedInstance();
        game.savePurchaseData("signedData=a%3D1&signature=b");
        String stored = game.getSharedPreferences().getString(GameInstance.SP_KEY_PURCHASE, null);
        // The raw preference value must not contain the plain text, so savePurchaseData enciphers
        // it. loadPurchaseData must give back the exact string, including the %3D escape.
        assertFalse(stored.contains("signedData"));
        assertEquals("signedData=a%3D1&signature=b", game.loadPurchaseData());

        // Saving null clears the record, so a later load returns null.
        game.savePurchaseData(null);
        assertNull(game.loadPurchaseData());
    }

    @Test
    public void ownedPurchaseGoesToNativeAfterSetup() throws Exception {
        start();
        buy("chips", Activity.RESULT_OK, paid("chips", "t1"));
        // A purchase made during this run is reported as finished, never as an old purchase.
        assertFalse(nativeCalls().toString().contains("NotifyHaveOldPurchase"));

        // Clearing the billing helper singleton makes the next start set billing up again. The
        // store still owns t1, so setup hands the unconsumed purchase to native as
        // NotifyHaveOldPurchase, carrying the same message as BOUGHT.
        staticField(PurchaseIabHelper.class, "instance_").set(null, null);
        start();
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifyHaveOldPurchase " + BOUGHT));
    }

    @Test
    public void paidBuyFromNativeIsSavedNotifiedAndReported() throws Exception {
        start();
        buy("chips", Activity.RESULT_OK, paid("chips", "t1"));

        assertNotNull(GameInstance.getSharedInstance().loadPurchaseData());
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifyPurchaseFinish " + BOUGHT));
        // The ok URL passed from native is requested off the main thread, so awaitRequest polls
        // for it. The purchase token is appended to the query as token=t1.
        assertTrue(awaitRequest("http://www.game.example/ok.php?").contains("&token=t1"));
    }

    @Test
    public void buyFromShopPageUsesPageUrls() throws Exception {
        start();
        // The page's JSON carries its own productId, payload and URLs, which take the place of
        // native's. The buy screen receives the sku as an extra.
        page("{\"cmd\":\"android_payment\",\"productId\":\"chips\",\"payload\":\"pl\","
                + "\"ret_url\":\"http://www.game.example/page_ok.php\",\"fail_url\":\"http://www.game.example/page_fail.php?\","
                + "\"notify_url\":\"http://www.game.example/notify.php\"}");
        Intent buyScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("chips", buyScreen.getStringExtra("sku"));

        // The request code must equal ACTIVITY_IAB_REQUEST_CODE, or billing never sees the result.
        // The success request then goes to the page's ret_url.
        activity.onActivityResult(GameInstance.ACTIVITY_IAB_REQUEST_CODE, Activity.RESULT_OK, paid("chips", "t1"));
        idle();
        assertNotNull(awaitRequest("http://www.game.example/page_ok.php?"));
    }

    @Test
    public void consumeFromNativeAndFromPageClearsTheSavedPurchase() throws Exception {
        start();
        buy("chips", Activity.RESULT_OK, paid("chips", "t1"));
        // Native's consume list is an array of [token, sku] pairs. A successful consume notifies
        // native and deletes the saved record.
        GameActivity.mPurchaseLayout.consumeProduct("[[\"t1\",\"chips\"]]");
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyPurchaseSuccess"));
        assertNull(GameInstance.getSharedInstance().loadPurchaseData());

        buy("chips", Activity.RESULT_OK, paid("chips", "t2"));
        // The page's consume_purchase command clears the second purchase the same way and sends
        // native no failure notice.
        page("{\"cmd\":\"consume_purchase\",\"token\":\"t2\",\"productId\":\"chips\"}");
        assertNull(GameInstance.getSharedInstance().loadPurchaseData());
        assertFalse(nativeCalls().toString().contains("NotifyPurchaseFailed"));
    }

    @Test
    public void productDetailsGoToNativeWithNullForUnknownSku() throws Exception {
        start();
        // Only chips is in the catalogue, so gold comes back as null at its place in the array.
        // price_currency_code becomes currency and price_amount_micros becomes amountMicro.
        ZenteFenIabHelper.addSkuDetails(new ZenteFenSkuDetails("{\"productId\":\"chips\",\"price\":\"$0.99\","
                + "\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}"));
        GameActivity.mPurchaseLayout.queryProductDetail(new String[] {"chips", "gold"});
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifySkuDetailFinish "
                + "[{\"productId\":\"chips\",\"currency\":\"USD\",\"amountMicro\":990000,\"price\":\"$0.99\"},null]"));
    }

    @Test
    public void cancelledAndFailedBuysShowMessageCallFailUrlAndTellNative() throws Exception {
        start();
        // Native may also pass a JSON object instead of the positional array.
        GameActivity.mPurchaseLayout.startPurchaseFromNative("{\"productId\":\"chips\",\"payload\":\"pl\","
                + "\"ret_url\":\"http://www.game.example/ok.php\",\"fail_url\":\"http://www.game.example/obj_fail.php?\"}");
        idle();
        // A cancel with no data shows the cancel message. It calls the fail URL with success=0 and
        // a msg, and sends native the code -1005 together with the payload.
        activity.onActivityResult(GameInstance.ACTIVITY_IAB_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(com.gamesofa.android.luxytexasholdem.R.string.zentefen_purchase_google_cancel),
                dialogMessage());
        assertTrue(awaitRequest("http://www.game.example/obj_fail.php?").startsWith("http://www.game.example/obj_fail.php?success=0&msg="));
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifyGooglePlayBillingResponseResultFail [\"-1005\",\"pl\"]"));

        // An OK result whose RESPONSE_CODE is 4 still fails. It shows the item-unavailable message
        // and sends "4" to native with the payload.
        buy("chips", Activity.RESULT_OK, new Intent().putExtra(ZenteFenIabHelper.RESPONSE_CODE, 4));
        assertEquals(activity.getString(com.gamesofa.android.luxytexasholdem.R.string.zentefen_purchase_google_item_unavailable),
                dialogMessage());
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifyGooglePlayBillingResponseResultFail [\"4\",\"pl\"]"));
    }

    @Test
    public void savedPurchaseBlocksNewBuyWithUnfinishedDialog() {
        start();
        GameInstance.getSharedInstance().savePurchaseData("signedData=x&signature=y");
        // While a saved purchase is still unconsumed, no buy screen starts, and the
        // unfinished-purchase dialog appears instead.
        GameActivity.mPurchaseLayout.startPurchaseFromNative("[0,\"chips\",\"pl\"]");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(com.gamesofa.android.luxytexasholdem.R.string.zentefen_purchase_has_unfinished),
                dialogMessage());
    }

    @Test
    public void consumeOfUnownedTokenFailsAndMalformedListIsDropped() {
        start();
        buy("chips", Activity.RESULT_OK, paid("chips", "t1"));
        // Only the unowned token fails: t1 still succeeds. The failure reaches native with empty
        // data and signature arrays.
        GameActivity.mPurchaseLayout.consumeProduct("[[\"t1\",\"chips\"],[\"nobody\",\"chips\"]]");
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyPurchaseSuccess"));
        assertTrue(nativeCalls().contains("postNotificationMessageWithValue: NotifyPurchaseFailed iapp_bill_consume [[\"\"],[\"\"]]"));

        // Comparing call counts before and after shows that a pair missing its sku, and text that
        // is not JSON, reach native with nothing.
        int calls = nativeCalls().size();
        GameActivity.mPurchaseLayout.consumeProduct("[[\"t1\"]]");
        GameActivity.mPurchaseLayout.consumeProduct("not json");
        assertEquals(calls, nativeCalls().size());
    }
}
