package co.ixdarix.core.data.api.bluetooth

/** Keeps the times of the latest scans. */
class BleScanHistory{

    private val historySize = 4

    // =====================================================
    // Scan History
    // =====================================================

    private var scanHistory = arrayOfNulls<Long>(historySize)

    /** handles an incoming scan
     *
     *  @param detectionTime time of the scan in milliseconds
     *  @return true if the scan was recorded, i.e. the history
     *  still had a free slot or more than 30 seconds passed
     *  since the oldest recorded scan
     */
    fun addScan(detectionTime: Long): Boolean{
        // Slots fill from index 0 in order, so the first null means every later slot is free.
        var pos = 0
        for(i in scanHistory){
            if (i == null){
                scanHistory[pos] = detectionTime
                return true
            }
            pos++
        }

        // The history is full here and index 0 holds the oldest scan. With the oldest at 10000, a
        // scan at 40001 is recorded but one at 40000 is not.
        if(detectionTime - scanHistory[0]!! > 30000){
            addToHistory(detectionTime)
            return true
        }
        return false
    }

    /** drops the oldest scan and appends the new one
     *  @param launchedTime time of the scan in milliseconds
     */
    private fun addToHistory(launchedTime: Long){
        // Shifts every entry one slot toward index 0, dropping the oldest.
        for(i in 0 until historySize-1){
            scanHistory[i]= scanHistory[i+1]
        }
        scanHistory[historySize-1]=launchedTime
    }
}
