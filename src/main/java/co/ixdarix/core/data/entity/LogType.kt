package co.ixdarix.core.data.entity

/**
 * Enumerates twelve fixed log categories; ordinals follow declaration order.
 */
enum class LogType {
    CAN_RECEIVED, CAN_DATA_PARSE_ERROR, CAN_DATA, CAN_ACC, GPS_RECEIVED, WARNING, STATE, BLUETOOTH, NETWORK, BATTERY, USER_ACTIONS, ERROR
}
