/*
 * Handles every JSON exchange between the app and the server. Each public method packs its
 * arguments into a map. performCall adds the method name and, for secure methods, the session
 * token, then sends the result as one JSON POST to the mobile service URL. The reply is parsed
 * with the Gson type chosen by Method.type. OkHttp runs requests off the main thread, and every
 * result is posted through a main-looper Handler, so APICallback and APIListCallback
 * implementations run on the UI thread. Secure calls carry a real token only after initialize has
 * stored one. Image uploads take a separate multipart path with their own URL and reply format.
 */
package net.zalriza.app.core.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.zalriza.app.extensions.getMutableFieldsMap
import net.zalriza.app.extensions.value
import net.zalriza.app.extensions.map
import net.zalriza.app.models.Criteria
import net.zalriza.app.models.CustomError
import net.zalriza.app.models.Letter
import net.zalriza.app.models.ListResponse
import net.zalriza.app.models.Product
import net.zalriza.app.models.RealmBriefUser
import net.zalriza.app.models.RealmCorrespondence
import net.zalriza.app.models.RealmFemaleProfile
import net.zalriza.app.models.RealmOwnMaleProfile
import net.zalriza.app.models.Response
import net.zalriza.app.models.ResponseCode
import net.zalriza.app.models.ServicePrice
import net.zalriza.app.models.SweetOrHotGirl
import net.zalriza.app.models.Token
import net.zalriza.app.models.UploadType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

class ServerAPI {

    /**
     * One client serves all calls on this instance. Connect, read and write each give up after 15
     * seconds, and such a timeout reaches the callback through onFailure as a networkError
     * failure.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Constant names are sent verbatim as the request's method value, through the enum's toString,
     * which is its name. Renaming a constant therefore changes what the server receives.
     */
    private enum class Method {
        login,
        logout,
        register,
        resetPassword,
        changePassword,

        loginViaFacebook,
        attachFacebookAccount,
        detachFacebookAccount,

        getProfile, getOwnProfile,
        getProfiles,

        sweetOrHotContent,
        sweetOrHotLike,
        sweetOrHotFavorite,

        editProfile,

        manageFavorite,

        getCorrespondence,
        getLetters,
        readLetter,
        deleteLetter,
        deleteLetters,
        sendLetter,

        getCountries,

        getPrices,
        getProducts,
        validatePurchase,
        contactAdministration,

        reportStatus,
        getNewLetters,
        getBalance,
        getContacts,
        deleteContact,
        sendInvite,
        reportContent,
        manageBlackList,
        getBlockedProfileIDs,
        setCamStatus,
        ping,
        disable,
        clearNotifications;

        // getProfile and getOwnProfile are both sent under the name getProfile. They differ only
        // in their params (an id or none) and in the reply type used for parsing.
        val isProfileCall: Boolean
        get() {
            return when (this) {

                getProfile, getOwnProfile -> {
                    true
                }
                else -> false
            }
        }

        // buildRequestString adds the token field to secure calls. These five are sent without it,
        // so they work before initialize has stored a token.
        val isSecure: Boolean
        get() {
            return when (this) {

                login,register,resetPassword,
                loginViaFacebook,
                getCountries -> false

                else -> true
            }
        }

