/*
 * Launches MainActivity and checks what a player first meets: the title, the screen kept on, the
 * gravity listener, the ball at the centre, and a tilt that moves the ball while frames are
 * posted.
 */
package org.dormevo.relatilt

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @After fun end() { Game.closeLast() }

    @Test fun launchShowsTheGameAndATiltRollsTheBall() {
        val game = Game()
        assertEquals("Relatilt", game.activity.title)
        assertTrue(game.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The view itself is listening to the gravity sensor right after setup, before any surface
        // exists.
        assertTrue(game.sensors.hasListener(game.view, game.gravity))

        game.screen.show(720, 1280)
        val start = game.ball
        assertEquals(360f, start.x, 0.01f); assertEquals(640f, start.y, 0.01f)
        game.tiltRight()
        // Prints the ball's position every 100 ms for someone reading the log; nothing here is
        // asserted.
        for (step in 1..4) {
            Thread.sleep(100)
            println("after ${step * 100} ms the ball is at x=%.0f y=%.0f".format(game.ball.x, game.ball.y))
        }
        assertTrue(waitFor { game.ball.x > start.x + 40f })
        assertTrue(game.screen.frames > 0)
    }
}
