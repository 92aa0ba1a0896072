package com.talvitia.desktop.dtc

import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.locale.pluralize
import com.talvitia.desktop.power.Outcome
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * User-facing wording for the DTC module. Every message is given in Russian and English and routed
 * through [localize].
 */
object AnalysisMessages {

    /** Empty state when there is no account session. */
    fun signInToSeeAnalyses(): String = localize(
        "Войдите, чтобы увидеть свои анализы.",
        "Sign in to see your analyses.",
    )

    /** Run refusal with no account session. */
    fun signInToRunAnalysis(): String = localize(
        "Войдите в аккаунт, чтобы запустить анализ.",
        "Sign in to run the analysis.",
    )

    /** Generic fallback when a run was refused for any other reason. */
    fun analysisNotSent(): String = localize(
        "Анализ не отправлен. Повторите позже.",
        "The analysis was not sent. Try again later.",
    )

    /** The account server could not be reached. */
    fun accountServerUnreachable(): String = localize(
        "Нет связи с сервером аккаунтов. Попробуйте позже.",
        "No connection to the account server. Try again later.",
    )

    /** The device has no internet connection. */
    fun networkUnreachable(): String = localize(
        "Нет подключения к интернету. Проверьте подключение к сети и повторите попытку.",
        "No internet connection. Check the network connection and try again.",
    )

    /** Anything else went wrong with loading the account's analyses. */
    fun analysesLoadFailed(): String = localize(
        "Не удалось загрузить анализы.",
        "The analyses could not be loaded.",
    )

    /** Shown for a 404: the analysis is not in this account. */
    fun analysisNotInAccount(): String = localize(
        "Этого анализа нет в вашем аккаунте.",
        "This analysis is not in your account.",
    )

    /** Shown for a 429. */
    fun tooManyRequests(): String = localize(
        "Слишком много запросов. Повторите через минуту.",
        "Too many requests. Try again in a minute.",
    )

    /** Expectation set right after sending an analysis. */
    fun readyWithinTwoMinutes(): String = localize(
        "Обычно готово за 2 минуты.",
        "Usually ready within 2 minutes.",
    )

    /** The analysis has been submitted and its completion is still waited for. */
    fun analysingInProgress(): String = localize("Анализ выполняется…", "Analysing…")

    /** Reminder that an analysis's text is machine-generated. */
    fun writtenByAiNotice(): String = localize(
        "Составлено ИИ-агентом. Только для справки.",
        "Written by an AI agent. For reference only.",
    )

    /** Title of the AI analysis dialog. */
    val dialogTitle: String get() = localize("ИИ-анализ кодов ошибок", "AI analysis of the fault codes")

    /** Line under the dialog title. */
    val dialogSubtitle: String get() = writtenByAiNotice()

    /** Shown beside the spinner while the analysis is being sent. */
    val progressTitle: String get() = analysingInProgress()

    val progressHint: String get() = readyWithinTwoMinutes()

    /** The PDF download failed. */
    fun pdfDownloadFailed(): String = localize(
        "Не удалось скачать PDF. Попробуйте ещё раз.",
        "Could not download the PDF. Try again.",
    )

    /** Heading for an analysis that ended unsuccessfully. */
    fun analysisNotCompleted(): String = localize(
        "Анализ не удалось выполнить",
        "The analysis could not be completed",
    )

    /** Reminder under an unsuccessful analysis that no tokens were spent on it. */
    fun tokensNotCharged(): String = localize(
        "Токены за него не списаны. Запустить его снова можно со вкладки DTC.",
        "No tokens were charged for it. You can run it again from the DTC tab.",
    )

