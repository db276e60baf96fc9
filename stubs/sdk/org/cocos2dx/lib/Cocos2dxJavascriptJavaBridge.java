// Stand-in for the Cocos2d-x engine (not the real engine): keeps and logs the scripts the game would evaluate.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<>();

    public static int evalString(String script) {
        synchronized (scripts) {
            scripts.add(script);
        }
        Log.i("Cocos2dxJavascriptJavaBridge", "evalString: " + script);
        return 0;
    }

    /** For the phone runner: the scripts given since the last call, oldest first. */
    public static List<String> takeScripts() {
        synchronized (scripts) {
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}
