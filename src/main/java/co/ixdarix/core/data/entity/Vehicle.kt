/*
 * Vehicle whose identity is its id alone: equals and hashCode use only id, so two instances with
 * the same id but different plates are equal and collide as map or set keys.
 */
package co.ixdarix.core.data.entity

data class Vehicle (
    var id: Int = 0
) {
    /**
     * Only id is in the constructor, so copy() resets these body properties to their defaults.
     */
    var vin: String? = null
    var plate: String? = null
    var internal_id: String? = null
    var team_id: Int = 0
    var id_devices: Int = 0
    var created_at: String? = null
    var updated_at: String? = null
    var mileage: Double? = 0.0
    var device: Device? = null
    var fuel: String? = null
    var asset_type: String? = null
    var bluetooth_sensors: ArrayList<IxdarixSensor>? = null
        private set

    var key_values: ArrayList<KeyValue>? = null
        private set
    
    override fun toString(): String {
        return "vin $vin, plate $plate, team_id $team_id, device [$device]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Vehicle) {
            if (this.id == other.id) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return id
    }
}