        // Gson target for the reply. It must match the callback kind, because single-value
        // callbacks parse into Response and list callbacks into ListResponse. For example,
        // getBalance parses into Response<Int>, and its data reaches onSuccess as an Int. Any
        // method not listed parses as Response<Any>.
        val type: Type
        get() {

            return when (this) {
                getProfile -> object : TypeToken<Response<RealmFemaleProfile>>() {}.type

                getOwnProfile -> object : TypeToken<Response<RealmOwnMaleProfile>>() {}.type

                login, register, loginViaFacebook -> object : TypeToken<Response<Token>>() {}.type

                getCountries -> object : TypeToken<ListResponse<String>>() {}.type

                getProfiles -> object : TypeToken<ListResponse<RealmBriefUser>>() {}.type

                sweetOrHotContent -> object : TypeToken<ListResponse<SweetOrHotGirl>>() {}.type

                sweetOrHotLike -> object : TypeToken<ListResponse<SweetOrHotGirl>>() {}.type

                sweetOrHotFavorite -> object : TypeToken<ListResponse<SweetOrHotGirl>>() {}.type

                getCorrespondence -> object : TypeToken<ListResponse<RealmCorrespondence>>() {}.type

                getContacts -> object : TypeToken<ListResponse<RealmBriefUser>>() {}.type

                editProfile -> object : TypeToken<Response<Any>>() {}.type

                getBalance -> object : TypeToken<Response<Int>>() {}.type

                getProducts -> object : TypeToken<ListResponse<Product>>() {}.type

                getPrices -> object : TypeToken<ListResponse<ServicePrice>>() {}.type

                getLetters -> object : TypeToken<ListResponse<Letter>>() {}.type

                readLetter -> object : TypeToken<Response<Letter>>() {}.type

                sendLetter -> object : TypeToken<Response<Int>>() {}.type

                getBlockedProfileIDs -> object : TypeToken<ListResponse<Int>>() {}.type

                attachFacebookAccount -> object : TypeToken<Response<Token>>() {}.type

                setCamStatus, reportStatus, ping, disable, sendInvite -> object : TypeToken<Response<Any>>() {}.type

                else -> object : TypeToken<Response<Any>>() {}.type

            }

        }
    }

    /**
     * Date fields in requests and replies are written and read with the year/month/day pattern
     * separated by slashes.
     */
    private val converter = GsonBuilder()
        .setDateFormat("yyyy/MM/dd")
        .create()

    /**
     * Every result, success or failure, is posted through this handler so it runs on the main
     * thread rather than on OkHttp's worker thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val mimeTypeJSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    /**
     * Sent as the token field of every secure call. It holds invalid-token until initialize stores
     * a login token, and initialize(null) puts invalid-token back.
     */
    private var token: String = "invalid-token"
    private val mimeTypePNG = "image/png".toMediaTypeOrNull()
    private val mimeTypeJPG = "image/jpeg".toMediaTypeOrNull()

    /**
     * The service host; the system property zalriza.server points the app at another one, e.g.
     * http://127.0.0.1:8080.
     */
    private val host = System.getProperty("zalriza.server") ?: "https://service.example"
    private val mainURL = "$host/app/services"
    private val photoURL = "$host/app/services/photo"
    /**
     * All JSON API calls go to this single endpoint; the method field in the body selects the
     * operation.
     */
    private val serviceURL = "$mainURL/mobile"
    /**
     * Attachments are both uploaded to and fetched from this base.
     */
    private val attachmentURL = "$mainURL/file"

    /**
     * Each size fragment ends in id=, so callers append the numeric id directly.
     */
    private val sizeSmall = "&size=small&id="
    private val sizeMedium = "&size=medium&id="
    /**
     * The largest size is requested from the server as normal.
     */
    private val sizeFull = "&size=normal&id="

    private val womanPhoto = "$photoURL?type=PHOTO_LADY"
    private val womanPhotoProfile = "$photoURL?type=PROFILE_LADY"
    private val manPhoto = "$photoURL?type=PHOTO_MAN"

    /**
     * Public prefixes that become image URLs once an id is appended. For example, id 42 on
     * womanPhotoSmall gives photo?type=PHOTO_LADY&size=small&id=42 under the service path.
     */
    val womanPhotoSmall = womanPhoto + sizeSmall
    val womanPhotoMedium = womanPhoto + sizeMedium
    val womanPhotoLarge = womanPhoto + sizeFull
    val womanPhotoProfileSmall = womanPhotoProfile + sizeSmall
    val manPhotoSmall = manPhoto + sizeSmall
    val manPhotoMedium = manPhoto + sizeMedium
    val manPhotoLarge = manPhoto + sizeFull
    /**
     * Attachments use type ORDINARY and are offered in only two sizes, small and full.
     */
    val attachmentSmall = "$attachmentURL?type=ORDINARY$sizeSmall"
    val attachmentFull = "$attachmentURL?type=ORDINARY$sizeFull"

    val paymentURL = "$host/purchase"
    val tacURL = "$host/androidterms.html"


    enum class NotificationType {
        live,
        letter
    }

    /**
     * type is the string sent as the type field of reportStatus.
     */
    enum class UserStatusEnum(val type: String) {
        Status_VIDEOSTREAM("videoStream"),
        Status_PUSHID("pushID")
    }

