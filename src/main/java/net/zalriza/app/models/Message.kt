/*
 * Realm-persisted chat message keyed by id. It keeps its MessageType as a name string behind the
 * type property. The companion's service builds system messages from a ServiceMessage.
 */
package net.zalriza.app.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

import net.zalriza.app.core.MessageType
import net.zalriza.app.core.webrtc.ServiceMessage

open class Message(var userId:Int=0, var text:String="", var sentDate: Date = Date(),@PrimaryKey var id:Long = 0): RealmObject() {
    // Stored as the enum name so Realm can persist it
    private var typeName = MessageType.typeIncoming.name

    /**
     * Reading throws IllegalArgumentException if typeName holds a string that is no MessageType
     * name.
     */
    var type: MessageType
        get() = MessageType.valueOf(typeName)
        set(type) { typeName = type.name }

    override fun toString(): String {
        return "Message:[${userId}, ${id}, ${text}, ${sentDate}, ${type}]"
    }

    companion object{
        /**
         * Stamps the current time and sets typeSystem, replacing the default incoming type.
         */
        fun service(userId:Int, text: ServiceMessage, messageId: Long):Message {
            var message = Message(userId, text.message, Date(), messageId)
            message.type = MessageType.typeSystem
            return message
        }
    }
}
