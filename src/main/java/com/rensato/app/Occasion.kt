package com.rensato.app

/**
 * File-private, so only code in this file can create or read an Occasion.
 */
private data class Occasion(val label: String, val days: Int)