    /**
     * parameter is the string sent as the action field of manageBlackList and manageFavorite.
     */
    enum class ManageActions(val parameter: String) {
        Actions_REMOVE("remove"),
        Actions_ADD("add")
    }


    /**
     * The new password is sent under newPassword and the current one under password.
     */
    fun changePassword(newPassword: String, oldPassword: String, callback: APICallback<Any>) {

        val map = mapOf("newPassword" to newPassword,"password" to oldPassword)
        return performCall(Method.changePassword, map, callback)
    }

    fun attachFacebook(
        facebookToken: String,
        facebookId: String,
        callback: APICallback<Token>
    ) = performCall(
        Method.attachFacebookAccount, mapOf("facebookToken" to facebookToken, "facebookId" to facebookId), callback
    )

    fun detachFacebook(callback: APICallback<Any>) {
        return performCall(Method.detachFacebookAccount, null, callback)
    }

    fun getBlockedUsers(callback: APIListCallback<Int>) {
        return performCall(Method.getBlockedProfileIDs, null, callback)
    }

    /**
     * Attachment ids are added only when the array is non-null and non-empty, so an empty array
     * sends no attachments key. Gson writes the array as a JSON list of ids.
     */
    fun sendLetter(id: Int, text: String, attachment: Array<Int>?, callback: APICallback<Int>) {
        var map = mutableMapOf<String, Any >("id" to id, "text" to text)

        if (attachment != null && attachment.isNotEmpty()) {
            map["attachments"] = attachment
        }
        return performCall(Method.sendLetter, map, callback);
    }


    fun getLetters(id: Int, callback: APIListCallback<Letter>) {
        return performCall(Method.getLetters, mapOf("id" to id), callback)
    }

    /**
     * readLetter and deleteLetter take Long ids, while getLetters takes an Int.
     */
    fun readLetter(id: Long, callback: APICallback<Letter>) {
        return performCall(Method.readLetter, mapOf("id" to id), callback)
    }

    fun setCamStatus(value: Boolean, callback: APICallback<Any>) {
        return performCall(Method.setCamStatus, mapOf("value" to value), callback)

    }

    fun ping(callback: APICallback<Any>) {
        return performCall(Method.ping, null, callback)
    }

    fun disable(callback: APICallback<Any>) {
        return performCall(Method.disable, null, callback)
    }

    fun sendInvite(userId: Int, text: String, callback: APICallback<Any>) {

        return performCall(Method.sendInvite, mapOf("id" to userId, "text" to text), callback)
     }

    fun deleteLetter(id: Long, callback: APICallback<Any>) {

       return performCall(Method.deleteLetter, mapOf("id" to id), callback)
    }

    fun getProducts(callback: APIListCallback<Product>) {
        return performCall(Method.getProducts,null, callback)

    }

    fun getPrices(callback: APIListCallback<ServicePrice>) {
        return performCall(Method.getPrices, null, callback)
   }

    fun getBalance(callback: APICallback<Int>) {

        return performCall(Method.getBalance, null, callback)
    }

    fun deleteContact(id: Int, callback: APICallback<Any>) {

        return performCall(Method.deleteContact, mapOf("id" to id), callback)
     }

    fun deleteLetters(id: Int, callback: APICallback<Any>) {
        return performCall(Method.deleteLetters, mapOf("id" to id), callback)
   }

    /**
     * With a null profile, no request is made and the callback never fires. Otherwise the map from
     * getMutableFieldsMap becomes the params.
     */
    fun editProfile(profile: RealmOwnMaleProfile?, callback: APICallback<Any>) {

        if (profile != null) {
            return performCall(Method.editProfile, profile.getMutableFieldsMap(), callback)
      }

    }

    /**
     * value is left out of the params when null. For example, Status_PUSHID with a null value
     * sends only type pushID.
     */
    fun reportStatus(status: UserStatusEnum, value: String?, callback: APICallback<Any>) {

        var map = mutableMapOf<String, Any >("type" to status.type)

        if (value != null) {
            map["value"] = value
        }
        return performCall(Method.reportStatus, map, callback)
    }

