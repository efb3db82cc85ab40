/*
 * Pool entry of kind 22 wrapping a Calendar, set either to the current time or to given year,
 * month, day, hour, minute and second fields.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateValue extends PoolEntry
{
	public Calendar calendar;

	public DateValue()
	{
		super((byte) 22);
		calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
	}

	public DateValue(int year, int month, int day, int hour, int minute, int second)
	{
		super((byte) 22);
		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// Calendar months count from zero, so a month argument of 1 is stored as 0.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
	}

	// Date-only value at midnight.
	public DateValue(int year, int month, int day)
	{
		this(year, month, day, 0, 0, 0);
	}
}
