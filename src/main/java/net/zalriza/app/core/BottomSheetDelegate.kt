/*
 * Receives the tapped action's tag after DialogManager dismisses the bottom sheet.
 */
package net.zalriza.app.core

interface BottomSheetDelegate {
    fun performAction(action: String)
}