    /**
     * Reuses the editProfile method. photoId 7 is sent as profilePhoto "7" (a string) and as
     * photos [7] (a one-element list).
     */
    fun addPhotoAndBirthdayToProfile(photoId: Int, birthday: String, callback: APICallback<Any>) {
        val profilePhotoId: String = photoId.toString()


        val photosIds = arrayOf(photoId)

        val map  =
            mutableMapOf<String, Any >("profilePhoto" to profilePhotoId, "birthday" to birthday, "photos" to photosIds)

        return performCall(Method.editProfile, map, callback)

    }

    /**
     * Also an editProfile call, with birthday as the only field.
     */
    fun addBirthdayToProfile(birthday: String, callback: APICallback<Any>) {
        val map =   mutableMapOf<String, Any >("birthday" to birthday)
        return performCall(Method.editProfile, map, callback)

    }

    fun manageBlackList(id: Int, action: ManageActions, callback: APICallback<Any>) {
        return performCall(
            Method.manageBlackList,
            mapOf("action" to action.parameter, "id" to id),
            callback
        )
   }

    /**
     * comment defaults to an empty string, so the comment key is always sent.
     */
    fun reportUser(type:    Int, id: Int, comment: String = "", callback: APICallback<Any>) {
        return performCall(
            Method.reportContent,
            mapOf("type" to type, "id" to id, "comment" to comment),
            callback
        )
   }

    fun manageFavorite(id: Int, action: ManageActions, callback: APICallback<Any>) {
        return performCall(
            Method.manageFavorite,
            mapOf("action" to action.parameter, "id" to id),
            callback
        )
    }

    fun getOwnProfile(callback: APICallback<RealmOwnMaleProfile>) {
        return performCall(Method.getOwnProfile, null, callback)
    }

    /**
     * Stores the token that later secure calls send. Nothing in this class calls initialize, so
     * callers must pass in the Token they get from login, register or the Facebook calls. A null
     * Token, or one whose token is null, resets the value to invalid-token.
     */
    fun initialize(data: Token?) {
        token = data?.token ?: "invalid-token"
    }

    fun contactAdministration(subject: String, text: String, attachments: Array<Int>?,
                              callback: APICallback<Any>) {

        var map =  mutableMapOf<String, Any >("subject" to subject, "text" to text)

        if (attachments != null && attachments.isNotEmpty()) {
            map["attachments"] = attachments
        }

        return performCall(Method.contactAdministration, map, callback)
     }

    fun getContacts(callback: APIListCallback<RealmBriefUser>) {
        return performCall(Method.getContacts, null, callback)
    }

    fun getCorrespondence(callback: APIListCallback<RealmCorrespondence>) {
        return performCall(Method.getCorrespondence, null, callback)
    }

    fun getCountries(callback: APIListCallback<String>) {
        return performCall(Method.getCountries, null, callback)
    }

    fun loginViaFacebook(
        facebookToken: String,
        facebookId: String,
        deviceID: String,
        callback: APICallback<Token>
    ) {
        val map =  mapOf("facebookToken" to facebookToken, "facebookId" to facebookId, "deviceID" to deviceID)
        return performCall(Method.loginViaFacebook, map, callback)
    }

    /**
     * Login sends uid, password and deviceID. As a non-secure call it carries no token field.
     */
    fun login(deviceID: String, uid: String, password: String, callback: APICallback<Token>) {
        val map = mapOf("uid" to uid, "password" to password, "deviceID" to deviceID)
        return performCall(Method.login, map, callback)
    }

    fun logout(callback: APICallback<Any>) {
        return performCall(Method.logout, null, callback)
    }

    fun register(deviceID: String, email: String, firstName: String, password: String, callback: APICallback<Token>) {
        val map = mapOf("email" to email, "firstName" to firstName,"password" to password , "deviceID" to deviceID)
        return performCall(Method.register, map, callback)
    }

    fun resetPassword(email: String, callback: APICallback<Any>) {
        val map = mapOf("email" to email)
        return performCall(Method.resetPassword, map, callback)
    }

    /**
     * A null criteria sends no params key at all, rather than an empty object.
     */
    fun getProfiles(criteria: Criteria?, callback: APIListCallback<RealmBriefUser>) {

        val criteriaMap = when {
            criteria == null -> null
            else -> criteria.map()
        }

        return performCall(Method.getProfiles, criteriaMap, callback)
    }


