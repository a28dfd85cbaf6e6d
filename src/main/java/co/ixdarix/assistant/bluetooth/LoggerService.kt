/*
 * Records CAN traffic from a Bluetooth device into a log file while running as a started,
 * foreground service. onStartCommand stores the requested file name as the last log and opens a
 * writer for it on an IO coroutine. It then moves the service's own lifecycle to RESUMED and
 * observes the byte stream of the first connected device. Each packet is hex-encoded, and only
 * those starting with "01" are turned into a text line by CanLogger and appended. A
 * StopLoggerEvent, removal of the task or destruction all go through stopAll, which ends the
 * lifecycle, detaches the observer, closes the file, disconnects every device and clears the
 * running flag.
 */
package co.ixdarix.assistant.bluetooth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer

import co.ixdarix.assistant.R
import co.ixdarix.assistant.model.StopLoggerEvent
import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.entity.CanLogger

import java.io.OutputStreamWriter

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LoggerService: Service(), LifecycleOwner {
    /**
     * Returned from onBind so a bound client can reach this service instance directly.
     */
    inner class LoggerServiceBinder : Binder() {
        val service: LoggerService
            get() = this@LoggerService
    }

    /**
     * Created in onCreate, which precedes onStartCommand and onBind; it is the owner that the byte
     * LiveData observer is tied to.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry

    private val tag = "loggerservicetag"
    private val binder = LoggerServiceBinder()
    private var logFile: String? = null

    private val mCanlogger = CanLogger()
    private val mAssistantPrefsRepo : AssistantSharedPresImpl by lazy{AssistantSharedPresImpl}
    private val mBluetoothApi : BluetoothApi by lazy{BluetoothApi}
    /**
     * Null until the IO coroutine in onStartCommand has opened the file, so packets that arrive
     * earlier are dropped by the safe call.
     */
    var outputWriter: OutputStreamWriter? = null

    /**
     * Each emission is handled in its own coroutine on the IO dispatcher. For bytes 0x01, 0x0A,
     * 0xFF the hex string is "010AFF", which passes the "01" check. An empty array yields an empty
     * string, so indexing it throws and ends in the catch below.
     */
    private val deviceReadObserver = Observer<Pair<ByteArray?, String?>?> {
        GlobalScope.launch(Dispatchers.IO) {
            val byteData = it ?: return@launch
            val bytes = byteData.first ?: return@launch
            var hexString = ""
            for (b in bytes) {
                hexString += String.format("%02X", b)
            }
            Log.d(tag, "loggerservice $hexString")
            try {
                if (hexString[0] == '0' && hexString[1] == '1') {
                    val data = mCanlogger.hexToCanutilsLine(System.currentTimeMillis(), hexString)
                    if (data != null) {
                        outputWriter?.append("\n$data")
                    }
                }
            } catch (e: Exception) {
                // The whole stack trace is folded into one tab-indented string so it appears in a
                // single log entry.
                Log.d(tag, "Telemetry error " + e.stackTrace.fold("") { current, element ->
                    "$current\tat $element\n"
                })
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.addObserver(LifecycleEventObserver { _, _ -> })
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    // The system calls this method when another component,
    // such as an activity, requests that the service be started
    // by calling startService(). Note that this method can be called
    // multiple times; each call to startService() results in a call
    // to this method.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A system restart after START_STICKY passes a null intent, leaving logFile null and the
        // stored last log unchanged.
        logFile = intent?.getStringExtra("filename")
        logFile?.let{mAssistantPrefsRepo.setLastCanLog(applicationContext,it)}

        // Moving to RESUMED before observing makes the observer active at once, since LiveData
        // delivers only to owners that are at least STARTED.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        Log.d(tag, "onStartCommand logFile $logFile")
        // A repeated start closes the earlier writer; a restart by the system (null intent) has no
        // file to write.
        GlobalScope.launch(Dispatchers.IO) {
            outputWriter?.close()
            outputWriter = logFile?.let { mCanlogger.openFileWriter(it) }
            outputWriter?.append("\n")
        }

        // Only the first device connected at this moment is observed; with no connected device
        // nothing is recorded.
        mBluetoothApi.getConnectedDevicesLD().value?.firstOrNull()?.byteLD.let {
            it?.observe(this,deviceReadObserver)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground()
        }
        mAssistantPrefsRepo.setLoggerRunning(applicationContext,true)
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.d(tag, "onTaskRemoved ")
        stopAll()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(tag, "onDestroy ")
        EventBus.getDefault().unregister(this)
        stopAll()
    }

    fun stopAll(){
        // Runs once: stopSelf's onDestroy comes back here after an event or a removed task.
        if (lifecycleRegistry.currentState == Lifecycle.State.DESTROYED) return
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // The device is looked up before disconnectFromAll below, while it is still in the
        // connected list.
        mBluetoothApi.getConnectedDevicesLD().value?.firstOrNull()?.byteLD.let {
            it?.removeObserver(deviceReadObserver)
        }
        outputWriter?.close()
        mBluetoothApi.disconnectFromAll()
        // Passing true also removes the foreground notification.
        stopForeground(true)
        mAssistantPrefsRepo.setLoggerRunning(applicationContext,false)
        stopSelf()
        Log.d(tag, "stopAll")
    }

    // Before the list's subscriber, which offers the file to share: the file is closed by then.
    @Subscribe(priority = 1)
    fun onStopLoggerEvent(event: StopLoggerEvent){
        stopAll()
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    @RequiresApi(26)
    private fun startForeground()
    {
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("ixdarix_logger", "Can logger")
        } else {
            ""
        }

        // The ongoing flag keeps the notification from being swiped away while the logger runs.
        val notification: Notification = NotificationCompat.Builder(this, channelId).setOngoing(true)
                .setColor(Color.YELLOW).setSmallIcon(R.drawable.ixdarix_logo)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentText(getString(R.string.getting_log_data))
                .setContentTitle(getString(R.string.logging_can_data))
                .setCategory(Notification.CATEGORY_SERVICE).build()
        // A foreground notification id must not be 0
        startForeground(1, notification)
    }

    @RequiresApi(26)
    private fun createNotificationChannel(channelId: String, channelName: String): String{
        // The channel name given here is replaced by the string resource a few lines down, and
        // reusing the fixed id on later starts keeps a single channel.
        val chan = NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.BLUE
        chan.name = getString(R.string.logging_can_data)
        chan.description = getString(R.string.click_to_stop_logging)
        chan.enableLights(true)
        chan.shouldVibrate()
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }
}
