package shared;

/**
 * Text helpers for the comma-separated category lists of tasks.
 */
public final class TaskText {
    private TaskText() {
    }

    /**
     * The category list without the given category (compared without case), e.g.
     * ("Work, Home", "home") gives "Work".
     */
    public static String buildLabel(String categories, String removed) {
        StringBuilder text = new StringBuilder();
        if (categories != null) {
            for (String name : categories.split(",")) {
                String n = name.trim();
                // Every occurrence of the removed name is dropped, not only the first. A null
                // removed keeps all names. The output is always ", "-separated, so "Work,Home"
                // gives "Work, Home".
                if (n.length() > 0 && (removed == null || !n.equalsIgnoreCase(removed.trim()))) {
                    text.append(text.length() > 0 ? ", " : "").append(n);
                }
            }
        }
        return text.toString();
    }
}
