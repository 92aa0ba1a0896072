/*
 * Lists the outcomes of one upload; only Sent and Failed carry data, a report id and an error
 * text.
 */
package com.talvitia.desktop.bugreport

/** Outcome of a bug-report upload. */
sealed interface BugReportResult {
    data class Sent(val reportId: Int) : BugReportResult
    data object RateLimited : BugReportResult
    data object TooLarge : BugReportResult
    data class Failed(val code: String) : BugReportResult
    data object Network : BugReportResult
    data object NoLog : BugReportResult
}
