/*
 * Reusable callback that dismisses whichever PhonePrizeSubmittedDialog it is given.
 */
package com.alrebex.ow.mvp.view.fragment

import com.alrebex.ow.mvp.view.dialog.PhonePrizeSubmittedDialog

internal object DialogDismissAction : Function1<PhonePrizeSubmittedDialog, Unit> {
    override fun invoke(it: PhonePrizeSubmittedDialog) {
        it.dismiss()
    }
}
