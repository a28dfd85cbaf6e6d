// Stand-in for the Bluetooth peers of the app (its devices, NFC readers and S7 level sensors), for
// tests under Robolectric: no radio can be had there. Written for this project from the app's
// callers (BluetoothApi, BtDevice, UartService, BTScannerActivity); it works through Robolectric's
// own Bluetooth shadows, so the app's code and RxAndroidBle run unchanged.
//
// Scan side: each advertised peer is handed, as an android ScanResult, to every scan that is
//   running on the BluetoothLeScanner (the scans RxAndroidBle starts), once per scan interval of
//   the main looper (idleFor moves it) and on pump().
// GATT side: see BluetoothPeer.
//
// In a test:
//   val peers = BluetoothPeers.install()          // adapter on, BLE feature, permissions, location
//   val device = peers.advertiseDevice("D1:1E:05:A1:B2:C3")
//   val reader = peers.advertiseNfcReader("11:22:33:44:55:66")
//   peers.advertiseS7Sensor("C0:FF:EE:00:00:01", pressureKpa = 30.0f, temperatureC = 25.0f)
//   ... shadowOf(Looper.getMainLooper()).idleFor(...)
//   peers.stopAdvertising("D1:1E:05:A1:B2:C3")
//   System.setProperty("ixdarix.keys.bt_chars", <Base64 of the notify characteristic's UUID>)
//   device.stream(listOf(frame))                  // BluetoothApi.connect(...) then receives it
//   device.received                               // ["$START", ...] written by UartService
@file:Suppress("DEPRECATION")

package co.ixdarix.stubs.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

class BluetoothPeers private constructor(
    private val app: Application,
    private val scanIntervalMs: Long
) {

    private val handler = Handler(Looper.getMainLooper())
    private val peers = LinkedHashMap<String, BluetoothPeer>()

    val adapter: BluetoothAdapter =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private val tick = object : Runnable {
        override fun run() {
            pump()
            handler.postDelayed(this, scanIntervalMs)
        }
    }

    /** A device of the app, advertising a name that contains "WeIxdarix". */
    fun advertiseDevice(address: String, name: String = "WeIxdarix_" + address.replace(":", "").takeLast(6)): BluetoothPeer =
        advertise(address, name, nameRecord(name))

    /**
     * An NFC reader, advertising a name that starts with "ACR1255U-J1". The app keeps the reader's
     * MAC with its byte order swapped (AssistantUtils.swapMacEndianness).
     */
    fun advertiseNfcReader(address: String, name: String = "ACR1255U-J1-" + address.replace(":", "").takeLast(6)): BluetoothPeer =
        advertise(address, name, nameRecord(name))

    /**
     * An S7 level sensor: its advertising record carries the pressure (kPa, 0.1 steps), the
     * temperature (°C) and the status mask the way S7DDEInterpreter reads the record's hex.
     */
    fun advertiseS7Sensor(
        address: String,
        pressureKpa: Float,
        temperatureC: Float,
        mask: Int = 0,
        name: String? = null
    ): BluetoothPeer = advertise(address, name, s7Record(pressureKpa, temperatureC, mask, name))

    /** Starts advertising again a peer that stopped, or any peer with its own record. */
    fun advertise(address: String, name: String?, scanRecord: ByteArray): BluetoothPeer {
        val key = address.uppercase()
        val device = adapter.getRemoteDevice(key)
        name?.let { shadowOf(device).setName(it) }
        val peer = synchronized(peers) {
            peers.getOrPut(key) { BluetoothPeer(device, handler) }
        }
        peer.scanRecord = scanRecord
        peer.advertising = true
        return peer
    }

    /** The peer stays connectable; scans no longer see it. */
    fun stopAdvertising(address: String) {
        synchronized(peers) { peers[address.uppercase()] }?.advertising = false
    }

    fun peer(address: String): BluetoothPeer? = synchronized(peers) { peers[address.uppercase()] }

    /** Number of scans running now on the adapter's scanner. */
    val activeScans: Int get() = activeScanParams().size

    /** Hands one scan result of every advertising peer to every running scan that it matches. */
    fun pump() {
        val advertising = synchronized(peers) { peers.values.filter { it.advertising } }
        if (advertising.isEmpty()) return
        for (scan in activeScanParams()) {
            val callback = scan.scanCallback() ?: continue
            for (peer in advertising) {
                val result = ScanResult(
                    peer.device,
                    ScanRecord.parseFromBytes(peer.scanRecord),
                    peer.rssi,
                    SystemClock.elapsedRealtimeNanos()
                )
                val filters = scan.scanFilters()
                if (filters.isEmpty() || filters.any { it.matches(result) }) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    // RxAndroidBle starts and stops its scans on a thread of its own.
    private fun activeScanParams(): List<ShadowBluetoothLeScanner.ScanParams> {
        val scanner = adapter.bluetoothLeScanner ?: return emptyList()
        repeat(3) {
            try {
                return ArrayList(shadowOf(scanner).activeScans)
            } catch (e: ConcurrentModificationException) {
                // started or stopped meanwhile: read again
            }
        }
        return emptyList()
    }

    private fun start() {
        handler.postDelayed(tick, scanIntervalMs)
    }

    companion object {

        /**
         * Sets up what a scan needs under Robolectric (Bluetooth LE feature, adapter on, the
         * Bluetooth and location permissions, location services on) and starts the scan interval.
         * Call it before the app first touches BluetoothApi, which reads the feature once.
         */
        @JvmStatic
        @JvmOverloads
        fun install(
            app: Application = RuntimeEnvironment.getApplication(),
            scanIntervalMs: Long = 1000L
        ): BluetoothPeers {
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            shadowOf(app.packageManager).apply {
                setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
                setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            }
            val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(location).apply {
                setLocationEnabled(true)
                setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            }
            val peers = BluetoothPeers(app, scanIntervalMs)
            for (adapter in setOf(peers.adapter, BluetoothAdapter.getDefaultAdapter())) {
                shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
                shadowOf(adapter).setEnabled(true)
            }
            peers.start()
            return peers
        }

        /** Flags, then the complete local name. */
        fun nameRecord(name: String): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x02, 0x01, 0x06))
            val bytes = name.toByteArray(Charsets.UTF_8)
            out.write(bytes.size + 1)
            out.write(0x09)
            out.write(bytes)
            return out.toByteArray()
        }

        /**
         * Flags (02 01 06), then manufacturer data of 15 bytes: FF FF FF, three bytes, the pressure
         * in 0.1 kPa (two bytes, little-endian), the temperature + 40 (one byte), the mask (four
         * bytes, little-endian), two bytes; then the name, if any.
         */
        fun s7Record(pressureKpa: Float, temperatureC: Float, mask: Int, name: String?): ByteArray {
            val pressure = (pressureKpa * 10).roundToInt()
            val temperature = temperatureC.roundToInt() + 40
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x02, 0x01, 0x06))
            out.write(0x0F)
            out.write(byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0))
            out.write(pressure and 0xFF)
            out.write((pressure shr 8) and 0xFF)
            out.write(temperature and 0xFF)
            for (i in 0 until 4) out.write((mask shr (8 * i)) and 0xFF)
            out.write(byteArrayOf(0, 0))
            name?.let {
                val bytes = it.toByteArray(Charsets.UTF_8)
                out.write(bytes.size + 1)
                out.write(0x09)
                out.write(bytes)
            }
            return out.toByteArray()
        }
    }
}
