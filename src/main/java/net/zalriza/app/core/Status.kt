/*
 * Enum of three lowercase states: none, text and video.
 */
package net.zalriza.app.core

    enum class Status {
        none,
        text,
        video
    }
