/*
 * Names three sign-in stages in order, visible only inside this file.
 */
package tech.torvarix.ui

private enum class Step { SignIn, RequestCode, EnterCode }
