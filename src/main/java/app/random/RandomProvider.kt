package app.random

import java.util.Random

abstract class RandomProvider {
    abstract fun getRandom(): Random
}

/** Gives each thread its own Random. */
class RandomThreadLocal : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
