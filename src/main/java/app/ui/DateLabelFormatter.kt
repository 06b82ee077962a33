package app.ui

import com.gardafen.members.sdk.SdkTracker
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat

/**
 * Helper class for formatting date strings to user-friendly format.
 */
public object DateLabelFormatter {

  /**
   * Formats a date string to a user-friendly format.
   * Examples:
   * 1. Just now
   * 2. 30 minutes ago
   * 3. 2 hours ago
   * 4. Yesterday
   * 5. Day of the week (2 to 7 days ago, same week)
   * 6. Short date (otherwise)
   *
   * @param dateString The date string to format
   * @return The formatted date string
   */
  @JvmStatic
  public fun formatDateString(dateString: String): String {
    // An unparseable string gives null from the parser, which comes back as an empty label.
    return formatRelativeTime(AppUtils.parsePlusRawDateLocal(dateString))
  }

  /**
   * Format a date to a relative time string (e.g., "Yesterday", "5 minutes ago").
   *
   * @param date The date to format
   * @return A human-readable relative time string
   */
  @JvmStatic
  private fun formatRelativeTime(date: DateTime?, now: DateTime = DateTime.now()): String {
    if (date == null) {
      return ""
    }

    // Whole 24-hour periods between the times, not calendar days: 23 hours ago across midnight
    // still counts as 0.
    val daysSince =
        Days.daysBetween(date, now).getDays()

    return when {
      daysSince == 0 -> {
        // Today
        val minutesSince = Minutes.minutesBetween(date, now).getMinutes()
        when {
          minutesSince == 0 -> SdkTracker.appTheme.localize("Just now")
          // Up to 60 minutes prints minutes; 61 minutes or more on day 0 prints hours, e.g. 125
          // minutes gives "2 hours ago".
          minutesSince in 1..60 -> SdkTracker.appTheme.localize("%s minutes ago", minutesSince)
          else ->
              SdkTracker.appTheme.localize(
                  "%s hours ago",
                  Hours.hoursBetween(date, now).getHours()) // 2 hours ago
        }
      }
      daysSince == 1 -> {
        // yesterday
        SdkTracker.appTheme.localize("Yesterday")
      }
      // Covers 2 to 7 days; outside the same week the short date is used instead.
      daysSince in 2 until 8 -> {
        if (date.isSameWeek(now)) {
          // day of the week
          SdkTracker.appTheme.localize(date.dayOfWeek().asText)
        } else {
          return formatDate(date)
        }
      }
      else -> {
        // more than a week ago
        formatDate(date)
      }
    }
  }

  /**
   * Format a date to a readable string (e.g., "11/15/24").
   */
  @JvmStatic
  public fun formatDate(dateTime: DateTime): String {
    // French Canada gives "15 novembre 2024"; everything else gives "11/15/24".
    val formatter =
        if (AppUtils.isCanadaApp(SdkTracker.appContext) && isFrench()) {
          "d MMMM yyyy"
        } else {
          "MM/dd/yy"
        }
    return dateTime.toString(formatter)
  }

  /**
   * Parse a string date value and return a formatted time string.
   * A null or empty date string formats the current time.
   *
   * @param dateString The date string to parse
   * @param formatString The format pattern to use
   * @return A formatted time string, or null if parsing fails
   */
  @JvmStatic
  public fun parseAndFormatDate(dateString: String?, formatString: String?): String? {
    // With a non-empty string, the pattern is tried first and the raw parser is the fallback; a
    // null pattern also goes to the fallback if forPattern throws.
    val formatDate: DateTime? =
        if (dateString.isNullOrEmpty()) {
          DateTime.now()
        } else {
          try {
            DateTimeFormat.forPattern(formatString).parseDateTime(dateString)
          } catch (e: Exception) {
            AppUtils.parsePlusRawDateLocal(dateString)
          }
        }
    return formatDate?.let { formatTime(it) }
  }

  /**
   * Format a DateTime time string (e.g., "10:54 AM").
   */
  @JvmStatic
  public fun formatTime(dateTime: DateTime): String {
    // 24-hour French form, e.g. "14 h 05"; otherwise 12-hour with AM/PM.
    val sdf =
        if (AppUtils.isCanadaApp(SdkTracker.appContext) && isFrench()) {
          "H 'h' mm"
        } else {
          "hh:mm a"
        }
    return dateTime.toString(sdf)
  }

  private fun isFrench(): Boolean {
    return Locale.getDefault().language == "fr"
  }
}
