/*
 * Holds one immutable snapshot of what a car media browser shows: language and text direction,
 * labels, the selected reciter, and category lists of playable items, scholars, audiobooks and
 * drives.
 */
package com.rensato.app

/**
 * Catalogs compare equal when every field matches, and copy() can change single fields; omitted
 * optional lists default to empty and sleepTimerMinutes to 0, but the other fields must always be
 * passed.
 */
data class SabeeliCarCatalog(
    val lang: String,
    val isRtl: Boolean,
    val sleepTimerMinutes: Int = 0,
    val favoriteIds: List<String> = emptyList(),
    val labels: CarLabels,
    val selectedReciter: CarReciter,
    val reciters: List<CarReciter>,
    val featuredSurahs: List<Int>,
    val surahs: List<CarTrackItem>,
    val juzList: List<CarJuzEntry> = emptyList(),
    val adhkar: List<CarTrackItem>,
    val travelDuas: List<CarTrackItem> = emptyList(),
    val dhikrLoops: List<CarTrackItem> = emptyList(),
    val trafficCalmDuas: List<CarTrackItem> = emptyList(),
    val rainDuas: List<CarTrackItem> = emptyList(),
    val afterPrayerAdhkar: List<CarTrackItem> = emptyList(),
    val nightAdhkar: List<CarTrackItem> = emptyList(),
    val ruqyah: List<CarTrackItem>,
    val radio: List<CarTrackItem>,
    val tafsirScholars: List<CarTafsirScholar>,
    val podcasts: List<CarTrackItem>,
    val audiobooks: List<CarAudiobook>,
    val mutun: List<CarTrackItem>,
    val drives: List<CarDriveItem> = emptyList(),
    val favorites: List<CarTrackItem> = emptyList(),
    val resume: List<CarTrackItem>,
    val smartDrive: List<CarTrackItem>,
    val downloads: List<CarTrackItem>
)
