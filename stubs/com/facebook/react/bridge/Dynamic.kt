// Stand-in for React Native's Dynamic: a JS value of unknown type; only the string read is used here.
package com.facebook.react.bridge

interface Dynamic {
    /**
     * Only asString here; React Native's Dynamic also reads numbers, booleans, arrays and maps and
     * checks for null.
     */
    fun asString(): String
}
