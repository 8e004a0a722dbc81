/*
 * Tests the media browser service that the car and the phone's media controls bind. It covers the
 * browse tree built from a saved car catalog, playback started through the session's binder
 * callback, fallback streams, search, favourites, reciter choice, the sleep timer, the artwork
 * provider and MainActivity's media channel. setUp saves a small catalog through
 * SabeeliCarCatalogStore and records every ShadowMediaPlayer created, so lastPlayer is always the
 * newest one. Each test registers media info for the URLs it will play. Controller commands and
 * timers run on the main looper, so each command is followed by idling it.
 */
package com.rensato.app

import android.app.Application
import android.graphics.BitmapFactory
import android.media.browse.MediaBrowser.MediaItem
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import android.service.media.ResultProbe
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SabeeliMediaPlaybackServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val car = "com.google.android.projection.gearhead"
    /**
     * Reciter 118 is selected but has no serverUrl, while reciter 7 has one. Surah 1 has a
     * fallbackUrl. Surah 18 is featured and has an englishName. smart:only appears in no list
     * except smartDrive.
     */
    private val catalog = """{"lang":"en","sleepTimerMinutes":0,
        "labels":{"tabHome":"For You","sectionFeaturedSurahs":"Featured"},
        "reciters":[{"id":118,"isSelected":true},{"id":7,"name":"Seven","serverUrl":"https://example.invalid/r7"}],
        "featuredSurahs":[18],
        "surahs":[
          {"mediaId":"quran:surah:1","number":1,"title":"1. Al-Fatihah","streamUrl":"https://example.invalid/afs/001.mp3",
           "fallbackUrl":"https://example.invalid/b/001.mp3"},
          {"mediaId":"quran:surah:18","number":18,"title":"18. Al-Kahf","englishName":"Al-Kahf",
           "streamUrl":"https://example.invalid/afs/018.mp3"}],
        "trafficCalmDuas":[{"mediaId":"recitation:calm:1","title":"Calm"}],
        "smartDrive":[{"mediaId":"smart:only","title":"Only here","streamUrl":"https://example.invalid/s.mp3"}]}"""
    private var lastPlayer: ShadowMediaPlayer? = null

    @Before fun setUp() {
        SabeeliCarCatalogStore.save(app, catalog)
        // Runs for each MediaPlayer created, and the newest one overwrites the field.
        ShadowMediaPlayer.setCreateListener { _, shadow -> lastPlayer = shadow }
    }

    private fun media(vararg urls: String) = urls.forEach {
        // Registers a duration of 7,200,000 ms, which is two hours, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(7_200_000, 0))
    }

    /** The manifest's service, as the car and the phone's media controls bind it. */
    private fun service(): SabeeliMediaPlaybackService =
        Robolectric.buildService(SakinahMediaPlaybackService::class.java).create().get()

    /**
     * onLoadChildren hands its list to the probe's Result, and value is what was sent.
     */
    private fun children(s: SabeeliMediaPlaybackService, id: String): List<MediaItem> =
        ResultProbe<MutableList<MediaItem>>(s).also { s.onLoadChildren(id, it) }.value

    /** The session's binder callback, which the system calls for a controller (the car, the phone). */
    private fun controls(s: SabeeliMediaPlaybackService) =
        MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }
            .get(s.session) as MediaSession.CallbackStub

    private fun play(s: SabeeliMediaPlaybackService, mediaId: String) {
        // The caller is the car package with pid 1 and uid 1000, and the command is handled once
        // the looper is idled.
        controls(s).onPlayFromMediaId(car, 1, 1000, mediaId, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun rootHasTheTabsAndTheQuranTabItsSections() {
        val s = service()
        // The root's children are the tabs, and the first tab takes its title from the catalog's
        // tabHome label.
        val tabs = children(s, s.onGetRoot(car, 1000, null).rootId)
        assertEquals(listOf("For You", "Quran", "Adhkar", "Library"), tabs.map { it.description.title })
        assertEquals("content://${app.packageName}.carartwork/tab/home", tabs[0].description.iconUri.toString())
        assertEquals(listOf("Active Reciter", "Featured", "All 114 Surahs"),
            children(s, tabs[1].mediaId!!).map { it.description.title })
    }

    @Test fun playFromMediaIdPlaysTheTrackInItsQueue() {
        media("https://example.invalid/afs/018.mp3")
        val s = service()
        play(s, "quran:surah:18")
        assertEquals(PlaybackState.STATE_PLAYING, s.playbackState!!.state)
        assertEquals(1L, s.playbackState!!.activeQueueItemId)
        assertEquals("18. Al-Kahf", s.metadata!!.description.title)
        val buttons = shadowOf(s).lastForegroundNotification.actions
        assertEquals(5, buttons.size)
        // The notification's pause button reaches the service as an intent.
        s.onStartCommand(shadowOf(buttons[2].actionIntent).savedIntent, 0, 2)
        assertEquals(PlaybackState.STATE_PAUSED, s.playbackState!!.state)
    }

    @Test fun fallbackUrlWhenTheStreamFails() {
        // setDataSource throws on the stream URL, so playing only succeeds if the service moves on
        // to the surah's fallbackUrl.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.invalid/afs/001.mp3"), IOException("offline"))
        media("https://example.invalid/b/001.mp3")
        val s = service()
        play(s, "quran:surah:1")
        assertEquals(PlaybackState.STATE_PLAYING, s.playbackState!!.state)
        assertEquals(DataSource.toDataSource("https://example.invalid/b/001.mp3"), lastPlayer!!.dataSource)
    }

    @Test fun playFromSearchPlaysTheFirstMatchAndAFolderStopsIt() {
        media("https://example.invalid/afs/018.mp3")
        val s = service()
        // The query matches surah 18's englishName despite the different case, and the first match
        // plays.
        controls(s).onPlayFromSearch(car, 1, 1000, "kahf", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("quran:surah:18", s.metadata!!.description.mediaId)
        // A folder can't be played: the track playing stops, then the error is published.
        play(s, "juz:30")
        assertEquals(PlaybackState.STATE_ERROR, s.playbackState!!.state)
        // END is the state of a player that has been released.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer!!.state)
    }

    @Test fun heartTogglesTheFavourite() {
        media("https://example.invalid/afs/018.mp3")
        val s = service()
        play(s, "quran:surah:18")
        // The heart is a session custom action. Its state is stored in the catalog store and shows
        // up in section:favorites and as the filled icon.
        controls(s).onCustomAction(car, 1, 1000, SabeeliMediaPlaybackService.CUSTOM_FAVORITE, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SabeeliCarCatalogStore.isFavorite(app, "quran:surah:18"))
        assertEquals(listOf("quran:surah:18"), children(s, "section:favorites").map { it.mediaId })
        assertEquals(R.drawable.ic_car_favorite_filled,
            s.playbackState!!.customActions.single { it.action == SabeeliMediaPlaybackService.CUSTOM_FAVORITE }.icon)
    }

    @Test fun chosenReciterReplaysTheSurah() {
        media("https://example.invalid/afs/018.mp3", "https://example.invalid/r7/018.mp3")
        val s = service()
        play(s, "quran:surah:18")
        // A select_reciter media id replays the current surah from the reciter's serverUrl
        // followed by the three-digit surah file name.
        play(s, "quran:select_reciter:7")
        assertEquals(DataSource.toDataSource("https://example.invalid/r7/018.mp3"), lastPlayer!!.dataSource)
        assertEquals(PlaybackState.STATE_PLAYING, s.playbackState!!.state)
    }

    @Test fun catalogSleepTimerPausesPlayback() {
        SabeeliCarCatalogStore.save(app, catalog.replace("\"sleepTimerMinutes\":0", "\"sleepTimerMinutes\":15"))
        media("https://example.invalid/afs/018.mp3")
        val s = service()
        play(s, "quran:surah:18")
        // Advances the main looper's clock by the catalog's 15 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals(PlaybackState.STATE_PAUSED, s.playbackState!!.state)
    }

    @Test fun artworkProviderReturnsAPng() {
        val bytes = app.contentResolver.openInputStream(SabeeliCarArtworkProvider.badgeCoverUri(app, "quran"))!!
            .use { it.readBytes() }
        // The first four bytes of the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), bytes.copyOf(4))
        assertEquals(256, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test fun catalogFileTooShortFallsBackToTheBuiltInOne() {
        // Clears the store's static cache, so load reads the file again instead of returning the
        // catalog saved in setUp.
        SabeeliCarCatalogStore::class.java.getDeclaredField("cachedCatalog").apply { isAccessible = true }.set(null, null)
        // A catalog with no tracks is not used, so load returns the built-in catalog with its 11
        // surahs.
        File(app.filesDir, "car_catalog_v1.json").writeText("""{"lang":"ar"}""")
        assertEquals(11, SabeeliCarCatalogStore.load(app).surahs.size)
    }

    @Test fun mediaChannelSavesTheCatalogAndPassesTheChoices() {
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
        media("https://example.invalid/afs/001.mp3")
        val s = service()
        // The running service reads the newly saved catalog, so the renamed label shows at the
        // root without a restart.
        dart.call(MainActivity.CHANNEL_MEDIA, "updateCarCatalog", mapOf("json" to catalog.replace("For You", "Home")))
        assertEquals("Home", children(s, SabeeliMediaPlaybackService.ROOT_ID)[0].description.title)
        play(s, "quran:surah:1")
        // toggleFavorite answers the new favourite state, and idling lets the service publish its
        // playback state again.
        assertEquals(true, dart.call(MainActivity.CHANNEL_MEDIA, "toggleFavorite", mapOf("mediaId" to "quran:surah:1")).value)
        shadowOf(Looper.getMainLooper()).idle()
        // The car's now-playing heart follows the phone's toggle.
        assertEquals(R.drawable.ic_car_favorite_filled,
            s.playbackState!!.customActions.single { it.action == SabeeliMediaPlaybackService.CUSTOM_FAVORITE }.icon)
        assertEquals(listOf("quran:surah:1"), dart.call(MainActivity.CHANNEL_MEDIA, "getFavoriteIds", null).value)
        assertEquals(true, dart.call(MainActivity.CHANNEL_MEDIA, "selectReciter", mapOf("reciterId" to 7)).value)
        // After reciter 7 is chosen, stored stream URLs are built from its serverUrl.
        assertEquals("https://example.invalid/r7/001.mp3", SabeeliCarCatalogStore.findTrack(app, "quran:surah:1")!!.streamUrl)
    }

    // Slips mended in the store.

    @Test fun trackOnlyInSmartDrivePlays() {
        media("https://example.invalid/s.mp3")
        val s = service()
        play(s, "smart:only")
        // Lookup finds a track that exists only under smartDrive.
        assertEquals("smart:only", s.metadata!!.description.mediaId)
    }

    @Test fun arabicWorryKeywordMatchesOnlyAsAWord() {
        // The one-word query matches the calm dua. The phrase contains the same two letters only
        // inside a longer word and matches nothing.
        assertEquals(listOf("recitation:calm:1"), SabeeliCarCatalogStore.searchTracks(app, "هم").map { it.mediaId })
        assertEquals(emptyList<String>(), SabeeliCarCatalogStore.searchTracks(app, "اللهم اغفر لي").map { it.mediaId })
    }
}
