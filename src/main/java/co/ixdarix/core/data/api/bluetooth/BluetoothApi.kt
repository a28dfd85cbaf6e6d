/*
 * A singleton that wraps an RxAndroidBle client to report the Bluetooth adapter state, scan for
 * nearby BLE devices and track devices it has connected to, all exposed as LiveData. The init
 * block subscribes to client state changes, and that subscription lives until destroy. A new scan
 * is refused while scanDisposable is set or while scanHistory rejects the call's timestamp, and
 * disposeScan clears scanDisposable when a scan ends. connect adds each new BtDevice to the front
 * of a shared list, and destroy stops the scan, disconnects every listed device and ends the state
 * subscription.
 */
package co.ixdarix.core.data.api.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import co.ixdarix.core.CoreApp
import co.ixdarix.core.data.api.server.IxdarixRequest

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The missing-permission lint check is suppressed for the whole object, so callers must hold the
 * needed Bluetooth permissions before calling scan or connect methods.
 */
@SuppressLint("MissingPermission")
object BluetoothApi {

    enum class ScanState {
        Scanning,
        ScanStopped,
        ScanError
    }

    /**
     * Request code passed to startActivityForResult in turnBtOn; the calling activity sees it
     * again in its result callback.
     */
    private const val REQUEST_ENABLE_BT = 1
    private const val TAG = "ble_api"

    private val app: CoreApp = CoreApp.get()
    /**
     * Created on first access, which happens in init when the object is first used.
     */
    private val rxBleClient: RxBleClient by lazy { RxBleClient.create(app) }

    // Handle history for debounce
    private var scanHistory = BleScanHistory()

    //ble client states
    private var currBleState = MutableLiveData<RxBleClient.State>()

    //connected device's rx connections
    private val mConnectedDevices = MutableLiveData<ArrayList<BtDevice>>()

    //watch events
    private var bleStateDisposable: Disposable? = null

    /**
     * Each result of startNearbyScan arrives here as the device plus its raw scan record in
     * uppercase hex, two characters per byte; an observer that lags sees only the latest pair.
     */
    val scannedDevicesLD: MutableLiveData<Pair<BluetoothDevice, String>> by lazy { MutableLiveData<Pair<BluetoothDevice, String>>() }

    /**
     * The cast succeeds because ArrayList is a List, so callers get a read-only type over the same
     * list object.
     */
    @Suppress("UNCHECKED_CAST")
    fun getConnectedDevicesLD() : LiveData<List<BtDevice>> = mConnectedDevices as LiveData<List<BtDevice>>

    /**
     * startWith emits the current state first, so getBleState has a value even if the state never
     * changes; postValue is used because the subscription may emit off the main thread.
     */
    init {
        mConnectedDevices.value = arrayListOf()
        //check and set initial ble connection state
        bleStateDisposable = rxBleClient.observeStateChanges()
            .startWith(rxBleClient.state)
            .subscribe { bleState -> currBleState.postValue(bleState) }
    }

    // # Nearby scan 1. Nearby raw device scan
    private var scanDisposable: Disposable? = null

    /**
     * True from the moment a scan is subscribed until disposeScan sets scanDisposable back to
     * null.
     */
    private val isScanning: Boolean get() = (scanDisposable != null)

