package scheduling

import android.content.Context
import android.util.Log
import app.core.AppServices
import app.parser.CaptureMode
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs a repair scan of the inbox, then an upload pass, in the background, one run at a time. */
object UploadScheduler {
    /**
     * A failed run is logged instead of crashing the process. Under SupervisorJob, one failed run
     * does not cancel later runs.
     */
    private val failures = CoroutineExceptionHandler { _, error -> Log.w("UploadScheduler", "Repair upload failed", error) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + failures)
    private val running = Mutex()

    fun enqueueRepairUpload(context: Context): Job {
        val services = AppServices.get(context)
        return scope.launch {
            // Overlapping calls wait here, so scans and passes never interleave. The scan runs
            // first so rows it finds are uploaded in the same run.
            running.withLock {
                services.queueRepository.scanInbox(CaptureMode.REPAIR)
                services.retryRepository.uploadPass()
            }
        }
    }
}
