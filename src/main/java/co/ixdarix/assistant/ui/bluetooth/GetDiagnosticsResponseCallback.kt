/*
 * Retrofit callback for one row's diagnostics request. A successful reply stores its body as the
 * row device's lastDiagnostic and refreshes that row. A failed call or a non-2xx reply logs the
 * error and marks the row's diagnostic text as failed.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.util.Log

import co.ixdarix.core.data.entity.DiagnosticsStatus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetDiagnosticsResponseCallback(private val holder: BTScannerActivity.RecyclerHolder) :
    Callback<DiagnosticsStatus> {
    override fun onResponse(call: Call<DiagnosticsStatus>, response: Response<DiagnosticsStatus>) {
        val diagnostics = response.body()
        // A non-2xx reply keeps the last diagnostic and shows the failure, as onFailure does.
        if (!response.isSuccessful) return onFailure(call, Throwable("HTTP ${response.code()}"))
        // A reply that arrives after the activity is destroyed changes nothing, so no row is
        // refreshed on a dead screen.
        if (!holder.activity.isDestroyed) {
            holder.currDevice?.lastDiagnostic = diagnostics
            holder.activity.notifyItem(holder.itemPosition)
        }
    }

    override fun onFailure(call: Call<DiagnosticsStatus>, t: Throwable) {
        Log.d(holder.activity.getTAG(), "error in getDiagnosticsRequest ")
        holder.failDiagnosticText()
    }
}
