package app.core

import android.content.Context
import androidx.lifecycle.TaskLimiter
import app.http.ApiClient
import app.ingest.SyncLogItem
import app.messagequeue.MessageQueueDao
import app.messagequeue.QueueMessageEntity
import app.parser.CaptureMode
import app.parser.RawSmsMessage
import app.sender.DeviceSession
import app.sms2.CommonHelpers
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's data jobs, in four roles picked by the constructor as AppServices builds them: sync
 * (the inbox), message (captures, the sync log, the session), retry (the upload pass) and queue
 * (the inbox scan).
 */
class Repository private constructor(
    private val context: Context?,
    val dao: MessageQueueDao?,
    private val smsParser: SmsParser?,
    private val router: CaptureRouter?,
    private val contentSource: ContentSource?,
    private val limiter: TaskLimiter?,
    private val messages: Repository?,
    private val sync: Repository?,
    private val maxAttempts: Int,
    private val requeueAllDeadLetters: Boolean,
) {
    private val keyLock = Mutex()

    /** Sync: reads the inbox through the limiter. */
    constructor(contentSource: ContentSource, limiter: TaskLimiter) :
        this(null, null, null, null, contentSource, limiter, null, null, 0, false)

    /** Message: captures, the sync log, the session and the payload key, through the DAO. */
    constructor(dao: MessageQueueDao, smsParser: SmsParser, router: CaptureRouter) :
        this(null, dao, smsParser, router, null, null, null, null, 0, false)

    /**
     * Retry: one upload pass; a row is dead-lettered at its maxAttempts-th failure. The flag picks
     * whether the pass first requeues every dead letter or only the retry-exhausted ones.
     */
    constructor(context: Context, messages: Repository, maxAttempts: Int, requeueAllDeadLetters: Boolean) :
        this(context, null, null, null, null, null, messages, null, maxAttempts, requeueAllDeadLetters)

    /** Queue: scans the inbox into the queue, then prunes it. */
    constructor(dao: MessageQueueDao, messages: Repository, sync: Repository, limiter: TaskLimiter) :
        this(null, dao, null, null, null, limiter, messages, sync, 0, false)

    suspend fun readInbox(sinceEpochMs: Long, captureMode: CaptureMode): List<RawSmsMessage> =
        limiter!!.run { withContext(Dispatchers.IO) { contentSource!!.readInbox(sinceEpochMs, captureMode) } }

    suspend fun loadSession(): DeviceSession? =
        dao!!.readMetadata(SESSION_KEY)?.let { DeviceSession.fromJson(JSONObject(it)) }

    suspend fun saveSession(session: DeviceSession) {
        dao!!.writeMetadata(SESSION_KEY, session.toJson().toString(), System.currentTimeMillis())
    }

    /** Made once, on first use, and kept. */
    suspend fun installationId(): String = keyLock.withLock {
        dao!!.readMetadata(INSTALLATION_KEY)
            ?: UUID.randomUUID().toString().also { dao.writeMetadata(INSTALLATION_KEY, it, System.currentTimeMillis()) }
    }

    private suspend fun payloadKey(): ByteArray = keyLock.withLock {
        val stored = dao!!.readMetadata(PAYLOAD_KEY)
        if (stored != null) return@withLock Base64.getDecoder().decode(stored)
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        dao.writeMetadata(PAYLOAD_KEY, Base64.getEncoder().encodeToString(key), System.currentTimeMillis())
        key
    }

    /** The queue row for a deposit from a configured sender, or null when nothing is captured. */
    suspend fun toQueueMessage(raw: RawSmsMessage, captureKind: String): QueueMessageEntity? {
        val session = loadSession() ?: return null
        val parsed = router!!.route(raw, session) ?: return null
        val now = System.currentTimeMillis()
        val local = smsParser!!.toLocalJson(parsed, now)
        return QueueMessageEntity(
            id = raw.dedupKey,
            encryptedPayload = smsParser.encrypt(local.toString(), payloadKey()),
            providerId = parsed.providerId,
            parseStatus = parsed.parseQuality.name.lowercase(),
            receivedAtEpochMs = raw.receivedAtEpochMs,
            physicalEventKey = raw.physicalEventKey,
            sourceEventHash = raw.sourceEventKey,
            captureKind = captureKind,
            captureMode = raw.captureMode.name.lowercase(),
            status = "pending",
            attempts = 0,
            nextAttemptAtEpochMs = now,
            lastErrorCode = null,
            lastHttpStatus = null,
            createdAtEpochMs = now,
            updatedAtEpochMs = now,
            sentAtEpochMs = null,
        )
    }

    suspend fun capture(raw: RawSmsMessage, captureKind: String): Boolean =
        toQueueMessage(raw, captureKind)?.let { dao!!.tryClaim(it, false) } ?: false

    suspend fun decrypt(message: QueueMessageEntity): JSONObject =
        JSONObject(smsParser!!.decrypt(message.encryptedPayload, payloadKey()))

    suspend fun recentLogItems(limit: Int): List<SyncLogItem> = dao!!.recent(limit).map { message ->
        val local = decrypt(message)
        val amount = local.getJSONObject("deposit").getJSONObject("amount")
        val party = local.getJSONObject("deposit").getJSONObject("party")
        val value = amount.optString("value").ifEmpty { null }
        SyncLogItem(
            id = message.id,
            providerId = message.providerId,
            status = message.status,
            parseStatus = message.parseStatus,
            captureMode = message.captureMode,
            receivedAtEpochMs = message.receivedAtEpochMs,
            sentAtEpochMs = message.sentAtEpochMs,
            amount = value,
            currency = value?.let { amount.optString("currency") },
            account = party.optString("account_raw").ifEmpty { null },
            sender = local.getJSONObject("source").optString("sender").ifEmpty { null },
            attempts = message.attempts,
            lastErrorCode = message.lastErrorCode,
            lastHttpStatus = message.lastHttpStatus,
        )
    }

    /** Captures each inbox deposit as kind "inbox"; a repair scan refreshes rows not yet sent. */
    suspend fun scanInbox(captureMode: CaptureMode): Int {
        val since = System.currentTimeMillis() - SCAN_WINDOW_MS
        var captured = 0
        for (raw in sync!!.readInbox(since, captureMode)) {
            val message = messages!!.toQueueMessage(raw, "inbox") ?: continue
            if (limiter!!.run(dao!!.tryClaimTask(message, captureMode == CaptureMode.REPAIR))) captured++
        }
        limiter!!.run(dao!!.pruneTask())
        return captured
    }

    /** Uploads every due row once; returns how many were stored by the server. */
    suspend fun uploadPass(): Int {
        val messages = messages!!
        val dao = messages.dao!!
        val session = messages.loadSession() ?: return 0
        val api = ApiClient(context!!)
        val start = System.currentTimeMillis()
        dao.requeueStaleSending(start, start - STALE_SENDING_MS)
        dao.requeueDeadLetters(start, requeueAllDeadLetters)
        var sent = 0
        while (true) {
            val message = AppServices.claimLimiter.run(dao.claimNextTask(System.currentTimeMillis())).firstOrNull() ?: break
            val payload = CommonHelpers.buildSmsRepairPayload(session, messages.decrypt(message))
            val response = withContext(Dispatchers.IO) { api.send("POST", "/api/sms/deposits", payload, session.deviceToken) }
            val status = response.statusCode
            val httpStatus = status.takeIf { it > 0 }
            val now = System.currentTimeMillis()
            when {
                status in 200..299 -> {
                    dao.markSent(message.id, status, now)
                    sent++
                }
                status == 0 || status >= 500 || status in RETRYABLE_STATUSES ->
                    if (message.attempts + 1 >= maxAttempts) {
                        dao.markDeadLetter(message.id, "RETRY_EXHAUSTED_${response.errorCode}", httpStatus, now)
                    } else {
                        val delayMs = response.retryAfterSeconds?.times(1000)
                            ?: minOf(BASE_BACKOFF_MS shl minOf(message.attempts, 10), MAX_BACKOFF_MS)
                        dao.markFailed(message.id, response.errorCode, httpStatus, now + delayMs, now)
                    }
                else -> dao.markDeadLetter(message.id, response.errorCode, httpStatus, now)
            }
        }
        return sent
    }

    companion object {
        const val SESSION_KEY = "device_session"
        const val INSTALLATION_KEY = "installation_id"
        const val PAYLOAD_KEY = "payload_key"
        const val SCAN_WINDOW_MS = 30L * 24 * 60 * 60 * 1000
        const val STALE_SENDING_MS = 10L * 60 * 1000
        const val BASE_BACKOFF_MS = 30_000L
        const val MAX_BACKOFF_MS = 6L * 60 * 60 * 1000
        val RETRYABLE_STATUSES = setOf(401, 403, 408, 429)
    }
}
