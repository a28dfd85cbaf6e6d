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
        // A reply arriving after the activity is destroyed is dropped.
        if (!holder.activity.isDestroyed) {
            // Retrofit gives a null body for non-2xx replies, and that null is still stored here.
            holder.currDevice?.lastDiagnostic = diagnostics
            holder.activity.notifyItem(holder.itemPosition)
        }
    }

    override fun onFailure(call: Call<DiagnosticsStatus>, t: Throwable) {
        Log.d(holder.activity.getTAG(), "error in getDiagnosticsRequest ")
        holder.failDiagnosticText()
    }
}
