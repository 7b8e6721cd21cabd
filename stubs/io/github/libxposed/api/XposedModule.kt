// Stand-in for the libxposed API, which no registry serves: only the members this project calls.
package io.github.libxposed.api

import android.app.ActivityThread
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

    // Remote preferences stand in as the process's own SharedPreferences of that name.
    fun getRemotePreferences(group: String): SharedPreferences = ActivityThread.currentApplication().getSharedPreferences(group, 0)

    open fun onPackageLoaded(packageName: String, classLoader: ClassLoader) {}
}
