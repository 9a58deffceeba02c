package com.renrivo.android.epsonprinter;

@SuppressWarnings("lint")
public final class R {
    private R() {
    }
}
