/*
 * Bundles one page of a file with its size, words, row grid and extraction.
 */
package tech.torvarix.core.pdf

import java.io.File

data class Inspected(
    val file: File,
    val page: Int,
    val pageWidth: Float,
    val pageHeight: Float,
    val words: List<Word>,
    val grid: Grid,
    val extraction: Extraction,
)