    /**
     * The one place a [RunResult] becomes words; [RunResult.Ok] has no message.
     */
    fun messageFor(result: RunResult): String? = when (result) {
        is RunResult.Ok -> null
        // The when has no else branch, so adding a RunResult case fails to compile until it is
        // given a message here.
        RunResult.AccountUnavailable -> accountServerUnreachable()
        RunResult.HoldExpired -> localize(
            "Резерв токенов истёк. Запустите анализ ещё раз.",
            "The token reservation has expired. Run the analysis again.",
        )
        // A duplicate already exists, so the message says where to find it instead of asking for
        // another run.
        RunResult.DuplicateRun -> localize(
            "Этот анализ уже отправлен: он в «Моих отчётах», на вкладке «ИИ-анализы».",
            "This analysis has already been sent: find it in My reports › AI analyses.",
        )
        // Unlike the generic analysisNotSent fallback, this asks for a new run now rather than
        // later.
        RunResult.RunIdConflict -> localize(
            "Анализ не отправлен. Запустите его ещё раз.",
            "The analysis was not sent. Run it again.",
        )
        RunResult.DailyCap -> localize(
            "Дневной лимит исчерпан. Попробуйте завтра.",
            "Daily limit reached. Try again tomorrow.",
        )
        is RunResult.RateLimited -> localize(
            "Сервер сейчас перегружен. Попробуйте через минуту.",
            "The server is busy right now. Try again in a minute.",
        )
        is RunResult.BillingUnavailable -> localize(
            "Оплата сейчас недоступна. Ничего не списано — попробуйте позже.",
            "Payments are unavailable right now. Nothing was charged — try again later.",
        )
        // This is the only refusal that points to My reports, because the request may have arrived
        // even though no answer came back.
        RunResult.Unanswered -> localize(
            "Сервер не ответил вовремя. Возможно, анализ уже дошёл: загляните в «Мои отчёты» " +
                "или запустите его ещё раз — повтор не спишет токены дважды.",
            "The server did not answer in time. The analysis may have reached it: check My reports, " +
                "or run it again — a retry is not charged twice.",
        )
        // This is the sign-in wording for running; the signed-out list of analyses uses
        // signInToSeeAnalyses instead.
        RunResult.AuthRequired -> signInToRunAnalysis()
        RunResult.InsufficientTokens -> localize(
            "Не хватает токенов, чтобы запустить анализ.",
            "Not enough tokens to run the analysis.",
        )
        RunResult.Network -> networkUnreachable()
        is RunResult.Failed -> analysisNotSent()
    }

    /**
     * The one place a failed account-server call becomes words.
     */
    fun messageForError(outcome: Outcome<*>): String = when (outcome) {
        // The when has no else branch, so a new Outcome case fails to compile until it is handled
        // here.
        Outcome.NetworkError -> networkUnreachable()
        // A signed-out load is an empty state, so it gets the "see your analyses" wording rather
        // than the run wording.
        Outcome.SignedOut -> signInToSeeAnalyses()
        Outcome.AccountUnavailable -> accountServerUnreachable()
        is Outcome.Refused -> when (outcome.status) {
            // A 404 on an account-server call means the analysis is not in this account.
            404 -> analysisNotInAccount()
            // Any other refused status falls through to the generic load failure.
            429 -> tooManyRequests()
            else -> analysesLoadFailed()
        }
        is Outcome.Ok -> analysesLoadFailed()
    }

    /**
     * "[count] [code/codes]", with the word form chosen by [pluralize] for the number.
     */
    fun pluralCodeCount(count: Int): String =
        pluralize(count, "код", "кода", "кодов", "code", "codes")

    /** Count phrase for the codes of this scan. */
    fun scanCodeCount(count: Int): String = pluralCodeCount(count) +
        localize(" из этого сканирования", " from this scan")

    /**
     * A Unix timestamp in seconds in the given zone, as "5 Jul, 14:32".
     */
    fun formatEpochSeconds(epochSeconds: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        shortDateTimeFormatter().withZone(zone).format(Instant.ofEpochSecond(epochSeconds))

    /** A timestamp in milliseconds in the given zone, with the year shown. */
    fun formatEpochMillis(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        longDateTimeFormatter().withZone(zone).format(Instant.ofEpochMilli(epochMillis))

    // Built per call so the current locale is used.
    private fun shortDateTimeFormatter(): DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM, HH:mm", LanguageManager.locale)

    /**
     * This is the short pattern with the year added after the month. It takes milliseconds, so a
     * seconds value has to be multiplied by 1000 first.
     */
    private fun longDateTimeFormatter(): DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", LanguageManager.locale)
}
