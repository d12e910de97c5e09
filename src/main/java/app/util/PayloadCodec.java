package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Body encoding between the app and its backend: Base64 of the UTF-8 text, so the encoded form is
 * ASCII and survives DataOutputStream.writeBytes, which keeps only the low 8 bits of each char.
 */
public class PayloadCodec {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
