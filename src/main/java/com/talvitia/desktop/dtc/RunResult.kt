package com.talvitia.desktop.dtc

/**
 * The outcome of submitting an analysis run. [Ok] carries the request id; every other case is a
 * refusal that [AnalysisMessages.messageFor] turns into a user-facing message.
 */
sealed interface RunResult {
    /** Accepted, with the id of the submitted request. */
    data class Ok(val requestId: Int) : RunResult

    /** No account session: the user has to sign in to run an analysis. */
    data object AuthRequired : RunResult

    /** The account server could not be reached. */
    data object AccountUnavailable : RunResult

    /** Not enough tokens for this run. */
    data object InsufficientTokens : RunResult

    /** The token reservation expired; the analysis has to be run again. */
    data object HoldExpired : RunResult

    /** This analysis has already been sent. */
    data object DuplicateRun : RunResult

    /** The run was not accepted and has to be submitted again. */
    data object RunIdConflict : RunResult

    /** The daily analysis limit is reached. */
    data object DailyCap : RunResult

    /** The server is busy; [retryAfterSeconds] is how long to wait before retrying, when known. */
    data class RateLimited(val retryAfterSeconds: Int?) : RunResult

    /** Payments are unavailable right now and nothing was charged; [retryAfterSeconds] is how long to
     *  wait before retrying, when known. */
    data class BillingUnavailable(val retryAfterSeconds: Int?) : RunResult

    /** The server did not answer in time; the analysis may already have reached it. */
    data object Unanswered : RunResult

    /** No internet connection. */
    data object Network : RunResult

    /** Any other failure; [code] identifies it. */
    data class Failed(val code: String) : RunResult
}
