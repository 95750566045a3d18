/*
 * Lists favourite users from a Realm collection, marking each row with video and online indicators
 * and wiring three taps: the online icon opens a chat, the row opens the profile for a result, and
 * the actions button opens a bottom sheet. The sheet reports the chosen action back through
 * performAction, which routes block, report or delete by tag. All three handlers read the row from
 * actionPosition, so the actions button must set it before the sheet is shown. Block and delete
 * first call the server, change local data only in the success callback, and then redraw the whole
 * list.
 */
package net.zalriza.app.adapters.listadapters

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import io.realm.OrderedRealmCollection

import kotlinx.android.synthetic.main.li_lady_online_fav.view.*

import net.zalriza.app.R
import net.zalriza.app.activities.ChatActivity
import net.zalriza.app.activities.MainActivity
import net.zalriza.app.activities.ProfileActivity
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.consts.Tags
import net.zalriza.app.core.BottomSheetAction
import net.zalriza.app.core.BottomSheetDelegate
import net.zalriza.app.core.BottomSheetSpec
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DialogManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.extensions.setGone
import net.zalriza.app.fragments.ReportDialog
import net.zalriza.app.models.RealmBriefUser

class FavoriteListAdapter(val context: Context, private var users: OrderedRealmCollection<RealmBriefUser>) : BaseListAdapter(context, users, R.layout.li_lady_online_fav), BottomSheetDelegate {

    /**
     * title is the text shown in the sheet. tag is the enum name, for example "BLOCK", and
     * performAction matches on that name, so renaming a constant changes what it matches.
     */
    enum class Actions(override val title: String) : BottomSheetAction {
        BLOCK("Block user"),
        REPORT("Report user"),
        DELETE("Delete from list");

        override val tag: String
            get() = toString()
    }

    /**
     * Index into users of the row whose actions button was last tapped. It stays 0 until then.
     */
    private var actionPosition: Int = 0

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)
        val user = users[position]
        // Without autocreate, a user with no conversation gives null, which counts as no stream
        // and hides the video icon.
        val conversation = DataManager.getInstance().conversationWithoutAutocreate(user.id)
        val hasStream = conversation?.hasStream ?: false

        holderBase.itemView.iv_has_video.setGone(!hasStream)
        holderBase.itemView.iv_is_online.setGone(!user.isOnline)

        holderBase.itemView.iv_is_online.setOnClickListener {
            // Uses the position captured at bind time, while the actions button reads
            // adapterPosition at click time.
            startChat(position)
        }

        holderBase.itemView.actions_button.setOnClickListener {
            actionPosition = holderBase.adapterPosition
            createBottomSheet()
        }

        // Opening the profile needs context to be a MainActivity, and the result comes back to
        // that activity with request code 2.
        holderBase.itemView.setOnClickListener {
            val intent = Intent(this.context, ProfileActivity::class.java)
            intent.putExtra(IntentVar.ID, user.id)
            intent.putExtra(IntentVar.FAVORITE, user.isFavorite)
            (this.context as MainActivity).startActivityForResult(intent, 2)
        }
    }


    fun createBottomSheet() {
        val actions = arrayOf<BottomSheetAction>(Actions.BLOCK, Actions.REPORT, Actions.DELETE)
        DialogManager.shared.showModalBottomSheet(context, BottomSheetSpec(this, actions))
    }

    fun startChat(position: Int) {
        val intent = Intent(context, ChatActivity::class.java)
        intent.putExtra(IntentVar.PROFILE, users[position])
        context.startActivity(intent)
    }

    /**
     * Strings matching no tag are ignored.
     */
    override fun performAction(action: String) {
        when (action) {
            Actions.BLOCK.tag -> onBlockAction()
            Actions.REPORT.tag -> openReportDialog()
            Actions.DELETE.tag -> onDeleteAction()
        }
    }

    private fun openReportDialog() {
        // The report text and the reported id both come from the row at actionPosition.
        ReportDialog("User ID: ${users[actionPosition].id}", users[actionPosition].id)
                .show((context as AppCompatActivity).supportFragmentManager, Tags.REPORT_DIALOG)
    }

    fun onBlockAction() {
        // Taken before the request, so a menu opened on another row meanwhile does not change
        // which user gets blocked.
        val userId = users[actionPosition].id
        ServerAPI.shared.manageBlackList(userId, ServerAPI.ManageActions.Actions_ADD, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                // Local state changes only after the server accepts the block.
                blockUser(userId)
                notifyDataSetChanged()

            }

            override fun onFailure(code: Int, message: String?) {
                NotificationsManager.showErrorNotification(code, message, context as Activity)
            }
        })
    }

    private fun blockUser(userId: Int) {
        // Stops any active chat with the user before marking them blocked, both as a local brief
        // user and in the stored female profile.
        ChatManager.getInstance(context, null).stopActiveChat(userId)
        val dataManager = DataManager.getInstance(context)
        dataManager.blockLocalBriefUser(userId)
        dataManager.blockFemaleProfile(dataManager.getProfile(userId))
    }

    fun onDeleteAction() {
        // The row's user is taken before the request, as in onBlockAction.
        val user = users[actionPosition]
        ServerAPI.shared.manageFavorite(user.id, ServerAPI.ManageActions.Actions_REMOVE, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
                // The write to isFavorite on the Realm object sits between the DataManager's begin
                // and commit editing calls. If the request fails, the user is left unchanged and
                // nothing is shown.
                DataManager.getInstance().beginUnsafeEditing()
                user.isFavorite = false
                DataManager.getInstance().commitUnsafeEditing()
                notifyDataSetChanged()
            }

            override fun onFailure(code: Int, message: String?) {

            }
        })
    }

}
