// The start: runs the app in its host, Robolectric, with the stand-ins, and prints what the screen shows.
package stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.http.ApiClient
import com.alsebaee.privado.commerce.sms_sync.MainActivity
import com.alsebaee.privado.commerce.sms_sync.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        OrgServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences(ApiClient.PREFERENCES, 0).edit().putString(ApiClient.BASE_URL_KEY, server.baseUrl).commit()
            val inbox = Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
            val hourAgo = System.currentTimeMillis() - 3_600_000
            inbox.add("Jaib", "أضيف 5,000ر.ي تحويل مشترك رص:125,000ر.ي من محمد علي 77712345", hourAgo)
            inbox.add("Jawali", "استلمت مبلغ 3000 YER من 777123456 رصيدك هو 45000", hourAgo + 60_000)
            inbox.add("Jawali", "رمز التحقق الخاص بك 483920", hourAgo + 120_000)

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(activity) { true }
            show("The screen opened", activity)

            // The user allows SMS access and scans the organisation's activation QR code.
            shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
            val permissions = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
            activity.onRequestPermissionsResult(MainActivity.REQUEST_SMS, permissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
            val aliases = mapOf("jaib" to listOf("Jaib"), "jawali" to listOf("Jawali"), "mfloos" to listOf("MFloos"))
            val qr = server.issueActivationCode(aliases.keys.toList(), aliases)
            activity.requireViewById<View>(R.id.scan).performClick()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra(MainActivity.SCAN_RESULT, qr))
            settle(activity) { server.deposits.size == 2 && activity.requireViewById<View>(R.id.busy).visibility == View.GONE }
            show("After activation", activity)
        }
    }

    private fun settle(activity: MainActivity, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (!done() && System.currentTimeMillis() < deadline && !activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(title: String, activity: MainActivity) {
        fun text(id: Int) = activity.requireViewById<TextView>(id).text
        println("===== $title =====")
        println("[notice] ${text(R.id.notice)}")
        println("[providers]\n${text(R.id.providers)}")
        println("[sync log]\n${text(R.id.sync_log)}")
    }
}
