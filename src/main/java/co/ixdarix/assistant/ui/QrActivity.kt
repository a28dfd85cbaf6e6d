/*
 * Scans QR codes with a ZXing scanner view placed in the content frame and returns a device serial
 * to the caller. The camera starts in onResume with the stored flash, auto-focus and camera id,
 * and it stops in onPause. Those three values survive recreation through the saved-state bundle.
 * Each scan is matched against two formats: a portal link, read with getItemFromString, or text
 * whose first '-' is at index 12, cut to its first 12 characters. A match ends the activity with
 * RESULT_OK and the serial; any other text shows a toast, and scanning resumes after one second.
 */
package co.ixdarix.assistant.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import co.ixdarix.assistant.R
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.utils.getItemFromString

import com.google.zxing.Result

import me.dm7.barcodescanner.zxing.ZXingScannerView

class QrActivity : AppCompatActivity(), ZXingScannerView.ResultHandler{

    /**
     * Nullable until onCreate creates it, so every use goes through a safe call.
     */
    private var mScannerView: ZXingScannerView? = null

    private val FLASH_STATE = "FLASH_STATE"
    private val AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE"
    private val CAMERA_ID = "CAMERA_ID"

    /**
     * Reset or restored in onCreate, reapplied to the scanner in every onResume, and written back
     * in onSaveInstanceState.
     */
    private var mFlash = false
    private var mAutoFocus = false
    private var mCameraId = -1
    private val tag = "QrActivitytag"

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if(state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false)
            // Auto-focus defaults to true both on a fresh start and when the key is missing from
            // the bundle.
            mAutoFocus = state.getBoolean(AUTO_FOCUS_STATE, true)
            mCameraId = state.getInt(CAMERA_ID, -1)
        } else {
            mFlash = false
            mAutoFocus = true
            mCameraId = -1
        }
        setContentView(R.layout.activity_qr)
        setupToolbar()
        val contentFrame = findViewById<View>(R.id.content_frame) as ViewGroup
        mScannerView = ZXingScannerView(this)
        contentFrame.addView(mScannerView)
        this.setupFlash()
    }

    private fun setupFlash(){
        val context =  applicationContext
        // On devices that report no camera flash, the toggle is hidden and never gets a listener.
        if(!(context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))){
            findViewById<ImageView>(R.id.toggleFlashB).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.toggleFlashB).setOnClickListener {
                // The flag flips first. With the flash now on the icon becomes ic_flash_off, and
                // with it off the icon becomes ic_flash_on.
                mFlash = !mFlash
                if(mFlash){
                    findViewById<ImageView>(R.id.toggleFlashB).setImageDrawable(getDrawable(R.drawable.ic_flash_off))
                }else{
                    findViewById<ImageView>(R.id.toggleFlashB).setImageDrawable(getDrawable(R.drawable.ic_flash_on))
                }
                // Applied at once to the running camera; onResume applies mFlash again after the
                // camera restarts.
                mScannerView?.run {
                    flash = mFlash
                }
            }
            findViewById<ImageView>(R.id.toggleFlashB).visibility = View.VISIBLE
        }
    }
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        mScannerView?.run {
            setResultHandler(this@QrActivity) // Register ourselves as a handler for scan results.
            startCamera(mCameraId) // Start camera on resume
            // Flash and auto-focus are set after startCamera, from the fields that survive pause
            // and recreation.
            flash = mFlash
            setAutoFocus(mAutoFocus)
        }
    }

    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera() // Stop camera on pause
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(FLASH_STATE, mFlash)
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus)
        outState.putInt(CAMERA_ID, mCameraId)
    }

    override fun handleResult(rawResult: Result) {
        Log.d(tag,rawResult.text)
        // The portal-link format is tested first, so text that matches both formats is read as a
        // link. The serial comes from getItemFromString, given the marker and 5.
        if(rawResult.text.contains("portal.vendor.example/SD?id=")){
            findDevice(getItemFromString(rawResult.text, "portal.vendor.example/SD?id=", 5))
        }
        else if(isSecondIxdarixQrFormat(rawResult.text)){
            // For example, "ABCDEFGHIJKL-34567" has 18 characters and its first '-' at index 12,
            // so the serial is "ABCDEFGHIJKL".
            val deviceSerial = rawResult.text.substring(0,12)
            findDevice(deviceSerial)
        }
        else{
            Toast.makeText(this,getString(R.string.error_ixdarix_qr),Toast.LENGTH_SHORT).show()
            // After a result the scanner stops reporting until resumeCameraPreview is called, so
            // an unrecognized code produces at most one toast per second.
            Handler().postDelayed({
                mScannerView?.resumeCameraPreview(this@QrActivity)
            }, 1000)
        }
    }


    /**
     * Shows the serial, returns it under INTENT_QR_SERIAL with RESULT_OK, and finishes.
     */
    private fun findDevice(deviceSerial : String){
        Toast.makeText(this,deviceSerial,Toast.LENGTH_SHORT).show()
        val data = Intent()
        data.putExtra(AssistantUtils.INTENT_QR_SERIAL, deviceSerial)
        setResult(RESULT_OK, data)
        finish()
    }


    //second Qr code format: at least 18 characters, the 12-character serial followed by '-'
    private fun isSecondIxdarixQrFormat(qrText : String) : Boolean {
        // The length check comes first so that substring(0, 18) cannot throw; shorter text never
        // counts as the second format.
        return if(qrText.length < 18){
            false
        }else{
            val subString = qrText.substring(0,18)
            // If the first 18 characters are all whitespace, the text is rejected.
            if(subString.isNullOrBlank())
                false
            else{
                val wouldBeId = qrText.substring(0,18)
                if(wouldBeId.isNotEmpty()){
                    // indexOf finds the first '-' anywhere in the text, so "AB-CDEFGHIJKL-1234"
                    // fails because its first '-' is at index 2.
                    val index = qrText.indexOf('-',0,true)
                    index == 12
                }else
                    false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in setupToolbar finishes without setResult, so the caller
            // receives RESULT_CANCELED.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
