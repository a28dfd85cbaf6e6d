package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import co.ixdarix.assistant.model.GsmUpdaterEvent
import org.greenrobot.eventbus.EventBus

/**
 * Posts the CANCEL stage; the dialog stops the update when it handles it.
 */
val gsmUpdateCancelListener = View.OnClickListener {
  EventBus.getDefault().post(GsmUpdaterEvent(DeviceActionsDialogFragment.GSM_STAGE.CANCEL))
}
