/*
 * Click listener that opens the given intent from the holder's activity and briefly disables the
 * holder's VIN view.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.Intent
import android.view.View

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SetDeviceVehicleClickListener(private val holder: BTScannerActivity.RecyclerHolder, private val myIntent: Intent) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.activity.startActivity(myIntent)
        // The coroutine runs in the activity's lifecycleScope, so if the activity is destroyed
        // during the 1000 ms wait the view is never re-enabled.
        holder.activity.lifecycleScope.launch{
            holder.vehicleVinTV.isEnabled = false
            delay(1000)
            holder.vehicleVinTV.isEnabled = true
        }
    }
}
