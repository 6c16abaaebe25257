/*
 * A plain Exception subtype that carries only a message string.
 */
package com.ixvonex.tripmate

class SignInProblem(message: String) : Exception(message)
