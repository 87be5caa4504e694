package options;

import java.awt.Color;

import javax.swing.SwingConstants;

/**
 * Reads the colour and background-image position values that the options store as strings.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * A position name or number as stored in the preferences ("CENTER", "NORTH_WEST", "TILE", or
     * the SwingConstants number) to its SwingConstants value; unknown or missing values give
     * CENTER.
     */
    public static int parsePosition(String value) {
        if (value == null || value.trim().isEmpty()) {
            return SwingConstants.CENTER;
        }
        // Normalising lets "top-left", "Top Left" and "TOP_LEFT" reach the same case.
        String v = value.trim().toUpperCase().replace('-', '_').replace(' ', '_');
        try {
            // A number is returned unchanged, whatever its value.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            // a name, handled below
        }
        switch (v) {
            case "NORTH": case "TOP": return SwingConstants.NORTH;
            case "SOUTH": case "BOTTOM": return SwingConstants.SOUTH;
            case "EAST": case "RIGHT": return SwingConstants.EAST;
            case "WEST": case "LEFT": return SwingConstants.WEST;
            case "NORTH_EAST": case "TOP_RIGHT": return SwingConstants.NORTH_EAST;
            case "NORTH_WEST": case "TOP_LEFT": return SwingConstants.NORTH_WEST;
            case "SOUTH_EAST": case "BOTTOM_RIGHT": return SwingConstants.SOUTH_EAST;
            case "SOUTH_WEST": case "BOTTOM_LEFT": return SwingConstants.SOUTH_WEST;
            default: return SwingConstants.CENTER;
        }
    }

    /**
     * A stored colour: "#RRGGBB", "0xRRGGBB", a decimal RGB number, or "r,g,b"; null when the
     * value is missing or unreadable.
     */
    public static Color parseColor(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        try {
            // A comma selects the r,g,b form. Parts after the third are ignored.
            if (v.indexOf(',') >= 0) {
                String[] parts = v.split(",");
                if (parts.length < 3) {
                    return null;
                }
                // A component outside 0..255 makes Color throw IllegalArgumentException, which is
                // caught below.
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            // Color.decode goes through Integer.decode, so a leading 0 reads the rest as octal.
            return Color.decode(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
