/*
 * Builds the "member since" line by formatting the date in the default locale's default date style
 * and inserting it into a string resource.
 */
package com.talnodex.geekchat.core.utils;

import android.content.res.Resources;

import com.talnodex.geekchat.core.R;

import java.text.DateFormat;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    public static String generateTimeTextForUser(Resources resources, Date joined) {
        return resources.getString(R.string.talkchain_member_since, DateFormat.getDateInstance().format(joined));
    }
}
