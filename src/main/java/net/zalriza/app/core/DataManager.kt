/*
 * Keeps a local Realm cache of letters, conversations, profiles and the user's own profile, and
 * keeps it in step with ServerAPI. Most getters build a Realm query, start a server request and
 * return the RealmResults at once. When the reply arrives it is written into Realm with
 * copyToRealmOrUpdate, and the returned results then reflect it. Local-only flags (blocked,
 * favorite, contact) are looked up before each upsert and copied onto the incoming objects. Many
 * conversation mutators check isInTransaction, so they can run inside a transaction opened by
 * beginUnsafeEditing or startOwnProfileEditing, or open their own. Own-profile edits follow a
 * fixed order: startOwnProfileEditing opens a transaction, then saveOwnProfile commits it and
 * posts to the server, and on failure cancelOwnProfileEditing restores the backup.
 */
package net.zalriza.app.core

import android.app.Activity
import android.content.Context
import android.util.Log
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.zalriza.app.core.network.APICallback
import net.zalriza.app.core.network.APIListCallback
import net.zalriza.app.core.network.ServerAPI
import net.zalriza.app.core.webrtc.ServiceMessage
import net.zalriza.app.models.ConversationInfo
import net.zalriza.app.models.Criteria
import net.zalriza.app.models.Letter
import net.zalriza.app.models.Message
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmConversation
import net.zalriza.app.models.RealmCorrespondence
import net.zalriza.app.models.RealmFemaleProfile
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.utils.CountriesParser

/**
 * context is used only to show server errors, so with a null context most failures are dropped
 * silently. saveOwnProfile casts it to Activity, so there it must be an Activity.
 */
class DataManager constructor(private val context: Context?) {

    companion object {
        /**
         * Builds a new DataManager on every call and caches nothing. When called with no argument,
         * the instance has no context and shows no error notifications.
         */
        fun getInstance(context: Context? = null): DataManager {
            return DataManager(context)
        }
    }

    /**
     * Taken from RealmDatabase once, at construction. Every query and transaction in this class
     * runs on this Realm.
     */
    val database: Realm = RealmDatabase.getInstance().realm
    /**
     * Read once, at construction, and null if no own-profile row exists yet. Only getOwnProfile
     * replaces it, so a row stored later through another instance is not picked up here.
     */
    private var ownProfile: RealmOwnMaleProfile? = database.where(RealmOwnMaleProfile::class.java).findFirst()

    /**
     * Returns the cached letters for this correspondence, sorted by id in ascending order. The
     * server copies are merged in later. Letters the server no longer returns are not removed.
     */
    fun getLetters(id: Int): RealmResults<Letter> {
        val result = database.where(Letter::class.java)
            .equalTo("correspondendId", id).findAll().sort("id")

        ServerAPI.shared.getLetters(id, object : APIListCallback<Letter> {
            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: List<Letter>?) {
                // The server letters do not carry the correspondence id, so it is stamped on each
                // one. Without it, the stored letters would not match the correspondendId query
                // above.
                data?.let { letters ->
                    letters.forEach { it.correspondendId = id }

                    database.executeTransaction {
                        database.copyToRealmOrUpdate(letters)
                    }
                }
            }
        })

