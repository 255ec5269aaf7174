/*
 * Robolectric tests of the shop web view that native code drives through PurchaseLayout. They
 * cover visibility, URL loading, the close button, the progress dialog, page commands sent through
 * the JavaScript bridge, link routing, popup windows and the back key. Messages that these calls
 * post take effect only when the main looper runs, which is why backKey and nativeCalls idle
 * first.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gamesofa.GSWebViewPopupLayout;
import com.gamesofa.android.luxytexasholdem.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShopTest extends GameHarness {
    private static GSWebViewPopupLayout popup() {
        // Popups are added on top, so only the last child is checked. Null means no popup is open.
        View last = GameActivity.mPurchaseLayout.getChildAt(GameActivity.mPurchaseLayout.getChildCount() - 1);
        return last instanceof GSWebViewPopupLayout ? (GSWebViewPopupLayout) last : null;
    }

    private static void backKey(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void nativeDrivesShopWebViewAndFirstLoadReplaysSavedPurchase() throws Exception {
        start();
        final List<Exception> failures = new ArrayList<Exception>();
        // Each message still goes to activity.handleMessage, but any RuntimeException is also kept
        // in failures. The later check that failures is empty proves every message posted by the
        // steps below was handled without throwing.
        GameInstance.getSharedInstance().setMessageProcessor(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                try {
                    return activity.handleMessage(msg);
                } catch (RuntimeException e) {
                    failures.add(e);
                    throw e;
                }
            }
        });
        GSWebView web = shop();
        PurchaseLayout layout = GameActivity.mPurchaseLayout;
        // 0 shows the layout and 1 hides it, as this assert and the one at the end confirm.
        layout.setIsVisible(0);
        assertTrue(layout.getIsVisible());
        layout.loadURL("http://www.game.example/shop.php");
        assertEquals("http://www.game.example/shop.php", shadowOf(web).getLastLoadedUrl());

        // Clicking the added close button tells native to remove the web view. removeCloseButton
        // then takes away exactly one child.
        layout.addCloseButton();
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyRemovePurchaseWebView"));
        int children = layout.getChildCount();
        layout.removeCloseButton();
        assertEquals(children - 1, layout.getChildCount());

        // With a purchase saved, the page reaching progress 100 closes the progress dialog and
        // replays the saved record. The replay is logged as recordCurrentMoneyBeforePurchase.
        GameInstance.getSharedInstance().savePurchaseData("signedData=a&signature=b");
        // Any progress below 100 shows the progress dialog.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        idle();
        assertFalse(progress.isShowing());
        assertTrue(logs("GSGamesofaSDK").contains("recordCurrentMoneyBeforePurchase"));
        assertTrue(failures.isEmpty());

        layout.setIsVisible(1);
        assertFalse(layout.getIsVisible());
    }

    @Test
    public void pageCommandsReachNativeAndApps() throws Exception {
        start();
        GSWebView web = shop();
        // The browser command appends PSKEY and a rand value before loading. Because the URL
        // already has a query, they are joined with &.
        page("{\"cmd\":\"browser\",\"url\":\"http://www.game.example/faq.php?a=1\"}");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.game.example/faq.php?a=1&PSKEY=&rand="));

        // gmoney is trimmed before parsing, so " 1200 " gives a NotifyPurchaseRecord followed by
        // set_tmoney 1200.
        page("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1200 \"}");
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyPurchaseRecord"));
        assertTrue(nativeCalls().contains("receiveSocketString: set_tmoney 1200"));

        // smsapp starts an smsto: intent for the phone number, with the body in sms_body.
        page("{\"cmd\":\"smsapp\",\"body\":\"code 7\",\"phone\":\"555\"}");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:555", sms.getDataString());
        assertEquals("code 7", sms.getStringExtra("sms_body"));

        GameInstance.getSharedInstance().savePurchaseData("signedData=a&signature=b");
        page("{\"cmd\":\"del_purchase\"}");
        assertNull(GameInstance.getSharedInstance().loadPurchaseData());

        // A successful finish_bill sends send_back wrapped in brackets over the socket, then
        // notifies native of success.
        page("{\"cmd\":\"finish_bill\",\"success\":1,\"send_back\":\"order 9\"}");
        assertTrue(nativeCalls().contains("sendSocketString: finish_bill [order 9]"));
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyPurchaseSuccess"));

        page("{\"cmd\":\"go_play\"}");
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyPurchaseGoQucikPlay"));
    }

    @Test
    public void pageErrorsGiveDebugLogDialogsAndIgnoredEmptyUrl() throws Exception {
        start();
        GSWebView web = shop();
        // Unparseable gmoney only writes a debug log, and no money reaches native.
        page("{\"cmd\":\"set_gmoney\",\"gmoney\":\"12x\"}");
        assertTrue(logs("DebugLog").get(0).endsWith("got numberformatexception in setmoney = 12x"));
        assertFalse(nativeCalls().toString().contains("set_tmoney"));

        // With activity checking on, an intent that no activity matches fails, which produces the
        // SMS-not-supported dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page("{\"cmd\":\"smsapp\",\"body\":\"code 7\",\"phone\":\"555\"}");
        assertEquals(activity.getString(R.string.zentefen_purchase_sms_not_support), dialogMessage());

        // A failed finish_bill shows its reason as the dialog text and removes the web view,
        // without reporting success.
        page("{\"cmd\":\"finish_bill\",\"success\":0,\"reason\":\"card declined\"}");
        assertEquals("card declined", dialogMessage());
        assertTrue(nativeCalls().contains("postNotificationMessage: NotifyRemovePurchaseWebView"));
        assertFalse(nativeCalls().contains("postNotificationMessage: NotifyPurchaseSuccess"));

        GameActivity.mPurchaseLayout.loadURL("http://www.game.example/shop.php");
        // An empty URL is ignored, so the last loaded URL stays the shop page.
        GameActivity.mPurchaseLayout.loadURL("");
        assertEquals("http://www.game.example/shop.php", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksGoToGameServerOrAppsOrLoadInPlace() {
        start();
        GSWebView web = shop();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link whose scheme is the package name is handled in place and returns true. It is
        // rewritten to the game server's pay.php, with PSKEY and rand appended.
        assertTrue(client.shouldOverrideUrlLoading(web, activity.getPackageName() + "://cb/x/pay.php"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.game.example/pay.php&PSKEY=&rand="));

        // Each non-http scheme is handed to another app with the link as the intent data: tel uses
        // DIAL, sms uses SENDTO, and the rest use VIEW.
        String[][] links = {{"gojek://pay?id=1", Intent.ACTION_VIEW}, {"mailto:help@game.example", Intent.ACTION_VIEW},
                {"sms:555", Intent.ACTION_SENDTO}, {"tel:555", Intent.ACTION_DIAL}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // A plain http link returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.game.example/next.php"));
    }

    @Test
    public void newWindowAndHelpOpenAsPopupsAndCloseByControlOrBackKey() {
        start();
        GSWebView web = shop();
        // The new window is delivered through the WebViewTransport in the message. The popup's
        // first child is that web view, and clicking its second child closes the popup.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, created));
        GSWebViewPopupLayout window = popup();
        assertSame(window.getChildAt(0), transport.getWebView());
        window.getChildAt(1).performClick();
        assertNull(popup());

        GameActivity.mPurchaseLayout.openTeachWebView();
        WebView help = (WebView) popup().getChildAt(0);
        assertTrue(shadowOf(help).getLastLoadedUrl().startsWith("http://help.example/app/bill_explanation/help_index.php?game=38&"));
        // A back key on the shop view closes the popup, because GSWebView's swallow flag is off
        // while a popup is open.
        backKey(web);
        assertNull(popup());
    }

    @Test
    public void overlayCommandReachesNativeOnGlThreadAndBackKeyClosesPopup() {
        start();
        shop();
        // The overlay is mWebLayout's last child. Its bridge call is posted rather than run at
        // once, so nothing is logged until nativeCalls runs the looper.
        WebView overlay = (WebView) GameActivity.mWebLayout.getChildAt(GameActivity.mWebLayout.getChildCount() - 1);
        ((com.gamesofa.GSWebView) shadowOf(overlay).getJavascriptInterface("GSWebView")).sendString("join_table 5");
        assertTrue(logs("GSNativeMethod").isEmpty());
        assertTrue(nativeCalls().contains("sendSocketString: join_table 5"));

        GameActivity.mPurchaseLayout.openTeachWebView();
        assertNotNull(popup());
        // A back key on the overlay layout closes an open popup too.
        backKey(GameActivity.mWebLayout);
        assertNull(popup());
    }
}
