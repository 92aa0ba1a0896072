package com.talvitia.desktop.dtc

import com.talvitia.desktop.account.AuthError
import com.talvitia.desktop.power.ApiException
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.power.TokenSource
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DTC repository over the proxy API.  Every request draws its token from the
 * [TokenSource]; a 401 leads to one more try with a refreshed session.
 */
class DtcClient(
    private val service: DtcAnalysisApi,
    private val sessionProvider: TokenSource,
    private val logger: (String) -> Unit = {},
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : DtcAnalysisRepository {

    /**
     * What obtaining a session produced.  A signed-out session is a state of
     * its own: the submission path answers it with `AuthRequired`.
     */
    private sealed interface Session {
        data class Value(val value: String) : Session
        data object Out : Session
        data object Unavailable : Session
    }

    private suspend fun obtainSession(refresh: Boolean): Session =
        try {
            Session.Value(if (refresh) sessionProvider.getRefreshToken() else sessionProvider.getAccessToken())
        } catch (error: CancellationException) {
            throw error
        } catch (signedOut: AuthError.SignedOut) {
            Session.Out
        } catch (error: AuthError) {
            Session.Unavailable
        }

    /**
     * One submission.  Only the 401 answered by the proxy leads to a refresh
     * and one more try.
     */
    override suspend fun submitAnalysis(request: DtcAnalysisRequest): RunResult =
        withContext(dispatcher) {
            val first = obtainSession(refresh = false)
            if (first !is Session.Value) return@withContext unavailableResult(first)
            logger("[DTC] submit through v2")
            val (status, result) = service.submitRun(first.value, request)
            // Only a 401 triggers a retry. Any other status is returned as the first result.
            if (status != 401) return@withContext result.also { logger("[DTC] submit: ${it.describe()}") }
            logger("[DTC] submit refused with 401: one more try with a refreshed session")
            val refreshed = obtainSession(refresh = true)
            if (refreshed !is Session.Value) return@withContext unavailableResult(refreshed)
            // The second answer is returned whatever its status, so there is no third try. Unlike
            // withRetry, a second 401 here stays a proxy result rather than becoming AuthRequired.
            service.submitRun(refreshed.value, request).second.also { logger("[DTC] submit: ${it.describe()}") }
        }

    /** The car the VIN decodes to; `null` without a session or when decoding fails. */
    override suspend fun fetchResult(vin: String): DtcCarInfo? =
        withContext(dispatcher) {
            // There is no refresh here, so signed-out and unavailable sessions both give null.
            val token = (obtainSession(refresh = false) as? Session.Value)?.value
                ?: return@withContext null
            try {
                service.decodeVin(token, vin)
            } catch (error: CancellationException) {
                throw error
            } catch (failure: Exception) {
                logger("[DTC] car not decoded: ${failure.javaClass.simpleName}")
                null
            }
        }

    override suspend fun listSummaries(): Outcome<List<DtcAnalysisSummary>> =
        withRetry { token -> service.listAnalyses(token) }

    override suspend fun getDetail(id: Int): Outcome<DtcAnalysisDetail> =
        withRetry { token -> service.getAnalysis(token, id) }

    override suspend fun getPdf(id: Int): Outcome<ByteArray> =
        withRetry { token -> service.downloadPdf(token, id) }

    /**
     * One read, with one recovery: a 401 draws a fresh token and a second
     * try.  A second 401 is reported as signed out.
     */
    private suspend fun <T> withRetry(block: (String) -> T): Outcome<T> =
        withContext(dispatcher) {
            val first = attempt(refresh = false, block)
            // Successes, network errors, session failures and refusals other than 401 pass through
            // unchanged.
            if (first !is Outcome.Refused || first.status != 401) return@withContext first
            attempt(refresh = true, block).let { second ->
                if (second is Outcome.Refused && second.status == 401) Outcome.SignedOut else second
            }
        }

    /**
     * An [ApiException] is the proxy's answer with a status; an [IOException]
     * means it never answered at all.
     */
    private suspend fun <T> attempt(refresh: Boolean, block: (String) -> T): Outcome<T> =
        when (val session = obtainSession(refresh)) {
            is Session.Value -> try {
                // Only ApiException and IOException become outcomes; any other exception from
                // block propagates to the caller.
                Outcome.Ok(block(session.value))
            } catch (error: ApiException) {
                Outcome.Refused(error.status, error.code)
            } catch (error: IOException) {
                Outcome.NetworkError
            }
            Session.Out -> Outcome.SignedOut
            Session.Unavailable -> Outcome.AccountUnavailable
        }

    /**
     * A signed-out session asks for sign-in; an unreadable store is an
     * unavailable account.
     */
    private fun unavailableResult(session: Session): RunResult =
        if (session === Session.Out) RunResult.AuthRequired else RunResult.AccountUnavailable

    private fun RunResult.describe(): String =
        if (this is RunResult.Ok) "filed as analysis $requestId" else javaClass.simpleName
}
