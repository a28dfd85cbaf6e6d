/*
 * Turns UartService's local broadcasts into steps of the fragment's GSM update, so it must be
 * registered through LocalBroadcastManager, which UartService uses for every report. A connection
 * change only sets fragment.mState. The handshake and the done step are posted to a main-looper
 * Handler, so they run after onReceive returns, while PUSH_FW2 goes on the EventBus at once.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.ixdarix.assistant.bluetooth.UartService
import co.ixdarix.assistant.model.GsmUpdaterEvent
import org.greenrobot.eventbus.EventBus

fun uartStatusChangeReceiver(fragment: DeviceActionsDialogFragment) = UartStatusChangeReceiver(fragment)

/**
 * Receives UartService's local broadcasts on the main thread and moves the GSM update on: the
 * handshake once the UART is ready, PUSH_FW2 on the device's replies, DONE on a reply after the
 * MCU command.
 */
class UartStatusChangeReceiver(
  internal val fragment: DeviceActionsDialogFragment
) : BroadcastReceiver() {

  private val handler = Handler(Looper.getMainLooper())

  override fun onReceive(context: Context?, intent: Intent?) {
    when (intent?.action) {

      UartService.ACTION_GATT_CONNECTED -> {
        Log.d(fragment.tag, "UART_CONNECT_MSG")
        fragment.mState = fragment.UART_PROFILE_CONNECTED
      }

      UartService.ACTION_GATT_DISCONNECTED -> {
        Log.d(fragment.tag, "UART_DISCONNECT_MSG")
        fragment.mState = fragment.UART_PROFILE_DISCONNECTED
      }

      UartService.ACTION_GATT_SERVICES_DISCOVERED -> handler.post(InitialHandshake(this))

      UartService.ACTION_DATA_AVAILABLE -> {
        // The extra is missing when the older notification callback had no value, and such a
        // notification is ignored.
        val rxValue = intent.getByteArrayExtra(UartService.EXTRA_DATA) ?: return
        Log.d(fragment.tag, "RX: ${String(rxValue, Charsets.UTF_8)}")
        // The reply's bytes are not checked: any reply after the MCU command ends the update.
        if (fragment.wasMcuRequestSent) {
          handler.post(PostDoneEvent)
        } else {
          EventBus.getDefault().post(GsmUpdaterEvent(DeviceActionsDialogFragment.GSM_STAGE.PUSH_FW2))
        }
      }

      UartService.DEVICE_DOES_NOT_SUPPORT_UART -> {
        Log.d(fragment.tag, "Device doesn't support UART. Disconnecting")
        fragment.gsmUpdateFailed("device does not support UART")
        fragment.mService?.disconnect()
      }
    }
  }
}
