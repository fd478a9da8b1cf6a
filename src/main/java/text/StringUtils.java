package text;

import android.text.TextUtils;

public class StringUtils {

    public static String join(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }
}
