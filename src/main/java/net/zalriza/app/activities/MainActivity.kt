/*
 * Runs the app's main screen: a five-page swipeable list view (live chats, online, inbox,
 * favorites, search results), a navigation drawer showing the own profile, and a toolbar whose
 * title follows the page. onCreate calls initLists to take live Realm query results from
 * DataManager and build one list adapter per page. It then registers change listeners that redraw
 * those adapters and stop the page's refresh spinner. SectionsPagerAdapter wraps each adapter in a
 * PlaceholderFragment and records the fragment in a field so the listeners can reach it. A change
 * listener on the own profile redraws the drawer, starts the chat connection once and syncs the
 * push token. Results of launched screens come back through onActivityResult, keyed by the request
 * codes.
 */
package net.zalriza.app.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.RealmList
import io.realm.RealmResults

import net.zalriza.app.DatingApp
import net.zalriza.app.R
import net.zalriza.app.adapters.listadapters.BaseListAdapter
import net.zalriza.app.adapters.listadapters.FavoriteListAdapter
import net.zalriza.app.adapters.listadapters.InboxListAdapter
import net.zalriza.app.adapters.listadapters.LivechatListAdapter
import net.zalriza.app.adapters.listadapters.OnlineListAdapter
import net.zalriza.app.consts.IntentVar
import net.zalriza.app.core.AppManager
import net.zalriza.app.core.DataManager
import net.zalriza.app.core.DataStorage
import net.zalriza.app.core.NotificationsManager
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.APIListCallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ChatManager
import net.zalriza.app.core.webrtc.ServiceMessage
import net.zalriza.app.models.ConversationInfo
import net.zalriza.app.models.Criteria
import net.zalriza.app.models.PhotoType
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmConversation
import net.zalriza.app.models.RealmCorrespondence
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.services.FirebaseService
import net.zalriza.app.views.EmptyStateRecyclerView
import net.zalriza.app.views.EnhancedViewPager
import net.zalriza.app.views.SwipeDirection

/**
 * The activity is its own listener for tab taps, page changes and drawer items, and the chat
 * manager's delegate for errors; each of these callbacks is registered in onCreate or
 * initWebsocketConnectionIfNeeded.
 */
class MainActivity : AppCompatActivity(), TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, NavigationView.OnNavigationItemSelectedListener, ChatManager.ChatManagerDelegate {

    /**
     * Each started screen is tagged with one of these codes, and onActivityResult picks its
     * reaction by matching them.
     */
    private val REQUEST_SEARCH = 1
    private val REQUEST_PROFILE_CHANGED = 2
    private val REQUEST_SEND_LETTER = 3
    private val REQUEST_CHANGE_COINS = 4
    private val REQUEST_LOGOUT = 5

    private var isWebsocketInitialized = false

    /**
     * Live query results handed out by DataManager; they are assigned in initLists, which has to
     * run before onCreate adds listeners to them.
     */
    private lateinit var correspondences: RealmResults<RealmCorrespondence>
    private lateinit var usersOnline: RealmResults<RealmBriefUser>
    private lateinit var usersFavorite: RealmResults<RealmBriefUser>
    private lateinit var conversationsInfo: RealmResults<ConversationInfo>
    private lateinit var conversations: RealmResults<RealmConversation>

    /**
     * RealmList() builds unmanaged lists, filled with the profile of each correspondence or
     * conversation in the same order; the adapters hold these same list objects, so clearing and
     * refilling them in the listeners changes what the adapters show.
     */
    private lateinit var correspondencesProfiles: OrderedRealmCollection<RealmBriefUser>
    private lateinit var contactBriefUsers: OrderedRealmCollection<RealmBriefUser>
    private lateinit var onlineListAdapter: OnlineListAdapter
    private lateinit var favoriteAdapter: FavoriteListAdapter
    private lateinit var livechatAdapter: LivechatListAdapter
    private lateinit var inboxListAdapter: InboxListAdapter
    private lateinit var searchAdapter: BaseListAdapter

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var menu: Menu? = null
    private var profile: RealmOwnMaleProfile? = null

