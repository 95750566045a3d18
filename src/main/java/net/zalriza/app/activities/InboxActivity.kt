package net.zalriza.app.activities

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.RealmChangeListener
import io.realm.RealmResults
import net.zalriza.app.R
import net.zalriza.app.adapters.LettersAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.base.UploadAcitivity
import net.zalriza.app.models.Letter
import net.zalriza.app.models.RealmFemaleProfile
import net.zalriza.app.utils.FilePath

/**
 * The letters of one correspondence, with a compose row after them. The "id" extra is the lady's
 * id, which is also the correspondence id; "NAME" is her name for the toolbar (her profile's first
 * name when absent, as from a letter push). The result is RESULT_OK once a letter was sent.
 */
class InboxActivity : UploadAcitivity(), LettersAdapter.AttachmentsItemClickedDelegate {

    private lateinit var letters: RealmResults<Letter>
    private lateinit var adapter: LettersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)

        setSupportActionBar(findViewById<Toolbar>(R.id.inbox_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val id = intent.getIntExtra(IntentVar.ID, 0)
        val dataManager = DataManager.getInstance(this)
        letters = dataManager.getLetters(id)
        // Her profile must already be stored locally. A missing one throws here.
        val profile = dataManager.getProfile(id)!!
        adapter = LettersAdapter(profile, dataManager.getOwnProfile(), letters, this)
        // The NAME extra wins, so a letter push without it falls back to her profile's first name.
        val showTitle = { supportActionBar?.title = intent.getStringExtra(IntentVar.NAME) ?: profile.firstName }
        showTitle()
        // Her profile may arrive after the letters: the title and the letter rows are redrawn.
        profile.addChangeListener<RealmFemaleProfile> { _, _ ->
            showTitle()
            // Only the letter rows change. The compose row, at index letters.size, is left as it
            // is.
            adapter.notifyItemRangeChanged(0, letters.size)
        }
        adapter.attachmentsItemClickedDelegate = this
        // One row more than there are letters, so the compose row follows them.
        adapter.increaseItemsCount()
        letters.addChangeListener(RealmChangeListener {
            // The count is reset to the letters and then raised by one again, so the compose row
            // survives every change. For example, 3 letters give 4 rows.
            adapter.updateItemsCount()
            adapter.increaseItemsCount()
        })

        val list = findViewById<RecyclerView>(R.id.lettersRecyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun itemClicked() {
        showPhotoDialog()
    }

    /**
     * The picked photo fills the compose row's attachment slot and is uploaded; its server id is
     * what the letter is sent with.
     */
    override fun onImportFile(uri: Uri) {
        // A Uri that cannot be turned into a file is dropped without a message.
        val file = createFileFromUri(uri) ?: return
        // Judged by the file's extension alone. For example, "a.JPEG" passes and "a.gif" is
        // refused.
        if (!FilePath.isFilePngOrJPG(file)) {
            NotificationsManager.showToast("This file format is not supported.\nOnly PNG and JPG formats are allowed", this)
            return
        }
        adapter.uploadPhoto(file, adapter.setImageUri(uri))
    }
}
