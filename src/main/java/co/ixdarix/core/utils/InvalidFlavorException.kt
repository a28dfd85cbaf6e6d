/*
 * An unchecked exception that only passes its message to RuntimeException.
 */
package co.ixdarix.core.utils

class InvalidFlavorException(private val msg: String) : RuntimeException(msg)
