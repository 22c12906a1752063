/*
 * Stands in for the phone around MainActivity under Robolectric. It supplies a surface holder that
 * renders into a bitmap, an audio track shadow that measures what is written, and a Game helper
 * that starts the activity and feeds it gravity readings. Game reaches the activity's SurfaceView
 * through ShadowScreen to get its Screen, and Speaker counts into shared statics that each new
 * Game resets. Tests read and write the game's private fields by reflection, and waitFor polls
 * them because they change over time rather than on the tests' own calls.
 */
package org.dormevo.relatilt

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioTrack
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSurfaceView
import java.lang.reflect.Field
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/** The phone's screen: a surface whose canvas draws into a bitmap, paced like a 60 Hz display. */
class Screen : ShadowSurfaceView.FakeSurfaceHolder() {
    /**
     * Null while hidden, so lockCanvas returns null then and the game gets no canvas.
     */
    @Volatile private var bitmap: Bitmap? = null
    /**
     * Set by frame and completed by the next post, which also clears it.
     */
    @Volatile private var copy: CompletableFuture<Bitmap>? = null
    @Volatile var frames = 0

    /** The surface can be drawn on from surfaceCreated on; its size follows a moment later. */
    fun show(width: Int, height: Int) {
        // The bitmap exists before surfaceCreated, so a canvas can be locked from that callback
        // on.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        callbacks.forEach { it.surfaceCreated(this) }
        Thread.sleep(100)
        emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
    }

    /**
     * The bitmap is dropped first, so drawing during or after surfaceDestroyed gets no canvas.
     */
    fun hide() { bitmap = null; callbacks.forEach { it.surfaceDestroyed(this) } }

    /** The next frame that the game posts. */
    fun frame(): Bitmap = CompletableFuture<Bitmap>().also { copy = it }.get(5, TimeUnit.SECONDS)

    /**
     * Each lock wraps the same bitmap in a new Canvas, so earlier drawing stays until the game
     * paints over it.
     */
    override fun lockCanvas(): Canvas? = bitmap?.let { Canvas(it) }

    override fun unlockCanvasAndPost(canvas: Canvas) {
        // A waiting frame call gets an immutable copy, so drawing the next frame can't change what
        // it checks; frame throws a TimeoutException if no post arrives within 5 s.
        copy?.let { copy = null; it.complete(bitmap!!.copy(Bitmap.Config.ARGB_8888, false)) }
        // Counts every post; the 16 ms sleep then holds the drawing thread for about one 60 Hz
        // refresh.
        frames++
        Thread.sleep(16)
    }
}

@Implements(SurfaceView::class)
class ShadowScreen : ShadowSurfaceView() {
    /**
     * Each shadowed SurfaceView owns one Screen, which Game.screen extracts.
     */
    val screen = Screen()
    @Implementation public override fun getHolder(): SurfaceHolder = screen
}

/** The phone's speaker: takes 16-bit stereo samples at the pace a 48 kHz track plays them. */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    companion object {
        /**
         * The counters are static, so they total over every track and last until reset, which each
         * new Game calls.
         */
        @Volatile var buffers = 0
        @Volatile var peak = 0
        /** Neighbouring samples of one channel that both sit at full scale: a clipped top. */
        @Volatile var flatTops = 0
        fun reset() { buffers = 0; peak = 0; flatTops = 0 }
    }

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        for (i in offset until offset + size) {
            peak = max(peak, abs(data[i].toInt()))
            // The data is interleaved stereo, so data[i + 2] is the next sample of the same
            // channel; two equal samples in a row at magnitude 32767 or more count as one flat
            // top.
            if (i + 2 < offset + size && abs(data[i].toInt()) >= 32767 && data[i + 2] == data[i]) flatTops++
        }
        // After counting the buffer, it sleeps for the buffer's play time: size shorts are size /
        // 2 stereo frames, so 1920 shorts take 960 / 48000 s = 20 ms.
        buffers++
        Thread.sleep(size / 2 * 1000L / 48_000)
        // Reports every sample as written.
        return size
    }
}

/** MainActivity started as Android starts it, with a gravity sensor, a screen and a speaker. */
class Game {
    val sensors: ShadowSensorManager
    val gravity: Sensor = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    /**
     * The GameView is the first child of the content frame.
     */
    val view: GameView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
    val screen: Screen get() = Shadow.extract<ShadowScreen>(view).screen

