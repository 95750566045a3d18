/*
 * Shows a chat's messages in a RecyclerView as sent, received or system rows. getItemViewType maps
 * each message's type to a view type constant. onCreateViewHolder inflates the matching layout for
 * that type. onBindViewHolder recomputes the type, casts the holder back by the same mapping,
 * fills it, and then sets the row spacing. Count, types and contents are all read by position from
 * the collection on each call, so they follow its current state.
 */
package net.zalriza.app.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedRealmCollection

import java.util.Date

import net.zalriza.app.R
import net.zalriza.app.core.MessageType
import net.zalriza.app.models.Message
import net.zalriza.app.utils.EmojiParser

class ChatAdapter(
    var list: OrderedRealmCollection<Message>,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type ids are returned by getItemViewType and compared in both onCreateViewHolder
     * and onBindViewHolder, so they must stay distinct.
     */
    var VIEW_TYPE_OUTGOING = 0
        private set
    val VIEW_TYPE_INCOMING = 1
    val VIEW_TYPE_SYSTEM = 2

    /**
     * Any message type other than incoming or outgoing, known or not, is drawn as a system row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position]!!.type) {
            MessageType.typeIncoming -> VIEW_TYPE_INCOMING
            MessageType.typeOutgoing -> VIEW_TYPE_OUTGOING
            MessageType.typeSystem -> VIEW_TYPE_SYSTEM
            else -> VIEW_TYPE_SYSTEM
        }
    }

    /**
     * The holder class chosen here must match the cast in onBindViewHolder for the same view type.
     * Every type besides outgoing and incoming gets the system layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_OUTGOING) {
            return SentViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_sent, parent, false)
            )
        } else if (viewType == VIEW_TYPE_INCOMING) {
            return ReceivedViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_received, parent, false)
            )
        } else {
            return SystemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_system, parent, false)
            )
        }
    }

    /**
     * The view type is derived again from the message rather than read from the holder, so it must
     * agree with the type used when the holder was created, or the cast fails.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        when (viewType) {
            VIEW_TYPE_OUTGOING -> (holder as SentViewHolder).bind(list[position])
            VIEW_TYPE_INCOMING -> (holder as ReceivedViewHolder).bind(list[position])
            else -> (holder as SystemViewHolder).bind(list[position])
        }

        setPaddingForItemView(holder.itemView, position)


    }

    /**
     * The first row gets 10dp above and below it, and each later row gets only 10dp below. The
     * result is a 10dp gap between rows plus a 10dp margin at the top of the list.
     */
    private fun setPaddingForItemView(itemView: View, position: Int) {
        if (position == 0) {
            itemView.setPadding(0, convertDpToPx(10f), 0, convertDpToPx(10f))
        } else {
            itemView.setPadding(0, 0, 0, convertDpToPx(10f))
        }
    }

    // Конвертация значения из dp в px
    private fun convertDpToPx(dpValue: Float): Int {
        // Scales by screen density, so 10dp at density 2.0 gives 20px. toInt drops any fractional
        // pixel.
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            metrics
        ).toInt()
    }


    override fun getItemCount(): Int = list.size

    /**
     * Formats the Date's local hour and minute as zero-padded HH:mm, so 9:05 becomes "09:05".
     * Seconds are not shown.
     */
    private fun getTimeInString(date: Date): String {
        val hours = if (date.hours < 10) "0${date.hours}" else date.hours.toString()
        val minutes = if (date.minutes < 10) "0${date.minutes}" else date.minutes.toString()
        return "$hours:$minutes"
    }

    /**
     * Sent and received rows convert emoji keys in the text to Unicode through EmojiParser and
     * show the send time.
     */
    inner class SentViewHolder(itemVIew: View) : RecyclerView.ViewHolder(itemVIew) {
        fun bind(message: Message) {
            itemView.findViewById<TextView>(R.id.messageSent).text =
                EmojiParser.replaceKeyWithUnicode(message.text)


            itemView.findViewById<TextView>(R.id.messageSentTime).text =
                getTimeInString(message.sentDate)
        }
    }

    inner class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(message: Message) {
            itemView.findViewById<TextView>(R.id.messageReceived).text =
                EmojiParser.replaceKeyWithUnicode(message.text)

            itemView.findViewById<TextView>(R.id.messageReceivedTime).text =
                getTimeInString(message.sentDate)
        }
    }

    /**
     * System rows show the raw text, with no emoji conversion and no time.
     */
    inner class SystemViewHolder(itemVIew: View) : RecyclerView.ViewHolder(itemVIew) {
        fun bind(message: Message) {
            itemView.findViewById<TextView>(R.id.systemMessage).text = message.text
        }
    }
}
