// One Bluetooth peer of the stand-in (see BluetoothPeers): what it advertises, and its GATT side
// for tests under Robolectric. Written for this project from the app's callers.
//
// GATT side: BluetoothDevice.connectGatt (RxAndroidBle's establishConnection, UartService) reaches
// the peer through Robolectric's ShadowBluetoothDevice; the peer reports the connection on the
// main looper and serves two services:
//   - the notify characteristic that BtDevice subscribes to: its UUID is the Base64 text of the
//     system property ixdarix.keys.bt_chars, the same setting the `keys` stand-in (stubs/keys)
//     hands to JniUtils; notify(...) sends a frame a run gives it to every connection that enabled
//     its notifications (now), stream(...) sends the run's frames over and over on the main looper;
//   - the Nordic UART service: what the app writes on RX is kept in `received` (as text), and each
//     write is answered on TX with uartReply(text) (null: no answer), posted on the main looper.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package co.ixdarix.stubs.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.UUID

class BluetoothPeer internal constructor(
    val device: BluetoothDevice,
    private val handler: Handler
) {

    val address: String get() = device.address

    @Volatile var advertising = false
        internal set
    @Volatile var scanRecord: ByteArray = ByteArray(0)
        internal set
    @Volatile var rssi = -60

    /** The answer to each UART command the app writes; null sends none. */
    @Volatile var uartReply: (String) -> String? = { "OK\r\n" }

    /** Delay of the UART answers on the main looper. */
    @Volatile var uartReplyDelayMs = 50L

    private val uartWrites = ArrayList<String>()
    private val connections = ArrayList<Connection>()

    /** What the app wrote on the UART RX characteristic, in order. */
    val received: List<String> get() = synchronized(uartWrites) { ArrayList(uartWrites) }

    val isConnected: Boolean get() = synchronized(connections) { connections.any { it.connected } }

    /** True once a connection enabled the notifications of the notify characteristic. */
    val isNotifying: Boolean get() = notifyUuid()?.let { uuid -> subscribed(uuid).isNotEmpty() } ?: false

    /** True once a connection enabled the notifications of the UART TX characteristic. */
    val isUartNotifying: Boolean get() = subscribed(UART_TX).isNotEmpty()

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Sends one frame on the notify characteristic; returns the number of connections it reached. */
    fun notify(frame: ByteArray): Int {
        val uuid = notifyUuid() ?: error("system property $BT_CHARS_PROPERTY is not set")
        return send(uuid, frame)
    }

    /** Sends one frame given as hex text ("18FEF100..."; spaces allowed). */
    fun notifyHex(frame: String): Int = notify(hexToBytes(frame))

    /**
     * Sends the frames in turn, one every intervalMs of the main looper, for as long as the peer
     * streams (as a device sends its CAN frames): a connection that subscribes late still gets
     * them. A new stream replaces the one before.
     */
    fun stream(frames: List<ByteArray>, intervalMs: Long = 100L) {
        stopStream()
        require(frames.isNotEmpty()) { "no frames to stream" }
        val streaming = object : Runnable {
            var next = 0
            override fun run() {
                notify(frames[next])
                next = (next + 1) % frames.size
                handler.postDelayed(this, intervalMs)
            }
        }
        stream = streaming
        handler.postDelayed(streaming, intervalMs)
    }

    fun stopStream() {
        stream?.let { handler.removeCallbacks(it) }
        stream = null
    }

    private var stream: Runnable? = null

    /** Sends bytes on the UART TX characteristic. */
    fun uartSend(text: String): Int = send(UART_TX, text.toByteArray(Charsets.UTF_8))

    private fun send(uuid: UUID, value: ByteArray): Int {
        val targets = subscribed(uuid)
        for ((connection, characteristic) in targets) {
            characteristic.value = value
            connection.callback.onCharacteristicChanged(connection.gatt, characteristic, value)
        }
        return targets.size
    }

    private fun subscribed(uuid: UUID): List<Pair<Connection, BluetoothGattCharacteristic>> =
        synchronized(connections) {
            connections.filter { it.connected && !shadowOf(it.gatt).isClosed && uuid in it.enabled }
                .mapNotNull { c -> c.characteristic(uuid)?.let { c to it } }
        }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val connection = Connection(gatt, shadow.gattCallback, services())
        for (service in connection.services) {
            shadow.addDiscoverableService(service)
            for (characteristic in service.characteristics) {
                if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    shadow.allowCharacteristicNotification(characteristic)
                }
            }
        }
        shadow.setGattCallback(connection)
        synchronized(connections) { connections.add(connection) }
        handler.post {
            if (!shadow.isClosed) {
                connection.connected = true
                shadow.notifyConnection(address)
            }
        }
    }

    private fun services(): List<BluetoothGattService> {
        val list = ArrayList<BluetoothGattService>()
        val uart = BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        uart.addCharacteristic(
            BluetoothGattCharacteristic(
                UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        uart.addCharacteristic(notifyCharacteristic(UART_TX))
        list.add(uart)
        val notifyUuid = notifyUuid()
        if (notifyUuid != null && notifyUuid != UART_TX) {
            val service = BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(notifyCharacteristic(notifyUuid))
            list.add(service)
        }
        return list
    }

    private fun notifyCharacteristic(uuid: UUID): BluetoothGattCharacteristic {
        val characteristic = BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        characteristic.addDescriptor(
            BluetoothGattDescriptor(
                CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        return characteristic
    }

    private fun onUartWrite(value: ByteArray) {
        val text = String(value, Charsets.UTF_8)
        synchronized(uartWrites) { uartWrites.add(text) }
        uartReply(text)?.let { reply -> handler.postDelayed({ uartSend(reply) }, uartReplyDelayMs) }
    }

    /**
     * One GATT connection of the app to this peer: Robolectric's ShadowBluetoothGatt calls this in
     * place of the app's callback; it notes what the peer must know and hands the calls that a run
     * makes on.
     */
    private inner class Connection(
        val gatt: BluetoothGatt,
        val callback: BluetoothGattCallback,
        val services: List<BluetoothGattService>
    ) : BluetoothGattCallback() {

        @Volatile var connected = false
        val enabled: MutableSet<UUID> = java.util.Collections.synchronizedSet(HashSet())

        fun characteristic(uuid: UUID): BluetoothGattCharacteristic? =
            services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) connected = false
            callback.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            callback.onServicesDiscovered(gatt, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value
            if (characteristic.uuid == UART_RX && value != null) onUartWrite(value)
            callback.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) {
                val uuid = descriptor.characteristic.uuid
                val value = descriptor.value
                if (value != null && (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ||
                        value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))) {
                    enabled.add(uuid)
                } else {
                    enabled.remove(uuid)
                }
            }
            callback.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    companion object {
        const val BT_CHARS_PROPERTY = "ixdarix.keys.bt_chars"

        val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The stand-in's own service around the notify characteristic. */
        val NOTIFY_SERVICE: UUID = UUID.fromString("5f1e0001-7d3c-4b8e-9a55-3c0f6b2d9e10")

        /** The notify characteristic's UUID, from the same setting as the `keys` stand-in. */
        fun notifyUuid(): UUID? = System.getProperty(BT_CHARS_PROPERTY)?.let {
            UUID.fromString(String(Base64.getMimeDecoder().decode(it), Charsets.UTF_8).trim())
        }

        fun hexToBytes(hex: String): ByteArray {
            val digits = hex.filterNot { it.isWhitespace() }
            require(digits.length % 2 == 0) { "odd number of hex digits: $hex" }
            return ByteArray(digits.length / 2) { digits.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }
    }
}
