/*
 * Compose UI tests for MainActivity that point its downloads at a local MockWebServer.
 * ScreenTestBase builds the compose rule with an effect context chosen by each subclass and
 * redirects external storage before every test. It also shuts the server down after each test.
 * Each test types a server URL, presses İNDİR and polls the semantics tree for a status text. It
 * then checks the files under Downloads/D54_Videolar, the latest toast, the requests the server
 * recorded or the intents the activity started.
 */
package com.talreto.videoindirici

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity with a local server standing in for the video sites. A tall screen, so the whole
 * LazyColumn is composed without scrolling.
 */
@Config(qualifiers = "w411dp-h1000dp")
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
abstract class ScreenTestBase(effectContext: CoroutineContext) {
    /**
     * effectContext becomes the coroutine context of the composition's effects, which is what
     * makes the two subclasses behave differently.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext)

    /**
     * JUnit builds a new instance for every test, so each test gets its own server and its own
     * response queue.
     */
    protected val server = MockWebServer()
    /**
     * A getter, so the path is resolved after storageAsOnAPhone has moved external storage, not
     * when the instance is built.
     */
    protected val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "D54_Videolar")

    @Before
    fun storageAsOnAPhone() {
        // Runs before each test, so the app's writes and `folder` resolve under the same external
        // storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
    }

    @After
    fun stopServer() = server.shutdown()

    protected fun download(path: String) {
        // onNode requires exactly one text field; server.url turns "/video.mp4" into an absolute
        // http URL on the local server.
        rule.onNode(hasSetTextAction()).performTextReplacement(server.url(path).toString())
        rule.onNodeWithText("İNDİR").performClick()
    }

    /**
     * Polls for up to 10 s and throws on timeout. substring is for texts that show more than the
     * given words.
     */
    protected fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}

// Under this dispatcher the code after download() resumes on the main thread, as on a phone (it
// shows toasts); the download itself then blocks the test's main thread until it ends.
class VideoDownloaderScreenTest : ScreenTestBase(StandardTestDispatcher()) {
    /**
     * Calls the node's GetTextLayoutResult action, which appends its layouts to the list. single()
     * needs exactly one, and the resolved style colour is what the test reads. White marks the
     * picked quality.
     */
    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun qualityStartsAt1080pAndFollowsThePick() {
        assertEquals(Color.White, textColor("1080p FHD"))
        for (other in listOf("720p HD", "480p SD", "MP3 Ses")) assertNotEquals(Color.White, textColor(other))
        rule.onNodeWithText("720p HD").performClick()
        assertEquals(Color.White, textColor("720p HD"))
        assertNotEquals(Color.White, textColor("1080p FHD"))
    }

    @Test
    fun directFileIsSavedWithItsBytes() {
        // The pattern repeats every 251 bytes, so a dropped, repeated or reordered chunk whose
        // length is not a multiple of 251 changes the content and fails assertArrayEquals.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        download("/video.mp4")
        // The appearance of "Oynat" is the sign that the download has finished.
        waitFor("Oynat")
        rule.onNodeWithText("Tamamlandı").assertIsDisplayed()
        assertEquals("İndirme Başarıyla Tamamlandı!", ShadowToast.getTextOfLatestToast())
        // listFiles()!! fails if the folder was never created; single() fails on zero files or on
        // more than one.
        val file = folder.listFiles()!!.single()
        // Accepts names such as D54_Video_42.mp4.
        assertTrue(file.name, file.name.matches(Regex("D54_Video_\\d+\\.mp4")))
        assertArrayEquals(bytes, file.readBytes())
    }

    @Test
    fun blankUrlAndHttpErrorAreReported() {
        // Clicking with the field empty must produce only the toast and send no request.
        rule.onNodeWithText("İNDİR").performClick()
        assertEquals("Lütfen geçerli bir video bağlantısı girin", ShadowToast.getTextOfLatestToast())
        server.enqueue(MockResponse().setResponseCode(404))
        download("/missing.mp4")
        waitFor("Sunucu yanıt vermedi (HTTP 404)")
        rule.onNodeWithText("Hata").assertIsDisplayed()
    }

