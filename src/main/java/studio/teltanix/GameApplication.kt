/*
 * Sets up process-wide state when the application starts. The init block publishes the instance,
 * and onCreate fills GlobalVariables with package, activity-manager, metadata, preference and
 * resource objects that GameActivity reads later, such as packageName and isDebuggable. It then
 * starts analytics and installs an uncaught-exception handler that ends the process.
 */
package studio.teltanix

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log

import brasaria.android.channels.Info.Brasaria_Channels_Application

import studio.teltanix.shared.GlobalVariables

class GameApplication : Brasaria_Channels_Application() {

    init {
        w("init")

        instance = this

        GlobalVariables.application = this
    }

    /**
     * Once installed as the default handler, an uncaught exception on any thread logs its stack
     * trace and message (the text "null" when there is none) and kills the process; the finally
     * exit still runs if logging or killProcess throws.
     */
    inner class GameUnCaughtExceptionHandler : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(t: Thread, ex: Throwable) {
            try {
                ex.printStackTrace()
                e(ex.message.toString())
                Process.killProcess(Process.myPid())
                System.exit(0)
            } finally {
                System.exit(0)
            }
        }

    }

    companion object {

        /**
         * Captured once when the companion is first initialized; GameActivity.onDestroy kills this
         * pid.
         */
        val pid = Process.myPid()

        var instance: GameApplication? = null

        private val tag = "GameApplication"

        private fun d(msg: String) {
            Log.d(tag, msg)
        }

        private fun i(msg: String) {
            Log.i(tag, msg)
        }

        private fun w(msg: String) {
            Log.w(tag, msg)
        }

        private fun e(msg: String) {
            Log.e(tag, msg)
        }
    }

    override fun onCreate() {
        w("onCreate")

        super.onCreate()

        // Enforces the order: init must already have set instance to this object, otherwise
        // startup fails with an exception.
        if (instance != this) throw Exception("初始化失败！")

        GlobalVariables.applicationPid = Process.myPid()

        Log.w(this.toString(), "Application PID: " + GlobalVariables.applicationPid)

        // Each lookup has its own try, so one failure leaves only that GlobalVariables entry
        // unset.
        try {
            GlobalVariables.packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (exception: Exception) {
            Log.e(this.toString(), exception.message)
        }

        try {
            GlobalVariables.activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        } catch (exception: Exception) {
            Log.e(this.toString(), exception.message)
        }

        try {
            GlobalVariables.applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            GlobalVariables.metaData = GlobalVariables.applicationInfo!!.metaData
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        GlobalVariables.preferences = PreferenceManager.getDefaultSharedPreferences(this)

        GlobalVariables.resources = this.resources

        try {
            // These share one try: a null applicationInfo or packageInfo makes !! throw and skips
            // the remaining assignments. Kotlin's infix and binds tighter than !=, so isDebuggable
            // is true exactly when flags has the FLAG_DEBUGGABLE bit set.
            GlobalVariables.isDebuggable = (0 != GlobalVariables.applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE)
            GlobalVariables.packageName = GlobalVariables.application!!.packageName
            GlobalVariables.versionName = GlobalVariables.packageInfo!!.versionName
            GlobalVariables.versionCode = GlobalVariables.packageInfo!!.versionCode
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        Analytics.onApplicationCreate(this)

        // Installed last, so exceptions thrown earlier in onCreate still reach the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(GameUnCaughtExceptionHandler())
    }

    override fun onLowMemory() {
        e("onLowMemory")
        super.onLowMemory()
        System.gc()
    }
}
