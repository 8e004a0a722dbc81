/*
 * Immutable value describing a juz by number and media id, with its starting surah and listed
 * surah numbers.
 */
package com.rensato.app

data class CarJuzEntry(
    val juzNumber: Int,
    val mediaId: String,
    val title: String,
    val subtitle: String,
    val startSurahNumber: Int,
    val surahNumbers: List<Int>,
)
