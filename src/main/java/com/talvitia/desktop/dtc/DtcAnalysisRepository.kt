/*
 * Declares how DTC analyses are submitted, polled, listed and read in detail or as PDF, plus a
 * factory that wraps one implementation around another. In the wrapper, detail and PDF reads try
 * the cache before the client, and every client answer except fetchResult goes through an auth
 * check.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.power.Outcome

interface DtcAnalysisRepository {
    suspend fun submitAnalysis(request: DtcAnalysisRequest): RunResult
    suspend fun fetchResult(runId: String): DtcCarInfo?
    suspend fun listSummaries(): Outcome<List<DtcAnalysisSummary>>
    suspend fun getDetail(requestId: Int): Outcome<DtcAnalysisDetail>
    suspend fun getPdf(requestId: Int): Outcome<ByteArray>
}

/**
 * The repository the app uses: [client] answers, finished analyses and their PDFs are served from
 * [cache] once fetched, and [onUnauthorized] runs whenever the server refuses the session.
 */
fun DtcAnalysisRepository(
    client: DtcAnalysisRepository,
    cache: DtcAnalysisCache,
    onUnauthorized: suspend () -> Unit,
): DtcAnalysisRepository = object : DtcAnalysisRepository {
    override suspend fun submitAnalysis(request: DtcAnalysisRequest): RunResult =
        client.submitAnalysis(request).also { if (it == RunResult.AuthRequired) onUnauthorized() }

    // Goes straight to the client with no cache and no auth hook, so a null result passes through
    // unchanged.
    override suspend fun fetchResult(runId: String): DtcCarInfo? = client.fetchResult(runId)

    override suspend fun listSummaries(): Outcome<List<DtcAnalysisSummary>> = checked(client.listSummaries())

    // A cache hit returns Ok without calling the client or the auth hook; only Ok results are
    // stored, so failures and SignedOut are retried on the next call.
    override suspend fun getDetail(requestId: Int): Outcome<DtcAnalysisDetail> =
        cache.detail(requestId)?.let { Outcome.Ok(it) }
            ?: checked(client.getDetail(requestId)).also { if (it is Outcome.Ok) cache.putDetail(it.value) }

    // Same flow as getDetail, but the bytes are cached under the requested id rather than one
    // taken from the value.
    override suspend fun getPdf(requestId: Int): Outcome<ByteArray> =
        cache.pdf(requestId)?.let { Outcome.Ok(it) }
            ?: checked(client.getPdf(requestId)).also { if (it is Outcome.Ok) cache.putPdf(requestId, it.value) }

    // Runs onUnauthorized before returning, and returns the outcome unchanged whatever it is.
    private suspend fun <T> checked(outcome: Outcome<T>): Outcome<T> =
        outcome.also { if (it == Outcome.SignedOut) onUnauthorized() }
}
