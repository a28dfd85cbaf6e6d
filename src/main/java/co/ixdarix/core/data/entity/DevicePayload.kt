/*
 * Carries one device id as its only data class property.
 */
package co.ixdarix.core.data.entity

data class DevicePayload(var device: Int)
