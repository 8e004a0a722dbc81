package bf

/** Replaces each [c] with a no-break space (U+00A0), so a time like "5:12 AM" stays on one line. */
fun String.nonBreaking(c: Char): String = replace(c, '\u00A0')

/** Static form of [nonBreaking]. */
object e_2 {
    @JvmStatic
    fun M(s: String, c: Char): String = s.nonBreaking(c)
}
