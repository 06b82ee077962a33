/*
 * Events of a calendar flow. Each holds a camelCase key that getKey returns, while name would give
 * the upper snake case constant name instead.
 */
package app.ui

enum class CalendarFlowEvent(private val key: String) {
  INITIATED("initiated"),
  SUCCESS("success"),
  FAILURE("failure"),
  CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
  CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
  CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
  CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
  CALENDAR_EVENT_ADDED("calendarEventAdded"),
  CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists");

  fun getKey(): String = this.key
}
