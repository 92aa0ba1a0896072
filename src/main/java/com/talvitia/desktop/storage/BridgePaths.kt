/*
 * Computes where the bridge Java runtime and bridge jar live by handing the raw system property
 * values to one resolver. The resolver tries an explicit path property first, then the packaged
 * resources directory, then a path under the working directory. The getters re-read the properties
 * on every access, so nothing is cached.
 */
package com.talvitia.desktop.storage

import java.nio.file.Path

/** Resolves bridge paths: explicit system property, then the packaged resources folder, then the working directory. */
object BridgePaths {
    val bridgeJavaPath: Path get() = resolveBridgePath(
        propertyName = "txsd.bridge.java",
        resourceRel = "bridge/runtime-x86/bin/java.exe",
        devRel = "runtime/jdk-17-x86/bin/java.exe",
    )

    val bridgeJarPath: Path get() = resolveBridgePath(
        propertyName = "txsd.bridge.jar",
        resourceRel = "bridge/txsd-bridge.jar",
        devRel = "build/libs/txsd-bridge.jar",
    )

    fun resolveBridgePath(propertyName: String, resourceRel: String, devRel: String): Path =
        resolveBridgePathFrom(
            override = System.getProperty(propertyName),
            resourcesDir = System.getProperty("compose.application.resources.dir"),
            baseDir = Path.of(System.getProperty("user.dir")),
            resourceRel = resourceRel,
            devRel = devRel,
        )

    /**
     * Takes the raw values as parameters, so the precedence can be tested without setting system
     * properties. A null or blank value falls through to the next source, and every branch returns
     * an absolute, normalized path.
     */
    fun resolveBridgePathFrom(
        override: String?,
        resourcesDir: String?,
        baseDir: Path,
        resourceRel: String,
        devRel: String,
    ): Path = if (!override.isNullOrBlank()) {
        Path.of(override).toAbsolutePath().normalize()
    } else if (!resourcesDir.isNullOrBlank()) {
        Path.of(resourcesDir).resolve(resourceRel).toAbsolutePath().normalize()
    } else {
        baseDir.resolve(devRel).toAbsolutePath().normalize()
    }
}
