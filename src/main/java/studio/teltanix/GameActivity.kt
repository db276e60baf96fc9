/*
 * Runs the game's main activity on top of AppActivity. It keeps the system bars hidden in
 * immersive mode and forwards nearly every lifecycle callback to the Brasaria_Entry object held in
 * brasariaEntry. Construction publishes the activity through the companion's instance and
 * GlobalVariables.gameActivity, which the launch-screen code dereferences later. onCreate hides
 * the bars and registers a listener that hides them again whenever they return, then overlays a
 * launch_screen layout that an animator removes when its timer ends. onDestroy ends the whole
 * process.
 */
package studio.teltanix

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import org.cocos2dx.javascript.AppActivity

import brasaria.android.pay.Brasaria_Entry

import studio.teltanix.shared.GlobalVariables
import studio.teltanix.shared.JniBridge

class GameActivity : AppActivity() {

    /**
     * Created during construction, before attachBaseContext runs, because Kotlin property
     * initializers execute in declaration order ahead of the init block; the same object then
     * receives the forwarded lifecycle calls.
     */
    val brasariaEntry = Brasaria_Entry.getInstance(this)

    /**
     * Runs at construction, so instance and GlobalVariables.gameActivity are set before onCreate;
     * the delayed launch-screen code dereferences instance with !! and relies on this.
     */
    init {
        w("init")

        instance = this

        GlobalVariables.gameActivity = this
    }

    companion object {

        private val tag = "GameActivity"

        var instance: GameActivity? = null

        private fun d(msg: String) {
            Log.d(tag, msg)
        }

        private fun i(msg: String) {
            Log.i(tag, msg)
        }

        fun w(msg: String) {
            Log.w(tag, msg)
        }

        private fun e(msg: String) {
            Log.e(tag, msg)
        }
    }

