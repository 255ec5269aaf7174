/*
 * Stand-in for the publisher SDK's on-screen log view: a plain TextView.
 */
package com.gamesofa;

import android.content.Context;
import android.widget.TextView;

public class GSLogView extends TextView {
    public GSLogView(Context context) {
        super(context);
    }
}
