/*
 * Lists the three modes, training, testing and production, with nothing else attached.
 */
package tech.torvarix.desktop

enum class TillMode { TRAINING, TESTING, PRODUCTION }
