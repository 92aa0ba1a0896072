/*
 * Holds the fixed list of purchasable features, which has one entry: a custom graph background in
 * the logs and graphs section, costing 10 tokens for 1 year.
 */
package com.talvitia.desktop.settings

/**
 * Catalog of purchasable desktop capabilities.
 */
object PaidFeatureCatalog {
    val features = listOf(
        PaidFeature(
            "custom_graph_background", "Свой фон графика", "Custom graph background",
            "Ваша картинка на фоне полотна графика. Меняйте изображения в течение срока доступа.",
            "Your picture as the graph canvas background. Change images while access lasts.",
            FeatureSection.LOGS_AND_GRAPHS, tokens = 10, years = 1,
        ),
    )
}
