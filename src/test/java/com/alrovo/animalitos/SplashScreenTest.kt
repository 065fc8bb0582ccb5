/*
 * Runs SplashScreen from the launcher under different server setups: offered updates, refused and
 * partial downloads, a missing pack, expired sessions and no network. A field initializer starts a
 * fresh server for each test instance and holds on to it. launch records every status and progress
 * text in order, then lets time run until its condition holds. Tests then read the recorded texts,
 * the files in the cache, the server's served download offsets and the next started activity.
 * Host.stop after each test closes the activities.
 */
package com.alrovo.animalitos

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.alrovo.animalitos.config.Configuration
import com.alrovo.animalitos.controllers.CurrentDataStore
import com.alrovo.animalitos.controllers.ResourceManager
import com.alrovo.animalitos.controllers.RoulettePlayerHolder
import com.alrovo.animalitos.http.HTTP
import com.alrovo.animalitos.models.GameOptions
import com.alrovo.animalitos.models.User
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val statuses = mutableListOf<String>()
    private val progress = mutableListOf<String>()
    /**
     * Runs while the test instance is built, so each test gets its own server.
     */
    private val server = Host.start()

    /** Opens the app and lets time run until [done], keeping each status and progress shown. */
    private fun launch(done: (SplashScreen) -> Boolean): ActivityController<SplashScreen> {
        // Texts are kept in the order shown, so last() is the current one.
        val splash = Host.launch { id, text -> (if (id == R.id.status) statuses else progress) += text }
        Host.runUntil(300_000) { done(splash.get()) }
        return splash
    }

    @After
    fun stop() = Host.stop()

    private fun string(id: Int) = app.getString(id)

    /**
     * 300 000 random bytes; formatBytes shows this as "293.0 KB", since 300 000 / 1024 ≈ 292.97.
     */
    private fun apk() = File(app.cacheDir, "offered.apk").apply { writeBytes(Random.nextBytes(300_000)) }

    /**
     * The updater names its file by the uppercase hash plus ".apk", with ".part" added while
     * downloading.
     */
    private fun updaterFile(hash: String, suffix: String) = File(app.cacheDir, "updater/${hash.uppercase()}.apk$suffix")

    @Test
    fun offeredUpdateResumesItsDownloadAndStartsTheInstaller() {
        val apk = apk()
        server.offerUpdate(apk)
        // The first 100 000 bytes are already on disk, so the download should resume there.
        updaterFile(GameServer.sha256(apk), ".part").apply { parentFile!!.mkdirs() }
            .writeBytes(apk.readBytes().copyOf(100_000))

        val splash = launch { statuses.last() == string(R.string.upd_ready) }
        Host.runUntil(1_000)

        // The installer is opened by a VIEW intent on a file provider content URI for the finished
        // file.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.alrovo.ruletaanimalitos.fileprovider/updater/${GameServer.sha256(apk).uppercase()}.apk",
            install.data.toString())
        // Only one request was served, and it started at offset 100 000.
        assertEquals(listOf(100_000L), server.downloadsServed)
        assertEquals("293.0 KB/293.0 KB", progress.last())
        // The splash stays open after handing over to the installer.
        assertFalse(splash.get().isFinishing)
    }

    @Test
    fun updaterAsksAFreshUrlOnRefusalAndRestartsOnARangePastTheEnd() {
        val apk = apk()
        server.offerUpdate(apk)
        server.deniedDownloads = 1
        // The part file already holds the whole apk, so resuming would ask for a range starting
        // past the end.
        updaterFile(GameServer.sha256(apk), ".part").apply { parentFile!!.mkdirs() }.writeBytes(apk.readBytes())

        launch { statuses.last() == string(R.string.upd_ready) }

        // After one refused URL and the fresh one, a single download from 0 was served.
        assertEquals(listOf(0L), server.downloadsServed)
        assertTrue(apk.readBytes().contentEquals(updaterFile(GameServer.sha256(apk), "").readBytes()))
    }

    @Test
    fun updateWithAWrongHashIsDeletedAndNotInstalled() {
        val apk = apk()
        // The announced hash does not match the file.
        server.offerUpdate(apk, hashHex = "00".repeat(32))

        val splash = launch { statuses.last() == string(R.string.upd_inf_incomplete) }
        Host.runUntil(1_000)

        assertNull(shadowOf(app).nextStartedActivity)
        // No file is kept under that hash.
        assertFalse(updaterFile("00".repeat(32), "").exists())
        assertFalse(splash.get().isFinishing)
    }

    @Test
    fun videoPackIsDownloadedVerifiedUnpackedAndThenKept() {
        launch { it.isFinishing }

        val videos = ResourceManager.hdDir(app).list()!!.sorted()
        // The pack unpacks into 39 videos, base and one drop per result among them.
        assertEquals(39, videos.size)
        assertTrue(videos.containsAll(listOf("base.mp4", "drop_0.mp4", "drop_00.mp4", "drop_36.mp4")))
        // Progress while downloading reads like "12.0 KB/293.0 KB • 1.5 MB/s".
        assertTrue(progress.any { Regex("""[\d.]+ KB/[\d.]+ KB • .+/s""").matches(it) })
        assertTrue(statuses.containsAll(listOf(string(R.string.res_downloading), string(R.string.res_installed))))

        statuses.clear()
        // The second launch finds the videos in place; the only offset served is still the first
        // launch's.
        launch { it.isFinishing }
        assertTrue(statuses.contains(string(R.string.res_already_installed)))
        assertEquals(listOf(0L), server.downloadsServed)
    }

    @Test
    fun partialPackResumesAfterARefusedUrl() {
        val pack = File(app.cacheDir, "pack.zip")
        // Fetches the announced pack in full into pack.zip, so half of it can be laid down as the
        // part file.
        val check = runBlocking { HTTP.checkResource(app.packageName, "ANDROID_TV", 13, "x") }.resource!!
        val half = check.size.toLong() / 2
        // The stand-in serves the same zip it announced; its first half is the partial download.
        runBlocking { HTTP.downloadResumable(HTTP.getResourceDownloadUrl(check.id).url, pack) { _, _ -> } }
        File(app.cacheDir, "video_pack/${check.hashHex}.zip.part").apply { parentFile!!.mkdirs() }
            .writeBytes(pack.readBytes().copyOf(half.toInt()))
        server.deniedDownloads = 1

        launch { it.isFinishing }

        // Offset 0 is the full fetch above; after one refused URL, the splash resumed at half.
        assertEquals(listOf(0L, half), server.downloadsServed)
        assertEquals(39, ResourceManager.hdDir(app).list()!!.size)
    }

    @Test
    fun downloadsRefusedOnEveryFreshUrlEndInAFailure() {
        // Every fresh URL is refused, so both the pack and the update downloads end in their
        // failure texts.
        server.deniedDownloads = 100

        launch { statuses.last().startsWith("Download failed") }
        assertEquals("Download failed: Client error 403", statuses.last())

        server.offerUpdate(apk())
        launch { statuses.last().startsWith(string(R.string.upd_download_failed)) }
        assertEquals(string(R.string.upd_download_failed) + ": Client error 403", statuses.last())
    }

    @Test
    fun packNotAvailableStopsTheSplash() {
        server.packAvailable = false

        // With no pack, the splash stops on that status and never opens the main screen.
        val splash = launch { statuses.last() == string(R.string.res_not_available) }
        Host.runUntil(5_000)

        assertEquals(string(R.string.res_not_available), statuses.last())
        assertFalse(splash.get().isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deviceIsIdentifiedAndItsLanguageApplied() {
        launch { it.isFinishing }

        assertEquals(GameOptions(server.gameId, "es"), Configuration.options)
        assertEquals(User(server.login, server.password), Configuration.user)
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Applying the language recreates the splash, so it is created twice.
        assertEquals("the new language recreates the splash once", 2, Host.splashesCreated)
    }

    @Test
    fun signsInWithTheHashedPasswordAndAgainWhenTheSessionIsRefused() {
        launch { it.isFinishing }
        assertEquals(server.gameId, Configuration.options.gameId)

        // With sessions refused, the fetch has to sign in again and still returns the stored
        // round.
        server.expireSessions()
        val data = runBlocking { HTTP.safeFetchCurrentData(app) }

        assertEquals(CurrentDataStore.data!!.nextTir, data.nextTir)
    }

    @Test
    fun roundIsStoredThePlayerPreparedAndTheMainScreenOpened() {
        val splash = launch { it.isFinishing }

        val data = CurrentDataStore.data!!
        // The player was given the drop video of the round's result, as a file URI.
        assertEquals(File(ResourceManager.hdDir(app), "drop_${data.result}.mp4").toURI().toString(),
            RoulettePlayerHolder.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(string(R.string.start_app), statuses.last())
        assertTrue(splash.get().isFinishing)
        val main = Host.follow(MainActivity::class.java).get()
        assertEquals("#${data.nextTir}", Host.text(main.window.decorView, R.id.tir))
    }

    @Test
    fun networkIconShowsWhileTheAppWaitsForTheNetwork() {
        // With the network down at launch, the splash keeps its update-check status and shows the
        // icon.
        Host.network(up = false)
        val splash = Host.launch()
        Host.runUntil(2_000)
        val icon = splash.get().findViewById<View>(R.id.network_status_icon)
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(string(R.string.upd_check), Host.text(icon.rootView, R.id.status))

        Host.network(up = true)
        // Once the network is up, the status moves on and the icon is hidden.
        Host.runUntil(60_000) { Host.text(icon.rootView, R.id.status) != string(R.string.upd_check) }
        assertEquals(View.GONE, icon.visibility)
    }
}
