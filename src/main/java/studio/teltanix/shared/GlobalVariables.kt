/*
 * Holds process-wide mutable state in a singleton: app identity, Android service and package
 * handles, and runtime flags. Every field is a plain var with no synchronization, and the nullable
 * ones stay null until some code assigns them, so readers must handle null. The random ID is made
 * once per process, when the object is first used.
 */
package studio.teltanix.shared

import android.app.ActivityManager
import android.app.Application
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Bundle

import java.util.UUID

import org.cocos2dx.javascript.AppActivity

/**
 * 该类中是需要在不同模块中|不同阶段中使用的全局变量（静态变量）
 */
object GlobalVariables {


    /** 包名 */
    var packageName: String? = null
    /** 版本名称 */
    var versionName: String? = null
    /** 版本号 */
    var versionCode: Int? = null
    /** 来源 */
    var source1: String? = null
    /**
     * Null until assigned; callers must check before reading resources.
     */
    var resources: Resources? = null

    /**
     * Nullable Bundle; reading keys needs a null check first.
     */
    var metaData: Bundle? = null
    var application: Application? = null
    /// 正在运行的Activity
    var gameActivity: AppActivity? = null
    /// 正在运行的Activity所处进程的ID
    var applicationPid: Int = 0
    // 是否可调试
    var isDebuggable: Boolean = false

    /** 内置sp */
    var preferences: SharedPreferences? = null

    /**
     * 用于talkingdata数据统计的ID，预先随机生成
     */
    var talkingDataDeviceId: String = UUID.randomUUID().toString()

    /** 资源版本 */
    var assetVersion: Int = 0
    /** 是否处于审核状态 */
    var isInReview: Boolean = false

    /**
     * Like the package handles below, this starts null and is never filled in here.
     */
    var activityManager: ActivityManager? = null
    var packageInfo: PackageInfo? = null
    var applicationInfo: ApplicationInfo? = null
}
