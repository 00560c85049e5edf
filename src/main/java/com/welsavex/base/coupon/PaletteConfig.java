/*
 * Holds an enabled flag and a URL as a plain mutable value with a readable string form.
 */
package com.welsavex.base.coupon;

import androidx.annotation.Keep;

@Keep
public class PaletteConfig {
    public boolean enabled;
    public String url;

    @Override
    public String toString() {
        // A null url prints as url='null', so it cannot be told apart from the literal text null.
        return "PaletteConfig{"
                + "enabled="
                + enabled
                + ", url='"
                + url
                + '\''
                + '}';
    }
}
