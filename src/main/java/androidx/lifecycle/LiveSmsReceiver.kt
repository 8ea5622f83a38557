package androidx.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony
import android.util.Log
import app.core.ContentSource
import app.core.Repository
import app.parser.CaptureMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import scheduling.UploadScheduler

/**
 * Live capture: listens for SMS_RECEIVED from the moment it is built and queues each deposit
 * while the session allows background capture.
 */
class LiveSmsReceiver(
    val context: Context,
    val contentSource: ContentSource,
    val messageRepository: Repository,
) : BroadcastReceiver() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        context.registerReceiver(this, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), Context.RECEIVER_EXPORTED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val raw = contentSource.fromIntent(intent, System.currentTimeMillis(), CaptureMode.LIVE) ?: return
        val pending = goAsync()
        scope.launch {
            try {
                val session = messageRepository.loadSession()
                if (session != null && session.backgroundEnabled && messageRepository.capture(raw, "broadcast") && session.autoSend) {
                    UploadScheduler.enqueueRepairUpload(context)
                }
            } catch (e: Exception) {
                Log.w("LiveSmsReceiver", "Live capture failed", e)
            } finally {
                pending.finish()
            }
        }
    }
}
