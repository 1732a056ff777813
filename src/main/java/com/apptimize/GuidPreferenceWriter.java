/*
 * Preference edit step that loads a stored identifier into a shared AtomicReference and, when none
 * is stored, creates a random UUID string, puts it into the editor and leaves it in the reference,
 * so the caller can read the identifier after edit returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidPreferenceWriter implements PrefsEditor {

    final AtomicReference fakeGuid;

    GuidPreferenceWriter(final AtomicReference fakeGuid) {
        this.fakeGuid = fakeGuid;
    }

    @Override
    public void edit(final SharedPreferences prefs, final SharedPreferences.Editor edit) {
        // The reference is overwritten on each call, so it never keeps a value from an earlier
        // call.
        fakeGuid.set(prefs.getString(strings[0], null));
        if (fakeGuid.get() == null) {
            // Only the editor is changed here; the new value reaches storage only once the caller
            // applies or commits that editor.
            fakeGuid.set(UUID.randomUUID().toString());
            edit.putString(strings[1], (String) fakeGuid.get());
        }
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static final String[] strings;
    static {
        strings = new String[] {
                decode(""), decode("")
        };
    }

    /**
     * Each char is XORed with a key picked by its position mod 5, so the same routine both encodes
     * and decodes.
     */
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int xorval;
            switch (pos % 5) {
                case 0: xorval = 112; break;
                case 1: xorval = 17; break;
                case 2: xorval = 28; break;
                case 3: xorval = 27; break;
                default:
                    xorval = 118;
            }
            chars[pos] = (char) (chars[pos] ^ xorval);
        }
        return new String(chars).intern();
    }
}
