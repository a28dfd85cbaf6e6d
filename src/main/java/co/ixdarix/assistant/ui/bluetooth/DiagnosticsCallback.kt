package co.ixdarix.assistant.ui.bluetooth

import android.util.Log
import co.ixdarix.assistant.model.DiagnosticRequestEvent
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A 2xx reply marks the button and posts DiagnosticRequestEvent, so the list fetches the device's
 * diagnostics status again; anything else marks the error.
 */
fun diagnosticsCallback(fragment: DeviceActionsDialogFragment) = object : Callback<Void> {
  override fun onResponse(call: Call<Void>, response: Response<Void>) {
    if (response.isSuccessful) {
      fragment.handleDiagnosticB(fragment.diagnosticSuccess)
      EventBus.getDefault().post(DiagnosticRequestEvent())
    } else {
      Log.d(fragment.tag, "diagnostic request ${response.code()}")
      fragment.handleDiagnosticB(fragment.diagnosticFail)
    }
  }

  override fun onFailure(call: Call<Void>, t: Throwable) {
    Log.d(fragment.tag, "diagnostic request onFailure ${t.message}")
    fragment.handleDiagnosticB(fragment.diagnosticFail)
  }
}
