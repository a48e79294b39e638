// Stand-in replacement for the maker's utility library (com.dormelio.util.crypto), written from its callers.
package com.dormelio.util.crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES block cipher: one 8-byte block at a time, through javax.crypto "DES/ECB/NoPadding". */
public class DES
{
    private Cipher cipher;

    /** Sets up for enciphering (encrypt true) or deciphering with the 8-byte key. */
    public void init(byte[] key, boolean encrypt)
    {
        try {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("DES unavailable", ex);
        }
    }

    /** Processes the 8 bytes at in[inOff] into out[outOff]; in and out may be the same array. */
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try {
            cipher.update(in, inOff, 8, out, outOff);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
