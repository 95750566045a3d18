/*
 * Lists the user's blocked accounts from DataManager on a screen with a toolbar and an up button.
 * The list is an EmptyStateRecyclerView with a placeholder view for an empty list. After the
 * adapter is set, a change listener on the results refreshes both the placeholder state and the
 * rows.
 */
package net.zalriza.app.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.BlockedUserAdapter
import net.zalriza.app.core.DataManager
import net.zalriza.app.views.EmptyStateRecyclerView

class BlockedUsersActivity : AppCompatActivity() {
    var adapter: BlockedUserAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)
        setSupportActionBar(findViewById<Toolbar>(R.id.blockedUsersToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Blocked Users"
        initAdapter()
    }

    private fun initAdapter() {
        // updateBlackList is called on the instance obtained with this context before blackList is
        // read through the no-argument getInstance.
        DataManager.getInstance(this).updateBlackList()
        val results = DataManager.getInstance().blackList
        adapter = BlockedUserAdapter(this, results)
        findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).emptyView =
            findViewById(R.id.emptyItemBackgroundViewBlockedUsers)
        findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).layoutManager =LinearLayoutManager(this)
        findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).adapter = adapter
        // Every change to results re-checks the empty state and redraws all rows, since the
        // listener ignores what changed.
        results.addChangeListener { _, _ ->
            findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).setBackground()
            findViewById<EmptyStateRecyclerView>(R.id.blockedUsersRecyclerView).adapter?.notifyDataSetChanged()
        }
    }
    /**
     * Up finishes the screen, and every other item is also reported as handled, so none reach the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return true
    }
}
