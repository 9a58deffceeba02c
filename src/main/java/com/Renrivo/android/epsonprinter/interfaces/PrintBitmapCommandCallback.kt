/*
 * Print callback for bitmap jobs, adding nothing to PrintImageCallback.
 */
package com.renrivo.android.epsonprinter.interfaces

interface PrintBitmapCommandCallback : PrintImageCallback
