/*
 * Non-instantiable class whose private constructor is its only member.
 */
package com.galdetix.fasth5;

public final class FastH5Utils {

    private FastH5Utils() {
    }
}
