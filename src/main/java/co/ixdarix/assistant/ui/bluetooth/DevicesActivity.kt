/*
 * Shows a list of devices passed in as JSON, lets the user refresh it from the server, and redraws
 * rows as Bluetooth range and NFC updates arrive. onCreate fills mDevices and hands that same list
 * to DeviceAdapter. Because the adapter keeps a reference rather than a copy, refreshQuery can
 * clear and refill mDevices and then simply notify the adapter. The notify overrides and the
 * BtDeviceRangeEvent handler only redraw rows that already exist. The diagnosticCalledDevices
 * flags must be grown whenever the list grows, so that they keep pace with mDevices.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.ixdarix.assistant.R
import co.ixdarix.assistant.model.BtDeviceRangeEvent
import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.entity.Device
import co.ixdarix.core.data.entity.DevicesData
import co.ixdarix.core.data.repository.OAuthRepository
import co.ixdarix.core.utils.shareFileIntent
import com.google.gson.Gson
import java.io.File
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DevicesActivity : BTScannerActivity() {

    /**
     * Backing list for the adapter. It is set once in onCreate and afterwards only cleared and
     * refilled, so the adapter's reference stays valid.
     */
    private lateinit var mDevices: ArrayList<Device>

    private val TAG: String = "devicedetailtag"

    override fun getTAG(): String {
        return TAG
    }

    private var adapter: DeviceAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The device list arrives as a JSON string of DevicesData under
        // AssistantUtils.INTENT_DEVICES.
        val deviceString = intent?.extras?.getString(AssistantUtils.INTENT_DEVICES)

        val data = Gson().fromJson(
                deviceString,
                DevicesData::class.java
        )
        mDevices = ArrayList()
        // The !! throws if the JSON has no data list. The loop below then adds size + 1 false
        // flags, for example 4 flags for 3 devices, because the range is inclusive.
        mDevices.addAll(data.data!!)

        (0..mDevices.size).forEachIndexed { index, _ ->
            diagnosticCalledDevices.add(index,false)
        }

        initView()
    }

    /**
     * The title shows the device count, for example 3 devices gives the string formatted with 3.
     * The count is fixed here and not updated after a refresh.
     */
    private fun initView() {
        val titleString = resources.getString(R.string.number_of_devices_found)
        val formattedTitle = String.format(titleString,mDevices.size)
        supportActionBar?.title = formattedTitle

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Passes mDevices itself, so later changes to mDevices show up in the adapter after a
        // notify call.
        adapter = DeviceAdapter(this, mDevices)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun getLayout(): Int {
        return R.layout.activity_items
    }

    override fun onStop() {
        super.onStop()
        // Rebinds every row whenever the activity leaves the screen.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Writes the new NFC address straight into the shared list, so mDevices sees it too, then
     * redraws that row. pos must be a valid index or the list access throws.
     */
    override fun notifyDeviceNfc(pos: Int, newNfc: String?) {
        adapter?.list?.let {
            it[pos]?.nfc_mac_address = newNfc
        }
        adapter?.notifyItemChanged(pos)
    }

    override fun notifyItem(pos: Int) {
        adapter?.notifyItemChanged(pos)
    }

    override fun notifyAllItems(){
        adapter?.notifyDataSetChanged()
    }

    /**
     * Receives range events through EventBus. Only the first matching row is redrawn; no list data
     * is changed.
     */
    @Subscribe
    fun onDeviceRangeChanged(event: BtDeviceRangeEvent) {
        // Without an adapter there are no rows to match, so the user is told and the event is
        // dropped.
        if (adapter == null) {
            Toast.makeText(this, "Can't update list", Toast.LENGTH_LONG).apply {
                view.background.setTint(ContextCompat.getColor(this@DevicesActivity, co.ixdarix.core.R.color.dark_bg))
                view.findViewById<TextView>(android.R.id.message).apply {
                    setTextColor(ContextCompat.getColor(this@DevicesActivity, co.ixdarix.core.R.color.white_text))
                    setBackgroundColor(ContextCompat.getColor(this@DevicesActivity, co.ixdarix.core.R.color.fulltransparent))
                }
            }.show()
            return
        }

        var i = 0
        var didContain = false
        // Ixdarix devices are matched by their Bluetooth address once colons are added; other
        // devices are matched by their NFC MAC address.
        if (event.isIxdarix) {
            for (device in adapter!!.list) {
                if (AssistantUtils.contains(AssistantUtils.addColonToAddress(device?.bluetooth_address), event.deviceBtAddress)) {
                    // indexOf returns the first element equal to this device, which is the row
                    // just found by the loop.
                    i = adapter!!.list.indexOf(device)
                    didContain = true
                    break
                }
            }
        } else {
            for (device in adapter!!.list) {
                if (AssistantUtils.contains(device?.nfc_mac_address,event.deviceBtAddress)) {
                    i = adapter!!.list.indexOf(device)
                    didContain = true
                    break
                }
            }
        }

        // i stays 0 unless a match was found, so didContain keeps row 0 from being redrawn by
        // mistake.
        if (didContain)
            adapter!!.notifyItemChanged(i)
    }

    override fun showShareView(filepath: String) {
        findViewById<LinearLayout>(R.id.shareLL)?.visibility = View.VISIBLE
        // File.length() gives 0 if the file does not exist.
        val fileSize = File(filepath).length()
        val fileNameString = getString(R.string.share_log_file)
        val filename: String = try {
            // Keeps the text after the last slash, so "/logs/scan.txt" becomes "scan.txt". A path
            // with no slash gives lastIndexOf -1, so substring(0) returns the whole path.
            filepath.substring(filepath.lastIndexOf("/") + 1)
        } catch (ex: Exception) {
            filepath
        }
        val formattedTitle = String.format(fileNameString, filename, fileSize)
        findViewById<Button>(R.id.shareB)?.text = formattedTitle
        // The listener captures filepath, so each call replaces the button's target with the
        // newest file.
        findViewById<Button>(R.id.shareB)?.setOnClickListener {
            shareFileIntent(filepath, getString(R.string.share_log), getString(R.string.share_via),this)
        }
    }

    /**
     * Re-runs the last saved device query for the current team and replaces the list with the
     * result.
     */
    override fun refreshQuery() {
        val teamId = OAuthRepository.getTeamId()
        if (teamId == null){
            Toast.makeText(this, "Can't procedd, team id is null", Toast.LENGTH_LONG).apply {
                view.background.setTint(ContextCompat.getColor(this@DevicesActivity, co.ixdarix.core.R.color.dark_bg))
                view.findViewById<TextView>(android.R.id.message).apply {
                    setTextColor(ContextCompat.getColor(this@DevicesActivity, co.ixdarix.core.R.color.white_text))
                    setBackgroundColor(ContextCompat.getColor(this@DevicesActivity, co.ixdarix.core.R.color.fulltransparent))
                }
            }.show()
            return
        }

        val lastDeviceQuery = AssistantSharedPresImpl.getLastDeviceQuery(this)
        val failToast = Toast.makeText(applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_LONG)

        // With no saved query there is nothing to repeat, so the pull-to-refresh spinner is
        // stopped and the failure toast shown.
        if (lastDeviceQuery.isEmpty()){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
            failToast.show()
            return
        }

        // The request runs asynchronously; the callbacks below are the only place the spinner is
        // stopped once the request has been sent.
        ixdarixServices.fetchDeviceSerial(teamId,lastDeviceQuery,true)
                .enqueue(object : Callback<DevicesData> {
                    override fun onResponse(call: Call<DevicesData>, response: Response<DevicesData>) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
                        if (response.isSuccessful) {
                            val responseBody = response.body()
                            // A null or empty result shows the "no device" text and leaves the old
                            // rows in place, rather than clearing them.
                            if (responseBody == null || responseBody.data?.isEmpty() == true) {
                                findViewById<TextView>(R.id.errorNoDeviceTV).visibility = View.VISIBLE
                                return
                            }
                            responseBody.data?.let {
                                // The list is cleared and refilled in place instead of being
                                // reassigned, because the adapter holds this same list object.
                                mDevices.clear()
                                mDevices.addAll(it)
                                findViewById<TextView>(R.id.errorNoDeviceTV).visibility = View.GONE
                                // One diagnostics flag a row, as in onCreate.
                                while (diagnosticCalledDevices.size <= mDevices.size) diagnosticCalledDevices.add(false)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            Log.d("vehiclesproblem", "onResponse: " + response.errorBody())
                            failToast.show()
                        }
                    }

                    // A network or parsing failure leaves the current list untouched.
                    override fun onFailure(call: Call<DevicesData>, t: Throwable) {
                        Log.d(TAG, "response onFailure " + t.message)
                        t.printStackTrace()
                        failToast.show()
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
                    }
                })
    }

    /**
     * Adapter over the activity's shared device list. Every row uses the item_device layout and a
     * DeviceHolder.
     */
    inner class DeviceAdapter : RecyclerView.Adapter<RecyclerHolder>{
        private var mInflater: LayoutInflater
        val list: List<Device?>

        constructor(context: Context, list: List<Device?>) : super() {
            this.list = list
            mInflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHolder {
            val view = mInflater.inflate(R.layout.item_device, parent, false)
            return DeviceHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerHolder, position: Int) {
            // The bound item may be null, since the list type allows null entries; DeviceHolder
            // handles that case.
            holder.bind(list[position], position)
        }

        override fun getItemCount(): Int { return list.size }
    }

    inner class DeviceHolder(itemView: View) : RecyclerHolder(itemView) {

        override fun bind(item: Any?, position: Int) {

            // Position and device are stored on the holder before setDeviceTextInfo runs, which
            // reads them.
            itemPosition = position

            // The safe cast turns a null or non-Device item into null instead of throwing.
            currDevice = item as? Device

            if (currDevice == null) {
                // The position is logged 1-based, so row 0 is reported as 1.
                Log.d("nulldevicelog", "DA: Device is null at position ${position + 1}")
            }

            // Set cardview background color
            deviceCV.setCardBackgroundColor(ContextCompat.getColor(this@DevicesActivity, R.color.white))
            // set padding
            val scale = resources.displayMetrics.density
            // Converts dp to pixels, rounding with + 0.5. At density 2.0, 4 dp gives 8.5,
            // truncated to 8 px, and 12 dp gives 24 px. At density 1.5 the values are 6 px and 18
            // px.
            val horizontalPadding = (4 * scale + 0.5f).toInt()
            val verticalPadding = (12 * scale + 0.5f).toInt()

            // Padding and card colour are reset on every bind, so recycled rows never keep values
            // from an earlier row.
            deviceRL.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            setDeviceTextInfo()
        }


    }
}
