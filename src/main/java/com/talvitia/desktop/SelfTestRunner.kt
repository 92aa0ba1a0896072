/*
 * Runs an offline end-to-end check of an installed build and writes the outcome into a new output
 * folder. runSelfTest checks its arguments and points the data directory into that folder. It can
 * copy and then verify an upgrade fixture. It then exercises, in a fixed order, bundled resources,
 * settings, the account store, a simulated diagnostic session, CSV recording, the PDF report, the
 * bundled bridge and log encryption. Each step that passes adds a key to one Properties object.
 * Any Throwable marks the run FAIL, and the finally block writes result.properties on both paths.
 */
package com.talvitia.desktop

import com.talvitia.desktop.account.AuthSession
import com.talvitia.desktop.account.BackendConfig
import com.talvitia.desktop.account.FileSecureStore
import com.talvitia.desktop.bridge.BridgeManager
import com.talvitia.desktop.diagnostics.VehicleCapabilityStore
import com.talvitia.desktop.j2534.DeviceRegistry
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.readLogFile
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.storage.BridgePaths
import com.talvitia.desktop.storage.DataPaths
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Base64
import java.util.Properties
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

object SelfTestRunner {
    fun runSelfTest(args: List<String>): Int {
        // Accepts exactly one argument, the output folder, or three with "--upgrade-data" second.
        // For example ["out"] and ["out", "--upgrade-data", "fx"] pass, while ["out", "fx"] throws
        // before anything is created.
        if (!(args.size == 1 || (args.size == 3 && args[1] == "--upgrade-data"))) {
            throw IllegalArgumentException(
                "Usage: TXSD Desktop.exe --self-test <new-output-folder> [--upgrade-data <fixture-folder>]"
            )
        }
        val outputDir = Path.of(args.first()).toAbsolutePath().normalize()
        // An existing folder is rejected, so each run starts from an empty tree with no earlier
        // results or data.
        if (Files.exists(outputDir)) {
            throw IllegalArgumentException("Self-test output already exists: $outputDir")
        }
        Files.createDirectories(outputDir)
        // Keep all self-test data inside the new output folder.
        System.setProperty("txsd.data.dir", outputDir.resolve("данные пользователя").toString())
        val results = Properties()
        // Holds the controller only while the finally block may still need to shut it down. It is
        // cleared after the normal shutdown so that shutdown does not run a second time.
        var diagnostics: DiagnosticController? = null
        var exitCode = 0
        try {
            if (args.size == 3) {
                // The fixture is copied before prepareDataFolders, so the folders are prepared on
                // top of the copied legacy data.
                copyUpgradeFixture(Path.of(args[2]), DataPaths.rootDir)
            }
            DataPaths.prepareDataFolders()
            check(BuildInfo.appName.isNotBlank() && BuildInfo.appVersion.isNotBlank())
            results["version"] = BuildInfo.appVersion
            results["java.home"] = System.getProperty("java.home")
            results["java.arch"] = System.getProperty("os.arch")
            check(System.getProperty("sun.arch.data.model") == "64")
            // If PassThruMsg's computed native size differs from the expected value, the run fails
            // here, before any device call.
            check(PassThruMsg().size() == 4152) { "JNA structure layout changed" }
            results["jna"] = "PASS"
            // Records the number of installed drivers; zero drivers is a valid result, not a
            // failure.
            results["installedDrivers"] = DeviceRegistry.listDevices().size.toString()
            for (path in listOf("/app-icon-64.png", "/log-chart-background.png", "/report-logo.png")) {
                // ImageIO.read returns null for data it cannot decode, so a missing or unreadable
                // image fails through checkNotNull.
                checkNotNull(javaClass.getResourceAsStream(path)).use { input ->
                    checkNotNull(ImageIO.read(input))
                }
            }
            // Only one byte is read, so an empty table fails but its contents are not parsed.
            checkNotNull(javaClass.getResourceAsStream("/standard-pid-fields.tsv")).use { input ->
                check(input.read() >= 0)
            }
            checkNotNull(javaClass.getResourceAsStream("/obd2-dtc-en.tsv")).use { input ->
                check(input.read() >= 0)
            }
            results["resources"] = "PASS"
            // Runs before the settings step below writes the same values. Otherwise the upgrade
            // check could pass on freshly written data instead of restored data.
            if (args.size == 3) verifyUpgradeFixture(results)

            val settings = SettingsStore()
            check(settings.update { it.copy(preferredAdapterName = "Проверка UTF-8", diagnosticRuns = 20) })
            // A second SettingsStore instance must read back the non-ASCII name, which proves the
            // value made a round trip through storage and not just memory.
            check(SettingsStore().settings.value.preferredAdapterName == "Проверка UTF-8")
            results["settings"] = "PASS"

            val account = FileSecureStore(DataPaths.accountDir)
            // Write, read, delete, then read again; the final read must return null, proving that
            // delete removed the entry.
            account.write("selftest", "проверка DPAPI")
            check(account.read("selftest") == "проверка DPAPI")
            account.delete("selftest")
            check(account.read("selftest") == null)
            results["accountStore"] = "PASS"
            val expires = Instant.ofEpochSecond(1)
            val saved = AuthSession(
                "selftest-access",
                "selftest-refresh",
                expires,
                "selftest",
                null,
                "email",
            )
            // The session is serialised and parsed back, and only the refresh token is compared as
            // proof that the JSON format still matches.
            check(AuthSession.parse(saved.toJson())?.refreshToken == "selftest-refresh") {
                "Account JSON changed"
            }
            results["accountJson"] = "PASS"
            // A missing backend configuration is recorded but does not fail the run.
            results["accountBackend"] = if (BackendConfig.load()?.authUrl == null) "missing" else "configured"

            val diagnosticController = DiagnosticController(settingsStore = settings)
            diagnostics = diagnosticController
            diagnosticController.startSimulation()
            // Each waitUntil gives its condition up to 30 seconds before failing with the quoted
            // name.
            waitUntil("simulation connected") { diagnosticController.connectionState.value == ConnectionState.Connected }
            check(!diagnosticController.lastMessage.value.isNullOrBlank())
            waitUntil("simulation live values") { diagnosticController.sensorReadings.value.isNotEmpty() }
            // Waits until the freeze-frame reading flag is false.
            waitUntil("DTC freeze frame") { !diagnosticController.freezeData.value.reading }
            diagnosticController.startRecordingAsync()
            waitUntil("CSV recording") { diagnosticController.running.value }
            // Recording continues for about 1.2 seconds so the CSV gathers enough rows for the
            // size checks below.
            Thread.sleep(1200)
            diagnosticController.stopRecording()
            val csv = Path.of(checkNotNull(diagnosticController.csvPath.value))
            // The file must exceed 150 bytes and 3 lines; a header-only file fails.
            check(Files.size(csv) > 150L && Files.readAllLines(csv).size > 3)
            results["csv"] = csv.toString()
            val report = checkNotNull(diagnosticController.buildReport())
            check(report.buildReportText().lineSequence().first().contains(BuildInfo.appVersion))
            val pdf = diagnosticController.saveReport(report)
            // The saved PDF is reopened with PDFBox. The check covers its page count, the creator
            // metadata and the extracted text, so the version must appear in both metadata and
            // body.
            Loader.loadPDF(pdf.toFile()).use { document ->
                check(document.numberOfPages >= 1)
                val creator = document.documentInformation.creator
                check(creator.contains("${BuildInfo.appName} ${BuildInfo.appVersion}"))
                check(PDFTextStripper().getText(document).contains(BuildInfo.appVersion))
            }
            results["pdf"] = pdf.toString()
            results["report.version"] = "PASS"

            // The bundled x86 bridge must be present and report at least one test-stub adapter.
            check(Files.isRegularFile(BridgePaths.bridgeJavaPath))
            check(Files.isRegularFile(BridgePaths.bridgeJarPath))
            // start must return a positive count. The diagnostic log path is passed as the session
            // label, and bridge output is fed into the same log.
            check(
                BridgeManager.start(
                    "distribution-self-test",
                    dll = false,
                    onLine = diagnosticController::log,
                    sessionLabel = diagnosticController.logPath.value
                ) > 0
            )
            results["bridge.x86"] = "PASS"

            // Shutdown comes before the log file is read, so the checks below see the file as left
            // after shutdown.
            diagnosticController.shutdown()
            val diagnosticLog = Path.of(checkNotNull(diagnosticController.logPath.value))
            val messages = Files.readAllLines(diagnosticLog)
            check(messages.isNotEmpty())
            // Every stored log line must be an encrypted Base64 record.
            check(messages.all { Base64.getDecoder().decode(it).size >= 28 })
            // The in-memory message list must follow the same rule. Non-Base64 text makes decode
            // throw, which also fails the run.
            check(diagnosticController.messages.value.all { Base64.getDecoder().decode(it).size >= 28 })
            results["logs.encrypted"] = "PASS"
            if (args.size == 1) {
                // Only without a fixture must the logs folder hold exactly one file, because
                // fixture data may bring extra log files.
                check(Files.list(DataPaths.logsDir).use { it.count() } == 1L)
            }
            results["logs.unified"] = "PASS"
            results["diagnostic.log"] = diagnosticLog.toString()
            diagnostics = null

            LogLibrary(DataPaths.csvLogsDir).use { library ->
                library.refresh()
                val logs = library.state.value.logs
                // The library must list the simulated recording just made, tagged with the current
                // version.
                check(logs.any { it.simulation && !it.missing })
                check(logs.any { it.appVersion == BuildInfo.appVersion && !it.missing })
            }
            results["recording.version"] = "PASS"
            results["simulation"] = "PASS"
            results["status"] = "PASS"
        } catch (exception: Throwable) {
            results["status"] = "FAIL"
            results["error"] = exception.toString()
            PrintWriter(Files.newBufferedWriter(outputDir.resolve("error.txt"))).use {
                exception.printStackTrace(it)
            }
            exitCode = 1
        } finally {
            // Non-null only if a failure happened between creating the controller and its normal
            // shutdown.
            diagnostics?.shutdown()
            Files.newOutputStream(outputDir.resolve("result.properties")).use {
                results.store(it, "TXSD offline distribution self-test")
            }
        }
        return exitCode
    }

