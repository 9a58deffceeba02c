/*
 * Declares SceneViewModel, taking an Application it neither stores nor uses.
 */
package com.Renrivo.android.slitte.ar

import android.app.Application

class SceneViewModel(application: Application)
