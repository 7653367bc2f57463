/*
 * Robolectric tests that drive FlutterYyevaView through Host. They check the channel replies, the
 * messages sent to Dart, and the lines that the EvaAnimViewV3 stub logs under YYEVA. Before each
 * test a fresh effect.json is written that declares five elements. own.png is copied beside it so
 * that avatar's relative src resolves to its own bitmap.
 */
package flutter.yyeva

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlutterYyevaViewTest {
    /**
     * Each test gets a fresh folder, so copyTo, which refuses to overwrite, does not fail on a
     * leftover own.png.
     */
    @get:Rule val dir = TemporaryFolder()
    private lateinit var effect: String
    /**
     * According to the assertions, red.png is 2x2 with an opaque red first pixel.
     */
    private val red = File("example/red.png").absolutePath

    @Before
    fun effectFile() {
        // According to the fallback assertions, own.png is 3x3 with an opaque blue first pixel.
        File("example/own.png").copyTo(dir.root.resolve("own.png"))
        effect = dir.newFile("effect.json").apply {
            // Avatar has its own bitmap and a lowercase fit_xy, cover uses uppercase CENTER_FULL,
            // and badge uses "round", which the tests expect to map to CENTER_FIT. The texts
            // default to guest and hi.
            writeText("""{"effects":[{"tag":"avatar","type":"img","scaleType":"fit_xy","src":"own.png"},
                {"tag":"cover","type":"img","scaleType":"CENTER_FULL"},{"tag":"badge","type":"img","scaleType":"round"},
                {"tag":"name","type":"txt","text":"guest"},{"tag":"title","type":"txt","text":"hi"}]}""")
        }.path
    }

    /**
     * Clears after reading, so the next call sees only lines logged since then.
     */
    private fun log(): List<String> = ShadowLog.getLogsForTag("YYEVA").map { it.msg }.also { ShadowLog.clear() }

    /**
     * Clears first, so the result holds only this play's lines, and requires play to answer true.
     */
    private fun play(host: Host, vararg args: Pair<String, Any?>): List<String> {
        ShadowLog.clear()
        assertEquals(true, host.call("play", mapOf("url" to effect, *args)))
        return log()
    }

    @Test
    fun displayModePicksScaleType() {
        // Matching is expected to ignore case ("ASPECTFILL" gives CENTER_CROP), and no params at
        // all falls back to FIT_XY. Each construction logs exactly one scaleType line.
        val modes = listOf("aspectFit" to "FIT_CENTER", "ASPECTFILL" to "CENTER_CROP", "stretch" to "FIT_XY", null to "FIT_XY")
        for ((mode, scale) in modes) {
            ShadowLog.clear()
            Host(mode?.let { mapOf("displayMode" to it) })
            assertEquals(listOf("scaleType $scale"), log())
        }
    }

    @Test
    fun playReportsStartAndCompleteWithUrl() {
        val host = Host(null)
        // When isLoop and isStayLastFrame are absent, both are passed as false.
        assertTrue(play(host).containsAll(listOf("loop false", "lastFrame false")))
        // Both events carry the played url as a map argument.
        assertEquals(listOf("onVideoStart {url=$effect}", "onVideoComplete {url=$effect}"), host.toDart)
    }

    @Test
    fun playWithoutUrlOrFileOrLooping() {
        val host = Host(null)
        // A null url still answers true, but no event reaches Dart.
        assertEquals(true, host.call("play", mapOf("url" to null)))
        assertEquals(emptyList<String>(), host.toDart)
        // The stub fails to read the missing file and reports "cannot play <path>…", which is
        // expected to reach Dart as msg.
        assertEquals(true, host.call("play", mapOf("url" to "$effect.missing")))
        assertTrue(host.toDart.single().startsWith("onFailed {msg=cannot play $effect.missing"))
        host.toDart.clear()
        // With looping on, the stub skips onVideoComplete, so only the start event arrives.
        assertTrue(play(host, "isLoop" to true, "isStayLastFrame" to true).containsAll(listOf("loop true", "lastFrame true")))
        assertEquals(listOf("onVideoStart {url=$effect}"), host.toDart)
    }

    @Test
    fun imagesLoadFromFileHttpAndContent() {
        // Port 0 takes any free port; a length of 0 in sendResponseHeaders sends the body chunked,
        // whatever its size.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/red.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> File(red).inputStream().copyTo(o) } }
        server.start()
        val uri = android.net.Uri.parse("content://images/red")
        // The shadow content resolver serves red.png for this uri.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, File(red).inputStream())
        try {
            // The key " avatar " carries spaces, so keys are expected to be trimmed; the three
            // sources cover a plain path, http and content.
            val images = mapOf(" avatar " to red, "cover" to "http://127.0.0.1:${server.address.port}/red.png", "badge" to "$uri")
            assertTrue(play(Host(null), "imageKeyMap" to images).containsAll(listOf(
                "image avatar 2x2 pixel #FFFF0000 fit FIT_XY",
                "image cover 2x2 pixel #FFFF0000 fit CENTER_FULL",
                "image badge 2x2 pixel #FFFF0000 fit CENTER_FIT")))
        } finally {
            // Stopped in finally, so the server shuts down even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun imageFallsBackToOwnBitmapThenBlank() {
        val missing = mapOf("avatar" to "${dir.root}/none.png", "cover" to "file://${dir.root}/none.png")
        assertTrue(play(Host(null), "imageKeyMap" to missing).containsAll(listOf(
            "image avatar 3x3 pixel #FF0000FF fit FIT_XY", "image cover 1x1 pixel #00000000 fit CENTER_FULL")))
    }

    @Test
    fun textReplacementAndStyle() {
        val host = Host(null)
        // For name, a colour without # still gets an opaque alpha (FF00FF00), 14.5 rounds to 15,
        // and CENTER becomes center. For title, an empty replacement keeps 'hi', and size 0 and
        // "justify" are left unset.
        val styles = mapOf(
            "name" to mapOf("color" to "00ff00", "fontSize" to 14.5, "textAlign" to "CENTER", "fontWeight" to "bold"),
            "title" to mapOf("color" to "#ff0000", "fontSize" to 0, "textAlign" to "justify", "fontFamily" to "serif", "fontStyle" to "italic"))
        assertTrue(play(host, "textKeyMap" to mapOf(" name " to "Alice", "title" to ""), "textStyleMap" to styles).containsAll(listOf(
            "text name 'Alice' color #FF00FF00 size 15 align center typeface BOLD",
            "text title 'hi' color #FFFF0000 size null align null typeface ITALIC")))
        // An unreadable colour and a negative size are left unset. "Bold" combined with italic
        // gives BOLD_ITALIC, and weight normal sets no typeface.
        val others = mapOf(
            "name" to mapOf("color" to "#zz", "fontSize" to -3, "fontWeight" to "Bold", "fontStyle" to "italic"),
            "title" to mapOf("fontWeight" to "normal"))
        // This play passes no textKeyMap, and name shows 'guest' again, so the earlier "Alice"
        // does not carry over.
        assertTrue(play(host, "textStyleMap" to others).containsAll(listOf(
            "text name 'guest' color null size null align null typeface BOLD_ITALIC",
            "text title 'hi' color null size null align null typeface null")))
    }

    @Test
    fun pauseAndResume() {
        val host = Host(null)
        ShadowLog.clear()
        // Both calls answer true and reach the player in order.
        assertEquals(listOf(true, true), listOf(host.call("pause"), host.call("resume")))
        assertEquals(listOf("pause", "resume"), log())
    }

    @Test
    fun stopAndDestroyPlayerForgetMaps() {
        // Both methods are expected to destroy the player once, after which a bare play shows the
        // element defaults rather than the earlier maps.
        for (method in listOf("stop", "destroyPlayer")) {
            val host = Host(null)
            play(host, "imageKeyMap" to mapOf("avatar" to red), "textKeyMap" to mapOf("name" to "Alice"))
            assertEquals(true, host.call(method))
            assertEquals(listOf("destroy"), log())
            assertTrue(play(host).containsAll(listOf(
                "image avatar 3x3 pixel #FF0000FF fit FIT_XY", "text name 'guest' color null size null align null typeface null")))
        }
    }

    @Test
    fun disposeDestroysAndDetachesChannel() {
        val host = Host(null)
        ShadowLog.clear()
        // After dispose the player logs destroy once, and the channel handler is gone, so the
        // messenger answers a later play with notImplemented.
        host.call("dispose")
        assertEquals(listOf("destroy"), log())
        assertEquals("notImplemented", host.call("play", mapOf("url" to effect)))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the view does not handle answers notImplemented.
        assertEquals("notImplemented", Host(null).call("seek"))
    }
}
