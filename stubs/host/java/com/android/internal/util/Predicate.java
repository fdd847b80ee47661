package com.android.internal.util;

/**
 * Stands in for the Android framework's hidden interface com.android.internal.util.Predicate, which phones up to
 * Android 9 carry and the host here (Robolectric's SDK 35 framework) no longer has. ACRA 4.9.2's IOUtils filters
 * lines with it, and ACRA.init reads the process name through IOUtils, so without it ACRA.init throws
 * NoClassDefFoundError.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
