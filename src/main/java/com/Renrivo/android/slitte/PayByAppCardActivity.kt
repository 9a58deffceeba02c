/*
 * Shows a card with a QR-code image and a user name taken from Intent extras, then animates the
 * card in and closes the screen as soon as it is paused. onCreate sets rotation handling, inflates
 * the layout, binds the views, fills them from the extras, and chooses a fast or slow entry
 * animation. The rotation observer registered in onCreate is the one released in onDestroy.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.widgets.FontFitTextView
import com.renrivo.javaLogger.Log

class PayByAppCardActivity : Activity() {

    companion object {
        private val TAG = PayByAppCardActivity::class.java.simpleName
        const val INTENT_PBA_CREATE : String =            "INTENT_PBA_CREATE"
        const val INTENT_QR_CODE_DATA : String =          "INTENT_QR_CODE_DATA"
        const val INTENT_USERNAME_DATA : String =         "INTENT_USERNAME_DATA"
    }

    /**
     * Nullable because the views exist only after setContentView in onCreate assigns them.
     */
    private var m_rlPayByAppCard : LinearLayout? =                                  null

    private var m_ivQRCodeWidget : ImageView? =                                     null
    private var m_tvQRCodeUserName : FontFitTextView? =                             null

    private var m_rlPayByAppContainer : RelativeLayout? =                           null
    private var m_rlPBAIconUserNameContainer : RelativeLayout? =                    null

    /**
     * Set in onCreate and released in onDestroy; keep these two steps paired.
     */
    private var rotationObserver : ContentObserver? =                               null

    //region Lifecycle

    override fun onCreate(savedInstanceState : Bundle?) {

        val thisActivity = this

        // Rotation is set and the observer registered before super.onCreate and before the layout
        // is inflated.
        SlitteApp.setActivityRotation(thisActivity)
        rotationObserver = registerRotationSensor(thisActivity)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_paybyappcard)

        // These are unchecked casts, so a layout whose view types differ throws ClassCastException
        // when the screen opens.
        m_rlPayByAppCard =                  findViewById<View>(R.id.rlPayByAppCard) as LinearLayout

        m_ivQRCodeWidget =                  findViewById<View>(R.id.ivQRCodeWidget) as ImageView
        m_tvQRCodeUserName =                findViewById<View>(R.id.tvQRCodeUserName) as FontFitTextView

        m_rlPayByAppContainer =             findViewById<View>(R.id.rlPayByAppContainer) as RelativeLayout
        m_rlPBAIconUserNameContainer =      findViewById<View>(R.id.rlPBAIconUserNameContainer) as RelativeLayout

        // With any extras present the result is always false, even if neither QR extra is there.
        // Without extras it is true only for the action INTENT_PBA_CREATE in any case, e.g.
        // "intent_pba_create" gives true and a missing action gives false.
        val hasGeneratedQRCode = run {
            if (intent?.extras != null) {
                if (intent.hasExtra(INTENT_QR_CODE_DATA)) {

                    // getByteArrayExtra returns null when the extra is not a byte array, so the !!
                    // then throws. decodeByteArray returns null for data it cannot decode.
                    val extraByteArray =
                            intent.getByteArrayExtra(INTENT_QR_CODE_DATA)!!
                    val bitmap =
                            BitmapFactory.decodeByteArray(extraByteArray, 0, extraByteArray.size)
                    m_ivQRCodeWidget?.setImageBitmap(bitmap)
                }
                if (intent.hasExtra(INTENT_USERNAME_DATA)) {
                    m_tvQRCodeUserName?.text = intent.getStringExtra(INTENT_USERNAME_DATA)
                }

                false
            } else {

                val action = intent?.action
                (intent != null && action != null
                        && action.equals(INTENT_PBA_CREATE, ignoreCase = true))

            }
        }
        // Only logs; nothing else depends on this branch.
        if (hasGeneratedQRCode) {

            Log.e(TAG, "Generate QRCodeValue Generator")

        }

        // Turns the card to -90 degrees over 1 ms and keeps it there with fillAfter, so the entry
        // animation below starts from the turned pose. startAnimation on the same view later
        // replaces this animation.
        var animationDuration : Long =              1

        val rotate = RotateAnimation (
                0f, -90f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.fillAfter =                          true
        rotate.duration =                           animationDuration
        m_rlPayByAppCard?.startAnimation(rotate)

        // Example: opened with extras, so hasGeneratedQRCode is false and the entry takes 500 ms;
        // opened only by the create action, it takes 1 ms.
        animationDuration =                         if (hasGeneratedQRCode) {
            1
        } else {
            500
        }

        val entryRotation =
                RotateAnimation(-90f, 0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f)

        val entryScale =
                ScaleAnimation(0f, 1f, 0f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f)

        // The set scales from 0 to full size while turning from -90 to 0 degrees around the card's
        // centre. Its duration is applied to both child animations.
        val entryAnim =
                AnimationSet(true)
        entryAnim.duration =                        animationDuration
        entryAnim.fillAfter =                       true
        entryAnim.addAnimation(entryScale)
        entryAnim.addAnimation(entryRotation)
        entryAnim.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation : Animation) {

            }

            override fun onAnimationEnd(animation : Animation) {

                // Darkens the container only after the entry animation ends, so the card appears
                // before the translucent black background.
                m_rlPayByAppContainer!!.setBackgroundColor(Color.parseColor("#AA000000"))

            }

            override fun onAnimationRepeat(animation : Animation) {

            }
        })

        m_rlPayByAppCard?.startAnimation(entryAnim)

    }

    override fun onDestroy() {
        // Releases the observer before super.onDestroy; the let skips this when it was never set.
        rotationObserver?.let { unregisterRotationObserver(this, it) }
        super.onDestroy()
    }

    override fun onResume() {

        super.onResume()


    }

    override fun onPause() {

        super.onPause()

        // Finishing on every pause means leaving the screen closes it for good, and coming back
        // does not show the card again.
        finish()

    }

    //endregion
}
