/*
 * Declares three color constants whose ordinals follow the order red, green, yellow.
 */
package co.ixdarix.core.data.entity

enum class CanColor {
    RED, GREEN, YELLOW
}