        return result
    }

    fun addLetter(letter: Letter) {
        database.executeTransaction {
            database.copyToRealmOrUpdate(letter)
        }
    }

    /**
     * Free letters are fetched, but the reply is discarded: nothing is stored and the balance is
     * not refreshed.
     */
    fun readLetter(id: Long, correspondendId: Int, isFreeLetter: Boolean = false) {
        ServerAPI.shared.readLetter(id, object : APICallback<Letter> {

            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: Letter?) {
                data?.let {
                    if(!isFreeLetter){
                        data.correspondendId = correspondendId

                        database.executeTransaction {
                            database.copyToRealmOrUpdate(data)
                        }

                        // Reading a paid letter changes the coin count, so the balance is fetched
                        // again. This uses a context-less instance, so its errors are not shown.
                        getInstance().updateBalance()
                    }
                }
            }
        })
    }

    /**
     * Fire-and-forget: a failure is only logged, and a success changes nothing locally.
     */
    fun setCamStatus(value: Boolean) {
        ServerAPI.shared.setCamStatus(value, object: APICallback<Any> {

            override fun onFailure(code: Int, text: String?) {
                Log.d("Result", "Status: $text")
            }

            override fun onSuccess(data: Any?) {
            }
        })
    }

    fun sendInvite(userId: Int, text: String) {
        ServerAPI.shared.sendInvite(userId, text, object : APICallback<Any> {

            override fun onFailure(code: Int, text: String?) {
                Log.d("Result", "error send invite")
            }

            override fun onSuccess(data: Any?) {
            }
        })
    }

    /**
     * Only logs the outcome and stores nothing. firebaseToken may be null and is passed to the
     * server as it is.
     */
    fun reportStatus(type: ServerAPI.UserStatusEnum, firebaseToken: String?) {
        ServerAPI.shared.reportStatus(type, firebaseToken, object : APICallback<Any> {

            override fun onFailure(code: Int, text: String?) {
                Log.d("Result", code.toString())
            }

            override fun onSuccess(data: Any?) {
                Log.d("Result", "Firebase Token: $firebaseToken")
            }
        })
    }

    /**
     * Reads only the cache and makes no server call. Results are unsorted and are filtered by the
     * message's userId.
     */
    fun getConversationMessages(ladyId: Int): RealmResults<Message> {
        return database
            .where(Message::class.java)
            .equalTo("userId", ladyId)
            .findAll()
    }

    /**
     * Never returns null for a userId it can create. A missing conversation is created together
     * with its info row, so every conversationX(userId) method below has that side effect.
     */
    fun getConversation(userId: Int) : RealmConversation? {
        var conversation = database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()

        if(conversation == null){
            conversation = createConversationIfNeeded(userId)
        }

        return conversation
    }

    /**
     * Same lookup as getConversation, but never creates a row. Used when a lookup must not add a
     * conversation.
     */
    fun conversationWithoutAutocreate(userId: Int) : RealmConversation? {
        return database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
    }

    fun getConversations(): RealmResults<RealmConversation> {
        return database.where(RealmConversation::class.java).findAll()
    }

    /**
     * Active means any conversation whose statusName differs from Status.none;
     * clearConversationsStatus resets every conversation to Status.none.
     */
    fun getActiveConversations(): RealmResults<RealmConversation> {
        return database.where(RealmConversation::class.java)
            .notEqualTo("statusName", Status.none.name)
            .findAll()
    }

    /**
     * Always opens its own transaction, and Realm's executeTransaction throws if one is already
     * open, so callers must not be inside one. A null conversation gets no welcome message and is
     * not marked read.
     */
    fun prepareConversationForStart(conversation: RealmConversation?) {

        database.executeTransaction {
            if(conversation?.messages?.size == 0){
                val message = Message(conversation.userId, ServiceMessage.WELCOME.message, Date())

                // Computed inside the same transaction that adds the message. With no messages
                // stored, the id is 1; with a highest id of 41, it is 42.
                val messageId = getIdForMessage()

                message.type = MessageType.typeSystem
                message.id = messageId

                conversation.add(message)
            }

            conversation?.markAsRead()
        }
    }

    /**
     * Unlike the methods that use getConversation, this does not create a missing conversation. An
     * already approved conversation is left untouched.
     */
    fun approveConversation(userId: Int) {
        val conversation = database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()


        if(conversation != null && !conversation.isApproved){

            if(database.isInTransaction){
                conversation.isApproved = true
            }else{
                database.executeTransaction {
                    conversation.isApproved = true
                }
            }
        }
    }

    fun conversationMarkAsRead(conversation: RealmConversation?) {
        database.executeTransaction {
            conversation?.markAsRead()
        }
    }

    /**
     * getConversation may insert a conversation first. createConversationIfNeeded also checks
     * isInTransaction, so that works both inside and outside an open transaction.
     */
    fun conversationStart(userId: Int) {
        val conversation = getConversation(userId)

        if(database.isInTransaction){

            conversation?.start()
        }else{

            database.executeTransaction {
                conversation?.start()
            }
        }
    }

    /**
     * Only a conversation whose hasStream flag is set gets stopVideo. Otherwise nothing is
     * written.
     */
    fun conversationStopVideo(userId: Int) {
        val conversation = getConversation(userId)

        if(conversation?.hasStream == true){
            if(database.isInTransaction){
                conversation.stopVideo()
            }else{
                database.executeTransaction { conversation.stopVideo() }
            }
        }
    }

    fun conversationTerminate(userId: Int) {
        val conversation = getConversation(userId)

        if(database.isInTransaction){
            conversation?.terminate()
        }else{
            database.executeTransaction {
                conversation?.terminate()
            }
        }
    }

    /**
     * The conversation is chosen by message.userId and is created if missing. The message's own id
     * must already be set, for example from getIdForMessage.
     */
    fun conversationAddMessage(message: Message) {
        val conversation = getConversation(message.userId)

        if (!database.isInTransaction){
            database.executeTransaction {
                conversation?.add(message)
            }
        }else{
            conversation?.add(message)
        }
    }

    fun conversationAddStream(userId: Int) {
        val conversation = getConversation(userId)

        if(database.isInTransaction){
            conversation?.hasStream = true
        }else{
            database.executeTransaction {
                conversation?.hasStream = true
            }
        }
    }

    fun conversationRemoveStream(userId: Int) {
        val conversation = getConversation(userId)

        if(conversation?.hasStream == true){
            if(database.isInTransaction){
                conversation.hasStream = false
            }else{
                database.executeTransaction {
                    conversation.hasStream = false
                }
            }
        }
    }

    /**
     * Unlike the other conversation mutators, this always opens its own transaction, so it cannot
     * be called while one is open.
     */
    fun conversationStartVideo(userId: Int) {
        val conversation = getConversation(userId)

        database.executeTransaction { conversation?.startVideo() }
    }

    /**
     * Resets every stored conversation to Status.none and clears both stream flags. Afterwards
     * getActiveConversations is empty.
     */
    fun clearConversationsStatus() {
        val list = database.where(RealmConversation::class.java).findAll()

        if(database.isInTransaction){
            list.forEach { conversation ->
                conversation.status = Status.none
                conversation.hasStream = false
                conversation.ownStream = false
            }
        }else{
            database.executeTransaction {
                list.forEach { conversation ->
                    conversation.status = Status.none
                    conversation.hasStream = false
                    conversation.ownStream = false
                }
            }
        }
    }

    /**
     * Deletes every cached object of these eight model classes in one transaction. The ownProfile
     * field still holds the object it read before.
     */
    fun deleteAllDataFromRealm() {
        database.executeTransaction {
            it.where(RealmOwnMaleProfile::class.java).findAll().deleteAllFromRealm()
            it.where(RealmFemaleProfile::class.java).findAll().deleteAllFromRealm()
            it.where(Letter::class.java).findAll().deleteAllFromRealm()
            it.where(Message::class.java).findAll().deleteAllFromRealm()
            it.where(RealmBriefUser::class.java).findAll().deleteAllFromRealm()
            it.where(ConversationInfo::class.java).findAll().deleteAllFromRealm()
            it.where(RealmConversation::class.java).findAll().deleteAllFromRealm()
            it.where(RealmCorrespondence::class.java).findAll().deleteAllFromRealm()
        }
    }

    /**
     * Returns the highest stored message id plus 1, or 1 when there are no messages. Nothing is
     * reserved, so two calls before an insert return the same id.
     */
    fun getIdForMessage(): Long {
        var messageId = 1L

        (database.where(Message::class.java).max("id"))?.let { max ->
            messageId += max.toLong()
        }

        return messageId
    }

    /**
     * Same scheme as getIdForMessage, applied to conversation ids. With conversations 1 to 4
     * stored, the next id is 5.
     */
    private fun getIdForConversation(): Int {
        var conversationId = 1

        (database.where(RealmConversation::class.java).max("id")).let { max ->
            if (max != null) {
                conversationId += max.toInt()
            }
        }

        return conversationId
    }

    fun createConversationIfNeeded(userId: Int) : RealmConversation? {
        val conversation = database.where(RealmConversation::class.java)
            .equalTo("userId", userId)
            .findFirst()

        if (conversation == null) {
            // Uses copyToRealm, not copyToRealmOrUpdate, so the id from getIdForConversation must
            // be unused; the max+1 rule ensures that.
            val newConversation = RealmConversation(getIdForConversation(), userId)

            if(database.isInTransaction){
                database.copyToRealm(newConversation)
            }else{
                database.executeTransaction {
                    database.copyToRealm(newConversation)
                }
            }
        }

        // Runs after the insert because createConversationInfo looks the conversation up by
        // userId. It also runs for a conversation made before its user was stored (by a stream or
        // a message), which then gets its info row once the user is there.
        createConversationInfo(userId)

        // newConversation stays an unmanaged object, and the managed copy from copyToRealm is not
        // kept. Querying again returns the managed row, or null if none was stored.
        return database.where(RealmConversation::class.java)
            .equalTo("userId", userId)
            .findFirst()
    }

    /**
     * Writes nothing unless both the conversation and a RealmBriefUser with that id exist. It runs
     * again for an existing conversation, and the upsert rewrites that row.
     */
    private fun createConversationInfo(userId: Int) {
        val conversation = database.where(RealmConversation::class.java)
            .equalTo("userId", userId)
            .findFirst()
        val user = database.where(RealmBriefUser::class.java)
            .equalTo("id", userId)
            .findFirst()

        if (conversation != null && user != null) {
            val conversationInfo = ConversationInfo(conversation.id, userId, user, conversation)

            if(database.isInTransaction){
                database.copyToRealmOrUpdate(conversationInfo)
            }else{
                database.executeTransaction {
                    database.copyToRealmOrUpdate(conversationInfo)
                }
            }
        }
    }

    /**
     * The local block is lifted only after the server confirms. Both the brief user and the full
     * female profile are updated; either may be missing.
     */
    fun unblockUser(id: Int) {
        ServerAPI.shared.manageBlackList(id, ServerAPI.ManageActions.Actions_REMOVE,
            object : APICallback<Any> {

                override fun onFailure(code: Int, text: String?) {
                    context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
                }

                override fun onSuccess(data: Any?) {
                    val user = database.where(RealmBriefUser::class.java)
                        .equalTo("id", id)
                        .findFirst()
                    val profile = database.where(RealmFemaleProfile::class.java)
                        .equalTo("id", id)
                        .findFirst()

                    database.executeTransaction {
                        user?.isBlocked = false
                        profile?.isBlocked = false
                    }
                }
            })
    }

    /**
     * Returns cached online, unblocked users, newest id first. It also asks the server for the
     * current online list.
     */
    val onlineProfiles: RealmResults<RealmBriefUser> get() {
        val result = database.where(RealmBriefUser::class.java)
            .equalTo("isOnline", true)
            .equalTo("isBlocked", false)
            .findAll()
            .sort("id", Sort.DESCENDING)

        ServerAPI.shared.getProfiles(Criteria(isOnline = true),
            object : APIListCallback<RealmBriefUser> {
                override fun onFailure(code: Int, text: String?) {
                    context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
                }

                override fun onSuccess(data: List<RealmBriefUser>?) {
                    data?.let { users ->
                        users.forEach {
                            // These checks read the cache before the upsert. Without them the
                            // server copies would overwrite local contact, block and favorite
                            // flags with the reply's values.
                            if (userIsContact(it.id)) {
                                it.isContact = true
                            }

                            if(userIsBlocked(it.id)){
                                it.isBlocked = true
                            }

                            if(userIsFavorite(it.id)){
                                it.isFavorite = true
                            }
                        }

                        database.executeTransaction {
                            // Every user in the list is first marked offline, then the reply is
                            // upserted. So users missing from the reply drop out. For example,
                            // with 5 and 7 cached and a reply of 7 and 9, user 5 goes offline, and
                            // 7 and 9 take the reply's isOnline value.
                            result.forEach {
                                it.isOnline = false
                            }
                            database.copyToRealmOrUpdate(users)
                        }
                    }
                }
            })

        return result
    }

    /**
     * Same pattern as onlineProfiles, but for favorites. Favorites missing from the server reply
     * lose isFavorite and leave the list.
     */
    val favoriteProfiles: RealmResults<RealmBriefUser> get() {
        val result = database.where(RealmBriefUser::class.java)
            .equalTo("isFavorite", true)
            .equalTo("isBlocked", false)
            .findAll()
            .sort("id", Sort.DESCENDING)

        ServerAPI.shared.getProfiles(Criteria(isFavorite = true),
            object : APIListCallback<RealmBriefUser> {
                override fun onFailure(code: Int, text: String?) {
                    context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
                }

                override fun onSuccess(data: List<RealmBriefUser>?) {
                    // Local flags are carried over as for the contacts, so the upsert keeps a
                    // local block.
                    data?.let { users ->
                        users.forEach {
                            initBriefUser(it)
                        }

                        database.executeTransaction {
                            result.forEach {
                                it.isFavorite = false
                            }
                            database.copyToRealmOrUpdate(users)
                        }
                    }
                }
            })

        return result
    }

    /**
     * Builds its query from profile.isContact, conversation.isApproved and profile.isBlocked
     * through ConversationInfo's links, sorted by id. A contact appears here only once its
     * ConversationInfo row exists.
     */
    val conversationsInfo: RealmResults<ConversationInfo> get() {
        val result = database.where(ConversationInfo::class.java)
            .equalTo("profile.isContact", true)
            .equalTo("profile.isBlocked", false)
            .or()
            .equalTo("conversation.isApproved", true)
            .equalTo("profile.isBlocked", false)
            .findAll()
            .sort("id")

        ServerAPI.shared.getContacts(object : APIListCallback<RealmBriefUser> {
            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: List<RealmBriefUser>?) {
                data?.let { users ->
                    users.forEach{
                        initBriefUser(it)
                        // Every user in the contacts reply is a contact, whatever the local flags
                        // say. Users absent from the reply are not cleared.
                        it.isContact = true
                    }

                    database.executeTransaction {
                        database.copyToRealmOrUpdate(users)
                    }

                    // Runs after the upsert because createConversationInfo needs the stored brief
                    // user. Each call opens its own transactions, since none is open here.
                    users.forEach{
                        createConversationIfNeeded(it.id)
                    }
                }
            }
        })

        return result
    }

    /**
     * Only ever sets flags to true, never to false. Favorite and blocked also count when set on a
     * RealmFemaleProfile with the same id. It changes and returns the same object.
     */
    private fun initBriefUser(user: RealmBriefUser): RealmBriefUser {
        val id = user.id

        if(userIsFavorite(id)){
            user.isFavorite = true
        }

        if(userIsBlocked(id)){
            user.isBlocked = true
        }

        if(userIsContact(id)){
            user.isContact = true
        }

        return user
    }

    /**
     * Lists cached correspondences whose profile is not blocked, ordered by priority. The server
     * order is kept through that priority field.
     */
    val correspondense: RealmResults<RealmCorrespondence> get() {
        val result =  database.where(RealmCorrespondence::class.java)
            .equalTo("profile.isBlocked", false)
            .findAll()
            .sort("priority")

        ServerAPI.shared.getCorrespondence(object : APIListCallback<RealmCorrespondence> {

            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: List<RealmCorrespondence>?) {
                data?.let { offers ->
                    var priority = -1

                    // priority starts at -1 and is raised before use, so three offers get 0, 1 and
                    // 2. Sorting by priority then reproduces the reply's order.
                    offers.forEach {
                        priority += 1
                        it.priority = priority

                        it.profile?.let { initBriefUser(it) }
                    }

                    database.executeTransaction {
                        database.copyToRealmOrUpdate(offers)
                    }
                }
            }
        })

        return result
    }

    /**
     * Only marks ids as blocked; updateBlockedUsers never unblocks users left out of the server
     * list.
     */
    fun updateBlackList() {
        ServerAPI.shared.getBlockedUsers(object : APIListCallback<Int> {
            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: List<Int>?) {
                data?.let {
                    updateBlockedUsers(it)
                }
            }
        })
    }

    /**
     * A getter that writes. Any blocked female profile without a blocked brief user of the same id
     * is unblocked. For example, female profile 12 stays blocked only if brief user 12 is blocked
     * too. It opens its own transaction, so no transaction may already be open.
     */
    val blackList: RealmResults<RealmBriefUser> get() {
        val result = database.where(RealmBriefUser::class.java)
            .equalTo("isBlocked", true)
            .findAll()

        val profiles = database.where(RealmFemaleProfile::class.java)
            .equalTo("isBlocked", true)
            .findAll()

        database.executeTransaction {
            profiles.forEach { profile ->
                profile.isBlocked = result.any {
                    it.id == profile.id
                }
            }
        }

        return result
    }

    /**
     * Deletes the letters and the correspondence record in one transaction, so neither remains
     * without the other. Nothing is sent to the server.
     */
    fun deleteCorrespondense(id: Int) {
       database.executeTransaction {
            database.where(Letter::class.java)
                .equalTo("correspondendId", id)
                .findAll()?.deleteAllFromRealm()

            database.where(RealmCorrespondence::class.java)
                .equalTo("id", id)
                .findFirst()?.deleteFromRealm()
        }
    }

    /**
     * Marks the id blocked in both tables, locally only; missing rows are skipped.
     */
    fun blockCorrespondense(id: Int) {
        database.executeTransaction {
            database.where(RealmBriefUser::class.java)
                .equalTo("id", id)
                .findFirst()?.isBlocked = true

            database.where(RealmFemaleProfile::class.java)
                .equalTo("id", id)
                .findFirst()?.isBlocked = true
        }
    }

    /**
     * Creates an empty placeholder row when the profile is not cached, so callers always get a
     * managed object to observe. The server reply fills that row later through the upsert.
     */
    fun getProfile(id: Int): RealmFemaleProfile? {
        var result = database.where(RealmFemaleProfile::class.java)
            .equalTo("id", id)
            .findFirst()

        result ?: run {
            database.executeTransaction {
                result = database.createObject(RealmFemaleProfile::class.java, id)
            }
        }

        ServerAPI.shared.getProfile(id, object : APICallback<RealmFemaleProfile> {

            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: RealmFemaleProfile?) {
                data?.let { profile ->
                    if(userIsBlocked(profile.id)){
                        profile.isBlocked = true
                    }

                    if(userIsFavorite(profile.id)){
                        profile.isFavorite = true
                    }

                    database.executeTransaction {
                        database.copyToRealmOrUpdate(profile)
                    }
                }
            }
        })

        return result
    }

    fun blockFemaleProfile(profile: RealmFemaleProfile?) {
        database.executeTransaction { profile?.isBlocked = true }
    }

    fun unblockFemaleProfile(profile: RealmFemaleProfile?) {
        database.executeTransaction { profile?.isBlocked = false }
    }

    /**
     * Returns whatever brief user is cached now, possibly null. The server reply is copied into a
     * brief-user row later, with isBlocked forced to true. Failures are ignored without
     * notification.
     */
    fun getBlockedBriefProfile(id: Int): RealmBriefUser? {
        val result = database.where(RealmBriefUser::class.java)
            .equalTo("id", id)
            .findFirst()

        ServerAPI.shared.getProfile(id, object : APICallback<RealmFemaleProfile> {

            override fun onFailure(code: Int, text: String?) {
            }

            override fun onSuccess(data: RealmFemaleProfile?) {
                data?.let { femaleProfile ->
                    database.executeTransaction {
                        // updateBlockedUsers calls this only for ids it found no local brief user
                        // for, but one may be stored by the time the reply arrives; it is reused.
                        val profile = database.where(RealmBriefUser::class.java).equalTo("id", femaleProfile.id).findFirst()
                            ?: database.createObject(RealmBriefUser::class.java, femaleProfile.id)

                        profile.firstName = femaleProfile.firstName
                        profile.birthday = femaleProfile.birthday
                        profile.country = femaleProfile.country
                        profile.city = femaleProfile.city
                        profile.profilePhoto = femaleProfile.profilePhoto
                        profile.isChating = femaleProfile.isChating
                        profile.isOnline = femaleProfile.isOnline
                        profile.isStreaming = femaleProfile.isStreaming
                        profile.isBlocked = true
                        profile.isFavorite = femaleProfile.isFavorite
                    }
                }
            }
        })

        return result
    }

    /**
     * Like getProfile, this creates an empty row with the given id when none exists, but fetches
     * nothing from the server.
     */
    fun getLocalBriefUser(id: Int): RealmBriefUser? {
        var result = database.where(RealmBriefUser::class.java)
            .equalTo("id", id)
            .findFirst()

        result ?: database.executeTransaction {
            result = database.createObject(RealmBriefUser::class.java, id)
        }

        return result
    }

    /**
     * A null id does nothing. An unknown id still opens a transaction that changes nothing.
     */
    fun blockLocalBriefUser(id: Int?) {
        id ?: return

        val user = database.where(RealmBriefUser::class.java)
            .equalTo("id", id)
            .findFirst()

        database.executeTransaction { user?.isBlocked = true }
    }

    fun unblockLocalBriefUser(id: Int?) {
        id ?: return

        val user = database.where(RealmBriefUser::class.java)
            .equalTo("id", id)
            .findFirst()

        database.executeTransaction { user?.isBlocked = false }
    }

    fun userIsContact(id: Int): Boolean {
        return (database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()?.isContact == true)
    }

    /**
     * True if either the brief user or the full female profile is marked favorite. Ids with no
     * cached row count as false.
     */
    fun userIsFavorite(id: Int): Boolean {
        return (database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
            ?.isFavorite == true) ||
                database.where(RealmFemaleProfile::class.java).equalTo("id", id).findFirst()
                    ?.isFavorite == true
    }

    /**
     * True if either table marks the id as blocked. This OR is why blocking through
     * blockFemaleProfile alone is enough for initBriefUser to carry the block over.
     */
    fun userIsBlocked(id: Int): Boolean {
        return (database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
            ?.isBlocked == true) ||
                database.where(RealmFemaleProfile::class.java).equalTo("id", id).findFirst()
                    ?.isBlocked == true
    }

    fun getBriefUserProfilePhoto(userId: Int): Int?{
        return database.where(RealmBriefUser::class.java).equalTo("id", userId).findFirst()?.profilePhoto
    }

    /**
     * Creates the own-profile row with primary key 0 the first time it is needed. The non-null
     * assertion holds because the transaction above assigns ownProfile.
     */
    fun getOwnProfile(): RealmOwnMaleProfile {
        if (ownProfile == null) {
            database.executeTransaction {
                ownProfile = database.createObject(RealmOwnMaleProfile::class.java, 0)
            }
        }

        return ownProfile!!
    }

    /**
     * Normalizes the server profile before storing it: the birthday goes through getParsedDate,
     * the country is cleaned, and occupation or character set to Unknown become empty strings. The
     * result is then applied to the cached ownProfile, which is skipped if ownProfile is null.
     */
    fun updateOwnProfile() {
        ServerAPI.shared.getOwnProfile(object : APICallback<RealmOwnMaleProfile> {
            override fun onFailure(code: Int, text: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, it) }
            }

            override fun onSuccess(data: RealmOwnMaleProfile?) {
                data?.let { profile ->
                    profile.birthday = getParsedDate(profile.birthday)
                    profile.country = CountriesParser.getCountryWithoutFirstGaps(profile.country)

                    if(profile.occupation == "Unknown") profile.occupation = ""
                    if(profile.character == "Unknown") profile.character = ""

                    database.executeTransaction {
                        database.copyToRealmOrUpdate(profile)
                        ownProfile?.profile = profile
                    }
                }
            }
        })
    }

    /**
     * Null gives an empty string. A date with a slash is read as yyyy/MM/dd and rewritten with
     * dashes and no zero padding, for example 1985/03/07 becomes 1985-3-7. Calendar.MONTH counts
     * from 0, hence the +1. Any other text, such as 1985-03-07, is returned unchanged. A malformed
     * slash date throws from SimpleDateFormat.parse.
     */
    private fun getParsedDate(date: String?): String {
        return date?.let {
            if (it.isNotEmpty()) {
                if (it.indexOf("/") != -1) {
                    val format = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
                    val birthday = format.parse(it)
                    val calendar = Calendar.getInstance()
                    calendar.time = birthday
                    return "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.DAY_OF_MONTH)}"
                }
            }

            return it
        } ?: ""
    }

    // Leaves a transaction open; saveOwnProfile or cancelOwnProfileEditing commits it.
    fun startOwnProfileEditing(): RealmOwnMaleProfile {
        // Returns an unmanaged object that holds the current profile values through its profile
        // property. Callers can keep it as a backup or ignore it.
        val newProfile = RealmOwnMaleProfile()

        // Joins a transaction that is already open instead of starting a second one, which Realm
        // would refuse.
        if (database.isInTransaction) {
            newProfile.profile = ownProfile
        } else {
            database.beginTransaction()
            newProfile.profile = ownProfile
        }

        return newProfile
    }

    /**
     * Commits whatever the open transaction holds, not only profile changes, before posting
     * ownProfile to the server. Nothing is committed when no transaction is open.
     */
    fun saveOwnProfile(ownProfile: RealmOwnMaleProfile?, backupProfile: RealmOwnMaleProfile?) {
        if (database.isInTransaction) {
            database.commitTransaction()
        }

        ServerAPI.shared.editProfile(ownProfile, object : APICallback<Any> {
            override fun onFailure(code: Int, text: String?) {
                // A server failure rolls the local profile back to backupProfile. The local commit
                // above has already happened by then.
                cancelOwnProfileEditing(backupProfile)
                context?.let { NotificationsManager.showErrorNotification(code, text, it as Activity) }
            }

            override fun onSuccess(data: Any?) {}
        })
    }

    /**
     * backupProfile is the same managed object as ownProfile, not a copy. The balance is written
     * through the usual sequence: start editing, change coins, then save.
     */
    fun updateBalance() {
        val backupProfile = ownProfile

        ServerAPI.shared.getBalance(object : APICallback<Int> {
            override fun onSuccess(data: Int?) {
                if (data != null) {
                    startOwnProfileEditing()
                    ownProfile?.coins = data
                    saveOwnProfile(ownProfile, backupProfile)
                }
            }

            override fun onFailure(code: Int, text: String?) {
            }
        })
    }

    /**
     * Same write sequence as updateBalance, but it sets the coins to 0 without asking the server.
     */
    fun markUserHasNoCoins(){
        val backup = ownProfile

        startOwnProfileEditing()
        ownProfile?.coins = 0
        saveOwnProfile(ownProfile, backup)
    }

    /**
     * Commits the transaction left open by startOwnProfileEditing if there is one, otherwise opens
     * and commits its own.
     */
    fun cancelOwnProfileEditing(backupProfile: RealmOwnMaleProfile?) {
        if (database.isInTransaction) {
            ownProfile?.profile = backupProfile
            database.commitTransaction()
        } else {
            database.executeTransaction {
                ownProfile?.profile = backupProfile
            }
        }
    }

    /**
     * Opens a transaction the caller must close with commitUnsafeEditing. The isInTransaction
     * checks in the conversation methods let them run in between. Calling it twice without a
     * commit throws in Realm.
     */
    fun beginUnsafeEditing() {
        database.beginTransaction()
    }

    fun commitUnsafeEditing() {
        database.commitTransaction()
    }

    /**
     * Ids that match a cached brief user are marked blocked, each in its own transaction. The rest
     * are fetched one by one through getBlockedBriefProfile. For example, ids 3 and 8 with users 3
     * and 5 cached block 3 and fetch 8. Nothing is unblocked here.
     */
    private fun updateBlockedUsers(list: List<Int>) {
        val unknownIds = list.toMutableList()
        var realmUsers = database.where(RealmBriefUser::class.java).findAll()

        realmUsers.forEach { user ->
            list.forEach { it ->
                if (user.id == it) {
                    database.executeTransaction { user.isBlocked = true }
                    unknownIds.remove(it)
                }
            }
        }

        unknownIds.forEach{ id ->
            getBlockedBriefProfile(id)
        }
    }
}
