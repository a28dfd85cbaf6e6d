/*
 * Shows live CAN telemetry and a 2D acceleration point for one Bluetooth device chosen through
 * intent extras. Startup is a chain: onCreate reads the extras, initInterpreter fetches the
 * device's CAN settings from the server and builds the J1939 interpreter, then
 * getSignalsAndInitCanData fetches team signals, fills the table and only then starts the
 * Bluetooth connection. parseUpdate runs ParseUpdateBlock on the Default dispatcher, and the
 * internal suspend helpers below decode PGNs, interpret CAN values and move the acceleration
 * point, reading mInterpreter, mSignals and mCurrentAcceleration, which the UI thread also sets.
 * Manual calibration opens a dialog fed with raw samples, gets a rotation matrix back through
 * EventBus, stores it per device and applies it to later samples.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import co.ixdarix.assistant.R
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.Acceleration
import co.ixdarix.core.data.entity.Axises3D
import co.ixdarix.core.data.entity.CanData
import co.ixdarix.core.data.entity.ConcurrentQ
import co.ixdarix.core.data.entity.Device
import co.ixdarix.core.data.entity.DevicesData
import co.ixdarix.core.data.entity.SignalV2
import co.ixdarix.core.data.entity.SignalV2Data
import co.ixdarix.core.data.entity.j1939.CanSetting
import co.ixdarix.core.data.entity.j1939.CanSettingInterpretation
import co.ixdarix.core.data.entity.j1939.DeviceSettings
import co.ixdarix.core.data.entity.j1939.J1939Interpreter
import co.ixdarix.core.data.repository.AccelerationSharedPrefs
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import co.ixdarix.core.data.repository.OAuthRepository
import co.ixdarix.core.ui.adapter.CanDataTableAdapter
import co.ixdarix.core.ui.dialog.AccelerationCalibrationDialog
import co.ixdarix.core.utils.CalibrationFinished
import co.ixdarix.core.utils.copyToClipboard
import co.ixdarix.core.utils.gson
import com.github.mikephil.charting.charts.BubbleChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BubbleData
import com.github.mikephil.charting.data.BubbleDataSet
import com.github.mikephil.charting.data.BubbleEntry
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries
import kotlinx.android.synthetic.main.activity_telemetry.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TelemetryActivity : AppCompatActivity() {
    val TAG = "telemetryactivitylog"

    private val languageCode by lazy { IxdarixSharedPrefsImpl.getLocale(this) }

    /**
     * Type filter passed both to canSettingsToCanDataList when the table is built and to parsePgn
     * for each message, so the table and live values use the same types.
     */
    private val showOnlyTypes = arrayOf<Int?>(1)

    private val mIxdarixServices by lazy { RetrofitClient.getClient(this).create(IxdarixServices::class.java) }

    /**
     * Connection jobs started after the signals load; onDestroy cancels and joins each one.
     */
    private val jobs = arrayListOf<Job>()
    /**
     * Null until the team signals request succeeds; used to attach translated names and units to
     * CanData rows by matching the global flag and alias.
     */
    private var mSignals: List<SignalV2>? = null
    private lateinit var mDeviceWithoutColons: String
    internal lateinit var mDeviceMac: String
    private var mDeviceHardwareId: Int = 0

    var mInterpreter: J1939Interpreter? = null

    internal val mBluetoothApi: BluetoothApi by lazy { BluetoothApiProvider() }

    internal lateinit var telemetryAdapter: CanDataTableAdapter
    internal var selectedCanbusKey = ""

    val mCanSeries by lazy { LineGraphSeries<DataPoint>() }
    val mMaxCanbusGraph = 60
    var mGraphX = 0.0

    private var accelerationBitsizeET: EditText? = null
    private var accelerationDivET: EditText? = null
    private var currentAccTv: TextView? = null
    private val useFilterCB by lazy { findViewById<CheckBox>(R.id.useFilterCB) }
    private val mAccChart by lazy { findViewById<BubbleChart>(R.id.chart) }
    /**
     * Latest acceleration after rotation and optional filtering, paired with the millisecond time
     * it was taken; the time decides whether manual calibration may start.
     */
    private var mCurrentAcceleration: Pair<Axises3D, Long>? = null
    /**
     * Rotation matrix for this device, loaded from shared preferences at startup and replaced when
     * a calibration finishes; null means samples are used unrotated.
     */
    private var mCalibrationMatrix: List<Double>? = null

    private val calibrationManualB by lazy { findViewById<Button>(R.id.calibrationManualB) }
    /**
     * Raw, unrotated samples for the calibration dialog; calibrateAcceleration posts to it only
     * while isCalibrationOpened is true.
     */
    private var mUncalibAccelerationLD = MutableLiveData<Pair<Axises3D, Long>>()
    private var mAccelerationDialog: AccelerationCalibrationDialog? = null

    /**
     * Bound of both chart axes in each direction; redrawAccelerationPoint clamps the point to it
     * so the marker stays visible.
     */
    private val maxAccelerationAxis = 0.6F
    private var isCalibrationOpened = false
    /**
     * Maximum age in milliseconds of the last sample for manual calibration to be allowed.
     */
    private val mRecentCANTimeDiff = 1000L
    /**
     * Recent samples used by filterNoise when the filter checkbox is ticked.
     */
    private val mAccFilterList = ConcurrentQ<Axises3D>(7)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initView assigns mDeviceMac and mDeviceWithoutColons, so it must run before the checks
        // below touch these lateinit fields.
        initView()

        try {
            // An empty value means the intent lacked the extra; the throw routes to the toast and
            // finish below.
            if (mDeviceMac == "") throw RuntimeException("device is null")
            if (mDeviceWithoutColons == "") throw RuntimeException("device is null")

            // Only exceptions thrown synchronously here are caught; failures inside the network
            // callbacks are handled by errorFetch and leave the activity open.
            initInterpreter()
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.please_try_another_device), Toast.LENGTH_LONG).also { toast ->
                toast.view.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
                toast.view.findViewById<TextView>(android.R.id.message).let { text ->
                    text.setTextColor(ContextCompat.getColor(this, R.color.white_text))
                    text.setBackgroundColor(ContextCompat.getColor(this, R.color.fulltransparent))
                }
                toast.show()
            }
            // The activity closes right after the toast, so no request or connection is started.
            finish()
        }
    }

    private fun initView() {
        setContentView(R.layout.activity_telemetry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // These must be set before initAccelerationView, which reads mDeviceWithoutColons. An
        // empty string means the extra was missing, and onCreate then finishes.
        mDeviceWithoutColons = intent.getStringExtra(AssistantUtils.INTENT_DEVICE_SERIAL_WITHOUT_COLONS) ?: ""
        // Serial with colons, kept for the Bluetooth side; the colon-less form is the key for
        // server calls and stored calibrations.
        mDeviceMac = intent.getStringExtra(AssistantUtils.INTENT_DEVICE_SERIAL_WITH_COLONS) ?: ""
        mDeviceHardwareId = intent.getIntExtra(AssistantUtils.INTENT_DEVICE_HARDWARE_ID, 0)

        telemetryAdapter = CanDataTableAdapter(this, ArrayList(), true, false)
        candataListView.adapter = telemetryAdapter

        mCanSeries.color = ContextCompat.getColor(this, R.color.orange)
        graphX.addSeries(mCanSeries)
        // The graph starts empty and only gets points once a row is picked below.
        mCanSeries.resetData(arrayOf())

        // Selecting a row chooses the CAN key to plot and restarts the graph from x = 0 with an
        // empty series.
        candataListView?.setOnItemClickListener { _, _, i, _ ->
            selectedCanbusKey = telemetryAdapter.getItem(i - 1)?.key ?: ""
            mGraphX = 0.0

            val label = telemetryAdapter.getItem(i - 1)?.label
            // With key "KEY" and label "km/h" the title reads "KEY  (km/h)"; a blank label shows
            // only the key.
            graphX.title = if (label.isNullOrBlank()) selectedCanbusKey else "$selectedCanbusKey  ($label)"

            mCanSeries.resetData(arrayOf())

            graphLL?.visibility = View.VISIBLE
        }

        // Closing the graph clears its points and x counter but keeps selectedCanbusKey.
        closeGraphIV?.setOnClickListener {
            mCanSeries.resetData(arrayOf())
            mGraphX = 0.0

            graphLL?.visibility = View.GONE
        }

        val header = layoutInflater.inflate(R.layout.header_acceleration, candataListView, false) as ViewGroup
        // Added as not selectable, so taps on the acceleration header do not reach the row click
        // listener.
        candataListView.addHeaderView(header, null, false)

        initAccelerationView()
    }

    private fun initAccelerationView() {
         // Sets up a fixed, non-interactive bubble chart spanning -0.6 to 0.6 on both axes,
         // holding three one-entry data sets at the origin with bubble size 0, so only their icons
         // show.
         mAccChart?.apply {
            setDrawGridBackground(false)
            setTouchEnabled(false) ; setDragEnabled(false) ; setScaleEnabled(false)
            setMaxVisibleValueCount(20)
            setPinchZoom(false)
            axisRight.isEnabled = false
            description = Description().also { it.text = "" }
            axisLeft.apply {
                axisMinimum = -maxAccelerationAxis ; axisMaximum = maxAccelerationAxis
            }
            xAxis.apply {
                axisMinimum = -maxAccelerationAxis ; axisMaximum = maxAccelerationAxis
                position = XAxis.XAxisPosition.BOTTOM
            }
            val myPointScaleSize = 0f
            val myPlaceSize = 0f
            val vehicleDataSet = listOf(BubbleEntry(0f, 0f, myPointScaleSize, this@TelemetryActivity.getDrawable(R.drawable.ic_acceleration_me)))
            val maxAccDataSet = listOf(BubbleEntry(0f, 0f, myPlaceSize, this@TelemetryActivity.getDrawable(R.drawable.ic_acceleration_bounds)))
            val currentMaxAccDataSet = listOf(BubbleEntry(0f, 0f, myPlaceSize, this@TelemetryActivity.getDrawable(R.drawable.ic_acceleration_max)))
            // Only this set is moved later; redrawAccelerationPoint finds it by the label
            // "Vehicle", so the label must stay unchanged.
            val vehicleMyDs = BubbleDataSet(vehicleDataSet, "Vehicle").apply {
                setDrawIcons(true)
                values[0].size = 0f
                setColor(Color.rgb(0, 0, 255), 0)
            }
            val maxAccDs = BubbleDataSet(maxAccDataSet, "").apply {
                setDrawIcons(true)
                values[0].size = 0f
                setColor(Color.rgb(0, 255, 0), 0)
            }
            val currentMaxAccDs = BubbleDataSet(currentMaxAccDataSet, "").apply {
                setDrawIcons(true)
                setColor(Color.rgb(255, 0, 0), 0)
                values[0].size = 0f
            }

            val dataSets = ArrayList<IBubbleDataSet>()
            dataSets.add(currentMaxAccDs)
            dataSets.add(maxAccDs)
            dataSets.add(vehicleMyDs)

            val data = BubbleData(dataSets).apply {
                setDrawValues(false)
                setHighlightCircleWidth(1.5f)
            }
            // set data
            mAccChart?.data = data

            // refresh the drawing
            mAccChart?.invalidate()

            calibrationManualB?.setOnClickListener { manualAccelerationCalibration() }

            // Previously stored matrix for this device, keyed by the colon-less serial; null when
            // none was saved.
            mCalibrationMatrix = AccelerationSharedPrefs.getDeviceAcceleration(this@TelemetryActivity, mDeviceWithoutColons)
        }
    }

    private fun manualAccelerationCalibration() {
        // A missing sample counts as time 0, so the check fails at once. Example: last sample at
        // 5000 ms and now 6200 ms gives 1200 > 1000, so a snackbar is shown instead of the dialog.
        if (System.currentTimeMillis() - (mCurrentAcceleration?.second ?: 0L) > mRecentCANTimeDiff) {
            getString(R.string.no_acceleration_available).showSnack(true)
            return
        }
        mAccelerationDialog = AccelerationCalibrationDialog.newInstance(Bundle())
        // Set before the dialog gets its LiveData so calibrateAcceleration starts posting raw
        // samples for it.
        isCalibrationOpened = true
        // Not cancelable, so the dialog ends only through its own flow, which reports back with a
        // CalibrationFinished event.
        mAccelerationDialog?.isCancelable = false
        mAccelerationDialog?.show(supportFragmentManager, "startCoachingTag")
        mAccelerationDialog?.setCalibrationLiveData(mUncalibAccelerationLD)
    }

    private fun initInterpreter() {
        statusTV.text = getString(R.string.getting_device_settings)

        val teamId = OAuthRepository.getTeamId()

        // Without a team id no request is made and the status text stays at the loading message.
        if (teamId == null) {
            Toast.makeText(this, "Can't procedd, team id is null", Toast.LENGTH_LONG).also { toast ->
                toast.view.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
                toast.view.findViewById<TextView>(android.R.id.message).let { text ->
                    text.setTextColor(ContextCompat.getColor(this, R.color.white_text))
                    text.setBackgroundColor(ContextCompat.getColor(this, R.color.fulltransparent))
                }
                toast.show()
            }
            return
        }

        Log.d(TAG, "initInterpreter: teamId = $teamId")

        // Retrofit delivers these callbacks on the main thread, so they may touch views and the
        // adapter directly.
        mIxdarixServices.fetchDeviceSerial(teamId, mDeviceWithoutColons, true).enqueue(object: Callback<DevicesData> {
            override fun onResponse(call: Call<DevicesData>, response: Response<DevicesData>) {
                if (!response.isSuccessful) {
                    errorFetch()
                    return
                }
                val data = response.body()?.data
                if (data == null || data.isEmpty()) {
                    errorFetch()
                    return
                }

                // Only the first returned device is used.
                val device = response.body()!!.data?.first()
                val deviceSettingsRaw = device?.setting

                // Serialises the untyped setting and parses it back to turn it into
                // DeviceSettings; any parse error yields null settings instead of an exception.
                val deviceSettings = try { gson.fromJson(gson.toJson(deviceSettingsRaw), DeviceSettings::class.java) } catch (e: Exception) { null }

                val settings = deviceSettings?.can_setting

                // Gson turns null settings into the text "null", which is still passed to the
                // interpreter.
                val jsonSettings = Gson().toJson(settings)

                // Assigned before the signals request is sent, so the interpreter exists by the
                // time the connection starts in getSignalsAndInitCanData.
                mInterpreter = J1939Interpreter(jsonSettings, null, 2)

                // Second step of the startup chain; the connection starts only when this request
                // succeeds.
                getSignalsAndInitCanData(teamId, settings)
            }

            override fun onFailure(call: Call<DevicesData>, t: Throwable) {
                errorFetch()
            }
        })
    }

    private fun getSignalsAndInitCanData(teamId: Int, setting: List<CanSetting?>?) {
        mIxdarixServices.teamSignals(teamId).enqueue(object: Callback<SignalV2Data> {
            override fun onResponse(call: Call<SignalV2Data>, response: Response<SignalV2Data>) {
                if (!response.isSuccessful) {
                    errorFetch()
                    return
                }
                // Null entries are dropped; a missing body or data list leaves mSignals null and
                // stops the chain.
                mSignals = response.body()?.data?.filterNotNull()

                if (mSignals == null) {
                    errorFetch()
                    return
                }

                // Builds one table row per configured setting of the allowed types, before any
                // live data arrives.
                val list = CanData.canSettingsToCanDataList(setting, showOnlyTypes)
                list.forEach { canData ->
                    val signal = mSignals?.find { it.global == canData.telemetryIdIsGlobal && it.alias == canData.telemetryId }

                    if (signal != null) {
                        canData.displayName = signal.getTranslatedLabel(languageCode)
                        canData.label = signal.unit
                    }
                }
                telemetryAdapter.addAll(list)

                // Connecting only after the table and mSignals are set means every incoming
                // message can be named and matched to a row.
                val job = connectAndUpdate()
                jobs.add(job)
            }

            override fun onFailure(call: Call<SignalV2Data>, t: Throwable) {
                errorFetch()
            }
        })
    }

    private fun connectAndUpdate(): Job {
        // Runs on the main thread in lifecycleScope, which cancels it when the activity is
        // destroyed.
        return lifecycleScope.launch(Dispatchers.Main) {
            ConnectAndUpdateBlock(this@TelemetryActivity).run()
        }
    }

    internal fun deviceDisconnected(errorText: String) {
        // The retry listener starts a fresh connection attempt on each tap of the status text.
        statusTV.text = String.format(getString(R.string.could_not_connect_retry), errorText)
        statusTV?.setOnClickListener { connectAndUpdate() }
    }

    internal fun deviceConnected() {
        statusTV.text = getString(R.string.connected)

        // Devices with no acceleration settings keep the stored bitsize and divider; the telemetry
        // updates below run for every device.
        Device.getDeviceAccelerationSettings(mDeviceHardwareId)?.let { calibratedAcceleration ->
            AccelerationSharedPrefs.setAccelerationBitsize(this@TelemetryActivity, calibratedAcceleration.first)
            AccelerationSharedPrefs.setAccelerationDiv(this@TelemetryActivity, calibratedAcceleration.second)
        }

        // A connect after a retry observes again: the earlier list observer goes first.
        mBluetoothApi.getConnectedDevicesLD().removeObservers(this)
        mBluetoothApi.getConnectedDevicesLD().observe(this, DeviceListObserver(this))
    }

    /**
     * Runs on the Default dispatcher so decoding each message stays off the main thread.
     */
    internal fun parseUpdate(data: Pair<ByteArray, String>): Job {
        return lifecycleScope.launch(Dispatchers.Default) { ParseUpdateBlock(this@TelemetryActivity, data).run() }
    }

    internal suspend fun parsePgnAndContent(bleHex: String?): Pair<Int, String>? {
        // Messages shorter than 12 hex characters cannot hold a PGN field and content offset, so
        // they give null; exactly 12 characters gives empty content.
        if (bleHex == null || bleHex.length < 12) return null

        var pair: Pair<Int, String>? = null
        try {
            // first integer of pair is PGN, its bytes come in reversed order
            val pgn = bleHex.substring(4, 8).let {
                if (it.isEmpty() || it.length % 2 != 0) null
                else {
                    return@let buildString {
                        for (i in 0 until it.length / 2) {
                            append(it.substring(it.length - (2 * (i + 1)), (it.length - (2 * (i + 1))) + 2))
                        }
                    }
                }
            }!!.toInt(16)

            // second pair - content
            bleHex.substring(12, bleHex.length).also { pair = Pair(pgn, it) }
        } catch (e: Exception) {
            // Any parse error, such as a non-hex PGN field, is logged and null is returned.
            Log.e(TAG, "\t Could not parsePgnAndContent")
            e.printStackTrace()
        }
        return pair
    }

    internal suspend fun interpretCanData(pgnAndData: Pair<Int, String>, raw: String, deviceBtId: String): ArrayList<CanData> {
        val topFour = deviceBtId.substringBefore("-")
        // The non-null assertion relies on call order. mInterpreter is assigned before
        // getSignalsAndInitCanData runs, and the Bluetooth connection starts only after the
        // signals arrive, so any BLE message reaching this point already has an interpreter.
        var interpretations: List<CanSettingInterpretation> = mInterpreter!!.parsePgn(pgnAndData.first, pgnAndData.second, showOnlyTypes) // pgn is Int type

        // skip values that equal the maximum of their type
        interpretations = interpretations.filter { interpretation ->
            val isMax = interpretation.value == Byte.MAX_VALUE ||
                    interpretation.value == 0xFFL ||
                    interpretation.value == Short.MAX_VALUE ||
                    interpretation.value == 0xFFFFL ||
                    interpretation.value == Int.MAX_VALUE ||
                    interpretation.value == 0xFFFFFFFFL

            // remove (@interpretation) if condition is true
            !isMax
        }
        interpretations.forEach {
            if (it.value is Double) {
                // Rounds down to two decimals: 12.3456 gives 12.34, and -1.234 gives -1.24 because
                // floor goes toward negative infinity.
                it.value = Math.floor((it.value as Double) * 100) / 100
            }
        }

        // The raw message and device id are passed along with the interpreted values.
        val list = CanData.canInterpretationToCanList(interpretations, raw, deviceBtId)

        // Same matching as the table setup, so live rows carry the same names and units as the
        // rows built at startup.
        list.forEach { canData ->
            val signal = mSignals?.find { it.global == canData.telemetryIdIsGlobal && it.alias == canData.telemetryId }

            if (signal != null) {
                canData.displayName = signal.getTranslatedLabel(languageCode)
                canData.label = signal.unit
            }
        }

        return list
    }

    internal suspend fun parseAsAcceleration(hex: String) {
        // Bitsize and divider are read from shared preferences on each message, so values saved in
        // the settings dialog apply to the next sample.
        val acceleration = Acceleration(hex, System.currentTimeMillis(),
            AccelerationSharedPrefs.getAccelerationBitsize(this),
            AccelerationSharedPrefs.getAccelerationDivision(this))

        // A message that does not decode into axes is ignored and the chart keeps its last point.
        val acc3D = acceleration.axises ?: return

        calibrateAcceleration(acc3D) // calibration also handled by this function

        // Only x and y are drawn; z is kept in mCurrentAcceleration but not shown.
        redrawAccelerationPoint(mCurrentAcceleration?.first?.x?.toFloat() ?: 0f, mCurrentAcceleration?.first?.y?.toFloat() ?: 0f)
    }

    internal suspend fun calibrateAcceleration(ax: Axises3D) {
        // Copies the axes through a float array, giving the dialog and the rotation a fresh object
        // at float precision.
        val axises = Axises3D.fromFloatArray(floatArrayOf(ax.x.toFloat(), ax.y.toFloat(), ax.z.toFloat()))
        // postValue is used because this runs off the main thread.
        if (isCalibrationOpened) mUncalibAccelerationLD.postValue(Pair(axises, System.currentTimeMillis()))

        // With no stored matrix the raw axes are used as they are.
        val rotatedAxises = mCalibrationMatrix?.let(axises::applyRotationMatrix)

        mCurrentAcceleration = if (rotatedAxises == null) Pair(axises, System.currentTimeMillis()) else Pair(rotatedAxises, System.currentTimeMillis())

        // The filter runs on the rotated sample; it is pushed into the recent-sample queue first,
        // so the current value is part of the list that filterNoise gets.
        if (useFilterCB.isChecked && mCurrentAcceleration?.first != null) {
            try {
                mAccFilterList.addAndRemoveFirst(mCurrentAcceleration!!.first)
                val filtered = mCurrentAcceleration!!.first.filterNoise(mAccFilterList.toList())

                mCurrentAcceleration = Pair(filtered, mCurrentAcceleration!!.second)
            } catch (e: Exception) {
                // Builds one line per stack frame so the whole trace goes into a single log entry.
                val stack = e.stackTrace.fold("", { s, it -> "$s\tat $it\n" })

                Log.e(TAG, "Error: ${e.message}:\n$stack")
            }
        }
    }

    private fun redrawAccelerationPoint(x: Float, y: Float) {
        // Example: x = 0.9 and y = -0.75 are drawn at 0.6 and -0.6, the chart edges.
        var nx = x
        var ny = y

        // Donot draw outside maxAccelerationAxis
        if (nx > maxAccelerationAxis) nx = maxAccelerationAxis
        else if (nx < -maxAccelerationAxis) nx = -maxAccelerationAxis

        if (ny > maxAccelerationAxis) ny = maxAccelerationAxis
        else if (ny < -maxAccelerationAxis) ny = -maxAccelerationAxis

        // Moves only the Vehicle entry; the bounds and maximum markers stay at the origin.
        mAccChart?.bubbleData?.getDataSetByLabel("Vehicle", true)?.getEntryForIndex(0)?.x = nx
        mAccChart?.bubbleData?.getDataSetByLabel("Vehicle", true)?.getEntryForIndex(0)?.y = ny

        // postInvalidate is used because this can be reached from a background coroutine.
        mAccChart?.postInvalidate()
    }

    private fun errorFetch(extra: String = "") {
        // The extra text is appended right after the base message, with no separator.
        val message = getString(R.string.cound_not_get_device_info) + extra
        Log.d(TAG, message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).also { toast ->
            toast.view.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
            toast.view.findViewById<TextView>(android.R.id.message).let { text ->
                text.setTextColor(ContextCompat.getColor(this, R.color.white_text))
                text.setBackgroundColor(ContextCompat.getColor(this, R.color.fulltransparent))
            }
            toast.show()
        }
    }

    override fun onStart() {
        super.onStart()

        // Clears the graph each time the activity becomes visible, so a plot never continues
        // across a stop.
        mCanSeries.resetData(arrayOf())

        // Guarded to avoid registering twice; while stopped the activity is unregistered, so
        // calibration events posted then are not received.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Observers go first so no connected-device update reaches the activity while it is
        // shutting down.
        mBluetoothApi.getConnectedDevicesLD().removeObservers(this)
        // GlobalScope lets the disconnect and the job joins keep running after lifecycleScope is
        // cancelled with the activity.
        GlobalScope.launch(Dispatchers.Default) {
            mBluetoothApi.disconnectFromAll()
            jobs.forEach { it.cancelAndJoin() }
        }
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: Any) {
        // Every posted event reaches this subscriber; only CalibrationFinished is acted on.
        if (event is CalibrationFinished) calibrationFinished(event)
    }

    /**
     * When manual calibration finished
     */
    private fun calibrationFinished(event: CalibrationFinished) {
        Log.d(TAG, "calibrationFinished: $event")
        // Cleared first so raw samples stop going to the dialog whatever the outcome.
        isCalibrationOpened = false
        // A matrix is kept only when both matrix and message are present; a non-empty message with
        // no matrix is shown as the failure reason, and an empty one shows nothing.
        if (event.matrix == null || event.message == null) {
            // did not set acceleration
            if (!event.message.isNullOrEmpty()) getString(R.string.calibration_failed).format(event.message).showSnack(true)
        } else {
            mCalibrationMatrix = event.matrix
            // The message serves as the storage key for the matrix, while startup loads by
            // mDeviceWithoutColons, so the two must match for the matrix to load next time.
            AccelerationSharedPrefs.saveDeviceAcceleration(this, event.message!!, mCalibrationMatrix)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_acceleration, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d(TAG, "onOptionsItemSelected: ${item.itemId}")
        when(item.itemId) {
            // Every item, known or not, returns true below.
            android.R.id.home -> finish()
            R.id.exportAcceleration -> copyAccelerationValues()
            R.id.setBitsize -> openBitsizeDialog()
        }

        return true
    }

    /**
     * Copies all saved device acceleration matrices to the clipboard
     */
    private fun copyAccelerationValues() {
        val accelerationValues = AccelerationSharedPrefs.getAllDeviceAccelerations(this)
        if (accelerationValues.isNullOrEmpty()) {
            Toast.makeText(this, "Nothing to export", Toast.LENGTH_LONG).also { toast ->
                toast.view.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
                toast.view.findViewById<TextView>(android.R.id.message).let { text ->
                    text.setTextColor(ContextCompat.getColor(this, R.color.white_text))
                    text.setBackgroundColor(ContextCompat.getColor(this, R.color.fulltransparent))
                }
                toast.show()
            }
        } else {
            // Calling toString on the list wraps all lines in brackets and commas, for example
            // "[DeviceBT: a, Matrix: m\n, DeviceBT: b, Matrix: n\n]".
            val clipString = accelerationValues.map { "DeviceBT: ${it.first}, Matrix: ${it.second}\n" }.toString()
            copyToClipboard(this, clipString)
            Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).also { toast ->
                toast.view.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
                toast.view.findViewById<TextView>(android.R.id.message).let { text ->
                    text.setTextColor(ContextCompat.getColor(this, R.color.white_text))
                    text.setBackgroundColor(ContextCompat.getColor(this, R.color.fulltransparent))
                }
                toast.show()
            }
        }
    }

    /**
     * Shows a dialog to edit the acceleration bit size and divider
     */
    private fun openBitsizeDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_acceleration_settings, null)

        var dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.device_acceleration_settings))
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .setPositiveButton(R.string.save) { _, _ ->
                saveAccelerationBitsize()
                saveAccelerationDiv()
            }
            .setView(dialogView)
            .create()

        // Stored in fields so the save functions can read them when the positive button is
        // pressed.
        accelerationBitsizeET = dialogView.findViewById(R.id.accelerationBitsizeET)
        accelerationDivET = dialogView.findViewById(R.id.accelerationDivET)
        currentAccTv = dialogView.findViewById(R.id.currentAccTv)

        // Shows the values now stored, not the fields' input, so the user sees what a save would
        // replace.
        val currentAcc = String.format(getString(R.string.current_acceleration_values), AccelerationSharedPrefs.getAccelerationBitsize(this), AccelerationSharedPrefs.getAccelerationDivision(this))
        currentAccTv?.text = currentAcc

        dialog.show()
    }

    /**
     * Saves the bit size entered in the dialog, invalid input is ignored
     */
    private fun saveAccelerationBitsize() = try {
        // Text such as "12a" or a blank field makes toInt throw, which leaves the stored bitsize
        // unchanged; negative numbers such as "-5" still parse and are saved.
        val bitsize = accelerationBitsizeET?.text?.toString()?.toInt()!!
        AccelerationSharedPrefs.setAccelerationBitsize(this, bitsize)
    } catch (e: Exception) {  }

    /**
     * Saves the divider entered in the dialog, invalid input is ignored
     */
    private fun saveAccelerationDiv() = try {
        // Same rules as the bitsize: non-numeric or blank text keeps the stored divider.
        val accDiv = accelerationDivET?.text?.toString()?.toInt()!!
        AccelerationSharedPrefs.setAccelerationDiv(this, accDiv)
    } catch (e: Exception) {  }

    /**
     * Shows the receiver string in a snackbar over the content view; with isIndefinite it stays
     * until the user taps OK.
     */
    private fun String.showSnack(isIndefinite: Boolean) {
        Snackbar
            .make(findViewById(android.R.id.content), this, if (isIndefinite) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
            .setAction("OK") { }
            .setActionTextColor(ContextCompat.getColor(this@TelemetryActivity, R.color.orange))
            .show()
    }
}
