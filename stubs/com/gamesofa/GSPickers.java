/*
 * Stand-in for the publisher SDK's photo picker and uploader. Its context menu offers the camera
 * and the gallery; a chosen item starts that app for a result, and a picked photo is logged with
 * the upload URL it would go to (the upload server is not here).
 */
package com.gamesofa;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.zentefen.ToolBox.GameRandom;

public class GSPickers {
    private static final String TAG = "GSPickers";
    private static final int MENU_GROUP = 0x6501;
    private static final int ITEM_CAMERA = 1;
    private static final int ITEM_GALLERY = 2;
    private static final int REQUEST_PICK = 0x6502;
    private static String sUploadURL = "";
    private static String sUploadToWebViewURL = "";

    public static void setCustomUploadURL(String url) {
        sUploadURL = url;
    }

    public static void setCustomUploadToWebViewURL(String url) {
        sUploadToWebViewURL = url;
    }

    public static void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(MENU_GROUP, ITEM_CAMERA, 0, "Camera");
        menu.add(MENU_GROUP, ITEM_GALLERY, 1, "Gallery");
    }

    /** True only for the picker's own items. */
    public static boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP) {
            return false;
        }
        Intent intent = item.getItemId() == ITEM_CAMERA
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, REQUEST_PICK);
        return true;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null) {
            Log.d(TAG, "upload " + data.getData() + " to "
                    + String.format(sUploadURL, GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(10000)));
        }
    }
}
