/*
 * Declares an unchecked exception whose message goes to RuntimeException.
 */
package co.ixdarix.core.utils

class TerminalStateException(private var msg:String) : RuntimeException(msg)
