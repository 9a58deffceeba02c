package com.Renrivo.android.slitte.initializers

import android.content.Context

import androidx.startup.Initializer

import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.android.tobittextlib.TobitTextLib

/**
 * First in the startup chain: SettingsManagerInitializer depends on it, so the texts are ready
 * before any other initializer or screen reads them.
 */
class TextStringsInitializer : Initializer<TextStrings> {
	override fun create(context: Context): TextStrings {
		// The English defaults are held by the object itself. The text library keeps the user's
		// language (the page's language call); it has no bundled libs here.
		TobitTextLib.init(context, emptyList(), "textlibs")
		return TextStrings
	}

	override fun dependencies(): List<Class<out Initializer<*>>> {
		return emptyList()
	}
}
