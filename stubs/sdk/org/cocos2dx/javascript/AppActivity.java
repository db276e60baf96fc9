// Stand-in for the Cocos2d-x engine (not the real engine): the game's base activity, without a GL view.
package org.cocos2dx.javascript;

import android.app.Activity;

public class AppActivity extends Activity {
    /** The stand-in has no GL thread, so the task runs on the UI thread. */
    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
