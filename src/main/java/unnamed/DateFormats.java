package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Per-thread date formats, as SimpleDateFormat is not thread-safe.
 */
public final class DateFormats
{
	// Parses CDA birthTime values, e.g. "19800315"
	public static final ThreadLocal<DateFormat> compactDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));
	// Birth date as shown
	public static final ThreadLocal<DateFormat> longDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy"));
	// Time stamp in file names
	public static final ThreadLocal<DateFormat> timeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
	// Date and time as shown
	public static final ThreadLocal<DateFormat> defaultDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm"));

	private DateFormats()
	{
	}
}
