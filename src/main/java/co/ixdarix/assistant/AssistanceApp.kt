/*
 * Keeps the application's link to a bound LoggerService: a successful bind stores the instance
 * unwrapped from its binder, and a lost connection clears it back to null.
 */
package co.ixdarix.assistant

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import co.ixdarix.assistant.bluetooth.LoggerService
import co.ixdarix.core.CoreApp

class AssistanceApp : CoreApp() {
    var mLoggerService: LoggerService? = null

    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Matching by class-name suffix leaves other services bound through this connection
            // unaffected.
            if (className.className.endsWith("LoggerService")) {
                mLoggerService = (service as LoggerService.LoggerServiceBinder).service
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            if (className.className.endsWith("LoggerService")) {
                mLoggerService = null
            }
        }
    }
}
