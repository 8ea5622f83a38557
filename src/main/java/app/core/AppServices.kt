package app.core

import android.content.Context
import androidx.lifecycle.LiveSmsReceiver
import androidx.lifecycle.TaskLimiter
import app.parser.ProviderRegistry
import app.provider.CaptureOnlyProvider
import app.provider.DepositTransferParser
import app.provider.JawaliDepositParser
import app.provider.MfloosDepositParser
import com.alsebaee.privado.commerce.sms_sync.data.AppDatabase

class AppServices(context: Context) {
    val smsParser = SmsParser()
    /**
     * The same limiter instance is shared by syncRepository and queueRepository.
     */
    val limiter = TaskLimiter(27)
    val contentSource = ContentSource(context.applicationContext, smsParser)
    val syncRepository = Repository(contentSource, limiter)
    val messageRepository: Repository
    val retryRepository: Repository
    val queueRepository: Repository
    val liveReceiver: LiveSmsReceiver

    init {
        val db = AppDatabase.create(context.applicationContext)
        // Order of this list is the order handed to CaptureRouter.
        val providers = listOf(
            DepositTransferParser(),
            JawaliDepositParser(),
            MfloosDepositParser(),
            CaptureOnlyProvider(ProviderRegistry.requireProvider("haseb")),
            CaptureOnlyProvider(ProviderRegistry.requireProvider("onecash")),
            CaptureOnlyProvider(ProviderRegistry.requireProvider("floosk")),
        )
        val router = CaptureRouter(providers)
        // messageRepository must exist before liveReceiver, retryRepository and queueRepository,
        // which all take it.
        messageRepository = Repository(db.messageQueueDao(), smsParser, router)
        liveReceiver = LiveSmsReceiver(context.applicationContext, contentSource, messageRepository)
        retryRepository = Repository(context.applicationContext, messageRepository, 16, false)
        queueRepository = Repository(db.messageQueueDao(), messageRepository, syncRepository, limiter)
    }

    companion object {
        /**
         * Volatile makes a newly assigned instance visible to other threads without locking.
         */
        @Volatile
        var instance: AppServices? = null
        val claimLimiter = TaskLimiter(20)

        fun get(context: Context): AppServices =
            instance ?: synchronized(this) { instance ?: AppServices(context).also { instance = it } }
    }
}