    @Test
    fun hlsMasterIsFollowedAndSegmentsJoinedInOrder() {
        // A master playlist with one variant. "low/index.m3u8" resolves against /live/master.m3u8
        // to /live/low/index.m3u8.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"))
        // "seg1.ts" resolves to /live/low/seg1.ts, while the rooted "/cdn/seg2.ts" keeps its own
        // path on the same host.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\n/cdn/seg2.ts\n#EXT-X-ENDLIST\n"))
        server.enqueue(MockResponse().setBody("birinci-"))
        server.enqueue(MockResponse().setBody("ikinci"))
        download("/live/master.m3u8")
        waitFor("Oynat")
        val file = folder.listFiles()!!.single()
        assertTrue(file.name, file.name.matches(Regex("D54_HLS_\\d+\\.mp4")))
        // The segment bodies must be joined in playlist order with nothing between them.
        assertEquals("birinci-ikinci", file.readText())
        // takeRequest returns requests in the order they arrived, so this checks both the URL
        // resolution and the fetch order.
        val paths = List(4) { server.takeRequest().path }
        assertEquals(listOf("/live/master.m3u8", "/live/low/index.m3u8", "/live/low/seg1.ts", "/cdn/seg2.ts"), paths)

        // A playlist with no segment lines must end in the error text and not in an empty file.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-ENDLIST\n"))
        download("/empty.m3u8")
        waitFor("M3U8 içinde indirilebilir video parçası bulunamadı")

        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:4,\nseg1.ts\n"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("Not Found"))
        download("/broken.m3u8")
        waitFor("Video parçası indirilemedi (HTTP 404)")
        // Still only the first download's file, so the failed segment fetch must leave nothing
        // behind.
        assertEquals(1, folder.listFiles()!!.size)
    }

    @Test
    fun fileActionsPlayTheVideoAndOpenTheDownloads() {
        val bytes = "video-baytlari".toByteArray()
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        download("/video.mp4")
        waitFor("Oynat")

        rule.onNodeWithText("Oynat").performClick()
        // nextStartedActivity removes and returns the next intent the activity started.
        val play = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/*", play.type)
        assertEquals("content", play.data!!.scheme)
        assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the content URI back through the resolver must give the downloaded bytes.
        assertArrayEquals(bytes, rule.activity.contentResolver.openInputStream(play.data!!)!!.use { it.readBytes() })

        rule.onNodeWithText("Klasörü Aç").performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun aboutDialogOpensAndClosesWithItsButton() {
        rule.onNodeWithText("Hakkında").performClick()
        rule.onNodeWithText("Tamam").assertIsDisplayed()
        rule.onNodeWithText("Tamam").performClick()
        rule.onNodeWithText("Tamam").assertDoesNotExist()
    }
}

// The default test dispatcher runs the download on an IO thread, so İPTAL can be pressed during it;
// a completed download would toast from that thread, which a cancelled one never does.
class CancelDownloadTest : ScreenTestBase(EmptyCoroutineContext) {
    @Test
    fun cancelStopsTheDownloadAndRemovesThePartialFile() {
        // 1_000_000 bytes at 16_384 bytes per 100 ms take about 61 chunks, roughly 6 s, which
        // leaves time to press İPTAL.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1_000_000)))
            .throttleBody(16_384, 100, TimeUnit.MILLISECONDS))
        download("/slow.mp4")
        waitFor("İndiriliyor", substring = true)
        rule.onNodeWithText("İPTAL").performClick()
        // The toast is checked straight after the click, before the download reports its end.
        assertEquals("İndirme durduruldu", ShadowToast.getTextOfLatestToast())
        waitFor("İndirme kullanıcı tarafından iptal edildi.")
        // No file may remain after a cancel, not even a partial one.
        assertEquals(0, folder.listFiles()!!.size)
    }

    @Test
    fun downloadStaysOffUntilTheCancelledOneEnds() {
        val release = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // Each request holds the server thread on the latch, so the app stays waiting for the
            // response.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("video").also { release.await() }
        }
        download("/held.mp4")
        waitFor("Bağlantı analiz ediliyor...")
        rule.onNodeWithText("İPTAL").performClick()
        try {
            // İNDİR must stay disabled while the cancelled request is still blocked.
            rule.onNodeWithText("İNDİR").assertIsNotEnabled()
        } finally {
            // Released in finally, so a failed assertion still frees the server thread and
            // shutdown does not hang.
            release.countDown()
        }
        waitFor("İndirme kullanıcı tarafından iptal edildi.")
        // assertIsEnabled throws until the button comes back, so runCatching turns it into a
        // condition to poll.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("İNDİR").assertIsEnabled() }.isSuccess }
    }
}
