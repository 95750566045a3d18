/*
 * Decodes one incoming chat frame into a command, a peer uid and a JSON array of arguments. Its
 * accessors read those arguments as stream ids, chat messages, strings or ints. Construction
 * tolerates an unknown command or bad JSON. The accessors, however, throw when an argument has an
 * unexpected shape.
 */
package net.zalriza.app.core.webrtc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.zalriza.app.core.DataManager
import net.zalriza.app.core.MessageType
import net.zalriza.app.models.Message

import org.json.JSONArray
import org.json.JSONObject

class MessageIn(commandString: String, uidString: String, val data: String?) {
    var command: ChatManager.Command
    private var args: JSONArray? = null
    val uid: Int?

    init {
        // A name not in ChatManager.Command makes valueOf throw, and such frames get the unknown
        // command.
        command = try {
            ChatManager.Command.valueOf(commandString)
        } catch (e: Exception) {
            ChatManager.Command.unknown
        }
        // "null" and the empty string become null; any other non-numeric text makes toInt throw
        // NumberFormatException.
        uid = if (uidString != "null" && uidString != "") uidString.toInt() else null
        if (data != null) {
            // Data that is not a JSON array leaves args null. In that case getStreams and
            // getMessagesArgument return empty lists.
            this.args = try {JSONArray(data)} catch (e:Exception) {null}
        }
    }
    fun getStreams(): ArrayList<Int>{
        // The first argument must itself be an array of numeric strings. For example,
        // [["12","15"]] gives [12, 15].
        val streamsJSONArray: JSONArray? = args?.getJSONArray(0)
        val listdata = ArrayList<Int>()

        if (streamsJSONArray != null && streamsJSONArray.length() > 0){
            for (i in 0 until streamsJSONArray.length()) {
                val value = streamsJSONArray.get(i) as String
                listdata.add(value.toInt())
            }
        }
        return listdata

    }
    fun getMessagesArgument(): ArrayList<Message>{
        val listdata = ArrayList<Message>()
        // Messages get consecutive ids starting from the value returned by getIdForMessage. A
        // start of 5 with three messages gives 5, 6 and 7.
        var idForMessage = DataManager.getInstance().getIdForMessage()
        if (args != null) {
            for (i in 0 until args!!.length()) {
                val messageJSONObj = args!!.getJSONObject(i)
                val senderId = messageJSONObj.getInt("id")
                val messageText = messageJSONObj.getString("text")
                val messageSentDateString = messageJSONObj.getString("sentDate")
                val messageSentDate = convertStringToDate(messageSentDateString)
                val mess = Message(senderId, messageText, messageSentDate, idForMessage)
                mess.type = MessageType.typeIncoming
                listdata.add(mess)

                idForMessage++
            }
        }
        return listdata
    }
    private fun convertStringToDate(dateString: String): Date {
        // "HH" is the 24-hour field, so "2020-01-01 12:30:00" is half past noon.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateString)
    }
    fun getStringArgument(arg: Int): String {
        // The element must be a JSON string. When args is null, casting null to String throws.
        return args?.get(arg) as String
    }
    fun getIntArgument(arg: Int): Int {
        // Integer arguments arrive as strings; "7" gives 7.
        return (args?.get(arg) as String).toInt()
    }
}
