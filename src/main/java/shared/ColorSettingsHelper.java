package shared;

import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;

/**
 * Applies a user's colour settings to the entries of the user list.
 */
public final class ColorSettingsHelper {
    private ColorSettingsHelper() {
    }

    /** Takes the colours of the settings entry for the user itself (folder code -1), if any. */
    public static void apply(UserInfoData user, UserColorsAndSettingsData[] settings) {
        if (user == null || settings == null) {
            return;
        }
        for (UserColorsAndSettingsData s : settings) {
            // Null entries and entries with other folder codes are skipped. Only the first
            // matching entry is applied.
            if (s != null && s.getUserCode() == user.getUserCode() && s.getFolderCode() == -1) {
                user.setColor(s.getColor());
                user.setTextColor(s.getTextColor());
                return;
            }
        }
    }
}
