package com.apptimize;

import android.util.Base64;

/**
 * Base64 text of bytes, and back.
 */
final class Base64Codec {
    private Base64Codec() {
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
