/*
 * Shows a full-screen PIN pad in a system overlay window and reports a successful unlock through a
 * callback. show stores the target package, test flag and callback, builds the views with
 * buildContent and buildKeypad, and adds them to the window manager; hide undoes all of it and
 * clears the shared state. Key taps go to digit and backspace, which edit the entered buffer and
 * repaint the dots. The fourth digit schedules submit on the main handler, which checks the PIN
 * against VaultStore. The fingerprint key, when shown, runs startBiometric, whose success invokes
 * the same callback as a correct PIN.
 */
package com.quatedex.calc.service

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quatedex.calc.data.VaultStore
import com.quatedex.calc.util.Biometrics

/**
 * Full-screen lock drawn over other apps. It swallows the back key and unlocks
 * with the PIN or, when enabled, a fingerprint.
 */
class LockOverlay(private val context: Context) {

    private val store = VaultStore(context)
    /**
     * Handler on the main looper, so a delayed submit runs on the UI thread; hide clears every
     * pending message on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the service is not a WindowManager; show then returns false and hide has nothing
     * to remove the view from.
     */
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

    /**
     * Window root, non-null only between a successful show and the next hide.
     */
    private var root: View? = null
    private var errorView: TextView? = null
    /**
     * The four dot views from the latest buildContent; refreshDots fills the first entered.length
     * of them.
     */
    private var dots: List<View> = emptyList()
    /**
     * Digits typed so far, never longer than four because digit stops appending at four.
     */
    private val entered = StringBuilder()
    /**
     * Set by show and run on a correct PIN or biometric success; hide sets it to null so a late
     * result does nothing.
     */
    private var onUnlocked: (() -> Unit)? = null
    /**
     * Signal for the running biometric prompt, cancelled in hide so the prompt does not outlive
     * the overlay.
     */
    private var cancellation: CancellationSignal? = null
    /**
     * Kept from show because startBiometric builds its prompt later and uses it as the prompt
     * title.
     */
    private var titleText: String = ""

    var isTest: Boolean = false
        private set
    var targetPackage: String? = null
        private set
    var isShowing: Boolean = false
        private set

    fun show(
        pkg: String,
        label: String,
        icon: Drawable?,
        test: Boolean,
        onUnlocked: () -> Unit
    ): Boolean {
        // A second show while visible keeps the first overlay and its callback, and still reports
        // success.
        if (isShowing) return true
        val wm = windowManager ?: return false
        this.targetPackage = pkg
        this.isTest = test
        this.onUnlocked = onUnlocked
        this.titleText = label
        // Clears leftover digits so a new overlay starts with every dot empty.
        entered.clear()

        val content = buildContent(label, icon)
        val blocker = BackBlocker(context)
        blocker.setBackgroundColor(BACKGROUND)
        // Clickable and focusable so the blocker absorbs touches outside the keypad and can
        // receive key events, which BackBlocker needs to catch back.
        blocker.isClickable = true
        blocker.isFocusable = true
        blocker.isFocusableInTouchMode = true
        blocker.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )

