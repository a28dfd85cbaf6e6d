/*
 * Suspending wrapper that reinitialises the holder's list; throws NullPointerException when the
 * activity's view is null.
 */
package co.ixdarix.assistant.ui.bluetooth

suspend fun updateNfcList(holder: BTScannerActivity.RecyclerHolder) {
    holder.doListInit(holder.activity.view!!)
}
