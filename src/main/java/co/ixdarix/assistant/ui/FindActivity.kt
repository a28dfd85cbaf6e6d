/*
 * Lets a logged-in user look up the vehicles or devices of the selected team by a typed or
 * QR-scanned serial, then hands any matches to a list screen. onCreate builds the Retrofit service
 * and wires the views in initView. It then calls getUserInfo, which watches the login state: a
 * successful load fills the team spinner, selects the current team and enables both search
 * buttons, while a failure sends the user to LoginActivity. findVehicles and findDevices read the
 * team id from OAuthRepository, enqueue a request and pass a non-empty result to the next screen
 * as Gson JSON. A scan started with request code 1 comes back through onActivityResult, which
 * fills the device field and starts the device search.
 */
package co.ixdarix.assistant.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import co.ixdarix.assistant.BuildConfig
import co.ixdarix.assistant.R
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import co.ixdarix.assistant.ui.bluetooth.VehiclesActivity
import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.DevicesData
import co.ixdarix.core.data.entity.User
import co.ixdarix.core.data.entity.VehiclesData
import co.ixdarix.core.data.repository.OAuthRepository
import co.ixdarix.core.utils.copyToClipboard
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class FindActivity : AppCompatActivity() {
    /**
     * Log tag used by the device search callbacks; the vehicle search logs under its own literal
     * tag.
     */
    val TAG = "finddevicetad"
    /**
     * Set on each successful login emission; onResume treats non-null as the sign that the teams
     * are loaded and searches may be enabled.
     */
    private var currUser: User? = null
    private var menu: Menu? = null

    /**
     * Both are created in onCreate before any search can run; reading the lateinit service earlier
     * would throw.
     */
    private lateinit var retrofit : Retrofit
    private lateinit var ixdarixServices: IxdarixServices
    /**
     * teams is the list that teamsAdapter holds, so getUserInfo edits it and then calls
     * notifyDataSetChanged for the spinner to redraw.
     */
    private lateinit var teamsAdapter: ArrayAdapter<String>
    private val teams = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find)

        // Keeps the keyboard hidden when the screen opens, although the serial fields can take
        // focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        retrofit = RetrofitClient.getClient(this)
        ixdarixServices = retrofit.create(IxdarixServices::class.java)

        initView()

        // Must follow initView, because the observer set up here uses teamsAdapter, which initView
        // creates.
        getUserInfo()

    }

    private fun initView() {
        // Debug builds prefill both search fields with sample values, so a search can be tried at
        // once.
        if (BuildConfig.BUILD_TYPE == "debug") {
            findViewById<EditText>(R.id.vehicleET).setText("WEB62805213124152")
            findViewById<EditText>(R.id.deviceSerialET).setText("d11e05")

        }

        // Both search buttons start disabled until getUserInfo has loaded a team. A click disables
        // its button again, so one request of each kind runs at a time, and enableVehicleButton or
        // enableDeviceButton restores it.
        findViewById<Button>(R.id.findVehicleB).isEnabled = false
        findViewById<Button>(R.id.findVehicleB).setOnClickListener {
            findViewById<Button>(R.id.findVehicleB).isEnabled = false
            findViewById<Button>(R.id.findVehicleB).text = getString(R.string.searching)
            findVehicles()
        }

        findViewById<Button>(R.id.findDeviceB).isEnabled = false
        findViewById<Button>(R.id.findDeviceB).setOnClickListener {
            findViewById<Button>(R.id.findDeviceB).isEnabled = false
            findViewById<Button>(R.id.findDeviceB).text = getString(R.string.searching)
            findDevices()
        }

        // Request code 1 is the code that onActivityResult matches to read the scanned serial.
        findViewById<Button>(R.id.scanQrB).setOnClickListener {
            val intent = Intent(this, QrActivity::class.java)
            startActivityForResult(intent, 1)
        }


        setSupportActionBar(findViewById(R.id.toolbar))

        teamsAdapter = ArrayAdapter<String>(this, R.layout.spinner_item_team, teams)
        teamsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner>(R.id.spinner).adapter = teamsAdapter

        findViewById<Spinner>(R.id.spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The item is a team name string taken from teams.
                    val text = adapterView?.getItemAtPosition(position).toString()

                    // This also fires after the setSelection call in getUserInfo, so loading the user
                    // applies the team shown.
                    OAuthRepository.changeTeam(text) // Pass name of selected team
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // Permissions are requested without waiting for the answer, so the Bluetooth call below
        // runs whatever the user decides.
        requestPermissions()

        BluetoothApi.turnBtOnInstantly()



    }

    /**
     * The observer is bound to this activity's lifecycle. checkLoginOrFetch runs only after the
     * observer is registered, so the state it produces reaches it.
     */
    private fun getUserInfo() {
        // A retry from the snackbar comes back here: one observer at a time.
        OAuthRepository.getCurrentLoginInfo().removeObservers(this)
        OAuthRepository.getCurrentLoginInfo().observe(this) { request ->
            when (request) {
                is IxdarixRequest.SUCCESS -> {
                    currUser = request.data

                    // A null user or an empty team list shows a retry snackbar, but processing
                    // goes on, so the spinner is emptied and the buttons are still enabled.
                    if (currUser == null) showRetryUserSnack(getString(R.string.error_user_info))

                    if (currUser?.teams?.isEmpty() == true) showRetryUserSnack(getString(R.string.error_teams))

                    // The list is rebuilt on each emission, so a retry or repeat emission does not
                    // add duplicate team names.
                    teams.clear()
                    teamsAdapter.clear()
                    teamsAdapter.notifyDataSetChanged()

                    // Teams without a name are dropped, so spinner positions count only named
                    // teams.
                    val newTeamsList = currUser?.teams?.mapNotNull { it.name }

                    teams.addAll(newTeamsList ?: emptyList())
                    teamsAdapter.notifyDataSetChanged()

                    val teamId = OAuthRepository.getTeamId()



                    // The user's currentTeam wins; otherwise the team whose id matches the stored
                    // id is used. Example: currentTeam null, stored id 7 and teams [3:A, 7:B] give
                    // B.
                    val teamName = currUser?.currentTeam?.name
                        ?: currUser?.teams?.firstOrNull { it.id == teamId }?.name


                    // getPosition returns -1 when the name is null or not in the list.
                    val position = teamsAdapter.getPosition(
                        teamName
                    )
                    findViewById<Spinner>(R.id.spinner).setSelection(position)

                    findViewById<Button>(R.id.findVehicleB).isEnabled = true
                    findViewById<Button>(R.id.findDeviceB).isEnabled = true



                }
                is IxdarixRequest.FAILURE -> {
                    // Any failure to load the user opens the login screen without a transition
                    // animation and closes this one.
                    showToast(getString(R.string.error_user_info))

                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                    overridePendingTransition(0, 0)
                    finish()
                }
                is IxdarixRequest.LOADING -> showToast(getString(R.string.loading_dots))
            }
        }

        OAuthRepository.checkLoginOrFetch()


    }

    /**
     * LENGTH_INDEFINITE keeps the message up until the user acts. Retry runs getUserInfo again,
     * which first removes the old observer.
     */
    private fun showRetryUserSnack(errorString: String) {
        Snackbar.make(findViewById(android.R.id.content), errorString, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.retry) {
                getUserInfo()
            }
            .setActionTextColor(ContextCompat.getColor(this, R.color.orange))
            .show()
    }

    /**
     * Restyles the toast's default view with the core module's dark background and white text, and
     * makes the message's own background transparent.
     */
    private fun showToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        val view = toast.view!!
        view.background.setTint(ContextCompat.getColor(this, co.ixdarix.core.R.color.dark_bg))
        val messageView = view.findViewById<TextView>(android.R.id.message)
        messageView.setTextColor(ContextCompat.getColor(this, co.ixdarix.core.R.color.white_text))
        messageView.setBackgroundColor(ContextCompat.getColor(this, co.ixdarix.core.R.color.fulltransparent))
        toast.show()
    }

    /**
     * Checks the serial and the team, queries the server, then narrows the result on the device.
     * Every exit path re-enables the button, either at once or after a short delay.
     */
    private fun findVehicles() {
        val vehicleSerial = findViewById<EditText>(R.id.vehicleET).text.toString()

        // An empty field puts an error on the EditText and returns before any request is made.
        if (vehicleSerial.isEmpty()) {
            findViewById<EditText>(R.id.vehicleET).error = getString(R.string.error_required_field)

            enableVehicleButton()
            return
        }

        // The team id comes from OAuthRepository, which the spinner updates through changeTeam.
        val teamId = OAuthRepository.getTeamId()
        if (teamId == null) {
            Toast.makeText(applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_SHORT).show()
            enableVehicleButton()
            return
        }

        ixdarixServices.fetchVehicleDevices(
            teamId, vehicleSerial, true
        ).enqueue(object : Callback<VehiclesData> {
            override fun onResponse(call: Call<VehiclesData>, response: Response<VehiclesData>) {
                if (response.isSuccessful) {
                    // The query is saved after any successful HTTP response, even when nothing
                    // matches.
                    AssistantSharedPresImpl.setLastVehicleQuery(this@FindActivity, vehicleSerial)

                    // Keep only vehicles whose plate, VIN or internal id contain the query
                    response.body()?.data = response.body()?.data?.filter {
                        // Matching ignores case: the query "ab1" keeps a vehicle with plate
                        // "AB123". Null vehicles or null fields never match.
                        it?.plate?.contains(vehicleSerial,true) == true ||

                                it?.vin?.contains(vehicleSerial,true)== true ||
                                it?.internal_id?.contains(vehicleSerial,true) == true
                    }
                    // The list screen opens when a body exists and its list is not empty. A null
                    // list also passes, because isEmpty() != true holds for null.
                    if ((response.body() != null) && (response.body()?.data?.isEmpty() != true)) {
                        try {
                            val intent = Intent(applicationContext, VehiclesActivity::class.java)

                            // The whole body travels as one JSON string extra. Any exception while
                            // serializing or starting the activity shows error_many_vehicles
                            // instead.
                            val vehiclesData = Gson().toJson(response.body())
                            intent.putExtra(AssistantUtils.INTENT_VEHICLES, vehiclesData)

                            startActivity(intent)

                        } catch (e: Exception) {
                            showToast(getString(R.string.error_many_vehicles))
                        }




                        // The button comes back half a second after the results screen starts.
                        // lifecycleScope cancels the delay if the activity is destroyed first.
                        lifecycleScope.launch {
                            delay(500)
                            enableVehicleButton()
                        }
                    } else {
                        // The no-result message stays visible until onPause hides it.
                        findViewById<TextView>(R.id.errorNoVehicleTV).visibility = View.VISIBLE

                        enableVehicleButton()
                    }
                } else {
                    Log.d("vehiclesproblem", "onResponse: " + response.errorBody())

                    enableVehicleButton()

                    Toast.makeText(
                        applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // Runs on network or conversion errors, when no HTTP response was read; the button is
            // restored as on the other paths.
            override fun onFailure(call: Call<VehiclesData>, t: Throwable) {
                Log.d("vehiclesproblem", "onFailure:" + call.request().url() + " " + t.stackTraceToString())

                enableVehicleButton()
                Toast.makeText(
                    applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_SHORT
                ).show()
            }
        })

    }

    /**
     * Follows the same flow and exit rules as findVehicles for a device serial, but uses the
     * server's list as returned, with no local filtering.
     */
    private fun findDevices() {
        val device = findViewById<EditText>(R.id.deviceSerialET).text.toString()


        if (device.isEmpty()) {
            findViewById<EditText>(R.id.deviceSerialET).error = getString(R.string.error_required_field)

            enableDeviceButton()
            return
        }

        val teamId = OAuthRepository.getTeamId()
        if (teamId == null) {
            Toast.makeText(applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_SHORT).show()
            enableDeviceButton()
            return
        }

        ixdarixServices.fetchDeviceSerial(
            teamId, device, true
        ).enqueue(object : Callback<DevicesData> {
            override fun onResponse(call: Call<DevicesData>, response: Response<DevicesData>) {
                if (response.isSuccessful) {
                    // As with vehicles, the query is saved on any successful response, matching or
                    // not.
                    AssistantSharedPresImpl.setLastDeviceQuery(this@FindActivity, device)


                    if ((response.body() != null) && (response.body()?.data?.isEmpty() != true)) {
                        try {
                            val intent = Intent(applicationContext, DevicesActivity::class.java)

                            // Any exception while serializing or starting DevicesActivity shows
                            // error_many_devices, and the delayed re-enable below still runs.
                            val devicesData = Gson().toJson(response.body())
                            intent.putExtra(AssistantUtils.INTENT_DEVICES, devicesData)
                            startActivity(intent)

                        } catch (e: Exception) {
                            showToast(getString(R.string.error_many_devices))
                        }



                        lifecycleScope.launch {
                            delay(500)
                            enableDeviceButton()
                        }

                    } else {
                        // Shown until onPause hides it, like the vehicle message.
                        findViewById<TextView>(R.id.errorNoDeviceTV).visibility = View.VISIBLE

                        enableDeviceButton()
                    }
                } else {
                    Log.d(TAG, "response not successfull ")

                    enableDeviceButton()
                    Toast.makeText(
                        applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_SHORT
                    ).show()


                }
            }

            override fun onFailure(call: Call<DevicesData>, t: Throwable) {
                Log.d(TAG, "response onFailure " + t.message)
                t.printStackTrace()
                enableDeviceButton()
                Toast.makeText(
                    applicationContext, getString(R.string.error_request_fail), Toast.LENGTH_SHORT
                ).show()
            }
        })

    }

    /**
     * Restores both the enabled state and the label that a click replaced with the searching text.
     */
    internal fun enableVehicleButton() {
        findViewById<Button>(R.id.findVehicleB).isEnabled = true
        findViewById<Button>(R.id.findVehicleB).text = getString(R.string.find_vehicles)
    }

    internal fun enableDeviceButton() {
        findViewById<Button>(R.id.findDeviceB).isEnabled = true
        findViewById<Button>(R.id.findDeviceB).text = getString(R.string.find_device)
    }

    /**
     * Hides both no-result messages when the screen is left, so an old result is not shown on
     * return.
     */
    override fun onPause() {
        super.onPause()
        findViewById<TextView>(R.id.errorNoVehicleTV).visibility = View.GONE
        findViewById<TextView>(R.id.errorNoDeviceTV).visibility = View.GONE
    }

    /**
     * Re-enables both searches on every resume once the user is loaded, for example when returning
     * from a results screen.
     */
    override fun onResume() {
        super.onResume()
        if (currUser == null) return
        findViewById<Button>(R.id.findVehicleB).isEnabled = true
        findViewById<Button>(R.id.findDeviceB).isEnabled = true
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one request with code 0.
     * When all are granted, no dialog is shown.
     */
    private fun requestPermissions() {
        val permissionsToRequest: MutableList<String> = ArrayList()
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA
        )
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    this, permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(permission)
            }
        }
        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), 0)
        }
    }

    /**
     * The item at index 1 gets the assistant version as its title, and selecting R.id.version
     * copies that item's title to the clipboard.
     */
    override fun onCreateOptionsMenu(
        menu: Menu
    ): Boolean {
        menuInflater.inflate(
            R.menu.menu, menu
        )

        this.menu = menu

        this.menu?.getItem(1)?.title = AssistantUtils.getAssistantVersion()


        return true
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            R.id.logout -> {
                logout()
                return true
            }
            R.id.version -> {
                copyToClipboard(this, item.title.toString())
                showToast(getString(R.string.copied_to_clipboard))

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Acts only on request code 1 with RESULT_OK; a cancelled scan changes nothing. performClick
     * follows the same path as a tap. If the scan returned no serial, the field is left empty and
     * findDevices shows the required-field error.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val result = data?.getStringExtra(AssistantUtils.INTENT_QR_SERIAL)
                findViewById<EditText>(R.id.deviceSerialET).setText(result)
                findViewById<EditText>(R.id.deviceSerialET).requestFocus()
                findViewById<Button>(R.id.findDeviceB).performClick()
            }
        }
    }

    /**
     * Hands off entirely to OAuthRepository; this method neither navigates nor finishes the
     * activity itself.
     */
    private fun logout() {
        OAuthRepository.logout()
    }
}
