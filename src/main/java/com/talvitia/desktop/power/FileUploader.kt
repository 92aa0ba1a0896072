package com.talvitia.desktop.power

import com.talvitia.desktop.account.AuthError
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sendet Dateien über die v2-Anfrage-API und liest Anfragen und ihre
 * Ergebnisse wieder aus.
 *
 * Was der Server ablehnt, lehnt er erst beim Senden ab; dieses Ergebnis
 * meldet [upload] unverändert.
 *
 * Alle Anrufe laufen auf [dispatcher].
 */
class FileUploader(
    private val api: TxsdApiClient,
    private val session: TokenSource,
    private val logger: (String) -> Unit = {},
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    sealed interface UploadResult {
        /** Der Server hat entschieden — egal ob reingenommen oder abgesagt. */
        data class Done(val result: ChargeResult) : UploadResult

        /** Dieses Konto ist auf diesem Rechner gerade nicht angemeldet. */
        data object SignedOut : UploadResult

        /** Das Konto ist gerade nicht erreichbar. */
        data object AccountUnavailable : UploadResult
    }

    suspend fun upload(
        runId: PowerRunId,
        form: PowerRequestForm,
        path: Path,
    ): UploadResult = withContext(dispatcher) {
        // The file is read before any session is fetched, so an unreadable file never touches the
        // account and is reported as a server-style Failed result.
        val bytes = try {
            Files.readAllBytes(path)
        } catch (e: IOException) {
            return@withContext UploadResult.Done(ChargeResult.Failed("file_unreadable"))
        }
        val filename = path.fileName.toString()
        val accessToken = when (val s = ensureSession(refresh = false)) {
            is SessionState.Value -> s.value
            SessionState.Out -> return@withContext UploadResult.SignedOut
            SessionState.Unavailable -> return@withContext UploadResult.AccountUnavailable
        }
        logger("[POWER] upload $filename through v2")
        val (status, result) = api.postRequest(accessToken, runId, form, filename, bytes)
        // Every status except 401 is final, including refusals; the result is passed on unchanged.
        if (status != 401) {
            logger("[POWER] upload $filename: ${describe(result)}")
            return@withContext UploadResult.Done(result)
        }
        // Der Server hat die Sitzung abgelehnt. Eine neue und ein Versuch,
        // danach ist es das für diese Datei.
        logger("[POWER] upload $filename refused with 401: one more try with a refreshed session")
        val retryToken = when (val s = ensureSession(refresh = true)) {
            is SessionState.Value -> s.value
            SessionState.Out -> return@withContext UploadResult.SignedOut
            SessionState.Unavailable -> return@withContext UploadResult.AccountUnavailable
        }
        // The status of the second response is not checked; whatever comes back is returned, and
        // there is no third attempt.
        val (_, retried) = api.postRequest(retryToken, runId, form, filename, bytes)
        logger("[POWER] upload $filename: ${describe(retried)}")
        UploadResult.Done(retried)
    }

    // --- Anfragen & Ergebnis --------------------------------------------

    /** Liest die Liste der Anfragen. */
    suspend fun list(): Outcome<List<PowerRequest>> =
        runWithRetry { accessToken -> api.listRequests(accessToken) }

    /** Holt eine einzelne Anfrage. */
    suspend fun fetch(index: Int): Outcome<PowerRequestDetail> =
        runWithRetry { accessToken -> api.getRequestDetail(accessToken, index) }

    /**
     * Holt das Ergebnis einer Anfrage über den v2-Proxy.
     */
    suspend fun download(index: Int): Outcome<ByteArray> =
        runWithRetry { accessToken -> api.downloadResultImage(accessToken, index) }

    /** Sitzung + den einen Versuch nach einer 401. */
    private suspend fun <T> runWithRetry(block: (String) -> T): Outcome<T> =
        withContext(dispatcher) {
            val first = attemptOnce(block, refresh = false)
            // Only a 401 earns the second attempt, made with refresh = true. A second 401 becomes
            // SignedOut; any other second outcome is returned as is, e.g. 401 then 403 gives
            // Refused(403).
            if (first is Outcome.Refused && first.status == 401) {
                val retry = attemptOnce(block, refresh = true)
                if (retry is Outcome.Refused && retry.status == 401) Outcome.SignedOut else retry
            } else {
                first
            }
        }

    /** Sitzung holen, einen Anruf versuchen, den Ausgang in eigener Sprache einordnen. */
    private suspend fun <T> attemptOnce(block: (String) -> T, refresh: Boolean): Outcome<T> =
        when (val s = ensureSession(refresh)) {
            is SessionState.Value -> try {
                // The block is not suspending and runs on the dispatcher through runWithRetry.
                Outcome.Ok(block(s.value))
            } catch (e: ApiException) {
                // Only ApiException and IOException are mapped; any other exception propagates to
                // the caller.
                Outcome.Refused(e.status, e.code)
            } catch (e: IOException) {
                Outcome.NetworkError
            }
            SessionState.Out -> Outcome.SignedOut
            SessionState.Unavailable -> Outcome.AccountUnavailable
        }

    /** Eine Sitzung holen oder — für den einen Versuch nach einer 401 — erneuern; Fehler klassifiziert. */
    private suspend fun ensureSession(refresh: Boolean): SessionState {
        return try {
            val token = if (refresh) session.getRefreshToken() else session.getAccessToken()
            SessionState.Value(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthError.SignedOut) {
            SessionState.Out
        } catch (e: AuthError) {
            SessionState.Unavailable
        }
    }

    private sealed interface SessionState {
        data class Value(val value: String) : SessionState
        data object Out : SessionState
        data object Unavailable : SessionState
    }

    // Used only for log lines.
    private fun describe(result: ChargeResult): String = when (result) {
        is ChargeResult.Ok -> "filed as request ${result.requestId}"
        else -> result::class.java.simpleName
    }
}
