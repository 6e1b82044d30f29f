/*
 * Holds a display label together with its underlying string value.
 */
package tech.torvarix.desktop

internal data class AmountOption(val label: String, val value: String)
