/*
 * Kinds of chat message; ChatHistory marks stored messages incoming or outgoing.
 */
package net.zalriza.app.core

enum class MessageType {
    typeIncoming,
    typeOutgoing,
    typeSystem
}