        // TYPE_APPLICATION_OVERLAY draws over other apps; no FLAG_NOT_FOCUSABLE is set, so this
        // window takes key input.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.OPAQUE
        )
        params.gravity = Gravity.TOP or Gravity.START
        // Cutout mode exists from API 28; short edges lets the opaque background also cover the
        // cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // If addView throws, state stays as not showing and the caller gets false, so hide has no
        // view to remove.
        return try {
            wm.addView(blocker, params)
            root = blocker
            isShowing = true
            // Focus lets the blocker's dispatchKeyEvent see the back key.
            blocker.requestFocus()
            true
        } catch (_: Exception) {
            root = null
            isShowing = false
            false
        }
    }

    fun hide() {
        // Drops a submit still pending from digit, so a PIN finished just before hide is never
        // checked.
        handler.removeCallbacksAndMessages(null)
        try {
            cancellation?.cancel()
        } catch (_: Exception) {
        }
        cancellation = null
        // removeView may throw if the view is already gone; the error is ignored so the reset
        // below always runs.
        root?.let {
            try {
                windowManager?.removeView(it)
            } catch (_: Exception) {
            }
        }
        root = null
        dots = emptyList()
        errorView = null
        isShowing = false
        targetPackage = null
        onUnlocked = null
    }

    // ------------------------------------------------------------------ content ---

    private fun buildContent(label: String, icon: Drawable?): View {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        val pad = px(28f)
        column.setPadding(pad, px(24f), pad, px(24f))

        if (icon != null) {
            val iv = ImageView(context)
            iv.setImageDrawable(icon)
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            val size = px(64f)
            column.addView(iv, LinearLayout.LayoutParams(size, size).apply {
                bottomMargin = px(16f)
            })
        }

        column.addView(text(label, 22f, TEXT, bold = true, align = Gravity.CENTER))
        column.addView(text("Enter your PIN to open this app", 14f, MUTED, align = Gravity.CENTER).apply {
            setPadding(0, px(8f), 0, 0)
        })

        // Dots showing how many digits entered.
        val dotRow = LinearLayout(context)
        dotRow.orientation = LinearLayout.HORIZONTAL
        dotRow.gravity = Gravity.CENTER
        val dotList = mutableListOf<View>()
        // Four dots, matching the four-digit limit in digit; changing one means changing the
        // other.
        repeat(4) {
            val dot = View(context)
            val s = px(16f)
            val lp = LinearLayout.LayoutParams(s, s).apply {
                marginStart = px(9f)
                marginEnd = px(9f)
            }
            dot.layoutParams = lp
            dot.background = dotDrawable(false)
            dotRow.addView(dot)
            dotList.add(dot)
        }
        dots = dotList
        column.addView(dotRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = px(28f) })

        // A single space plus minHeight keeps the row's height, so the keypad does not shift when
        // an error appears; setError uses the same space to clear it.
        errorView = text(" ", 13f, DANGER, align = Gravity.CENTER).apply {
            minHeight = px(20f)
        }
        column.addView(errorView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = px(12f) })

        column.addView(buildKeypad(), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = px(12f) })
        return column
    }

    private fun buildKeypad(): View {
        val grid = LinearLayout(context)
        grid.orientation = LinearLayout.VERTICAL
        // The bottom row holds fp and del around zero; fp becomes a fingerprint key or an empty
        // placeholder.
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("fp", "0", "del"))
        for (row in rows) {
            val line = LinearLayout(context)
            line.orientation = LinearLayout.HORIZONTAL
            for (key in row) {
                val view: View = when (key) {
                    "fp" -> {
                        // When biometrics are off or unavailable, a blank View fills the cell so 0
                        // and del keep their columns.
                        if (store.biometricEnabled && Biometrics.canAuthenticate(context)) {
                            val b = keyButton("") { startBiometric() }
                            // Fingerprint glyph: three nested arcs.
                            val glyph = FingerprintGlyph(context)
                            b.addView(glyph, LinearLayout.LayoutParams(px(28f), px(28f)))
                            b
                        } else View(context)
                    }
                    "del" -> keyButton("⌫") { backspace() }
                    else -> keyButton(key) { digit(key) }
                }
                // Width 0 with weight 1 splits each row into three equal cells.
                line.addView(view, LinearLayout.LayoutParams(
                    0, px(60f), 1f
                ).apply {
                    marginStart = px(5f)
                    marginEnd = px(5f)
                    topMargin = px(5f)
                    bottomMargin = px(5f)
                })
            }
            grid.addView(line)
        }
        return grid
    }

    private fun keyButton(label: String, onTap: () -> Unit): LinearLayout {
        val key = LinearLayout(context)
        key.orientation = LinearLayout.VERTICAL
        key.gravity = Gravity.CENTER
        key.background = rounded(SURFACE, 20f)
        key.isClickable = true
        key.isFocusable = true
        key.setOnClickListener { onTap() }
        if (label.isNotEmpty()) {
            key.addView(text(label, 26f, TEXT, align = Gravity.CENTER))
        }
        return key
    }

    private fun text(value: String, sizeSp: Float, color: Int, bold: Boolean = false, align: Int = Gravity.START): TextView {
        val view = TextView(context)
        view.text = value
        view.textSize = sizeSp
        view.setTextColor(color)
        view.gravity = align
        if (bold) view.setTypeface(view.typeface, Typeface.BOLD)
        view.includeFontPadding = true
        return view
    }

    private fun rounded(color: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = px(radiusDp).toFloat()
            setColor(color)
        }

    private fun dotDrawable(filled: Boolean): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (filled) {
                setColor(ACCENT)
                setStroke(px(1.5f), ACCENT)
            } else {
                setColor(Color.TRANSPARENT)
                setStroke(px(1.5f), MUTED)
            }
        }

    /**
     * Converts dp to pixels by display density, truncating; at density 2.75, 28 dp gives 77 px.
     */
    private fun px(dp: Float): Int =
        (dp * context.resources.displayMetrics.density).toInt()

    // ------------------------------------------------------------------ input ---

    private fun digit(d: String) {
        // Ignores taps once four digits are in, including during the 120 ms wait before submit.
        if (entered.length >= 4) return
        entered.append(d)
        refreshDots()
        if (entered.length == 4) {
            // The short delay lets the fourth dot show filled before submit empties them all.
            handler.postDelayed({ submit() }, 120)
        }
    }

    private fun backspace() {
        // A delete during the 120 ms wait cancels the pending submit, as in PinEntryScreen.
        handler.removeCallbacksAndMessages(null)
        // Backspace on empty input only repaints.
        if (entered.isNotEmpty()) entered.deleteCharAt(entered.length - 1)
        refreshDots()
    }

    private fun refreshDots() {
        for ((i, dot) in dots.withIndex()) {
            // Dot i is filled when i is below the length; with two digits, dots 0 and 1 fill while
            // 2 and 3 stay outlined.
            dot.background = dotDrawable(i < entered.length)
        }
    }

    private fun setError(message: String?) {
        errorView?.text = message ?: " "
    }

    private fun submit() {
        val pin = entered.toString()
        // The buffer is cleared before the check, so after a wrong PIN the pad is empty and ready
        // for a new attempt.
        entered.clear()
        refreshDots()
        if (store.checkPin(pin)) {
            setError(null)
            onUnlocked?.invoke()
        } else {
            // Each wrong PIN is reported to the store; the overlay itself sets no limit on
            // attempts.
            store.recordFailedAttempt()
            setError("Wrong PIN. Try again.")
        }
    }

    // ----------------------------------------------------------------- biometric ---

    private fun startBiometric() {
        // Below Android Q no prompt is built; the user gets a message and keeps the PIN path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            setError("Fingerprint is not available here. Use your PIN.")
            return
        }
        try {
            val cancel = CancellationSignal()
            cancellation = cancel
            val prompt = BiometricPrompt.Builder(context)
                .setTitle(titleText)
                .setSubtitle("Unlock to open")
                .setNegativeButton("Use PIN", context.mainExecutor) { _, _ -> }
                .build()
            prompt.authenticate(cancel, context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    // Same callback as a correct PIN; the entered buffer is left untouched.
                    onUnlocked?.invoke()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // Covers every terminal error, including cancellation; after hide errorView is
                    // null, so the message is dropped.
                    setError("Fingerprint did not work. Use your PIN.")
                }
            })
        } catch (_: Exception) {
            setError("Fingerprint is not available here. Use your PIN.")
        }
    }

    /** A view that swallows the back key while the overlay is up. */
    private class BackBlocker(context: Context) : FrameLayout(context) {
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Both down and up back events are consumed, so back cannot dismiss the overlay; all
            // other keys pass on.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
            return super.dispatchKeyEvent(event)
        }
    }

    /** Three nested arcs suggesting a fingerprint, drawn without an image asset. */
    private class FingerprintGlyph(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.6f * context.resources.displayMetrics.density
            color = ACCENT
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            // Each box is left, top, width and height as fractions of the view; the boxes shrink
            // and stay horizontally centred, so the arcs nest.
            val boxes = listOf(
                floatArrayOf(w * 0.10f, h * 0.04f, w * 0.80f, h * 0.88f),
                floatArrayOf(w * 0.25f, h * 0.21f, w * 0.50f, h * 0.60f),
                floatArrayOf(w * 0.38f, h * 0.37f, w * 0.24f, h * 0.36f)
            )
            for (box in boxes) {
                val rect = RectF(box[0], box[1], box[0] + box[2], box[1] + box[3])
                // Sweeps 140 degrees clockwise from 200 to 340, the upper part of each oval, left
                // open because useCenter is false.
                canvas.drawArc(rect, 200f, 140f, false, paint)
            }
        }
    }

    companion object {
        private const val BACKGROUND = 0xFF0B0E11.toInt()
        private const val SURFACE = 0xFF151A1F.toInt()
        private const val TEXT = 0xFFE8EEF3.toInt()
        private const val MUTED = 0xFF8C9AA6.toInt()
        private const val ACCENT = 0xFF7FD4FF.toInt()
        private const val DANGER = 0xFFFF6B6B.toInt()
    }
}
