package common;

/**
 * A column that a search or table can use: its title, the column index (-1 = a custom field)
 * and the kind of value it holds.
 */
public class ColumnDescriptor {
    public final String name;
    public final int index;
    public final ColumnType type;

    public ColumnDescriptor(String name, int index, ColumnType type) {
        this.name = name;
        this.index = index;
        this.type = type;
    }

    @Override
    public String toString() {
        // The name is returned, so combo boxes and lists show the column's title.
        return name;
    }
}
