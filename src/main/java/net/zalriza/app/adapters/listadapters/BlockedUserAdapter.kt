/*
 * Shows blocked users with the base list rows but hides the online and video icons. Each row
 * offers an unblock action from a bottom sheet. Pressing a row's actions button opens the sheet
 * and records that row's position. When the sheet reports the chosen tag through performAction,
 * DataManager unblocks the user at the recorded position.
 */
package net.zalriza.app.adapters.listadapters

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import io.realm.OrderedRealmCollection

import net.zalriza.app.R
import net.zalriza.app.core.BottomSheetAction
import net.zalriza.app.core.BottomSheetDelegate
import net.zalriza.app.core.BottomSheetSpec
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DialogManager
import net.zalriza.app.extensions.setVisible
import net.zalriza.app.models.RealmBriefUser

/**
 * users is the same collection the base adapter binds, so actionPosition indexes the same rows.
 */
class BlockedUserAdapter(
    val context: Context,
    private var users: OrderedRealmCollection<RealmBriefUser>
) : BaseListAdapter(context, users, R.layout.li_lady_online_fav), BottomSheetDelegate {

    enum class Actions(override val title: String) : BottomSheetAction {
        UNBLOCK("Unblock user");

        /**
         * Tags are the enum constant names, so UNBLOCK's tag is "UNBLOCK", which is the string
         * performAction compares against.
         */
        override val tag: String get() = toString()
    }

    /**
     * Only one pending row is kept, and opening another row's sheet overwrites it.
     */
    private var actionPosition: Int = 0

    override fun onBindViewHolder(holderBase: BaseListAdapter.BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)

        holderBase.itemView.findViewById<ImageView>(R.id.iv_has_video)?.setVisible(false)
        holderBase.itemView.findViewById<ImageView>(R.id.iv_is_online)?.setVisible(false)

        // The position is read from adapterPosition at click time, so it reflects moves since
        // binding. It is stored before any action can be chosen from the sheet.
        holderBase.itemView.findViewById<TextView>(R.id.actions_button).setOnClickListener {
            createBottomSheet()
            actionPosition = holderBase.adapterPosition
        }
    }

    fun createBottomSheet() {
        val actions = arrayOf<BottomSheetAction>(BlockedUserAdapter.Actions.UNBLOCK)
        DialogManager.shared.showModalBottomSheet(context, BottomSheetSpec(this, actions))
    }

    override fun performAction(action: String) {
        if (action == Actions.UNBLOCK.tag) {
            onUnblockAction()
        }
    }

    /**
     * Unblocks through DataManager by the id at the recorded position. This does not remove the
     * row from this adapter's collection.
     */
    fun onUnblockAction() {
        DataManager.getInstance(context).unblockUser(users[actionPosition].id)
    }
}
