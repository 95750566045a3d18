/*
 * One sheet option: title is the button text, and tag is returned on tap.
 */
package net.zalriza.app.core

interface BottomSheetAction {
    val title: String
    val tag: String
}
