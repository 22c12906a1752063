/*
 * Runs a tilt-controlled ball game in which motion follows special relativity with a visual speed
 * of light of 800 px/s. Gravity sensor readings set a tilt force. A dedicated loop thread advances
 * the physics in fixed steps under the holder lock and then draws each frame. Bodies store
 * momentum, and velocity, contraction and collisions are all derived from it. The small ball flips
 * heavy balls by touching them, and flipping all of them starts a timed celebration before the
 * next level. onResumeView starts the loop, and the world only moves after surfaceChanged has
 * sized it and loaded a level.
 */
package org.dormevo.relatilt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The loop thread and the UI-thread surface callbacks share every world field, and they stay
 * consistent only by locking holderRef's monitor. The sensor callback writes the gDev fields
 * without taking that lock.
 */
class GameView(context: Context) : SurfaceView(context), SurfaceHolder.Callback, SensorEventListener, Runnable {

    /**
     * Registering here makes the surface callbacks fire. The same holder object is also the lock
     * that run and surfaceChanged synchronize on.
     */
    private val holderRef = holder.apply { addCallback(this@GameView) }
    /**
     * It is volatile because the loop thread reads it while UI callbacks write it.
     * surfaceDestroyed clears it before joining the loop, so no pass can start a new frame on a
     * surface that is going away.
     */
    @Volatile private var worldReady = false  // set true after surfaceChanged initializes view size

    // Device rotation query
    private val display: Display? = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    // SFX engine
    private val audio = AudioEngine(context)

    // Sensors
    private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This can be null. In that case no listener is registered and the gDev fields keep their
     * defaults, which give zero tilt force, so nothing moves during play.
     */
    private val gravitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    /**
     * These are device-axis gravity components in m/s^2. onSensorChanged stores X negated and Y
     * as-is, and update rotates them into screen axes.
     */
    private var gDevX = 0f
    private var gDevY = 0f
    private var gDevZ = 9.81f

    // Threading
    private var thread: Thread? = null
    /**
     * It is volatile so that stop on the UI thread is seen by the loop's while check.
     */
    @Volatile private var running = false

    // Logical world size
    private var widthPx = 0
    private var heightPx = 0

    // Physics scaling (pixels per SI meter) and stability
    private var pxPerMeter = 250f   // visual & physics scaling
    /**
     * This is both the physics step and the accumulator target in run. At 60 Hz a full-tilt force
     * of 2452.5 px/s^2 adds about 40.9 to a momentum per step.
     */
    private var dtFixed: Float = 1f / 60f

    // Balls (momentum-based)
    private var ballX = 0f; private var ballY = 0f
    /**
     * These hold the small ball's momentum with mass 1. At low speed that is close to its velocity
     * in px/s, and update turns it into velocity through velFromP.
     */
    private var ballPx = 0f; private var ballPy = 0f
    /**
     * surfaceChanged sets this to 4% of the shorter side, for example 43.2 px on a 1080 px wide
     * screen. Heavy and obstacle radii are multiples of it.
     */
    private var ballR = 0f

    // Visual c in px/s
    private val cPx = 800f
    /**
     * This is 640000 and appears in every energy, boost and gamma formula.
     */
    private val c2 = cPx * cPx

    // Levels
    private val levels: List<Level> = Levels.levels
    /**
     * loadLevel keeps this within [0, levelCount).
     */
    private var levelIndex = 0
    /**
     * It is read from the list on every access. If the list is empty, the modulo in loadLevel
     * throws.
     */
    private val levelCount get() = levels.size

    // Heavy pool (data arrays)
    private var heavyCount = 0
    /**
     * The heavy arrays are parallel and indexed by heavy number. loadLevel reallocates all of them
     * at heavyCount length, so the worldReady guard must keep update and drawFrame out until the
     * first load.
     */
    private lateinit var heavyX: FloatArray
    private lateinit var heavyY: FloatArray
    private lateinit var heavyPx: FloatArray
    private lateinit var heavyPy: FloatArray
    private lateinit var heavyR: FloatArray
    private lateinit var heavyMass: FloatArray
    /**
     * Each heavy is 1.6 times the small ball's radius and three times its mass. The same tilt
     * force therefore accelerates it a third as much at low speed.
     */
    private val HEAVY_RADIUS_MULT = 1.6f
    private val HEAVY_MASS_MULT = 3.0f

    // Heavy state
    private lateinit var toggled: BooleanArray
    /**
     * This array is set while the small ball touches a heavy, so one continuous contact flips that
     * heavy once. It clears only when the two separate.
     */
    private lateinit var contactLatch: BooleanArray

    // Ball-ball collision restitution
    private val RESTITUTION_BALLS = 0.6f // 0=perfectly inelastic, 1=perfectly elastic

    // Obstacles
    enum class ObsType { SAFE, RESET }
    /**
     * Holds a mutable copy of one body's position and momentum. Changes made to it reach the world
     * only when the matching set call writes it back.
     */
    internal data class State(var x: Float, var y: Float, var px: Float, var py: Float)
    data class Obstacle(val x: Float, val y: Float, val r: Float, val type: ObsType)
    private val obstacles = mutableListOf<Obstacle>()
    /**
     * This flag stays true while the small ball remains on a RESET obstacle, so the reset and its
     * sound fire once per contact rather than on every step.
     */
    private var resetLatch = false