    fun getSweetOrHot(callback: APIListCallback<SweetOrHotGirl>) {
        return performCall(Method.sweetOrHotContent, null, callback)
    }

    fun sweetOrHotLike(id: Int, callback: APIListCallback<ResponseBody>) {

        return performCall(Method.sweetOrHotLike, mapOf("id" to id), callback)

    }

    fun sweetOrHotFavorite(id: Int, callback: APIListCallback<ResponseBody>) {
        return performCall(Method.sweetOrHotFavorite, mapOf("id" to id), callback)
    }

    fun getProfile(id: Int, callback: APICallback<RealmFemaleProfile>) {
        return performCall(Method.getProfile, mapOf("id" to id), callback)
    }

    fun getProducts(callback: APICallback<Product>) {
        return performCall(Method.getProducts, null, callback)
   }

    /**
     * A file extension other than jpg, jpeg or png (in any case) throws
     * UnsupportedOperationException here, on the caller's thread, before any request is made or
     * callback runs.
     */
    fun uploadImage(type: UploadType, file: File, callback: UploadCallback) {
        createUploadCall(type, file).enqueue(createUploadCallback(callback))
    }

    /**
     * Builds the POST for one JSON call with a fixed version header. println writes each method
     * name to standard output.
     */
    private fun createCall(method: Method, params: Map<String, Any>?) : Call {

        val data = buildRequestString(method, params)
        println(">>: ${method.name}")
        val body = RequestBody.create(mimeTypeJSON, data)
        val request = Request.Builder()
            .url(serviceURL)
            .header("Version:", "android-1.08")
            .post(body)
            .build()

        return client.newCall(request)
    }

    /**
     * Keys keep insertion order because mutableMapOf is a LinkedHashMap: method first, then params
     * if present, then token for secure calls. For example, getBalance with token abc gives
     * {"method":"getBalance","token":"abc"}, while login gets no token key.
     */
    private fun buildRequestString(method: Method, params: Map<String, Any>?): String {

        var map =  mutableMapOf<String, Any> (
            "method" to if (method.isProfileCall) "getProfile" else method.toString()
        )

        if (params != null) {
            map["params"] = params
        }

        if (method.isSecure) {
            map["token"] = token
        }

        return converter.toJson(map)
    }


    /**
     * The two overloads are chosen at compile time by the callback kind, which decides whether the
     * reply goes through createCallback or createListCallback.
     */
    private fun <T> performCall(method: Method, params: Map<String, Any>?, callback: APICallback<T>) = createCall(method, params)
        .enqueue(createCallback(callback, method.type))

    private fun <T> performCall(method: Method, params: Map<String, Any>?, callback: APIListCallback<T>) = createCall(method, params)
        .enqueue(createListCallback(callback, method.type))

