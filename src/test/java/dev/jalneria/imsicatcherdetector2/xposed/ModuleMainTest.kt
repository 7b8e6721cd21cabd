/*
 * Tests the module by loading it through XposedHost as the phone process would, then driving
 * GsmCdmaPhone.handleUssdRequest through the registered hook chain. The switches are written into
 * the app's "settings" preferences, which is the file getRemotePreferences opens here, so the
 * module's listener picks up later changes without a reload. XposedHost.hooks is one global map,
 * so each load must follow a clear. ModuleExample runs the same path for numbers and switches
 * given as system properties and prints what each call produced.
 */
package dev.jalneria.imsicatcherdetector2.xposed

import android.content.Context
import android.os.Looper
import android.os.ResultReceiver
import com.android.internal.telephony.GsmCdmaPhone
import io.github.libxposed.api.XposedHost
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.setField

/**
 * commit() writes synchronously, so the module's listener has already updated its switches when
 * the next sendUssd runs.
 */
fun setSwitches(appEnabled: Boolean, blockGsm: Boolean) {
    getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("app_enabled", appEnabled).putBoolean("block_gsm", blockGsm).commit()
}

/** A real GsmCdmaPhone made without its constructor. */
fun newPhone(context: Context?, sim: Int): GsmCdmaPhone {
    // allocateInstance skips every constructor, so only mContext and mPhoneId are set and all
    // other fields keep their defaults.
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    return (unsafe.allocateInstance(GsmCdmaPhone::class.java) as GsmCdmaPhone).apply { setField(this, "mContext", context); setField(this, "mPhoneId", sim) }
}

/**
 * Calling through XposedHost runs the hookers before the original, and idling the main looper then
 * runs posted work, such as the Toast, before the caller asserts.
 */
fun sendUssd(phone: GsmCdmaPhone, number: String?): Any? =
    XposedHost.call(GsmCdmaPhone::class.java.getMethod("handleUssdRequest", String::class.java, ResultReceiver::class.java),
        phone, number, ResultReceiver(null)).also { shadowOf(Looper.getMainLooper()).idle() }

@RunWith(RobolectricTestRunner::class)
class ModuleMainTest {
    /**
     * A getter, so each use reads the current list of sent intents.
     */
    private val broadcasts get() = shadowOf(getApplication()).broadcastIntents

    @Before
    fun loadPhoneProcess() {
        // The map outlives each test, so without this each load would add a second set of hookers
        // to the same methods.
        XposedHost.hooks.clear()
        setSwitches(appEnabled = true, blockGsm = true)
        XposedHost.load("com.android.phone", javaClass.classLoader!!)
    }

    @Test
    fun startHooksTelephonyOnlyInPhoneProcess() {
        // The phone process registers six hooks, and any other package must register none.
        assertEquals(6, XposedHost.hooks.size)
        XposedHost.hooks.clear()
        XposedHost.load("com.android.settings", javaClass.classLoader!!)
        assertTrue(XposedHost.hooks.isEmpty())
    }

    @Test
    fun ussdCodeIsBlockedLoggedBroadcastAndNoticed() {
        // A blocked request returns false instead of running the original, and single() also
        // requires exactly one log line under this tag.
        assertEquals(false, sendUssd(newPhone(getApplication(), 1), "*#06#"))
        assertTrue(ShadowLog.getLogsForTag("PhoneCallHookDelegate").single().msg.contains("(*#06#) on SIM 1"))
        // The forensic event is sent first and the record event second.
        val (forensic, record) = broadcasts
        assertEquals("dev.jalneria.imsicatcherdetector2.FORENSIC_EVENT", forensic.action)
        assertEquals("dev.jalneria.imsicatcherdetector2", forensic.`package`)
        assertEquals(1, forensic.getIntExtra("simSlot", -1))
        assertEquals("dev.jalneria.imsicatcherdetector2.RECORD_BLOCKING_EVENT", record.action)
        assertEquals("2G/3G CSFB USSD downgrade blocked by Sentry Security Policy", ShadowToast.getTextOfLatestToast())

        // With no Context on the phone it is still blocked, without broadcasts.
        assertEquals(false, sendUssd(newPhone(null, 0), "12#"))
        // Still two broadcasts, so the call with a null Context sent none.
        assertEquals(2, broadcasts.size)
    }

    @Test
    fun plainNumberAndSwitchedOffBlockingRunTheOriginal() {
        val phone = newPhone(getApplication(), 0)
        // A number that is not a USSD code reaches the original, whose result true comes back
        // unchanged.
        assertEquals(true, sendUssd(phone, "5551234"))
        assertEquals(true, sendUssd(phone, null))
        // Turning off either switch alone lets the code through, and the change takes effect
        // without loading again.
        setSwitches(appEnabled = true, blockGsm = false)
        assertEquals(true, sendUssd(phone, "*#06#"))
        setSwitches(appEnabled = false, blockGsm = true)
        assertEquals(true, sendUssd(phone, "*#06#"))
    }
}

// The start (see README): sends each of -Dnumbers through the hooks to GsmCdmaPhone.handleUssdRequest.
@RunWith(RobolectricTestRunner::class)
class ModuleExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Each switch defaults to true when its property is absent.
        setSwitches(System.getProperty("app_enabled", "true").toBoolean(), System.getProperty("block_gsm", "true").toBoolean())
        XposedHost.load("com.android.phone", javaClass.classLoader!!)
        val phone = newPhone(getApplication(), Integer.getInteger("sim", 0))
        val app = shadowOf(getApplication())
        // Numbers are comma-separated, so "*#06#,5551234" makes two calls.
        for (number in System.getProperty("numbers", "*#06#").split(",")) {
            // Cleared before each number, so the printed broadcasts and notice come from this call
            // only.
            app.clearBroadcastIntents()
            ShadowToast.reset()
            println("$number: returned ${sendUssd(phone, number)}")
            for (intent in app.broadcastIntents) println("  broadcast $intent: ${intent.extras}")
            ShadowToast.getTextOfLatestToast()?.let { println("  notice: $it") }
        }
    }
}
