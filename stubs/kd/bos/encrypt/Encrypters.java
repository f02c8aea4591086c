// Stand-in for the platform's kd.bos.encrypt.Encrypters: a reversible encoding whose results
// carry a mark, so that encoded text is told from plain text and plain text decodes to itself.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String MARK = "{enc}";

    public static String encode(String text) {
        if (text == null || isEncrypted(text)) {
            return text;
        }
        return MARK + Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getUrlDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }
}
