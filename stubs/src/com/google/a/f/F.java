/*
 * Stand-in for the factory (end-of-line test) head-unit hook (com.google.a.f.F): sf records the
 * device code the dongle reported, and f shows it in a text line added to the given screen.
 */
package com.google.a.f;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

public class F {
    private static int deviceCode = -1;

    public static void sf(int code) {
        deviceCode = code;
    }

    public static void f(Activity activity, ViewGroup root) {
        TextView line = root.findViewWithTag("factory");
        if (line == null) {
            line = new TextView(activity);
            line.setTag("factory");
            root.addView(line);
        }
        line.setText("factory device code: " + deviceCode);
    }
}
