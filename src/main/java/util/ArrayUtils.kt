package util

object ArrayUtils {
    @JvmField
    val EMPTY_OBJECTS: Array<Any?> = emptyArray<Any?>()

    @JvmField
    val EMPTY_INTS: IntArray = IntArray(0)

    @JvmField
    val EMPTY_LONGS: LongArray = LongArray(0)

    // Searches the first `size` elements; returns the index of key or -(insertion point) - 1.
    @JvmStatic
    fun binarySearchInt(size: Int, key: Int, array: IntArray): Int {
        // Only indices below size are read, so the array may be longer than its sorted prefix;
        // size 0 returns -1.
        var hi = size - 1
        var lo = 0
        while (lo <= hi) {
            // Unsigned shift halves the sum correctly even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                lo = mid + 1
            } else if (midVal > key) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        // A miss never returns a value of 0 or more: key 5 in [1, 3, 7] leaves lo = 2 and returns
        // -3.
        return 0 - lo - 1
    }

    @JvmStatic
    fun binarySearchLong(array: LongArray, size: Int, key: Long): Int {
        var hi = size - 1
        var lo = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                lo = mid + 1
            } else if (midVal > key) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        return 0 - lo - 1
    }

    @JvmStatic
    fun throwIllegalArgument(message: String): Nothing {
        throw IllegalArgumentException(message)
    }
}
