package androidx.lifecycle

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Runs at most permits of the handed suspend tasks at once; the others wait their turn. */
class TaskLimiter(permits: Int) {
    private val semaphore = Semaphore(permits)

    suspend fun <T> run(task: suspend () -> T): T = semaphore.withPermit { task() }
}
