/*
 * Selects how PhotoPageAdapter scales an image: fit crops from the top, while noFit centers the
 * whole image inside.
 */
package net.zalriza.app.adapters

enum class ImageParams {
    fit,
    noFit;
}
