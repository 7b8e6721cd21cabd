// Shows a security-policy notice as a long Toast, posted to the main looper of the process.
package security

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object SecurityPolicyNotifier {
    fun show(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ActivityThread.currentApplication(), message, Toast.LENGTH_LONG).show()
        }
    }
}
