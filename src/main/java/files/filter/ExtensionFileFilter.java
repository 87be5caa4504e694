package files.filter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension (given with its dot, e.g. ".ics"); folders always pass.
 */
public class ExtensionFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    public ExtensionFileFilter(String extension, String description) {
        // Both sides are lowercased, so "A.ICS" passes a ".ics" filter. A null extension throws
        // here.
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
