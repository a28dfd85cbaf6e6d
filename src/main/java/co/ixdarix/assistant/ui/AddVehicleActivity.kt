/*
 * Shows a form for creating or editing an asset and sends it to the server. onCreate reads the
 * device id from the intent and sets up the key/value list. It then pre-fills the form from a JSON
 * vehicle extra and attaches the dropdown adapters. Pressing the add button runs checkRules and
 * the device check, then pushPayload reads every view into a NewAssetPayload. The payload goes out
 * as an add or an edit request, and a successful response posts AssetAddedEvent and closes the
 * screen. metaList, adapter, mVehicle and mDeviceId are shared between these steps.
 */
package co.ixdarix.assistant.ui

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import co.ixdarix.assistant.R
import co.ixdarix.assistant.model.AssetAddedEvent
import co.ixdarix.assistant.ui.bluetooth.adapter.LifecycleMetadataAdapter
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.KeyValue
import co.ixdarix.core.data.entity.LifecycleMeta
import co.ixdarix.core.data.entity.NewAssetPayload
import co.ixdarix.core.utils.gson

import com.google.gson.GsonBuilder

import java.util.Locale

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddVehicleActivity : AppCompatActivity() {

    val TAG = "addvehiclelogtag"

    /**
     * Lazy because getString needs the activity's resources, which are not ready when the field
     * initialisers run.
     */
    private val ERROR_KEY by lazy { getString(R.string.add_asset_error_key) }
    private val ERROR_VIN by lazy { getString(R.string.add_asset_error_vin) }
    private val ERROR_BLANK_MODEL by lazy { getString(R.string.add_asset_error_spaces) }

    /**
     * Built on first use, after the activity has a context to give the client.
     */
    private val mIxdarixService: IxdarixServices by lazy {
        RetrofitClient.getClient(this).create(IxdarixServices::class.java)
    }

    /**
     * Null when the intent has no usable device id; the add button then refuses to submit.
     */
    private var mDeviceId: Int? = null
    /**
     * Null for a new asset or when no vehicle extra could be parsed; a non-null id switches
     * pushPayload from add to edit.
     */
    private var mVehicle: NewAssetPayload? = null

    /**
     * The same list object is handed to the adapter, so changes here show in the ListView after
     * notifyDataSetChanged. addLifecycle keeps keys unique and puts new entries first.
     */
    private val metaList = ArrayList<LifecycleMeta>()
    private var adapter: LifecycleMetadataAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicle)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // getIntExtra falls back to -1 when the extra is missing, and that -1 becomes null. For
        // example, an extra of 7 stays 7, and a missing extra becomes null.
        mDeviceId = this.intent?.getIntExtra(AssistantUtils.INTENT_DEVICE_ID, -1).let { if (it== -1) null else it }
        // Must run before setFields. setFields calls addLifecycle, which needs the adapter to
        // exist and the ListView to have it set, or the height recalculation returns early.
        initKeyValuesList()

        setFields()
        setDropdowns()

        findViewById<Button?>(R.id.addVehicleB)?.setOnClickListener {
            val lv = findViewById<ListView>(R.id.bubblesListView)
            // Resizes the list to its current rows on every press, whether or not validation then
            // passes.
            setListViewHeightBasedOnChildren(lv)



            findViewById<TextView?>(R.id.errorInputTV)?.visibility = View.GONE
            val resultCheckError = checkRules()
            // A rule failure takes precedence: the missing-device message shows only when every
            // rule passes.
            if (resultCheckError != null || mDeviceId == null) {
                findViewById<TextView>(R.id.errorInputTV).text = resultCheckError ?: getString(R.string.error_no_device_detected)
                findViewById<TextView?>(R.id.errorInputTV)?.visibility = View.VISIBLE
                return@setOnClickListener
            }

            pushPayload()

        }
    }

    private fun setFields() {
        try {
            val asset : String? = intent.getStringExtra(AssistantUtils.INTENT_VEHICLE)
            // Gson returns null for a null string, so with no extra every check below fails and
            // the form stays empty. Malformed JSON throws, which the catch below logs, leaving the
            // form unfilled.
            mVehicle = gson.fromJson(asset, NewAssetPayload::class.java)
            Log.e(TAG, "setFields: $mVehicle" )
            if (mVehicle?.vin?.isNotBlank() == true) {
                findViewById<EditText>(R.id.vinTV).setText(mVehicle?.vin)
            }
            if (mVehicle?.plate?.isNotBlank() == true) {
                findViewById<EditText>(R.id.plateTV).setText(mVehicle?.plate)
            }
            if (mVehicle?.internal_id?.isNotBlank() == true) {
                findViewById<EditText>(R.id.internalIdTV).setText(mVehicle?.internal_id)
            }
            if (mVehicle?.manufacturer?.isNotBlank() == true) {
                findViewById<EditText>(R.id.manufacturerTV).setText(mVehicle?.manufacturer)
            }
            if (mVehicle?.model?.isNotBlank() == true) {
                findViewById<EditText>(R.id.modelTV).setText(mVehicle?.model)
            }
            // Only ever sets the box; false or null leaves the layout's default state.
            if (mVehicle?.show_speed == true) {
                findViewById<CheckBox>(R.id.showSpeedCB).isChecked = true
            }
            if (mVehicle?.fuel?.isNotBlank() == true) {
                findViewById<AutoCompleteTextView>(R.id.fuelTypeAutocomplete).setText(mVehicle?.fuel)
            }
            if (mVehicle?.asset_type?.isNotBlank() == true) {
                findViewById<AutoCompleteTextView>(R.id.vehicleTypeAutocomplete).setText(mVehicle?.asset_type)
            }
            if (mVehicle?.asset_subtype?.isNotBlank() == true) {
                findViewById<AutoCompleteTextView>(R.id.vehicleSubtypeAutocomplete).setText(mVehicle?.asset_subtype)
            }
            if (mVehicle?.size?.isNotBlank() == true) {
                findViewById<AutoCompleteTextView>(R.id.vehicleSizeAutocomplete).setText(mVehicle?.size)
            }
            if (mVehicle?.speed_unit?.isNotBlank() == true) {
                findViewById<AutoCompleteTextView>(R.id.unitsAutocomplete).setText(mVehicle?.speed_unit)
            }
            // Entries go through addLifecycle, so repeated keys collapse into one row holding the
            // last value.
            mVehicle?.key_values?.forEach {
                addLifecycle(LifecycleMeta(key = it.key, content = it.value))
            }
        } catch (e: Exception) {
            Log.e(TAG, "setFields: ${e.message} ${e.stackTraceToString()}")
        }
    }

    private fun pushPayload() {

        val payload = getCurrentDataAsPayload()
        // serializeNulls makes empty fields appear as explicit nulls in the JSON string that the
        // edit call sends. The add call passes the object itself to the service.
        val gson = GsonBuilder().serializeNulls().create()
        val payloadToString = gson.toJson(payload)

        Log.d(TAG, "pushPayload: \n"+ payloadToString)
        // mVehicle's id decides the request: null sends addNewAsset, anything else edits that id.
        val request = if (mVehicle?.id==null) {
            mIxdarixService.addNewAsset(payload)
        } else {
            mIxdarixService.editAsset(mVehicle!!.id!!, payloadToString)
        }
        request.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    // Toast
                    val context = this@AddVehicleActivity
                    val text = getString(R.string.asset_added_success)
                    val toast = Toast.makeText(context, text, Toast.LENGTH_LONG)

                    toast.view.background.setTint(ContextCompat.getColor(context, co.ixdarix.core.R.color.dark_bg))
                    val toastMessage: TextView = toast.view.findViewById(android.R.id.message)
                    toastMessage.setTextColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.white_text))
                    toastMessage.setBackgroundColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.fulltransparent))

                    toast.show()
                    // Update error field
                    findViewById<TextView?>(R.id.errorInputTV)?.visibility = View.GONE
                    // Posted before finish so that subscribers can react while this screen closes.
                    EventBus.getDefault().post(AssetAddedEvent())
                    Log.d(TAG, "Success!")
                    finish()
                } else {
                    // Strips JSON punctuation to make the server error readable. For example,
                    // {"vin":["bad"]} becomes "Error vin:bad". When there is no error body, the
                    // message carries the HTTP code instead, e.g. 400.
                    findViewById<TextView>(R.id.errorInputTV).text = response.errorBody()?.string()
                        ?.replace("{", "")
                        ?.replace("\"", "")
                        ?.replace("}", "")
                        ?.replace("[", "")
                        ?.replace("]", "")
                        ?.let { "Error $it" }
                        ?: "Error occured (${response.code()}), please try other settings"
                    findViewById<TextView?>(R.id.errorInputTV)?.visibility = View.VISIBLE
                    Log.d(TAG, "onFailure: ${response.errorBody()?.string()}")
                }
            }

            // Runs when the request could not complete; the throwable's message is shown in the
            // error field.
            override fun onFailure(call: Call<Void>, t: Throwable) {
                findViewById<TextView>(R.id.errorInputTV).text =
                    "Error occured (${t.message}"
                findViewById<TextView?>(R.id.errorInputTV)?.visibility = View.VISIBLE
                // Folds the stack frames into one string, each frame as a tab, "at", the frame and
                // a newline.
                Log.d(TAG, "onFailure: ${t.message} - ${t.stackTrace.fold(initial = "") {acc, el -> "$acc\tat $el\n"} }")
            }

        })
    }

    /**
     * Arguments are positional and must stay in NewAssetPayload's constructor order. Blank text
     * becomes null, and most free-text and dropdown values are lowercased with the default locale.
     * For example, fuel "CNG Dual" becomes "cng dual" and then just "cng". Manufacturer, VIN,
     * plate and internal id keep their case.
     */
    private fun getCurrentDataAsPayload(): NewAssetPayload {

        return NewAssetPayload(
            mVehicle?.id,
            findViewById<EditText>(R.id.vinTV).text.toString().takeIf { it.isNotBlank() },
            findViewById<EditText>(R.id.plateTV).text.toString().takeIf { it.isNotBlank() },
            findViewById<AutoCompleteTextView>(R.id.fuelTypeAutocomplete).text.toString().takeIf { it.isNotBlank() }?.lowercase(Locale.getDefault())?.let {
                // Any fuel type containing "cng" is sent as plain "cng"
                if (it.contains("cng")) "cng"
                else it
            },
            findViewById<EditText>(R.id.manufacturerTV).text.toString().takeIf { it.isNotBlank() },
            findViewById<EditText>(R.id.modelTV).text.toString().takeIf { it.isNotBlank() }?.lowercase(Locale.getDefault()),
            findViewById<EditText>(R.id.internalIdTV).text.toString().takeIf { it.isNotBlank() },
            // An edit sends back the sensors and data sources that the form does not show.
            mVehicle?.bluetooth_sensors ?: emptyList(),
            metaList.map { meta -> KeyValue(meta.key, meta.content) },
            findViewById<AutoCompleteTextView>(R.id.unitsAutocomplete).text.toString().takeIf { it.isNotBlank() }?.lowercase(Locale.getDefault()),
            mVehicle?.data_sources ?: emptyList(),
            mDeviceId,
            findViewById<AutoCompleteTextView>(R.id.vehicleTypeAutocomplete).text.toString().takeIf {  it.isNotBlank() }?.lowercase(Locale.getDefault()),
            findViewById<AutoCompleteTextView>(R.id.vehicleSubtypeAutocomplete).text.toString().takeIf {  it.isNotBlank() }?.lowercase(Locale.getDefault()),
            findViewById<CheckBox>(R.id.showSpeedCB).isChecked,
            findViewById<AutoCompleteTextView>(R.id.vehicleSizeAutocomplete).text.toString().takeIf {  it.isNotBlank() }?.lowercase(Locale.getDefault())
        )
    }

    /**
     * Each dropdown opens its list on a tap as well as while typing, and its choices come from a
     * string array resource.
     */
    private fun setDropdowns() {
        findViewById<AutoCompleteTextView?>(R.id.fuelTypeAutocomplete)?.let { acv ->
            val adapter =
                ArrayAdapter(this, R.layout.spinner_item_add_vehicle, acv.resources.getStringArray(R.array.add_vehicle_fuel_types))
            acv.setAdapter(adapter)

            acv.setOnClickListener {
                acv.showDropDown()
            }
        }

        findViewById<AutoCompleteTextView?>(R.id.vehicleSizeAutocomplete)?.let { acv ->
            val adapter =
                ArrayAdapter(this, R.layout.spinner_item_add_vehicle, acv.resources.getStringArray(R.array.add_vehicle_vehicle_size))
            acv.setAdapter(adapter)

            acv.setOnClickListener {
                acv.showDropDown()
            }
        }

        findViewById<AutoCompleteTextView?>(R.id.unitsAutocomplete)?.let { acv ->
            val adapter =
                ArrayAdapter(this, R.layout.spinner_item_add_vehicle, acv.resources.getStringArray(R.array.add_vehicle_speed_units))
            acv.setAdapter(adapter)

            acv.setOnClickListener {
                acv.showDropDown()
            }
        }

        findViewById<AutoCompleteTextView?>(R.id.vehicleTypeAutocomplete)?.let { acv ->
            val adapter =
                ArrayAdapter(this, R.layout.spinner_item_add_vehicle, acv.resources.getStringArray(R.array.add_vehicle_vehicle_types))
            acv.setAdapter(adapter)

            acv.setOnClickListener {
                acv.showDropDown()
            }

            // The subtype choices depend on the position picked in the type list. Position 0 gives
            // vehicle subtypes, 1 gives machine subtypes and 3 gives other subtypes, while 2 and
            // any other position leave the subtype list empty. The subtype adapter is replaced on
            // each pick, and any subtype text already typed is left as it is.
            acv.setOnItemClickListener { parent, view, position, id ->
                Log.d(TAG, "setDropdowns: clicked on i $position")
                val subadapterItems = when (position) {
                    0 -> acv.resources.getStringArray(R.array.add_vehicle_vehicle_subtypes_vehicle)
                    1 -> acv.resources.getStringArray(R.array.add_vehicle_vehicle_subtypes_machine)
                    3 -> acv.resources.getStringArray(R.array.add_vehicle_vehicle_subtypes_other)
                    else -> arrayOf<String>()
                }

                findViewById<AutoCompleteTextView?>(R.id.vehicleSubtypeAutocomplete)?.let { acv ->
                    val adapter =
                        ArrayAdapter(this, R.layout.spinner_item_add_vehicle, subadapterItems)
                    acv.setAdapter(adapter)

                    acv.setOnClickListener {
                        acv.showDropDown()
                    }
                }

            }
        }
    }

    /**
     * Returns the message for the first failing rule, checked in order: identifier, then VIN, then
     * blank text. It returns null when all rules pass.
     */
    private fun checkRules(): String? {
        return when {
            !hasAtLeast1Key() -> ERROR_KEY
            !isMinVinOk() -> ERROR_VIN
            !isModelAndManufacturerOk() -> ERROR_BLANK_MODEL
            else -> null
        }
    }

    private fun isModelAndManufacturerOk(): Boolean {
        val manufacturer = findViewById<EditText?>(R.id.manufacturerTV)?.text?.toString() ?: ""
        val model = findViewById<EditText?>(R.id.modelTV)?.text?.toString() ?: ""
        // Only text of two or more characters that is all whitespace fails. "" and " " pass, "  "
        // fails, and " a" passes.
        val manufacturerOk = manufacturer.length <= 1 || manufacturer.isNotBlank()
        val modelOk = model.length <= 1 || model.isNotBlank()
        return manufacturerOk && modelOk
    }

    private fun isMinVinOk(): Boolean {
        val vin = findViewById<EditText?>(R.id.vinTV)?.text?.toString() ?: ""
        // VIN is optional; when one is given it must be exactly 17 characters, counting any
        // spaces. Sixteen characters fail.
        if (vin.isBlank()) return true
        return vin.length == 17
    }

    /**
     * At least one of VIN, plate or internal id must have non-whitespace text.
     */
    private fun hasAtLeast1Key(): Boolean {
        val vin = findViewById<EditText?>(R.id.vinTV)?.text?.toString() ?: ""
        val plate = findViewById<EditText?>(R.id.plateTV)?.text?.toString() ?: ""
        val internalId = findViewById<EditText?>(R.id.internalIdTV)?.text?.toString() ?: ""
        return vin.isBlank().not() || plate.isBlank().not() || internalId.isBlank().not()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initKeyValuesList() {
        adapter = LifecycleMetadataAdapter(metaList, this)
        findViewById<ListView>(R.id.bubblesListView)?.adapter = adapter

        findViewById<Button>(R.id.add_meta_b)?.setOnClickListener {
            Log.d(TAG, "static add button pressed")
            // Both fields are required, but the check is for empty, not blank, so a single space
            // is accepted.
            findViewById<EditText>(R.id.type_et)?.let { editText ->
                if (editText.text.toString().isEmpty()) {
                    editText.error = getString(R.string.error_required_field)
                    return@setOnClickListener
                }
            }

            findViewById<EditText>(R.id.content_et)?.let { editText ->
                if (editText.text.toString().isEmpty()) {
                    editText.error = getString(R.string.error_required_field)
                    return@setOnClickListener
                }
            }

            // Reads both fields again after validation; addLifecycle decides whether the pair is
            // new or replaces an existing key.
            val lifeCycleMeta = LifecycleMeta(
                key = findViewById<EditText>(R.id.type_et)?.text.toString(),
                content = findViewById<EditText>(R.id.content_et)?.text.toString()
            )
            addLifecycle(lifeCycleMeta)

            // Cleared only after a successful add, so a rejected entry stays in the fields for
            // correction.
            findViewById<EditText>(R.id.type_et)?.text?.clear()
            findViewById<EditText>(R.id.content_et)?.text?.clear()
        }
    }

    /**
     * Adds a new entry or updates an existing one, matched by key. A matching key gets its content
     * replaced in place, keeping its row position, and returns early. A new key goes to the top of
     * the list. Only an insertion changes the row count, so only that path recalculates the list
     * height.
     */
    private fun addLifecycle(newMeta: LifecycleMeta) {
        metaList.forEachIndexed { i, meta ->
            if (meta.key == newMeta.key) {
                metaList[i].content = newMeta.content
                adapter?.notifyDataSetChanged()
                return
            }
        }
        metaList.add(0, newMeta)

        adapter?.notifyDataSetChanged()
        val listView = findViewById<ListView>(R.id.bubblesListView)
        setListViewHeightBasedOnChildren(listView)
    }

    private fun setListViewHeightBasedOnChildren(listView: ListView) {
        // Reads the adapter from the bubblesListView rather than from the parameter, and does
        // nothing until an adapter is attached.
        val adapter = findViewById<ListView>(R.id.bubblesListView).adapter ?: return
        Log.d(TAG, "setListViewHeightBasedOnChildren: size = ${metaList.size} and adapter ${adapter.count}")

        var totalHeight = 0

        for (i in 0 until adapter.count) {
            val listItem = adapter.getView(i, null, listView)
            // Measuring with 0, 0 means unspecified width and height, so each row reports its
            // natural height.
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }

        val params = listView.layoutParams
        // Dividers sit only between rows, so there are count minus one of them, floored at zero
        // for an empty list. For example, 3 rows of 50px with 2px dividers give 150 + 4 = 154.
        params.height = totalHeight + (listView.dividerHeight * (adapter.count - 1).coerceAtLeast(0))
        listView.layoutParams = params
        listView.requestLayout()
    }
}
