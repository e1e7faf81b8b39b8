/*
 * Wraps a bottom-sheet menu action so that invoking it dismisses the sheet first, then runs the
 * action and discards its result.
 */
package com.dalvelio.gps

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class MenuAcao(private val folha: BottomSheetDialog, private val acao: () -> Any?) : () -> Unit {

    override fun invoke() {
        folha.dismiss()
        acao()
    }
}