    /**
     * Computed once; it is null on hardware without BLE, and every use goes through a safe call.
     */
    private val adapter: BluetoothAdapter? =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).let {
            if (!app.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e(TAG, "Bluetooth LE not supported in device")
                null
            } else {
                it.adapter
            }
        }

    //device mac address
    fun getConnectedDevicesMac(): List<String> {
        // Strips the colons from each address, for example "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF"; returns an empty list if the LiveData holds no value.
        return getConnectedDevicesLD().value?.map { it.rxDevice.macAddress.replace(":", "") }
            ?: listOf()
    }


    fun getBleState(): LiveData<RxBleClient.State> = currBleState


    /**
     * Starts Bluetooth activity bluetoothApi.turnBtOn(this)
     */
    fun turnBtOn(context: AppCompatActivity) {
        // Also true when adapter is null, since null != true.
        if (adapter?.isEnabled != true) {
            val enableBtIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        }
    }

    /**
     * Turn on bluetooth adapter directly
     */
    fun turnBtOnInstantly(): Boolean {
        adapter?.let {
            // Returns the result of enable() when the adapter is off, true when it is already on,
            // and false when there is no adapter.
            return if (!it.isEnabled) it.enable()
            else true
        } ?: return false
    }

    /**
     * Scan nearby devices for stated time
     * @param ms scan duration
     * @param filterName scan only by name
     * @return LiveData<List<BluetoothDevice>>
     */
    fun scanNearbyDevicesFor(ms: Long, filterName: String? = null): MutableLiveData<List<BluetoothDevice>>? {
        // Returns null when scanHistory rejects the current time or a scan is already running, so
        // callers must handle a null result.
        if (!scanHistory.addScan(System.currentTimeMillis())) {
            Log.d(TAG, "NEARBY SCAN IS BUSY")
            return null
        }
        if (isScanning) {
            Log.d(TAG, "ALREADY SCANNING")
            return null
        }
        val devicesResultLd = MutableLiveData<List<BluetoothDevice>>()
        val devices = mutableListOf<BluetoothDevice>()
        scanDisposable =
            scanBleDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .distinct { it.bleDevice.macAddress } // use to eliminate duplicate mac address
                .filter {
                    if (filterName == null) {
                        true
                    } else {
                        // A case-sensitive substring match; devices with no name are dropped
                        // whenever a filter is given.
                        it.bleDevice.name?.contains(filterName) ?: false
                    }
                }
                .doFinally {
                    // doFinally runs on disposal, completion or error, so the list collected so
                    // far is posted exactly then, even if it is empty.
                    devicesResultLd.postValue(devices)
                    disposeScan()
                }
                .subscribe { scanResult ->
                    devices.add(scanResult.bleDevice.bluetoothDevice)
                }
        // After ms, this scan is disposed, which triggers the doFinally above and delivers the
        // result; a later scan that started after this one was stopped runs on.
        val thisScan = scanDisposable
        GlobalScope.launch(Dispatchers.Default) {
            delay(ms)
            if (scanDisposable === thisScan) stopNearbyScan()
        }
        return devicesResultLd
    }

    /**
     * Start ble scanning using RxBlueToothClient
     */
    private fun scanBleDevices(): Observable<ScanResult> {
        // The empty ScanFilter matches every device, and both scan methods filter by name
        // downstream.
        return rxBleClient.scanBleDevices(
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build(),
            ScanFilter.Builder()
                .build()
        )
    }

    /**
     * Starts the scan and stays indefinitely until stopNearbyScan() is called
     * @param onlyDeviceName -- filter scanning based on device name
     */
    fun startNearbyScan(onlyDeviceName: String?): Boolean {
        // Unlike scanNearbyDevicesFor there is no distinct step, so a device is reported again on
        // each advertisement until stopNearbyScan is called.
        Log.d(TAG, "START SCAN")
        //No duplicate scan happens in quick succession
        if (!scanHistory.addScan(System.currentTimeMillis())) {
            Log.d(TAG, "NEARBY SCAN IS BUSY")
            return false
        }
        if (isScanning) {
            Log.d(TAG, "ALREADY SCANNING")
            return false
        }
        scanDisposable =
            scanBleDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    if (onlyDeviceName == null) {
                        true
                    } else {
                        it.bleDevice.name?.contains(onlyDeviceName) ?: false
                    }
                }
                .doFinally { disposeScan() }
                .subscribe {
                    // Setting value directly is valid here only because observeOn moved emissions
                    // to the main thread. As an example, a record of bytes 0x02 and 0xFF folds to
                    // "02FF", because "%02X" formats negative bytes as unsigned.
                    scannedDevicesLD.value = Pair(
                        it.bleDevice.bluetoothDevice,
                        it.scanRecord.bytes.fold(
                            "",
                            { hex, b -> hex + "%02X".format(b) }
                        )
                    )
                }
        return true
    }

    /**
     * Used to stop scanning devices before the scan period
     */
    fun stopNearbyScan() {
        Log.d(TAG, "STOP scan")
        // For a timed scan this disposal fires its doFinally, which delivers the partial result
        // early.
        disposeScan()
    }

    internal fun disposeScan() {
        Log.d(TAG, "disposeScan()")
        // Disposes only a live subscription, but always resets the field so a later scan can
        // start.
        if (scanDisposable != null && scanDisposable?.isDisposed != true) {
            Log.d(TAG, "scanDisposable disposed")
            scanDisposable?.dispose()
        }
        scanDisposable = null
    }


    // # CONNECTION

    /**
     * Connect to the device with the given address
     * @param btAddress -- bluetooth mac address
     * @param stopScanning -- stop nearby scan before connecting
     */
    fun connect(
        btAddress: String?,
        stopScanning: Boolean = true
    ): LiveData<IxdarixRequest<RxBleConnection>> {
        val resultLd = MutableLiveData<IxdarixRequest<RxBleConnection>>()

        if (btAddress == null) {
            // A null address fails at once, before any scan is stopped or discovery is cancelled.
            resultLd.postValue(IxdarixRequest.FAILURE("Invalid address"))
            return resultLd
        } else {
            resultLd.postValue(IxdarixRequest.LOADING)
        }
        // Stop discovery
        adapter?.cancelDiscovery()
        if (stopScanning) {
            disposeScan()
        }

        try {
            // Any exception from creating the device or starting its connection is reported as
            // FAILURE on the returned LiveData.
            val btDevice = BtDevice(rxBleClient.getBleDevice(btAddress))
            btDevice.connectionStatusLD.postValue(IxdarixRequest.LOADING)
            btDevice.connectionHelper(resultLd, 3)

            //update value into connected devices
            mConnectedDevices.value?.add(0, btDevice)
            mConnectedDevices.postValue(mConnectedDevices.value as ArrayList<BtDevice>)
            Log.d(TAG, "connection loading")
        } catch (e: Exception) {
            resultLd.postValue(IxdarixRequest.FAILURE("Invalid device."))
        }
        return resultLd
    }

    fun disconnectFromAll() {
        Log.d(TAG, "disconnectFromAll")
        // Disconnects each device, then empties the same list object in place.
        mConnectedDevices.value?.forEach { it.disconnect() }
        mConnectedDevices.value?.clear()
        // Observers learn that the list is empty.
        mConnectedDevices.postValue(mConnectedDevices.value)
    }

    fun disconnectFrom(btAddress: String?) {
        // Compares the full colon-separated address, so the colon-free form from
        // getConnectedDevicesMac will not match.
        mConnectedDevices.value?.filter { it.rxDevice.macAddress == btAddress }
            ?.forEach { it.disconnect() }
    }

    fun destroy() {
        Log.d(TAG, "bleapi destroyed")
        disposeScan()
        disconnectFromAll()
        // After this the state LiveData stops updating, and init does not run again for this
        // object.
        if (bleStateDisposable != null && bleStateDisposable?.isDisposed != true) {
            bleStateDisposable?.dispose()
        }
    }
}
