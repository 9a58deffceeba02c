package com.Renrivo.android.chayns.calls.data;

/**
 * Hands one result back to whoever started an action, for example a call factory answering a
 * web page. Java callers implement it as an anonymous class, Kotlin callers as {@code Callback { }};
 * a Java interface, so Kotlin implementations may take the value as nullable or not.
 */
public interface Callback<T> {
    void callback(T value);
}
