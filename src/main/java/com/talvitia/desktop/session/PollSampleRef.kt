package com.talvitia.desktop.session

/**
 * Sample callback; hands each value map and key set to recordLiveSample.
 */
internal class PollSampleRef(private val controller: DiagnosticController) :
    (Map<String, Double>, Set<String>) -> Unit {
    override fun invoke(p1: Map<String, Double>, p2: Set<String>) { controller.recordLiveSample(p1, p2) }
}
