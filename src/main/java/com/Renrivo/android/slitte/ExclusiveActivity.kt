package com.Renrivo.android.slitte

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment

/**
 * A tapp whose layout asks for an exclusive view (LayoutOptions.ViewModes.EXCLUSIVE): shown on
 * its own, over the main screen, from INTENT_EXTRA_TAPP.
 */
class ExclusiveActivity : BaseFragmentWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        rlIncognitoWaitCursor = findViewById(R.id.rlIncognitoWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)

        @Suppress("DEPRECATION")
        val tab = intent?.getParcelableExtra<Tab>("INTENT_EXTRA_TAPP")
        if (tab == null) {
            finish()
            return
        }
        if (savedInstanceState == null) {
            tab.loadOnFirstShow = true
            val args = Bundle().apply { putParcelable("TAB_ARGS_PARCEL", tab) }
            urlFragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, NewURLFragment::class.java.name).apply { arguments = args } as NewURLFragment
            supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, urlFragment as Fragment).commit()
        }
    }
}
