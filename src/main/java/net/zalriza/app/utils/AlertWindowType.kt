/*
 * Chooses which buttons AlertWindow shows and whether the dialog can be cancelled.
 */
package net.zalriza.app.utils

enum class AlertWindowType {
    typeWithoutButtons, typeOneButton, typeTwoButtons, typeDisableInvites
}
