/*
 * Date-time value (type code 22) that holds a Calendar in the default time zone. The no-argument
 * constructor uses the current time; the others set year through second, and the three-argument
 * form gives midnight. Fields left unset, such as milliseconds, keep their values from the current
 * time.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateTime extends TypedObject {
    public Calendar calendar;

    public DateTime() {
        super((byte) 22);
        calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
    }

    public DateTime(final int year, final int month, final int day, final int hour, final int minute, final int second) {
        super((byte) 22);
        calendar = Calendar.getInstance();
        // MONTH is zero-based, so 0 is January.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
    }

    public DateTime(final int year, final int month, final int day) {
        this(year, month, day, 0, 0, 0);
    }
}
