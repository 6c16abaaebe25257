/*
 * A no-argument function value that, when invoked, calls back() on the given ui.
 */
package com.ixvonex.tripmate.ui

internal class KittyBackAction(private val ui: Ui) : () -> Unit {
    override fun invoke() {
        ui.back()
    }
}
