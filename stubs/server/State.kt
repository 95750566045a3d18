// Part of the replacement server standing in for the app's real servers: the in-memory state and its seed.
package net.zalriza.server

import com.google.gson.Gson
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter

/** A man's account. Every parameter has a default, so Gson fills missing seed keys with these values. */
class Man(
    var id: Int = 0, var email: String = "", var password: String = "", var firstName: String = "",
    var lastName: String = "", var birthday: String = "", var country: String = "United States",
    var city: String? = null, var occupation: String? = null, var character: String? = null,
    var profilePhoto: Int? = null, var photos: MutableList<Int> = mutableListOf(), var coins: Int = 0,
    var isChating: Boolean = true, var emailNotifications: Boolean = true, var pushNotifications: Boolean = true,
    var facebookId: String? = null, var pushId: String? = null, var camOn: Boolean = false,
    var lastPing: Long = 0, var disabled: Boolean = false,
    var favourites: MutableSet<Int> = linkedSetOf(), var blacklist: MutableSet<Int> = linkedSetOf(),
    var contacts: MutableSet<Int> = linkedSetOf(), var liked: MutableSet<Int> = linkedSetOf(),
)

/** A lady; `details` holds the profile's display strings (height, eyeColor, english, children ...). */
class Lady(
    var id: Int = 0, var firstName: String = "", var birthday: String = "", var country: String? = null,
    var city: String? = null, var photos: MutableList<Int> = mutableListOf(), var isOnline: Boolean = false,
    var isStreaming: Boolean = false, var details: MutableMap<String, String> = linkedMapOf(),
)

class Letter(
    var id: Long = 0, var manId: Int = 0, var ladyId: Int = 0, var isOutgoing: Boolean = false,
    var text: String = "", var sentDate: String = "", var attachments: MutableList<Int> = mutableListOf(),
    var isPayable: Boolean = false, var isRead: Boolean = false,
)

class Product(var productId: String = "", var amount: Int = 0, var price: Double = 0.0)
class Token(var manId: Int, var expires: Long)
class Upload(val type: String, val fileName: String, val mime: String, val bytes: ByteArray)
class Report(val manId: Int, val type: Int, val id: Int, val comment: String)
class ContactMessage(val manId: Int, val subject: String, val text: String, val attachments: List<Int>)

class State {
    private class Seed(
        val letterPrice: Int = 10, val readLetterPrice: Int = 5, val chatPrice: Int = 3, val initialCoins: Int = 20,
        val men: List<Man> = listOf(), val ladies: List<Lady> = listOf(), val letters: List<Letter> = listOf(),
        val countries: List<String> = listOf(), val products: List<Product> = listOf(),
    )

    /** Clients older than this ("android-1.08" counts as 1.08) get outdatedVersion; a missing header is not checked. */
    var minVersion = "1.00"
    var tokenLifetimeMs = 30L * 24 * 3600 * 1000
    var letterPrice = 0
    var readLetterPrice = 0
    var chatPrice = 0
    var initialCoins = 0
    val men = linkedMapOf<Int, Man>()
    val ladies = linkedMapOf<Int, Lady>()
    val letters = mutableListOf<Letter>()
    val tokens = linkedMapOf<String, Token>()
    val uploads = linkedMapOf<Int, Upload>()
    val countries = mutableListOf<String>()
    val products = mutableListOf<Product>()
    val reports = mutableListOf<Report>()
    val contactMessages = mutableListOf<ContactMessage>()
    val passwordResets = mutableListOf<String>()
    /** Ids of the generated placeholder images: ladies' photos and the attachments of seeded letters. */
    val seededImages = mutableSetOf<Int>()
    var nextLetterId = 1L
    var nextUploadId = 100001

    init { load() }

    /** Drops everything and reloads the seed file. */
    @Synchronized fun load() {
        val seed = javaClass.getResourceAsStream("/zalriza-seed.json")!!.reader().use { Gson().fromJson(it, Seed::class.java) }
        letterPrice = seed.letterPrice; readLetterPrice = seed.readLetterPrice; chatPrice = seed.chatPrice
        initialCoins = seed.initialCoins; minVersion = "1.00"
        listOf(men, ladies, tokens, uploads).forEach { it.clear() }
        listOf(letters, countries, products, reports, contactMessages, passwordResets, seededImages).forEach { it.clear() }
        seed.men.forEach { men[it.id] = it }
        seed.ladies.forEach { ladies[it.id] = it }
        letters += seed.letters; countries += seed.countries; products += seed.products
        seededImages += seed.ladies.flatMap { it.photos } + seed.letters.flatMap { it.attachments }
        nextLetterId = (letters.maxOfOrNull { it.id } ?: 0) + 1
        nextUploadId = 100001
    }

    fun man(emailOrId: String) = men.values.find { it.email.equals(emailOrId.trim(), true) || "${it.id}" == emailOrId.trim() }

    /** Adds an incoming letter from a lady, as her side of a correspondence would. */
    fun ladyWrites(ladyId: Int, manId: Int, text: String, payable: Boolean = false, attachments: List<Int> = listOf()) =
        Letter(nextLetterId++, manId, ladyId, false, text, now(), attachments.toMutableList(), payable).also { letters += it }

    companion object {
        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        /** Parses yyyy/MM/dd, yyyy-MM-dd or yyyy-M-d; null if it is none of these. */
        fun date(s: String): LocalDate? = Regex("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})").matchEntire(s.trim())?.destructured
            ?.let { (y, m, d) -> runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull() }

        fun age(birthday: String) = date(birthday)?.let { Period.between(it, LocalDate.now()).years }

        private val signs = listOf("Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo",
            "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn")
        private val lastDay = intArrayOf(19, 18, 20, 19, 20, 20, 22, 22, 22, 22, 21, 21)

        fun zodiac(birthday: String) = date(birthday)?.let { signs[if (it.dayOfMonth <= lastDay[it.monthValue - 1]) it.monthValue - 1 else it.monthValue] }
    }
}
