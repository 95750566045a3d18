/*
 * Serializes an outgoing chat command as JSON with method, toId as a string, and content. For
 * example, uid 5 with null data gives toId "5" and content "".
 */
package net.zalriza.app.core.webrtc

import org.json.JSONObject

class MessageOut(val command: ChatManager.Command, val uid: Int, val data: String?) {


    fun getMessage(): String {
        val json = JSONObject()
        json.put("method", command.name)
        json.put("toId", uid.toString())
        json.put("content", data ?: "")

        val jsonString = json.toString()
        val byteString = jsonString.toByteArray(Charsets.UTF_8)
        return byteString.toString(Charsets.UTF_8)
    }

}
