/*
 * The two notification kinds, named live and letter.
 */
package net.zalriza.app.models

enum class NotificationsType{live,letter}
