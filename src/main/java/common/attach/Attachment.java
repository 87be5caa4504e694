package common.attach;

import java.io.File;

/**
 * One file attached to an item: its name, its size, the file that holds its content, and its row
 * id on the server (0 until it is stored).
 */
public class Attachment {

    public int id;
    public String name;
    public long size;
    public File file;

    public Attachment(int id, String name, long size, File file) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.file = file;
    }

    /**
     * A file not stored yet. It gets id 0, and its name and size are taken from the file as it is
     * now.
     */
    public Attachment(File file) {
        this(0, file.getName(), file.length(), file);
    }

    @Override
    public String toString() {
        return name;
    }
}
