/*
 * Orders recipes newest approvedAt first by swapping the compareValues arguments.
 */
package tech.torvarix.desktop

import tech.torvarix.core.pdf.Recipe

internal val RecipeByApprovedAtDesc = Comparator<Recipe> { a, b -> compareValues(b.approvedAt, a.approvedAt) }
