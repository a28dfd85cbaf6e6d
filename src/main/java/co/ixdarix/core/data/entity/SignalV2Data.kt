/*
 * Wraps an optional list of SignalV2 entries in a data field, which is null when absent.
 */
package co.ixdarix.core.data.entity

data class SignalV2Data(
    var data: List<SignalV2>? = null
)
