/*
 * Checks startup in two stages. Right after create, start and resume, the payment bit is 8, and it
 * becomes 9 only once posted work runs. After that, the GL surface sits inside the content's first
 * child, with the web and purchase layouts stacked above it, and the package name and data-client
 * config are set.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends GameHarness {
    @Test
    public void startLaysOverlaysOnGlViewAndSetsUpBilling() {
        controller = Robolectric.buildActivity(GameActivity.class).create().start().resume();
        activity = controller.get();
        assertEquals(8, GameInstance.getSharedInstance().getPaymentBit());

        // Work posted during start runs only here, which is what moves the payment bit from 8 to
        // 9.
        idle();
        assertEquals(9, GameInstance.getSharedInstance().getPaymentBit());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertSame(GameActivity.mWebLayout, content.getChildAt(1));
        assertSame(GameActivity.mPurchaseLayout, content.getChildAt(2));
        assertEquals(activity.getPackageName(), GameInstance.getSharedInstance().getPackageName());
        // The config is logged as a map, so this checks the exact flags the data client receives.
        assertTrue(logs("GSDataClient").contains("setConfig: {isDebugLog=false, isThirdStore=0, isAPK=2}"));
    }
}
