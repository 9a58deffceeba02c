/*
 * Declares SceneActivity as an empty class with no members or supertypes.
 */
package com.Renrivo.android.slitte.ar

class SceneActivity
