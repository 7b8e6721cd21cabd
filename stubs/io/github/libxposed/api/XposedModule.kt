// Stand-in for the libxposed API, which no registry serves: only the members this project calls.
package io.github.libxposed.api

import android.app.ActivityThread
import android.content.Context
import android.content.SharedPreferences
import java.lang.reflect.Executable
import java.lang.reflect.Method

interface XposedInterface {
    enum class ExceptionMode { PROTECTIVE }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val executable: Executable
        val thisObject: Any?
        val args: Array<Any?>
        fun proceed(): Any?
    }
}

abstract class XposedModule {
    fun hook(origin: Method) = XposedHost.HookBuilder(origin)

    /**
     * Here it opens the current app's own file; LSPosed serves these from the module instead.
     */
    fun getRemotePreferences(group: String): SharedPreferences = ActivityThread.currentApplication().getSharedPreferences(group, Context.MODE_PRIVATE)

    open fun onPackageLoaded(packageName: String, classLoader: ClassLoader) {}
}
