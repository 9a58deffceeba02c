package com.Renrivo.android.slitte.web

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.BaseFragmentWebActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment

/**
 * An internal chayns URL (ShowInternalURL with chayns set) shown on its own page: the URL of
 * INTENT_EXTRA_URL_EXTERN in a NewURLFragment, titled by INTENT_EXTRA_TITLE.
 */
class SimpleWebActivity : BaseFragmentWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_activity)
        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        rlIncognitoWaitCursor = findViewById(R.id.rlIncognitoWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)

        val url = intent?.getStringExtra("INTENT_EXTRA_URL_EXTERN")
        if (url == null) {
            finish()
            return
        }
        supportActionBar?.title = intent.getStringExtra("INTENT_EXTRA_TITLE")
        if (savedInstanceState == null) {
            val tab = Tab().apply {
                this.url = url
                icon = intent.getStringExtra("INTENT_EXTRA_ICON")
                loadOnFirstShow = true
            }
            val args = Bundle().apply { putParcelable("TAB_ARGS_PARCEL", tab) }
            urlFragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, NewURLFragment::class.java.name).apply { arguments = args } as NewURLFragment
            supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, urlFragment as Fragment).commit()
        }
    }
}
