/*
 * Wraps a driver list whose setter is private, so outside code can only read it.
 */
package co.ixdarix.core.data.entity

class DriverData {
    var data: List<Driver>? = null
        private set
}
