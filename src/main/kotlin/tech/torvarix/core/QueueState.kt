package tech.torvarix.core

/** Position of a sale in the offline reconciliation pipeline. */
enum class QueueState { CAPTURED, ACCEPTED, SIGNED, REJECTED }
