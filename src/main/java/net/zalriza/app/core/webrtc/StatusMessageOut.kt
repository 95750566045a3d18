/*
 * Builds the confirmation frame for a received message: the confirmFromClient command, the uid as
 * a string, and messageIdForConfirm, which is empty when null.
 */
package net.zalriza.app.core.webrtc

import org.json.JSONObject

class StatusMessageOut(val uid: Int, val messageId: String?) {


    fun getMessage(): String {
        val json = JSONObject()
        json.put("method", ChatManager.Command.confirmFromClient)
        json.put("toId", uid.toString())
        json.put("messageIdForConfirm", messageId ?: "")

        val jsonString = json.toString()
        val byteString = jsonString.toByteArray(Charsets.UTF_8)
        return byteString.toString(Charsets.UTF_8)
    }

}
