/*
 * Registers a listener that injects each TappEvent it receives into the page as the event's
 * ordinal number.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OnTappVisibilityChanged : BaseChaynsCall() {

	private lateinit var callback: String

	override fun filterRequiredParameters(): Array<Any> = arrayOf(callback)

	override fun call() {
		execute { it: TappEvent -> injectJavascript(callback, OnTappVisibilityChangedResponse(it.ordinal)) }
	}

	/**
	 * Ordinals follow declaration order, so ON_SHOW sends 0 and ON_CLOSE_CC_SCANNER sends 4.
	 */
	enum class TappEvent {
		ON_SHOW, ON_HIDE, ON_REFRESH, ON_OPEN_CC_SCANNER, ON_CLOSE_CC_SCANNER
	}

	private data class OnTappVisibilityChangedResponse(private val tappEvent: Int)
}
