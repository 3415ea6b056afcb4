/*
 * Parses a UTF-8 language resource into a key-to-text table and looks strings up with the key as
 * fallback. loadStrings must run before get, since get reads the table it creates.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Strings {

    private static Hashtable strings;

    /**
     * Each entry is a key, spaces, one separator character, one more character, spaces, and then a
     * quoted value. For hello = "Hi", the key stops at the space, the first skip loop consumes =,
     * the single read takes the space, the second skip loop consumes the opening quote, and the
     * value is read up to the closing quote.
     */
    public static void loadStrings(InputStream stream) {
        strings = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            int c;
            do {
                StringBuffer keyBuf = new StringBuffer();
                StringBuffer valBuf = new StringBuffer();

                // Read key until space or EOF
                while ((c = reader.read()) != ' ' && c != -1) {
                    // CR and LF are dropped so the line break after the previous value does not
                    // become part of the key.
                    if (c != 13 && c != 10) {
                        keyBuf.append((char) c);
                    }
                }

                // Skip spaces and the separator
                while ((c = reader.read()) == ' ' && c != -1) {
                }

                // Skip the character after the separator
                reader.read();

                // Skip spaces and the opening quote
                while ((c = reader.read()) == ' ' && c != -1) {
                }
                // Read value until closing quote or EOF
                while ((c = reader.read()) != '\"' && c != -1) {
                    if (c != 13 && c != 10) {
                        valBuf.append((char) c);
                    }
                }

                // A repeated key replaces the earlier value.
                strings.put(keyBuf.toString(), valBuf.toString());
            } while (c != -1);
        } catch (UnsupportedEncodingException ex) {
        } catch (IOException ex) {
        } catch (NullPointerException ex) {
        }
        // A null stream ends parsing through the NullPointerException catch and leaves the table
        // empty. Closing it then throws, which the catch here absorbs.
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    public static String get(String key) {
        String result = (String) strings.get(key);
        // A missing key yields the key itself, so an empty table shows raw keys.
        return result == null ? key : result;
    }
}
