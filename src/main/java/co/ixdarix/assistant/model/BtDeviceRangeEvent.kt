/*
 * Holds a mutable Bluetooth address string and a mutable isIxdarix flag.
 */
package co.ixdarix.assistant.model

class BtDeviceRangeEvent(var deviceBtAddress : String, var isIxdarix : Boolean)
