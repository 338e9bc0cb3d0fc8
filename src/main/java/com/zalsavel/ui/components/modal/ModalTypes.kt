/*
 * Names two modal presentation kinds: a dialog and a bottom sheet.
 */
package com.zalsavel.ui.components.modal

enum class ModalTypes {
    MODAL_DIALOG,
    MODAL_BOTTOM_SHEET
}
