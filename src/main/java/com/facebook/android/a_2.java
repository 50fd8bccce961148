package com.facebook.android;

/**
 * Deprecated; the constructor stores nothing and has no effect.
 */
@Deprecated
public class a_2 {
    // The argument is not used.
    public a_2(Facebook facebook) {
    }
}
