// Stand-in for the host (LSPosed), which cannot run here: it starts the modules named in
// META-INF/xposed/java_init.list and calls a hooked method through its hookers, highest priority
// first; the last proceed() runs the original.
package io.github.libxposed.api

import io.github.libxposed.api.XposedInterface.ExceptionMode
import io.github.libxposed.api.XposedInterface.Hooker
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object XposedHost {
    val hooks = HashMap<Method, MutableList<HookBuilder>>()

    class HookBuilder(private val origin: Method) {
        var priority = 0
        var mode: ExceptionMode? = null
        lateinit var hooker: Hooker

        fun setPriority(priority: Int) = apply { this.priority = priority }

        fun setExceptionMode(mode: ExceptionMode) = apply { this.mode = mode }

        fun intercept(hooker: Hooker) {
            this.hooker = hooker
            hooks.getOrPut(origin) { mutableListOf() }.run { add(this@HookBuilder); sortByDescending { it.priority } }
        }
    }

    fun load(packageName: String, classLoader: ClassLoader) {
        for (list in javaClass.classLoader.getResources("META-INF/xposed/java_init.list"))
            for (name in list.readText().lines().filter { it.isNotBlank() })
                (Class.forName(name.trim()).getDeclaredConstructor().newInstance() as XposedModule).onPackageLoaded(packageName, classLoader)
    }

    /**
     * Hookers run only for calls made through here; a direct call of the method skips them, unlike
     * a real Xposed host, where every call passes the hooks.
     */
    fun call(method: Method, thisObject: Any?, vararg args: Any?) = Chain(method, thisObject, arrayOf(*args), 0).proceed()

    private class Chain(override val executable: Method, override val thisObject: Any?, override val args: Array<Any?>, val index: Int) : XposedInterface.Chain {
        override fun proceed(): Any? {
            val hook = hooks[executable]?.getOrNull(index)
                ?: return try { executable.invoke(thisObject, *args) } catch (e: InvocationTargetException) { throw e.targetException }
            val next = Chain(executable, thisObject, args, index + 1)
            return try { hook.hooker.intercept(next) } catch (e: Throwable) { if (hook.mode != ExceptionMode.PROTECTIVE) throw e; next.proceed() }
        }
    }
}
