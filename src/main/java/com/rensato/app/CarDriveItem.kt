/*
 * Immutable value grouping tracks with display text, a count label and a repeat-all flag.
 */
package com.rensato.app

data class CarDriveItem(
    val id: String,
    val mediaId: String,
    val title: String,
    val subtitle: String,
    val tracksCountLabel: String,
    val autoRepeatAll: Boolean,
    val tracks: List<CarTrackItem>,
)
