package com.talvitia.desktop.session

/**
 * Sample callback given to LiveDataPoller; forwards both arguments to recordLiveSample.
 */
internal class LiveSampleRef(private val controller: DiagnosticController) :
    (Map<String, Double>, Set<String>) -> Unit {
    override fun invoke(p1: Map<String, Double>, p2: Set<String>) { controller.recordLiveSample(p1, p2) }
}
