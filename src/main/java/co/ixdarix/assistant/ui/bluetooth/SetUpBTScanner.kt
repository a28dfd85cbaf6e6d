/*
 * Sets up a BTScannerActivity. It fills the activity's retrofit, ixdarixServices,
 * mNfcProgressDialog, mNfcListDialogBuilder and mAlertDialog fields, so it must run before code
 * that reads them. It also styles swipe-to-refresh to call refreshQuery and starts
 * loopNearbyDevices. It then requests Bluetooth and shows or hides the noBt banner as the BLE
 * state changes. Tapping the banner asks again and restarts scanning.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.app.ProgressDialog
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.ixdarix.assistant.R
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient

import com.polidea.rxandroidble2.RxBleClient

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun setUpBTScanner(btScannerActivity: BTScannerActivity) {
    with(btScannerActivity) {
        retrofit = RetrofitClient.getClient(
            btScannerActivity
        )
        // Depends on retrofit being assigned just above.
        ixdarixServices = retrofit.create(IxdarixServices::class.java)

        mNfcProgressDialog = ProgressDialog(this)
        mNfcProgressDialog?.apply {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // Indeterminate spinner that the user can cancel.
            isIndeterminate = true
            setCancelable(true)
            setMessage(getString(R.string.updating_nfc))
        }

        // The safe call skips styling when the layout has no swipeRefresh view; the indicator
        // cycles through the three colours.
        findViewById<SwipeRefreshLayout>(
            R.id.swipeRefresh
        )?.setColorSchemeColors(
            ContextCompat.getColor(
                this,
                R.color.button_blue
            ),
            ContextCompat.getColor(
                this,
                R.color.colorAccent
            ),
            ContextCompat.getColor(
                this,
                R.color.black
            )
        )

        // refresh data on swipe down
        findViewById<SwipeRefreshLayout>(
            R.id.swipeRefresh
        )?.setOnRefreshListener {
            refreshQuery()
        }

        mNfcListDialogBuilder = AlertDialog.Builder(this)
        // Created before any items or title are set on the builder.
        mAlertDialog = mNfcListDialogBuilder?.create()
        loopNearbyDevices()
        // check bluetooth on
        mBluetoothApi.turnBtOnInstantly()
        // LiveData observation bound to the activity's lifecycle; states other than READY and
        // BLUETOOTH_NOT_ENABLED leave the banner's visibility unchanged.
        mBluetoothApi.getBleState().observe(
            btScannerActivity,
            Observer { state ->
            when (state) {
                RxBleClient.State.READY -> {
                    findViewById<LinearLayout?>(R.id.noBt)?.visibility =
                        View.GONE
                }
                RxBleClient.State.BLUETOOTH_NOT_ENABLED -> {
                    findViewById<LinearLayout?>(R.id.noBt)?.visibility =
                        View.VISIBLE
                }
                else -> Unit
            }
        })
        findViewById<LinearLayout?>(R.id.noBt)?.setOnClickListener {
            mBluetoothApi.turnBtOnInstantly()
            // Waits 1000 ms after the enable request before restarting; the launch is cancelled if
            // the activity is destroyed first.
            lifecycleScope.launch {
                delay(1000)
                restartStartScanAndObserve()
            }
        }
    }
}
