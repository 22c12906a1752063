/*
 * Drives the game through a real activity using the shared Game helper, and checks each playable
 * behaviour by polling the game's private state and the frames it posts. Every test builds a fresh
 * Game and shows a 720x1280 surface. It then tilts, places or touches the ball and waits with
 * waitFor for the expected change, so a failed assertion means the condition never held within
 * five seconds. The colours below are the exact pixel values that frames are compared against.
 */
package org.dormevo.relatilt

import android.graphics.Color
import android.view.Surface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay

/** Jobs 2 to 8: level 1 on a 720x1280 surface has its heavies left and right of the middle and a
 *  safe obstacle right below it; level 2 has a reset obstacle right above the middle. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * Closes whichever Game the test made, so its activity is paused, stopped and destroyed before
     * the next test starts.
     */
    @After fun end() { Game.closeLast() }

    /**
     * An unflipped heavy's colour at its centre; green marks a flipped heavy and blue the small
     * ball, as the frame checks below assert.
     */
    private val red = Color.rgb(220, 80, 80)
    private val green = Color.rgb(60, 180, 90)
    private val blue = Color.rgb(60, 120, 255)

    @Test fun tiltPushesTheBallAlongTheScreenAndWallsKeepItIn() {
        val game = Game(); game.screen.show(720, 1280)
        game.tiltRight()
        // A reading of -4.5 on the sensor's x axis moves the ball right from the centre at 360,
        // while y stays exactly 640.
        assertTrue(waitFor { game.ball.x > 380f }); assertEquals(640f, game.ball.y, 0.01f)
        game.place(360f, 640f); game.tiltDown()
        assertTrue(waitFor { game.ball.y > 660f }); assertEquals(360f, game.ball.x, 0.01f)
        // A quarter turn of the display remaps the same reading, so tilting right now moves the
        // ball up and leaves x alone.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        game.place(360f, 640f); game.tiltRight()
        assertTrue(waitFor { game.ball.y < 620f }); assertEquals(360f, game.ball.x, 0.01f)

        // With gravity at zero and the level laid out again, only the given momentum moves the
        // ball: from x=100, heading left at -600, it must never pass x=20 and must come back with
        // positive momentum.
        game.gravity(0f, 0f); game.screen.show(720, 1280)
        game.place(100f, 300f, px = -600f)
        // The also block asserts on every poll, so a single sample left of 20 fails the test at
        // once.
        assertTrue(waitFor { game.ball.x.also { assertTrue(it >= 20f) } > 100f && game.ball.px > 0f })
    }

    @Test fun touchingAHeavyFlipsItAndTheBallsExchangeMomentum() {
        val game = Game(); game.screen.show(720, 1280)
        val (hx, hy) = game.heavies()[0]
        assertEquals(red, game.screen.frame().getPixel(hx.toInt(), hy.toInt()))
        game.touch(0)
        assertTrue(game.toggled[0])
        assertTrue(waitFor { game.ball.py < 0f })
        // touch sends the ball in with py=300, so the two momenta after contact must still add up
        // to 300, within 6.
        assertEquals(300f, game.ball.py + game.read<FloatArray>("heavyPy")[0], 6f)
        val (gx, gy) = game.heavies()[0]
        assertEquals(green, game.screen.frame().getPixel(gx.toInt(), gy.toInt()))
        // A second touch flips the heavy back.
        game.touch(0)
        assertFalse(game.toggled[0])

        // Still overlapping heavy 1 but already moving away from it: nothing is exchanged.
        val (sx, sy) = game.heavies()[1]
        // The ball's centre sits below heavy 1's, 3 px nearer than the two radii add up to, and it
        // moves down at py=100, away from the heavy.
        game.place(sx, sy + game.read<FloatArray>("heavyR")[1] + game.read<Float>("ballR") - 3f, py = 100f)
        Thread.sleep(100)
        // After 100 ms both momenta are exactly unchanged.
        assertEquals(100f, game.ball.py, 0f); assertEquals(0f, game.read<FloatArray>("heavyPy")[1], 0f)
    }

    @Test fun safeObstaclesBounceAndAResetObstacleUnflipsEveryHeavy() {
        val game = Game(); game.screen.show(720, 1280)
        // Level 1's safe obstacle lies right below the middle, so a downward tilt bounces the ball
        // back up.
        game.tiltDown()
        assertTrue(waitFor { game.ball.py < 0f })

        // Index 1 is level 2, whose reset obstacle sits right above the middle; after both heavies
        // there are flipped, tilting up from (360,400) must unflip them all.
        game.gravity(0f, 0f); game.goToLevel(1)
        game.touch(0); game.touch(1)
        game.place(360f, 400f); game.tiltUp()
        assertTrue(waitFor { game.toggled.none { it } })
    }

    @Test fun flippingEveryHeavyClearsTheLevelAndTheLastLevelLeadsBackToTheFirst() {
        val game = Game(); game.screen.show(720, 1280)
        game.touch(0); game.touch(1)
        // Flipping both of level 1's heavies shows CELEBRATE, and then the game moves on to index
        // 1 with its three heavies.
        assertTrue(waitFor { game.phase == "CELEBRATE" })
        assertTrue(waitFor { game.read<Int>("levelIndex") == 1 && game.phase == "PLAY" })
        assertEquals(3, game.heavies().size)

        // Index 5 is the last level; clearing its six heavies shows FINALE and returns to index 0
        // with two heavies.
        game.goToLevel(5)
        for (i in 0 until 6) game.touch(i)
        assertTrue(waitFor { game.phase == "FINALE" })
        assertTrue(waitFor { game.read<Int>("levelIndex") == 0 && game.phase == "PLAY" })
        assertEquals(2, game.heavies().size)
    }

    @Test fun aFrameShowsTheBallsWhereTheyStandAndAFastBallContracted() {
        val game = Game(); game.screen.show(720, 1280)
        val frame = game.screen.frame()
        assertEquals(blue, frame.getPixel(360, 640))
        for ((x, y) in game.heavies()) assertEquals(red, frame.getPixel(x.toInt(), y.toInt()))

        game.place(360f, 300f, px = 2000f)
        val fast = game.screen.frame()
        val xs = mutableListOf<Int>(); val ys = mutableListOf<Int>()
        // Collects every blue pixel in rows 200 to 399 around the ball at y=300. Its width along
        // the motion must be under 0.6 of its height, so a ball drawn 50 px tall must be under 30
        // px wide.
        for (y in 200 until 400) for (x in 0 until 720) if (fast.getPixel(x, y) == blue) { xs += x; ys += y }
        val along = xs.max() - xs.min(); val across = ys.max() - ys.min()
        assertTrue("along $along, across $across", along < 0.6f * across)
    }

    @Test fun aBounceOrAFlipIsHeardAfterSilence() {
        val game = Game(); game.screen.show(720, 1280)
        // While the ball lies still, five buffers must be written with nothing but zeros; the tilt
        // then rolls the ball toward the right wall, and what follows must be heard above 1000.
        assertTrue(waitFor { Speaker.buffers >= 5 })
        assertEquals(0, Speaker.peak)
        game.tiltRight()
        assertTrue(waitFor { Speaker.peak > 1000 })
    }

    @Test fun theGameGoesOnAfterAPauseAndAfterTheHomeScreen() {
        val game = Game(); game.screen.show(720, 1280)
        // A pause and resume that keeps the surface must leave the tilt working.
        game.controller.pause().resume()
        game.tiltRight()
        assertTrue(waitFor { game.ball.x > 400f })

        // Follows the home-screen sequence: the surface goes before stop, and it comes back only
        // after restart, start and resume.
        game.controller.pause(); game.screen.hide(); game.controller.stop()
        game.controller.restart().start().resume()
        game.gravity(0f, 0f); game.screen.show(720, 1280)
        // Showing the surface again puts the ball back at the centre, and the speaker must take
        // new buffers once play goes on.
        assertEquals(360f, game.ball.x, 0.01f)
        val written = Speaker.buffers
        game.tiltRight()
        assertTrue(waitFor { game.ball.x > 400f })
        assertTrue(waitFor { Speaker.buffers > written })
    }
}
