package common;

/**
 * One custom field of a task: its name (from the field template) and the value a task holds for
 * it (null when none).
 */
public class CustomField {
    public final String name;
    /**
     * Mutable, so an editor can write back the text it shows.
     */
    private String value;

    public CustomField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