    private var notificationsIsOn = false
    private var chatManager: ChatManager? = null

    /**
     * Taken while the activity object is constructed, before onCreate runs.
     */
    private val appManager = AppManager.getInstance(this)

    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    private lateinit var drawerLayout: DrawerLayout

    private lateinit var tabLayout: TabLayout

    private lateinit var navigationView: NavigationView

    private lateinit var profilePhoto: ImageView

    private lateinit var sweetOrHotView: ImageView

    private lateinit var pageContainer: EnhancedViewPager

    /**
     * Filled by SectionsPagerAdapter.instantiateItem; until a page exists its field is null, which
     * is why the change listeners use ?. on them.
     */
    private var onlineFragment: PlaceholderFragment? = null
    private var favoriteFragment: PlaceholderFragment? = null
    private var livechatFragment: PlaceholderFragment? = null
    private var inboxFragment: PlaceholderFragment? = null
    private var searchFragment: PlaceholderFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)


        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The lists have to exist before initLists, which appends to them.
        correspondencesProfiles = RealmList()
        contactBriefUsers = RealmList()
        initLists()

        // Read from the launching intent, false if absent; it is passed on to settings and gates
        // turnOnPushNotificationsIfNeeded.
        notificationsIsOn = intent.getBooleanExtra(IntentVar.PUSH_NOTIFICATIONS, false)

        usersOnline.addChangeListener { _ ->
            onlineListAdapter.notifyDataSetChanged()
            onlineFragment?.disableRefreshing()
        }

        usersFavorite.addChangeListener { _ ->
            favoriteAdapter.notifyDataSetChanged()
            favoriteFragment?.disableRefreshing()
        }

        // Rebuilds the profile list in correspondence order so index i of both lists refers to the
        // same letter thread; the !! throws if a correspondence has no profile.
        correspondences.addChangeListener { _ ->
            correspondencesProfiles.clear()
            for (correspondence in correspondences) {
                correspondencesProfiles.add(correspondence.profile!!)
            }
            inboxListAdapter.notifyDataSetChanged()
            inboxFragment?.disableRefreshing()
        }

        // Sorts by order, highest first, e.g. orders 3, 7, 5 become 7, 5, 3; contactBriefUsers is
        // refilled in that same order so it stays parallel to the list given to livechatAdapter.
        conversationsInfo.addChangeListener { _ ->
            val conversationsInfo = conversationsInfo.sortedByDescending{it.order}
            contactBriefUsers.clear()
            for (conversationInfo in conversationsInfo) {
                contactBriefUsers.add(conversationInfo.profile!!)
            }
            livechatAdapter.updateList(conversationsInfo)
            livechatFragment?.disableRefreshing()
        }

        // A change to the stored conversations redraws the online, favorite and search lists, but
        // not inbox or live chats.
        conversations.addChangeListener { _ ->
            onlineListAdapter.notifyDataSetChanged()
            favoriteAdapter.notifyDataSetChanged()
            searchAdapter.notifyDataSetChanged()
        }

        navigationView = findViewById(R.id.nav_view)
        profilePhoto  = navigationView.getHeaderView(0).findViewById<RoundedImageView>(R.id.drawer_photo)
        sweetOrHotView = findViewById(R.id.sweet_or_hot)

        drawerLayout = findViewById(R.id.drawer_main)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        pageContainer = findViewById(R.id.container)
        // With five pages, a limit of 5 keeps every page alive once created, so the fragment
        // fields keep pointing at live pages.
        pageContainer.setOffscreenPageLimit(5)

        tabLayout = findViewById<TabLayout>(R.id.tabs)
        pageContainer.setAdapter(mSectionsPagerAdapter)

        navigationView.getHeaderView(0).setOnClickListener {
            startOwnProfileActivity()
        }

        pageContainer.addOnPageChangeListener(this)

        val container = findViewById<ViewPager>(R.id.container)
        // The ViewPagerOnTabSelectedListener moves the pager when a tab is tapped, while this
        // activity, added next, only updates the title; the pager-to-tab direction is handled in
        // onPageSelected.
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(this)

        // The screen opens on page 1, Online, which is also the page onBackPressed returns to.
        findViewById<EnhancedViewPager>(R.id.container).setCurrentItem(1)
        navigationView.setNavigationItemSelectedListener(this)

        // initOwnProfile has to come before initDrawer and the listener below, because both use
        // the profile field.
        initOwnProfile()
        checkFirebaseToken()

        initDrawer()
        // The listener is attached only if a profile was found here. The chat connection is
        // attempted only from this listener, so it starts after the stored profile object first
        // changes.
        profile?.addChangeListener { _, _ ->
            initDrawer()
            initWebsocketConnectionIfNeeded()
            checkFirebaseToken()
            turnOnPushNotificationsIfNeeded()
        }

        sweetOrHotView.setOnClickListener {
            firebaseAnalytics.logEvent("sweet_or_hot", null)
            startSweetOrHotActivity()
        }

    }

    /**
     * The flag is set only once initialize is actually called, so calls made before a profile id
     * (not 0) or chat manager is available keep retrying on later profile changes.
     */
    private fun initWebsocketConnectionIfNeeded() {
        if (isWebsocketInitialized) { return }
        val application = application as DatingApp
        val chatService = application.chatService
        val id = profile?.id
        // The manager comes from the application's chat service; if either is null nothing is set
        // and the flag stays false, so the next profile change tries again.
        chatManager = chatService?.chatManager
        chatManager?.let {
            it.chatManagerDelegate = this
            // Contact ids are passed on every attempt, including ones where initialize is not
            // called.
            setContactsForUndeliveredMessages(it)
            // initialize runs only while the manager has no own id yet (ownId of 0 or less) and
            // the profile has a known id other than 0.
            if (it.ownId <= 0 && id != null && id != 0) {
                application.chatService?.chatManager?.initialize(id)
                isWebsocketInitialized = true
            }
        }
    }

    /**
     * Collects the userId of each conversation in query order, not in the sorted order the live
     * chat list uses.
     */
    private fun setContactsForUndeliveredMessages(chatManager: ChatManager?) {
        val contacts = ArrayList<Int>()
        for (contact in conversationsInfo) {
            contacts.add(contact.userId)
        }
        chatManager?.contactIds = contacts
    }
    
    override fun onErrorReceived(message: ServiceMessage) {
        when (message) {
            // The reconnect window needs chatManager to be set; the !! throws if it is null. Every
            // other message except missing coins gets the generic error window.
            ServiceMessage.RECONNECT_ERROR -> NotificationsManager.showReconnectWindow(chatManager!!, this@MainActivity)
            ServiceMessage.NO_COINS_ERROR -> NotificationsManager.showNoCoinsWindow(message, this)
            else -> NotificationsManager.showErrorWindow(message, this@MainActivity)
        }
        // Every error, whatever window it shows, also unpublishes the stream.
        chatManager?.unpublishStream()
    }

    /**
     * Token sync runs only for a loaded profile (id not 0) with push notifications on; it compares
     * the two tokens DataStorage holds at the moment it runs.
     */
    private fun checkFirebaseToken() {
        profile?.let {
            if (it.id != 0) {
                if (it.pushNotifications) {
                    getFirebaseToken()
                    updateFirebaseTokenIfNeeded(DataStorage.refreshedFirebaseToken, DataStorage.firebaseToken)
                }
            }
        }
    }

    private fun getFirebaseToken() {
        FirebaseService().getNotificationToken()
    }

    /**
     * Equal tokens, including both null, do nothing, and if only one is null nothing happens
     * either. Otherwise the longer token wins, with ties going to the refreshed one. For example,
     * refreshed of length 12 and current of length 10 reports the refreshed token and stores it as
     * firebaseToken. Refreshed of length 10 and current of length 12 reports the current token and
     * stores it as the refreshed one. In both cases the two stored values end up equal.
     */
    private fun updateFirebaseTokenIfNeeded(refreshedFirebaseToken: String?, currentFirebaseToken: String?) {
        if (refreshedFirebaseToken == currentFirebaseToken) {
            return
        } else if (refreshedFirebaseToken != null && currentFirebaseToken != null) {
            if (refreshedFirebaseToken.length >= currentFirebaseToken.length) {
                if (refreshedFirebaseToken.isNotEmpty()) {
                    DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, refreshedFirebaseToken)
                    DataStorage.putFirebaseToken(refreshedFirebaseToken)
                }
            } else if (refreshedFirebaseToken.length < currentFirebaseToken.length) {
                if (currentFirebaseToken.isNotEmpty()) {
                    DataManager.getInstance().reportStatus(ServerAPI.UserStatusEnum.Status_PUSHID, currentFirebaseToken)
                    DataStorage.putRefreshedFirebaseToken(currentFirebaseToken)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The delegate is a single property, so the screen sets itself again each time it returns
        // to the foreground.
        chatManager?.chatManagerDelegate = this
    }

    /**
     * The results are this screen's own queries, so their listeners go with it; a recreated
     * screen adds its own in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        usersOnline.removeAllChangeListeners()
        usersFavorite.removeAllChangeListeners()
        correspondences.removeAllChangeListeners()
        conversationsInfo.removeAllChangeListeners()
        conversations.removeAllChangeListeners()
        profile?.removeAllChangeListeners()
    }

    /**
     * An id of 0 is treated as a profile not yet loaded, here and in the token and chat checks, so
     * the update and read are repeated once. A null profile skips the retry, since null == 0 is
     * false.
     */
    private fun initOwnProfile() {
        DataManager.getInstance(this@MainActivity).updateOwnProfile()
        profile = DataManager.getInstance().getOwnProfile()
        if (profile?.id == 0) {
            DataManager.getInstance(this@MainActivity).updateOwnProfile()
            profile = DataManager.getInstance().getOwnProfile()
        }
    }

    /**
     * Used after the coin purchase screen; any stored change reaches the drawer through the
     * profile change listener.
     */
    private fun updateOwnProfile() {
        DataManager.getInstance(this@MainActivity).updateOwnProfile()
    }

    fun initLists() {
        usersFavorite = DataManager.getInstance(this@MainActivity).favoriteProfiles
        conversationsInfo = DataManager.getInstance(this@MainActivity).conversationsInfo
        usersOnline = DataManager.getInstance(this@MainActivity).onlineProfiles
        correspondences = DataManager.getInstance(this@MainActivity).correspondense
        conversations = DataManager.getInstance().getConversations()

        // This local sorted copy shadows the field, so the live chat adapter starts with a
        // snapshot that the conversationsInfo listener replaces through updateList.
        val conversationsInfo = ArrayList<ConversationInfo>()
        conversationsInfo.addAll(this.conversationsInfo.sortedByDescending { it.order })
        // The profile lists start in step with what is already stored, as the change listeners
        // keep them later; a listener runs only once the stored data changes.
        conversationsInfo.forEach { contactBriefUsers.add(it.profile!!) }
        correspondences.forEach { correspondencesProfiles.add(it.profile!!) }

        onlineListAdapter = OnlineListAdapter(this@MainActivity, usersOnline)
        favoriteAdapter = FavoriteListAdapter(this@MainActivity, usersFavorite)
        livechatAdapter = LivechatListAdapter(this@MainActivity, conversationsInfo, contactBriefUsers)
        inboxListAdapter = InboxListAdapter(this@MainActivity, correspondences, correspondencesProfiles)
        // The search page starts with an empty list; searchProfiles fills it.
        searchAdapter = BaseListAdapter(this@MainActivity, RealmList(), R.layout.li_lady_online_fav)
    }

    /**
     * Kotlin templates print "null" for missing fields, so with no profile the header shows text
     * such as "null null". A photo index of 0 or more is loaded through Picasso, while a missing
     * or negative index shows the placeholder.
     */
    fun initDrawer() {
        val headerView = navigationView.getHeaderView(0)
        headerView.findViewById<TextView>(R.id.drawer_id).text = profile?.id.toString()
        headerView.findViewById<TextView>(R.id.drawer_mail).text = profile?.email
        headerView.findViewById<TextView>(R.id.drawer_name).text = "${profile?.firstName} ${profile?.lastName}"
        headerView.findViewById<TextView>(R.id.drawer_coins).text = "Coins: ${profile?.coins}"
        if ((profile?.profilePhoto ?: -1) >= 0)
            Picasso.get().load(PhotoType.manMedium.url(profile?.profilePhoto ?: -1))
                    .placeholder(R.drawable.ic_man_placeholder)
                    .into(headerView.findViewById<RoundedImageView>(R.id.drawer_photo))
        else
            headerView.findViewById<RoundedImageView>(R.id.drawer_photo).setImageResource(R.drawable.ic_man_placeholder)
    }


    /**
     * Reads the DataManager property matching a page number: 0 live chats, 1 online, 2 inbox, 3
     * favorites. Any refresh comes from what DataManager does when the property is read. Other
     * numbers, such as 4 for search, do nothing.
     */
    fun updateLists(fragmentId: Int) {
        when (fragmentId) {
            0 -> DataManager.getInstance(this@MainActivity).conversationsInfo
            1 -> DataManager.getInstance(this@MainActivity).onlineProfiles
            2 -> DataManager.getInstance(this@MainActivity).correspondense
            3 -> DataManager.getInstance(this@MainActivity).favoriteProfiles
        }
    }

    private fun logout() {
        DataStorage.clearPreferences()
        // The listener is removed before the stored data is deleted, so the profile listener does
        // not fire while the data is wiped.
        profile?.removeAllChangeListeners()
        DataManager.getInstance().deleteAllDataFromRealm()
        // The server result is ignored, and the login screen opens right away without waiting for
        // it.
        ServerAPI.shared.logout(object: APICallback<Any?>{
            override fun onSuccess(data: Any?) {
            }

            override fun onFailure(code: Int, message: String?) {
            }

        })
        startActivity(Intent(this@MainActivity, AuthActivity::class.java))
        finish()
        NotificationsManager.cancelChatNotifications()
        cancelAllNotification()
    }

    private fun cancelAllNotification() {
        val nMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancelAll()
    }


    /**
     * Back first closes the drawer, then returns to the Online page from any other page; on Online
     * it moves the task to the background instead of finishing the activity.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START)
        else if (pageContainer.getCurrentItem() != 1) {
            pageContainer.setCurrentItem(1)
            updateToolbarTitle(1)
        } else if (pageContainer.getCurrentItem() == 1)
            moveTaskToBack(true)
    }

    /**
     * The indices must match the page order in SectionsPagerAdapter.getItem; any other value shows
     * "Dating".
     */
    private fun updateToolbarTitle(position: Int) {
        findViewById<Toolbar>(R.id.toolbar).title = when (position) {
            0 ->"Live Chats"
            1 -> "Online"
            2 -> "Inbox"
            3 -> "Favorites"
            4 -> "Search results"
            else -> "Dating"
        }
    }

    private fun startPurchaseCoinsActivity() {
        startActivityForResult(Intent(this, PurchaseCoinsActivity::class.java), REQUEST_CHANGE_COINS)

    }

    private fun startSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        intent.putExtra(IntentVar.PUSH_NOTIFICATIONS, notificationsIsOn)
        startActivityForResult(intent, REQUEST_LOGOUT)
    }

    /**
     * Each when checks one id, so an unknown id does nothing; returning true marks the item as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.drawer_contact -> appManager.startContactUsActivity()
        }
        when (item.itemId) {
            R.id.drawer_about -> appManager.startAboutActivity()
        }
        when (item.itemId) {
            R.id.drawer_logout -> logout()
        }
        when (item.itemId) {
            R.id.drawer_settings -> startSettingsActivity()
        }
        when (item.itemId) {
            R.id.drawer_purchase_coins -> startPurchaseCoinsActivity()
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_search -> startSearchActivity()
        }
        when(item.itemId) {
            // The home button toggles the drawer, and the item is still passed to super
            // afterwards.
            android.R.id.home -> if (!drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.openDrawer(Gravity.START)
            else drawerLayout.closeDrawer(Gravity.START)
        }
        return super.onOptionsItemSelected(item)
    }


    fun startSearchActivity() {
        startActivityForResult(Intent(this, SearchActivity::class.java), REQUEST_SEARCH)
    }

    fun startSweetOrHotActivity() {
        val intent = Intent(this, SweetOrHotActivity::class.java)
        startActivityForResult(intent, REQUEST_PROFILE_CHANGED)
    }

    private fun turnOnPushNotificationsIfNeeded() {
        if (notificationsIsOn) updateFirebaseTokenIfNeeded(DataStorage.refreshedFirebaseToken, DataStorage.firebaseToken)
    }


    fun startOwnProfileActivity() {
        startActivity(Intent(this, OwnProfileActivity::class.java))
    }

    /**
     * Search only moves to page 4 and runs a query when the result is OK and criteria came back. A
     * profile change refreshes the online, inbox and favorite lists whatever the result code,
     * while logout needs RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            findViewById<EnhancedViewPager>(R.id.container).currentItem = 4
            updateToolbarTitle(4)
            val criteria = data?.getParcelableExtra<Criteria?>(IntentVar.CRITERIA)
            criteria?.let { searchProfiles(it) }
        }
        if (requestCode == REQUEST_PROFILE_CHANGED) {
            updateLists(1)
            updateLists(2)
            updateLists(3)
        }
        if (requestCode == REQUEST_SEND_LETTER) {
            updateLists(2)
        }
        if (requestCode == REQUEST_CHANGE_COINS) {
            updateOwnProfile()
        }

        if (requestCode == REQUEST_LOGOUT && resultCode == RESULT_OK) {
            logout()
        }
    }

    private fun searchProfiles(criteria: Criteria) {
        ServerAPI.shared.getProfiles(criteria, object : APIListCallback<RealmBriefUser> {
            override fun onSuccess(data: List<RealmBriefUser>?) {
                // The list is cleared before data is checked, so a null result leaves the page
                // empty; a failure only prints and keeps the previous results.
                searchAdapter.clearItems()
                data?.let {
                    val profiles = RealmList<RealmBriefUser>()
                    profiles.addAll(data)
                    searchAdapter.setItems(profiles)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                println("$code $message")
            }
        })
    }

    override fun onTabReselected(tab: TabLayout.Tab){

    }
    override fun onTabUnselected(tab: TabLayout.Tab){

    }
    override fun onMessageReceivedOrSent(userId: Int) {
    }
    override fun onStreamClosed(uid: Int) {
    }
    override fun onAllStreamsClosed() {
    }



    /**
     * Each page sets its allowed swipe direction: page 0 right only, page 3 left only, page 4
     * none, so search results are left through tabs or back. The first menu item is visible only
     * on pages 1 and 3.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.right)
                menu?.getItem(0)?.isVisible = false
            }
            1 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.all)
                menu?.getItem(0)?.isVisible = true

            }
            2 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.all)
                menu?.getItem(0)?.isVisible = false
                updateInboxListWhenScrolled()
            }
            3 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.left)
                menu?.getItem(0)?.isVisible = true
            }
            4 -> {
                pageContainer.setAllowedSwipeDirection(SwipeDirection.none)
                menu?.getItem(0)?.isVisible = false
            }
        }
        // Selecting the tab keeps the tab strip in step when the page changes by swiping.
        tabLayout.getTabAt(position)?.select()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // The position is read from the TabLayout rather than from the tab argument.
        val position = findViewById<TabLayout>(R.id.tabs).selectedTabPosition
        updateToolbarTitle(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }


    private fun updateInboxListWhenScrolled() {
        // Re-reads the inbox data 200 ms after the inbox page is selected.
        Handler().postDelayed({ updateLists(2) }, 200)
    }


    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position exists yet. Pages
     * 0 to 3 allow pull-to-refresh, and the search page does not.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm){

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> PlaceholderFragment.newInstance(livechatAdapter, 0, true)
                1 -> PlaceholderFragment.newInstance(onlineListAdapter, 1, true)
                2 -> PlaceholderFragment.newInstance(inboxListAdapter, 2, true)
                3 -> PlaceholderFragment.newInstance(favoriteAdapter, 3, true)
                4 -> PlaceholderFragment.newInstance(searchAdapter, 4, false)
                else -> PlaceholderFragment.newInstance(livechatAdapter, 0, true)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val createdFragment = super.instantiateItem(container, position)
            val placeholderFragment = createdFragment as PlaceholderFragment
            // A page restored after the screen was recreated has lost its fields, which live
            // outside its arguments; it takes them from a new page.
            if (placeholderFragment.adapter == null) {
                val page = getItem(position) as PlaceholderFragment
                placeholderFragment.adapter = page.adapter
                placeholderFragment.position = page.position
                placeholderFragment.allowSwipe = page.allowSwipe
                placeholderFragment.list?.adapter = page.adapter
                placeholderFragment.swipeToRefresh?.isEnabled = page.allowSwipe
            }
            // Records each page so the activity's change listeners can stop its spinner.
            when (position) {
                0 -> livechatFragment = placeholderFragment
                1 -> onlineFragment = placeholderFragment
                2 -> inboxFragment = placeholderFragment
                3 -> favoriteFragment = placeholderFragment
                4 -> searchFragment = placeholderFragment
            }
            return createdFragment
        }

        /**
         * Five pages; positions must agree with getItem, updateToolbarTitle, onPageSelected and
         * updateLists.
         */
        override fun getCount(): Int = 5

    }

    /**
     * One list page: a RecyclerView with an empty-state view inside a pull-to-refresh layout,
     * showing whatever adapter it was given.
     */
    class PlaceholderFragment : Fragment() {
        var adapter: BaseListAdapter? = null
        var swipeToRefresh: SwipeRefreshLayout? = null
        var list: EmptyStateRecyclerView? = null
        var allowSwipe: Boolean = false
        var position: Int = 0

        companion object {
            /**
             * The adapter is stored in a plain field rather than in the fragment arguments, so
             * instantiateItem hands it again to a page the system restored.
             */
            fun newInstance(adapter: BaseListAdapter, position: Int, allowSwipe: Boolean): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                fragment.adapter = adapter
                fragment.position = position
                fragment.allowSwipe = allowSwipe
                return fragment
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_main, container, false)
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = allowSwipe

            swipeToRefresh = rootView.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            list = rootView.findViewById<EmptyStateRecyclerView>(R.id.rv_lady_list)

            // A pull asks the activity to reload this page by its position, which matches the
            // updateLists numbering. The spinner stops after 3000 ms at the latest, or sooner when
            // the activity calls disableRefreshing.
            swipeToRefresh?.setOnRefreshListener {
                (activity as MainActivity).updateLists(position)
                Handler().postDelayed({ swipeToRefresh?.isRefreshing = false }, 3000)
            }
            list?.emptyView = rootView.findViewById<RelativeLayout>(R.id.emptyItemBackgroundView)
            list?.layoutManager = LinearLayoutManager(container?.context)

            return rootView
        }

        /**
         * The adapter is attached only once the view exists. Pages other than 0 start with a
         * spinner when their adapter's item count is not 0, which also covers a null adapter,
         * since null != 0. For example, an online page with 12 rows starts spinning, while an
         * empty favorites page does not.
         */
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            list?.adapter = adapter
            list?.setBackground()
            if (position != 0) if (adapter?.itemCount != 0) swipeToRefresh?.isRefreshing = true
        }

        /**
         * Called by the activity's change listeners once new data has arrived.
         */
        fun disableRefreshing() {
            swipeToRefresh?.isRefreshing = false
        }

    }





}
