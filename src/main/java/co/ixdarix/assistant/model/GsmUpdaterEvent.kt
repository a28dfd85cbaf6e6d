/*
 * Holds one mutable stage value of the GSM_STAGE type nested in DeviceActionsDialogFragment.
 */
package co.ixdarix.assistant.model

import co.ixdarix.assistant.ui.bluetooth.DeviceActionsDialogFragment

class GsmUpdaterEvent(var stage: DeviceActionsDialogFragment.GSM_STAGE)
