/*
 * Stand-in for the host platform's ResManager: gives back the given text. With args, {0}-style
 * placeholders are replaced and %-style ones formatted.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result.contains("%") ? String.format(result, args) : result;
    }
}
