package co.ixdarix.assistant.bluetooth

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.Locale
import java.util.UUID

/**
 * Talks to the Nordic UART service of one device over GATT: bytes written with
 * writeRXCharacteristic go to the RX characteristic, and every notification of the TX
 * characteristic is reported as ACTION_DATA_AVAILABLE with the bytes under EXTRA_DATA. All reports
 * go through LocalBroadcastManager. Permission checks are suppressed, so the binder must hold the
 * Bluetooth permissions before connecting.
 */
@SuppressLint("MissingPermission")
class UartService : Service() {

    inner class LocalBinder : Binder() {
        val service: UartService
            get() = this@UartService
    }

    private val tag = "uartservicetag"
    private val binder = LocalBinder()

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothGatt: BluetoothGatt? = null

    // GATT runs one operation at a time: a write waits here until the one before it is confirmed.
    private val pendingWrites = ArrayDeque<ByteArray>()
    private var isWriting = false

    /**
     * Called on a binder thread (synchronously under Robolectric). Services discovered is reported
     * only once the TX notifications are enabled, so the first write cannot collide with the CCCD
     * write.
     */
    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(tag, "connected to GATT server, discovering services")
                broadcastUpdate(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(tag, "disconnected from GATT server")
                close()
                broadcastUpdate(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.d(tag, "onServicesDiscovered status $status")
            if (status != BluetoothGatt.GATT_SUCCESS || !enableTXNotification(gatt)) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) {
                if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
                else broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.d(tag, "onCharacteristicWrite status $status")
            synchronized(pendingWrites) { isWriting = false }
            writeNext()
        }

        // Android 13 and later call this form; older versions call the one below.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == TX_CHAR_UUID) broadcastUpdate(ACTION_DATA_AVAILABLE, value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == TX_CHAR_UUID) broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.value)
        }
    }

    private fun broadcastUpdate(action: String, data: ByteArray? = null) {
        val intent = Intent(action)
        data?.let { intent.putExtra(EXTRA_DATA, it) }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Returns false when the phone has no Bluetooth adapter.
     */
    fun initialize(): Boolean {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        mBluetoothAdapter = bluetoothManager?.adapter
        if (mBluetoothAdapter == null) {
            Log.e(tag, "Unable to obtain a BluetoothAdapter.")
            return false
        }
        return true
    }

    /**
     * Closes any earlier connection and connects to the device with the given address. The result
     * comes later as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    fun connect(address: String?): Boolean {
        val adapter = mBluetoothAdapter
        if (adapter == null || address == null) {
            Log.w(tag, "BluetoothAdapter not initialized or unspecified address.")
            return false
        }
        close()
        val device = try {
            // getRemoteDevice takes only upper-case hex digits
            adapter.getRemoteDevice(address.uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
            Log.w(tag, "Invalid address $address")
            return false
        }
        Log.d(tag, "Trying to create a new connection to $address")
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback)
        return mBluetoothGatt != null
    }

    /**
     * The GATT client is closed once the device reports the disconnection.
     */
    fun disconnect() {
        mBluetoothGatt?.disconnect()
    }

    private fun close() {
        synchronized(pendingWrites) {
            pendingWrites.clear()
            isWriting = false
        }
        mBluetoothGatt?.close()
        mBluetoothGatt = null
    }

    private fun enableTXNotification(gatt: BluetoothGatt): Boolean {
        val txChar = gatt.getService(RX_SERVICE_UUID)?.getCharacteristic(TX_CHAR_UUID) ?: return false
        gatt.setCharacteristicNotification(txChar, true)
        val descriptor = txChar.getDescriptor(CCCD) ?: return false
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return gatt.writeDescriptor(descriptor)
    }

    /**
     * Queues the bytes for the RX characteristic; they are written after the writes queued
     * before them.
     */
    fun writeRXCharacteristic(value: ByteArray) {
        synchronized(pendingWrites) { pendingWrites.addLast(value) }
        writeNext()
    }

    private fun writeNext() {
        val value = synchronized(pendingWrites) {
            if (isWriting) return
            val next = pendingWrites.removeFirstOrNull() ?: return
            isWriting = true
            next
        }
        val rxChar = mBluetoothGatt?.getService(RX_SERVICE_UUID)?.getCharacteristic(RX_CHAR_UUID)
        if (rxChar == null) {
            Log.e(tag, "Rx characteristic not found")
            synchronized(pendingWrites) {
                pendingWrites.clear()
                isWriting = false
            }
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART)
            return
        }
        rxChar.value = value
        val started = mBluetoothGatt?.writeCharacteristic(rxChar) ?: false
        Log.d(tag, "write RX char - status=$started")
        // A write that could not start gets no callback: it is dropped and the next one goes.
        if (!started) {
            synchronized(pendingWrites) { isWriting = false }
            writeNext()
        }
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA"
        const val DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART"

        val RX_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX_CHAR_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
