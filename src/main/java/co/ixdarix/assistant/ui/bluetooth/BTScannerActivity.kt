package co.ixdarix.assistant.ui.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.R
import co.ixdarix.assistant.model.AssetAddedEvent
import co.ixdarix.assistant.model.BtDeviceRangeEvent
import co.ixdarix.assistant.model.DiagnosticRequestEvent
import co.ixdarix.assistant.model.GsmUpdaterClosed
import co.ixdarix.assistant.model.SensorAddedEvent
import co.ixdarix.assistant.model.StopLoggerEvent
import co.ixdarix.assistant.ui.AddVehicleActivity
import co.ixdarix.assistant.ui.bluetooth.adapter.NfcAdapter
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.entity.Device
import co.ixdarix.core.data.entity.DiagnosticsStatus
import co.ixdarix.core.data.entity.Firmware
import co.ixdarix.core.data.entity.NfcRequest
import co.ixdarix.core.data.entity.Vehicle
import co.ixdarix.core.data.entity.j1939.DeviceSettings
import co.ixdarix.core.utils.gson
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import java.io.Serializable
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

//TODO simplify
abstract class BTScannerActivity : AppCompatActivity() {
    //Our retrofit service
    internal lateinit var retrofit: Retrofit

    //Bluetooth scanning and connection api
    internal val mBluetoothApi: BluetoothApi by lazy { BluetoothApiProvider() }

    //The dialogs and views for the activity
    internal var mAlertDialog: AlertDialog? = null
    internal var mNfcListDialogBuilder: AlertDialog.Builder? = null

    internal var view: View? = null
    internal var fragmentManager: FragmentManager = supportFragmentManager
    internal var mNfcProgressDialog: ProgressDialog? = null
    private var mMenu: Menu? = null
    private var noNfcFoundTV: TextView? = null
    private var nfcsLV: ListView? = null
    // The row whose NFC dialog is open; a reader found meanwhile is added to its list.
    internal var nfcDialogHolder: RecyclerHolder? = null
    /**
     * Row indices set by taps inside RecyclerHolder and read later by the event handlers and
     * network callbacks.
     */
    var deviceDiagnosticPosition = 0
    var nfcUpdatedPosition = 0

    internal fun loopNearbyDevices() {
        lifecycleScope.launch {
            delay(1000)
            // Each pass scans for about 15 s (five 3 s steps), then pauses 5 s, so a full cycle
            // takes roughly 20 s.
            while (true) {
                val scanSteps = 5
                // While the activity is stopped (onStop ends the scan) no scan starts: the loop
                // waits here until onStart.
                whenStarted { restartStartScanAndObserve() }
                for (i in 0 until scanSteps) {
                    // Pruning runs every 3 s while scanning, so an entry is dropped between 6 s
                    // and about 9 s after its last sighting.
                    removeOldDevices()
                    //Check if device is connected
                    updateConnectedDevices()
                    delay(3000)
                }

                stopScan()
                delay(5000)
            }
        }
    }

    //Function to restart and start the scan
    internal fun restartStartScanAndObserve() {
        // Stop the scan if we already started it
        stopScan()

        // Start the new scan
        val startedScan = mBluetoothApi.startNearbyScan(null)
        // On failure no observer is attached; loopNearbyDevices tries again on its next cycle.
        if (!startedScan) {
            Toast.makeText(this, getString(R.string.error_ble_scan), Toast.LENGTH_LONG).show()
            setAppbarScanText(BluetoothApi.ScanState.ScanError)
            return
        }

        setAppbarScanText(BluetoothApi.ScanState.Scanning)

        Log.d(getTAG(), "starting scan, ${scannedDevicesMap.size} captes, ${scannedNfcsMap.size} nfcs")

        // Observe the devices scanned, then check which are captes or nfcs
        mBluetoothApi.scannedDevicesLD.observe(this) {
            // A fresh observer is handed the current LiveData value at once, so the last device
            // reported before a stop counts as seen again on restart.
            val device: BluetoothDevice = it.first
            // Matching is done purely on the advertised name, so unnamed devices cannot be
            // classified.
            if (device.name == null) return@observe

            // Add devices to scan based on name
            foundNearbyDevice(device)
        }
    }


    internal fun stopScan() {
        removeOldDevices()
        mBluetoothApi.stopNearbyScan()

        setAppbarScanText(BluetoothApi.ScanState.ScanStopped)

        Log.d(getTAG(), "stopped scan, ${scannedDevicesMap.size} captes, ${scannedNfcsMap.size} nfcs")

        // Only one observer is attached at a time, because restartStartScanAndObserve always calls
        // stopScan before observing again.
        mBluetoothApi.scannedDevicesLD.removeObservers(this)
    }

