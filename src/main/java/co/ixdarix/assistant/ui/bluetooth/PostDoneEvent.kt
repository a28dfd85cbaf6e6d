/*
 * Posts a GsmUpdaterEvent for stage DONE on the default EventBus whenever it runs.
 */
package co.ixdarix.assistant.ui.bluetooth

import co.ixdarix.assistant.model.GsmUpdaterEvent
import org.greenrobot.eventbus.EventBus

object PostDoneEvent : Runnable {
  override fun run() {
    EventBus.getDefault().post(GsmUpdaterEvent(DeviceActionsDialogFragment.GSM_STAGE.DONE))
  }
}
