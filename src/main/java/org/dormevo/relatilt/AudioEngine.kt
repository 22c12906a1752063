/*
 * Synthesizes stereo sound on its own thread and streams it as 16-bit PCM to an AudioTrack.
 * Trigger methods queue short voices, and the loop renders them into float buffers, dropping each
 * voice once it has finished. While the wash is enabled, the loop adds a hum for each emitter that
 * moves outward from the stage center. Each buffer is scaled down if its peak exceeds 1, then
 * clamped, converted and written. Caller threads write stage and wash settings through volatile
 * fields, which the loop reads every buffer.
 */
package org.dormevo.relatilt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** Simple realtime audio engine: short, buffered SFX voices + masked wash hum. */
class AudioEngine(context: Context) {

    /**
     * Position is in stage pixels, since it is measured against stageW and stageH; velocity
     * matters only through its component along the line from the stage center.
     */
    data class Emitter(val x: Float, val y: Float, val vx: Float, val vy: Float)

    /**
     * Shared by the track format and every voice's time step.
     */
    private val sampleRate = 48_000

    // bounce/toggle/reset/goal SFX channel
    private val voices = CopyOnWriteArrayList<Voice>()

    // Wash state
    @Volatile private var washEnabled = false
    /**
     * Kept non-negative; it scales both the hum's loudness and its base pitch.
     */
    @Volatile private var washStrength = 0f
    /**
     * Replaced as a whole array on each setWash, so the loop reads one consistent snapshot.
     */
    @Volatile private var emitters: Array<Emitter> = emptyArray()
    /**
     * Clamped to at least 1 by updateStage because posToPan and mixWash divide by these sizes.
     */
    @Volatile private var stageW = 1f
    @Volatile private var stageH = 1f
    @Volatile private var running = false
    private var thread: Thread? = null

    // --- Stable wash hum oscillator (prevents clicks) ---
    private var washPhases = FloatArray(0)
    /**
     * Emitter count that washPhases was sized for; only a change in count reallocates the phases.
     */
    private var maxEmitters = 0
    private val twoPi = (2 * Math.PI).toFloat()

    private val track: AudioTrack
    private val bufFrames: Int
    private val bufL: FloatArray
    private val bufR: FloatArray
    /**
     * Interleaved left/right samples, so it is twice bufFrames long.
     */
    private val out: ShortArray

    // --- Public API ---
    fun start() {
        // A second start while running does nothing.
        if (running) return
        running = true
        track.play()
        thread = Thread(::audioLoop, "AudioEngine").also { it.start() }
    }

    fun stop() {
        running = false
        // Waits at most 300 ms for the loop to see running=false and leave after its current
        // buffer.
        try { thread?.join(300) } catch (_: InterruptedException) {}
        thread = null
        track.pause()
        // Flushing a paused streaming track discards queued samples, so a later start does not
        // play stale audio.
        track.flush()
        // Pending sounds are dropped rather than resumed on the next start.
        voices.clear()
    }

    /**
     * stop comes first so the loop has stopped writing before the track is released.
     */
    fun release() { stop(); track.release() }

    fun updateStage(widthPx: Int, heightPx: Int) {
        stageW = max(1, widthPx).toFloat()
        stageH = max(1, heightPx).toFloat()
    }

    /**
     * @param emittersOrdered Must be in the SAME ORDER each frame (e.g., ascending index).
     */
    fun setWash(enabled: Boolean, strength: Float, emittersOrdered: List<Emitter>) {
        washEnabled = enabled
        washStrength = strength.coerceAtLeast(0f)

        // Manage phase array only when the emitter count actually changes
        if (emittersOrdered.size != maxEmitters) {
            maxEmitters = emittersOrdered.size
            // Emitter i owns phases 3i..3i+2, which is why the order must stay stable. For
            // example, 4 emitters give 12 phases, and 0 emitters still give 3.
            val need = max(1, maxEmitters) * 3 // 3 phases per emitter
            // Random start phases keep different emitters' partials from starting in step.
            washPhases = FloatArray(need) { Random.nextFloat() * twoPi }
        }
        emitters = emittersOrdered.toTypedArray()
    }

