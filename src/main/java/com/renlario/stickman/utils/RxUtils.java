/*
 * Bridges a possibly null value into an RxJava Maybe: empty for null, otherwise a single item.
 */
package com.renlario.stickman.utils;

import io.reactivex.Maybe;

public class RxUtils {

    public static <T> Maybe<T> maybeOfNullable(T obj) {
        if (obj == null) {
            return Maybe.empty();
        }
        return Maybe.just(obj);
    }
}
