/*
 * Stand-in for the outside uk.lgl code that the game's activity starts first; it only logs that
 * it was started.
 */
package uk.lgl;

import android.content.Context;
import android.util.Log;

public final class Main {

    private Main() { }

    public static void StartWithoutPermission(Context context) {
        Log.i("LGL", "started for " + context.getPackageName());
    }
}
