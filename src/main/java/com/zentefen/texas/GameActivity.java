/*
 * Hosts the game's main screen. On creation it binds the shared helpers to this activity, stacks a
 * web layout and a purchase layout over the game view, configures the data client and plugins, and
 * sends two device reports over HTTP whose replies are ignored. Messages travel back through
 * GameInstance: postMessage queues them on its handler, GameInstance.handleMessage forwards them
 * to this activity as the registered processor, and handleMessage here passes purchase ids on to
 * PurchaseLayout. Lifecycle callbacks are relayed to the purchase layout, the web layout and the
 * data client, the data client always on the GL thread. Activity results and context-menu events
 * are offered to the plugin, Facebook, picker and billing helpers in turn.
 */
package com.zentefen.texas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gamesofa.GSDeviceInfo;
import com.gamesofa.GSGameInstance;
import com.gamesofa.GSGamesofaSDK;
import com.gamesofa.GSInstalledApp;
import com.gamesofa.GSLogView;
import com.gamesofa.GSNativeMethod;
import com.gamesofa.GSPickers;
import com.gamesofa.GSPurchaseLayoutWrapper;
import com.gamesofa.GSPurchaseNative;
import com.gamesofa.GSUpdateAPK;
import com.gamesofa.GSWebViewBase;
import com.gamesofa.sdk.GSDataClient;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

public class GameActivity extends Cocos2dxActivity implements Handler.Callback
{
    public static final int GAME_VERSION2 = 38;

    static private final String TAG = "GameActivity";
    private final boolean USE_NATIVE_ACTIVITY = false;
    
    /**
     * Public and static, so other classes can reach the current web and purchase layouts without
     * an activity reference; both are replaced each time onCreate runs.
     */
    static public com.gamesofa.GSWebView mWebLayout = null;
    static public PurchaseLayout mPurchaseLayout = null;
    private GSLogView mGSLogView;
    private TextView    mMenuDummyView = null;

    private AlertDialog.Builder alertDialogBuilder;
    private ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Both singletons are bound before super.onCreate, so the package name, version and device
        // string are already read when the superclass runs; the surface view is handed over again
        // below, after super.onCreate returns.
        GSGameInstance.getSharedInstance().init(Cocos2dxGLSurfaceView.getInstance(), this, this);
        GameInstance.getSharedInstance().setApplicationContext(this);
        
        super.onCreate(savedInstanceState);
        
        //init GSDeviceInfo
        GSGameInstance.getSharedInstance().setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        GSDeviceInfo.init();
        
        //set native locale
        GSNativeMethod.s_UseNativeLocalizedString = true;
        
        GSPickers.setCustomUploadURL("https://www.cardgame.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d");//圖片上傳
        GSPickers.setCustomUploadToWebViewURL("https://id.publisher.example/personalpage/upload_pic_bug.php");
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        

