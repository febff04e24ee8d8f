/*
 * Packs a size into one Long, e.g. packSize(2, 3) is 0x0000000200000003.
 */
package graphics.geometry

/** A width and a height packed into one Long: the width in the high 32 bits. */
object PackedSize {
    /** No size: the packing of -1 by -1, which no real size gives. */
    fun unspecified(): Long = packSize(-1, -1)
}

/**
 * The mask keeps a negative height out of the width's bits; -1 by -1 packs to -1L.
 */
fun packSize(width: Int, height: Int): Long = (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)
