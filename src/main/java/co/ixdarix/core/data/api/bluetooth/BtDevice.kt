package co.ixdarix.core.data.api.bluetooth

import android.util.Log

import androidx.lifecycle.MutableLiveData

import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.utils.JniUtils

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BtDevice(var rxDevice: RxBleDevice){

    var connectionStatusLD = MutableLiveData<IxdarixRequest<String?>>()
    var byteLD = MutableLiveData<Pair<ByteArray, String>?>()
    private val tag = "ble_api-device"
    /**
     * The MAC address in the tag keeps log lines from several devices apart.
     */
    private fun getTag() = "$tag-${rxDevice.macAddress}"

    private var connectionDisposable: Disposable? = null
    private var receivedByteDisposable: Disposable? = null
    // The retry waiting after an error; disconnect cancels it.
    private var retryJob: Job? = null

    // =====================================================
    // UUID for characteristic for RxBleClient
    // =====================================================

    private var characteristicUUID = UUID.fromString(JniUtils().getBtCharsDecoded())

    init{
        /** start without any received data */
        byteLD.postValue(null)

    }

    // =====================================================
    // source live data
    // =====================================================

    /** Active connection, null when not connected. */
    private var rxConnection: RxBleConnection? = null
    

    /**
     * Connects to the device. A connection that is not
     * established within 7 seconds or fails is retried
     * until trials drops below zero.
     */
    fun connectionHelper(connectionState: MutableLiveData<IxdarixRequest<RxBleConnection>>, trials: Int){
        Log.d(getTag(),"starting connectionHelper $trials")

        // A negative count ends the retries. Starting with trials = 2 gives three attempts, at 2,
        // 1 and 0.
        if(trials < 0){
            connectionStatusLD.postValue(IxdarixRequest.FAILURE(
                "Connection broke down, " +
                "please retry (${rxDevice.macAddress})"))
            connectionState.postValue(IxdarixRequest.FAILURE("Connection broke down"))
            disposeBleReaders()
            Log.e(getTag(),
                "Timestamp achieved " +
                    "Connection broke down")
            return
        }
        MainScope().launch{
            // Without a connection within 7 seconds the stream completes, which triggers
            // doOnComplete; once connected, no time limit applies.
            connectionDisposable = rxDevice.establishConnection(false)
                ?.timeout(Observable.timer(7, TimeUnit.SECONDS), { Observable.never<Long>() }, Observable.empty())
                /** retry if the time ran out without a connection */
                ?.doOnComplete {

                    Log.e(getTag(), "doOnComplete")
                    // Retries only if no success has been recorded in connectionState.
                    if (connectionState.value !is IxdarixRequest.SUCCESS) {
                        Log.e(getTag(), "if time 7 seconds")
                        rxConnection = null
                        disposeBleReaders()
                        connectionHelper(connectionState, trials - 1)
                    }
                }
                /** retry after 2 seconds on a background coroutine */
                ?.doOnError { exception: Throwable ->
                    Log.e(getTag(),
                        "Retrying, Connection broke down, ${exception.message}")
                    connectionState.postValue(IxdarixRequest.LOADING)
                    connectionStatusLD.postValue(IxdarixRequest.LOADING)
                    // The 2 second wait runs off the main thread before the next attempt with one
                    // fewer trial.
                    retryJob = GlobalScope.launch(Dispatchers.Default) {
                        Log.d(getTag(), "runOnCoroutine delaying 2000")
                        delay(2000)
                        connectionHelper(connectionState, trials - 1)
                    }
                }
                /** on success publish the connection and
                 *  start receiving data; errors are handled by doOnError above */
                ?.subscribe({ connection: RxBleConnection ->
                    Log.d(getTag(), "connection successful")
                    connectionState.postValue(IxdarixRequest.SUCCESS(connection))
                    connectionStatusLD.postValue(
                        IxdarixRequest.SUCCESS(rxDevice.macAddress))
                    // Stored before receiveData(), which reads rxConnection and does nothing while
                    // it is null.
                    rxConnection = connection
                    receiveData()
                }, { _ -> })
        }
    }

    // =====================================================
    // Connection helper
    // =====================================================

    private fun disposeBleReaders(){
        Log.d(getTag(),"disposeBleReaders()")
        byteLD.postValue(null)
        // Disposes at most once. Clearing the reference makes later calls skip the dispose.
        if(receivedByteDisposable != null && receivedByteDisposable?.isDisposed != true)
            receivedByteDisposable?.dispose()
        receivedByteDisposable = null
    }
    
    /** Subscribes to notifications of the characteristic
     *  and posts every received packet together with the
     *  device address to byteLD. Errors are ignored.
     */
    private fun receiveData() {
        
        // setupNotification emits an Observable of packets; flatMap keeps its packets under the
        // one disposable.
        receivedByteDisposable = rxConnection
            ?.setupNotification(characteristicUUID)
            ?.flatMap { it }
            ?.subscribe({ bs: ByteArray ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // Set on the main thread, as setValue requires. Each packet is posted with
                        // the device address.
                        byteLD.value = bs to rxDevice.macAddress
                    }
            }, { _ -> })
    }

    // =====================================================
    // other functions
    // =====================================================

    /** disconnects the device, reports the
     *  disconnection and clears the readers
     */
    fun disconnect(){
        Log.d(getTag(),"disconnecting from ${rxDevice.macAddress}")
        retryJob?.cancel()
        // Disposing the connection subscription ends establishConnection and closes the link.
        if(connectionDisposable != null && connectionDisposable?.isDisposed != true){
            connectionDisposable?.dispose()
        }
        connectionStatusLD.postValue(
            IxdarixRequest.FAILURE(
                "Device disconnected (${rxDevice.macAddress})"))
        // Cleared before the readers are disposed, so receiveData() cannot reuse a closed
        // connection.
        rxConnection = null
        disposeBleReaders()
    }
}