    /**
     * Acts only on API 24 (N) and above; an exception from the decor view is logged with the
     * activity's toString as tag and not rethrown.
     */
    private fun setOnSystemUiVisibilityChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                this.window.decorView.setOnSystemUiVisibilityChangeListener(onSystemUiVisibilityChangeListener)
            } catch (exception: Exception) {
                Log.e(this.toString(), exception.message)
            }

        }
    }

    //此方法必须在onCreate, onResume, 以及onSystemUiVisibilityChangeListener中
    private fun hideNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing these
                // flags, and the LAYOUT_ flags lay out content as if the bars were absent, so the
                // game view is not resized when they appear.
                this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } catch (exception: Exception) {
                Log.e(this.toString(), exception.message)
            }
        }
    }

    private val onSystemUiVisibilityChangeListener = object : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            // The callback receives the current flags; a visibility of 0, for example, has the
            // FULLSCREEN bit clear, meaning the bars are back, so the immersive flags are
            // reapplied, while nothing happens as long as the bit is still set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (View.SYSTEM_UI_FLAG_FULLSCREEN and visibility) == 0) {
                hideNavigation()
            }
        }
    }

    // Closes the game when the exit dialog is confirmed
    private val exitAlertDialogListener = DialogInterface.OnClickListener { _, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        w("onCreate")

        // The flags are set and the listener registered before super.onCreate; onResume applies
        // the flags again each time the activity returns to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hideNavigation()
            setOnSystemUiVisibilityChangeListener()
        }

        super.onCreate(savedInstanceState)

        // Posted 300 ms later on the current thread's Handler; the launch_screen layout is looked
        // up by name in GlobalVariables.packageName, which GameApplication.onCreate sets, and
        // covers the whole window.
        Handler().postDelayed({
            try {
                val inflater = LayoutInflater.from(this)
                var v: View? = inflater.inflate(GameActivity.instance!!.resources.getIdentifier("launch_screen", "layout", GlobalVariables.packageName), null)
                GameActivity.instance!!.addContentView(v!!, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // Animating alpha from 1.0 to 1.0 keeps the overlay opaque and acts only as an
                // 8000 ms timer, so the overlay disappears about 8.3 s after onCreate (300 + 8000
                // ms).
                val alpha = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 1.0f)
                alpha.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        removeLaunchView()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        removeLaunchView()
                    }

                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}

                    // Reached on either end or cancel; setting v to null makes a second call do
                    // nothing, so the view is detached from its parent only once.
                    private fun removeLaunchView() {
                        w("removeLaunchView")
                        if (v != null) {
                            (v!!.parent as ViewGroup).removeView(v)
                            v = null
                        }
                    }

                })
                alpha.duration = 8000
                alpha.start()
            } catch (exception: Exception) {
                if (exception.message != null) {
                    e(exception.message.toString())
                }
            }
        }, 300)

        // SDK logging follows the debuggable flag read in GameApplication.onCreate; if either call
        // throws, the message is logged and a toast is shown 2000 ms later, while the activity
        // keeps running.
        try {
            brasariaEntry.SetLogs(GlobalVariables.isDebuggable)
            BrasariaBridge.init()
        } catch (exception: Exception) {
            if (exception.message != null) {
                GameActivity.e(exception.message.toString())
            }
            Handler().postDelayed({ JniBridge.showToast("受发行渠道限制，部分模拟器不受支持，\n请使用移动设备进入游戏。") }, 2000)
        }
    }

    override fun onResume() {
        GameActivity.w("onResume")
        super.onResume()
        hideNavigation()
        brasariaEntry.Brasaria_onResume()
    }

    override fun onPause() {
        GameActivity.w("onPause")
        super.onPause()
        brasariaEntry.Brasaria_onPause()
    }

    /**
     * After forwarding, this ends the process: it kills its own pid and the pid captured in
     * GameApplication's companion, and the finally block calls System.exit(0) whether or not
     * killProcess threw.
     */
    override fun onDestroy() {
        w("onDestroy")
        super.onDestroy()
        brasariaEntry.Brasaria_onDestroy()
        try {
            Process.killProcess(Process.myPid())
            Process.killProcess(GameApplication.pid)
        } catch (exception: Exception) {
            System.exit(0)
        } finally {
            System.exit(0)
        }
    }

    /**
     * This override and the ones after it share one pattern: super runs first, then the same event
     * goes to brasariaEntry with its arguments unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        GameActivity.w("onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        brasariaEntry.Brasaria_onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        GameActivity.w("onNewIntent")
        super.onNewIntent(intent)
        brasariaEntry.Brasaria_onNewIntent(intent)
    }

    override fun onRestart() {
        GameActivity.w("onRestart")
        super.onRestart()
        brasariaEntry.Brasaria_onRestart()
    }

    override fun onStop() {
        GameActivity.w("onStop")
        super.onStop()
        brasariaEntry.Brasaria_onStop()
    }

    override fun onBackPressed() {
        w("onBackPressed")
        super.onBackPressed()
        brasariaEntry.Brasaria_onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        w("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
        brasariaEntry.Brasaria_onConfigurationChanged(newConfig)
    }

    /**
     * Unlike the other callbacks, restoring is not forwarded to brasariaEntry; only saving is, in
     * onSaveInstanceState.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        w("onRestoreInstanceState")
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        w("onSaveInstanceState")
        super.onSaveInstanceState(outState)
        brasariaEntry.onSaveInstanceState(outState)
    }

    override fun onStart() {
        w("onStart")
        super.onStart()
        brasariaEntry.Brasaria_onStart()
    }

    /**
     * Every base context is also passed to brasariaEntry, after the activity itself is attached.
     */
    override fun attachBaseContext(base: Context?) {
        w("attachBaseContext")
        super.attachBaseContext(base)
        brasariaEntry.Brasaria_attchBassContext(base)
    }

    /**
     * Shows two full-screen overlays in turn: vendor_screen stays for 5000 ms, and when its timer
     * ends or is cancelled it is replaced by launch_screen for another 3000 ms, so both are gone
     * about 8 s after the call.
     */
    private fun createLaunchScreen(): Unit {
        w("createLaunchScreen")
        val inflater = LayoutInflater.from(this)
        var v: View? = inflater.inflate(resources.getIdentifier("vendor_screen", "layout", GlobalVariables.packageName), null)
        addContentView(v!!, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val alpha = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 1.0f)
        alpha.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                removeVendorView()
            }

            override fun onAnimationCancel(animation: Animator) {
                removeVendorView()
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

            private fun removeVendorView() {
                w("removeVendorView")
                // The inner v declared below shadows the outer one, so the nested removeLaunchView
                // clears only the launch overlay; the outer v is already null by then.
                if (v != null) {
                    (v!!.parent as ViewGroup).removeView(v)
                    v = null
                    var v: View? = inflater.inflate(GameActivity.instance!!.resources
                            .getIdentifier("launch_screen", "layout", GlobalVariables.packageName), null)
                    GameActivity.instance!!.addContentView(v!!, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    val alpha = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 1.0f)
                    alpha.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            removeLaunchView()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            removeLaunchView()
                        }

                        override fun onAnimationRepeat(animation: Animator) {}

                        override fun onAnimationStart(animation: Animator) {}

                        private fun removeLaunchView() {
                            w("removeLaunchView")
                            if (v != null) {
                                (v!!.parent as ViewGroup).removeView(v)
                                v = null
                            }
                        }

                    })
                    alpha.duration = 3000
                    alpha.start()
                }
            }
        })
        alpha.duration = 5000
        alpha.start()

    }
}
