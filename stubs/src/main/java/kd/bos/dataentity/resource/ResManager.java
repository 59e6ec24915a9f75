// Stand-in for the kd.bos platform: texts in the user's language: the given text, or the project's bundle by key.
package kd.bos.dataentity.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Properties;

public class ResManager {

    /** The text with its args filled in ("%s", "%1$s" or "{0}" style); without args the text as it is. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        // Key and project are ignored here, so the given text is always the source; the platform
        // looks the key up in the project's resources for the user's language.
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        if (text.contains("{0}")) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    /** The text of the key in the bundle named by the project (project.properties on the class path). */
    public static String getKDString(String key, String project, Object... args) {
        Properties bundle = new Properties();
        try (InputStream in = ResManager.class.getClassLoader().getResourceAsStream(project + ".properties")) {
            if (in != null) {
                bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return loadKDString(bundle.getProperty(key, key), key, project, args);
    }
}