    // --- Triggers ---
    fun triggerBounce(x: Float, y: Float, intensity: Float) {
        val pan = posToPan(x)
        // With intensity 0.5, the centre is 520 Hz and the amp is 0.6*(0.3+0.35)=0.39, over
        // 0.08+0.15=0.23 s.
        val f = 220f + 600f * intensity.coerceIn(0f, 1f)
        voices.add(NoiseBurst(centerHz = f, attack = 0.08f, release = 0.15f, amp = 0.6f * (0.3f + 0.7f * intensity), pan = pan))
    }

    fun triggerToggle(x: Float, y: Float) {
        val pan = posToPan(x)
        voices.add(Chirp(f0 = 700f, f1 = 1100f, dur = 0.08f, amp = 0.5f, pan = pan))
    }

    fun triggerReset() {
        voices.add(Sweep(fStart = 900f, fEnd = 180f, dur = 0.25f, amp = 0.7f, pan = 0f))
    }

    fun triggerGoal(finale: Boolean) {
        if (finale) {
            // The two sweeps overlap, and any sum above full scale is handled by the peak
            // normalization in the loop.
            voices.add(Sweep(300f, 1200f, 0.5f, 0.7f, 0f))
            voices.add(Sweep(450f, 220f, 0.6f, 0.5f, 0f))
        } else {
            voices.add(Sweep(400f, 900f, 0.25f, 0.6f, 0f))
        }
    }

    // --- Core loop ---
    private fun audioLoop() {
        // Each pass renders one buffer; the blocking write at the end paces the loop to playback.
        while (running) {
            // The voices and the wash add into these buffers, so they must start at zero.
            bufL.fill(0f)
            bufR.fill(0f)

            // Render SFX voices
            val it = voices.iterator()
            while (it.hasNext()) {
                val v = it.next()
                val stillAlive = v.render(bufL, bufR, bufFrames, sampleRate)
                if (!stillAlive) voices.remove(v)
            }

            // Mix wash hum (only when enabled)
            if (washEnabled && emitters.isNotEmpty()) {
                mixWash(bufL, bufR, bufFrames, sampleRate)
            }

            // Normalize the buffer if its peak exceeds full scale, then clamp
            var peak = 1e-6f
            for (i in 0 until bufFrames) {
                val l = bufL[i]
                val r = bufR[i]
                peak = max(peak, max(abs(l), abs(r)))
            }
            // For example, a peak of 1.6 gives a gain of 0.625, so the loudest sample lands at
            // exactly 1.
            val gain = if (peak > 1f) 1f / peak else 1f

            var o = 0
            for (i in 0 until bufFrames) {
                val l = (bufL[i] * gain).coerceIn(-1f, 1f)
                val r = (bufR[i] * gain).coerceIn(-1f, 1f)
                out[o++] = (l * 32767f).toInt().toShort()
                out[o++] = (r * 32767f).toInt().toShort()
            }
            // Blocks until the whole interleaved buffer is queued.
            track.write(out, 0, out.size)
        }
    }

