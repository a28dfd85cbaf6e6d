/*
 * Shows a dialog of actions for one Bluetooth device, built from the argument bundle: open its
 * position in a maps view, ask the server to reboot it or run diagnostics, change its lifecycle
 * with metadata, start or stop CAN logging, and run a staged GSM update. The GSM update is a chain
 * of GsmUpdaterEvent posts: each stage starts async work (a Retrofit call, a delayed gsmHandler
 * step or a BLE scan), and that work posts the next stage. onCreate binds UartService and
 * registers the UART receiver, and onDestroy undoes both. onCreateDialog defers initView until the
 * fragment is resumed, and initView creates ixdarixServices before attaching any click handler
 * that uses it. The UART receiver and the diagnostics callback are built by passing this fragment
 * in, and reach mService, mDevice, mState and wasMcuRequestSent through their internal visibility.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.ixdarix.assistant.AssistanceApp
import co.ixdarix.assistant.R
import co.ixdarix.assistant.bluetooth.LoggerService
import co.ixdarix.assistant.bluetooth.UartService
import co.ixdarix.assistant.model.GsmUpdaterClosed
import co.ixdarix.assistant.model.GsmUpdaterEvent
import co.ixdarix.assistant.model.StopLoggerEvent
import co.ixdarix.assistant.ui.bluetooth.adapter.LifecycleMetadataAdapter
import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.CoreApp
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.CanLogger
import co.ixdarix.core.data.entity.DeviceEvents
import co.ixdarix.core.data.entity.DevicePayload
import co.ixdarix.core.data.entity.FirmwareRequest
import co.ixdarix.core.data.entity.Lifecycle
import co.ixdarix.core.data.entity.LifecycleMeta
import co.ixdarix.core.data.entity.LifecycleRequest
import co.ixdarix.core.utils.exhaustive

import com.dd.processbutton.iml.ActionProcessButton
import com.polidea.rxandroidble2.RxBleConnection

import java.io.UnsupportedEncodingException
import java.text.DateFormat
import java.util.Date

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Create it through newInstance so the argument bundle is set; onCreateDialog reads every device
 * value from that bundle.
 */
class DeviceActionsDialogFragment : DialogFragment() {

    /**
     * Inflated in onCreateDialog and given to the AlertDialog; initView looks up every button from
     * it, so all view fields stay null until then.
     */
    private var mView: View? = null

    private var rebootB: ActionProcessButton? = null
    private var locationB: ActionProcessButton? = null
    private var lifecycleB: ActionProcessButton? = null
    private var diagnosticsB: ActionProcessButton? = null
    private var updateGsmB: ActionProcessButton? = null
    /**
     * Index 0 and index 1 go into the maps query in that order; an exact (0.0, 0.0) pair disables
     * the location button.
     */
    private var deviceCoordinates: DoubleArray? = null
    /**
     * Bundle.getInt returns 0 for a missing key, so this is null only when there are no arguments
     * at all.
     */
    private var deviceId: Int? = null
    internal var gsmUpdateStatusTV: TextView? = null
    private var cancelGsmUpdateB: Button? = null
    /**
     * Gates both the GSM update and the CAN log retrieval; when false, each shows an out-of-range
     * error and starts nothing.
     */
    private var isDeviceNearby: Boolean = false
    /**
     * Checked for "step1" or "step2" to choose the first GSM stage.
     */
    private var deviceFirmware: String? = null


    /**
     * lateinit and assigned in initView, which runs only once the fragment is resumed; every
     * server call goes through ixdarixServices, and all the buttons that trigger one are wired in
     * that same method.
     */
    private lateinit var retrofit: Retrofit
    private lateinit var ixdarixServices: IxdarixServices

    /**
     * These fields are internal rather than private, so module code that is handed this fragment
     * (the UART receiver and the diagnostics and log helpers) can reach them.
     */
    internal var btAddress: String? = null
    internal var bufPos = 0
    internal var bufSize = 0
    internal var bufferFil: ByteArray? = null
    internal var fwSize = 0
    internal var mcuSent = false
    internal val mCanlogger = CanLogger()
    internal val fwName = "FW53_RC45.bin"
    /**
     * Both are lazy, so each provider runs on first access and the same instance is reused after
     * that.
     */
    internal val mBluetoothApi: BluetoothApi by lazy { BluetoothApiProvider() }
    private val mAssistantPrefsRepo: AssistantSharedPresImpl by lazy { AssistantPrefsRepoProvider() }

    /**
     * An unchecked cast: it throws if the host activity is anything other than a
     * BTScannerActivity.
     */
    private val btActivity get() = activity as BTScannerActivity

