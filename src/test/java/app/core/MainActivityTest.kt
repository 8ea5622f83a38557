package app.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.alsebaee.privado.commerce.sms_sync.MainActivity
import com.alsebaee.privado.commerce.sms_sync.R
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {
    /**
     * Waits until the sync log has text, so each test starts after the screen's first load.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitFor { text(it, R.id.sync_log).isNotEmpty() } }

    private fun text(activity: MainActivity, id: Int) = activity.requireViewById<TextView>(id).text.toString()

    /** Taps the scan button and answers as the scanner app would. */
    private fun scan(activity: MainActivity, qr: String?, result: Int = Activity.RESULT_OK) {
        activity.requireViewById<View>(R.id.scan).performClick()
        // The scan button must start the scanner action. Its result is then fed back as the
        // scanner would answer.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity.SCAN_ACTION, started.action)
        shadowOf(activity).receiveResult(started, result, Intent().putExtra(MainActivity.SCAN_RESULT, qr))
    }

    private fun grant(activity: MainActivity, result: Int) {
        val permissions = arrayOf(android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS)
        // READ_SMS is always granted here. Only RECEIVE_SMS takes the given result.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_SMS, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, result))
    }

    private fun session() = runBlocking { services.messageRepository.loadSession() }

    private fun qr(change: JSONObject.() -> Unit = {}) =
        JSONObject(server.issueActivationCode(aliases.keys.toList(), aliases)).apply(change).toString()

    @Test
    fun opensWithoutSessionAndSaysHowToActivate() {
        val activity = open()
        assertTrue(text(activity, R.id.notice).contains("غير مفعل"))
        assertEquals("لا توجد رسائل ملتقطة بعد.", text(activity, R.id.sync_log))
        assertEquals("", text(activity, R.id.providers))
    }

    @Test
    fun deniedPermissionWarnsAndGrantedStartsTheInboxScan() {
        activate(autoSend = true)
        inbox.add("Jaib", jaibDeposit, System.currentTimeMillis() - 60_000)
        val activity = open()
        grant(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(text(activity, R.id.notice).contains("يجب منح READ_SMS"))
        // A denial starts no scan, so nothing is queued.
        assertTrue(rows().isEmpty())
        grant(activity, PackageManager.PERMISSION_GRANTED)
        assertTrue(text(activity, R.id.notice).contains("تم منح"))
        // With autoSend on, the scan started by the grant ends in an upload, so the row reaches
        // sent.
        waitFor { rows().singleOrNull()?.status == "sent" }
        assertEquals(1, server.deposits.size)
    }

    @Test
    fun validQrActivatesBackfillsUploadsAndListsProviders() {
        inbox.add("Jaib", jaibDeposit, System.currentTimeMillis() - 60_000)
        val activity = open()
        scan(activity, qr())
        // The busy indicator shows during activation and backfill, and is gone once the upload is
        // logged.
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.busy).visibility)
        waitFor { text(activity, R.id.sync_log).contains("تم الرفع للخادم") }
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.busy).visibility)
        assertEquals("تم تفعيل الجهاز.", text(activity, R.id.notice))
        assertTrue(text(activity, R.id.providers).lines().containsAll(listOf("• Jaib: Jaib", "• Jawali: Jawali")))
        val log = text(activity, R.id.sync_log)
        assertTrue(log.startsWith("Jaib · 5000 YER · الحساب 77712345\nمزامنة تاريخية · تم الرفع للخادم"))
        assertEquals("historical_backfill", rows().single().captureMode)
        assertEquals(aliases.keys.toList(), session()!!.providerIds)
    }

    @Test
    fun blankOrCancelledScanIsIgnored() {
        val activity = open()
        val notice = text(activity, R.id.notice)
        // A blank result and a cancelled scan both leave the notice and busy indicator as they
        // were.
        scan(activity, "  ")
        scan(activity, qr(), Activity.RESULT_CANCELED)
        assertEquals(notice, text(activity, R.id.notice))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.busy).visibility)
    }

    @Test
    fun badQrShowsItsErrorAndChangesNothing() {
        val activity = open()
        // Each altered code must show its own message. Cases run in order, each waiting for its
        // text.
        val cases = mapOf<String, JSONObject.() -> Unit>(
            "انتهت صلاحية رمز التفعيل." to { put("expires_at", "2020-01-01T00:00:00Z") },
            "إصدار رمز التفعيل غير مدعوم." to { put("version", 1) },
            "عنوان الخادم غير موثوق." to { put("api_base_url", "https://evil.example") },
            "رمز التفعيل لا يحتوي على مزود." to { put("provider_ids", org.json.JSONArray()) },
        )
        for ((message, change) in cases) {
            scan(activity, qr(change))
            waitFor { text(activity, R.id.notice) == message }
        }
        scan(activity, "not json")
        // Malformed JSON only has to replace the last case's message.
        waitFor { text(activity, R.id.notice) != cases.keys.last() }
        // None of the bad codes saves a session or lists providers.
        assertNull(session())
        assertEquals("", text(activity, R.id.providers))
    }

    @Test
    fun sessionRefreshKeepsTheOldSessionWhenTheServerRefuses() {
        val old = activate()
        server.disableProvider("haseb")
        val activity = open()
        // With haseb disabled on the server, the refreshed session drops it.
        runBlocking { activity.fetchMe() }
        assertEquals(listOf("jaib", "jawali", "mfloos"), session()!!.providerIds)
        // A revoked token makes the server refuse. The refresh must then keep the old aliases.
        runBlocking { services.messageRepository.saveSession(old.copy(deviceToken = "revoked")) }
        runBlocking { activity.fetchMe() }
        assertEquals("تعذر تحديث بيانات الجهاز: UNAUTHORIZED", text(activity, R.id.notice))
        assertEquals(old.senderAliases, session()!!.senderAliases)
    }
}
