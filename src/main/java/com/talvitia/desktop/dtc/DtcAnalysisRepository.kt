package com.talvitia.desktop.dtc

import com.talvitia.desktop.power.Outcome

interface DtcAnalysisRepository {
    suspend fun submitAnalysis(request: DtcAnalysisRequest): RunResult
    /**
     * Returns a nullable value instead of an Outcome, unlike the calls below.
     */
    suspend fun fetchResult(runId: String): DtcCarInfo?
    suspend fun listSummaries(): Outcome<List<DtcAnalysisSummary>>
    suspend fun getDetail(requestId: Int): Outcome<DtcAnalysisDetail>
    suspend fun getPdf(requestId: Int): Outcome<ByteArray>
}
