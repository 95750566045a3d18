/*
 * Exercises the chat screen end to end against the test server and each lady's LadySocket. It
 * covers sending, receiving and confirming messages, starting and stopping the paid chat, the
 * no-coins case, and setting up the video stream. The helpers build on each other: openChat calls
 * openMain, which signs in and waits for the streams list, and startPaidChat sends a message and
 * then has the lady answer. rows binds each adapter position into a fresh view holder, so it reads
 * the list as data rather than as laid-out views. The unchecked casts of adapters and of the
 * server's fields are why the class suppresses that warning.
 */
package net.zalriza.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.adapters.listadapters.OnlineListAdapter
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.MessageType
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.webrtc.ServiceMessage
import net.zalriza.server.LadySocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

@Suppress("UNCHECKED_CAST")
class ChatTest : AppTest() {

    /** Signs in and opens the main screen, which connects the chat socket; waits for the streams list it asks for. */
    private fun openMain(email: String = "john@example.com", password: String = "secret1"): MainActivity {
        signIn(email, password)
        val main = start<MainActivity>(Intent(app, MainActivity::class.java))
        // Conversation 17 marked as streaming shows that the socket has connected and the list has
        // arrived.
        waitUntil("the streams list") { DataManager.getInstance().conversationWithoutAutocreate(17)?.hasStream == true }
        return main
    }

    /** A new process starts with no chat screen open. */
    /** The chat with Anna (17), opened as her chat notification opens it. */
    private fun openChat(email: String = "john@example.com", password: String = "secret1"): ChatActivity {
        openMain(email, password)
        // The userId extra selects the conversation, here lady 17's.
        return start(Intent(app, ChatActivity::class.java).putExtra("userId", 17))
    }

