/*
 * Immutable record of one playable track: identifiers, display names, stream, fallback and local
 * sources, offline and live flags, and playback duration, position and progress.
 */
package com.rensato.app

data class CarTrackItem(
    val number: Int?,
    val mediaId: String,
    val title: String,
    val arabicName: String,
    val englishName: String,
    val subtitle: String,
    val album: String,
    val streamUrl: String,
    val fallbackUrl: String,
    val artworkUrl: String,
    val localPath: String,
    val isOffline: Boolean,
    val isLive: Boolean,
    val durationMs: Long,
    val positionMs: Long,
    val progress: Double,
    val category: String,
)