    // Stable, click-free masked wash: per-emitter, per-band phase accumulation across buffers
    private fun mixWash(left: FloatArray, right: FloatArray, n: Int, sr: Int) {
        // Local copies stay the same for the whole buffer even if setWash swaps the fields
        // meanwhile.
        val em = emitters
        val ph = washPhases
        // If the arrays briefly disagree in size, only the emitters that have a full phase triple
        // are used.
        val count = min(em.size, ph.size / 3)
        if (count <= 0) return

        val cx = stageW * 0.5f
        val cy = stageH * 0.5f
        // The reference distance in the pitch formula; the soft offset keeps emitters near the
        // center from producing huge amplitudes.
        val cs = max(stageW, stageH) * 1.2f
        val soft = max(stageW, stageH) * 0.05f
        val baseAmp = washStrength.coerceAtLeast(0f) * 0.035f

        for (i in 0 until count) {
            val e = em[i]
            val dx = e.x - cx
            val dy = e.y - cy
            val d2 = dx * dx + dy * dy
            // Floored at 1 px so that an emitter exactly at the center does not divide by zero.
            val d = sqrt(d2).coerceAtLeast(1f)
            // Radial velocity, which is positive when moving away from the center.
            val vr = (e.vx * dx + e.vy * dy) / d
            // Only outward motion sounds, and it gets quieter with distance.
            val amp = max(0f, vr) / (d + soft)
            val ampBoosted = amp * baseAmp
            // The phases of a skipped emitter are not advanced, so they stay frozen until it
            // sounds again.
            if (ampBoosted <= 0.00001f) continue

            val pan = posToPan(e.x)
            val (gl, gr) = panGains(pan)

            val base = 220f + 120f * washStrength
            val denom = max(50f, cs - 0.9f * vr)
            // Pitch rises with outward speed. For example, on a 1000x800 stage cs=1200, and with
            // strength 1 the base is 340 Hz. Then vr=200 gives a denom of 1020 and fDyn≈400 Hz.
            // The floor of 50 caps the ratio at cs/50.
            val fDyn = base * (cs / denom)

            // Three slightly detuned partials
            val f0 = fDyn * 0.98f
            val f1 = fDyn
            val f2 = fDyn * 1.02f

            val idx = i * 3
            var p0 = ph[idx + 0]
            var p1 = ph[idx + 1]
            var p2 = ph[idx + 2]

            // Phase step per sample for each partial.
            val inc0 = twoPi * f0 / sr
            val inc1 = twoPi * f1 / sr
            val inc2 = twoPi * f2 / sr

            var k = 0
            while (k < n) {
                // Dividing by 3 keeps the sum of three sines within ±ampBoosted.
                val mix = ((sin(p0.toDouble()) + sin(p1.toDouble()) + sin(p2.toDouble())).toFloat()) * (ampBoosted / 3f)
                left[k] += mix * gl
                right[k] += mix * gr

                // Wrapping keeps the phases small so float precision does not drift.
                p0 += inc0; if (p0 > twoPi) p0 -= twoPi
                p1 += inc1; if (p1 > twoPi) p1 -= twoPi
                p2 += inc2; if (p2 > twoPi) p2 -= twoPi
                k++
            }

            // Stored back so that the next buffer continues each sine where this one stopped, with
            // no jump.
            ph[idx + 0] = p0
            ph[idx + 1] = p1
            ph[idx + 2] = p2
        }
    }

    // --- Helpers ---
    private fun posToPan(x: Float): Float {
        val cx = stageW * 0.5f
        val span = max(1f, stageW * 0.5f)
        // For example, on a 1000 px stage, x=750 gives 0.5, and anything off-stage clamps to ±1.
        return ((x - cx) / span).coerceIn(-1f, 1f)
    }

    // Equal-power pan law
    private fun panGains(p: Float): Pair<Float, Float> {
        // p=-1 gives (1,0), full left; p=0 gives about (0.707,0.707).
        val a = (1f + p) * 0.5f
        return cos(a * (Math.PI / 2)).toFloat() to sin(a * (Math.PI / 2)).toFloat()
    }

    // --- Simple voices ---
    private interface Voice { fun render(left: FloatArray, right: FloatArray, n: Int, sr: Int): Boolean }

    /**
     * Tracks elapsed time, the envelope and the pan gains, while subclasses supply the waveform
     * one sample at a time.
     */
    private abstract class BaseVoice(private val dur: Float, private val amp: Float, pan: Float) : Voice {
        private var t = 0f
        private val gl: Float
        private val gr: Float
        init {
            val a = (1f + pan) * 0.5f
            gl = cos(a * (Math.PI / 2)).toFloat(); gr = sin(a * (Math.PI / 2)).toFloat()
        }
        override fun render(left: FloatArray, right: FloatArray, n: Int, sr: Int): Boolean {
            val dt = 1f / sr
            var i = 0
            // Stops partway through the buffer once dur is reached, leaving the rest untouched.
            while (i < n && t < dur) {
                val e = env(t / dur) * amp
                val s = sample(dt)
                left[i] += e * s * gl
                right[i] += e * s * gr
                t += dt; i++
            }
            // Returning false makes the loop remove this voice.
            return t < dur
        }
        protected open fun env(x: Float): Float {
            val a = min(1f, 12f * x)
            val d = exp(-3.0 * x).toFloat()
            // Linear rise to full level at x=1/12, times an exp(-3x) decay, so the end is near
            // 0.05 rather than silent.
            return a * d
        }
        protected abstract fun sample(dt: Float): Float
    }

