/*
 * Calendar-day comparisons for Joda DateTime. Each one moves both dates to the start of the day
 * first, so the time of day never counts. isToday, isYesterday and isInCurrentWeek compare against
 * the current time.
 */
package app.ui

import org.joda.time.DateTime
import org.joda.time.Days

// ========== JodaTime Extensions ==========

private fun daysBetween(date1: DateTime, date2: DateTime) =
  Days.daysBetween(date1.withTimeAtStartOfDay(), date2.withTimeAtStartOfDay())

/**
 * True when this falls on an earlier calendar day than the argument. For example, Monday 23:59
 * against Tuesday 00:01 is one day apart, so it returns true.
 */
fun DateTime.isBefore(dateTime: DateTime): Boolean = daysBetween(this, dateTime).days > 0

fun DateTime.isSameWeek(dateTime: DateTime): Boolean {
  val date = this.withTimeAtStartOfDay()
  val dateTime = dateTime.withTimeAtStartOfDay()

  return date.year == dateTime.year && date.weekOfWeekyear - dateTime.weekOfWeekyear == 0
}

fun DateTime.isInCurrentWeek(): Boolean = this.isSameWeek(DateTime.now())

fun DateTime.isSameDay(dateTime: DateTime): Boolean = daysBetween(this, dateTime) == Days.ZERO

fun DateTime.isToday(): Boolean = daysBetween(this, DateTime.now()) == Days.ZERO

fun DateTime.isYesterday(): Boolean = daysBetween(this, DateTime.now()).days == 1
