/*
 * Prints the doc's file without filing, passing along the decision's why reason.
 */
package tech.torvarix.desktop

import tech.torvarix.core.pdf.Filing

/**
 * decision must be Filing.PrintOnly, or the cast throws ClassCastException.
 */
internal suspend fun printOnlyResult(d: Doc, decision: Filing) =
    printWithoutFiling(d.inspected.file, (decision as Filing.PrintOnly).why)
