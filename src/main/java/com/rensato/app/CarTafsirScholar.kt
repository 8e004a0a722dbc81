/*
 * Immutable value holding a tafsir scholar's name, description and surahs as playable tracks.
 */
package com.rensato.app

data class CarTafsirScholar(
    val id: String,
    val name: String,
    val description: String,
    val surahs: List<CarTrackItem>,
)
