/*
 * Defines the app's line icons, each a single path that builder() turns into a 24dp ImageVector.
 * Each property is built once, on first access to the object, and then shared. There is no fill
 * and the stroke is 1.8 wide with round caps, so each moveTo starts a separate line, open subpaths
 * stay open, and a stroke 0.1 long shows as a dot about 1.9 across.
 */
package com.talvitia.desktop.ui

object AppIcons {
    // Account icon: user silhouette.
    val accountIcon = builder("Account") {
        // Head: a circle of radius 4 around (12, 7), made of four cubic curves whose control
        // points sit 2.2 (about 0.55 × radius) from each end.
        moveTo(16f, 7f)
        curveTo(16f, 9.2f, 14.2f, 11f, 12f, 11f)
        curveTo(9.8f, 11f, 8f, 9.2f, 8f, 7f)
        curveTo(8f, 4.8f, 9.8f, 3f, 12f, 3f)
        curveTo(14.2f, 3f, 16f, 4.8f, 16f, 7f)
        close()
        // Body shoulders
        moveTo(4f, 21f)
        lineTo(4f, 19f)
        curveTo(4f, 15.7f, 7.6f, 14f, 12f, 14f)
        curveTo(16.4f, 14f, 20f, 15.7f, 20f, 19f)
        // The shoulders stay open, so nothing is drawn along the bottom from (4, 21) to (20, 21).
        lineTo(20f, 21f)
    }

    // Tokens icon: circle with a T inside.
    val tokensIcon = builder("Tokens") {
        // Circle of radius 9 around (12, 12), control offsets 5; the segments after it draw the
        // T's bar at y = 8 and its stem down to y = 16.
        moveTo(21f, 12f)
        curveTo(21f, 17f, 17f, 21f, 12f, 21f)
        curveTo(7f, 21f, 3f, 17f, 3f, 12f)
        curveTo(3f, 7f, 7f, 3f, 12f, 3f)
        curveTo(17f, 3f, 21f, 7f, 21f, 12f)
        close()
        moveTo(8f, 8f)
        lineTo(16f, 8f)
        moveTo(12f, 8f)
        lineTo(12f, 16f)
    }

    // Log folder icon: folder with text lines.
    val logFolderIcon = builder("LogFolder") {
        moveTo(3f, 6f)
        lineTo(3f, 18f)
        curveTo(3f, 19.1f, 3.9f, 20f, 5f, 20f)
        lineTo(19f, 20f)
        curveTo(20.1f, 20f, 21f, 19.1f, 21f, 18f)
        lineTo(21f, 8f)
        curveTo(21f, 6.9f, 20.1f, 6f, 19f, 6f)
        lineTo(11f, 6f)
        lineTo(9f, 4f)
        lineTo(5f, 4f)
        curveTo(3.9f, 4f, 3f, 4.9f, 3f, 6f)
        close()
        // Text lines
        moveTo(8f, 11f)
        lineTo(16f, 11f)
        moveTo(8f, 15f)
        lineTo(13f, 15f)
    }

    // More actions icon: three horizontal dots (drawn as short strokes).
    val moreActionsIcon = builder("MoreActions") {
        moveTo(5f, 12f)
        // Round caps turn each 0.1-long stroke into a dot, centred at x = 5, 12 and 19.
        lineTo(5.1f, 12f)
        moveTo(12f, 12f)
        lineTo(12.1f, 12f)
        moveTo(19f, 12f)
        lineTo(19.1f, 12f)
    }

    // Connection icon: plug.
    val connectionIcon = builder("Connection") {
        // Prongs
        moveTo(8f, 3f)
        lineTo(8f, 8f)
        moveTo(16f, 3f)
        lineTo(16f, 8f)
        // Plug body with cable
        moveTo(6f, 8f)
        lineTo(18f, 8f)
        lineTo(18f, 11f)
        curveTo(18f, 14f, 16f, 16f, 13f, 17f)
        lineTo(13f, 21f)
        lineTo(11f, 21f)
        lineTo(11f, 17f)
        curveTo(8f, 16f, 6f, 14f, 6f, 11f)
        // Closing draws the left edge from (6, 11) back up to (6, 8); the cable is the strip from
        // x = 11 to 13 down to y = 21.
        close()
    }

