/*
 * Holds one mutable file path string and declares nothing else.
 */
package co.ixdarix.assistant.model

class StopLoggerEvent(var filepath : String)
