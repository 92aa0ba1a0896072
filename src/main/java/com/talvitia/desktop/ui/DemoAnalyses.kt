package com.talvitia.desktop.ui

import com.talvitia.desktop.dtc.DemoReportResources
import com.talvitia.desktop.dtc.DtcAnalysisDetail
import com.talvitia.desktop.dtc.DtcAnalysisReport
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.dtc.DtcAnalysisRequest
import com.talvitia.desktop.dtc.DtcAnalysisStatus
import com.talvitia.desktop.dtc.DtcAnalysisSummary
import com.talvitia.desktop.dtc.DtcCarInfo
import com.talvitia.desktop.dtc.DtcSampleData
import com.talvitia.desktop.dtc.RunResult
import com.talvitia.desktop.power.Outcome

/**
 * The analyses of demo mode: one finished analysis of the sample car and codes, whose report and
 * PDF come from [DemoReportResources]. Nothing is sent to a server and nothing is charged.
 */
internal object DemoAnalyses : DtcAnalysisRepository {
    const val DEMO_ID = 1

    // Dated when the app started, so the row reads as a fresh analysis.
    private val created = System.currentTimeMillis() / 1000

    private val summary = DtcAnalysisSummary(
        requestId = DEMO_ID,
        dtcCode = DtcSampleData.codes.first().code,
        codeCount = DtcSampleData.codes.size,
        cost = null,
        carLabel = DtcSampleData.sampleVehicle.model,
        engine = DtcSampleData.sampleVehicle.engine,
        status = DtcAnalysisStatus.DONE,
        createdAt = created,
        updatedAt = created,
    )

    override suspend fun submitAnalysis(request: DtcAnalysisRequest): RunResult = RunResult.Ok(DEMO_ID)

    override suspend fun fetchResult(runId: String): DtcCarInfo? = null

    override suspend fun listSummaries(): Outcome<List<DtcAnalysisSummary>> = Outcome.Ok(listOf(summary))

    override suspend fun getDetail(requestId: Int): Outcome<DtcAnalysisDetail> =
        Outcome.Ok(DtcAnalysisDetail(summary, DtcAnalysisReport(DemoReportResources.loadDemoReport(), "", hasPdf = true)))

    override suspend fun getPdf(requestId: Int): Outcome<ByteArray> = Outcome.Ok(DemoReportResources.loadDemoPdf())
}