    /**
     * Reads the device values from the arguments, then builds an AlertDialog around the inflated
     * layout. Wiring the views is left to initView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val deviceTitle = arguments?.getString(AssistantUtils.ARG_TITLE)
        btAddress = arguments?.getString(AssistantUtils.ARG_DEVICE_ADDRESS)
        deviceCoordinates = arguments?.getDoubleArray(AssistantUtils.ARG_DEVICE_POSITION)
        // getInt yields 0 rather than null for a missing key, so a bundle without an id still
        // produces a non-null deviceId.
        deviceId = arguments?.getInt(AssistantUtils.INTENT_DEVICE_ID)
        // The !! throws if no bundle was set; newInstance always sets one.
        isDeviceNearby = arguments!!.getBoolean(AssistantUtils.INTENT_DEVICE_NEARBY)
        deviceFirmware = arguments?.getString(AssistantUtils.INTENT_DEVICE_FIRMWARE)
        mView = activity?.layoutInflater?.inflate(R.layout.dialog_device_actions, null)
        // initView runs only when the lifecycle reaches RESUMED. Until then, no button has a click
        // listener and ixdarixServices is not assigned.
        lifecycleScope.launchWhenResumed {
            initView()
        }
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(deviceTitle)
        builder.setPositiveButton(getString(R.string.done)) { _, _ ->
            dialog?.dismiss()
        }
        builder.setView(mView)

        return builder.create()
    }

    /**
     * Builds the Retrofit service first, then finds every button and lets each init method wire
     * one action. The last step restores the logging toggle's state from the saved logger flag.
     */
    private fun initView() {
        retrofit = RetrofitClient.getClient(activity?.applicationContext!!)
        ixdarixServices = retrofit.create<IxdarixServices>(IxdarixServices::class.java)
        rebootB = mView?.findViewById(R.id.rebootB)
        locationB = mView?.findViewById(R.id.locationB)
        diagnosticsB = mView?.findViewById(R.id.diagnosticsB)
        lifecycleB = mView?.findViewById(R.id.lifecycleB)
        // logCanUtilsB is declared further down with the logging members; the log helpers use it
        // too.
        logCanUtilsB = mView?.findViewById(R.id.logCanUtils)
        updateGsmB = mView?.findViewById(R.id.updateGsmB)
        gsmUpdateStatusTV = mView?.findViewById(R.id.gsmUpdateStatusTV)
        cancelGsmUpdateB = mView?.findViewById(R.id.cancelGsmUpdateB)
        initLocation()
        initReboot()
        initDiagnostics()
        initLifecycleB()
        initGsmUpdater()

        // Across this class, progress 75 marks an action in progress, 100 success, -1 error and 0
        // idle. A logger saved as running reopens showing the stop label.
        context?.let {
            if (mAssistantPrefsRepo.isLoggerRunning(it)) {
                logCanUtilsB?.progress = 75
                logCanUtilsB?.text = getString(R.string.stop_logging)
            }
        }

        // One button toggles logging, and the saved flag decides the direction: not running starts
        // the retriever, running shows a styled toast and stops the service.
        logCanUtilsB?.setOnClickListener {
            if (!mAssistantPrefsRepo.isLoggerRunning(context!!)) {
                startLogRetriever()
            } else {
                context?.let {
                    Toast.makeText(
                        it,
                        getString(R.string.stopping_logger),
                        Toast.LENGTH_LONG
                    ).apply {
                        // The toast's own view is tinted and its message text recoloured, so it
                        // matches the dark theme instead of the system default.
                        view.background
                            .setTint(ContextCompat.getColor(it, co.ixdarix.core.R.color.dark_bg))

                        view.findViewById<TextView>(android.R.id.message)
                            .apply {
                                setTextColor(ContextCompat.getColor(it, co.ixdarix.core.R.color.white_text))
                                setBackgroundColor(ContextCompat.getColor(it, co.ixdarix.core.R.color.fulltransparent))
                            }

                        show()
                    }
                }
                stopLogService()
            }
        }
    }

    /**
     * Binding starts here because it is async: mService is filled only later, in
     * onServiceConnected, and the GSM stages need it well after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBtService()
    }

    /**
     * The isRegistered guard matters because EventBus throws on a second register, and
     * startGsmUpdate registers too.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        mBluetoothApi.turnBtOnInstantly()
    }


    /**
     * The UART receiver is unregistered, the EventBus subscription dropped and any scan stopped.
     * The service is then unbound, asked to stop and released. GsmUpdaterClosed is posted last, so
     * other subscribers learn the updater is gone.
     */
    override fun onDestroy() {
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(mUARTStatusChangeReceiver) }
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        stopScan()

        activity?.unbindService(mServiceConnection)
        mService?.stopSelf()
        mService = null

