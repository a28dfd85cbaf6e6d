/*
 * Holds a driver's names, tag, card number and team, but equality covers only isNewCoachDriver and
 * employee, the constructor properties.
 */
package co.ixdarix.core.data.entity

data class Driver(val isNewCoachDriver: Boolean = false, val employee: String? = null) {
    var id: Long = 0
    var first_name: String? = null
    var last_name: String? = null
    var nfc_tag: String? = null
    var card_number: String? = null
    var name: String? = null
    var shortName: String? = null
    var team: Team? = null

    /**
     * Puts the last name first and turns a missing part into an empty string, so a driver with
     * only a first name gets a leading space.
     */
    val fullName: String
        get() {
            val firstName = first_name ?: ""
            val lastName = last_name ?: ""
            return "$lastName $firstName"
        }
}
