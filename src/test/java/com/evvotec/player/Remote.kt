package com.evvotec.player

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.evvotec.player.data.Identity
import com.evvotec.player.data.Playlist
import com.evvotec.player.data.Prefs
import com.evvotec.player.ui.AppViewModel
import java.io.File
import java.net.Socket
import java.net.URI
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's part, as a TV gives it: starts the stubs unless they are up, starts MainActivity, and
 * presses remote keys on it. Used by the tests and the launcher.
 */
class Remote(private val autoStart: Boolean = true) : TestRule {
    val compose = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null
        private set
    private val chain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Stubs.ensure()
            // A TV has no touch screen: the remote's keys move the focus from the start.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            installCodecs()
            // Each test has its own Application; the view-model factory must not keep the last one's.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }).around(compose).around(object : ExternalResource() {
        override fun before() { if (autoStart) start() }
        override fun after() { scenario?.close() }
    })

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)

    /** Starts MainActivity as the TV's launcher does. */
    fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /** Starts the app with a cached account whose proxy the backend names as [relay]. */
    fun startThrough(relay: Relay) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = Prefs(context)
        val identity = Identity.of(context, prefs)
        prefs.accountJson = relay.accountJson(identity.mac, identity.secret)
        start()
    }

    val activity: MainActivity get() {
        var activity: MainActivity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    val vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    /** Presses each key (down and up) once something has the focus, and lets the app settle. */
    fun press(vararg keys: Int) = keys.forEach { key ->
        compose.waitUntil(10_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        compose.runOnUiThread {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        compose.waitForIdle()
    }

    /** Waits until some text on the screen contains [text]; the device's clock runs meanwhile. */
    fun waitFor(text: String, timeoutMs: Long = 20_000) = waitLoop(timeoutMs, screenMs = 0) { shows(text) }

    /**
     * Waits for [condition] while the device's clocks run: ExoPlayer's retries and the screen's
     * delays wait on them, and under Robolectric they move only when told to.
     */
    fun waitWhileTimePasses(timeoutMs: Long = 60_000, condition: () -> Boolean) = waitLoop(timeoutMs, 200, condition)

    private fun waitLoop(timeoutMs: Long, screenMs: Long, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("Timed out on:\n" + screenText().joinToString("\n"))
            compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            if (screenMs > 0) compose.mainClock.advanceTimeBy(screenMs) else compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /** Clicks the element that shows [text], as OK on it does. */
    fun click(text: String, exact: Boolean = false) {
        waitFor(text)
        compose.onAllNodes(hasText(text, substring = !exact) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The texts on the screen in drawing order; the focused element's texts come with "▶ ". */
    fun screenText(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode, focused: Boolean) {
            val here = focused || node.config.getOrNull(SemanticsProperties.Focused) == true
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += (if (here) "▶ " else "") + it.text }
            node.children.forEach { walk(it, here) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), false)
        return out
    }

    /**
     * The way behind the licence check: let the first sync settle (the stand-in refuses), then
     * choose a playlist of the account as the app's playlist.
     */
    fun behindCheck(playlistId: Long = 1): Playlist {
        compose.waitUntil(20_000) { !vm.syncing && vm.stack.isNotEmpty() }
        val playlist = vm.account!!.playlists.first { it.id == playlistId }
        compose.runOnUiThread {
            vm.dismissUpdate()
            vm.selectPlaylist(playlist)
        }
        compose.waitForIdle()
        return playlist
    }
}

/** The TV's decoders: Robolectric's stand-in codecs take the stubs' H.264 and AAC. */
private fun installCodecs() {
    val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
    val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2)
    val levels = intArrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel52 } }.toTypedArray()
    for ((name, format) in listOf("stand-in.avc.decoder" to avc, "stand-in.aac.decoder" to aac)) {
        val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        if (format === avc) caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).setProfileLevels(levels)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024) { input, output -> output.put(input) })
    }
}

/** Starts `python3 stubs/serve.py` for this JVM when nothing answers on the backend's port. */
object Stubs {
    val backend: URI = URI(BuildConfig.API_BASE_URL)

    fun ensure() {
        if (up()) return
        val process = ProcessBuilder("python3", "stubs/serve.py", "--backend-port", "${backend.port}")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).directory(File(".")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val until = System.currentTimeMillis() + 15_000
        while (!up()) {
            check(process.isAlive && System.currentTimeMillis() < until) { "stubs/serve.py did not start" }
            Thread.sleep(100)
        }
    }

    private fun up() = runCatching { Socket(backend.host, backend.port).close() }.isSuccess
}
