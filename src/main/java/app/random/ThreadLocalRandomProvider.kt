/*
 * Implements getRandom by returning whatever Random its private RandomThreadLocal holder's get()
 * yields.
 */
package app.random

import java.util.Random

class ThreadLocalRandomProvider : RandomProvider() {

    private val randomHolder = RandomThreadLocal()

    override fun getRandom(): Random = randomHolder.get()
}
