package co.ixdarix.assistant.ui.bluetooth.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import co.ixdarix.assistant.R
import co.ixdarix.core.data.entity.Device

/**
 * Rows of the NFC readers seen nearby, for the NFC dialog's ListView. The readers are copied
 * from the map when the adapter is made, so later scans do not change the rows; the activity
 * makes a new adapter when a reader is found. Each row shows the reader address in nfc_mac_tv,
 * in the swapped form kept by the scan; its setMacBItem button is wired by the activity
 * (doListInit), which sends that text as the device's NFC MAC.
 */
class NfcAdapter(
    scannedNfcsMap: LinkedHashMap<Device, Long>,
    activity: Activity
) :
    ArrayAdapter<Device>(activity, 0, ArrayList(scannedNfcsMap.keys)) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_nfc, parent, false)

        rowView.findViewById<TextView>(R.id.nfc_mac_tv).text = getItem(position)?.bluetooth_address

        return rowView
    }
}
