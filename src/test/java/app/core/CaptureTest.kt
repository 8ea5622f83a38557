package app.core

import app.parser.CaptureMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Radio

@RunWith(RobolectricTestRunner::class)
class CaptureTest : AppTestBase() {
    /**
     * Rounded down to whole seconds and moved a minute back, so 123_456 ms becomes 63_000 ms. The
     * source time read back at the end compares equal to this.
     */
    private val sentAt = System.currentTimeMillis() / 1000 * 1000 - 60_000

    @Test
    fun liveDepositBecomesOneEncryptedPendingRow() {
        activate()
        // Only the last delivery is a deposit from a known sender. The code message and the
        // deposit from a phone number add no row.
        Radio.deliver(app, "Jaib", "رمز التحقق الخاص بك 483920", sentAt)
        Radio.deliver(app, "+967777000111", jaibDeposit, sentAt)
        Radio.deliver(app, "Jaib", jaibDeposit, sentAt)
        waitFor { rows().isNotEmpty() }
        // Waits past the first row so that an extra row from the earlier deliveries would make
        // single() fail.
        Thread.sleep(300)
        val row = rows().single()
        assertEquals(listOf("pending", "broadcast", "live", "jaib"), listOf(row.status, row.captureKind, row.captureMode, row.providerId))
        // The stored payload must not hold the account digits in plain text.
        assertFalse(row.encryptedPayload.contains("77712345"))
        val local = local(row)
        val deposit = local.getJSONObject("deposit")
        assertEquals("5000", deposit.getJSONObject("amount").getString("value"))
        assertEquals("125000", deposit.getJSONObject("balance_after").getString("value"))
        assertEquals("77712345", deposit.getJSONObject("party").getString("account_normalized_digits"))
        assertEquals("محمد علي", deposit.getJSONObject("party").getString("name_raw"))
        assertEquals("complete_identity", local.getJSONObject("parsing").getString("status"))
        assertEquals(jaibDeposit, local.getJSONObject("raw_message").getString("text"))
        assertEquals(sentAt, local.getJSONObject("source").getLong("sent_at_epoch_ms"))
    }

    @Test
    fun liveCaptureNeedsBackgroundPermissionFromTheSession() = runBlocking {
        activate(background = false)
        Radio.deliver(app, "Jaib", jaibDeposit, sentAt)
        // There is no condition to wait for, so this sleeps and then idles the looper once before
        // checking that nothing was stored.
        Thread.sleep(500)
        waitFor { true }
        assertTrue(rows().isEmpty())
    }

    @Test
    fun inboxScanCapturesEachProviderOnceAndSkipsTheRest() = runBlocking {
        activate()
        inbox.add("Jawali", jawaliDeposit, sentAt)
        inbox.add("MFloos", "تم ايداع مبلغ 2500 YER من: علي احمد المرجع: 123456", sentAt + 1)
        inbox.add("Haseb", "تم استلام حوالة بمبلغ 1000 ريال", sentAt + 2)
        inbox.add("Haseb", "رمز التحقق الخاص بك 483920", sentAt + 3)
        inbox.add("Unknown", jaibDeposit, sentAt + 4)
        // Of six messages, three are captured. The code message, the unknown sender and this
        // 40-day-old deposit are not.
        inbox.add("Jaib", jaibDeposit, sentAt - 40L * 24 * 3600 * 1000)
        assertEquals(3, services.queueRepository.scanInbox(CaptureMode.HISTORICAL_BACKFILL))
        val byProvider = rows().associateBy { it.providerId }
        assertEquals(setOf("jawali", "mfloos", "haseb"), byProvider.keys)
        assertEquals("partial_identity", byProvider.getValue("mfloos").parseStatus)
        assertEquals("historical_backfill", byProvider.getValue("haseb").captureMode)
        val haseb = local(byProvider.getValue("haseb"))
        assertEquals("unparsed", haseb.getJSONObject("parsing").getString("status"))
        assertEquals("777123456", local(byProvider.getValue("jawali")).getJSONObject("deposit").getJSONObject("party").getString("account_raw"))
        // A second scan and a broadcast of the same event add nothing.
        assertEquals(0, services.queueRepository.scanInbox(CaptureMode.REPAIR))
        // A broadcast of an already scanned message is refused, so the row count stays 3.
        assertFalse(services.messageRepository.capture(services.contentSource.readInbox(0, CaptureMode.LIVE).first { it.sender == "Jawali" }, "broadcast"))
        assertEquals(3, rows().size)
    }
}
