/*
 * Process-wide singleton that holds the application context, the package name and version, and a
 * Handler whose messages it forwards to one registered Handler.Callback. It also stores purchase
 * data in the package-named SharedPreferences, base64-encoded and then encrypted. It reads
 * install-referrer and device values, and unpacks the bundled help pages from assets on a
 * background thread. setApplicationContext must run before any method that reads preferences, the
 * context or the version, since those fields stay null until then. Message ids are
 * ZenteFenMessages ordinals: postMessage sends them and valueOf(int) maps them back.
 */
package com.zentefen.texas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gamesofa.GSAccount;
import com.gamesofa.GSDeviceInfo;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameInstance implements Handler.Callback
{
    ////
    ////Definitions
    ////
    static private final boolean DEBUG_LOG = true; //是否要送Debug訊息
   
    static final private String TAG = "GameInstance";
    /**
     * Prints at the given log level under the tag GameInstance.
     */
    public static void Log(int logLevel, String string)
    {
        Log.println(logLevel, GameInstance.TAG, string);
    } 

    /**
     * GameActivity compares result codes against this value to route activity results to the IAB
     * helper.
     */
    public static final int ACTIVITY_IAB_REQUEST_CODE = 53551106;
    /**
     * SharedPreferences key for the encrypted purchase string that savePurchaseData writes.
     */
    public static final String SP_KEY_PURCHASE = "p";
    /**
     * Computed once at class load: "MANUFACTURER MODEL RELEASE" is stripped of every character but
     * dots, spaces, letters, digits and underscores, then URL-encoded so spaces become plus signs.
     * Example: "Acme X-1 13" becomes "Acme X1 13", then "Acme+X1+13".
     */
    public static final String DeviceInfo = URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, android.os.Build.VERSION.RELEASE).replaceAll("[^. A-Za-z0-9_]", ""));
    /**
     * setApplicationContext changes this to AndroidPad on a tablet and never sets it back.
     */
    public static String DEVICE_STRING = "AndroidPhone";
    public static String NOTIFY_ID_STRING = "";
    
    /**
     * Preference key that holds the app version whose help pages were last extracted.
     */
    public static String SP_KEY_HTML = "HTML_PAGES";
    
    // Message ids for the handler queue
    public enum ZenteFenMessages
    {
        /**
         * Each value's ordinal serves as Message.what. Inserting or reordering values shifts every
         * later id, and senders and receivers stay consistent only because both go through
         * ordinal() and valueOf(int).
         */
        PURCHASE_PROGRESS_SHOW,
        PURCHASE_GOOGLE_IAB_SETUP,
        PURCHASE_GOOGLE_IAB_RESULT,
        PURCHASE_GOOGLE_IAB_START,
        PURCHASE_GOOGLE_IAB_CONSUME,

        PURCHASE_JSCMD_BROWSER,
        PURCHASE_JSCMD_SET_MONEY,
        PURCHASE_JSCMD_SMSAPP,

        PURCHASE_JSCMD_WEB_PURCHASE_RESULT,
        PURCHASE_JSCMD_GOOGLE_IAB,
        PURCHASE_JSCMD_DEL_PURCHASE,
        PURCHASE_JSCMD_CONSUME_PURCHASE,
        PURCHASE_JSCMD_GO_PLAY,
        PURCHASE_JSCMD_REQUEST_DRT,
        PURCHASE_JSCMD_AUTO_FETSMS,

        PURCHASE_CLOSE_POPWINDOW,
        PURCHASE_OPEN_TEACHWINDOW,
        PURCHASE_SHOW_EXIT_DIALOG,
        PURCHASE_SKUDETAIL_REQUEST,
        
        ZENTEFEN_MESSAGES_NULL;

        /**
         * Overloads the enum's valueOf(String). Any index outside the array, negative included,
         * gives ZENTEFEN_MESSAGES_NULL.
         */
        static public ZenteFenMessages valueOf(int index)
        {
            try {
                return values()[index];
            } catch(ArrayIndexOutOfBoundsException e) {
                return ZENTEFEN_MESSAGES_NULL;
            }
        }
    }

    ////
    ////Static methods for Singleton
    ////
    static private GameInstance sharedInstance = null;
    /**
     * Created lazily on the first call; the synchronized second check stops two racing threads
     * from both constructing it. Construction builds the Handler, which binds to the calling
     * thread's Looper, so the first call must come from a thread that has one.
     */
    public static GameInstance getSharedInstance()
    {
        if (sharedInstance == null) {
            synchronized(GameInstance.class) {
                
                if (sharedInstance == null) {
                    sharedInstance = new GameInstance();
                }
            }
        }
        return sharedInstance;
    }

    ////
    //// Properties
    ////
    private Handler handler = new Handler(this);
    /**
     * Null until setMessageProcessor is called; until then handleMessage lands in its catch.
     */
    private Handler.Callback messageProcessor = null;
    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private Context appContext;
    private String packageName;
    /**
     * Stays null if the package lookup fails.
     */
    private String packageVersionName;
    

    ////
    //// methods
    ////
    public static void postMessage(int what, int arg1, int arg2, Object obj)
    {
        // Can be called from any thread: obtainMessage takes a pooled Message, and the handler's
        // looper thread runs handleMessage later.
        getSharedInstance().handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }
    
    private GameInstance()
    {
        
    }
    
    public final Handler getHandler()
    {
        return this.handler;
    }

    public void runOnGLThread(java.lang.Runnable runnable)
    {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
    
    public SharedPreferences getSharedPreferences()
    {
        // The preferences file is named after the package and opened in private mode; appContext
        // must be set first.
        return appContext.getSharedPreferences(this.packageName, Context.MODE_PRIVATE);
    }
    
    public String getPackageName()
    {
        return this.packageName;
    }

    public String getVersionName()
    {
        return this.packageVersionName;
    }
    
    public void setMessageProcessor(Handler.Callback p)
    {
        this.messageProcessor = p;
    }

    public String loadPurchaseData()
    {
        SharedPreferences sp = getSharedPreferences();
        String purchaseDataDecode = null;
        String purchaseDataSP = sp.getString(GameInstance.SP_KEY_PURCHASE, null);
        // Reverses savePurchaseData, with the alternate base64 map type switched on; finally
        // switches it off again even on failure. Any exception is swallowed, and the method
        // returns whatever purchaseDataDecode holds at that point.
        try {
            //decrypt, then decode base64
            Base64Coder.setMapType(true);
            purchaseDataDecode = GSAccount.decryptString(purchaseDataSP);
            if (purchaseDataDecode != null)
            {
                purchaseDataDecode = Base64Coder.decodeString(purchaseDataDecode);
            }
        } catch (Exception ex) {
        } finally {
            Base64Coder.setMapType(false);
        }
        // Logs only whether data was found, never the data itself.
        Log(Log.DEBUG, String.format("loadPurchaseData : %s", purchaseDataDecode != null ? "loaded" : "null"));
        return purchaseDataDecode;
    }
    
    public void savePurchaseData(String purchaseData)
    {
        SharedPreferences sp = getSharedPreferences();
        
        // Null or empty input stores an empty string under the key rather than removing it.
        if (purchaseData == null || purchaseData.length() == 0)
        {
            sp.edit().putString(GameInstance.SP_KEY_PURCHASE, "").commit();
        }
        else
        {
            //encode base64
            Base64Coder.setMapType(true);
            // Encoded with the same map type that loadPurchaseData decodes with; the map is
            // switched back before the write.
            String purchaseDataEncode = Base64Coder.encodeString(purchaseData);
            String purchaseDataSP = null;

            try {
                //encrypt
                purchaseDataSP = GSAccount.encryptString(purchaseDataEncode);
            } catch (Exception e) {
            }
            Base64Coder.setMapType(false);
            
            // If encryption threw, purchaseDataSP is null, and putString with null removes the
            // key; commit writes synchronously.
            sp.edit().putString(GameInstance.SP_KEY_PURCHASE, purchaseDataSP).commit();
            Log(Log.DEBUG, String.format("savePurchaseData : %d chars", purchaseData.length()));
        }
    }
    
    public void setApplicationContext(Context context)
    {
        appContext = context.getApplicationContext();
        packageName = appContext.getPackageName();
        try {
            // This version name is compared by extractHtmlPack and is sent in GameActivity's
            // device reports.
            packageVersionName = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        
        if (CodeUtility.isPad(context)) {
            DEVICE_STRING = "AndroidPad";
        }
    }
    
    public String getDeviceUUID()
    {
        return GSDeviceInfo.getUUID();
    }

    /**
     * Static route to getPaymentBit on the shared instance.
     */
    private static int getPaymentBit_()
    {
        return getSharedInstance().getPaymentBit();
    }

    /**
     * Bit 0 is set when billing v3 is enabled, and bit 3 is always set. Example: enabled gives 1 +
     * 8 = 9, disabled gives 8.
     */
    public int getPaymentBit()
    {
        int iRet = 0;
        //GIABv3 enable
        iRet += PurchaseIabHelper.getInstance(appContext).getV3Enable()?1 << 0:0;
        
        iRet += 1 << 3;
        return iRet;
    }
    
    public static HashMap<String, String> getInstallReferrerValues(){
        return ZenteFenInstallReferrer.getInstallReferrerValues(GameInstance.getSharedInstance().appContext);
    }
    
    public String getInstallReferrerEnc(){
        // A referrer without an enc value yields "", never null.
        String enc = getInstallReferrerValues().get("enc");
        if (enc == null) {
            enc = "";
        }
        return enc;
    }

    ////
    //// interface 
    ////
    //Handler.Callback
    @Override
    public boolean handleMessage(Message msg)
    {
        try {
            // A null processor, or any exception the processor throws, is caught and printed, and
            // false is returned so the Handler falls back to its own handleMessage.
            return this.messageProcessor.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // update html page
    private static void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete only removes an empty directory. A path
        // that does not exist is not a directory, and its delete just returns false.
        if (fileOrDirectory.isDirectory())
        {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public void extractHtmlPack() {
        Thread htmlThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on the HtmlThread. The stored version defaults to "0.0", so the first start
                // extracts unless the app version is exactly that string.
                SharedPreferences sp = GameInstance.this.getSharedPreferences();
                String htmlVersion = sp.getString(GameInstance.SP_KEY_HTML, "0.0");
                String htmlFolderName = "html";
                String htmlPath =GameInstance.this.appContext.getFilesDir().getAbsolutePath() + "/" + htmlFolderName;
                String htmlPathTo = GameInstance.this.appContext.getFilesDir().getAbsolutePath();
                
                File htmlDir = new File(htmlPath);
                // Re-extracts when the html folder is missing or the recorded version differs from
                // the app's. Example: recorded "1.0" with app "1.1" deletes html and unpacks
                // HelpPages.zip again.
                if (!htmlDir.isDirectory() || !htmlDir.exists() ||  htmlVersion.compareTo(GameInstance.this.packageVersionName)!=0){// update, clean directory
                    deleteRecursive(htmlDir);
                    try (ZipInputStream in = new ZipInputStream(GameInstance.this.appContext.getAssets().open("HelpPages.zip"))) {
                        while (true)
                        {
                            ZipEntry e = in.getNextEntry();
                            if (e == null) {
                                break;
                            }
                            if(e.isDirectory()){
                                // Entry names resolve against the files directory, not against the
                                // html folder, so deleteRecursive only clears what sits under
                                // html.
                                new File(htmlPathTo, e.getName()).mkdirs();
                                continue;
                            }
                            
                            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                            int count;
                            byte data[] = new byte[1024];
                            // read returns -1 at the end of the current entry, so each file is
                            // buffered whole in memory before it is written.
                            while ((count = in.read(data)) != -1) {
                                outstr.write(data,0,count);
                            }
                            File outfile = new File(htmlPathTo, e.getName());
                            // If no earlier directory entry created this file's folder,
                            // FileOutputStream throws, and the catch below ends extraction.
                            try (FileOutputStream fos = new FileOutputStream(outfile)) {
                                fos.write(outstr.toByteArray());
                            }
                        }
                        in.closeEntry();
                    } catch (IOException e1) {
                        // Extraction cut short: the version stays unrecorded, so the next start
                        // extracts again.
                        return;
                    }
                }
                // Also reached when no extraction was needed, which writes the same version again.
                sp.edit().putString(GameInstance.SP_KEY_HTML, GameInstance.this.packageVersionName).commit();
            }},"HtmlThread");
        // start returns at once, so callers cannot tell when the pages are ready.
        htmlThread.start();
    }

}
