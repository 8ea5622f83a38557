package app.core

import android.app.Application
import android.os.Looper
import app.http.ApiClient
import app.messagequeue.QueueMessageEntity
import app.sender.DeviceSession
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OrgServer
import stubs.SmsInbox

/** Starts the server and inbox stand-ins and the app's services, pointed at the server. */
abstract class AppTestBase {
    lateinit var server: OrgServer
    lateinit var inbox: SmsInbox
    lateinit var app: Application
    lateinit var services: AppServices

    val aliases = mapOf("jaib" to listOf("Jaib"), "jawali" to listOf("Jawali"), "mfloos" to listOf("MFloos"), "haseb" to listOf("Haseb"))
    val jaibDeposit = "أضيف 5,000ر.ي تحويل مشترك رص:125,000ر.ي من محمد علي 77712345"
    val jawaliDeposit = "استلمت مبلغ 3000 YER من 777123456 رصيدك هو 45000"

    @Before
    fun startStandIns() {
        server = OrgServer()
        app = RuntimeEnvironment.getApplication()
        // The base URL is written before services are built, so they start out pointed at this
        // test's server.
        pointAt(server.baseUrl)
        inbox = Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        // Clearing the shared instance forces a fresh AppServices per test, instead of one left
        // over from an earlier test.
        AppServices.instance = null
        services = AppServices.get(app)
    }

    @After
    fun stopServer() = server.close()

    fun pointAt(baseUrl: String) {
        // commit() writes synchronously, so a request made right after already reads the new URL.
        app.getSharedPreferences(ApiClient.PREFERENCES, 0).edit().putString(ApiClient.BASE_URL_KEY, baseUrl).commit()
    }

    /** Activates the device against the server as the screen does, without the screen. */
    fun activate(background: Boolean = true, autoSend: Boolean = false): DeviceSession = runBlocking {
        // The saved session keeps the aliases sent to the server, so the four senders are
        // recognised in later captures.
        val qr = JSONObject(server.issueActivationCode(aliases.keys.toList(), aliases, backgroundEnabled = background, autoSend = autoSend))
        val installationId = services.messageRepository.installationId()
        val body = JSONObject().put("activation_code", qr.getString("activation_code"))
            .put("organization_reference", qr.getString("organization_reference")).put("installation_id", installationId)
        val response = ApiClient(app).send("POST", "/api/device/activate", body, null)
        DeviceSession.fromServer(JSONObject(response.body), installationId, aliases.keys.toList(), background, autoSend, null)
            .also { services.messageRepository.saveSession(it) }
    }

    fun rows(): List<QueueMessageEntity> = runBlocking { services.messageRepository.dao!!.recent(-1) }

    fun local(row: QueueMessageEntity): JSONObject = runBlocking { services.messageRepository.decrypt(row) }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    fun waitFor(condition: () -> Boolean) {
        // Fails after 15 s. Idling the main looper on each turn lets callbacks posted from other
        // threads run while waiting.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
