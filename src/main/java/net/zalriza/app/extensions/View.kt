package net.zalriza.app.extensions

import android.view.View

/**
 * Visible when true, otherwise invisible but still taking its place.
 */
fun View.setVisible(visible: Boolean) {
    // INVISIBLE keeps the view's space in the layout, unlike setPresent.
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Gone when true, otherwise visible.
 */
fun View.setGone(gone: Boolean) {
    // The sense is inverted here: true hides the view.
    visibility = if (gone) View.GONE else View.VISIBLE
}

/**
 * Visible when true, otherwise gone.
 */
fun View.setPresent(present: Boolean) {
    visibility = if (present) View.VISIBLE else View.GONE
}
