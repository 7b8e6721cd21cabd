/*
 * Intercepts telephony dial and USSD methods so that, while both the app switch and the
 * GSM-blocking switch are on, any number that looks like an MMI/USSD code is stopped before the
 * original method runs. hookPhoneCallAndUssd must be called first, with the telephony process's
 * class loader; it attaches handlePhoneCall to matching methods of three telephony classes. The
 * handler reads the two shared AtomicReference flags on every call, so toggling them takes effect
 * without hooking again. On a block it logs, sends a forensic intent through the supplied callback
 * and a recording broadcast when a Context is found, shows a notice, and returns null as the
 * call's result, or its type's default when primitive.
 */
package dev.jalneria.imsicatcherdetector2.xposed.hooks

import android.content.Context
import android.content.Intent
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import security.SecurityPolicyNotifier
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicReference

class PhoneCallHookDelegate(
    private val module: XposedModule,
    private val appEnabled: AtomicReference<Boolean>,
    private val blockGsm: AtomicReference<Boolean>,
    private val sendForensicBroadcast: (Context, Intent) -> Unit,
    private val log: (Int, String, String) -> Unit
) {
    private fun handlePhoneCall(chain: XposedInterface.Chain): Any? {
        // If either flag is false, the original method runs unchanged.
        if (!appEnabled.get() || !blockGsm.get()) return chain.proceed()

        // A missing or non-String first argument becomes empty, which fails all three checks below
        // and proceeds. For example, "*#06#" matches, "12#" matches through contains, and
        // "5551234" does not.
        val number = (chain.args.firstOrNull() as? String) ?: ""
        // MMI/USSD codes start with * or # or contain #
        val isUssd = number.startsWith("*") || number.startsWith("#") || number.contains("#")
        if (!isUssd) return chain.proceed()

        // Dynamically extract context and phoneId slot
        val thisObject = chain.thisObject
        // If no mContext field is found up the class hierarchy, or it is not a Context, no
        // broadcasts are sent, but the call is still blocked.
        val context = thisObject?.let { getFieldValue(it, "mContext") as? Context }
        var phoneId = 0
        try {
            val method = thisObject?.javaClass?.getMethod("getPhoneId")
            // phoneId stays 0 when getPhoneId is missing, throws or returns a non-Int, so slot 0
            // is reported in those cases.
            phoneId = (if (thisObject != null && method != null) method.invoke(thisObject) as? Int else null) ?: 0
        } catch (e: Throwable) {}

        log(Log.DEBUG, "PhoneCallHookDelegate", "PREVENTED CSFB 2G/3G DOWNGRADE: Blocked USSD MMI Code ($number) on SIM $phoneId while Block 2G/GSM is ACTIVE")

        context?.let { ctx ->
            val intent = Intent().apply {
                putExtra("eventType", "CELL_DOWNGRADE")
                putExtra("description", "USSD CSFB 2G Downgrade Attempt ($number) Blocked by Sentry 2G Protection on SIM $phoneId")
                putExtra("severity", 9)
                putExtra("simSlot", phoneId)
            }
            sendForensicBroadcast(ctx, intent)
            
            // A failure while sending the recording broadcast is swallowed, so the block below
            // still happens.
            try {
                val recordIntent = Intent("dev.jalneria.imsicatcherdetector2.RECORD_BLOCKING_EVENT").apply {
                    setPackage("dev.jalneria.imsicatcherdetector2")
                    putExtra("blockType", "CSFB_USSD_DOWNGRADE")
                    putExtra("description", "USSD 2G/3G CSFB downgrade attempt ($number) blocked on SIM $phoneId")
                    putExtra("severity", 9)
                    putExtra("simSlot", phoneId)
                }
                ctx.sendBroadcast(recordIntent)
            } catch (e: Throwable) {}
        }
        SecurityPolicyNotifier.show("2G/3G CSFB USSD downgrade blocked by Sentry Security Policy")

        // Returning without calling proceed means the original method never runs. A primitive
        // result type gets its default, as null cannot be unboxed.
        val type = (chain.executable as Method).returnType
        return if (type.isPrimitive && type != Void.TYPE) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null // Block dialing or USSD sending
    }

    /**
     * Starts at the runtime class and climbs through superclasses, returning the first declared
     * field with this name. NoSuchFieldException moves one class up, while any other error returns
     * null. It also returns null when no class declares the field.
     */
    private fun getFieldValue(obj: Any, fieldName: String): Any? {
        var current: Class<*>? = obj.javaClass
        while (current != null) {
            try {
                val field = current.getDeclaredField(fieldName)
                field.isAccessible = true
                return field.get(obj)
            } catch (e: NoSuchFieldException) {
                current = current.superclass
            } catch (e: Throwable) {
                return null
            }
        }
        return null
    }

    private fun loadClassSafe(loader: ClassLoader, name: String): Class<*>? {
        return try {
            loader.loadClass(name)
        } catch (e: Throwable) {
            null
        }
    }

    fun hookPhoneCallAndUssd(loader: ClassLoader) {
        try {
            val phoneTargets = listOf(
                "com.android.internal.telephony.GsmCdmaPhone",
                "com.android.internal.telephony.Phone",
                "com.android.internal.telephony.GsmCdmaCallTracker"
            )

            for (className in phoneTargets) {
                try {
                    // Classes this loader cannot load are skipped.
                    val clazz = loadClassSafe(loader, className) ?: continue
                    for (method in clazz.declaredMethods) {
                        // Matching is by name only, so every overload is hooked, including ones
                        // whose first argument is not the number.
                        if (method.name == "dial" || method.name == "handleUssdRequest" || method.name == "sendUssd" || method.name == "dialInternal") {
                            module.hook(method)
                                .setPriority(50)
                                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                                .intercept { chain -> this.handlePhoneCall(chain) }
                        }
                    }
                } catch (e: Throwable) {}
            }
        } catch (e: Throwable) {
            // Only errors outside the per-class loop reach this log; failures for a single class
            // are dropped by the inner catch.
            log(Log.DEBUG, "PhoneCallHookDelegate", "Error hooking Phone USSD/CSFB: ${e.message}")
        }
    }
}
