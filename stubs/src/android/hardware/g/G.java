/*
 * Stand-in for the Geely head-unit SDK hook (android.hardware.g.G): initListener attaches to the
 * head unit, and updateNavi tells the instrument cluster whether turn-by-turn guidance runs, here
 * as a broadcast ACTION_NAVI with extra "on" sent through the attached context.
 */
package android.hardware.g;

import android.content.Context;
import android.content.Intent;

public class G {
    public static final String ACTION_NAVI = "android.hardware.g.NAVI";

    public static boolean mTurnByTurnOn;

    private static Context context;

    public static void initListener(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void updateNavi(boolean on) {
        if (context == null) return;
        context.sendBroadcast(new Intent(ACTION_NAVI).putExtra("on", on));
    }
}
