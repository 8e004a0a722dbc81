package com.rensato.app

/**
 * Internal, so the Java and Kotlin widget code of this module can create and read an Occasion.
 */
internal data class Occasion(val label: String, val days: Int)