        //code for functions initializations
        GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal(), 0, 0, null);
        
        //code UI initialization
        GSWebViewBase.IGSWebViewListener webListener = new GSWebViewBase.IGSWebViewListener()
        {
            @Override
            public void sendString(final String finalCommand)
            {
                // The command is forwarded to the native side from the GL thread rather than from
                // the thread that called the listener.
                GSGameInstance.getSharedInstance().runOnGLThread(new java.lang.Runnable() {
            		@Override
            		public void run() {
            			GSNativeMethod.sendSocketString(finalCommand);
            		}
            	});
            }
            
            @Override
            public void onKeyDownSwallowKeyNO()
            {
                // This goes through the shared handler, so the close request reaches
                // PurchaseLayout by way of GameActivity.handleMessage on the handler's thread.
                GameInstance.getSharedInstance().getHandler().obtainMessage(
                        GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null).sendToTarget();
            }
        };

        mWebLayout = new com.gamesofa.GSWebView(webListener);
        mWebLayout.addMenuDummyTextView();
        // Assigns the static field and registers the same layout with the wrapper in one
        // expression. PURCHASE_GOOGLE_IAB_SETUP, posted above, only leaves the handler queue after
        // onCreate returns when that handler belongs to this thread, and by then this layout and
        // the message processor both exist.
        GSPurchaseLayoutWrapper.init(mPurchaseLayout = new PurchaseLayout(this));
        GSPurchaseNative.init(mPurchaseLayout);
        
        // Later addContentView calls draw over earlier ones, so the purchase layout covers the web
        // layout, and both fill the window.
        addContentView(mWebLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addContentView(mPurchaseLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        mGSLogView = new GSLogView(this);
        // The dialog builder and the progress dialog are non-cancelable, so Back or an outside tap
        // cannot dismiss them; the progress dialog shows the localized loading text.
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.zentefen_option_progress_loading));
        
        // A long-press on the game view opens a context menu, which onCreateContextMenu and
        // onContextItemSelected hand to GSPickers first.
        this.registerForContextMenu(Cocos2dxGLSurfaceView.getInstance());
        
        //code activity
        GameInstance.getSharedInstance().setMessageProcessor(this);
        
        // isAPK takes one of three values: a fixed code when the first GSDeviceInfo check holds,
        // otherwise "1" for a Google Play install and "2" for anything else. The same value goes
        // into the data-client config and into the device report.
        int isFromThridStore = GSDeviceInfo.getEncIsDownloadFromThirdStore();
        String isAPK;
        if (GSDeviceInfo.getEncIsDownloadFormGamesofa())
        {
            isAPK = "7168";
        }
        else
        {
            isAPK = GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";
        }
        
        // The config must be set before GSDataClient.onCreate, which receives both device UUIDs;
        // the third-store flag is passed as its decimal string.
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("isDebugLog", false);
        config.put("isAPK", isAPK);
        config.put("isThirdStore", String.valueOf(isFromThridStore));
        GSDataClient.setConfig(config);
        GSDataClient.onCreate(this, GameInstance.getSharedInstance().getDeviceUUID(), GSDeviceInfo.getAnotherUUID());
        GSDeviceInfo.fetchFCMPushNotifyToken();
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        FacebookWrapper.onCreate(this);
        GSInstalledApp.setMainContext(this);
        GameInstance.getSharedInstance().extractHtmlPack();
        
        // enc comes from the integer meta-data entry CustomENC when it is nonzero. A missing key
        // reads as 0, and 0 falls through to the install-referrer value, which is "" when absent.
        // Example: CustomENC 0 and no referrer enc leave enc as "".
        String enc = "";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String tempenc = Integer.toString(appInfo.metaData.getInt("CustomENC"));
            if (tempenc!=null && tempenc.compareTo("0")!=0){
                enc = tempenc;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (enc.length() == 0)
        {
            enc = GameInstance.getSharedInstance().getInstallReferrerEnc();
        }
        
        // Values fill the query string in order; DeviceInfo is already URL-encoded, and isApk
        // repeats the isAPK value chosen above.
        final String deviceReportUrl = String.format("https://www.cardgame.example/main/pregetdevice.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&rand=%d&totalRam=%d&isGooglePlay=%d&installer=%s&isApk=%s&uuidType=%s",
                                          GameInstance.getSharedInstance().getDeviceUUID(),
                                          GSDeviceInfo.getAnotherUUID(),
                                          GameInstance.getSharedInstance().getPackageName(),
                                          GameInstance.getSharedInstance().getVersionName(),
                                          GameInstance.DeviceInfo,
                                          enc,
                                          CodeUtility.getAndroidID(getContext()),
                                          GameRandom.getIntRandomZeroTo(10000),
                                          CodeUtility.getTotalMemory_(),
                                          GSUpdateAPK.checkIsDownloadFromGooglePlay(this)?1:0,
                                          GSUpdateAPK.getInstallerPackageName(this),
                                          isAPK,
                                          GSDeviceInfo.getUUIDType());
        
        // A GET with an 8000 ms timeout and an empty response handler, so the reply and any
        // failure are ignored.
        AsyncHttpClient deviceReportClient = new AsyncHttpClient();
        deviceReportClient.setTimeout(8000);
        deviceReportClient.get(deviceReportUrl, new AsyncHttpResponseHandler() {});
        
        // Send AD_ID from Google Play services to server
        final String encStr = enc;
        // The advertising ID lookup blocks and must not run on the main thread, so it runs on a
        // new thread. encStr is a final copy of enc because the inner class cannot capture a local
        // that was reassigned.
        new Thread(new Runnable() {
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                }
                catch (IOException e)
                {
                    GSGameInstance.Log(Log.DEBUG, TAG, "AD_ID to server IOException:"+e.getLocalizedMessage());
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    GSGameInstance.Log(Log.DEBUG, TAG, "AD_ID to server GooglePlayServicesNotAvailableException:"+e.getLocalizedMessage());
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    GSGameInstance.Log(Log.DEBUG, TAG, "AD_ID to server GooglePlayServicesRepairableException:"+e.getLocalizedMessage());
                }
                // Any of the three caught failures leaves adInfo null, and the report is still
                // sent with an empty AD_ID.
                String ad_id = (adInfo != null)?adInfo.getId():"";
                final String adIdReportUrl = String.format("https://www.cardgame.example/main/preget_adID.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d",
                                                     GameInstance.getSharedInstance().getDeviceUUID(),
                                                     GSDeviceInfo.getAnotherUUID(),
                                                     GameInstance.getSharedInstance().getPackageName(),
                                                     GameInstance.getSharedInstance().getVersionName(),
                                                     GameInstance.DeviceInfo,
                                                     encStr,
                                                     CodeUtility.getAndroidID(Cocos2dxActivity.getContext()),
                                                     ad_id,
                                                     GameRandom.getIntRandomZeroTo(10000));
                AsyncHttpClient adIdReportClient = new AsyncHttpClient();
                adIdReportClient.setTimeout(8000);
                adIdReportClient.get(adIdReportUrl, new AsyncHttpResponseHandler() {});
            }}).start();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The purchase layout resumes at once on the UI thread; the data client's resume call runs
        // later on the GL thread with the resume JSON.
        mPurchaseLayout.onResume();
        
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSDataClient.onResume(GSGamesofaSDK.getOnResumeJSON());
            }
        });
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();

        // Mirrors onResume: the layout pauses now, and the pause is reported to the data client on
        // the GL thread.
        mPurchaseLayout.onPause();
        
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                GSDataClient.onPause(GSGamesofaSDK.getOnPauseJSON());
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The purchase layout is torn down after the superclass; the web layout is released
        // separately, in onDetachedFromWindow.
        mPurchaseLayout.onDestroy();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mWebLayout.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // PluginWrapper looks at the result first, and only a result it did not consume goes to
        // the superclass here. Facebook and GSPickers below see every result either way.
        boolean pluginConsumed = PluginWrapper.onActivityResult(requestCode, resultCode, data);
        if(!pluginConsumed) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        FacebookWrapper.onAcitivityResult(requestCode, resultCode, data);
        
        GSPickers.onActivityResult(requestCode, resultCode, data);

        // Only results for the IAB request code reach the IAB helper. If the helper does not
        // handle one, it goes to the superclass, unless it already went there above.
        if (requestCode == GameInstance.ACTIVITY_IAB_REQUEST_CODE) {

            // getIabHelper may return null; then this block does nothing more with the IAB result.
            ZenteFenIabHelper iabHelper = PurchaseIabHelper.getInstance(this).getIabHelper();   
            if(iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data) && pluginConsumed) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // GSPickers adds its items before the superclass sees the menu.
        GSPickers.onCreateContextMenu(menu, v, menuInfo);
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // A selection that GSPickers claims stops here; any other selection goes to the
        // superclass.
        if (GSPickers.onContextItemSelected(item))
        {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //Handler.Callback
    @Override
    public boolean handleMessage(Message msg)
    {
        // Out-of-range ids map to ZENTEFEN_MESSAGES_NULL, so messageId is never null and the switch
        // cannot throw.
        GameInstance.ZenteFenMessages messageId = GameInstance.ZenteFenMessages.valueOf(msg.what);
        // Sixteen ids go to PurchaseLayout. PURCHASE_JSCMD_GOOGLE_IAB,
        // PURCHASE_JSCMD_CONSUME_PURCHASE, PURCHASE_SHOW_EXIT_DIALOG and ZENTEFEN_MESSAGES_NULL
        // match no case and are dropped.
        switch (messageId) {
            case PURCHASE_PROGRESS_SHOW:
            case PURCHASE_GOOGLE_IAB_SETUP:
            case PURCHASE_GOOGLE_IAB_RESULT:
            case PURCHASE_GOOGLE_IAB_START:
            case PURCHASE_GOOGLE_IAB_CONSUME:
            case PURCHASE_JSCMD_BROWSER:
            case PURCHASE_JSCMD_SMSAPP:
            case PURCHASE_JSCMD_AUTO_FETSMS:
            case PURCHASE_JSCMD_DEL_PURCHASE:
            case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
            case PURCHASE_JSCMD_GO_PLAY:
            case PURCHASE_JSCMD_REQUEST_DRT:
            case PURCHASE_JSCMD_SET_MONEY:
            case PURCHASE_CLOSE_POPWINDOW:
            case PURCHASE_OPEN_TEACHWINDOW:
            case PURCHASE_SKUDETAIL_REQUEST:
                mPurchaseLayout.handleMessage(msg);
                break;
        }
        // Returning true marks every message as handled, dropped ones included, and
        // GameInstance.handleMessage passes that true back to the Handler.
        return true;
    }
}