    /**
     * The previous game is closed first, so only one activity stays alive. The gravity sensor is
     * added before setup, which creates and resumes the activity, so the view can register for the
     * sensor from the start.
     */
    init {
        last?.close()
        last = this
        Speaker.reset()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensors = Shadow.extract(manager)
        sensors.addSensor(gravity)
        controller.setup()
    }

    /** Ends the game for good, as Android does when the activity goes. */
    fun close() { controller.pause().stop().destroy(); last = null }

    companion object { private var last: Game? = null; fun closeLast() = last?.close() }

    /** A gravity reading as the sensor gives it: x goes negative as the right edge is lowered. */
    fun gravity(x: Float, y: Float, sensor: Sensor = gravity) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(x, y, 8.7f)).setTimestamp(System.nanoTime()).build())

    /**
     * A reading of 4.5 m/s² is a tilt of about 27 degrees, asin(4.5 / 9.81), which is past the 25
     * degrees at which RulesTest finds the force stops growing.
     */
    fun tiltRight() = gravity(-4.5f, 0f)
    fun tiltDown() = gravity(0f, 4.5f)
    fun tiltUp() = gravity(0f, -4.5f)

    /**
     * Read afresh from the view on every access.
     */
    internal val ball: GameView.State get() = view.getMainState()
    /**
     * The cast is unchecked, so asking for the wrong type fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> read(name: String): T = field(view, name).get(view) as T
    /**
     * Pairs heavyX and heavyY by index.
     */
    fun heavies(): List<Pair<Float, Float>> {
        val xs = read<FloatArray>("heavyX"); val ys = read<FloatArray>("heavyY")
        return xs.indices.map { xs[it] to ys[it] }
    }
    val toggled: BooleanArray get() = read("toggled")
    /**
     * Compared as a string, so tests needn't know the type of the phase.
     */
    val phase: String get() = read<Any>("phase").toString()

    /** Puts the small ball somewhere while the game is paused, as the host would for a moment. */
    fun place(x: Float, y: Float, px: Float = 0f, py: Float = 0f) {
        // The state is set between pause and resume, and resume always follows, so the game runs
        // on after every placement.
        controller.pause(); view.setMainState(GameView.State(x, y, px, py)); controller.resume()
    }

    /** Sends the small ball into heavy i from above, or from below where an obstacle stands above. */
    fun touch(i: Int) {
        val (hx, hy) = heavies()[i]
        val r = read<Float>("ballR")
        // The ball starts 10 px clear of the heavy: with radii 40 and 20, it stands 70 px from the
        // heavy's centre.
        val gap = read<FloatArray>("heavyR")[i] + r + 10f
        // The spot above counts as clear when no obstacle lies within that obstacle's radius plus
        // the ball's radius plus 5 px of it.
        val clearAbove = read<List<GameView.Obstacle>>("obstacles").all { hypot(it.x - hx, it.y - (hy - gap)) > it.r + r + 5f }
        // side -1 places the ball above and moving down at py=300; side 1 places it below and
        // moving up at -300.
        val side = if (clearAbove) -1f else 1f
        val before = toggled[i]
        place(hx, hy + side * gap, py = -side * 300f)
        // A change in either direction counts, so touching a flipped heavy unflips it; check
        // throws if nothing changes within 5 s.
        check(waitFor { toggled[i] != before }) { "heavy $i did not flip" }
    }

    /** Lays out a level as the game does when its surface comes back. */
    fun goToLevel(index: Int) {
        // The index is written while paused, and showing the surface again lays that level out
        // before play resumes.
        controller.pause()
        field(view, "levelIndex").setInt(view, index)
        screen.show(720, 1280)
        controller.resume()
    }
}

/** A private field of the game's, read without changing its visibility. */
fun field(owner: Any, name: String): Field = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

/**
 * Polls every 5 ms until the deadline, then checks once more, so a condition met just at the end
 * still counts. It returns false rather than throwing, which leaves the failure to the caller's
 * assert or check.
 */
fun waitFor(seconds: Double = 5.0, condition: () -> Boolean): Boolean {
    val end = System.nanoTime() + (seconds * 1e9).toLong()
    while (System.nanoTime() < end) { if (condition()) return true; Thread.sleep(5) }
    return condition()
}
