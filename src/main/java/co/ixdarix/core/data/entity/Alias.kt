/*
 * Maps each alias name to a fixed integer id, exposed through the id property.
 */
package co.ixdarix.core.data.entity

enum class Alias(val id: Int){
    HRLFC(70),
    LFC(71),
    VDHR(67),
    Speed(78),
    RPM(66),
    ClutchSwitch(118),
    BrakeSwitch(105),
    Torque(68),
    PAC(72),
    Gear(75),
    RetarderTorque(119),
    TtsRetarder(33),
    TRM(73)
}
