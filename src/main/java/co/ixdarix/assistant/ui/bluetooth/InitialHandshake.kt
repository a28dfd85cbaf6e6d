/*
 * Runnable that writes the UTF-8 bytes of "$START" to the fragment service's RX characteristic,
 * and logs and reports any exception through gsmUpdateFailed.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.util.Log
import java.nio.charset.Charset

class InitialHandshake(
  private val receiver: UartStatusChangeReceiver
) : Runnable {

  override fun run() {
    try {
      val charset = Charset.forName("UTF-8")
      val handshakeMsg = "\$START"

      val handshakeBytes = handshakeMsg.toByteArray(charset)
      Log.d(receiver.fragment.tag, "writing \$START")
      // When mService is null the write is skipped and no failure is reported.
      receiver.fragment.mService?.writeRXCharacteristic(handshakeBytes)
    } catch (e: Exception) {
      Log.d(receiver.fragment.tag, "initial device handshake failed")
      receiver.fragment.gsmUpdateFailed("initial device handshake failed")
    }
  }
}