    private class Chirp(private val f0: Float, private val f1: Float, dur: Float, amp: Float, pan: Float) : BaseVoice(dur, amp, pan) {
        /**
         * Keeps its own time because BaseVoice's t is private; a zero duration holds the pitch at
         * f0.
         */
        private var ph = 0f; private var t = 0f; private val df = f1 - f0; private val invDur = if (dur > 0f) 1f / dur else 0f
        override fun sample(dt: Float): Float {
            val f = f0 + df * (t * invDur)
            // Integrating the phase from the current frequency avoids jumps as the pitch ramps.
            ph += (2f * Math.PI.toFloat() * f) * dt
            if (ph > 2f * Math.PI.toFloat()) ph -= (2f * Math.PI.toFloat())
            t += dt
            return sin(ph)
        }
    }

    /**
     * Two sines detuned by ±3% around a centre that is re-jittered by up to ±3% on every sample,
     * which gives a rough, noisy tone.
     */
    private class NoiseBurst(private val centerHz: Float, private val attack: Float, private val release: Float, amp: Float, pan: Float)
        : BaseVoice(attack + release, amp, pan) {
        /**
         * dur is repeated here because BaseVoice's copy is private.
         */
        private var ph1 = 0f; private var ph2 = 0f; private var t = 0f; private val dur = attack + release
        override fun env(x: Float): Float {
            val a = (x / (attack / dur)).coerceIn(0f, 1f)
            // A linear rise over the attack fraction, then a linear fall to zero; for a bounce the
            // peak is at x≈0.35.
            return if (x < attack / dur) a else (1f - (x - attack / dur) / (release / dur)).coerceIn(0f, 1f)
        }
        override fun sample(dt: Float): Float {
            val jitter = (Random.nextFloat() - 0.5f) * 0.06f
            val fJ = centerHz * (1f + jitter)
            val inc1 = 2f * Math.PI.toFloat() * (fJ * 0.97f) * dt
            val inc2 = 2f * Math.PI.toFloat() * (fJ * 1.03f) * dt
            ph1 += inc1; if (ph1 > 2f * Math.PI.toFloat()) ph1 -= 2f * Math.PI.toFloat()
            ph2 += inc2; if (ph2 > 2f * Math.PI.toFloat()) ph2 -= 2f * Math.PI.toFloat()
            t += dt
            return ((sin(ph1.toDouble()) + sin(ph2.toDouble())) * 0.5).toFloat()
        }
    }

    private class Sweep(private val fStart: Float, private val fEnd: Float, dur: Float, amp: Float, pan: Float) : BaseVoice(dur, amp, pan) {
        private var ph = 0f; private var t = 0f; private val invDur = if (dur > 0f) 1f / dur else 0f
        override fun sample(dt: Float): Float {
            val p = (t * invDur).coerceIn(0f, 1f)
            // Exponential glide. For reset, 900→180 Hz, halfway gives 900*√0.2≈402 Hz.
            val f = fStart * (fEnd / fStart).toDouble().pow(p.toDouble()).toFloat()
            ph += (2f * Math.PI.toFloat() * f) * dt
            if (ph > 2f * Math.PI.toFloat()) ph -= (2f * Math.PI.toFloat())
            t += dt
            return sin(ph)
        }
    }

    init {
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // The minimum size is in bytes, and each stereo 16-bit frame takes 4 bytes. An error
        // return or a small minimum falls back to 1024 frames, about 21 ms.
        bufFrames = max(minBuf / 4, 1024)
        bufL = FloatArray(bufFrames)
        bufR = FloatArray(bufFrames)
        out = ShortArray(bufFrames * 2)
        val aa = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val af = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setSampleRate(sampleRate)
            .build()
        // The track's buffer holds exactly one rendered block.
        track = AudioTrack.Builder()
            .setAudioAttributes(aa)
            .setAudioFormat(af)
            .setBufferSizeInBytes(bufFrames * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }
}
