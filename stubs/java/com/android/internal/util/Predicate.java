/*
 * Stand-in for the Android platform's hidden interface com.android.internal.util.Predicate, which
 * the served Fresco 1.3.0 (image pipeline memory caches, ImagePipeline) calls but which newer
 * Android releases (and Robolectric's android-all for them) no longer carry. Same shape as the
 * platform's: one method that tests a value.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
