package com.renrivo.android.epsonprinter.interfaces

// just a marker interface for the specific command finished callbacks
interface CommandFinishedCallback {
}