    //Add a scanned device to the correct map
    private fun foundNearbyDevice(device: BluetoothDevice) {
        //If we found a ixdarix
        if (AssistantUtils.contains(device.name, AssistantUtils.WE_IXDARIX) || AssistantUtils.contains(device.name, AssistantUtils.GSM_UP)) {
            //If we don't have it
            if (!haveThisDevice(device.address.toString(), scannedDevicesMap)) {


                //Create a new ixdarix with its value, and set mac address
                val id = Random().nextInt()
                // Entries are deduplicated by MAC in haveThisDevice, not by map key. The random id
                // only gives the new Device a value.
                val foundDevice = Device(id)
                foundDevice.bluetooth_address = device.address.toString()

                //Add it to when nearby captes
                scannedDevicesMap[foundDevice] = System.currentTimeMillis()

                //Announce that it is in range
                EventBus.getDefault().post(
                    BtDeviceRangeEvent(
                        checkNotNull(
                            foundDevice.bluetooth_address
                        ), true
                    )
                )

            }

            //Else if it is a nfc reader
        } else if (AssistantUtils.contains(device.name, AssistantUtils.NFC_BT_ACR)) {
            //If we dont have it
            val readerAddress = AssistantUtils.swapMacEndianness(device.address.toString())
            // The reader MAC is stored with its byte order swapped. This lookup and the match
            // against nfc_mac_address in setDeviceNfcMac both use that swapped form.
            if (!haveThisDevice(readerAddress, scannedNfcsMap)) {

                //Create a new nfc with its value, and set mac address
                val id = Random().nextInt()
                val foundDevice = Device(id)
                foundDevice.fullBtName = device.name.toString()
                foundDevice.bluetooth_address = readerAddress

                //Add it to when nearby nfcs
                scannedNfcsMap[foundDevice] = System.currentTimeMillis()

                //Add it to the list, if its open in nfc dialog
                if (mAlertDialog?.isShowing == true) {
                    // Adds a reader found while the NFC dialog is showing, without reopening the
                    // dialog.
                    addNewReaderToNfcAdapter()
                }

                //Announce that it is in range
                EventBus.getDefault().post(
                    BtDeviceRangeEvent(
                        checkNotNull(
                            foundDevice.bluetooth_address
                        ), false
                    )
                )
            }
        }
    }

    //Do we already have a device id ?
    private fun haveThisDevice(btDeviceMac: String, devicesMap: LinkedHashMap<Device, Long>): Boolean {

        //Check all known scanned devices, by mac
        for (device in devicesMap.keys) {
            // The timestamp is written while the keys are being iterated. In this
            // insertion-ordered LinkedHashMap, replacing the value of an existing key is not a
            // structural change, so the iteration stays valid.
            if (AssistantUtils.contains(device.bluetooth_address, btDeviceMac)) {
                //If it exists
                //Update last seen value
                devicesMap[device] = System.currentTimeMillis()
                return true
            }
        }

        // If Device is not in map
        return false
    }

    //The time it takes for a ixdarix to be killed, in milliseconds
    private val deviceLifetime: Long = 6000L

