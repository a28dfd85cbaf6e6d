package co.ixdarix.assistant.ui.bluetooth

import androidx.lifecycle.Observer
import co.ixdarix.assistant.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates the log file on the caller's (IO) dispatcher, then connects on the main thread and hands
 * every connection state to deviceConnectionForLog. Without a file nothing is connected.
 */
suspend fun logRetrieverTask(fragment: DeviceActionsDialogFragment) {
  fragment.logFile = fragment.mCanlogger.initLogFile()
  withContext(Dispatchers.Main) {
    if (fragment.logFile == null) {
      fragment.logCanUtilsB?.progress = -1
      fragment.logCanUtilsB?.text = fragment.getString(R.string.error_request_button)
      return@withContext
    }
    fragment.mBluetoothApi.connect(fragment.btAddress).observe(fragment, Observer { btRequest ->
      btRequest?.let { fragment.deviceConnectionForLog(it) }
    })
  }
}