    private fun <T> createCallback(callback: APICallback<in T>, type: Type): Callback = object : Callback {
        // Connection errors and timeouts report ResponseCode.networkError with the exception's
        // message.
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                callback.onFailure(ResponseCode.networkError.code, e.localizedMessage)
            }
        }

        override fun onResponse(call: Call, response: okhttp3.Response) {
            // The body is read to a string here, on OkHttp's thread, because the raw text is
            // needed again for the custom-error description.
            val data = response.body?.string()

            try {
                // A missing or empty body makes fromJson return null, so reading isSuccessful
                // throws and the catch reports parsingError. Malformed JSON ends there too.
                val response = converter.fromJson<Response<T>>(data, type)
                if (response.isSuccessful) {
                    handler.post {
                        callback.onSuccess(response.data)
                    }
                } else {
                    handler.post {
                        // For customError, the description comes from the raw body's data object
                        // through getDescriptionFromCustomError. Other codes use the top-level
                        // description.
                        if (response.code == ResponseCode.customError.code) {
                            callback.onFailure(
                                response.code,
                                getDescriptionFromCustomError(data)
                            )
                        } else {
                            callback.onFailure(response.code, response.description)
                        }

                    }
                }

            } catch (error: Exception) {
                // Any exception from parsing or inspecting the reply becomes a parsingError
                // failure carrying the exception's message.
                handler.post {
                    callback.onFailure(ResponseCode.parsingError.code, error.localizedMessage)
                }
            }
        }
    }

    /**
     * Follows the same flow as createCallback, but parses into ListResponse and delivers a list.
     */
    private fun <T> createListCallback(callback: APIListCallback<T>, type: Type): Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                callback.onFailure(ResponseCode.networkError.code, e.localizedMessage)
            }
        }

        override fun onResponse(call: Call, response: okhttp3.Response) {
            val data = response.body?.string()

            try {
                val response = converter.fromJson<ListResponse<T>>(data, type)
                if (response.isSuccessful) {
                    handler.post {
                        callback.onSuccess(response.data)
                    }
                } else {
                    handler.post {
                        if (response.code == ResponseCode.customError.code) {
                            callback.onFailure(
                                response.code,
                                getDescriptionFromCustomError(data)
                            )
                        } else {
                            callback.onFailure(response.code, response.description)
                        }

                    }
                }

            } catch (error: Exception) {
                handler.post {
                    callback.onFailure(ResponseCode.parsingError.code, error.localizedMessage)
                }
            }
        }
    }

    /**
     * Re-parses the body as CustomError and returns data.description. It falls back to Custom
     * Error when data or its description is null.
     */
    private fun getDescriptionFromCustomError(body: String?):String{
        val description = "Custom Error"
        val parser = JsonParser()

        try {

            val element: JsonElement = parser.parse(body)
            val customError: CustomError = Gson().fromJson(element, CustomError::class.java)

            return customError.data?.description ?: description

        }catch (ex:IOException){
            ex.printStackTrace()
        }

        return description

    }

    /**
     * Upload
     */

    private fun createUploadCall(type: UploadType, file: File): Call {
        // The MIME type comes from the file extension and the target URL from the upload type.
        val mime = getMimeType(file.extension) ?: throw UnsupportedOperationException("Only PNG and JPG formats are supported")
        val body = createUploadRequestBody(type, file, mime)
        val request = Request.Builder()
            .url(getUploadURL(type))
            .post(body)
            .build()

        return client.newCall(request)
    }

    /**
     * Sends three form fields: type carries type.value, fileName the bare file name, and file the
     * bytes under that name and MIME type.
     */
    private fun createUploadRequestBody(type: UploadType, file: File, mime: MediaType): RequestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("type", type.value)
        .addFormDataPart("fileName", file.name)
        .addFormDataPart("file", file.name, RequestBody.create(mime, file))
        .build()

    /**
     * The match ignores case, so photo.JPG maps to image/jpeg. Any other extension yields null,
     * which createUploadCall turns into an exception.
     */
    private fun getMimeType(extension: String) = when(extension.toLowerCase(Locale.ROOT)) {
        "jpg", "jpeg" -> mimeTypeJPG
        "png" -> mimeTypePNG
        else -> null
    }

    /**
     * The when is used as an expression, so it must cover every UploadType; a new upload type
     * needs a branch here before the code compiles. Both attachment kinds share attachmentURL.
     */
    private fun getUploadURL(type: UploadType) = when(type) {
        UploadType.manPhoto -> photoURL
        UploadType.attachment, UploadType.attachmentAdmin -> attachmentURL
    }

    /**
     * Each result is posted to the main thread and dropped if the callback's activity is finishing
     * by then.
     */
    private fun createUploadCallback(callback: UploadCallback) = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                if (callback.isAlive()) {
                    callback.onFailure(ResponseCode.networkError.code, e.localizedMessage)
                }
            }
        }

        override fun onResponse(call: Call, response: okhttp3.Response) {
            val data = response.body?.string();
            // The whole body must be an integer: "123" gives onSuccess(123). Anything else,
            // including a null body, reports parsingError with the raw body as the message.
            val result = data?.toIntOrNull();

            if (result != null) {
                handler.post {
                    if (callback.isAlive()) {
                        callback.onSuccess(result)
                    }
                }
            } else {
                handler.post {
                    if (callback.isAlive()) {
                        callback.onFailure(ResponseCode.parsingError.code, data)
                    }
                }
            }
        }
    }

    companion object Shared {
        /**
         * Shared instance. Because the token lives on the instance, a token stored through
         * initialize on shared is seen only by calls made through shared.
         */
        val shared = ServerAPI()
    }
}
