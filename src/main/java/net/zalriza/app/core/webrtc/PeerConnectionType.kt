/*
 * Marks which side of a call a stored peer connection belongs to.
 */
package net.zalriza.app.core.webrtc

enum class PeerConnectionType {
    incoming,
    outgoing
}
