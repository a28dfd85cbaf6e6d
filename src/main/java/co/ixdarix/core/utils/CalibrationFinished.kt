/*
 * Holds a nullable mutable list of doubles and a nullable message string.
 */
package co.ixdarix.core.utils

internal data class CalibrationFinished(
    val matrix: MutableList<Double>?,
    val message: String?
)
