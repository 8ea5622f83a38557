/*
 * Supplies the calling thread's ThreadLocalRandom as the provider's random source.
 */
package app.random2

import app.random.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomProvider() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
