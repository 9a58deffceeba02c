package com.Renrivo.android.slitte.components.scrollgalleryview

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The state of one video page: whether it plays and whether its media controls are shown.
 */
class VideoViewModel : ViewModel() {
    val isPlaying = MutableLiveData(false)
    val areControlsVisible = MutableLiveData(false)
}
