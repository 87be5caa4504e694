package locale;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's string bundles (src/main/resources/Resources/.../LocaleInfo.properties) and the
 * string arrays in them: an array is one key whose value lists the entries separated by ','.
 */
public final class LocaleResources {
    /** Where arrays are looked up, in this order. */
    private static final String[] ARRAY_BUNDLES = { "Resources/Task/LocaleInfo", "Resources/MainPackage/LocaleInfo", "Resources/LocaleInfo" };
    /**
     * Filled on first use; only read and written inside the synchronized getStringArray.
     */
    private static final Map<String, String[]> ARRAYS = new HashMap<String, String[]>();

    private LocaleResources() {
    }

    /** The bundle at the given path, e.g. "Resources/Task/LocaleInfo", for the default locale. */
    public static ResourceBundle getBundle(String path) {
        return ResourceBundle.getBundle(path);
    }

    /** The entries of the array key, e.g. "TaskStatusText". */
    public static synchronized String[] getStringArray(String key) {
        String[] array = ARRAYS.get(key);
        if (array == null) {
            for (String path : ARRAY_BUNDLES) {
                ResourceBundle bundle = getBundle(path);
                if (bundle.containsKey(key)) {
                    // Limit -1 keeps trailing empty entries: "a,b," gives three entries, the last
                    // one "".
                    String[] parts = bundle.getString(key).split(",", -1);
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = parts[i].trim();
                    }
                    array = parts;
                    // The first bundle in ARRAY_BUNDLES that has the key wins.
                    break;
                }
            }
            if (array == null) {
                // A key missing everywhere is not cached, so every call looks it up again and
                // throws.
                throw new MissingResourceException("No string array " + key, LocaleResources.class.getName(), key);
            }
            ARRAYS.put(key, array);
        }
        // A copy, so callers cannot change the cached array.
        return array.clone();
    }
}
