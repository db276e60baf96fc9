/*
 * Application subclass that loads the MDID SDK's entry library as soon as the base context is
 * attached, before the application's onCreate runs.
 */
package brasaria.tools.android.phoneinfo;

import android.app.Application;
import android.content.Context;

import com.bun.miitmdid.core.JLibrary;

public class Brasaria_Miit_Mdid_App extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        InitEntry(base);
    }

    public void InitEntry(Context cxt) {
        JLibrary.InitEntry(cxt);
    }
}
