/*
 * Guides a two-step acceleration calibration in a dialog and reports the result over EventBus. The
 * host feeds raw readings through setCalibrationLiveData, which keeps only the latest pair in a
 * shared field. Checking the stopped box samples that field every 100 ms into a standing mean.
 * Holding the button then polls it every millisecond and collects each new reading until release.
 * Releasing unsubscribes, and the unsubscribe hook averages the forward samples, builds a matrix
 * from both means and posts a CalibrationFinished carrying either the matrix and a device id or an
 * error text.
 */
package co.ixdarix.core.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.ixdarix.core.R
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.entity.Axises3D
import co.ixdarix.core.utils.ARG_IS_DARK_THEME
import co.ixdarix.core.utils.CalibrationFinished
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class AccelerationCalibrationDialog : DialogFragment() {
  companion object {
    /**
     * Takes the arguments bundle that onCreateDialog reads for ARG_IS_DARK_THEME; a missing key
     * falls back to the light look.
     */
    fun newInstance(bundle: Bundle): AccelerationCalibrationDialog {
      val dialog = AccelerationCalibrationDialog()
      dialog.arguments = bundle
      return dialog
    }
  }

  val TAG = "dashboardAtag-accel"
  /**
   * Opacity of the active step; the inactive step is drawn at alphaViewTrans, so only one step
   * looks enabled at a time.
   */
  val alphaViewFull = 1f
  private val alphaViewTrans = 0.4f
  var calibrateLL: LinearLayout? = null
  private var stopLL: LinearLayout? = null
  var vehicleStoppedCB: CheckBox? = null
  var calibrateB: Button? = null
  var standingAccSavedTV: TextView? = null
  private var calibrationDoneTV: TextView? = null
  private var rule2tv: TextView? = null
  private var stopPB: ProgressBar? = null
  private var forwardPB: ProgressBar? = null

  private var mainView: View? = null

  /**
   * Latest raw reading with its Long, written by the LiveData observer on the main thread and read
   * by both sampling loops on the computation scheduler; it is null until the first value arrives,
   * and a null is never sampled.
   */
  private var mUncalibAcceleration: Pair<Axises3D, Long>? = null

  private var mForwardAcceleration: Axises3D? = null
  private var mStandingAcceleration: Axises3D? = null

  /**
   * Flat list from Axises3D.getCalibrationMatrix built from the forward and standing means; set
   * only at release.
   */
  private var mCalibrationMatrix: List<Double>? = null
  /**
   * Handle to the 1 ms loop; unsubscribing it triggers the result computation in doOnUnsubscribe.
   */
  private var mForwardAccelerationSub: Subscription? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(activity!!)

    builder.setTitle(getString(R.string.acceleration_calibration))

    val isDarkTheme = arguments?.getBoolean(ARG_IS_DARK_THEME) ?: false

    mainView = (activity?.layoutInflater)?.inflate(R.layout.dialog_acceleration_calib, null)
    calibrateLL = mainView?.findViewById(R.id.calibrateLL)
    stopLL = mainView?.findViewById(R.id.stopLL)
    vehicleStoppedCB = mainView?.findViewById(R.id.vehicleStoppedCB)
    calibrateB = mainView?.findViewById(R.id.calibrateB)
    calibrationDoneTV = mainView?.findViewById(R.id.calibrationDoneTV)
    stopPB = mainView?.findViewById(R.id.stopPB)
    forwardPB = mainView?.findViewById(R.id.forwardPB)
    standingAccSavedTV = mainView?.findViewById(R.id.standingAccSavedTV)
    rule2tv = mainView?.findViewById(R.id.rule2tv)
    // Puts the views into the first step; the lookups above must run first because setManualView
    // works on these fields.
    setManualView()

    if (isDarkTheme) {
      vehicleStoppedCB?.let {
        it.setTextColor(ContextCompat.getColor(context!!, R.color.white_text))
      }
    }

    builder.setView(mainView)
    // Done only dismisses; onDestroy then stops any sampling loop still running.
    builder.setNegativeButton(getString(R.string.done)) { dialog, which -> dismiss() }
    val dialog = builder.create()
    dialog.window?.setBackgroundDrawableResource(R.color.dialgo_transparent)
    return dialog
  }

  /**
   * Resets to the stopped-vehicle step: the calibrate section dims, its click handler is cleared
   * and the done label hides. Checking the box unlocks the button and starts a fresh standing
   * measurement, and unchecking runs this reset again.
   */
  fun setManualView() {
    calibrateLL?.setAlpha(alphaViewTrans)
    stopLL?.setAlpha(alphaViewFull)
    calibrateB?.setOnClickListener(null)
    calibrationDoneTV?.setVisibility(View.GONE)
    vehicleStoppedCB?.setOnClickListener {
      if (vehicleStoppedCB?.isChecked ?: false) {
        calibrateLL?.setAlpha(alphaViewFull)
        var startTime = 0L
        var endTime = 0L
        // Calibration runs while the button is held down
        calibrateB?.setOnTouchListener { v, e ->
          if (e.action == MotionEvent.ACTION_DOWN) {
            startTime = System.currentTimeMillis()
            calibrationStarted()

          } else if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
            endTime = System.currentTimeMillis()
            // The hold length is only logged; the forward sample count depends on how many new
            // readings arrive during the hold, not on this value.
            val lastDuration = endTime - startTime
            Log.d(TAG, "lastDuration = $lastDuration")
            calibrationEnded()
          }
          // Consuming ACTION_DOWN is what delivers the later ACTION_UP (or ACTION_CANCEL), which
          // ends the calibration.
          true
        }
        // Runs on every check, so rechecking the box replaces the standing mean after about 1.1 s.
        calculateStandingAcceleration()
        standingAccSavedTV?.setVisibility(View.VISIBLE)
      } else {
        setManualView()
      }
    }
  }

  /**
   * The host must call this for any samples to exist; the observation is tied to this fragment's
   * lifecycle, so readings stop updating once it is destroyed.
   */
  fun setCalibrationLiveData(uncalibAccelerationLD: MutableLiveData<Pair<Axises3D, Long>>) {
    uncalibAccelerationLD.observe(this, Observer {
      mUncalibAcceleration = it
    })
  }

  /**
   * Locks step one while the button is held, so the standing baseline cannot change
   * mid-measurement, then starts the 1 ms loop; a failure to start is only logged.
   */
  fun calibrationStarted() {
    stopLL?.setAlpha(alphaViewTrans)
    vehicleStoppedCB?.setOnClickListener(null)
    vehicleStoppedCB?.setClickable(false)
    calibrateB?.setText(getString(R.string.calibrating))
    calibrateB?.setBackgroundTintList(ContextCompat.getColorStateList(context!!, R.color.red_error))
    calibrationDoneTV?.setVisibility(View.GONE)
    try {
      calculateForwardAcceleration()
    } catch (e: Exception) {
      Log.e(TAG, "calibrationStarted error ", e)
    }
  }

  /**
   * Stopping the subscription below runs its doOnUnsubscribe hook, which computes and posts the
   * result.
   */
  fun calibrationEnded() {
    calibrateB?.setText(getString(R.string.calibrate_again))
    calibrateB?.setBackgroundTintList(ContextCompat.getColorStateList(context!!, R.color.orange))
    calibrationDoneTV?.setVisibility(View.VISIBLE)

    mForwardAccelerationSub?.unsubscribe()
    // Unlocks the checkbox again, so the standing baseline can be measured anew.
    vehicleStoppedCB?.setOnClickListener { setManualView() }
  }

  override fun onDestroy() {
    // A dialog closed while the button is held ends the 1 ms sampling too.
    mForwardAccelerationSub?.unsubscribe()
    super.onDestroy()
  }

  fun calculateStandingAcceleration() {
    val currentAccelerations = mutableListOf<Axises3D>()
    // takeUntil passes the tick that satisfies it, so ticks 0 through 11 are sampled: 12 polls
    // spread over about 1.1 s. The same reading can be added more than once if no new one arrives
    // between polls.
    Observable.interval(0, 100, TimeUnit.MILLISECONDS)
      .observeOn(Schedulers.computation())
      .takeUntil {
        it > 10
      }
      .doOnError {
        Log.e(TAG, "standing error: ", it)
      }
      .doOnCompleted {
        // Written on the computation thread once the last tick completes; a release before then
        // finds either no standing mean or the one from an earlier check.
        mStandingAcceleration = Axises3D.getMean(currentAccelerations)
        Log.d(TAG, "mStandingAcceleration is $mStandingAcceleration")
      }
      .subscribe({
        with(mUncalibAcceleration) {
          if (this != null) {
            currentAccelerations.add(this.first)
          }
        }
      })
  }

  /**
   * Collects the distinct readings seen while the button is held; release averages them in the
   * unsubscribe hook.
   */
  private fun calculateForwardAcceleration() {
    // Seeded with the current reading so the value already present at press time is not counted;
    // only later readings are.
    var prevAcceleration = mUncalibAcceleration
    // Appended on the computation thread while the release averages it on the main thread.
    val currentAccelerations = CopyOnWriteArrayList<Axises3D>()
    mForwardAccelerationSub = Observable.interval(0, 1, TimeUnit.MILLISECONDS)
      .onBackpressureDrop()
      .observeOn(Schedulers.computation())
      .doOnError {
        // Backpressure errors are only logged; any other error posts a failed CalibrationFinished
        // carrying its message.
        if (it.message?.contains("backpressure") ?: false) {
          Log.e(TAG, "error BACKPRESSURE ")
        } else {
          try {
            Log.e(TAG, "error doOnError ", it)
          } catch (e: Exception) {
            Log.e(TAG, "error doOnError catch ", e)
          }
          val calibrationFinished = CalibrationFinished(null, it.message)
          EventBus.getDefault().post(calibrationFinished)
        }
      }
      .doOnUnsubscribe {
        try {
          // With no new samples, the previous mForwardAcceleration stays in place, so a short hold
          // can reuse the mean of an earlier hold.
          if (currentAccelerations.size > 0) {
            mForwardAcceleration = Axises3D.getMean(currentAccelerations)
          }
          if (mForwardAcceleration != null && mStandingAcceleration != null) {
            mCalibrationMatrix = Axises3D.getCalibrationMatrix(mForwardAcceleration!!,
                mStandingAcceleration!!)
            Log.d(TAG, "Calibration matrix is: $mCalibrationMatrix")
            // The second field of CalibrationFinished carries this device id on success and the
            // error text on each failure path.
            val deviceName = BluetoothApi.getConnectedDevicesMac().firstOrNull() ?: "UnnamedDevice"
            val calibrationFinished = if (mCalibrationMatrix != null) {
              CalibrationFinished(mCalibrationMatrix?.toMutableList(), deviceName)
            } else {
              CalibrationFinished(null, "other error")
            }
            EventBus.getDefault().post(calibrationFinished)

          } else {
            // Reached when no forward mean exists or the standing step has not completed.
            val calibrationFinished = CalibrationFinished(
                null, getString(R.string.no_acceleration_received)
            )
            EventBus.getDefault().post(calibrationFinished)
          }
        } catch (e: Exception) {
          Log.e(TAG, "error catch calculateForwardAcceleration: ", e)
          val calibrationFinished = CalibrationFinished(null, e.message)
          EventBus.getDefault().post(calibrationFinished)
        }
      }
      .subscribe({
        try {
          // Pairs compare by value, so the 1 ms poll adds a reading only when a new one has
          // replaced the last one seen; for example, readings every 20 ms over a 2 s hold add
          // about 100 samples, not 2000.
          if (prevAcceleration != mUncalibAcceleration) {
            // smth new
            with(mUncalibAcceleration) {
              if (this != null) {
                currentAccelerations.add(this.first)
              }
            }
            prevAcceleration = mUncalibAcceleration
          }
        } catch (e: Exception) {
          Log.e(TAG, "error catchSub ", e)
        }
      })
  }
}
