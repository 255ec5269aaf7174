package com.zentefen.texas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zentefen.purchaseV3.ZenteFenIabHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts GameActivity as Android does, each test from a clean start, and reads what it did. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    /** The server starts inside a test, so its TLS comes from the same provider as the app's. */
    @Before
    public void cleanStart() throws Exception {
        GameServer.start();
        staticField(GameInstance.class, "sharedInstance").set(null, null);
        staticField(PurchaseIabHelper.class, "instance_").set(null, null);
        ((Map<?, ?>) staticField(ZenteFenIabHelper.class, "sOwned").get(null)).clear();
        ((Map<?, ?>) staticField(ZenteFenIabHelper.class, "sCatalogue").get(null)).clear();
        GameServer.REQUESTS.clear();
    }

    protected GameActivity start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void awaitHelpPages() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("HtmlThread")) {
                thread.join(10000);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached native code, as "name: argument". */
    static List<String> nativeCalls() {
        idle();
        return logs("GSNativeMethod");
    }

    /** The message of the latest alert dialog. */
    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The first request to the game server (scheme, host and URI) that starts with prefix, waiting up to 10 s. */
    static String awaitRequest(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String request : GameServer.REQUESTS) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The store's paid result for the buy screen. */
    static Intent paid(String sku, String token) {
        return new Intent()
                .putExtra(ZenteFenIabHelper.RESPONSE_INAPP_PURCHASE_DATA,
                        "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}")
                .putExtra(ZenteFenIabHelper.RESPONSE_INAPP_SIGNATURE, "sig-" + token);
    }

    /** The shop's web view, made by native code's first setWebViewMargins. */
    static GSWebView shop() {
        GameActivity.mPurchaseLayout.setWebViewMargins(0, 0, 0, 0);
        for (int i = 0; i < GameActivity.mPurchaseLayout.getChildCount(); i++) {
            if (GameActivity.mPurchaseLayout.getChildAt(i) instanceof GSWebView) {
                return (GSWebView) GameActivity.mPurchaseLayout.getChildAt(i);
            }
        }
        return null;
    }

    /** A command from the shop page, through its "zentefen" JavaScript interface. */
    static void page(String command) throws Exception {
        Object bridge = shadowOf(shop()).getJavascriptInterface("zentefen");
        Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
        run.setAccessible(true);
        run.invoke(bridge, command);
        idle();
    }

    /** Native code buys sku; the store's buy screen answers with result. */
    void buy(String sku, int resultCode, Intent result) {
        GameActivity.mPurchaseLayout.startPurchaseFromNative(
                "[0,\"" + sku + "\",\"pl\",\"http://www.game.example/ok.php\",\"http://www.game.example/fail.php?\"]");
        idle();
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, result);
        idle();
    }

    static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
