/*
 * Wraps one NFC MAC address, which may be null or reassigned.
 */
package co.ixdarix.core.data.entity

data class NfcRequest(var nfc_mac_address: String?)
