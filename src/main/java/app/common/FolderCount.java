package app.common;

/**
 * Item count of one folder, with the keys of the counted items when they are known.
 */
public class FolderCount {

    public final int folderCode;
    public final int count;
    /**
     * May be null when the keys are unknown; its length is not checked against count.
     */
    public final String[] keys;

    public FolderCount(int folderCode, int count, String[] keys) {
        this.folderCode = folderCode;
        this.count = count;
        this.keys = keys;
    }
}
