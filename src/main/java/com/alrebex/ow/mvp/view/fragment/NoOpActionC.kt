/*
 * Shared callback taking no arguments that does nothing when invoked.
 */
package com.alrebex.ow.mvp.view.fragment

internal object NoOpActionC : Function0<Unit> {
    override fun invoke() {}
}
