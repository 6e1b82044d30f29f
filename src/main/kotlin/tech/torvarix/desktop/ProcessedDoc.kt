package tech.torvarix.desktop

import java.io.File

// One file a folder scan handled, with its outcome and, if any, the signed file.
data class ProcessedDoc(val file: File, val filed: Boolean, val detail: String?, val signed: File? = null)