    // Paints
    private val paintBall = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60,120,255); style = Paint.Style.FILL }
    private val paintHeavyOn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60,180,90); style = Paint.Style.FILL }
    private val paintHeavyOff = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(220,80,80); style = Paint.Style.FILL }
    private val paintBG = Paint().apply { color = Color.WHITE }
    private val paintWall = Paint().apply { color = Color.DKGRAY; style = Paint.Style.STROKE; strokeWidth = 6f }
    private val paintObsSafe = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(160,160,160); style = Paint.Style.FILL }
    private val paintObsHazard = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(250,210,60); style = Paint.Style.FILL }
    private val paintObsHazardStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 4f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 36f }
    private val textBig = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 54f; typeface = Typeface.DEFAULT_BOLD }

    // Motion state
    private enum class Phase { PLAY, CELEBRATE, FINALE }
    /**
     * In PLAY the tilt, collisions and toggles act. CELEBRATE and FINALE only run repulsion and
     * count phaseT up to their durations.
     */
    private var phase = Phase.PLAY
    private var phaseT = 0f
    private val celebrateDur = 2.0f
    private val finaleDur = 3.0f
    /**
     * This guards the goal trigger and is cleared again by every loadLevel.
     */
    private var justCompleted = false

    // --- Bounce accumulator for SFX ---
    private var bounceAccum = 0f
    /**
     * bouncePosX and bouncePosY are weighted sums. Dividing them by bounceAccum at flush gives the
     * intensity-weighted centre of all bounces in the window.
     */
    private var bouncePosX = 0f
    private var bouncePosY = 0f
    private var bounceWindowT = 0f
    private val bounceWindow = 0.06f // ~60ms coalesce window

    /**
     * Zero or negative intensities are ignored. Otherwise the weight adds to both the loudness sum
     * and the position sums. For example, weights 0.2 at x=100 and 0.6 at x=300 flush at
     * x=(20+180)/0.8=250.
     */
    private fun addBounce(x: Float, y: Float, intensity: Float) {
        val w = intensity.coerceAtLeast(0f)
        if (w <= 0f) return
        bounceAccum += w
        bouncePosX += x * w
        bouncePosY += y * w
    }

    /**
     * The timer grows on every call even when nothing is queued. After a quiet spell, the next
     * bounce is therefore sent in the same step it is added. The window restarts only after a
     * flush.
     */
    private fun flushBounceSfx(dt: Float) {
        bounceWindowT += dt
        if (bounceWindowT >= bounceWindow && bounceAccum > 0f) {
            val x = bouncePosX / bounceAccum
            val y = bouncePosY / bounceAccum
            // Loudness is the square root of the summed weights, capped at 1. A sum of 0.25 plays
            // at 0.5, and any sum of 1 or more plays at full.
            val v = sqrt(bounceAccum).coerceIn(0f, 1f)
            audio.triggerBounce(x, y, v)
            bounceAccum = 0f
            bouncePosX = 0f
            bouncePosY = 0f
            bounceWindowT = 0f
        }
    }

    /**
     * Listening is registered at SENSOR_DELAY_GAME, then audio starts, then the loop. start does
     * nothing if the loop is already running.
     */
    fun onResumeView() {
        gravitySensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        audio.start()
        start()
    }
    /**
     * The loop stops first, waiting up to 500 ms for the thread, so no step uses the sensor or
     * audio after they are shut down.
     */
    fun onPauseView() {
        stop()
        sensorManager.unregisterListener(this)
        audio.stop()
    }
    /**
     * Call this only after onPauseView, since releasing the audio engine while the loop still
     * triggers sounds is not guarded here.
     */
    fun onDestroyView() { audio.release() }

    /**
     * A new thread is created on each start, because a finished Thread cannot be restarted.
     */
    private fun start() { if (running) return; running = true; thread = Thread(this, "GameLoop").apply { start() } }
    /**
     * If the thread does not end within joinSafely's timeout, the reference is still dropped and
     * stop returns.
     */
    private fun stop() {
        running = false
        thread?.let { joinSafely(it) }
        thread = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {}
    /**
     * Holding the lock means this cannot run in the middle of a loop pass. Every size change
     * reloads the current level, which resets positions, toggles and phase. The loop is not
     * restarted here: after surfaceDestroyed it runs again only through onResumeView.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = synchronized(holderRef) {
        widthPx = width; heightPx = height
        ballR = min(widthPx, heightPx) * 0.04f
        audio.updateStage(widthPx, heightPx)
        // loadLevel reads widthPx, heightPx and ballR, so these must be set first.
        loadLevel(levelIndex)
        worldReady = true
    }
    /**
     * worldReady is cleared before stop joins the thread, so a pass in progress finishes but the
     * next one draws nothing.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        worldReady = false
        stop()
    }

    /**
     * The index wraps modulo the level count. With 5 levels, index 7 loads level 2.
     */
    private fun loadLevel(index: Int) {
        val lvl = levels[index % levelCount]
        levelIndex = index % levelCount
        phase = Phase.PLAY; phaseT = 0f; justCompleted = false; resetLatch = false
        // A negative count from the level data becomes 0, which gives empty arrays and a level
        // that can never complete.
        heavyCount = max(0, lvl.heavyCount)
        heavyX = FloatArray(heavyCount); heavyY = FloatArray(heavyCount)
        heavyPx = FloatArray(heavyCount); heavyPy = FloatArray(heavyCount)
        heavyR = FloatArray(heavyCount); heavyMass = FloatArray(heavyCount)
        toggled = BooleanArray(heavyCount); contactLatch = BooleanArray(heavyCount)
        ballX = widthPx * 0.5f; ballY = heightPx * 0.5f; ballPx = 0f; ballPy = 0f
        // Radii and masses must be filled before placeHeavies, because it clamps positions using
        // heavyR.
        for (i in 0 until heavyCount) { heavyR[i] = ballR * HEAVY_RADIUS_MULT; heavyMass[i] = HEAVY_MASS_MULT }
        placeHeavies(); obstacles.clear(); placeObstacles(lvl)
    }
    private fun nextLevel() { loadLevel((levelIndex + 1) % levelCount) }

    /**
     * Heavies are spaced evenly on a ring at 38% of the shorter side, starting to the right of
     * centre and going clockwise on screen. Each is clamped inside the walls and starts at rest,
     * unflipped and unlatched.
     */
    private fun placeHeavies() {
        if (heavyCount == 0) return
        val cx = widthPx * 0.5f; val cy = heightPx * 0.5f
        val ring = min(widthPx, heightPx).toFloat() * 0.38f
        for (i in 0 until heavyCount) {
            // With 4 heavies the angles are 0, 90, 180 and 270 degrees.
            val ang = 2.0 * PI * i / maxOf(1, heavyCount)
            var x = (cx + ring * cos(ang)).toFloat(); var y = (cy + ring * sin(ang)).toFloat()
            val r = heavyR[i]; x = x.coerceIn(r, widthPx - r); y = y.coerceIn(r, heightPx - r)
            heavyX[i] = x; heavyY[i] = y; heavyPx[i] = 0f; heavyPy[i] = 0f
            toggled[i] = false; contactLatch[i] = false
        }
    }

    /**
     * SAFE obstacles sit on a ring at 30% of the shorter side and RESET obstacles on one at 55%.
     * The quarter-step and three-quarter-step offsets place the two sets between each other's
     * angles.
     */
    private fun placeObstacles(lvl: Level) {
        val cx = widthPx * 0.5f; val cy = heightPx * 0.5f
        val m = min(widthPx, heightPx).toFloat()
        // At 55% the reset ring reaches past half the shorter side. Clamping then pulls those
        // circles to the wall along that axis. On a 1080 px wide screen the ring radius is 594 but
        // x can go no further than 1080 minus r.
        val ringSafe = 0.30f * m; val ringReset = 0.55f * m

        val sc = lvl.safeObstacleSizes.size
        for (i in 0 until sc) {
            // With 2 safe obstacles the angles are 45 and 225 degrees.
            val ang = 2.0 * PI * (i + 0.25) / maxOf(1, sc)
            val r = ballR * lvl.safeObstacleSizes[i].coerceAtLeast(0.5f)
            val x = (cx + ringSafe * cos(ang)).toFloat().coerceIn(r, widthPx - r)
            val y = (cy + ringSafe * sin(ang)).toFloat().coerceIn(r, heightPx - r)
            obstacles.add(Obstacle(x, y, r, ObsType.SAFE))
        }
        val hc = lvl.resetObstacleSizes.size
        for (i in 0 until hc) {
            // Obstacle radii are multiples of ballR from the level data, with a floor of 0.5.
            val ang = 2.0 * PI * (i + 0.75) / maxOf(1, hc)
            val r = ballR * lvl.resetObstacleSizes[i].coerceAtLeast(0.5f)
            val x = (cx + ringReset * cos(ang)).toFloat().coerceIn(r, widthPx - r)
            val y = (cy + ringReset * sin(ang)).toFloat().coerceIn(r, heightPx - r)
            obstacles.add(Obstacle(x, y, r, ObsType.RESET))
        }
    }

    // Game loop
    override fun run() {
        // Time is kept as double seconds so that long sessions do not lose precision in the
        // deltas.
        var lastTime = System.nanoTime() / 1_000_000_000.0
        var acc = 0.0
        val target = dtFixed.toDouble()
        while (running) {
            val now = System.nanoTime() / 1_000_000_000.0
            // The accumulator has no cap. A 0.5 s stall runs 30 steps back to back in the next
            // pass.
            acc += now - lastTime
            lastTime = now
            // This is a fixed-step accumulator. Physics always advances in 1/60 s steps, however
            // long a frame took. Once the world is ready a frame is drawn on every pass, even when
            // no step ran. surfaceChanged waits for the pass, so the level is never swapped mid-step.
            synchronized(holderRef) {
                // update returns at once while the world is not ready, yet acc is still drained.
                // Time spent before the level loads is therefore dropped, not replayed.
                while (acc >= target) { update(dtFixed); acc -= target }
                if (worldReady) drawFrame()
            }
        }
    }

    // Physics update
    private fun update(dt: Float) {
        // This guard blocks updates until surfaceChanged has sized the world and loaded a level,
        // and again from surface loss.
        if (!worldReady) return
        // Converts one gravity component to a tilt angle, clamps it to ±25 degrees and applies a
        // cubic curve. A 12.5 degree tilt gives 0.5^3 times 9.81, about 1.23 m/s^2, while a full
        // 25 degrees gives 9.81. Small tilts stay gentle.
        fun clampTilt(v: Float): Float {
            val g = 9.81f
            val ratio = (v / g).coerceIn(-1f, 1f)
            val deg = (asin(ratio) * 57.29578f).coerceIn(-25f, 25f)
            val dNorm = deg / 25f
            // An odd power keeps the sign, so tilting the other way reverses the force.
            return dNorm * dNorm * dNorm * g
        }

        // A null display is treated as the natural orientation. The when then rotates device
        // gravity into screen axes for each of the four rotations.
        val rot = display?.rotation ?: Surface.ROTATION_0
        val (axScreen, ayScreen) = when (rot) {
            Surface.ROTATION_0 -> gDevX to gDevY
            Surface.ROTATION_90 -> gDevY to -gDevX
            Surface.ROTATION_180 -> -gDevX to -gDevY
            Surface.ROTATION_270 -> -gDevY to gDevX
            else -> gDevX to gDevY
        }
        // Each axis is curved on its own, so a diagonal tilt is not clamped by its total angle.
        val ax = clampTilt(axScreen)
        val ay = clampTilt(ayScreen)
        // Tilt force, the same for every ball (dp = F*dt)
        val Fx = ax * pxPerMeter
        // The same force goes to every body, whatever its mass.
        val Fy = ay * pxPerMeter

        // Whatever the phase, the bounce flush runs after this when block, so queued sounds still
        // go out during celebrations.
        when (phase) {
            Phase.PLAY -> {
                // Small ball: dp/dt = F
                ballPx += Fx * dt
                ballPy += Fy * dt
                // Position advances with velocity from the momentum updated just above, which is
                // semi-implicit Euler. Velocity therefore stays below cPx however large the
                // momentum grows.
                val (bvx, bvy) = velFromP(ballPx, ballPy, 1f)
                ballX += bvx * dt; ballY += bvy * dt
                val main = getMainState()
                if (wallBounceInPlace(main, 1f, ballR)) {
                    // Loudness is momentum over 2c. A momentum of 400 gives 0.25.
                    addBounce(main.x, main.y, momentumMag(main.px, main.py) / (cPx * 2f))
                }
                setMainState(main)

                // Heavy balls: dp/dt = F
                for (i in 0 until heavyCount) {
                    heavyPx[i] += Fx * dt; heavyPy[i] += Fy * dt
                    val (hvx, hvy) = velFromP(heavyPx[i], heavyPy[i], heavyMass[i])
                    heavyX[i] += hvx * dt; heavyY[i] += hvy * dt
                    val s = getHeavyState(i)
                    if (wallBounceInPlace(s, heavyMass[i], heavyR[i])) {
                        addBounce(s.x, s.y, momentumMag(s.px, s.py) / (cPx * 2f))
                    }
                    setHeavyState(i, s)
                }

                // Obstacles & resets
                var hitReset = false
                // The small ball is tested against every obstacle in turn on one State, so pushes
                // from several overlapping obstacles add up within a single step.
                val small = getMainState()
                for (o in obstacles) {
                    if (collideBallObstacle(small, 1f, ballR, o)) {
                        addBounce(small.x, small.y, momentumMag(small.px, small.py) / (cPx * 2f))
                        if (o.type == ObsType.RESET) hitReset = true
                    }
                }
                setMainState(small)
                // A reset clears every flip and latches every heavy, so a heavy the ball is
                // touching right now is not flipped again until the two separate.
                if (hitReset) {
                    if (!resetLatch) {
                        for (i in 0 until heavyCount) { toggled[i] = false; contactLatch[i] = true }
                        resetLatch = true
                        audio.triggerReset()
                    }
                } else {
                    resetLatch = false
                }
                // Heavies bounce off obstacles too, but their contacts never trigger a reset.
                for (i in 0 until heavyCount) {
                    val s = getHeavyState(i)
                    for (o in obstacles) {
                        if (collideBallObstacle(s, heavyMass[i], heavyR[i], o)) {
                            addBounce(s.x, s.y, momentumMag(s.px, s.py) / (cPx * 2f))
                        }
                    }
                    setHeavyState(i, s)
                }

                // Small vs heavy toggle
                handleSmallVsHeaviesToggle()

                // Small vs heavy collisions
                for (i in 0 until heavyCount) {
                    // Toggling is tested before this resolution, while the bodies may still
                    // overlap. Each lambda reads the arrays again, so every pair sees earlier
                    // pairs' writes from the same step.
                    collideRel(
                        massA = 1f,
                        radA = ballR,
                        getA = { getMainState() },
                        setA = { setMainState(it) },
                        massB = heavyMass[i],
                        radB = heavyR[i],
                        getB = { getHeavyState(i) },
                        setB = { setHeavyState(i, it) },
                        restitution = RESTITUTION_BALLS
                    )
                }

                // Heavy vs heavy collisions (pairwise)
                for (i in 0 until heavyCount) {
                    // Each unordered heavy pair is resolved once, in index order, which makes the
                    // cost quadratic in heavyCount.
                    for (j in i + 1 until heavyCount) {
                        collideRel(
                            massA = heavyMass[i],
                            radA = heavyR[i],
                            getA = { getHeavyState(i) },
                            setA = { setHeavyState(i, it) },
                            massB = heavyMass[j],
                            radB = heavyR[j],
                            getB = { getHeavyState(j) },
                            setB = { setHeavyState(j, it) },
                            restitution = RESTITUTION_BALLS
                        )
                    }
                }

                // Level completion
                if (allToggled() && !justCompleted) {
                    // The last level goes to FINALE and every other level to CELEBRATE. allToggled
                    // is false when there are no heavies.
                    justCompleted = true
                    phaseT = 0f
                    val finale = (levelIndex == levelCount - 1)
                    phase = if (finale) Phase.FINALE else Phase.CELEBRATE
                    audio.triggerGoal(finale)
                }

                // Default: no special wash
                audio.setWash(enabled = false, strength = 0f, emittersOrdered = emptyList())
            }
            // Only repulsion moves the balls here. No walls, obstacles or collisions apply, so
            // balls can travel past the screen edges until the next load.
            Phase.CELEBRATE -> {
                phaseT += dt
                applyRepulsion(dt, 2.0f)
                // Soft wash around movers
                audio.setWash(enabled = true, strength = 1.0f, emittersOrdered = currentEmitters())
                // nextLevel resets phase to PLAY through loadLevel.
                if (phaseT >= celebrateDur) nextLevel()
            }
            Phase.FINALE -> {
                phaseT += dt
                applyRepulsion(dt, 3.5f)
                // Bigger wash for finale
                audio.setWash(enabled = true, strength = 1.4f, emittersOrdered = currentEmitters())
                // After the finale the game goes back to the first level, not to nextLevel.
                if (phaseT >= finaleDur) loadLevel(0)
            }
        }

        // Bounce coalescing
        flushBounceSfx(dt)
    }

    private fun momentumMag(px: Float, py: Float): Float = sqrt(px*px + py*py)

    /**
     * The small ball comes first, then the heavies in index order. Each emitter carries its
     * position and its velocity derived from momentum.
     */
    private fun currentEmitters(): List<AudioEngine.Emitter> {
        val list = ArrayList<AudioEngine.Emitter>(1 + heavyCount)
        // small ball
        run {
            val (vx, vy) = velFromP(ballPx, ballPy, 1f)
            list.add(AudioEngine.Emitter(ballX, ballY, vx, vy))
        }
        // heavy balls
        for (i in 0 until heavyCount) {
            val (vx, vy) = velFromP(heavyPx[i], heavyPy[i], heavyMass[i])
            list.add(AudioEngine.Emitter(heavyX[i], heavyY[i], vx, vy))
        }
        return list
    }

    // State IO
    internal fun getMainState(): State = State(ballX, ballY, ballPx, ballPy)
    /**
     * Writes all four fields back. Callers must pass the State they changed, since getMainState
     * returns a fresh copy.
     */
    internal fun setMainState(s: State) { ballX = s.x; ballY = s.y; ballPx = s.px; ballPy = s.py }
    /**
     * Each call copies index i out of the parallel arrays. Writes to the copy take effect only
     * through setHeavyState.
     */
    private fun getHeavyState(i: Int): State = State(heavyX[i], heavyY[i], heavyPx[i], heavyPy[i])
    private fun setHeavyState(i: Int, s: State) { heavyX[i] = s.x; heavyY[i] = s.y; heavyPx[i] = s.px; heavyPy[i] = s.py }

    // Compute Lorentz factor from momentum: (1+|p|^2/(m^2 c^2))^1/2
    private fun gammaFromP(px: Float, py: Float, m: Float): Float {
        val p2 = px*px + py*py
        val mc = cPx * m
        // A zero mass gives gamma 1 instead of dividing by zero. For m=1 and |p|=800=mc, gamma is
        // sqrt 2.
        val beta2 = if (mc > 0f) p2 / (mc * mc) else 0f
        return sqrt(1f + beta2)
    }
    // Velocity from momentum: v = c p / sqrt(p^2 + m^2 c^2)
    private fun velFromP(px: Float, py: Float, m: Float): Pair<Float, Float> {
        // v = p/(m gamma). For m=1 and |p|=800, gamma is 1.414 and v is about 565.7, which is
        // 0.707c. For a positive mass the speed stays below cPx.
        val g = gammaFromP(px, py, m).coerceAtLeast(1f)
        val denom = m.coerceAtLeast(1e-6f) * g
        return (px/denom) to (py/denom)
    }

    // SR energy from momentum: E = sqrt(|p|^2 c^2 + (mc^2)^2)
    private fun energyFromP(px: Float, py: Float, m: Float): Float {
        val p2 = px*px + py*py
        val mc2 = c2 * m
        // A body at rest with m=1 has E = c^2 = 640000.
        return sqrt((mc2*mc2) + c2*p2)
    }

    // Relativistic radius along a direction (uses directional γ from velocity)
    private fun radiusAlong(nX: Float, nY: Float, r: Float, px: Float, py: Float, m: Float): Float {
        // Gives the distance from centre to edge, in direction n, of the body's circle contracted
        // by 1/gamma along its velocity. Parallel to v it is r/gamma and perpendicular to v it
        // stays r. At beta^2=0.36, gamma is 1.25, so the parallel radius is 0.8r.
        val (vx, vy) = velFromP(px, py, m)
        val v2 = vx*vx + vy*vy
        if (v2 < 1e-12f) return r
        val beta2 = (v2 / c2).coerceIn(0f, 0.999999f)
        val gamma = 1f / sqrt(1f - beta2)
        val vmag = sqrt(v2)
        val tX = vx / vmag; val tY = vy / vmag
        val ndotT = nX * tX + nY * tY
        // This follows from the ellipse equation with semi-axes r/gamma along t and r across it,
        // where ndotT is the cosine of the angle between n and v.
        val denom = gamma*gamma*ndotT*ndotT + (1f - ndotT*ndotT)
        return r / sqrt(denom)
    }

    // Relativistic boost of (p, E) by velocity u (pass +u or -u)
    // Uses standard transformations parallel/perp to u.
    private fun boost(p: Pair<Float, Float>, E: Float, ux: Float, uy: Float): Pair<Pair<Float, Float>, Float> {
        // Transforms (p, E) into a frame moving at u. Only the momentum component along u changes,
        // and the perpendicular part passes through. For example, a body at rest boosted by 0.6c
        // comes out with momentum -0.75mc along u.
        val u2 = ux*ux + uy*uy
        if (u2 < 1e-12f) return p to E
        val uMag = sqrt(u2).coerceAtMost(cPx * 0.999999f)
        val nx = ux / uMag; val ny = uy / uMag          // unit along boost
        val beta = uMag / cPx
        val gb = 1f / sqrt(1f - beta*beta)

        val pPar = p.first * nx + p.second * ny
        val pPerpX = p.first - nx * pPar
        val pPerpY = p.second - ny * pPar

        // The energy is divided by cPx to match momentum units, because E is stored in mass times
        // c^2 units.
        val pParP = (pPar - beta * E / cPx) * gb
        val EP = (E - cPx * beta * pPar) * gb

        val pPX = nx * pParP + pPerpX
        val pPY = ny * pParP + pPerpY
        return (pPX to pPY) to EP
    }
    /**
     * Boosting by -u undoes a boost by u when it is given the energy that belongs to that frame.
     */
    private fun invBoost(p: Pair<Float, Float>, E: Float, ux: Float, uy: Float) =
        boost(p, E, -ux, -uy)

    // Walls
    private fun wallBounceInPlace(s: State, m: Float, r: Float): Boolean {
        // Radii along x and y come from the contracted shape, so a fast body reaches a wall nearer
        // its centre along its direction of motion. On contact it is moved back inside and that
        // momentum component is flipped in full, which keeps energy. Each axis checks at most one
        // wall.
        var bounced = false
        val Rx = radiusAlong(1f, 0f, r, s.px, s.py, m)
        val Ry = radiusAlong(0f, 1f, r, s.px, s.py, m)
        if (s.x - Rx < 0f) { s.x = Rx; s.px = -s.px; bounced = true }
        else if (s.x + Rx > widthPx) { s.x = widthPx - Rx; s.px = -s.px; bounced = true }
        if (s.y - Ry < 0f) { s.y = Ry; s.py = -s.py; bounced = true }
        else if (s.y + Ry > heightPx) { s.y = heightPx - Ry; s.py = -s.py; bounced = true }
        return bounced
    }

    // Ball-Obstacle collision — uses directional ellipsoid radius
    private fun collideBallObstacle(s: State, m: Float, rRest: Float, o: Obstacle, e: Float = 0.6f): Boolean {
        // Obstacles never move. Only the ball's position and momentum change, and any overlap
        // returns true, even while the ball moves away, so a sound can still be queued.
        val dx = s.x - o.x; val dy = s.y - o.y
        val d2 = dx*dx + dy*dy
        // With the centres exactly together there is no normal, so the ball is placed to the right
        // of the obstacle and its x momentum is made non-negative.
        if (d2 <= 0f) {
            val rEff = radiusAlong(1f, 0f, rRest, s.px, s.py, m)
            s.x = o.x + o.r + rEff + 0.5f
            if (s.px < 0f) s.px = -s.px
            return true
        }
        val d = sqrt(d2); val nx = dx / d; val ny = dy / d
        val rEff = radiusAlong(nx, ny, rRest, s.px, s.py, m)
        val overlap = (o.r + rEff) - d
        if (overlap > 0f) {
            s.x += nx * overlap; s.y += ny * overlap
            val pDotN = s.px * nx + s.py * ny
            if (pDotN < 0f) {
                // Only the inward normal part is changed, and the tangent part is kept. With e=0.6
                // and pDotN=-100, j is -160, so the normal component becomes +60.
                val j = (1f + e) * pDotN
                s.px -= j * nx; s.py -= j * ny
            }
            return true
        }
        return false
    }

    // Small vs heavy — use directional radii
    private fun handleSmallVsHeaviesToggle() {
        // Flips are edge-triggered: a heavy flips on the first step of a contact and can flip
        // again only after the two have separated.
        for (i in 0 until heavyCount) {
            val dx = heavyX[i] - ballX; val dy = heavyY[i] - ballY
            val d2 = dx*dx + dy*dy
            // With the centres exactly together there is no direction, so the heavy is latched
            // without flipping.
            if (d2 <= 0f) { contactLatch[i] = true; continue }
            val d = sqrt(d2); val nx = dx / d; val ny = dy / d

            // Along center line, radius is in the direction from small to heavy, and the other way from heavy to small
            val rSmallEff = radiusAlong(nx, ny, ballR, ballPx, ballPy, 1f)                   // small toward heavy
            val rHeavyEff = radiusAlong(-nx, -ny, heavyR[i], heavyPx[i], heavyPy[i], heavyMass[i]) // heavy toward small

            val touching = d < (rSmallEff + rHeavyEff)
            if (touching) {
                if (!contactLatch[i]) { toggled[i] = !toggled[i]; contactLatch[i] = true; audio.triggerToggle(heavyX[i], heavyY[i]) }
            } else contactLatch[i] = false
        }
    }

    // === Relativistic collision: transform to common boosted frame, reflect p*, boost back ===
    private fun collideRel(
        massA: Float, radA: Float, getA: () -> State, setA: (State) -> Unit,
        massB: Float, radB: Float, getB: () -> State, setB: (State) -> Unit,
        restitution: Float
    ) {
        // The getters return copies. The results are written back through setA and setB only when
        // the bodies actually overlap.
        val a = getA(); val b = getB()

        // Contact normal from centers
        var dx = b.x - a.x; var dy = b.y - a.y
        var dist2 = dx*dx + dy*dy
        // Coincident centres fall back to a +x normal so that the division below is valid.
        if (dist2 <= 0f) { dx = 1f; dy = 0f; dist2 = 1f }
        val dist = sqrt(dist2); val nx = dx / dist; val ny = dy / dist

        // Directional radii along contact axis (correct ellipsoid proxy)
        val rAeff = radiusAlong(nx, ny, radA, a.px, a.py, massA)
        val rBeff = radiusAlong(-nx, -ny, radB, b.px, b.py, massB)
        val gap = rAeff + rBeff

        if (dist < gap) {
            // Approach speed along normal (for SFX)
            val relN = abs((a.px - b.px) * nx + (a.py - b.py) * ny) / cPx
            val contactX = 0.5f * (a.x + b.x)
            val contactY = 0.5f * (a.y + b.y)
            addBounce(contactX, contactY, relN)

            resolveSR(
                a = a, ma = massA,
                b = b, mb = massB,
                nx = nx, ny = ny,
                ra = rAeff, rb = rBeff,
                restitution = restitution,
                dist = dist
            )
            setA(a); setB(b)
        }
    }

    /**
     * Resolves a contact in the zero-momentum frame. The overlap is removed first, then both
     * momenta are boosted into that frame. If the pair approaches there, their normal components
     * are reflected and scaled by restitution, and the results are boosted back. With e = 1 the
     * frame energy is kept. With e < 1 the energy drops, because each mass-shell energy is
     * recomputed from the smaller momentum.
     */
    private fun resolveSR(
        a: State, ma: Float, b: State, mb: Float,
        nx: Float, ny: Float, ra: Float, rb: Float,
        restitution: Float, dist: Float
    ) {
        // Positional correction to eliminate overlap
        val overlap = (ra + rb - dist).coerceAtLeast(0f)
        // Removes 80% of the overlap beyond a 0.01 px slop, shared by inverse mass. For the small
        // ball (1) against a heavy (3), the small ball moves 75% of the correction and the heavy
        // 25%. An overlap of 10 moves them about 5.99 and 2.00 px.
        if (overlap > 0f) {
            val percent = 0.8f
            val slop = 0.01f
            val corrMag = percent * (overlap - slop).coerceAtLeast(0f)
            val corrX = nx * corrMag
            val corrY = ny * corrMag
            val invMa = 1f / ma.coerceAtLeast(1e-6f)
            val invMb = 1f / mb.coerceAtLeast(1e-6f)
            val denomInv = invMa + invMb
            // The normal points from a to b, so a moves against it and b along it.
            a.x -= corrX * invMa / denomInv; a.y -= corrY * invMa / denomInv
            b.x += corrX * invMb / denomInv; b.y += corrY * invMb / denomInv
        }

        // Compute total four-momentum in the lab
        val EA = energyFromP(a.px, a.py, ma)
        val EB = energyFromP(b.px, b.py, mb)

        val PtX = a.px + b.px
        val PtY = a.py + b.py
        val Et = EA + EB
        // Energies are positive for any positive mass, so this return is reached only with
        // non-positive masses.
        if (Et <= 0f) return

        // Boost velocity to the zero-momentum frame: u = P c^2 / E_total
        var uX = c2 * PtX / Et
        // With A at p=(800,0), m=1, and B at rest with m=3, E_A is about 905097 and Et about
        // 2825097, which gives u of about 181.2 px/s along x.
        var uY = c2 * PtY / Et
        // Safety clamp
        val u2 = uX*uX + uY*uY
        // The speed is scaled just under c so that the boost's gamma stays finite.
        if (u2 >= c2) {
            val scale = sqrt((c2 * 0.999999f).toDouble() / u2).toFloat()
            uX *= scale; uY *= scale
        }

        // Transform both particles into that frame
        val (pAStar, _) = boost(a.px to a.py, EA, uX, uY)
        // The boosted energies are discarded, because outgoing energies are recomputed from the
        // reflected momenta. In this frame pB* is -pA*, so testing A alone shows whether the pair
        // is approaching.
        val (pBStar, _) = boost(b.px to b.py, EB, uX, uY)
        // A pair that already separates, as it can while the correction's leftover overlap
        // lasts, keeps its momenta.
        if (pAStar.first * nx + pAStar.second * ny <= 0f) return

        // Reflect along normal in the common frame
        fun reflectNormal(e: Float, p: Pair<Float, Float>): Pair<Float, Float> {
            val pPar = p.first * nx + p.second * ny
            val pPerpX = p.first - nx * pPar
            val pPerpY = p.second - ny * pPar
            // The normal part is flipped and scaled by e while the tangent part is kept, so there
            // is no friction. With e=0 the normal motion in this frame stops entirely.
            val pParOut = -e * pPar
            return (nx * pParOut + pPerpX) to (ny * pParOut + pPerpY)
        }

        val eClamped = restitution.coerceIn(0f, 1f)
        val pAStarOut = reflectNormal(eClamped, pAStar)
        val pBStarOut = reflectNormal(eClamped, pBStar)

        // Recompute energies at outgoing momenta (keeps mass-shell: E^2 = c^2 p^2 + (mc^2)^2)
        val EAStarOut = sqrt((c2*ma)*(c2*ma) + c2*(pAStarOut.first*pAStarOut.first + pAStarOut.second*pAStarOut.second))
        // These energies must match the new momenta so that the inverse boost gives consistent lab
        // momenta.
        val EBStarOut = sqrt((c2*mb)*(c2*mb) + c2*(pBStarOut.first*pBStarOut.first + pBStarOut.second*pBStarOut.second))

        // Boost back to lab
        val (pALabOut, _) = invBoost(pAStarOut, EAStarOut, uX, uY)
        // Lab energies are not stored. They are recomputed from momentum whenever they are needed.
        val (pBLabOut, _) = invBoost(pBStarOut, EBStarOut, uX, uY)

        a.px = pALabOut.first; a.py = pALabOut.second
        b.px = pBLabOut.first; b.py = pBLabOut.second
    }

    // Repulsion burst during celebration (momenta via dp, velocities via v = cp/sqrt(p^2+(mc)^2))
    private fun applyRepulsion(dt: Float, strength: Float) {
        // Index 0 holds the small ball and index i+1 holds heavy i, so the pairwise loop treats
        // all bodies alike.
        val n = 1 + heavyCount
        // This returns only when there are no heavies, and allToggled already keeps those levels
        // out of both celebration phases.
        if (n <= 1) return
        val xs = FloatArray(n); val ys = FloatArray(n)
        val pxs = FloatArray(n); val pys = FloatArray(n)
        val ms = FloatArray(n); val rs = FloatArray(n)

        xs[0] = ballX; ys[0] = ballY; pxs[0] = ballPx; pys[0] = ballPy; ms[0] = 1f; rs[0] = ballR
        for (i in 0 until heavyCount) {
            xs[i+1] = heavyX[i]; ys[i+1] = heavyY[i]
            pxs[i+1] = heavyPx[i]; pys[i+1] = heavyPy[i]
            ms[i+1] = heavyMass[i]; rs[i+1] = heavyR[i]
        }

        // The force is k/d^2 with d softened by 0.75 ballR. With strength 2 and ballR 43.2, two
        // bodies 200 px apart get a force of about 31 units, which adds about 0.52 to each
        // momentum per step.
        val k = c2 * strength               // repulsive potential ~ k/r
        val soft = ballR * 0.75f

        // Mutual repulsion on momenta
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                val dx = xs[j] - xs[i]; val dy = ys[j] - ys[i]
                val d2 = dx*dx + dy*dy + soft*soft
                val invD = 1f / sqrt(d2)
                val nx = dx * invD; val ny = dy * invD
                val f = k / d2
                val fx = nx * f; val fy = ny * f
                pxs[i] -= fx * dt; pys[i] -= fy * dt
                // Each pair gets equal and opposite changes, so repulsion alone leaves the total
                // momentum unchanged. The outward push below does not.
                pxs[j] += fx * dt; pys[j] += fy * dt
            }
        }

        // Outward push from center
        val cx = widthPx * 0.5f; val cy = heightPx * 0.5f
        // The outward push is 35% of k and points away from the screen centre.
        val kout = k * 0.35f
        for (i in 0 until n) {
            val dx = xs[i] - cx; val dy = ys[i] - cy
            val d2 = dx*dx + dy*dy + soft*soft
            val invD = 1f / sqrt(d2)
            val fx = (dx * invD) * kout / d2
            val fy = (dy * invD) * kout / d2
            pxs[i] += fx * dt; pys[i] += fy * dt
        }

        // Integrate positions
        ballPx = pxs[0]; ballPy = pys[0]
        // Momenta are written back before velocities are derived from them. Position then advances
        // with no wall or collision handling.
        val (bvx, bvy) = velFromP(ballPx, ballPy, 1f)
        ballX += bvx * dt; ballY += bvy * dt
        for (i in 0 until heavyCount) {
            heavyPx[i] = pxs[i+1]; heavyPy[i] = pys[i+1]
            val (hvx, hvy) = velFromP(heavyPx[i], heavyPy[i], heavyMass[i])
            heavyX[i] += hvx * dt; heavyY[i] += hvy * dt
        }
    }

    // Drawing
    private fun drawFrame() {
        // If no canvas is available the frame is skipped. The finally block ensures a locked
        // canvas is always posted and released.
        val c = holderRef.lockCanvas() ?: return
        try {
            // Background + border (border fades during finale)
            c.drawRect(0f, 0f, c.width.toFloat(), c.height.toFloat(), paintBG)
            val fading = when (phase) {
                Phase.PLAY -> 1f
                // The fade factor runs from 1 down to 0 over the phase. It is 1 throughout PLAY.
                Phase.CELEBRATE -> (1f - (phaseT / celebrateDur)).coerceIn(0f, 1f)
                Phase.FINALE -> (1f - (phaseT / finaleDur)).coerceIn(0f, 1f)
            }
            // In the finale the border alpha falls from 255 to 80 and never vanishes. The shared
            // paint is restored to 255 after drawing.
            val wallAlpha = if (phase == Phase.FINALE) (80 + (175 * fading)).toInt() else 255
            paintWall.alpha = wallAlpha
            c.drawRect(3f, 3f, c.width - 3f, c.height - 3f, paintWall)
            paintWall.alpha = 255

            // Obstacles (fade too)
            if (phase == Phase.PLAY) {
                for (o in obstacles) {
                    when (o.type) {
                        ObsType.SAFE -> c.drawCircle(o.x, o.y, o.r, paintObsSafe)
                        ObsType.RESET -> { c.drawCircle(o.x, o.y, o.r, paintObsHazard); c.drawCircle(o.x, o.y, o.r, paintObsHazardStroke) }
                    }
                }
            } else {
                val alpha = (255f * fading).toInt().coerceIn(0, 255)
                // These are copies, so the base obstacle paints keep full alpha for PLAY frames.
                val pSafeA = Paint(paintObsSafe).apply { this.alpha = alpha }
                val pHazA = Paint(paintObsHazard).apply { this.alpha = alpha }
                val pHazSA = Paint(paintObsHazardStroke).apply { this.alpha = alpha }
                for (o in obstacles) {
                    when (o.type) {
                        ObsType.SAFE -> c.drawCircle(o.x, o.y, o.r, pSafeA)
                        ObsType.RESET -> { c.drawCircle(o.x, o.y, o.r, pHazA); c.drawCircle(o.x, o.y, o.r, pHazSA) }
                    }
                }
            }

            // Heavy balls (fade)
            val alphaBalls = (255f * fading).toInt().coerceIn(0, 255)
            for (i in 0 until heavyCount) {
                // The paint is copied each frame so that changing the alpha leaves the shared on
                // and off paints untouched.
                val p = Paint(if (toggled[i]) paintHeavyOn else paintHeavyOff).apply { alpha = alphaBalls }
                drawContractedBall(c, heavyX[i], heavyY[i], heavyR[i], heavyPx[i], heavyPy[i], heavyMass[i], p)
            }

            // Small ball (fade)
            val pSmall = Paint(paintBall).apply { alpha = alphaBalls }
            drawContractedBall(c, ballX, ballY, ballR, ballPx, ballPy, 1f, pSmall)

            // HUD speed and γ
            val (vbx, vby) = velFromP(ballPx, ballPy, 1f)
            // The HUD shows the small ball's speed as a percentage of cPx, and gamma is recomputed
            // from that speed.
            val vmag = sqrt(vbx*vbx + vby*vby)
            val beta2 = (vmag*vmag / c2).coerceIn(0f, 0.999999f)
            val gamma = 1f / sqrt(1f - beta2)
            var flipped = 0
            for (on in toggled) if (on) flipped++

            // Level HUD or centered celebration titles
            when (phase) {
                Phase.PLAY -> c.drawText("Level ${levelIndex + 1}/$levelCount  \u2022  Flipped $flipped/$heavyCount", 16f, 48f, text)
                Phase.CELEBRATE -> {
                    val msg = "Level ${levelIndex + 1} complete!"
                    val tw = textBig.measureText(msg)
                    c.drawText(msg, (widthPx - tw) * 0.5f, (heightPx * 0.10f + 36f), textBig)
                }
                Phase.FINALE -> {
                    val msg = "All levels complete!"
                    val tw = textBig.measureText(msg)
                    c.drawText(msg, (widthPx - tw) * 0.5f, (heightPx * 0.10f + 36f), textBig)
                }
            }

            val s = "v=%.0f%% c, \u03b3=%.2f".format(100f * vmag / cPx, gamma)
            c.drawText(s, 16f, 92f, text)

            // Subtle flash at finale
            if (phase == Phase.FINALE) {
                // The flash follows |sin(10t)|, shrinking as the finale runs. At t=1.5 it is 0.650
                // times 0.5, which gives an alpha of about 26. Since flash never exceeds 1, alpha
                // peaks at 80.
                val flash = abs(sin(phaseT * 10.0)).toFloat() * (1f - phaseT/finaleDur)
                val overlay = Paint().apply { color = Color.argb((80f * flash).toInt().coerceIn(0, 120), 255, 255, 255) }
                c.drawRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat(), overlay)
            }
        } finally {
            holderRef.unlockCanvasAndPost(c)
        }
    }

    /**
     * A level with no heavies never counts as complete.
     */
    private fun allToggled() = heavyCount > 0 && (0 until heavyCount).all { toggled[it] }

    // Draw a ball as a Lorentz-contracted ellipse: 1/gamma along v, 1 perpendicular
    private fun drawContractedBall(
        canvas: Canvas, x: Float, y: Float, r: Float,
        px: Float, py: Float, m: Float, paint: Paint
    ) {
        // The canvas is rotated to the velocity direction and x is scaled by 1/gamma, giving the
        // same ellipse that radiusAlong measures for collisions. Bodies almost at rest are drawn
        // as plain circles.
        val (vx, vy) = velFromP(px, py, m)
        val v2 = vx*vx + vy*vy
        if (v2 < 1e-9f) { canvas.drawCircle(x, y, r, paint); return }
        val beta2 = (v2 / c2).coerceIn(0f, 0.999999f)
        val gamma = 1f / sqrt(1f - beta2)
        val angleDeg = atan2(vy.toDouble(), vx.toDouble()).toFloat() * 57.29578f
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(angleDeg)
        // Scaling comes after the rotation, so it squeezes along the velocity axis rather than
        // along screen x.
        canvas.scale(1f / gamma, 1f)
        canvas.drawCircle(0f, 0f, r, paint)
        canvas.restore()
    }

    // SensorEventListener
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_GRAVITY) {
            // The values are stored without locking and are read by the next physics step.
            gDevX = -event.values[0]; gDevY = event.values[1]; gDevZ = event.values[2]
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // Utility
    private fun joinSafely(thread: Thread?, timeoutMs: Long = 500L) {
        if (thread == null) return
        // The method returns after the timeout whether or not the thread has ended. An interrupt
        // while waiting is swallowed, which also clears the caller's interrupt flag.
        try { thread.join(timeoutMs) } catch (_: InterruptedException) {}
    }
}
