/*
 * Shows a full-screen dialog that asks for a birth date through a system date picker and passes
 * the chosen date and age to a listener. Callers use the companion, which creates the dialog on
 * the main thread and keeps the live instance in a soft reference. The companion's dismiss,
 * progress, visibility and configuration helpers act on that reference, and the shared dismiss
 * listener clears it. Inside the dialog, onCreate sets up the window, inflates the layout, wires
 * the views and applies any default date. Picking a date or loading the default stores it in
 * birthDate and switches the line and button to the enabled color.
 */
package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.zalvovan.Log
import com.zalvovan.termsofservice.databinding.NmTosAgeBinding
import com.zalvovan.uiview.tos.TosUtil

import java.lang.ref.SoftReference
import java.text.DateFormat
import java.util.Calendar

internal class AgeDialog private constructor(private val activity: Activity, private val defaultDate: String?, theme: Int, private val listener: Listener?) :
    Dialog(activity, theme) {

    companion object {
        private val TAG = "AgeDialog"
        private val COLOR_DISABLED = Color.parseColor("#d7d6d6")
        private val COLOR_ENABLED = Color.parseColor("#fd5338")
        /**
         * Main-thread handler shared by all show calls, so the dialog is always built and shown on
         * the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Points at the most recently shown dialog; every companion helper does nothing when it is
         * null or its referent has been cleared.
         */
        internal var dialogRef: SoftReference<AgeDialog>? = null

        fun show(activity: Activity, listener: Listener?) = show(activity, null, listener)

        /**
         * The finishing check runs at call time, not inside the posted task, so onFailed fires
         * only if the activity is already finishing when show is called.
         */
        fun show(activity: Activity, defaultDate: String?, listener: Listener?) {
            if (activity.isFinishing) {
                Log.w(TAG, "activity is finishing")
                listener?.onFailed()
                return
            }
            handler.post {
                AgeDialog(activity, defaultDate, android.R.style.Theme_Material_NoActionBar, listener).apply {
                    setOnShowListener { listener?.onOpened() }
                    setOnDismissListener(DialogRefDismissListener)
                    dialogRef = SoftReference(this)
                    show()
                }
            }
        }

        fun dismiss() {
            dialogRef?.get()?.dismiss()
        }

        fun setProgress(isEnabled: Boolean) {
            dialogRef?.get()?.setProgress(isEnabled)
        }

        fun isShowing() = dialogRef?.get()?.isShowing ?: false

        fun onConfigurationChanged(newConfig: Configuration) {
            dialogRef?.get()?.onConfigurationChanged(newConfig)
        }

        fun setVisible(isVisible : Boolean) {
            dialogRef?.get()?.setVisible(isVisible);
        }
    }

    /**
     * Read once from the activity's window, on first use in onCreate, and reused for the date
     * picker so both windows follow it.
     */
    private val activityImmersiveMode: Boolean by lazy {
        TosUtil.isImmersiveMode(activity.window)
    }

    private lateinit var binding: NmTosAgeBinding
    private var birthDate: Calendar? = null
    private var datePickerDialog: DatePickerDialog? = null

    private val visibilityHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Returning false from onClosed makes the dialog dismiss itself.
     */
    interface Listener {
        fun onOpened(): Unit
        fun onClosed(birthDate: String, age: Int): Boolean
        fun onFailed(): Unit
    }

    /**
     * Window features and flags are set before super.onCreate and setContentView because
     * requestFeature must come before any content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        window?.let { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#cc000000")))
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        }
        TosUtil.setImmersiveMode(window, activityImmersiveMode)

        // The cutout mode attribute exists only from Android P, so older versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.setAttributes(window?.attributes?.apply {
                layoutInDisplayCutoutMode = activity.window.attributes.layoutInDisplayCutoutMode
            })
        }

        super.onCreate(savedInstanceState)

        binding = NmTosAgeBinding.inflate(layoutInflater)

        setContentView(binding.root)

        initViews()
        initDefaultDate()
    }

    private fun initViews() {
        /*
         * SET BACKGROUND COLOR
         */
        binding.nmTosAgeLine.run {
            setBackgroundColor(COLOR_DISABLED)
        }
        binding.nmTosAgeButton.run {
            setBackgroundColor(COLOR_DISABLED)
            setOnClickListener {
                if (birthDate == null) return@setOnClickListener Log.w(TAG, "birthDate == null")

                birthDate?.let { date ->
                    val birthDate = TosUtil.parseDateString(date)
                    if (birthDate != null) {
                        val age = TosUtil.parseAge(date)
                        Log.v(TAG, "birthDate : $birthDate, age : $age")
                        // If the listener returns false, the dialog closes; if it returns true,
                        // the dialog stays open. With no listener, the safe call yields null,
                        // which is not false, so it also stays open.
                        if (listener?.onClosed(birthDate, age) == false) dismiss()
                    }
                }
            }
        }
        binding.nmTosAgeText.run {
            setOnClickListener { showDatePickerDialog() }
        }

        binding.nmTosAgeProgress.run {
            // mutate gives this bar its own drawable state, so tinting it does not recolor other
            // bars that share the drawable.
            val indeterminateDrawable = indeterminateDrawable?.mutate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                indeterminateDrawable?.colorFilter = BlendModeColorFilter(COLOR_ENABLED, BlendMode.SRC_IN)
            } else {
                @Suppress("DEPRECATION")
                indeterminateDrawable?.setColorFilter(COLOR_ENABLED, PorterDuff.Mode.SRC_IN)
            }
            setIndeterminateDrawable(indeterminateDrawable)
        }
    }

    /**
     * true locks the date text and button, grays the line and button and shows the spinner. false
     * re-enables and colors them whether or not a date has been picked.
     */
    fun setProgress(isProgress: Boolean) {
        binding.nmTosAgeText.isClickable = !isProgress
        binding.nmTosAgeLine.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        binding.nmTosAgeButton.setBackgroundColor(if (isProgress) COLOR_DISABLED else COLOR_ENABLED)
        binding.nmTosAgeButton.isEnabled = !isProgress
        binding.nmTosAgeProgress.visibility = if (isProgress) View.VISIBLE else View.GONE
    }

    private fun showDatePickerDialog() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(activity, { _, y, m, d ->
            val selectedDate = Calendar.getInstance().apply { set(y, m, d) }
            // The fresh Calendar keeps the current time of day, which is later than c, so picking
            // today is also trimmed to c.
            if (selectedDate.timeInMillis > c.timeInMillis) selectedDate.timeInMillis = c.timeInMillis // 미래 날짜는 오늘 날짜로 제한
            birthDate = selectedDate
            Log.v(TAG, "selectedDate : $birthDate")
            applyBirthDateSelectedView()
            // This lambda sits outside the picker's apply block, so window here is the age
            // dialog's own window, not the picker's.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }, year, month, day).apply {
            this.datePicker.maxDate = c.timeInMillis

            // Runs once the picker is up: it matches the activity's immersive mode, lets the
            // picker window take focus, then clicks the framework's year header.
            setOnShowListener {
                TosUtil.setImmersiveMode(window, activityImmersiveMode)
                window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                val yearViewIdentifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android")
                } else {
                    Resources.getSystem().getIdentifier("date_picker_year", "id", "android")
                }
                // If no view carries the looked-up id, the safe call skips the click.
                datePicker.findViewById<View>(yearViewIdentifier)?.performClick()
            }
            setOnDismissListener {
                datePickerDialog = null
            }
            if (activity.isFinishing) {
                Log.w(TAG, "activity is finishing")
            } else {
                // Inside apply, window is the picker's; it stays non-focusable until its show
                // listener has applied the immersive setting.
                window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                datePickerDialog = this
                show()
            }
        }
    }

    private fun applyBirthDateSelectedView() {
        if (birthDate == null) return Log.w(TAG, "birthDate == null")

        birthDate?.let { date ->
            binding.nmTosAgeLine.setBackgroundColor(COLOR_ENABLED)
            binding.nmTosAgeText.text = DateFormat.getDateInstance(DateFormat.SHORT).format(date.time)
            binding.nmTosAgeButton.setBackgroundColor(COLOR_ENABLED)
            binding.nmTosAgeTextSmall.visibility = View.VISIBLE
        }
    }

    private fun initDefaultDate() {
        // A null or empty default, or one TosUtil.parseCalendar cannot read, leaves no date
        // selected and the button gray.
        if (defaultDate.isNullOrEmpty()) return Log.d(TAG, "coppaDefaultDate is empty")

        val cal = TosUtil.parseCalendar(defaultDate) ?: return Log.d(TAG, "Date parsing failed")

        birthDate = cal
        applyBirthDateSelectedView()
    }

    /**
     * initViews resets the line and button to gray and rebinds the listeners; the next call
     * restores the enabled look if a date was already chosen.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        initViews()
        applyBirthDateSelectedView()
    }

    fun setVisible(isVisible: Boolean) {
        if (isVisible) {
            // Clearing first means only the latest call acts, so a second show within 300 ms
            // restarts the delay.
            visibilityHandler.removeCallbacksAndMessages(null)
            // Both dialogs come back after 300 ms, unless dismissed by then (the dismiss clears
            // dialogRef); hiding is immediate and drops a pending show.
            visibilityHandler.postDelayed({
                if (dialogRef?.get() !== this) return@postDelayed
                this.show()
                // The picker reappears only if it has not been dismissed, since its dismiss
                // listener nulls this field.
                datePickerDialog?.show()
            }, 300L)
        } else {
            visibilityHandler.removeCallbacksAndMessages(null)
            datePickerDialog?.hide()
            this.hide()
        }
    }
}