    /**
     * Copies the fixture tree into the data root and rejects anything that could land outside it.
     */
    private fun copyUpgradeFixture(fixtureDir: Path, outputDir: Path) {
        val fixture = fixtureDir.toAbsolutePath().normalize()
        if (!Files.isDirectory(fixture, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw IllegalArgumentException("Upgrade fixture is missing")
        }
        // The fixture and the data folder must not contain one another.
        if (fixture.startsWith(outputDir) || outputDir.startsWith(fixture)) {
            throw IllegalArgumentException("Upgrade fixture and diagnostics must be separate")
        }
        Files.walk(fixture).use { entries ->
            for (entry in entries) {
                // Files.walk does not follow links by default, and each link entry is rejected
                // here instead of being copied.
                if (Files.isSymbolicLink(entry)) {
                    throw IllegalArgumentException("Upgrade fixture cannot contain symbolic links")
                }
                // The normalised target must stay under outputDir. Files.copy without
                // REPLACE_EXISTING throws if a file already exists there.
                val target = outputDir.resolve(fixture.relativize(entry)).normalize()
                require(target.startsWith(outputDir))
                if (Files.isDirectory(entry, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target)
                } else {
                    // Entries that are neither plain directories nor regular files are rejected.
                    require(Files.isRegularFile(entry, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                    Files.createDirectories(target.parent)
                    Files.copy(entry, target)
                }
            }
        }
    }

    /**
     * Checks that data copied from an older install is still readable after the current build
     * prepares its folders. Expected values come from upgrade-fixture.properties in the data root.
     */
    private fun verifyUpgradeFixture(results: Properties) {
        val marker = Properties()
        Files.newInputStream(DataPaths.rootDir.resolve("upgrade-fixture.properties")).use(marker::load)
        val originalVersion = checkNotNull(marker.getProperty("version"))
        val settings = SettingsStore().settings.value
        // These values must come from the fixture, because this runs before the main flow writes
        // the same settings.
        check(settings.preferredAdapterName == "Проверка UTF-8" && settings.diagnosticRuns == 20)
        results["upgrade.settings"] = "PASS"

        LogLibrary(DataPaths.csvLogsDir).use { library ->
            library.refresh()
            val logs = library.state.value.logs
            check(logs.isNotEmpty() && logs.none { it.missing })
            // Old recordings must keep their original version tag; each one must also parse into
            // at least one row.
            check(logs.all { it.appVersion == originalVersion }) { "Historical recording versions were changed" }
            logs.forEach { file ->
                check(runBlocking { readLogFile(DataPaths.csvLogsDir.resolve(file.relativePath)) }.rows.isNotEmpty()) {
                    "Old CSV could not be read"
                }
            }
            results["upgrade.csv.count"] = logs.size.toString()
        }
        results["upgrade.csv"] = "PASS"

        val capabilityStore = VehicleCapabilityStore(DataPaths.cacheDir.resolve("vehicles"))
        val vin = checkNotNull(marker.getProperty("vin"))
        val signature = checkNotNull(marker.getProperty("signature"))
        val snapshot = checkNotNull(capabilityStore.loadSnapshot(vin, signature)) {
            "Legacy VIN profile was not restored"
        }
        // The restored profile must carry PIDs "0C" and "0D" both in its snapshot and in the
        // separately stored selection for the same VIN.
        check(
            snapshot.selection == setOf("0C", "0D") &&
                capabilityStore.loadSelection(vin) == snapshot.selection
        )
        check(
            snapshot.fields == setOf("0C", "0D") &&
                snapshot.searchHistory == null
        )
        results["upgrade.vin"] = "PASS"
        results["upgrade.originalVersion"] = originalVersion
        results["upgrade.compatibility"] = "PASS"
    }

    /**
     * Polls the condition every 50 ms against a 30 second deadline from System.nanoTime. A
     * condition that is already true returns at once without sleeping.
     */
    private fun waitUntil(name: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            if (System.nanoTime() >= deadline) error("Timed out: $name")
            Thread.sleep(50)
        }
    }
}
