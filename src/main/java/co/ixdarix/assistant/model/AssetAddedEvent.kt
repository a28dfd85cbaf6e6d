/*
 * Declares an empty class with no fields or methods, usable as a marker type.
 */
package co.ixdarix.assistant.model

class AssetAddedEvent
