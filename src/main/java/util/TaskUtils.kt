package util

/**
 * Unsigned multi-word arithmetic on little-endian IntArrays of [len] words.
 */
object TaskUtils {
    /**
     * Masking reads each signed word as its unsigned 32-bit value.
     */
    private const val M = 0xFFFFFFFFL

    /** z += x; returns the carry, 0 or 1. */
    @JvmStatic
    fun addInPlace(len: Int, x: IntArray, z: IntArray) = add(len, x, z, z)

    /** z -= x; returns the borrow, 0 or -1. */
    @JvmStatic
    fun subtractInPlace(len: Int, x: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            // The signed shift keeps the borrow. For example, 0 - 1 leaves the word 0xFFFFFFFF and
            // c at -1, which the next word takes.
            c += (z[i].toLong() and M) - (x[i].toLong() and M)
            z[i] = c.toInt()
            c = c shr 32
        }
        return c.toInt()
    }

    /** z = x + y; returns the carry, 0 or 1. */
    @JvmStatic
    fun add(len: Int, x: IntArray, y: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until len) {
            c += (x[i].toLong() and M) + (y[i].toLong() and M)
            z[i] = c.toInt()
            // Two words sum to at most 0x1FFFFFFFE, so the carry is 0 or 1. Reading x[i] and y[i]
            // before writing z[i] lets z alias either.
            c = c ushr 32
        }
        return c.toInt()
    }

    @JvmStatic
    fun isZero(x: IntArray, len: Int): Boolean {
        for (i in 0 until len) if (x[i] != 0) return false
        return true
    }

    @JvmStatic
    fun isOne(x: IntArray, len: Int): Boolean {
        // Word 0 is the least significant, and len must be at least 1.
        if (x[0] != 1) return false
        for (i in 1 until len) if (x[i] != 0) return false
        return true
    }

    /** Whether x >= y, both unsigned. */
    @JvmStatic
    fun greaterOrEqual(len: Int, x: IntArray, y: IntArray): Boolean {
        for (i in len - 1 downTo 0) {
            // Flipping the sign bit makes signed comparison order the words as unsigned. For
            // example, 0xFFFFFFFF then ranks above 1.
            val xi = x[i] xor Int.MIN_VALUE
            val yi = y[i] xor Int.MIN_VALUE
            if (xi < yi) return false
            if (xi > yi) return true
        }
        // Equal values count as greater or equal.
        return true
    }
}
