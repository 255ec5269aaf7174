/*
 * Stand-in for the publisher SDK's web view base: the listener that the in-game web overlay calls.
 */
package com.gamesofa;

public class GSWebViewBase {
    public interface IGSWebViewListener {
        void sendString(String command);

        void onKeyDownSwallowKeyNO();
    }
}
