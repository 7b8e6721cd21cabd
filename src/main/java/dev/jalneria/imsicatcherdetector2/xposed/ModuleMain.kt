// The module entry: in the phone process it keeps the app's two switches current and hooks dialling and USSD.
package dev.jalneria.imsicatcherdetector2.xposed

import android.content.SharedPreferences
import android.util.Log
import dev.jalneria.imsicatcherdetector2.xposed.hooks.PhoneCallHookDelegate
import io.github.libxposed.api.XposedModule
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs in every process, but only hooks when loaded into the phone process.
 */
class ModuleMain : XposedModule() {
    /**
     * Both switches are shared by reference with PhoneCallHookDelegate, so the listener's later
     * writes reach the hooks without hooking again.
     */
    private val appEnabled = AtomicReference(false)
    private val blockGsm = AtomicReference(false)

    // A field, as SharedPreferences holds its listeners weakly.
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, _ -> readSwitches(prefs) }

    /**
     * A key that is absent reads as false, so both switches start off until the app writes them.
     */
    private fun readSwitches(prefs: SharedPreferences) {
        appEnabled.set(prefs.getBoolean("app_enabled", false))
        blockGsm.set(prefs.getBoolean("block_gsm", false))
    }

    override fun onPackageLoaded(packageName: String, classLoader: ClassLoader) {
        if (packageName != "com.android.phone") return
        val prefs = getRemotePreferences("settings")
        // Read once before registering, so the values hold even if no change ever arrives.
        readSwitches(prefs)
        prefs.registerOnSharedPreferenceChangeListener(settingsListener)

        // The delegate is given a sender that turns any intent into the app's forensic event,
        // delivered only to the app's package, and Log.println as its logger.
        PhoneCallHookDelegate(this, appEnabled, blockGsm, { ctx, intent ->
            intent.action = "dev.jalneria.imsicatcherdetector2.FORENSIC_EVENT"
            intent.setPackage("dev.jalneria.imsicatcherdetector2")
            ctx.sendBroadcast(intent)
        }, Log::println).hookPhoneCallAndUssd(classLoader)
    }
}
