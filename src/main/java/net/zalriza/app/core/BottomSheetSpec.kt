/*
 * Pairs a delegate with the actions DialogManager turns into buttons, kept in array order.
 */
package net.zalriza.app.core

class BottomSheetSpec(val delegate: BottomSheetDelegate, val actions: Array<BottomSheetAction>)
