/*
 * Checks the finer rules under the jobs: how display rotation remaps the tilt, how tilt force
 * scales, that flips and resets fire once per contact, that other sensors are ignored, and that
 * loud audio is scaled rather than clipped. Most tests drive a Game; the audio test runs an
 * AudioEngine on its own and reads the Speaker counters.
 */
package org.dormevo.relatilt

import android.hardware.Sensor
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sin

/** The rules that the jobs rest on, on level 1 (720x1280) unless said otherwise. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    @After fun end() { Game.closeLast() }

    @Test fun upsideDownAndLeftRotationsRemapTheTilt() {
        val game = Game(); game.screen.show(720, 1280)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        // At 180 degrees a right tilt moves the ball left; at 270 degrees the same reading, never
        // resent, moves it down.
        display.setRotation(Surface.ROTATION_180); game.tiltRight()
        assertTrue(waitFor { game.ball.x < 340f }); assertEquals(640f, game.ball.y, 0.01f)
        display.setRotation(Surface.ROTATION_270); game.place(360f, 640f)
        assertTrue(waitFor { game.ball.y > 660f }); assertEquals(360f, game.ball.x, 0.01f)
    }

    @Test fun theTiltForceGrowsWithTheCubeOfTheAngleUpTo25Degrees() {
        val game = Game(); game.screen.show(720, 1280)
        // Starts the ball from rest at the centre, tilts up by the given angle and returns the
        // upward momentum after 400 ms.
        fun momentumAfterTiltingUp(degrees: Double): Float {
            game.place(360f, 640f)
            game.gravity(0f, -(9.81 * sin(Math.toRadians(degrees))).toFloat())
            Thread.sleep(400)
            return -game.ball.py
        }
        val full = momentumAfterTiltingUp(25.0)
        assertEquals(1f, momentumAfterTiltingUp(40.0) / full, 0.2f)
        // Half of 25 degrees must give (1/2)^3 = 0.125 of the full momentum, while 40 degrees must
        // give no more than 25 degrees does.
        assertEquals(0.125f, momentumAfterTiltingUp(12.5) / full, 0.05f)
    }

    @Test fun aHeavyFlipsOncePerTouchAndAResetFiresOncePerContact() {
        val game = Game(); game.screen.show(720, 1280)
        val (hx, hy) = game.heavies()[0]
        // Placed 70 px left of heavy 0 with no tilt, the ball rests against it.
        game.place(hx - 70f, hy)  // resting against heavy 0
        assertTrue(waitFor { game.toggled[0] })
        // 400 ms of continued contact must not flip the heavy back.
        repeat(40) { assertTrue(game.toggled[0]); Thread.sleep(10) }

        game.goToLevel(1)
        game.place(360f, 300f); game.tiltUp()  // pressed against the reset obstacle above
        val audio = game.read<AudioEngine>("audio")
        // The list is taken once, and resets() counts its current Sweep voices on every call.
        val voices = field(audio, "voices").get(audio) as List<*>
        fun resets() = voices.count { it!!.javaClass.simpleName == "Sweep" }
        assertTrue(waitFor { resets() == 1 })
        // Pressing on for 400 ms must not start a second sweep.
        repeat(40) { assertTrue(resets() <= 1); Thread.sleep(10) }
    }

    @Test fun readingsOfOtherSensorsAreIgnored() {
        val game = Game(); game.screen.show(720, 1280)
        game.gravity(-4.5f, 0f, sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        Thread.sleep(300)
        // The accelerometer reading carries a right tilt, yet the ball stays at the centre.
        assertEquals(360f, game.ball.x, 0.01f)
    }

    @Test fun loudMomentsAreScaledDownRatherThanClipped() {
        Speaker.reset()
        val engine = AudioEngine(RuntimeEnvironment.getApplication())
        repeat(3) { engine.triggerReset() }  // three sweeps in phase reach past full scale
        engine.start()
        assertTrue(waitFor { Speaker.buffers >= 10 })
        // The engine is released before the counters are read, so no more buffers arrive; the peak
        // must come near full scale without a single flat top.
        engine.release()
        assertTrue(Speaker.peak >= 32766)
        assertEquals(0, Speaker.flatTops)
    }
}
