/*
 * Shows the vehicles passed in as JSON by the launching intent, one expandable row per vehicle,
 * and keeps those rows in step with Bluetooth scan callbacks and a pull-to-refresh search.
 * onCreate parses the extra into mVehicles and sizes the per-row flag lists before initView
 * attaches RecyclerAdapter. Its VehicleHolder binds each vehicle's identifiers, its expansion
 * state and a button that opens SensorsDialog. The base BTScannerActivity calls back through the
 * overridden notify, share and refresh methods, and EventBus range events redraw the matching row.
 * mVehicles is the same list object the adapter holds, so refreshQuery replaces its contents in
 * place and then notifies the adapter.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.Context
import android.os.Bundle
import android.text.Html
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
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.ixdarix.assistant.R
import co.ixdarix.assistant.model.BtDeviceRangeEvent
import co.ixdarix.assistant.ui.SensorsDialog
import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.entity.Vehicle
import co.ixdarix.core.data.entity.VehiclesData
import co.ixdarix.core.data.repository.OAuthRepository
import co.ixdarix.core.utils.gson
import co.ixdarix.core.utils.shareFileIntent

import com.google.gson.Gson

import java.io.File

import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VehiclesActivity : BTScannerActivity() {
    private val TAG = "vehiclesactivitytag"
    /**
     * Assigned once in onCreate and handed to the adapter as its list, so any later change made
     * here is what the adapter shows.
     */
    private lateinit var mVehicles: ArrayList<Vehicle>
    private var adapter: RecyclerAdapter? = null
    /**
     * Expansion flags indexed by adapter position; bind reads and writes them by position, so
     * every bound position needs an entry or the list access throws.
     */
    var expandedVehicles = arrayListOf<Boolean>()


    override fun getTAG(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The launching intent must carry a VehiclesData JSON string under INTENT_VEHICLES whose
        // data is non-null, otherwise the data!! below throws.
        val vehiclesData = Gson()
                .fromJson(intent?.extras?.getString(AssistantUtils.INTENT_VEHICLES),
                        VehiclesData::class.java)
        mVehicles = ArrayList()
        mVehicles.addAll(vehiclesData.data!!)
        // The range 0..size is inclusive, so for 3 vehicles indices 0 to 3 are filled and each
        // flag list gets four false entries.
        for (index in 0..mVehicles.size) {
            expandedVehicles.add(index, false)
            diagnosticCalledDevices.add(index, false)
        }
        // initView must run after mVehicles is filled, because it reads its size for the title and
        // gives the list to the adapter.
        initView()
    }

    private fun initView() {
        val numVehiclesFoundFormat = resources.getString(R.string.number_of_vehicles_found)
        // With 5 vehicles the number_of_vehicles_found format receives 5, and the result becomes
        // the action bar title.
        val numVehicleFound = String.format(numVehiclesFoundFormat, mVehicles.size)
        supportActionBar?.title = numVehicleFound
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        (findViewById<RecyclerView>(R.id.recyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = true
        adapter = RecyclerAdapter(this, mVehicles)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun getLayout(): Int {
        return R.layout.activity_items
    }

    /**
     * Inner class so the holders it creates can reach the activity's resources, flag lists and
     * adapter field; binding goes through the base RecyclerHolder.bind with the item and its
     * position.
     */
    inner class RecyclerAdapter(context: Context, val list: ArrayList<Vehicle>) : RecyclerView.Adapter<BTScannerActivity.RecyclerHolder>() {
        private var mInflater: LayoutInflater

        init {
            this.mInflater = LayoutInflater.from(context)
        }

        // create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BTScannerActivity.RecyclerHolder {
            // create a new view
            val view = mInflater.inflate(R.layout.item_vehicle, parent, false)
            // Every row uses VehicleHolder, whatever the viewType.
            return VehicleHolder(view)
        }


        // replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: BTScannerActivity.RecyclerHolder, position: Int) {
            val vehicle = list[position]
            holder.bind(vehicle, position)
        }

        // return the size of dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            return list.size
        }
    }


    /**
     * One vehicle row: tapping the header toggles the expansion panel, the text shows VIN, plate
     * and internal id, and s7_mac_tv opens the sensor dialog.
     */
    inner class VehicleHolder(itemView: View) : RecyclerHolder(itemView) {
        private var vehicleLL: LinearLayout? = itemView.findViewById(R.id.vehicleLL)
        private var deviceLL: LinearLayout? = itemView.findViewById(R.id.expansionLayout)
        private var s7_mac_tv: TextView? = itemView.findViewById(R.id.s7_mac_tv)

        override fun bind(item: Any?, position: Int) {
            // Stores the row position and the vehicle's device in base-class fields before
            // setDeviceTextInfo runs further down in this method.
            itemPosition = position
            val vehicle: Vehicle? = item as Vehicle?
            currDevice = vehicle?.device// set the current device

            if (currDevice == null) {
                Log.d("nulldevicelog", "VA: Device is null (vin=${vehicle?.vin})")
            }

            // The listener captures the position from bind time, flips that index's flag, then
            // re-applies visibility and asks the adapter to rebind the row.
            vehicleLL?.setOnClickListener {
                expandedVehicles[position] = !expandedVehicles[position]
                checkExpansion(expandedVehicles[position], position)
            }
            // Applied on every bind because a recycled view keeps whatever visibility it had for
            // the row it showed before.
            checkExpansion(expandedVehicles[position], position)



            // Each missing field is replaced by unknown, so the format string always receives
            // three values.
            val vehicleInfoRes = resources.getString(R.string.vehicle_info)
            val vin = if (vehicle?.vin != null) {
                vehicle.vin
            } else {
                unknown
            }
            val plate = if (vehicle?.plate != null) {
                vehicle.plate
            } else {
                unknown
            }
            val id = if (vehicle?.internal_id != null) {
                vehicle.internal_id
            } else {
                unknown
            }
            // vin, plate and id fill the vehicle_info format in that order, and the result is
            // parsed as HTML before it is shown.
            val vehicleInfoString = String.format(vehicleInfoRes, vin, plate, id)
            val html = Html.fromHtml(vehicleInfoString)

            vehicleTV.text = html

            setDeviceTextInfo()

            // s7_mac_tv may be absent from the layout, so every access goes through this?.
            with(s7_mac_tv) {
                this?.text = this@VehiclesActivity.resources.getString(R.string.set_sensor)
                this?.setOnClickListener {
                    // A null item still gets the label and the listener, but the click does
                    // nothing.
                    if (vehicle == null) return@setOnClickListener
                    Log.d("sensordialoglogtag", "VEHICLES: $vehicle")
                    // The dialog receives the sensors and key values as JSON strings plus the
                    // numeric vehicle id, not the Vehicle object itself.
                    val alertDialog: SensorsDialog = SensorsDialog.newInstance(
                            Bundle().apply {
                                this.putString(AssistantUtils.ARG_VEHICLE_SENSORS,
                                        gson.toJson(vehicle.bluetooth_sensors))
                                this.putString(AssistantUtils.ARG_VEHICLE_KEYS,
                                        gson.toJson(vehicle.key_values))

                                this.putInt(AssistantUtils.ARG_VEHICLE_ID, vehicle.id)
                            }
                    )
                    alertDialog.show(supportFragmentManager, "alertDialogTag")
                }
            }
        }

        fun checkExpansion(expand: Boolean, position: Int) {
            if (expand) {
                deviceLL?.visibility = View.VISIBLE
            } else {
                deviceLL?.visibility = View.GONE
            }
            // RecyclerView throws if notifyItemChanged is called while it computes layout, which
            // is the case when bind calls this; only a tap outside layout triggers the rebind.
            if (!findViewById<RecyclerView>(R.id.recyclerView).isComputingLayout) {
                adapter?.notifyItemChanged(position)
            }
        }


    }


    override fun onStop() {
        super.onStop()
        // Marks every row changed when the activity stops, so all rows are rebound the next time
        // the list lays out.
        adapter?.notifyDataSetChanged()
    }


    /**
     * Writes the new NFC address into the device of the vehicle at pos inside the adapter's list,
     * then rebinds that row; a null vehicle or device skips the write but the row still rebinds,
     * and pos must be within the list.
     */
    override fun notifyDeviceNfc(pos: Int, newNfc: String?) {
        Log.d(TAG, "notifyDeviceNfc: POS=$pos")
        // set new data
        adapter?.list?.get(pos)?.device?.nfc_mac_address = newNfc
        // notify
        adapter?.notifyItemChanged(pos)
    }


    override fun notifyItem(pos: Int) {
        adapter?.notifyItemChanged(pos)
    }

    override fun notifyAllItems() {
        adapter?.notifyDataSetChanged()
    }


    /**
     * Called by EventBus with a range change; it rebinds only the first row whose device matches
     * the event address, and nothing if no row matches.
     */
    @Subscribe
    fun onDeviceRangeChanged(event: BtDeviceRangeEvent) {
        // get the position of devices whose statuses have changed and update them
        var index = 0
        var vehicleFound = false
        // Throws if an event arrives before initView has created the adapter.
        val list = adapter!!.list
        // Ixdarix devices are matched on bluetooth_address after AssistantUtils.addColonToAddress;
        // other devices are matched on nfc_mac_address.
        if (event.isIxdarix) {
            for (x in list) {
                val device = x?.device
                if (device?.bluetooth_address != null) {
                    val deviceAddress = AssistantUtils.addColonToAddress(device.bluetooth_address)
                    // Matching uses contains rather than equality, so the first row whose
                    // formatted address contains the event address is taken.
                    if (deviceAddress != null && deviceAddress.contains(event.deviceBtAddress)) {
                        index = list.indexOf(x)
                        vehicleFound = true
                        break
                    }
                }
            }
        } else {
            for (x in list) {
                val device = x?.device
                if (AssistantUtils.contains(device?.nfc_mac_address, event.deviceBtAddress)) {
                    index = list.indexOf(x)
                    vehicleFound = true
                    break
                }
            }
        }

        if (vehicleFound) {
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Reveals the share bar and labels its button with the file name and size; a path without a
     * slash gives lastIndexOf -1, so substring starts at 0 and the whole path is used.
     */
    override fun showShareView(filepath: String) {
        findViewById<LinearLayout>(R.id.shareLL)?.visibility = View.VISIBLE
        val logFile = File(filepath)
        // File.length returns 0 when the file does not exist, so the label then shows a size of 0.
        val filesize: Long = logFile.length()
        val shareFormat = getString(R.string.share_log_file)
        val fileName = try {
            filepath.substring(filepath.lastIndexOf("/") + 1)
        } catch (ex: Exception) {
            filepath
        }
        val shareBtnText: String = String.format(shareFormat, fileName, filesize)
        findViewById<Button>(R.id.shareB)?.text = shareBtnText
        // set activity on "share" button click
        findViewById<Button>(R.id.shareB)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The click shares the path captured when this method ran, even if showShareView
                // is later called with another file.
                shareFileIntent(filepath,
                        getString(R.string.share_log),
                        getString(R.string.share_via),
                        this@VehiclesActivity)
            }
        })
    }

    /**
     * Re-runs the last saved vehicle search for the current team and replaces the list with the
     * matching results; without a team id it only shows a styled toast and makes no request.
     */
    override fun refreshQuery() {
        val currTeamID = OAuthRepository.getTeamId()
        if (currTeamID == null) {
            val toastMessage = "Can't procedd, team id is null"
            val toastDuration = Toast.LENGTH_LONG
            val toast: Toast = Toast.makeText(this@VehiclesActivity,
                    toastMessage,
                    toastDuration)
            val view: View = toast.view
            view.background.setTint(ContextCompat.getColor(this@VehiclesActivity,
                    co.ixdarix.core.R.color.dark_bg))
            val text: TextView = view.findViewById(android.R.id.message)
            text.setTextColor(ContextCompat.getColor(this@VehiclesActivity, co.ixdarix.core.R.color.white_text))
            text.setBackgroundColor(ContextCompat.getColor(this@VehiclesActivity,
                    co.ixdarix.core.R.color.fulltransparent))
            toast.show()
            return
        }

        // With an empty saved query the spinner is stopped and the failure toast is shown without
        // calling the server.
        val lastQuery = AssistantSharedPresImpl.getLastVehicleQuery(this)

        val toast = Toast.makeText(
                applicationContext,
                this.resources.getString(R.string.error_request_fail),
                Toast.LENGTH_LONG)

        if (lastQuery.isEmpty()) {
            // inform the UI that a refresh has been done
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
            toast.show()
            return
        }
        // Both callbacks clear the refresh spinner, so it stops whether the request fails, returns
        // an error code or succeeds.
        ixdarixServices.fetchVehicleDevices(currTeamID, lastQuery, true)
                .enqueue(object : Callback<VehiclesData> {
                    override fun onFailure(call: Call<VehiclesData>, t: Throwable) {
                        toast.show()
                        // inform the UI that a refresh has been done
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
                    }

                    override fun onResponse(call: Call<VehiclesData>,
                                            response: Response<VehiclesData>) {// inform the UI that a refresh has been done
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
                        if (!response.isSuccessful) {
                            Log.d("vehiclesproblem", "onResponse: ${response.errorBody()}")
                            toast.show()
                            return
                        }
                        val vehiclesData = response.body()
                        // Results are filtered again on the client, ignoring case: query "ab12"
                        // keeps a vehicle whose plate is "XAB123" even when its VIN and internal
                        // id do not match.
                        vehiclesData?.data = vehiclesData?.data?.filter {
                            it?.plate?.contains(lastQuery, true) == true
                                    || it?.vin?.contains(lastQuery, true) == true
                                    || it?.internal_id?.contains(lastQuery, true) == true
                        }
                        // An empty or null result shows the no-vehicle message and leaves the
                        // previous list and adapter untouched.
                        if (vehiclesData == null || vehiclesData.data?.isEmpty() == true) {// if none was found
                            findViewById<TextView>(R.id.errorNoVehicleTV).visibility = View.VISIBLE
                            return
                        }
                        val fetchedVehicles = vehiclesData.data ?: return
                        // The list is cleared and refilled rather than reassigned, because the
                        // adapter holds this same object.
                        mVehicles.clear()
                        mVehicles.addAll(fetchedVehicles)
                        findViewById<TextView>(R.id.errorNoVehicleTV).visibility = View.GONE
                        // One expansion and one diagnostics flag a row, as in onCreate.
                        while (expandedVehicles.size <= mVehicles.size) expandedVehicles.add(false)
                        while (diagnosticCalledDevices.size <= mVehicles.size) diagnosticCalledDevices.add(false)
                        // Existing flags are never reset, so each index keeps its earlier
                        // expansion state after the list is replaced; then every row is rebound.
                        adapter?.notifyDataSetChanged()
                    }
                })
    }

}
