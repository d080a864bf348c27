/*
 * Static helpers: symmetric encryption of stored credentials to and from Base64 text, and enabling
 * or disabling a whole Swing component tree.
 */
package org.melrafen.phdbclient.utility;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Utility {

    private Utility() {
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // The key is the first 16 bytes of a SHA-256 digest of fixed text, so it is an AES-128 key
        // and the same on every call, which is what lets decrypt undo encrypt.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("phdbclient".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher;
    }

    /**
     * AES encryption of a stored credential, as Base64 text.
     */
    public static String encrypt(String text) {
        try {
            // With PKCS5 padding the output is rounded up to the next multiple of 16 bytes. A
            // 5-byte text gives 16 bytes, or 24 Base64 characters; a 16-byte text gives 32 bytes,
            // or 44 characters.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Gives back what encrypt was given. Nothing stored (null, or "" after a logout) gives "".
     */
    public static String decrypt(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            // Text that is not Base64 makes decode throw IllegalArgumentException; a wrong block
            // length or bad padding becomes an IllegalStateException.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Enables or disables the component and everything it contains.
     */
    public static void setJComponentEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        // Each component is switched before its children, depth first, down to the leaves.
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setJComponentEnabled(child, enabled);
            }
        }
    }
}
