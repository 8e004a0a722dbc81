/*
 * Immutable value holding an audiobook's display text, artwork URL, chapter-count label and
 * chapter tracks.
 */
package com.rensato.app

data class CarAudiobook(
    val id: String,
    val title: String,
    val subtitle: String,
    val artworkUrl: String,
    val chaptersCountLabel: String,
    val chapters: List<CarTrackItem>,
)