    // Engine fault icon: engine block with exclamation mark.
    val engineFaultIcon = builder("EngineFault") {
        // Engine body
        moveTo(3f, 9f)
        lineTo(6f, 9f)
        lineTo(6f, 6f)
        lineTo(13f, 6f)
        lineTo(16f, 9f)
        lineTo(18f, 9f)
        lineTo(18f, 11f)
        lineTo(21f, 9f)
        lineTo(21f, 18f)
        lineTo(18f, 16f)
        lineTo(18f, 18f)
        lineTo(7f, 18f)
        lineTo(4f, 15f)
        lineTo(3f, 15f)
        close()
        // Top cap
        moveTo(8f, 3f)
        lineTo(12f, 3f)
        moveTo(10f, 3f)
        lineTo(10f, 6f)
        // Exclamation mark
        moveTo(11f, 10f)
        lineTo(11f, 13f)
        moveTo(11f, 15.5f)
        // The 0.1 stroke below the bar becomes the exclamation dot.
        lineTo(11f, 15.6f)
    }

    // Live signal icon: heartbeat-like waveform.
    val liveSignalIcon = builder("LiveSignal") {
        moveTo(3f, 4f)
        lineTo(3f, 20f)
        lineTo(21f, 20f)
        moveTo(5f, 13f)
        lineTo(8f, 13f)
        lineTo(10f, 7f)
        lineTo(13f, 17f)
        lineTo(16f, 10f)
        lineTo(18f, 13f)
        lineTo(21f, 13f)
    }

    // Power gauge icon: semicircular gauge with needle.
    val powerGaugeIcon = builder("PowerGauge") {
        moveTo(4.5f, 19f)
        curveTo(2.9f, 17.3f, 2f, 15.1f, 2f, 12.5f)
        curveTo(2f, 7f, 6.5f, 2.5f, 12f, 2.5f)
        curveTo(17.5f, 2.5f, 22f, 7f, 22f, 12.5f)
        curveTo(22f, 15.1f, 21.1f, 17.3f, 19.5f, 19f)
        // The outline arcs from (4.5, 19) over the top to (19.5, 19) and returns along the
        // straight base.
        lineTo(4.5f, 19f)
        close()
        moveTo(6f, 10f)
        lineTo(7.4f, 10.7f)
        moveTo(12f, 6f)
        lineTo(12f, 7.5f)
        moveTo(18f, 10f)
        lineTo(16.6f, 10.7f)
        moveTo(10.6f, 14.4f)
        // Hub: a circle of radius 1.4 around (12, 14.4); the needle then runs from its edge to
        // (16, 9).
        curveTo(10.6f, 13.6f, 11.2f, 13f, 12f, 13f)
        curveTo(12.8f, 13f, 13.4f, 13.6f, 13.4f, 14.4f)
        curveTo(13.4f, 15.2f, 12.8f, 15.8f, 12f, 15.8f)
        curveTo(11.2f, 15.8f, 10.6f, 15.2f, 10.6f, 14.4f)
        close()
        moveTo(13f, 13.4f)
        lineTo(16f, 9f)
    }

    // Settings icon: sliders.
    val settingsSlidersIcon = builder("SettingsSliders") {
        // Slider tracks and knobs
        moveTo(3f, 7f)
        // Each track breaks where its knob sits (x 7 to 11 here), since the unfilled knob would
        // otherwise show the track through it.
        lineTo(7f, 7f)
        moveTo(11f, 7f)
        lineTo(21f, 7f)
        // Knob position near left
        moveTo(7f, 4f)
        lineTo(11f, 4f)
        lineTo(11f, 10f)
        lineTo(7f, 10f)
        close()
        // Second slider
        moveTo(3f, 17f)
        lineTo(13f, 17f)
        moveTo(17f, 17f)
        lineTo(21f, 17f)
        // Knob position near right
        moveTo(13f, 14f)
        lineTo(17f, 14f)
        lineTo(17f, 20f)
        lineTo(13f, 20f)
        close()
    }

    // Arrow-up icon.
    val arrowUpIcon = builder("ArrowUp") {
        moveTo(12f, 19f)
        lineTo(12f, 5f)
        moveTo(6f, 11f)
        lineTo(12f, 5f)
        lineTo(18f, 11f)
    }

    // Paid feature icon: five-pointed star, drawn as one closed outline through its ten corners.
    val paidFeatureIcon = builder("PaidFeature") {
        // Starts at the top tip (12, 3) and alternates outer tips with inner corners.
        moveTo(12f, 3f)
        lineTo(14.6f, 8.6f)
        lineTo(20.6f, 9.2f)
        lineTo(16.1f, 13.3f)
        lineTo(17.3f, 19.3f)
        lineTo(12f, 16.3f)
        lineTo(6.7f, 19.3f)
        lineTo(7.9f, 13.3f)
        lineTo(3.4f, 9.2f)
        lineTo(9.4f, 8.6f)
        close()
    }
}
