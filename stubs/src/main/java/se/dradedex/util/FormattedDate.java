/* Stand-in for the album generator that loads Util: a date that prints in a given format. */
package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

public class FormattedDate {
    private final Date date;
    private final DateFormat format;

    public FormattedDate(long time, DateFormat format) {
        this(new Date(time), format);
    }

    public FormattedDate(Date date, DateFormat format) {
        this.date = date;
        this.format = format;
    }

    @Override
    public String toString() {
        return format.format(date);
    }
}
