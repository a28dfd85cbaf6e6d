/*
 * Suspending extension that passes the activity's view to the holder's doListInit.
 */
package co.ixdarix.assistant.ui.bluetooth

suspend fun BTScannerActivity.RecyclerHolder.reinitList() {
    doListInit(activity.view!!)
}
