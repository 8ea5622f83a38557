package app.core

import androidx.room.util.performSuspending
import app.parser.CaptureMode
import com.alsebaee.privado.commerce.sms_sync.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppTestBase() {
    private val sentAt = System.currentTimeMillis() / 1000 * 1000 - 60_000

    @Before
    fun queueTwoDeposits() = runBlocking {
        activate()
        inbox.add("Jaib", jaibDeposit, sentAt)
        inbox.add("Jawali", jawaliDeposit, sentAt + 1)
        // Each test starts with two deposits queued from the inbox, jaib first.
        services.queueRepository.scanInbox(CaptureMode.HISTORICAL_BACKFILL)
        Unit
    }

    private fun row(provider: String) = rows().single { it.providerId == provider }

    private fun sql(statement: String) = runBlocking {
        val db = services.messageRepository.dao!!.database as AppDatabase
        performSuspending(db, false, true) { it.prepare(statement).use { s -> s.step() } }
    }

    @Test
    fun uploadsEachRowOnceAndMarksItSent() = runBlocking {
        assertEquals(2, services.retryRepository.uploadPass())
        // Rows already sent are not claimed again.
        assertEquals(0, services.retryRepository.uploadPass())
        assertEquals(listOf("sent", "sent"), rows().map { it.status })
        assertEquals(201, row("jaib").lastHttpStatus)
        val stored = server.deposits.getValue(row("jaib").sourceEventHash!!)
        assertEquals("5000", stored.getJSONObject("transaction").getString("amount"))
        assertEquals("complete", stored.getJSONObject("parsing").getString("status"))
        assertEquals("Jaib", stored.getJSONObject("source").getString("sender"))
        assertEquals(services.messageRepository.installationId(), stored.getJSONObject("device").getString("installation_id"))
    }

    @Test
    fun rejectedRowIsDeadLetteredWithTheServersCode() = runBlocking {
        server.disableProvider("jawali")
        assertEquals(1, services.retryRepository.uploadPass())
        assertEquals(listOf("dead_letter", "PROVIDER_NOT_ENABLED", 422), row("jawali").let { listOf(it.status, it.lastErrorCode, it.lastHttpStatus) })
    }

    @Test
    fun unavailableServerLeavesRowsFailedUntilRetryAfter() = runBlocking {
        server.unavailable = true
        val before = System.currentTimeMillis()
        assertEquals(0, services.retryRepository.uploadPass())
        val failed = row("jaib")
        assertEquals(listOf("failed", "SERVICE_UNAVAILABLE", 503, 1), listOf(failed.status, failed.lastErrorCode, failed.lastHttpStatus, failed.attempts))
        // The retry time is at least 120_000 ms after the pass began.
        assertTrue(failed.nextAttemptAtEpochMs >= before + 120_000)
        server.unavailable = false
        // Until that retry time, nothing is claimed, even with the server back.
        assertEquals(0, services.retryRepository.uploadPass())
    }

    @Test
    fun networkFailureBacksOffAndTheSixteenthIsExhausted() = runBlocking {
        pointAt("http://127.0.0.1:1")
        val before = System.currentTimeMillis()
        services.retryRepository.uploadPass()
        val failed = row("jaib")
        assertEquals(listOf("failed", "NETWORK_ERROR", null), listOf(failed.status, failed.lastErrorCode, failed.lastHttpStatus))
        // The first network failure waits between 30 and 60 s.
        assertTrue(failed.nextAttemptAtEpochMs in before + 30_000..before + 60_000)
        // attempts = 15 makes the next failure the sixteenth. Clearing every retry time makes both
        // rows due now.
        sql("UPDATE message_queue SET attempts = 15, nextAttemptAtEpochMs = 0 WHERE providerId = 'jaib'")
        sql("UPDATE message_queue SET nextAttemptAtEpochMs = 0")
        services.retryRepository.uploadPass()
        assertEquals("RETRY_EXHAUSTED_NETWORK_ERROR" to "dead_letter", row("jaib").lastErrorCode to row("jaib").status)
        // jawali fails a second time and stays failed, not exhausted.
        assertEquals("failed" to 2, row("jawali").status to row("jawali").attempts)
        // The next pass requeues the exhausted row and sends it once the server is reachable.
        pointAt(server.baseUrl)
        sql("UPDATE message_queue SET nextAttemptAtEpochMs = 0")
        // Both rows go out in one pass, because the exhausted jaib row is requeued before
        // claiming.
        assertEquals(2, services.retryRepository.uploadPass())
    }

    @Test
    fun staleSendingAndAllDeadLettersAreRequeuedFirst() = runBlocking {
        server.disableProvider("jawali")
        services.retryRepository.uploadPass()
        // Makes jaib look like a send that stopped mid-way long ago.
        sql("UPDATE message_queue SET status = 'sending', updatedAtEpochMs = 0 WHERE providerId = 'jaib'")
        // The pass that requeues only retry-exhausted rows leaves the 422 row alone.
        assertEquals(1, services.retryRepository.uploadPass())
        assertEquals("dead_letter", row("jawali").status)
        // Built with true, this repository requeues every dead letter. The 422 row is sent again,
        // refused again, and counts as 0 sent.
        val requeueAll = Repository(app, services.messageRepository, 16, true)
        assertEquals(0, requeueAll.uploadPass())
        assertEquals(listOf("dead_letter", 1), row("jawali").let { listOf(it.status, it.attempts) })
        // The stale sending row was requeued and sent, which leaves no error code.
        assertNull(row("jaib").lastErrorCode)
    }
}
