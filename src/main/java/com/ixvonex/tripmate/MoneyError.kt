/*
 * Exception that Money throws when splits or balances do not reconcile.
 */
package com.ixvonex.tripmate

class MoneyError(message: String) : Exception(message)
