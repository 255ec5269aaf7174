/*
 * Stand-in for the publisher SDK's bridge from native code to the shop layout: it keeps the
 * layout that native code drives, and tells native code when the close button was clicked.
 */
package com.gamesofa;

public class GSPurchaseLayoutWrapper {
    public interface Interface {
        void setIsVisible(int condition);

        void addCloseButton();

        void removeCloseButton();

        void setWebViewMargins(float left, float top, float right, float bottom);

        void loadURL(String path);

        void loadPurchaseHomePageByQueryString(String queryString);

        void webviewGoHome();

        void openTeachWebView();
    }

    private static Interface sInterface;

    public static void init(Interface layout) {
        sInterface = layout;
    }

    public static void closeButtonClicked() {
        GSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
    }
}
