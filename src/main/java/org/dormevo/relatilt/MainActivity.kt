/*
 * Shows a GameView as the content, keeps the screen on, and passes resume, pause and destroy on to
 * the view.
 */
package org.dormevo.relatilt

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager

class MainActivity : Activity() {
    private lateinit var view: GameView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = GameView(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(view)
    }
    override fun onResume() { super.onResume(); view.onResumeView() }
    /**
     * The view is paused and destroyed before the activity's own handlers run.
     */
    override fun onPause() { view.onPauseView(); super.onPause() }
    override fun onDestroy() { view.onDestroyView(); super.onDestroy() }
}