        EventBus.getDefault().post(GsmUpdaterClosed())
    }

    /**
     * Stopping first ends any earlier scan and removes its observer, so at most one observer is
     * active. The observer is tied to this fragment's lifecycle.
     */
    private fun startScanAndObserve() {

        stopScan()

        // When the scan cannot start, only a toast is shown and no stage event follows, so the GSM
        // update waits at its current stage.
        if (mBluetoothApi.startNearbyScan(null)) {
            Log.d(tag, "starting scan")
            mBluetoothApi.scannedDevicesLD?.observe(this, androidx.lifecycle.Observer { pair ->

                val device = pair?.first

                // Both checks must match: a "Ixdarix_GSMUP" name and this dialog's address. Stopping
                // the scan right after connecting removes the observer, so a later scan result
                // cannot trigger a second connect.
                if (AssistantUtils.contains(device?.name, AssistantUtils.GSM_UP)
                    && AssistantUtils.contains(device?.address, btAddress)
                ) {
                    Log.d(tag, "WE FOUND DEVICE")
                    mDevice = device
                    mService?.connect(btAddress)
                    stopScan()
                }

            })
        } else {
            Toast.makeText(
                context,
                getString(R.string.error_ble_scan),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * removeObservers(this) drops every observer this fragment registered on the scan LiveData,
     * not only the latest one.
     */
    private fun stopScan() {
        mBluetoothApi.stopNearbyScan()
        Log.d(tag, "stopping scan")
        mBluetoothApi.scannedDevicesLD?.removeObservers(this)
    }

    /**
     * The button stays disabled while the lifecycle dialog is open; its Cancel button, or the
     * server's reply, enables it again.
     */
    private fun initLifecycleB() {
        lifecycleB?.setMode(ActionProcessButton.Mode.ENDLESS)
        lifecycleB?.setOnClickListener {
            lifecycleB?.progress = 75
            lifecycleB?.isEnabled = false
            handleLifecycleDialog()
        }
    }

    /**
     * Opens a second, non-cancelable dialog for choosing a lifecycle type and collecting metadata,
     * then sends both to the server. The Ref holders are passed to the listener objects, which
     * write to them; the apply button reads them later.
     */
    private fun handleLifecycleDialog() {
        val selectedLifecycleType = Ref.ObjectRef<String>()
        val selectedLifecyclePos = Ref.ObjectRef<Int>()
        // set by the spinner: only the lifecycles with presets show the preset button
        val presetMetadataNeeded = Ref.BooleanRef()

        //data source for current metadata fields
        val listLifecycleMeta = ArrayList<LifecycleMeta>()

        val adapterLifecycle = LifecycleMetadataAdapter(listLifecycleMeta, context)

        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity?.layoutInflater
        val dialogView = inflater?.inflate(R.layout.dialog_lifecycle, null)
        val listView = dialogView?.findViewById<ListView>(R.id.lifecycle_listV)
        val lifecyclesSpinner = dialogView?.findViewById<Spinner>(R.id.cycles_spinner)
        val newMetaB = dialogView?.findViewById<Button>(R.id.new_meta_B)
        val newPresetB = dialogView?.findViewById<Button>(R.id.new_preset_B)
        val typeMetaET = dialogView?.findViewById<EditText>(R.id.meta_type_et)
        val contentMetaET = dialogView?.findViewById<EditText>(R.id.meta_content_et)
        val presetParentLL = dialogView?.findViewById<LinearLayout>(R.id.preset_parent_ll)
        val staticMetadataLL = dialogView?.findViewById<LinearLayout>(R.id.static_metadata_ll)
        val dynamicMetadataLL = dialogView?.findViewById<LinearLayout>(R.id.dynamic_metadata_ll)
        val addCancelLL = dialogView?.findViewById<LinearLayout>(R.id.add_cancel_ll)
        val addCurrentB = dialogView?.findViewById<Button>(R.id.add_meta)
        val cancelMetaB = dialogView?.findViewById<Button>(R.id.cancel_meta)

        // switches between the static metadata inputs and the new metadata / preset buttons
        val refreshLifecycleLayout = RefreshLifecycleLayout(
            typeMetaET, contentMetaET, newMetaB, newPresetB, staticMetadataLL, addCancelLL, presetMetadataNeeded
        )

        val addLifecycle = AddLifecycle(listLifecycleMeta, adapterLifecycle)

        // The spinner position indexes this array, and the preset branches below key on positions
        // 0 to 4, so the preset fields depend on this array's order.
        val cycles = resources.getStringArray(R.array.lifecycles)
        val spinnerAdapter = ArrayAdapter<String>(
            context!!,
            R.layout.spinner_item_lifecycle,
            cycles
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        lifecyclesSpinner?.adapter = spinnerAdapter

        listView?.adapter = adapterLifecycle

        lifecyclesSpinner?.onItemSelectedListener = LifecycleSelectedListener(
            selectedLifecycleType, cycles, selectedLifecyclePos, listLifecycleMeta, adapterLifecycle,
            presetMetadataNeeded, newPresetB, dynamicMetadataLL, refreshLifecycleLayout
        )

        // Produces a click listener for a given list of preset views; it is applied to the add
        // button each time the preset button is pressed.
        val dynamicAddButtonClickListener = StaticAddListenerFactory(addLifecycle, cancelMetaB)

        // The inner listener checks the type field before the content field, so only one error
        // shows at a time. Text is taken as entered, so a field holding only spaces still passes.
        newMetaB?.setOnClickListener(RestoreAddListener(refreshLifecycleLayout,addCurrentB, object: View.OnClickListener {
            override fun onClick(view: View?) {
                    Log.d(tag, "static add button pressed")
                    if ("${typeMetaET?.text}".isEmpty()) {
                        typeMetaET?.error = getString(R.string.error_required_field)
                        return
                    } else if ("${contentMetaET?.text}".isEmpty()) {
                        contentMetaET?.error = getString(R.string.error_required_field)
                        return
                    }

                    addLifecycle(LifecycleMeta("${typeMetaET?.text}", "${contentMetaET?.text}"))
                    refreshLifecycleLayout(false)
            }

        }))


        // adds preset metadata fields depending on the selected lifecycle
        newPresetB?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dynamicMetadataLL?.visibility = View.VISIBLE
                //these inflated views are useful for creating
                // metadata once add button is clicked
                var dynamicMetadataViews = ArrayList<View>()

                // The positions step by five for each field and count from the start of the
                // container. They land on the new fields only when the container held nothing
                // before. Any change to item_metadata_field's view tree moves them.
                when (selectedLifecyclePos.element) {

                    0, 1 -> {
                        val metadataField = layoutInflater.inflate(R.layout.item_metadata_field, dynamicMetadataLL, false)
                        dynamicMetadataLL?.addView(metadataField)
                        dynamicMetadataViews = getAllChildren(dynamicMetadataLL)
                        (dynamicMetadataViews[2] as EditText).setText("location")
                    }

                    2 -> {

                        // 0..6 is inclusive, so seven fields are inflated, matching the seven keys
                        // set below at positions 2 through 32.
                        for (i in 0..6) {
                            val metadataField = layoutInflater.inflate(R.layout.item_metadata_field, dynamicMetadataLL, false)
                            dynamicMetadataLL?.addView(metadataField)
                        }

                        dynamicMetadataViews = getAllChildren(dynamicMetadataLL)
                        (dynamicMetadataViews[2] as EditText).setText("from")
                        (dynamicMetadataViews[7] as EditText).setText("to")
                        (dynamicMetadataViews[12] as EditText).setText("carrier")
                        (dynamicMetadataViews[17] as EditText).setText("tracking_no")
                        (dynamicMetadataViews[22] as EditText).setText("shipping_ref")
                        (dynamicMetadataViews[27] as EditText).setText("shipped_by")
                        (dynamicMetadataViews[32] as EditText).setText("type")

                    }

                    3 -> {

                        val metadataField = layoutInflater.inflate(R.layout.item_metadata_field, dynamicMetadataLL, false)
                        dynamicMetadataLL?.addView(metadataField)
                        dynamicMetadataViews = getAllChildren(dynamicMetadataLL)
                        (dynamicMetadataViews[2] as EditText).setText("to")

                    }

                    4 -> {

                        val fromField = layoutInflater.inflate(R.layout.item_metadata_field, dynamicMetadataLL, false)
                        val toField = layoutInflater.inflate(R.layout.item_metadata_field, dynamicMetadataLL, false)
                        dynamicMetadataLL?.addView(fromField)
                        dynamicMetadataLL?.addView(toField)
                        dynamicMetadataViews = getAllChildren(dynamicMetadataLL)
                        (dynamicMetadataViews[2] as EditText).setText("from")
                        (dynamicMetadataViews[7] as EditText).setText("to")

                    }
                }
                // Both entry buttons are hidden until add or cancel is pressed, so only one
                // metadata entry is in progress at a time.
                newMetaB?.visibility = View.GONE
                newPresetB?.visibility = View.GONE
                addCancelLL?.visibility = View.VISIBLE

                // The listener is rebuilt on each press, so it always receives the views inflated
                // by this press.
                addCurrentB?.setOnClickListener(dynamicAddButtonClickListener(dynamicMetadataViews))
            }
        })





        cancelMetaB?.setOnClickListener(CancelMetadataListener(refreshLifecycleLayout, dynamicMetadataLL))

        var mAlertDialog: AlertDialog? = null

        builder.setView(dialogView)
        builder.setCancelable(false)

        // Cancel only resets the lifecycle button; nothing is sent to the server.
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            lifecycleB?.progress = 0
            lifecycleB?.isEnabled = true
        }

        // mAlertDialog is assigned before any click can happen, so it is set by the time this
        // runs. selectedLifecycleType.element!! throws if the spinner never reported a selection.
        builder.setPositiveButton(R.string.apply) { dialog, which ->
            sendNewLifecycle(
                LifecycleRequest(Lifecycle(selectedLifecycleType.element!!, listLifecycleMeta)),
                mAlertDialog!!
            )
        }

        mAlertDialog = builder.create()
        mAlertDialog.setTitle(getString(R.string.device_lifecycle))
        mAlertDialog.show()

    }

    /**
     * Sends the chosen type and the collected metadata for deviceId. The !! throws if no id was
     * resolved. Success and error both dismiss the lifecycle dialog and enable the button again.
     */
    private fun sendNewLifecycle(newLifecycle: LifecycleRequest, dialog: AlertDialog) {
        val callLifecycleUpdate = ixdarixServices.changeLifecycle(deviceId!!, newLifecycle)
        callLifecycleUpdate?.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // After the main dialog closed, getString has no context: only the dialog goes.
                if (!isAdded) return dialog.dismiss()
                if (response.isSuccessful) {
                    lifecycleB?.progress = 100
                    lifecycleB?.text = getString(R.string.lifecycle_updated)
                    lifecycleB?.isEnabled = true
                    dialog.dismiss()
                } else {
                    // A non-2xx reply is logged with its code and shown on the button as an error.
                    Log.d(tag, "else ${response.code()}, ${response.raw().body()}")
                    showErrorLifecycle()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.d(tag, "onFailure ${t.message}")
                if (!isAdded) return dialog.dismiss()
                showErrorLifecycle()
            }

            fun showErrorLifecycle() {
                lifecycleB?.progress = -1
                lifecycleB?.text = getString(R.string.error_request_button)
                lifecycleB?.isEnabled = true
                dialog.dismiss()
            }
        })
    }

    /**
     * Flattens a view tree. A leaf gives [itself] and null gives []. For a group, each child adds
     * the group itself followed by that child's flattened list, so a group with no children gives
     * []. For example, a container C with one field F whose children are leaves E1 and E2 gives
     * [C, F, E1, F, E2]: five entries, with E1 at position 2.
     */
    private fun getAllChildren(v: View?): ArrayList<View> {
        if (v !is ViewGroup) {
            val viewArrayList = ArrayList<View>()
            if (v != null) {
                viewArrayList.add(v)
            }
            return viewArrayList
        }

        val result = ArrayList<View>()

        for (i in 0 until v.childCount) {
            val child = v.getChildAt(i)
            val viewArrayList = ArrayList<View>()
            viewArrayList.add(v)
            viewArrayList.addAll(getAllChildren(child))
            result.addAll(viewArrayList)
        }
        return result
    }

    /**
     * The takeIf chain is non-null only when both coordinates are exactly 0.0; then the button is
     * disabled with an error. For example, [0.0, 5.0] keeps it enabled.
     */
    private fun initLocation() {

        if(
            deviceCoordinates?.takeIf { it[0] == 0.0}?.takeIf {  deviceCoordinates?.get(1) == 0.0} != null
        ){
            locationB?.isEnabled = false
            locationB?.progress = -1
            locationB?.text = getString(R.string.error_location)
        }else{
           locationB?.setMode(ActionProcessButton.Mode.ENDLESS)
           locationB?.setOnClickListener {
               locationB?.progress = 75
               // The coordinates are put into the query as "first,second", so a search opens on
               // that point.
               val url = "https://www.google.com/maps/search/?api=1&query=${deviceCoordinates?.get(0)},${deviceCoordinates?.get(1)}"
               val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
               startActivity(i)
               // Progress is reset right after the activity is launched, so the button does not
               // wait for the maps view to return.
               locationB?.progress = 0
           }
        }
    }


    private fun initReboot() {
        rebootB?.setMode(ActionProcessButton.Mode.ENDLESS)

        rebootB?.setOnClickListener { view ->

            rebootB?.progress = 75
            rebootB?.isEnabled = false

            // false marks a plain reboot, so the reply updates the reboot button rather than the
            // GSM stages.
            sendGsmReboot(deviceId, false)

        }
    }

    /**
     * With isUpdatingGsm true, this is the GSM stage that follows the first firmware patch:
     * success posts CONNECT_BT and failure goes to gsmUpdateFailed. Otherwise only rebootB
     * changes. When deviceId is null, no request is made and neither callback runs.
     */
    private fun sendGsmReboot(deviceId: Int?, isUpdatingGsm: Boolean) {
        val rebootCall = deviceId?.let { ixdarixServices.gsmReboot(DevicePayload(it)) }
        rebootCall?.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // A reply after the dialog closed has no screen to show on (getString throws).
                if (!isAdded) return
                if (response.isSuccessful) {

                    if (isUpdatingGsm) {
                        //load next stage
                        EventBus.getDefault().post(GsmUpdaterEvent(GSM_STAGE.CONNECT_BT))
                    } else {
                        rebootB?.progress = 100
                        rebootB?.text = getString(R.string.success_rebooting)
                    }
                } else {
                    if (isUpdatingGsm) gsmUpdateFailed("Rebooting Gsm code ${response.code()}")
                    else errorRebooting()

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                if (!isAdded) return
                if (!isUpdatingGsm) errorRebooting()
                else {
                    val msg = getString(R.string.error_gsm_reboot)
                    gsmUpdateFailed(msg)
                }
            }

            fun errorRebooting() {
                rebootB?.progress = -1
                rebootB?.text = getString(R.string.error_request_button)
                rebootB?.isEnabled = true
            }
        })
    }

    /**
     * These are the status values handleDiagnosticB accepts: 0 for loading, 1 for failure and 2
     * for success.
     */
    internal val diagnosticFail = 1
    internal val diagnosticSuccess = 2
    private var diagnosticProgress = 0
    private fun initDiagnostics() {

        diagnosticsB?.setMode(ActionProcessButton.Mode.ENDLESS)
        diagnosticsB?.setOnClickListener {

            // Sets the loading state before the request is sent, so the button is disabled while
            // the request is pending.
            handleDiagnosticB(diagnosticProgress)

            sendDiagnosticsRequest(deviceId)

        }
    }

    private fun sendDiagnosticsRequest(deviceId: Int?) {
        val callDiagnostics = deviceId?.let { ixdarixServices.diagnosticRequest(DevicePayload(it)) }
        callDiagnostics?.enqueue(diagnosticsCallback(this))
    }

    internal fun handleDiagnosticB(status: Int) {
        // A reply that comes after the dialog closed has no button to show on.
        if (!isAdded) return

        // The branch values are properties, so they match by equality; any status other than 0, 1
        // or 2 leaves the button as it is.
        when (status) {

            diagnosticProgress -> {
                diagnosticsB?.text = getString(R.string.request_loading)
                diagnosticsB?.progress = 75
                diagnosticsB?.isEnabled = false
            }
            diagnosticFail -> {
                diagnosticsB?.text = getString(R.string.error_request_button)
                diagnosticsB?.progress = -1
                diagnosticsB?.isEnabled = true
            }
            diagnosticSuccess -> {
                diagnosticsB?.text = getString(R.string.success_request)
                diagnosticsB?.progress = 100
                diagnosticsB?.isEnabled = false
            }
        }
    }


    /**
     * mService is filled by mServiceConnection and cleared in onServiceDisconnected and onDestroy.
     * mDevice holds the scan result that matched.
     */
    internal var mService: UartService? = null
    internal var mDevice: BluetoothDevice? = null
    internal val UART_PROFILE_CONNECTED = 20
    internal val UART_PROFILE_DISCONNECTED = 21

    /**
     * The usual path runs PUSH_FW1, REBOOT_AFTER_FW1, CONNECT_BT, then PUSH_FW2, BT_MCU and DONE;
     * CONNECT_BT_INSTANT replaces the first three. PUSH_FW2, DONE and CANCEL are not posted
     * anywhere in this class.
     */
    enum class GSM_STAGE {
        PUSH_FW1,
        REBOOT_AFTER_FW1,
        CONNECT_BT,
        CONNECT_BT_INSTANT,
        PUSH_FW2,
        BT_MCU,
        DONE,
        CANCEL
    }

    private fun initGsmUpdater() {

        updateGsmB?.setMode(ActionProcessButton.Mode.ENDLESS)

        updateGsmB?.setOnClickListener {

            updateGsmB?.progress = 75

            // Out of range shows an error on the button and posts no stage event.
            if (!isDeviceNearby) {
                updateGsmB?.progress = -1
                updateGsmB?.text = getString(R.string.error_not_in_range)
                return@setOnClickListener
            }

            startGsmUpdate()

        }
    }

    /**
     * Both DONE and CANCEL unregister from EventBus, so a second update needs this
     * re-registration.
     */
    private fun startGsmUpdate() {

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        updateGsmB?.text = getString(R.string.updating_gsm)
        updateGsmB?.isEnabled = false
        cancelGsmUpdateB?.visibility = View.VISIBLE
        cancelGsmUpdateB?.setOnClickListener(gsmUpdateCancelListener)
        gsmUpdateStatusTV?.visibility = View.VISIBLE
        // Resetting the flag keeps a reply left over from an earlier run from being treated as the
        // answer to this run's MCU command.
        wasMcuRequestSent = false

        // firmware already on an intermediate step skips the first firmware push
        if (AssistantUtils.contains(deviceFirmware, "step1") ||
            AssistantUtils.contains(deviceFirmware, "step2")
        ) {
            EventBus.getDefault().post(GsmUpdaterEvent(GSM_STAGE.CONNECT_BT_INSTANT))
        } else {
            EventBus.getDefault().post(GsmUpdaterEvent(GSM_STAGE.PUSH_FW1))
        }




    }

    /**
     * Firmware ids sent in FirmwareRequest; which one is patched decides the stage posted after
     * success.
     */
    private val FIRMWARE_STEP_1_ID = 73
    private val FIRMWARE_STEP_2_ID = 74

    /**
     * On success, only the two known ids post a next stage; any other id posts nothing. No isAdded
     * check is made here, since gsmUpdateFailed checks isResumed itself.
     */
    private fun patchNewFirmware(firmwareId: Int) {
        val callSetFirmware = deviceId?.let {
            ixdarixServices.changeFirmware(
                it,
                FirmwareRequest(firmwareId)
            )
        }
        callSetFirmware?.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d(tag, "firing event GSM_STAGE_PATCHED_FW")

                    when (firmwareId) {
                        FIRMWARE_STEP_1_ID -> EventBus.getDefault()
                            .post(GsmUpdaterEvent(GSM_STAGE.REBOOT_AFTER_FW1))

                        FIRMWARE_STEP_2_ID -> EventBus.getDefault().post(GsmUpdaterEvent(GSM_STAGE.BT_MCU))
                    }

                } else {
                    gsmUpdateFailed("patchNewFirmware onResponse ${response.code()}")
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                gsmUpdateFailed("patchNewFirmware onFailure ${t.message}")
            }
        })
    }

    private fun getLastEvents(isCheckingLogin: Boolean) {
        ixdarixServices.events(deviceId!!)?.enqueue(object : Callback<DeviceEvents> {
            override fun onResponse(call: Call<DeviceEvents>, response: Response<DeviceEvents>) {
                if (response.code() == 200) {
                    val events = response.body()

                } else gsmUpdateFailed("could not get login event, ${response.code()}")
            }

            override fun onFailure(call: Call<DeviceEvents>, t: Throwable) {
                gsmUpdateFailed("could not get login event, ${t.message}")
            }
        })
    }

    /**
     * Shown only while resumed, otherwise the message is dropped. Only the views change: the
     * EventBus registration, a scan in progress and pending gsmHandler steps are left as they are.
     */
    internal fun gsmUpdateFailed(msg: String) {
        if (isResumed) {
            cancelGsmUpdateB?.visibility = View.GONE
            updateGsmB?.progress = -1
            gsmUpdateStatusTV?.text = "GSM update failed: $msg"
            updateGsmB?.text = getString(R.string.update_device_gsm)
            updateGsmB?.isEnabled = true
        }

    }

    /**
     * Only ever written in this class: reset at the start of an update and set just before the MCU
     * command is sent.
     */
    internal var wasMcuRequestSent = false

    // Holds the delayed stage steps, so that CANCEL can drop them.
    private val gsmHandler = Handler(Looper.getMainLooper())

    /**
     * Uses EventBus's default POSTING mode, so this runs on the thread that posted the event.
     * Stages are posted from click handlers, Retrofit callbacks (which Retrofit delivers on the
     * main thread on Android) and the UART receiver; gsmHandler runs the delayed steps on the main
     * thread.
     */
    @Subscribe
    fun onGsmUpdaterEvent(event: GsmUpdaterEvent) {

        when (event.stage) {

            GSM_STAGE.PUSH_FW1 -> {
                gsmUpdateStatusTV?.text = getString(R.string.gsm_stage_1)
                patchNewFirmware(FIRMWARE_STEP_1_ID)
            }

            GSM_STAGE.REBOOT_AFTER_FW1 -> {
                gsmUpdateStatusTV?.text = getString(R.string.gsm_stage_2)
                sendGsmReboot(deviceId, true)
            }

            GSM_STAGE.CONNECT_BT -> {
                gsmUpdateStatusTV?.text = getString(R.string.gsm_stage_3)
                // 60000 * 2 = 120000 ms, so the scan starts two minutes after the reboot. isAdded
                // is checked again at run time because the fragment may be gone by then.
                gsmHandler.postDelayed({
                    if (isAdded) {
                        startScanAndObserve()
                    }
                }, (60000 * 2).toLong())
            }

            GSM_STAGE.CONNECT_BT_INSTANT -> {
                gsmUpdateStatusTV?.text =
                    getString(R.string.gsm_stage_3_instant)
                if (isAdded) {
                    startScanAndObserve()
                }
            }

            GSM_STAGE.PUSH_FW2 -> {
                gsmUpdateStatusTV?.text = getString(R.string.gsm_stage_4)
                patchNewFirmware(FIRMWARE_STEP_2_ID)
            }

            GSM_STAGE.BT_MCU -> {
                gsmUpdateStatusTV?.text = getString(R.string.gsm_stage_5)
                // After 5000 ms, "$RESET" is sent only if the scan had matched a device. The MCU
                // command is sent either way, and the device's next reply (UART receiver) posts
                // DONE. The backslash keeps "$ADDGSLP" from being read as a string template.
                gsmHandler.postDelayed({
                    mDevice?.let {
                        closeBtConnection()
                    }
                    // The flag is raised before the write, so a reply that arrives quickly is
                    // already counted as the MCU answer.
                    wasMcuRequestSent = true
                    sendMcuChar("\$ADDGSLP,1000\r\n")
                }, 5000)
            }

            GSM_STAGE.DONE -> {
                updateGsmB?.progress = 100
                updateGsmB?.text = getString(R.string.gsm_stage_done)
                gsmUpdateStatusTV?.text = getString(R.string.note_gsm_restart_time)
                cancelGsmUpdateB?.visibility = View.GONE
                // Unregistering ends this run; a new start registers again.
                EventBus.getDefault().unregister(this)
                mService?.disconnect()
            }

            GSM_STAGE.CANCEL -> {
                // Unregistering first means stage events posted after the cancel are not handled,
                // and a pending scan or MCU step is dropped. The reset and disconnect happen only
                // when the UART profile reports connected.
                EventBus.getDefault().unregister(this)
                // null removes every pending runnable and message on this handler, which covers
                // both the two-minute scan start and the MCU step.
                gsmHandler.removeCallbacksAndMessages(null)
                Log.d(tag, "cancel event")
                stopScan()


                if (mState == UART_PROFILE_CONNECTED) {
                    closeBtConnection()
                    mService?.disconnect()
                }

                gsmUpdateFailed(getString(R.string.gsp_update_cancelled))
            }
        }


    }

    /**
     * activity!! throws if the fragment is not attached when onCreate runs. BIND_AUTO_CREATE
     * starts UartService if it is not running.
     */
    private fun initBtService() {
        val bindIntent = Intent(activity, UartService::class.java)
        activity?.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        // Registered on the local broadcast manager with the five actions below; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(
            mUARTStatusChangeReceiver,
            makeGattUpdateIntentFilter()
        )
    }

    /**
     * Sends the bytes of "$RESET" with no line ending, unlike the MCU command. When mService is
     * null, nothing is written.
     */
    private fun closeBtConnection() {
        try {

            val send_RST = "\$RESET"
            val rst_tx = send_RST.toByteArray(charset("UTF-8"))
            mService?.writeRXCharacteristic(rst_tx)
            val currentDateTimeString = DateFormat.getTimeInstance().format(Date())
            Log.d(tag, "[$currentDateTimeString] RESET NRF: $send_RST")

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * msg is written exactly as given, so the caller supplies the terminator, as "\r\n" in BT_MCU.
     */
    internal fun sendMcuChar(msg: String) {

        try {
            val mcu_tx = msg.toByteArray(charset("UTF-8"))

            mService?.writeRXCharacteristic(mcu_tx)

            //update the log with time stamp
            val currentDateTimeString = DateFormat.getTimeInstance().format(Date())
            Log.d(tag, "[$currentDateTimeString] TX: $msg")

            Log.d(tag, "MCU CHAR SENT")

        } catch (e: UnsupportedEncodingException) {
            Log.d(tag, "ERROR sendMcuChar, ${e.message}")
            e.printStackTrace()
        }

    }

    /**
     * Starts disconnected; nothing in this class assigns it after that, so any change comes from
     * code outside it. CANCEL reads it.
     */
    internal var mState = UART_PROFILE_DISCONNECTED
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            rawBinder: IBinder
        ) {
            Log.d(tag, "mServiceConnection onServiceConnected")
            // The cast relies on UartService returning its LocalBinder. When initialize() fails,
            // only an error is logged and mService stays assigned.
            mService = (rawBinder as UartService.LocalBinder).service
            Log.d(tag, "onServiceConnected mService= $mService")
            if (!mService!!.initialize()) {
                Log.e(tag, "Unable to initialize Bluetooth")
            }
        }

        override fun onServiceDisconnected(classname: ComponentName) {
            Log.d(tag, "onServiceDisconnected ")
            // Android calls this when the connection to the service is lost, not on unbindService,
            // so onDestroy clears mService itself.
            mService = null
        }
    }

    /**
     * Lists the five UartService actions the receiver handles: connect, disconnect, services
     * discovered, data available and no UART support.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED)
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED)
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED)
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE)
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART)
        return intentFilter
    }

    /**
     * Built once, when the fragment is constructed, and given this fragment so it can update the
     * fields above.
     */
    private val mUARTStatusChangeReceiver: BroadcastReceiver =
        uartStatusChangeReceiver(this)


    internal var logCanUtilsB: ActionProcessButton? = null
    /**
     * Nothing in this class assigns logFile, so code handed this fragment fills it; stopLogService
     * falls back when it is null.
     */
    internal var logFile: String? = null

    /**
     * Out of range shows an error and returns. Otherwise the retrieval runs on the IO dispatcher
     * inside lifecycleScope, which cancels it when the fragment is destroyed.
     */
    private fun startLogRetriever() {

        if (!isDeviceNearby) {
            logCanUtilsB?.progress = -1
            logCanUtilsB?.text = getString(R.string.error_not_in_range)
            return
        }

        lifecycleScope.launch(Dispatchers.IO) { logRetrieverTask(this@DeviceActionsDialogFragment) }
    }

    /**
     * Maps each connection state to the log button's text and progress; only SUCCESS goes on to
     * start the logger service.
     */
    internal fun deviceConnectionForLog(btRequest: IxdarixRequest<out RxBleConnection>) {

        when (btRequest) {

            is IxdarixRequest.LOADING -> {
                logCanUtilsB?.progress = 75
                logCanUtilsB?.text = getString(R.string.connecting_device)
            }

            is IxdarixRequest.FAILURE -> {
                logCanUtilsB?.progress = -1
                logCanUtilsB?.text = getString(R.string.could_not_connect_to_device)
            }

            is IxdarixRequest.SUCCESS -> {
                Log.d(tag, "Successfully connected")
                logCanUtilsB?.progress = 75
                logCanUtilsB?.text = "Writing to $logFile"
                btActivity?.notifyAllItems()
                startLoggerService()
            }

        }.exhaustive()

    }

    /**
     * The service is started and bound through the application rather than this fragment, using
     * the application's serviceConnection, so logging is not tied to this dialog. The file name
     * goes in the "filename" extra.
     */
    private fun startLoggerService() {

        Log.d("loggerservicetag", "not running")
        // The !! throws if the host activity or its application is missing.
        val serviceIntent = Intent(btActivity?.application!!, LoggerService::class.java).apply {
            putExtra("filename", logFile)
        }
        btActivity?.application?.startService(serviceIntent)
        btActivity?.application?.bindService(serviceIntent, mApp.serviceConnection, Context.BIND_AUTO_CREATE)

    }

    /**
     * The cast throws if the application object is not an AssistanceApp.
     */
    private var mApp: AssistanceApp = CoreApp.get() as AssistanceApp

    /**
     * Disconnects every BLE connection before asking the logger to stop. The file name falls back
     * from logFile to the last saved CAN log name, and then to "ERROR". The saved flag is cleared
     * afterwards, so the toggle next starts logging.
     */
    private fun stopLogService() {
        mBluetoothApi.disconnectFromAll()
        EventBus.getDefault()
            .post(StopLoggerEvent(logFile ?: AssistantSharedPresImpl.getLastCanLog(context!!)
                ?: "ERROR"))
        mAssistantPrefsRepo.setLoggerRunning(context!!, false)
        logCanUtilsB?.text = getString(R.string.log_can_data)
        logCanUtilsB?.progress = 0
    }

    companion object {
        /**
         * The bundle becomes the fragment's arguments, which keeps the device values across
         * recreation and gives the !! read of arguments in onCreateDialog a non-null value.
         */
        fun newInstance(bundle: Bundle): DeviceActionsDialogFragment {
            return DeviceActionsDialogFragment().apply {
                arguments = bundle
            }
        }
    }
}
