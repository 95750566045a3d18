// Part of the replacement server standing in for the app's real servers: HTTP routing, uploads, images, terms,
// and a payment page that stands in for the payment service (it takes no payment and adds no coins).
package net.zalriza.server

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * Serves, on one port, the paths of the app's real hosts: the JSON API, the photo and file stores,
 * the terms page, a stand-in payment page and the chat WebSocket. Seed data comes from
 * zalriza-seed.json on the classpath.
 */
class StubServer {
    val state = State()
    private val chat = Chat(state)
    private val api = Api(state, chat)
    private val server = MockWebServer()
    private val ladies = HashMap<Int, LadySocket>()
    private val images = HashMap<String, ByteArray>()
    /** "http://127.0.0.1:<port>", known once started. */
    lateinit var baseUrl: String
        private set

    fun start(): StubServer {
        server.dispatcher = Router()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}"
        return this
    }

    /** Reloads the seed and forgets chat state; ladies' sockets opened by [lady] are closed. */
    fun reset() {
        closeLadies()
        state.load()
        chat.reset()
    }

    fun shutdown() {
        closeLadies()
        server.shutdown()
    }

    /** The open chat socket of this lady, connecting it if needed. */
    fun lady(ladyId: Int): LadySocket = synchronized(ladies) {
        ladies[ladyId]?.takeIf { it.isOpen } ?: LadySocket(baseUrl, ladyId).also { ladies[ladyId] = it }
    }

    private fun closeLadies() = synchronized(ladies) { ladies.values.forEach { it.close() }; ladies.clear() }

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            return when (url.encodedPath) {
                "/Red5Chat/", "/Red5Chat" -> chat.upgrade(url.queryParameter("param1")?.toIntOrNull(), request.getHeader("Sec-WebSocket-Protocol"))
                "/app/services/mobile" -> MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(api.handle(request.body.readUtf8(), request.headers["Version"] ?: request.headers["Version:"]))
                "/app/services/photo", "/app/services/file" ->
                    if (request.method == "POST") upload(request, url.encodedPath.endsWith("photo")) else image(url)
                "/androidterms.html" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(TERMS)
                "/purchase" -> purchase(url)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /** Multipart parts type, fileName and file; the reply is the new id as a bare integer. */
    private fun upload(request: RecordedRequest, photo: Boolean): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return text(400, "not multipart")
        val parts = HashMap<String, Pair<String?, ByteArray>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                if (name != null) parts[name] = part.headers["Content-Type"] to part.body.readByteArray()
            }
        }
        val type = parts["type"]?.second?.decodeToString() ?: ""
        val fileName = parts["fileName"]?.second?.decodeToString() ?: ""
        val file = parts["file"]
        if (file == null || file.second.isEmpty() || type !in (if (photo) setOf("PHOTO_MAN") else setOf("ORDINARY", "ADMIN"))) return text(400, "invalid upload")
        val mime = file.first ?: if (fileName.endsWith(".png", true)) "image/png" else "image/jpeg"
        val id = synchronized(state) { state.nextUploadId++.also { state.uploads[it] = Upload(type, fileName, mime, file.second) } }
        return text(200, "$id")
    }

    /** Uploads as stored (their type must match); seeded ids as a generated solid-colour PNG; else 404. */
    private fun image(url: HttpUrl): MockResponse {
        val type = url.queryParameter("type") ?: ""
        val id = url.queryParameter("id")?.toIntOrNull() ?: -1
        val size = when (url.queryParameter("size")) { "small" -> 96; "medium" -> 320; else -> 640 }
        val (mime, bytes) = synchronized(state) {
            state.uploads[id]?.takeIf { it.type == type }?.let { it.mime to it.bytes }
                ?: if (id in state.seededImages && type in setOf("PHOTO_LADY", "PROFILE_LADY", "ORDINARY")) "image/png" to png(id, size) else null
        } ?: return text(404, "not found")
        return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
    }

    private fun png(id: Int, size: Int) = images.getOrPut("$id/$size") {
        val rgb = intArrayOf(0xE57373, 0xF06292, 0xBA68C8, 0x7986CB, 0x4FC3F7, 0x4DB6AC, 0xAED581, 0xFFB74D)[id % 8]
        val row = ByteArray(1 + 3 * size) { i -> if (i == 0) 0 else (rgb shr (16 - 8 * ((i - 1) % 3))).toByte() }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { z -> repeat(size) { z.write(row) } } }.toByteArray()
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            fun chunk(type: String, data: ByteArray) {
                val body = type.toByteArray() + data
                out.writeInt(data.size); out.write(body); out.writeInt(CRC32().apply { update(body) }.value.toInt())
            }
            out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
            chunk("IDAT", pixels)
            chunk("IEND", ByteArray(0))
        }
        bytes.toByteArray()
    }

    /** The payment page: a stand-in for the payment service, it names the package and takes no payment. */
    private fun purchase(url: HttpUrl): MockResponse {
        val product = synchronized(state) { state.products.find { it.productId == url.queryParameter("productId") } }
            ?: return text(404, "unknown product")
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<!DOCTYPE html><html><head>" +
            "<meta charset=\"utf-8\"><title>Payment</title></head><body><p>This page stands in for the payment service.</p>" +
            "<h1>${product.amount} coins for \$${product.price}</h1><p>No payment is taken here and no coins are added.</p></body></html>")
    }

    private fun text(code: Int, body: String) = MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(body)

    companion object {
        /** One server per JVM (per class loader), started on first use. */
        val shared: StubServer by lazy { StubServer().start() }
        private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
        private const val TERMS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms and Conditions</title></head><body>" +
            "<h1>Terms and Conditions</h1><p>By using Zalriza you agree to be at least 18 years old, to treat other members " +
            "with respect and to pay for the paid services (letters, paid letters and live chat) with coins.</p>" +
            "<p>Coins are not refundable. Accounts that break these terms may be disabled.</p></body></html>"
    }
}