    /** The text of every row of the chat list, as the list binds it. */
    private fun rows(chat: Activity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.chatList)
        // Cast so that any view holder can be created and bound by position.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            // A row holds one of the sent, received or system text views. firstNotNullOf throws if
            // a row has none of them.
            listOf(R.id.messageSent, R.id.messageReceived, R.id.systemMessage).firstNotNullOf { row.findViewById<TextView>(it) }.text.toString()
        }
    }

    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.chatMessageEditText).setText(text)
        chat.findViewById<Button>(R.id.chatSendButton).performClick()
    }

    private fun shown(chat: Activity, id: Int) = chat.findViewById<View>(id).visibility == View.VISIBLE

    /** Waits, while the app runs, for a frame to reach the lady's socket; its arguments. */
    private fun heard(lady: LadySocket, method: String): List<String> {
        // Polls the frames the socket has received until one has a matching method field. await
        // then yields that frame for args.
        waitUntil(method) { lady.received.any { it.get("method").asString == method } }
        return LadySocket.args(lady.await(method))
    }

    /** John writes, Anna answers: the paid chat starts. */
    private fun startPaidChat(chat: Activity, lady: LadySocket) {
        send(chat, "Hello Anna")
        // The lady must have his message before she answers.
        lady.await("receivePrivateMessage")
        lady.say(1001, "Hi John")
        // Her answer to his message starts the paid chat, which appears as the START service row.
        waitUntil("the paid chat") { rows(chat).contains(ServiceMessage.START.message) }
    }

    @Test
    fun aMessageTypedInTheChatReachesTheLadyAndTheList() {
        val lady = server.lady(17)
        val main = openMain()
        val pager = main.findViewById<ViewPager>(R.id.container)
        // Searches the pager's children for the list whose adapter is the online one.
        val online = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.rv_lady_list) }
            .first { it.adapter is OnlineListAdapter }
        waitUntil("the online list") { rowTexts(online, R.id.tv_id).contains("id: 17") }
        val adapter = online.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binds a fresh holder at lady 17's row so her online icon can be tapped.
        val row = adapter.createViewHolder(online, 0).also { adapter.bindViewHolder(it, rowTexts(online, R.id.tv_id).indexOf("id: 17")) }
        row.itemView.findViewById<View>(R.id.iv_is_online).performClick()
        val chat = next<ChatActivity>(main)
        assertEquals("Anna", chat.supportActionBar!!.title)
        assertEquals(listOf(ServiceMessage.WELCOME.message), rows(chat))

        // Because nothing is sent for whitespace, the first frame checked next is the typed
        // message.
        send(chat, "   ") // an empty message is not sent
        send(chat, "Hello Anna")
        // the first message she gets is the typed one
        assertEquals(listOf("1001", "Hello Anna"), LadySocket.args(lady.await("receivePrivateMessage")).take(2))
        assertEquals(listOf(ServiceMessage.WELCOME.message, "Hello Anna"), rows(chat))
        // The field is cleared after a send.
        assertEquals("", chat.findViewById<EditText>(R.id.chatMessageEditText).text.toString())
    }

    @Test
    fun herMessageIsStoredShownReadAndConfirmed() {
        val lady = server.lady(17)
        val chat = openChat()
        NotificationsManager.cancelChatNotifications() // no heads-up on screen, as in a fresh process
        lady.say(1001, "Hello John")
        waitUntil("her message") { rows(chat).last() == "Hello John" }
        assertNull("no heads-up for the open chat", NotificationsManager.currentHeadsUpNotification)
        assertEquals(MessageType.typeIncoming, DataManager.getInstance().getConversationMessages(17).last().type)
        // The chat is open, so her message counts as read at once.
        assertEquals(0, DataManager.getInstance().getConversation(17)!!.unreadCount)
        // confirmed: the server keeps nothing for the next undelivered-messages reply
        val chatServer = server.javaClass.getDeclaredField("chat").apply { isAccessible = true }.get(server)
        val pending = chatServer.javaClass.getDeclaredField("pending").apply { isAccessible = true }.get(chatServer) as Map<Int, List<Any>>
        // The map is read inside synchronized(server.state). A missing or empty entry for 1001
        // counts as confirmed.
        waitUntil("the confirmation") { synchronized(server.state) { pending[1001].isNullOrEmpty() } }
    }

    @Test
    fun herAnswerStartsThePaidChatAndRefreshesTheBalance() {
        val lady = server.lady(17)
        val chat = openChat()
        startPaidChat(chat, lady)
        assertEquals(listOf(ServiceMessage.WELCOME.message, "Hello Anna", ServiceMessage.START.message), rows(chat).take(3))
        waitUntil("her answer") { rows(chat).last() == "Hi John" }
        assertTrue(shown(chat, R.id.chatStopButton))
        // The server's balance for man 1001 is now 97. The app's own profile catches up later, so
        // it is polled.
        assertEquals(97, server.state.men[1001]!!.coins)
        waitUntil("the balance") { DataManager.getInstance().getOwnProfile().coins == 97 }
    }

    @Test
    fun stoppingThePaidChatEndsItForBoth() {
        val lady = server.lady(17)
        val chat = openChat()
        startPaidChat(chat, lady)
        assertTrue(shown(chat, R.id.chatStopButton))
        chat.findViewById<Button>(R.id.chatStopButton).performClick()
        // The stop reaches her as paidChatStopped, with her id first and then his.
        assertEquals(listOf("17", "1001"), LadySocket.args(lady.await("paidChatStopped")))
        waitUntil("the stop") { rows(chat).last() == ServiceMessage.STOP.message }
        assertFalse(shown(chat, R.id.chatStopButton))
    }

    @Test
    fun withoutCoinsHerAnswerBringsTheNoCoinsPrompt() {
        val lady = server.lady(17)
        val chat = openChat("mike@example.com", "secret2")
        send(chat, "Hello Anna")
        lady.await("receivePrivateMessage")
        lady.say(1002, "Hi Mike")
        waitUntil("the no-coins prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(ServiceMessage.NO_COINS_ERROR.message, dialog.findViewById<TextView>(R.id.prompt_description).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.purchase_coins_button).visibility)
        // Walks the dialog's context chain to its first Activity, which must be the chat screen.
        assertEquals(chat, generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity })
        assertEquals(0, server.state.men[1002]!!.coins)
        // Without a paid chat her answer is never shown.
        assertFalse(rows(chat).contains("Hi Mike"))
    }

    @Test
    fun herStreamPlaysAndTheOwnCameraIsPublished() {
        val lady = server.lady(17)
        val chat = openChat()
        assertTrue(shown(chat, R.id.chatVideoButton)) // she streams
        chat.findViewById<Button>(R.id.chatVideoButton).performClick()
        // Once the app's request reaches her, she answers with an SDP offer that only sends video.
        lady.await("initPeerConnectionPublish")
        lady.send("offer", 1001, """{"sdp":"v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n","type":"offer"}""")
        // The app answers the offer and then subscribes to her stream.
        heard(lady, "answer")
        heard(lady, "startSubscribeStreamClient")
        assertTrue(shown(chat, R.id.chatVideoIn))

        chat.findViewById<Button>(R.id.chatCameraButton).performClick()
        // Turning the camera on sets camOn for man 1001 on the server.
        waitUntil("the camera status") { server.state.men[1001]!!.camOn }
        assertTrue(shown(chat, R.id.chatVideoOut) && shown(chat, R.id.chatSwitchCameraButton))
        lady.send("initSubscribeStream", 1001) // she watches him
        // When she subscribes, the app sends her an offer for its own camera.
        heard(lady, "offer")
    }
}
