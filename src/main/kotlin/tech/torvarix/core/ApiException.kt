package tech.torvarix.core

/** An error reported by the api, carrying its status code. */
class ApiException(val status: Int, message: String) : Exception(message)
