/*
 * An unchecked exception that only passes its message to RuntimeException.
 */
package co.ixdarix.core.utils

class RestartExpection(private val msg: String) : RuntimeException(msg)
