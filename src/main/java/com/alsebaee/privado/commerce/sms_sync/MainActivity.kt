package com.alsebaee.privado.commerce.sms_sync

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import app.core.ActivationResult
import app.core.ActivityCallback
import app.core.AppServices
import app.core.LogFormatter
import app.http.ApiClient
import app.parser.CaptureMode
import app.parser.ProviderRegistry
import app.sender.DeviceSession
import app.sms2.CommonHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The one screen: activation by QR, the providers with their sender aliases, and the sync log.
 */
class MainActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private lateinit var services: AppServices
    private var session: DeviceSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        services = AppServices.get(this)
        requireViewById<Button>(R.id.scan).setOnClickListener { startScan() }
        requestPermissions(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), REQUEST_SMS)
        lifecycleScope.launch { render() }
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_SMS) {
            val grants = permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
            ActivityCallback(this, 0).onActivityResult(grants)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SCAN) {
            val token = if (resultCode == RESULT_OK) data?.getStringExtra(SCAN_RESULT) else null
            ActivityCallback(this, 1).onActivityResult(ActivationResult(token))
        }
    }

    private fun startScan() {
        try {
            startActivityForResult(Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"), REQUEST_SCAN)
        } catch (e: ActivityNotFoundException) {
            showNotice("لا يوجد تطبيق لمسح رمز QR على الجهاز.", true)
        }
    }

    /** Checks the QR, activates the device, saves the session, then backfills the inbox and uploads. */
    suspend fun activate(token: String) {
        try {
            val qr = CommonHelpers.parseActivationCode(token)
            val messages = services.messageRepository
            val installationId = messages.installationId()
            val body = JSONObject()
                .put("activation_code", qr.activationCode)
                .put("organization_reference", qr.organizationReference)
                .put("installation_id", installationId)
            val response = withContext(Dispatchers.IO) { ApiClient(this@MainActivity).send("POST", "/api/device/activate", body, null) }
            check(response.statusCode in 200..299) { "تعذر تفعيل الجهاز: ${response.errorCode}" }
            val activated = DeviceSession.fromServer(JSONObject(response.body), installationId, qr.providerIds, qr.backgroundEnabled, qr.autoSend, null)
            messages.saveSession(activated)
            session = activated
            messages.dao!!.requeueDeadLetters(System.currentTimeMillis(), true)
            showNotice("تم تفعيل الجهاز.", false)
            render()
            services.queueRepository.scanInbox(CaptureMode.HISTORICAL_BACKFILL)
            services.retryRepository.uploadPass()
            render()
        } catch (e: Exception) {
            showNotice(e.message ?: "تعذر تفعيل الجهاز.", true)
        } finally {
            setBusy(false)
        }
    }

    /** Refreshes the session from the server; what the answer leaves out stays as it was. */
    suspend fun fetchMe() {
        val previous = services.messageRepository.loadSession() ?: return
        val response = withContext(Dispatchers.IO) { ApiClient(this@MainActivity).send("GET", "/api/device/me", null, previous.deviceToken) }
        try {
            check(response.statusCode in 200..299) { "تعذر تحديث بيانات الجهاز: ${response.errorCode}" }
            val refreshed = DeviceSession.fromServer(
                JSONObject(response.body), previous.installationId, previous.providerIds, previous.backgroundEnabled, previous.autoSend, previous,
            )
            services.messageRepository.saveSession(refreshed)
            session = refreshed
        } catch (e: Exception) {
            showNotice(e.message ?: "تعذر تحديث بيانات الجهاز.", true)
        }
        render()
    }

    private suspend fun render() {
        val current = services.messageRepository.loadSession()
        session = current
        if (current == null) {
            requireViewById<TextView>(R.id.providers).text = ""
            if (requireViewById<TextView>(R.id.notice).text.isNullOrEmpty()) {
                showNotice("الجهاز غير مفعل. اضغط \"مسح رمز التفعيل\" وامسح رمز QR من لوحة المنشأة.", false)
            }
        } else {
            requireViewById<TextView>(R.id.providers).text = current.senderAliases.entries.joinToString("\n") { LogFormatter(this, 0)(it) }
        }
        val log = services.messageRepository.recentLogItems(LOG_SIZE)
        requireViewById<TextView>(R.id.sync_log).text = log.joinToString("\n\n") { LogFormatter(this, 1)(it) }.ifEmpty { "لا توجد رسائل ملتقطة بعد." }
    }

    fun showNotice(text: String, isError: Boolean) {
        val notice = requireViewById<TextView>(R.id.notice)
        notice.text = text
        notice.setTextColor(if (isError) Color.rgb(176, 0, 32) else Color.rgb(27, 94, 32))
    }

    fun setBusy(busy: Boolean) {
        requireViewById<ProgressBar>(R.id.busy).visibility = if (busy) View.VISIBLE else View.GONE
        requireViewById<Button>(R.id.scan).isEnabled = !busy
    }

    fun providerName(providerId: String): String =
        session?.providerMetadataById?.get(providerId)?.displayName
            ?: ProviderRegistry.findProvider(providerId)?.displayName
            ?: providerId

    companion object {
        const val REQUEST_SMS = 1
        const val REQUEST_SCAN = 2
        const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
        const val SCAN_RESULT = "SCAN_RESULT"
        const val LOG_SIZE = 50
    }
}
