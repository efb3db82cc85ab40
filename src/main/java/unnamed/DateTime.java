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

    public DateTime(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        super((byte) 22);
        calendar = Calendar.getInstance();
        // Calendar field constants: 1 YEAR, 2 MONTH (zero-based, so 0 is January), 5 DAY_OF_MONTH,
        // 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND.
        calendar.set(1, n);
        calendar.set(2, n2);
        calendar.set(5, n3);
        calendar.set(11, n4);
        calendar.set(12, n5);
        calendar.set(13, n6);
    }

    public DateTime(final int n, final int n2, final int n3) {
        this(n, n2, n3, 0, 0, 0);
    }
}
