package co.ixdarix.core.data.entity

/**
 * Holds one timestamped sample of GPS data plus three-axis motion and magnetic readings.
 */
data class MobileData(var timestamp: Long = 0) {
    var gspData: GpsData = GpsData()
    /**
     * Each axis value starts at -1.0 until assigned; only the timestamp takes part in equality.
     */
    var accX:Double=-1.0
    var accY:Double=-1.0
    var accZ:Double=-1.0
    var gyroX:Double=-1.0
    var gyroY:Double=-1.0
    var gyroZ:Double=-1.0
    var magnetX:Double=-1.0
    var magnetY:Double=-1.0
    var magnetZ:Double=-1.0
}
