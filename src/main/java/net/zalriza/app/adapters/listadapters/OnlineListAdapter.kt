/*
 * Shows each RealmBriefUser in the collection as a row built by BaseListAdapter, then adds a video
 * icon, chat and profile taps, and an actions button to every row. The actions button saves the
 * row position in actionPosition and opens a bottom sheet with this adapter as its delegate.
 * performAction then checks the chosen action's tag and either opens a report dialog or sends a
 * block request. Both steps read the user at actionPosition, so a row must be chosen before either
 * one runs. When the block request succeeds, any active chat with that user stops, the user is
 * marked blocked in local data, and every row is rebound.
 */
package net.zalriza.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.realm.OrderedRealmCollection
import net.zalriza.app.R
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.consts.Tags
import net.zalriza.app.core.BottomSheetAction
import net.zalriza.app.core.BottomSheetDelegate
import net.zalriza.app.core.BottomSheetSpec
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DialogManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.extensions.setGone
import net.zalriza.app.fragments.ReportDialog
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmConversation

class OnlineListAdapter(context: Context, users: OrderedRealmCollection<RealmBriefUser>) : BaseListAdapter(context, users, R.layout.li_lady_online_fav), BottomSheetDelegate {

    private val context: Context = context
    /**
     * Row position of the last actions tap. performAction and the report dialog read it; the
     * block request takes the user from it before it is sent.
     */
    private var actionPosition: Int = 0
    private var users: OrderedRealmCollection<RealmBriefUser> = users

    override fun onBindViewHolder(
        holderBase: BaseViewHolder,
        position: Int
    ) {
        super.onBindViewHolder(holderBase, position)

        // Each listener below keeps this bind-time position index.
        val user = users[position]
        // A null result, meaning no conversation for this user, leaves hasVideo false.
        val conversation: RealmConversation? =
            DataManager.getInstance().conversationWithoutAutocreate(user.id)
        val hasVideo = conversation?.hasStream ?: false

        // With no conversation or no stream, hasVideo is false and the call gets true.
        holderBase.itemView.findViewById<ImageView>(R.id.iv_has_video).setGone(!hasVideo)

        holderBase.itemView.findViewById<ImageView>(R.id.iv_is_online)
            .setOnClickListener { startChat(position) }

        holderBase.itemView.findViewById<TextView>(R.id.actions_button).setOnClickListener {
            // The position must be saved before the sheet opens, because performAction receives
            // only a tag and no row.
            actionPosition = position
            createBottomSheet()
        }

        holderBase.itemView.setOnClickListener {
            val intent = Intent(context, ProfileActivity::class.java)
            // Request code 2 is the value RequestCode.TAKE_PHOTO also uses, so result handling
            // cannot tell them apart by code.
            intent.putExtra(IntentVar.ID, user.id)
            intent.putExtra(IntentVar.FAVORITE, user.isFavorite)
            (context as Activity).startActivityForResult(intent, 2)
        }
    }

    /**
     * Looks up the row by index when tapped, not the user held by the bind, and sends that
     * RealmBriefUser object itself as the PROFILE extra.
     */
    fun startChat(position: Int) {
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra(IntentVar.PROFILE, users[position])
        context.startActivity(intent)
    }

    /**
     * toString is not overridden, so each tag is the constant's name, such as "BLOCK".
     * performAction compares against exactly these tags.
     */
    enum class Actions(override val title: String) : BottomSheetAction {
        BLOCK("Block user"),
        REPORT("Report user");

        override val tag: String
            get() = toString()

    }

    /**
     * Passes this adapter as the delegate, and its performAction handles the tags of these two
     * actions.
     */
    fun createBottomSheet() {
        val actions = arrayOf<BottomSheetAction>(Actions.BLOCK, Actions.REPORT)
        val spec = BottomSheetSpec(
            delegate = this,
            actions = actions
        )

        DialogManager.shared.showModalBottomSheet(context, spec)
    }

    /**
     * An unknown tag does nothing.
     */
    override fun performAction(action: String) {
        if (action == Actions.BLOCK.tag) {
            onBlockAction()
        } else if (action == Actions.REPORT.tag) {
            openReportDialog()
        }
    }

    private fun openReportDialog() {
        // For an id of 42, the dialog gets the text "User ID: 42" and the id 42.
        val dialog = ReportDialog("User ID: " + users[actionPosition].id, users[actionPosition].id)
        // Context must be an AppCompatActivity for its supportFragmentManager.
        dialog.show((context as AppCompatActivity).supportFragmentManager, Tags.REPORT_DIALOG)
    }

    fun onBlockAction() {
        // Read once before the async call, so the callback below uses this id.
        val userId = users[actionPosition].id
        ServerAPI.shared.manageBlackList(
            userId,
            ServerAPI.ManageActions.Actions_ADD,
            object : APICallback<Any> {
                override fun onSuccess(data: Any?) {
                    // The user taken before the request, whichever row's menu was opened since.
                    blockUser(userId)
                    // Rebinds every row once the local state has changed.
                    notifyDataSetChanged()
                }

                override fun onFailure(
                    code: Int,
                    message: String?
                ) {
                    // On failure the error is only logged, and no local data changes.
                    Log.d("Result", "Error: " + userId)
                }
            })
    }

    private fun blockUser(id: Int) {
        // Ends any active chat with this user, then marks the user blocked locally as a brief user
        // and as a profile.
        ChatManager.getInstance(context, null).stopActiveChat(id)
        val dataManager: DataManager = DataManager.getInstance(context)
        dataManager.blockLocalBriefUser(id)
        dataManager.blockFemaleProfile(dataManager.getProfile(id))
    }


}
