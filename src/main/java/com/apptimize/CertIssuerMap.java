/*
 * Holds an X.509 certificate and, as its only map entry, the issuer's distinguished name from
 * getIssuerX500Principal().getName() under a fixed key, so the issuer can be handed on wherever a
 * string-keyed map is expected.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertIssuerMap extends HashMap<String, Object>
{
    private final static String ISSUER_KEY = decode("");

    final X509Certificate cert;

    CertIssuerMap(X509Certificate cert)
    {
        this.cert = cert;
        this.put(ISSUER_KEY, cert.getIssuerX500Principal().getName());
    }

    // XOR-decodes an obfuscated literal with a five-char repeating key
    private static String decode(String s)
    {
        int[] key = { 17, 64, 90, 18, 4 };
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }
}
