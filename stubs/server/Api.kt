// Part of the replacement server standing in for the app's real servers: the JSON API at /app/services/mobile.
package net.zalriza.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

/** The ResponseCode values shared with the client. */
object Code {
    const val SUCCESS = 2000
    const val INVALID_REQUEST = 2001
    const val INVALID_TOKEN = 2002
    const val INTERNAL_SERVER_ERROR = 2003
    const val CUSTOM_ERROR = 2004
    const val INSUFFICIENT_FUNDS = 2005
    const val OUTDATED_VERSION = 2006
    const val INTERNAL_ERROR = 2007
}

class ApiError(val code: Int, message: String) : Exception(message)

class Api(private val state: State, private val chat: Chat) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val insecure = setOf("login", "register", "resetPassword", "loginViaFacebook", "getCountries")
    /** Methods whose reply the client parses as a list or an Int, so a 2004 with an object would not parse. */
    private val notObject = setOf("getProfiles", "sweetOrHotContent", "sweetOrHotLike", "sweetOrHotFavorite",
        "getCorrespondence", "getLetters", "getCountries", "getPrices", "getProducts", "getContacts",
        "getBlockedProfileIDs", "getBalance", "sendLetter")
    private val ok = emptyMap<String, Any>()

    /** One JSON call: [version] is the raw value of the client's "Version:" header, if any. */
    fun handle(body: String, version: String?): String {
        var method = ""
        val reply: Map<String, Any?> = try {
            val req = JsonParser.parseString(body).asJsonObject
            method = req.str("method") ?: throw ApiError(Code.INVALID_REQUEST, "No method")
            if (version != null && older(version, state.minVersion)) throw ApiError(Code.OUTDATED_VERSION, "Please update the app")
            val params = req.get("params")?.takeUnless { it.isJsonNull }?.asJsonObject
            val data = synchronized(state) {
                if (method in insecure) open(method, params ?: JsonObject())
                else req.str("token").let { secure(method, params, auth(it), it!!) }
            }
            mapOf("code" to Code.SUCCESS, "data" to data, "description" to null)
        } catch (e: ApiError) {
            val custom = e.code == Code.CUSTOM_ERROR && method !in notObject
            val code = if (e.code == Code.CUSTOM_ERROR && !custom) Code.INVALID_REQUEST else e.code
            mapOf("code" to code, "data" to (if (custom) mapOf("description" to e.message) else null), "description" to e.message)
        } catch (e: RuntimeException) {
            val bad = e is IllegalStateException || e is ClassCastException || e is NumberFormatException || e is com.google.gson.JsonParseException
            mapOf("code" to if (bad) Code.INVALID_REQUEST else Code.INTERNAL_SERVER_ERROR, "data" to null, "description" to e.toString())
        }
        return gson.toJson(reply)
    }

    private fun auth(token: String?): Man {
        val t = state.tokens[token] ?: throw ApiError(Code.INVALID_TOKEN, "Invalid token")
        val man = state.men[t.manId]
        if (t.expires < System.currentTimeMillis() || man == null || man.disabled) {
            state.tokens.remove(token)
            throw ApiError(Code.INVALID_TOKEN, "Session expired")
        }
        return man
    }

    private fun issue(man: Man): Map<String, Any> {
        val token = UUID.randomUUID().toString()
        state.tokens[token] = Token(man.id, System.currentTimeMillis() + state.tokenLifetimeMs)
        return mapOf("token" to token, "expires" to state.tokens[token]!!.expires)
    }

    private fun open(m: String, p: JsonObject): Any = when (m) {
        "login" -> {
            val man = state.man(p.req("uid"))?.takeIf { it.password == p.req("password") } ?: fail("Wrong e-mail or password")
            if (man.disabled) fail("This account is disabled")
            issue(man)
        }
        "register" -> {
            val email = p.req("email").trim()
            if (!email.contains('@')) fail("Invalid e-mail")
            if (p.req("password").isEmpty() || p.req("firstName").isBlank()) fail("Name and password are required")
            if (state.men.values.any { it.email.equals(email, true) }) fail("E-mail already registered")
            val id = maxOf(1000, state.men.keys.maxOrNull() ?: 0) + 1
            issue(Man(id, email, p.req("password"), p.req("firstName").trim(), coins = state.initialCoins).also { state.men[id] = it })
        }
        "resetPassword" -> { state.man(p.req("email"))?.let { state.passwordResets += it.email } ?: fail("E-mail not found"); ok }
        "loginViaFacebook" -> {
            val fb = p.req("facebookId")
            if (p.req("facebookToken").isBlank()) fail("Facebook login failed")
            val man = state.men.values.find { it.facebookId == fb } ?: run {
                val id = maxOf(1000, state.men.keys.maxOrNull() ?: 0) + 1
                Man(id, "", UUID.randomUUID().toString(), "Facebook user", facebookId = fb, coins = state.initialCoins).also { state.men[id] = it }
            }
            if (man.disabled) fail("This account is disabled")
            issue(man)
        }
        "getCountries" -> state.countries
        else -> throw ApiError(Code.INVALID_REQUEST, "Unknown method $m")
    }

    private fun secure(m: String, params: JsonObject?, me: Man, token: String): Any {
        val p = params ?: JsonObject()
        fun lady() = state.ladies[p.int("id")] ?: fail("Profile not found")
        fun letter() = state.letters.find { it.id == p.long("id") && it.manId == me.id } ?: fail("Letter not found")
        return when (m) {
            "getProfile" -> if (params == null) own(me) else profile(lady(), me)
            "getOwnProfile" -> own(me)
            "logout" -> { state.tokens.remove(token); ok }
            "changePassword" -> {
                if (p.req("password") != me.password) fail("Wrong password")
                me.password = p.req("newPassword").takeIf { it.isNotEmpty() } ?: fail("The new password is empty"); ok
            }
            "attachFacebookAccount" -> {
                val fb = p.req("facebookId")
                if (state.men.values.any { it.facebookId == fb && it !== me }) fail("This Facebook account belongs to another user")
                me.facebookId = fb
                mapOf("token" to token, "expires" to state.tokens[token]!!.expires)
            }
            "detachFacebookAccount" -> { me.facebookId = null; ok }
            "editProfile" -> { edit(me, p); ok }
            "getProfiles" -> state.ladies.values.filter { it.id !in me.blacklist && matches(it, p, me) }.map { brief(it, me) }
            "sweetOrHotContent" -> state.ladies.values.filter { it.id !in me.blacklist && it.id !in me.liked && it.id !in me.favourites }
                .take(20).map { mapOf("photoId" to (it.photos.getOrNull(1) ?: it.photos.firstOrNull()), "profile" to brief(it, me)) }
            "sweetOrHotLike" -> { me.liked += lady().id; listOf<Any>() }
            "sweetOrHotFavorite" -> { me.favourites += lady().id; listOf<Any>() }
            "manageFavorite", "manageBlackList" -> {
                val set = if (m == "manageFavorite") me.favourites else me.blacklist
                when (p.req("action")) { "add" -> set += lady().id; "remove" -> set -= (p.int("id") ?: fail("No id")); else -> fail("Unknown action") }
                ok
            }
            "getBlockedProfileIDs" -> me.blacklist.toList()
            "getContacts" -> me.contacts.filter { it !in me.blacklist }.mapNotNull { state.ladies[it] }.map { brief(it, me) }
            "deleteContact" -> { me.contacts -= p.int("id") ?: fail("No id"); ok }
            "getCorrespondence" -> state.letters.filter { it.manId == me.id && it.ladyId !in me.blacklist }.groupBy { it.ladyId }
                .entries.sortedByDescending { e -> e.value.maxOf { it.id } }.mapIndexedNotNull { i, (ladyId, ls) ->
                    state.ladies[ladyId]?.let { mapOf("id" to ladyId, "unread" to ls.count { !it.isOutgoing && !it.isRead },
                        "total" to ls.size, "profile" to brief(it, me), "priority" to i) }
                }
            "getLetters" -> p.int("id").let { id -> state.letters.filter { it.manId == me.id && it.ladyId == id } }.sortedBy { it.id }.map { render(it) }
            "readLetter" -> letter().let { l ->
                if (l.isPayable) {
                    if (me.coins < state.readLetterPrice) throw ApiError(Code.INSUFFICIENT_FUNDS, "Not enough coins to read this letter")
                    me.coins -= state.readLetterPrice; l.isPayable = false
                }
                l.isRead = true; render(l)
            }
            "deleteLetter" -> { state.letters -= letter(); ok }
            "deleteLetters" -> { val id = p.int("id"); state.letters.removeAll { it.manId == me.id && it.ladyId == id }; ok }
            "sendLetter" -> {
                val lady = lady(); val text = p.req("text")
                val attachments = p.ints("attachments")
                if (text.isBlank() && attachments.isEmpty()) fail("The letter is empty")
                if (me.coins < state.letterPrice) throw ApiError(Code.INSUFFICIENT_FUNDS, "Not enough coins to send a letter")
                me.coins -= state.letterPrice
                Letter(state.nextLetterId++, me.id, lady.id, true, text, State.now(), attachments.toMutableList(), isRead = true)
                    .also { state.letters += it }.id
            }
            "getNewLetters" -> state.letters.count { it.manId == me.id && !it.isOutgoing && !it.isRead }
            "getBalance" -> me.coins
            "getPrices" -> listOf("Sending a letter" to state.letterPrice, "Reading a paid letter" to state.readLetterPrice,
                "Live chat (charged when the lady answers)" to state.chatPrice).map { (d, c) -> mapOf("description" to d, "price" to "$c coins") }
            "getProducts" -> state.products
            "contactAdministration" -> {
                val subject = p.str("subject") ?: ""; val text = p.str("text") ?: ""
                if (subject.isBlank() && text.isBlank()) fail("The message is empty")
                state.contactMessages += ContactMessage(me.id, subject, text, p.ints("attachments")); ok
            }
            "reportContent" -> { state.reports += Report(me.id, p.int("type") ?: 4, lady().id, p.str("comment") ?: ""); ok }
            "reportStatus" -> {
                when (p.req("type")) { "pushID" -> me.pushId = p.str("value"); "videoStream" -> me.camOn = p.bool("value"); else -> fail("Unknown status type") }
                ok
            }
            "setCamStatus" -> { me.camOn = p.bool("value"); ok }
            "sendInvite" -> { chat.message(me.id, lady().id, p.req("text")); ok }
            "ping" -> { me.lastPing = System.currentTimeMillis(); ok }
            "disable" -> { me.disabled = true; state.tokens.values.removeIf { it.manId == me.id }; ok }
            "clearNotifications" -> ok
            else -> throw ApiError(Code.INVALID_REQUEST, "Unknown method $m")
        }
    }

    private fun edit(me: Man, p: JsonObject) {
        p.str("firstName")?.let { me.firstName = it.takeIf { it.isNotBlank() } ?: fail("The first name is empty") }
        p.str("lastName")?.let { me.lastName = it }
        p.str("occupation")?.let { me.occupation = it }
        p.str("character")?.let { me.character = it }
        p.str("city")?.let { me.city = it }
        p.str("country")?.let { me.country = it.takeIf { it.isNotBlank() } ?: fail("The country is empty") }
        p.str("birthday")?.let { b ->
            me.birthday = if (b.isBlank()) "" else State.date(b)?.let { "%04d/%02d/%02d".format(it.year, it.monthValue, it.dayOfMonth) } ?: fail("Invalid birthday")
        }
        p.str("profilePhoto")?.takeUnless { it == "null" || it.isBlank() }?.let { me.profilePhoto = it.toIntOrNull() ?: fail("Invalid photo") }
        if (p.has("photos")) me.photos = p.ints("photos").toMutableList()
        if (p.has("isChating")) me.isChating = p.bool("isChating")
        (p.str("emailNotifications") ?: p.str("emailNotification"))?.let { me.emailNotifications = it.toBoolean() }
        (p.str("pushNotifications") ?: p.str("pushNotification"))?.let { me.pushNotifications = it.toBoolean() }
        if (p.str("isFacebookConnected") == "false") me.facebookId = null
    }

    private fun matches(l: Lady, p: JsonObject, me: Man): Boolean {
        val age = State.age(l.birthday) ?: -1
        val name = p.str("nameOrId")?.trim() ?: ""
        return (name.isEmpty() || "${l.id}" == name || l.firstName.contains(name, true)) &&
            (p.int("minAge")?.let { age >= it } ?: true) && (p.int("maxAge")?.let { age in 0..it } ?: true) &&
            (p.str("zodiac")?.takeUnless { it == "Any" }?.let { z -> State.zodiac(l.birthday)?.let { z.contains(it, true) } ?: false } ?: true) &&
            (p.str("english")?.takeUnless { it == "Any" }?.equals(l.details["english"], true) ?: true) &&
            (listOf("isOnline", "isChating", "chating", "online").none { p.bool(it) } || online(l)) &&
            (!p.bool("isStreaming") || l.isStreaming) &&
            (!p.bool("hasChildren") || hasChildren(l)) &&
            (listOf("isFavorite", "favorites", "favourites").none { p.bool(it) } || l.id in me.favourites) &&
            (!p.bool("isContact") || l.id in me.contacts)
    }

    private fun online(l: Lady) = l.isOnline || chat.connected(l.id)
    private fun hasChildren(l: Lady) = l.details["children"]?.let { !it.equals("no", true) && !it.equals("none", true) && it != "0" } ?: false

    private fun brief(l: Lady, me: Man): MutableMap<String, Any?> = linkedMapOf("id" to l.id, "firstName" to l.firstName,
        "birthday" to l.birthday, "country" to l.country, "city" to l.city, "profilePhoto" to l.photos.firstOrNull(),
        "isChating" to online(l), "isOnline" to online(l), "isStreaming" to l.isStreaming, "isBlocked" to (l.id in me.blacklist),
        "isFavorite" to (l.id in me.favourites), "isContact" to (l.id in me.contacts))

    private fun profile(l: Lady, me: Man) = brief(l, me).apply { put("photos", l.photos); putAll(l.details) }

    private fun own(m: Man) = linkedMapOf("id" to m.id, "firstName" to m.firstName, "lastName" to m.lastName, "email" to m.email,
        "birthday" to m.birthday, "country" to m.country, "city" to m.city, "profilePhoto" to m.profilePhoto, "photos" to m.photos,
        "occupation" to m.occupation, "character" to m.character, "coins" to m.coins, "isChating" to m.isChating,
        "isStreaming" to m.camOn, "isOnline" to true, "isFacebookConnected" to (m.facebookId != null),
        "emailNotifications" to m.emailNotifications, "pushNotifications" to m.pushNotifications,
        "emailNotification" to m.emailNotifications, "pushNotification" to m.pushNotifications)

    /** A payable letter shows only a preview and no attachments until readLetter has charged for it. */
    private fun render(l: Letter) = mapOf("id" to l.id, "text" to (if (l.isPayable) l.text.take(30) + "…" else l.text),
        "sentDate" to l.sentDate, "isOutgoing" to l.isOutgoing, "isPayable" to l.isPayable,
        "attachments" to (if (l.isPayable) null else l.attachments), "correspondendId" to l.ladyId)

    private fun older(version: String, min: String): Boolean {
        val a = Regex("\\d+").findAll(version).map { it.value.toInt() }.toList()
        val b = Regex("\\d+").findAll(min).map { it.value.toInt() }.toList()
        return (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it < 0 } ?: false
    }

    private fun fail(message: String): Nothing = throw ApiError(Code.CUSTOM_ERROR, message)
    private fun JsonObject.req(k: String) = str(k) ?: throw ApiError(Code.INVALID_REQUEST, "Missing $k")
    private fun JsonObject.long(k: String) = str(k)?.let { it.toLongOrNull() ?: throw ApiError(Code.INVALID_REQUEST, "Bad $k") }
    private fun JsonObject.int(k: String) = long(k)?.toInt()
    private fun JsonObject.bool(k: String) = str(k).toBoolean()
    private fun JsonObject.ints(k: String) = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt } ?: listOf()
}

internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
