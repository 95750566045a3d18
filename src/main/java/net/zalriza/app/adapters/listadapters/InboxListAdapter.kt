/*
 * Builds on BaseListAdapter's profile rows, adding each correspondence's unread and total counts,
 * a row tap that opens InboxActivity for a result, and an actions button that opens a bottom sheet
 * offering block, report and delete. The adapter is the sheet's delegate: performAction receives
 * the chosen tag and dispatches on it, and every action reads the correspondence at
 * actionPosition. Block and delete send a ServerAPI request; on success they update the local
 * store through DataManager and call notifyDataSetChanged, and on failure they show an error
 * notification.
 */
package net.zalriza.app.adapters.listadapters

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.realm.OrderedRealmCollection
import net.zalriza.app.R
import net.zalriza.app.activities.InboxActivity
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
import net.zalriza.app.fragments.ReportDialog
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmCorrespondence

/**
 * correspondences is indexed by the same positions as profiles, which BaseListAdapter binds;
 * counts, clicks and actions all read correspondences[position].
 */
class InboxListAdapter(private val activity: AppCompatActivity, private var correspondences: OrderedRealmCollection<RealmCorrespondence>,
                       profiles: OrderedRealmCollection<RealmBriefUser>): BaseListAdapter(activity, profiles, R.layout.li_lady_inbox),
        BottomSheetDelegate {

    /**
     * Row position whose action sheet was opened last; every action reads correspondences at this
     * index.
     */
    private var actionPosition: Int = 0
    /**
     * Request code given to startActivityForResult, so the hosting activity's onActivityResult can
     * tell results returned from InboxActivity.
     */
    private val REQUEST_SEND_LETTER = 3

    override fun onBindViewHolder(holderBase: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holderBase, position)

        // Rows past the end of correspondences (a correspondence just deleted or blocked, before
        // the profiles are rebuilt) show only the base binding and get no click handlers.
        if (position < correspondences.size) {
            holderBase.itemView.findViewById<TextView?>(R.id.first_value)?.text = correspondences[position].unread.toString()
            holderBase.itemView.findViewById<TextView?>(R.id.second_value)?.text = correspondences[position].total.toString()
            // adapterPosition is read when the button is tapped, not when the row is bound, so it
            // follows rows that have moved since binding.
            holderBase.itemView.findViewById<TextView>(R.id.actions_button).setOnClickListener {
                createBottomSheet()
                actionPosition = holderBase.adapterPosition
            }

            // The row tap passes the correspondence id and the profile's first name, which is null
            // when profile is null.
            holderBase.itemView.setOnClickListener{
                val allLettersIntent = Intent(activity, InboxActivity::class.java)
                allLettersIntent.putExtra(IntentVar.ID, correspondences[position].id)
                allLettersIntent.putExtra(IntentVar.NAME, correspondences[position].profile?.firstName)
                activity.startActivityForResult(allLettersIntent, REQUEST_SEND_LETTER)
            }
        }
    }

    /**
     * title is the text shown in the sheet; tag is the constant's name through toString, for
     * example "BLOCK", and performAction compares against it.
     */
    enum class Actions(override val title: String): BottomSheetAction {
        BLOCK("Block user"),
        REPORT("Report user"),
        DELETE("Delete user");

        override val tag: String
            get() = toString()

    }

    fun createBottomSheet() {
        val actions = arrayOf<BottomSheetAction>(
            Actions.BLOCK,
            Actions.REPORT,
            Actions.DELETE
        )

        DialogManager.shared.showModalBottomSheet(activity, BottomSheetSpec(this, actions))
    }

    /**
     * A tag that matches no action is ignored.
     */
    override fun performAction(action: String) {
        if (action == Actions.BLOCK.tag) {
            onBlockAction()
        }
        else if (action == Actions.REPORT.tag) {
            openReportDialog()
        }
        else if (action == Actions.DELETE.tag) {
            onDeleteAction()
        }
    }

    private fun openReportDialog() {
        // The dialog gets a label built from the correspondence id together with the id itself.
        ReportDialog("User ID: ${correspondences[actionPosition].id}",
                correspondences[actionPosition].id).show(activity.supportFragmentManager, Tags.REPORT_DIALOG)

    }

    fun onBlockAction() {
        // Captured before the request, as in onDeleteAction. Blocks by profile id, and !! throws
        // if profile is null.
        val correspondence = correspondences[actionPosition]
        val profileId = correspondence.profile!!.id
        // The server request names the correspondence id with the ADD action; the local store
        // changes only inside onSuccess.
        ServerAPI.shared
                .manageBlackList(correspondence.id,
                        ServerAPI.ManageActions.Actions_ADD, object: APICallback<Any>{
                    override fun onSuccess(data: Any?) {
                        DataManager.getInstance().blockCorrespondense(profileId)
                        // Redrawing makes each row read the collections again after DataManager
                        // has changed them.
                        notifyDataSetChanged()
                    }

                    override fun onFailure(code: Int, message: String?) {
                        NotificationsManager.showErrorNotification(code, message, activity)
                    }
                })
    }

    fun onDeleteAction() {
        // Captured before the request, so the callback deletes the same correspondence even if
        // actionPosition changes meanwhile.
        val correspondenceId = correspondences[actionPosition].id
        ServerAPI.shared
                .deleteLetters(correspondenceId, object: APICallback<Any> {
                    override fun onFailure(code: Int, message: String?) {
                        NotificationsManager.showErrorNotification(code, message, activity)
                    }

                    override fun onSuccess(data: Any?) {
                        DataManager.getInstance().deleteCorrespondense(correspondenceId)
                        notifyDataSetChanged()
                    }
                });
    }
}
