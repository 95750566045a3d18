/*
 * Lists live-chat conversations on top of BaseListAdapter's profile collection, with
 * conversationsInfo read at the same row positions. Each row shows price, video and unread
 * indicators and opens ChatActivity on tap. The actions button stores the row in actionPosition
 * and opens a bottom sheet; the chosen action comes back through performAction. Block and delete
 * first call the server, and only on success change Realm data and refresh the list.
 */
package net.zalriza.app.adapters.listadapters

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import io.realm.OrderedRealmCollection
import kotlinx.android.synthetic.main.li_lady_livechat.view.*
import net.zalriza.app.R
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.consts.Tags
import net.zalriza.app.core.BottomSheetAction
import net.zalriza.app.core.BottomSheetDelegate
import net.zalriza.app.core.BottomSheetSpec
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DialogManager
import net.zalriza.app.core.Status
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.extensions.setGone
import net.zalriza.app.fragments.ReportDialog
import net.zalriza.app.models.ConversationInfo
import net.zalriza.app.models.RealmBriefUser

class LivechatListAdapter(
    private val context: Context,
    private var conversationsInfo: ArrayList<ConversationInfo>,
    profiles: OrderedRealmCollection<RealmBriefUser>
) : BaseListAdapter(context, profiles, R.layout.li_lady_livechat), BottomSheetDelegate {

    /**
     * Shared between the actions-button click and the later performAction callback. It must point
     * at the row the sheet was opened for.
     */
    private var actionPosition = 0

    fun updateList(conversationsInfo: List<ConversationInfo>) {
        this.conversationsInfo.clear()
        this.conversationsInfo.addAll(conversationsInfo)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)
        // Indicators are set only when conversation data exists. The code assumes it has an entry
        // for every bound position.
        if (conversationsInfo.isNotEmpty()) {
            val ivGift =
                holderBase.itemView.findViewById<ImageView>(R.id.iv_has_price)
            // The gift icon is hidden for status none. The video icon is hidden for every status
            // except video.
            ivGift?.setGone(
                conversationsInfo[position].conversation?.status === Status.none
            )
            val ivGetMedia =
                holderBase.itemView.findViewById<ImageView>(R.id.iv_has_video)
            ivGetMedia?.setGone(
                conversationsInfo[position].conversation?.status !== Status.video
            )
            // A null conversation counts as no unread messages, so the badge is hidden.
            if ((conversationsInfo[position].conversation?.unreadCount ?: 0) != 0) {
                holderBase.itemView.unread_count.setGone(false)
                holderBase.itemView.unread_count?.text =
                    conversationsInfo[position].conversation?.unreadCount.toString()
            } else {
                holderBase.itemView.unread_count.setGone(true)
                holderBase.itemView.unread_count?.text =
                    conversationsInfo[position].conversation?.unreadCount.toString()
            }
        }
        holderBase.itemView.actions_button.setOnClickListener {
            createBottomSheet()
            actionPosition = holderBase.adapterPosition
        }
        holderBase.itemView.setOnClickListener {
            // Uses the position captured at bind time, not the holder's current adapter position.
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(IntentVar.PROFILE, conversationsInfo[position].profile)
            context.startActivity(intent)
        }
    }

    fun createBottomSheet() {
        val actions =
            arrayOf<BottomSheetAction>(Actions.BLOCK, Actions.REPORT, Actions.DELETE)
        DialogManager.shared
            .showModalBottomSheet(context, BottomSheetSpec(this, actions))
    }

    internal fun deleteConversation(conversationInfo: ConversationInfo) {
        ChatManager.getInstance(context, null)
            .stopActiveChat(conversationInfo.userId)
        conversationInfo.conversation?.messages?.deleteAllFromRealm()
        conversationInfo.conversation?.deleteFromRealm()
        conversationInfo.profile?.isContact = false
        // Properties are read and changed before each delete, and children before parents. Once a
        // Realm object is deleted, accessing it throws.
        conversationInfo.deleteFromRealm()
    }

    /**
     * Callers must run this inside a Realm write, because it changes stored user data.
     */
    private fun blockUser(conversationInfo: ConversationInfo) {
        ChatManager.getInstance(context, null)
            .stopActiveChat(conversationInfo.userId)
        val instance = DataManager.getInstance(context)
        instance.blockLocalBriefUser(conversationInfo.profile?.id)
        instance.blockFemaleProfile(instance.getProfile(conversationInfo.userId))
    }

    /**
     * Matches the tag returned by the bottom sheet, which is the enum constant's name. Unknown
     * tags are ignored.
     */
    override fun performAction(action: String) {
        if (action == Actions.BLOCK.tag) {
            onBlockAction()
        } else if (action == Actions.REPORT.tag) {
            openReportDialog()
        } else if (action == Actions.DELETE.tag) {
            onDeleteAction()
        }
    }

    private fun openReportDialog() {
        val reportDialog = ReportDialog(
            "User ID: " + conversationsInfo[actionPosition].userId,
            conversationsInfo[actionPosition].userId
        )
        // Requires context to be an AppCompatActivity; any other Context makes this cast throw.
        reportDialog.show(
            (context as AppCompatActivity).supportFragmentManager,
            Tags.REPORT_DIALOG
        )
    }

    /**
     * The row is captured before the request, so the callback blocks that user even if
     * actionPosition changes meanwhile. On failure nothing changes locally.
     */
    fun onBlockAction() {
        val conversationInfo =
            conversationsInfo[actionPosition]
        ServerAPI.shared
            .manageBlackList(conversationInfo.userId, ServerAPI.ManageActions.Actions_ADD, object : APICallback<Any> {
                override fun onSuccess(data: Any?) {
                    blockUser(conversationInfo)
                    notifyDataSetChanged()
                }

                override fun onFailure(code: Int, message: String?) {}
            })
    }

    fun onDeleteAction() {
        val info = conversationsInfo[actionPosition]
        ServerAPI.shared.deleteContact(info.userId, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                // The deletes run between begin and commit of an unsafe edit. isValid skips the
                // deletes when another path has already removed the object.
                DataManager.getInstance().beginUnsafeEditing()
                if (info.isValid) {
                    deleteConversation(info)
                }
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {}
        })
    }

    enum class Actions(override val title: String) : BottomSheetAction {
        BLOCK("Block user"),
        REPORT("Report user"),
        DELETE("Delete from list");

        /**
         * The tag is the constant's name, for example "BLOCK", which is what performAction
         * compares against.
         */
        override val tag: String
            get() = this.toString()
    }
}