    //Remove scaned devices and nfcs after their life expires
    private fun removeOldDevices() {
        // The 6 s lifetime is longer than the 5 s pause between scans. Entries seen just before a
        // stop survive the pause and get about 3 s of the next scan to be refreshed before pruning
        // drops them.
        val iterator = scannedDevicesMap.keys.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            //If the time from last seen is over the specified amount
            if (System.currentTimeMillis() - scannedDevicesMap[device]!! >= deviceLifetime) {
                // The boolean is true for captes and false for NFC readers, both when an entry
                // appears and when it expires. It tells the kind of device, not whether it came or
                // went.
                EventBus.getDefault()
                    .post(BtDeviceRangeEvent(checkNotNull(device.bluetooth_address), true))


                //Remove it from the list, and print a log out
                iterator.remove()
                Log.d(
                    getTAG(),
                    "deleted device ${checkNotNull(device.bluetooth_address)}, ${scannedDevicesMap.size} ixdarix devices"
                )
            }
        }
        val nfcIterator = scannedNfcsMap.keys.iterator()
        while (nfcIterator.hasNext()) {
            val scannedDevice = nfcIterator.next()
            //If the time from last seen is over the specified amount
            if (System.currentTimeMillis() - scannedNfcsMap[scannedDevice]!! >= deviceLifetime) {
                EventBus.getDefault()
                    .post(
                        BtDeviceRangeEvent(
                            checkNotNull(
                                scannedDevice.bluetooth_address
                            ), false
                        )
                    )

                //Remove it from the list, and print a log out
                nfcIterator.remove()
                Log.d(
                    getTAG(),
                    "deleted nfc ${checkNotNull(scannedDevice.bluetooth_address)}, ${scannedNfcsMap.size} nfc devices"
                )
            }
        }
    }

    // Gets devices from bluetooth api, and matches with UI.
    // update UI if connected
    private val connectedDevices =
        ArrayList<String>()
    private fun updateConnectedDevices() {
        var notify = false
        // The elvis operator binds tighter than !=, so a null list counts as size 0. When the
        // counts differ the cache is rebuilt from scratch; otherwise only the status changes below
        // are applied.
        if (connectedDevices.size != mBluetoothApi.getConnectedDevicesLD().value?.size ?: 0) {
            connectedDevices.clear()
            notify = true
            Log.d(getTAG(), "getConnectedDevicesLD clearing")
        }

        mBluetoothApi.getConnectedDevicesLD().value?.forEach { status ->
            val bluetoothAddress = status.rxDevice.macAddress.replace(":", "")
            // MACs are kept without colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which
            // is the form setDeviceDistance compares against currDevice.bluetooth_address.
            val statusValue = status.connectionStatusLD.value

            Log.d(getTAG(), "getConnectedDevicesLD loop $bluetoothAddress ${statusValue}")

            if (statusValue is IxdarixRequest.SUCCESS<*>) {
                if (connectedDevices.contains(bluetoothAddress)) {
                    // Already connected
                    return@forEach
                }

                notify = true

                Log.d(getTAG(), "getConnectedDevicesLD Adding ${bluetoothAddress}")
                connectedDevices.add(bluetoothAddress)
            } else if (statusValue is IxdarixRequest.FAILURE || statusValue is IxdarixRequest.LOADING) {
                // Loading counts as not connected. notify is raised even when the address was
                // absent, so the list is redrawn. Statuses other than SUCCESS, FAILURE and LOADING
                // leave the cache as it is.
                notify = true

                connectedDevices.remove(bluetoothAddress)
                Log.d(getTAG(), "getConnectedDevicesLD Removing ${bluetoothAddress}")
            }
        }

        if (notify)
            notifyAllItems()
    }

    /*
     * FOR DIAGNOSTICS
     * */
    protected var diagnosticCalledDevices = ArrayList<Boolean>()

    /*
     * FOR ADDING NEARBY DEVIES
     * */
    protected val scannedDevicesMap = LinkedHashMap<Device, Long>()
    protected val scannedNfcsMap = LinkedHashMap<Device, Long>()
    private var nfcAdapter: NfcAdapter? = null
    internal lateinit var ixdarixServices: IxdarixServices

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        // Sets up the services, dialogs and swipe refresh, and starts the one scan loop.
        setUpBTScanner(this)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, and EventBus throws when the same
        // subscriber registers twice. Since unregistering happens only in onDestroy, events are
        // still received while the activity is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Bluetooth enable request restarts scanning whatever the result code.
        if (requestCode == AssistantUtils.REQUEST_ENABLE_BT) {
            restartStartScanAndObserve()
        }
        if (requestCode == AssistantUtils.REQUEST_NFC && resultCode == Activity.RESULT_OK) {
            val resultnfc = data?.getBooleanExtra(AssistantUtils.RESULT_NFC, false)
            val deviceId = data?.getIntExtra(AssistantUtils.INTENT_DEVICE_ID, 0)
            val newnfc = data?.getStringExtra(AssistantUtils.INTENT_NEW_NFC)
            if (resultnfc == true) {
                // A true result_nfc must come with a new_nfc extra or this throws. A missing
                // device_id is read as 0.
                sendNfcMac(deviceId, newnfc!!)
            } else {
                mNfcProgressDialog?.dismiss()
                mAlertDialog?.dismiss()

                val errormessage = getString(R.string.error_nfc_key)

                Snackbar.make(findViewById<View>(android.R.id.content), errormessage, Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK") { }
                    .setActionTextColor(ContextCompat.getColor(this, R.color.orange))
                    .show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {
        super.onStop()
        stopScan()
    }

    override fun onCreateOptionsMenu(menu:Menu):Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_scan, menu)
        mMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item:MenuItem):Boolean {
        when (item.itemId) {
            R.id.rescan_devices -> {
                // Manually restart the scan
                Toast.makeText(this, "Manually restarting scan...", Toast.LENGTH_LONG).apply {
                    this.view.apply {
                        val colorId: Int = co.ixdarix.core.R.color.dark_bg
                        background.setTint(ContextCompat.getColor(this@BTScannerActivity, colorId))

                        findViewById<TextView>(android.R.id.message).apply {
                            setTextColor(ContextCompat.getColor(this@BTScannerActivity, co.ixdarix.core.R.color.white_text))
                            setBackgroundColor(ContextCompat.getColor(this@BTScannerActivity, co.ixdarix.core.R.color.fulltransparent))
                        }
                    }
                }.show()
                // The maps are cleared directly, so no BtDeviceRangeEvent is posted for the
                // dropped entries. They are re-added as the new scan sees them.
                scannedDevicesMap.clear()
                scannedNfcsMap.clear()
                connectedDevices.clear()
                notifyAllItems()
                restartStartScanAndObserve()
            }
            else              -> {
                // Any other item, including the home/up button, closes the activity.
                finish() // close this activity and return to previous activity (if there is any)
            }
        }
        return true
    }

    private fun setAppbarScanText(state: BluetoothApi.ScanState) {
        // Before onCreateOptionsMenu has run, mMenu is null and the update is skipped.
        val scanItem = mMenu?.findItem(R.id.rescan_devices)
        when (state) {
            BluetoothApi.ScanState.Scanning  -> {
                scanItem?.title = "Scanning..."
                scanItem?.icon = ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_searching)
            }

            BluetoothApi.ScanState.ScanStopped -> {
                scanItem?.title = "Stopped (8 sec)"
                scanItem?.icon = ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_disabled)
            }

            BluetoothApi.ScanState.ScanError -> {
                scanItem?.title = "Scan Error"
                scanItem?.icon = ContextCompat.getDrawable(this, R.drawable.ic_bluetooth_disabled)
            }
        }
    }

    /*
     * FOR NFC STUFF
     * */
    /**
     * This sends the Nfc MAC address of the ixdarix to the server
     */
    fun sendNfcMac(deviceId:Int?, newNfc:String) {
        Log.d(getTAG(), "sendNfcMac: $deviceId, $newNfc")
        // With a null deviceId nothing is sent and neither callback runs, so no dialog is
        // dismissed.
        deviceId?.let { ixdarixServices.changeNfcMac(it, NfcRequest(newNfc)) }
            ?.enqueue(object : Callback<Void?> {
                override fun onResponse(call:Call<Void?>, response:Response<Void?>) {
                    Log.d(getTAG(), "sendNfcMac: onResponse")
                    if (response.isSuccessful) {
                        nfcUpdateSuccess(newNfc)

                    } else {
                        // 422 is treated as the NFC MAC already being used, which shows an
                        // indefinite snackbar instead of the generic error.
                        if (response.code() == 422) {
                            nfcUpdateExists()
                        } else {
                            nfcUpdateError()
                        }

                    }
                }

                // A transport failure only shows a toast; the progress and NFC dialogs stay open.
                override fun onFailure(call:Call<Void?>, t:Throwable) {
                    Log.d(getTAG(), "sendNfcMac: onFailure")
                    Toast.makeText(
                        this@BTScannerActivity,
                        getString(R.string.error_update_nfc),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    private fun nfcUpdateExists() {
        val error = getString(R.string.error_nfc_already_used)
        Snackbar.make(findViewById<View>(android.R.id.content), error, Snackbar.LENGTH_INDEFINITE)
            .setAction("OK") { }
            .setActionTextColor(ContextCompat.getColor(this, R.color.orange))
            .show()
        mNfcProgressDialog?.dismiss()
        mAlertDialog?.dismiss()
    }

    private fun nfcUpdateSuccess(newNfc:String) {
        Log.d(getTAG(), "sendNfcMac: isSuccessful newNfc=$newNfc")
        mNfcProgressDialog?.dismiss()
        mAlertDialog?.dismiss()

        // nfcUpdatedPosition is the row whose NFC text was tapped last, so the update lands on
        // that row even if another tap happened before the reply.
        // A remove sends an empty MAC: the row then has none.
        notifyDeviceNfc(nfcUpdatedPosition, newNfc.ifEmpty { null })

        Snackbar.make(findViewById<View>(android.R.id.content), R.string.reboot_needed, Snackbar.LENGTH_LONG)
            .show()
    }

    private fun nfcUpdateError() {
        Log.d(getTAG(), "sendNfcMac: NOT isSuccessful")
        Toast.makeText(this, getString(R.string.error_update_nfc), Toast.LENGTH_LONG).show()
        mNfcProgressDialog?.dismiss()
        mAlertDialog?.dismiss()
    }

    /*
     * EVENT BUS :P
     * */
    /**
     * Marks the diagnostic of the selected device as not fetched,
     * so that it is requested again when the item is bound.
     */
    @Subscribe
    fun onDiagnosticRequested(diagnosticRequestEvent:DiagnosticRequestEvent) {
        // deviceDiagnosticPosition is the row whose actions button or telemetry text was tapped
        // last. diagnosticCalledDevices must hold an entry for every adapter position, or this
        // throws. Clearing the flag makes the next bind fetch again.
        diagnosticCalledDevices[deviceDiagnosticPosition] = false
        notifyItem(deviceDiagnosticPosition)
    }

    @Subscribe
    fun onGsmUpdaterClosed(gsmUpdaterClosed:GsmUpdaterClosed) {
        restartStartScanAndObserve()
    }

    /**
     * Shows the share view for the file path we logged to.
     */
    @Subscribe
    fun stopLogEvent(event:StopLoggerEvent) {
        showShareView(event.filepath)
    }

    @Subscribe
    fun sensorAdded(event:SensorAddedEvent) {
        refreshQuery()
    }

    @Subscribe
    fun assetAdded(event:AssetAddedEvent) {
        refreshQuery()
    }

    fun addNewReaderToNfcAdapter() {
        nfcDialogHolder?.updateNfcList()
    }
    abstract fun refreshQuery()
    abstract fun notifyItem(pos:Int)
    abstract fun notifyDeviceNfc(pos:Int,newNfc:String?)
    abstract fun notifyAllItems()
    abstract fun showShareView(filepath:String)
    internal abstract fun getTAG():String
    protected abstract fun getLayout():Int

    /**
     * Subclasses must set currDevice and itemPosition in bind before calling setDeviceTextInfo,
     * which reads both.
     */
    abstract inner class RecyclerHolder(itemView:View) : RecyclerView.ViewHolder(itemView) {
        protected val vehicleTV:TextView

        protected val deviceRL:RelativeLayout

        protected val deviceCV:CardView
        internal var itemPosition = 0
        private val deviceTV:TextView
        private val diagnosticsTV:TextView
        private val canStatusTV:TextView
        private val canLL:LinearLayout
        private val deviceRangeTV:TextView
        private val nfcMacTV:TextView
        internal val vehicleVinTV:TextView
        private val vehicleLayout:LinearLayout
        private val telemetryTV:TextView
        internal var currDevice:Device? = null
        val activity: BTScannerActivity get() = this@BTScannerActivity
        private val fabDeviceActions:FloatingActionButton

        var curDeviceInRange = false

        /**
         * Resolved once per holder, when it is constructed.
         */
        protected val unknown = getString(R.string.info_unavailable)

        //every holder has to bind values to its view
        abstract fun bind(item:Any?, position:Int)
        /*-------------------------------------------*
 * - - - - - - BINDING FUNCTION - - - - - - *
 *-------------------------------------------*/
        /**
         * This function will bind all the device information to the view, when the
         * item is created and created again
         */
        protected fun setDeviceTextInfo() {

            // Set the device text
            var deviceSettings:DeviceSettings? = null
            var deviceFirmware:Firmware? = null
            try {
                // Round-trips through JSON to turn the untyped setting into DeviceSettings. Any
                // shape mismatch is swallowed and the name shows as unavailable. A null value
                // serializes to "null" and parses back to null.
                val settings = gson.toJson(currDevice?.setting)
                deviceSettings = gson.fromJson(settings, DeviceSettings::class.java)
            } catch (ignored:Exception) {
            }
            try {
                deviceFirmware = gson.fromJson(gson.toJson(currDevice?.firmware), Firmware::class.java)
            } catch (ignored:Exception) {
            }
            val text = String.format(
                getString(R.string.device_info),
                currDevice?.serial ?: unknown,
                deviceFirmware?.name ?: unknown,
                deviceSettings?.name ?: unknown
            )
            val styledText = Html.fromHtml(text)
            deviceTV.text = styledText

            // Set nfc of device
            setDeviceNfcMac(currDevice)

            //Set the in-distance text
            setDeviceDistance(currDevice)

            // Set the device's vehicle text
            setDeviceVehicle(currDevice)

            //Set the diagnostics text
            if (!diagnosticCalledDevices[itemPosition]) {
                // The flag is set before the request, so rebinding while it is in flight does not
                // fire a second one. The reply is stored in currDevice.lastDiagnostic and the row
                // redrawn, so later binds show it.
                diagnosticCalledDevices[itemPosition] = true
                getDiagnosticsResponse(currDevice?.id)
            } else {
                setDiagnosticText(currDevice?.lastDiagnostic)
            }

            //set the floating actions; both record the row so onDiagnosticRequested knows which
            // entry to reset and redraw
            fabDeviceActions.setOnClickListener(SetDeviceTextInfoClickListener(this))

            telemetryTV.setOnClickListener {
                deviceDiagnosticPosition = itemPosition
                SetDeviceTextInfoTelemetryClickListener(this).onClick(it)
            }
        }

        /*---------------------EXTRA STUFF----------------------------*/
        /**
         * Get the vehicle info from the ixdarix, and if there's none, give an option
         * to make one
         */
        @SuppressLint("SetTextI18n")
        private fun setDeviceVehicle(currDevice:Device?) {
            var deviceAsset:Vehicle? = null
            try {
                // Same JSON round-trip as for settings; a failed conversion leaves deviceAsset
                // null and falls through to the add-asset prompt.
                deviceAsset = gson.fromJson(
                    gson.toJson(currDevice?.asset),
                    Vehicle::class.java
                )
            } catch (ignored:java.lang.Exception) {

            }
            val deviceAssetVin:String? = deviceAsset?.vin
            val deviceAssetId:String? = deviceAsset?.internal_id
            val deviceAssetPlate:String? = deviceAsset?.plate

            // Intent for clicking on the asset
            val intent = Intent(applicationContext, AddVehicleActivity::class.java)
            intent.putExtra(AssistantUtils.INTENT_DEVICE_ID, currDevice?.id as Serializable?)

            // Serialize and map Vehicle and put into extras
            val vehicle:String = GsonBuilder().serializeNulls().create().toJson(currDevice?.asset)
            // serializeNulls writes absent fields as explicit nulls in the JSON handed to
            // AddVehicleActivity. A null asset becomes the string "null".
            Log.d("addvehiclelogtag", "BEFORE: Vehicle is $vehicle")
            intent.putExtra(AssistantUtils.INTENT_VEHICLE, vehicle)

            // Check what to display on vehicle option
            val text:String
            // Label priority is VIN, then plate, then internal ID, then the add-asset prompt.
            if (deviceAssetVin != null) {
                text = "VIN: $deviceAssetVin"
            } else if (deviceAssetPlate != null) {
                text = "Plate: $deviceAssetPlate"
            } else if (deviceAssetId != null) {
                text = "Internal ID: $deviceAssetId"
            } else {
                text = getString(R.string.click_to_add_asset)
            }
            vehicleVinTV.text = text

            // Set onclick listener
            vehicleVinTV.setOnClickListener(SetDeviceVehicleClickListener(this, intent))
        }

        /*---------------------EXTRA STUFF----------------------------*/
        private fun setDeviceNfcMac(currDevice:Device?) {
            //Set the text as unassigned to begin
            nfcMacTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // Holders are recycled, so the icon and style are reset before the new device's values
            // are applied.
            nfcMacTV.setTypeface(Typeface.create(nfcMacTV.typeface, Typeface.NORMAL), Typeface.NORMAL)

            //If it has a mac
            val deviceNfcMac = currDevice?.nfc_mac_address
            if (deviceNfcMac != null) {
                //Set the text with the mac address
                nfcMacTV.text = deviceNfcMac
                nfcMacTV.setTypeface(nfcMacTV.typeface, Typeface.NORMAL)

                //If we have its nfc reader visible,
                // set that it is
                var visibleNfc = false

                // The reader icon shows as found when a reader in range matches this device's NFC
                // MAC, compared in the swapped form stored by foundNearbyDevice.
                for (nfcDevice in scannedNfcsMap.keys) {
                    if (AssistantUtils.contains(deviceNfcMac, nfcDevice.bluetooth_address)) {
                        visibleNfc = true
                        break
                    }
                }

                //icon
                if (visibleNfc) {
                    nfcMacTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bluetooth_searching, 0)
                } else {
                    nfcMacTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bluetooth_disabled, 0)
                }


            } else {
                //Set the text to Unassigned
                val text = getString(R.string.no_nfc_assigned)
                nfcMacTV.text = text
                nfcMacTV.setTypeface(nfcMacTV.typeface, Typeface.ITALIC)
            }
            //Set the onclick listener, for changing the value
            nfcMacTV.setOnClickListener {
                nfcUpdatedPosition = itemPosition
                // A fresh builder is made on each tap; openNfcDialog relies on it and shows
                // nothing while it is null.
                mNfcListDialogBuilder = AlertDialog.Builder(this@BTScannerActivity)
                SetDeviceNfcMacClickListener(this, currDevice).onClick(it)
            }
        }

        /*-------------------------------------------*
 * - - - - - - USED FUNCTIONS - - - - - - *
 *-------------------------------------------*/
        internal fun openNfcDialog(isToClearDialog:Boolean) {
            nfcDialogHolder = this
            //If we want to clear the progress dialog
            if (isToClearDialog) {
                // Closes the current dialogs first, because the new dialog replaces mAlertDialog.
                mNfcProgressDialog?.dismiss()
                mAlertDialog?.dismiss()
            }

            /*---------------------BUILD PROGRESS DIALOG----------------------------*/
            val inflater = layoutInflater
            view = inflater.inflate(R.layout.dialog_new_nfc, null)

            /*---------------------HOOK UP LAYOUT ITEMS----------------------------*/
            val newNfcET = view?.findViewById<EditText>(R.id.new_nfc_et)
            noNfcFoundTV = view?.findViewById(R.id.no_nfc_tv)
            val setMacB = view?.findViewById<Button>(R.id.setMacB)
            nfcsLV = view?.findViewById(R.id.nfcs_lv)

            /*---------------------SET ITEMS VALUES----------------------------*/
            // Show the nfc readers we found
            nfcAdapter = NfcAdapter(scannedNfcsMap, this@BTScannerActivity)
            nfcsLV?.adapter = nfcAdapter

            //If there are none, we print a message
            Log.d(getTAG(), "setDeviceNfcMac: nfc size: ${scannedNfcsMap.size}")
            if (scannedNfcsMap.size != 0) {
                noNfcFoundTV?.visibility = View.GONE
            } else {
                noNfcFoundTV?.visibility = View.VISIBLE
            }

            /*---------------------SET UP THE ALERT DIALOG----------------------------*/

            //Set the view for the dialog
            mNfcListDialogBuilder?.setView(view)

            //Set the other dialog stuff
            mNfcListDialogBuilder?.setCancelable(false)
            mNfcListDialogBuilder?.setNegativeButton(R.string.cancel, OpenNfcDialogNoOpListener)
            // Sends an empty MAC, which is how an assignment is removed.
            mNfcListDialogBuilder?.setNeutralButton(R.string.remove_nfc, OpenNfcDialogConfirmListener(this))

            //Create the dialog
            mAlertDialog = mNfcListDialogBuilder?.create()
            mAlertDialog?.setTitle(R.string.set_new_nfc)
            mAlertDialog?.show()
            // Keeps the keyboard hidden until the user taps the text field.
            mAlertDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            /*---------------------SET ON CLICK LISTENERS----------------------------*/

            //Set the mac button (from the edittext)
            setMacB?.setOnClickListener(OpenNfcDialogSaveListener(this, newNfcET))

            //Set a delay the first time that the dialog opens,
            // so that the nfcs can be found
            lifecycleScope.launch {
                // The wait inside doListInit gives the list rows time to be laid out before their
                // button is looked up.
                view?.let { doListInit(it) }
            }
        }

        fun updateNfcList() {
            // Show the nfc readers we found
            nfcAdapter = NfcAdapter(scannedNfcsMap, this@BTScannerActivity)
            nfcsLV?.adapter = nfcAdapter

            //Hide the "no nfc found" message
            noNfcFoundTV?.visibility = View.GONE

            //Set a delay, so that the list items are laid out
            lifecycleScope.launch {
                view?.let { doListInit(it) }
            }
        }


        internal suspend fun doListInit(view:View) {
            delay(200)
            try {
                // Each reader row's button sends that row's address; with no rows none is wired.
                val nfcsList = view.findViewById<ListView>(R.id.nfcs_lv)
                for (position in 0 until nfcsList.childCount) {
                    val rowView = nfcsList.getChildAt(position)
                    val setMacBItem = rowView.findViewById<Button>(R.id.setMacBItem)
                    val nfc_mac_tv = rowView.findViewById<TextView>(R.id.nfc_mac_tv)
                    setMacBItem.setOnClickListener(DoListInitClickListener(this, nfc_mac_tv))
                }
            } catch (e:Exception) {
                Log.e(getTAG(), "doListInit: ", e)
            }
        }

        /*---------------------------------------------------------------------*
 * - - - - - - - - - - - DIAGNOSTICS HANDLING - - - - - - - - - - - *
 *---------------------------------------------------------------------*/
        private fun getDiagnosticsResponse(deviceId:Int?) {
            // A null id sends no request and leaves the previous diagnostic text in place.
            deviceId?.let { ixdarixServices.diagnosticStatus(it) }
                ?.enqueue(GetDiagnosticsResponseCallback(this))
        }

        private fun setDiagnosticText(diagnosticsStatus:DiagnosticsStatus?) {
            //Check if its not null
            if (diagnosticsStatus == null) {
                failDiagnosticText()
                return
            }

            /*---------SATELLITE HANDLING---------*/
            val sat = checkNotNull(diagnosticsStatus.satellite)
            // Satellite bands are 0–4, 5–8, 9–12, 13–16 and above 16; for example, 10 satellites
            // gives satellite_status_2. A null count throws IllegalStateException.
            val satStatus = when {
                sat <= 4      -> getString(R.string.satellite_status_0)
                sat in 5..8   -> getString(R.string.satellite_status_1)
                sat in 9..12  -> getString(R.string.satellite_status_2)
                sat in 13..16 -> getString(R.string.satellite_status_3)
                else          -> getString(R.string.satellite_status_4) // > 16
            }

            /*---------SIGNAL HANDLING---------*/
            val sgl = checkNotNull(diagnosticsStatus.signal_strength)
            // Signal bands are up to 9, 10–14, 15–19 and above 19; for example, a strength of 12
            // gives signal_status_1.
            val signalStatus:String = when {
                sgl <= 9      -> getString(R.string.signal_status_0)
                sgl in 10..14 -> getString(R.string.signal_status_1)
                sgl in 15..19 -> getString(R.string.signal_status_2)
                else          -> getString(R.string.signal_status_3) // > 19
            }

            /*---------GSM ERROR HANDLING---------*/
            //Create message
            val itemDiagnosticString = getString(R.string.diagnostics_info)
            val message = String.format(
                itemDiagnosticString,
                diagnosticsStatus.created_at + " " + getString(R.string.time_utc),
                diagnosticsStatus.speed.toString() + " " + getString(R.string.speed_unit_metric),
                diagnosticsStatus.satellite.toString() + " - " + satStatus,
                diagnosticsStatus.signal_strength.toString() + " - " + signalStatus,
                diagnosticsStatus.operator,
                diagnosticsStatus.gsm_error_rate,
                diagnosticsStatus.io_status
            )
            diagnosticsTV.text = Html.fromHtml(message)

            //Make message visible
            diagnosticsTV.visibility = View.VISIBLE

            //Make can status visible
            val canStatus = diagnosticsStatus.can_status
            // 0 is shown green and 1 orange. Any other value is shown red.
            val canMessage = when (canStatus) {
                0    -> {
                    canStatusTV.setTextColor(ContextCompat.getColor(this@BTScannerActivity, R.color.green))
                    getString(R.string.can_status_0)
                }

                1    -> {
                    canStatusTV.setTextColor(ContextCompat.getColor(this@BTScannerActivity, R.color.orange))
                    getString(R.string.can_status_1)
                }

                else -> {
                    canStatusTV.setTextColor(ContextCompat.getColor(this@BTScannerActivity, R.color.red_error))
                    getString(R.string.can_status_2)
                }
            }
            canStatusTV.text = canMessage
            canLL.visibility = View.VISIBLE
        }

        /**
         * Hides the CAN row so that a status from the device this holder showed before is not left
         * visible.
         */
        internal fun failDiagnosticText() {
            diagnosticsTV.text = getString(R.string.error_diagnostics_text)
            diagnosticsTV.visibility = View.VISIBLE
            canLL.visibility = View.GONE
        }

        @SuppressLint("SetTextI18n")
        private fun setDeviceDistance(currDevice:Device?) {
            //Check if there is nothing in distance
            curDeviceInRange = false
            for (device in scannedDevicesMap.keys) {

                //If the device vector contains one with the same mac
                val mac = currDevice?.bluetooth_address
                // Stored ixdarix addresses lack colons, while scanned ones come from BluetoothDevice
                // in colon form, so the stored address is converted before matching.
                val formattedMac = AssistantUtils.addColonToAddress(mac)
                if (formattedMac != null && formattedMac.contains("${device.bluetooth_address}")) {
                    //Show that its nearby
                    deviceRangeTV.text = getString(R.string.device_range_true)
                    deviceRangeTV.setTextColor(ContextCompat.getColor(this@BTScannerActivity, R.color.green))
                    curDeviceInRange = true
                    break
                }
            }
            // connectedDevices holds colon-free MACs, so the raw stored address is compared here.
            // Being connected also counts as in range.
            if (connectedDevices.contains(currDevice?.bluetooth_address)) {

                // Show that its nearby
                deviceRangeTV.text = getString(R.string.device_range_true)
                deviceRangeTV.setTextColor(ContextCompat.getColor(this@BTScannerActivity, R.color.green))
                curDeviceInRange = true
            } else {
                if (!curDeviceInRange && !connectedDevices.contains(
                        currDevice?.bluetooth_address
                    )
                ) {
                    deviceRangeTV.text = getString(R.string.error_not_in_range)
                    deviceRangeTV.setTextColor(ContextCompat.getColor(this@BTScannerActivity, R.color.orange))
                }
            }
        }

        /**
         * Every id must exist in the item layout. A missing one assigns null to a non-null
         * property and throws.
         */
        init {
            deviceRL = itemView.findViewById(R.id.device_rl)
            deviceCV = itemView.findViewById(R.id.device_cv)
            deviceTV = itemView.findViewById(R.id.device_tv)
            diagnosticsTV = itemView.findViewById(R.id.device_diagnostics_tv)
            canStatusTV = itemView.findViewById(R.id.can_status_tv)
            canLL = itemView.findViewById(R.id.can_layout)
            deviceRangeTV = itemView.findViewById(R.id.rangeTV)
            nfcMacTV = itemView.findViewById(R.id.nfc_mac_tv)
            vehicleVinTV = itemView.findViewById(R.id.vehicle_vin_tv)
            vehicleLayout = itemView.findViewById(R.id.vehicle_layout)
            telemetryTV = itemView.findViewById(R.id.telemetryTV)
            fabDeviceActions = itemView.findViewById(R.id.fab_device_actions)
            vehicleTV = itemView.findViewById(R.id.vehicle_tv)
        }
    }

}
