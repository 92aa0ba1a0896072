package com.talvitia.desktop

import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

class SelfTestRunnerTest {
    companion object {
        @BeforeAll @JvmStatic
        fun buildStandIns() {
            val build = ProcessBuilder("sh", "stubs/build.sh").inheritIO()
            build.environment()["TXSD_CLASSPATH"] = System.getProperty("java.class.path")
            assertEquals(0, build.start().waitFor())
        }
    }

    private val root = Path.of(System.getProperty("user.dir"))
    private val work = Files.createTempDirectory(Files.createDirectories(root.resolve("target/self-test")), "run")

    /**
     * Runs `--self-test` from Main's start in a JVM of its own, as a user runs it with the
     * stand-ins: Main ends in exitProcess, and DataPaths takes its root once per JVM.
     */
    private fun selfTest(vararg args: String): Pair<Int, String> {
        val process = ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djna.library.path=" + root.resolve("target/stubs"),
            "-Dtxsd.bridge.java=" + root.resolve("stubs/bridge/java"),
            "-Dtxsd.bridge.jar=" + root.resolve("stubs/bridge/BridgeStandIn.java"),
            "-cp", System.getProperty("java.class.path"),
            "com.talvitia.desktop.MainKt", "--self-test", *args,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    private fun results(folder: Path) =
        Properties().apply { Files.newInputStream(folder.resolve("result.properties")).use(::load) }

    /** An earlier version's data folder, as verifyUpgradeFixture reads it; its one log says [logVersion]. */
    private fun fixture(name: String, logVersion: String): Path {
        val dir = work.resolve(name)
        val vin = "TXSDUPGRADE000001"
        val signature = "4f1c0e7d2b6a95c3e8d7f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6"
        Files.createDirectories(dir.resolve("csv_logs"))
        Files.writeString(dir.resolve("upgrade-fixture.properties"), "version=0.9.0\nvin=$vin\nsignature=$signature\n")
        SettingsStore(dir.resolve("settings.properties"))
            .update { it.copy(preferredAdapterName = "Проверка UTF-8", diagnosticRuns = 20) }
        Files.writeString(dir.resolve("csv_logs/trip_0a1b2c3d.csv"), "# TXSD Desktop;VIN=$vin;CALID=\ntimestamp_s,0C,0D\n0.0,800,0\n0.5,820,4\n")
        val log = "log.0a1b2c3d."
        Files.writeString(
            dir.resolve("csv_logs/.txsd-library.properties"),
            "schema=3\nlogs=0a1b2c3d\n${log}fileName=trip_0a1b2c3d.csv\n${log}recordedAt=1\n${log}vin=$vin\n" +
                "${log}appVersion=$logVersion\n${log}simulation=false\n${log}parameterCount=2\n" +
                "${log}durationSeconds=0.5\n${log}status=COMPLETE\n",
        )
        // The snapshot is named by the VIN's SHA-256 and counts only within 90 days of savedAt.
        val hash = MessageDigest.getInstance("SHA-256").digest(vin.toByteArray()).joinToString("") { "%02x".format(it) }
        Files.createDirectories(dir.resolve("cache/vehicles"))
        Files.writeString(
            dir.resolve("cache/vehicles/$hash.properties"),
            "schema=1\nsavedAt=${System.currentTimeMillis()}\nsignature=$signature\necu.7E8=0C|0D\n" +
                "fields=0C|0D\nselection=0C|0D\nstandard.complete=true\nenhanced.complete=false\n",
        )
        return dir
    }

    @Test
    fun freshRunPassesEveryStepBeforeTheWindowsAccountStore() {
        val out = work.resolve("fresh")
        assertEquals(1, selfTest(out.toString()).first)
        val results = results(out)
        assertEquals(listOf("PASS", "PASS", "PASS", "2"), listOf("jna", "resources", "settings", "installedDrivers").map(results::getProperty))
        // DpapiTokenCipher refuses systems other than Windows, so the run stops at the account store.
        assertEquals("FAIL", results.getProperty("status"))
        assertTrue("DPAPI is Windows-only" in results.getProperty("error"))
        assertFalse(results.containsKey("accountStore"))

        // A wrong argument form prints the usage; an existing folder is refused before anything is written.
        val (code, usage) = selfTest(work.resolve("other").toString(), "--upgrade")
        assertTrue(code != 0 && "Usage:" in usage && !Files.exists(work.resolve("other")))
        val before = Files.list(out).use { it.toList() }
        val (again, refused) = selfTest(out.toString())
        assertTrue(again != 0 && "already exists" in refused)
        assertEquals(before, Files.list(out).use { it.toList() })
    }

    @Test
    fun upgradeFixturePassesAndAChangedOrUnsafeOneFails() {
        val out = work.resolve("upgrade")
        selfTest(out.toString(), "--upgrade-data", fixture("fixture", "0.9.0").toString())
        val results = results(out)
        assertEquals(
            listOf("PASS", "PASS", "1", "PASS", "0.9.0", "PASS"),
            listOf("upgrade.settings", "upgrade.csv", "upgrade.csv.count", "upgrade.vin", "upgrade.originalVersion", "settings")
                .map(results::getProperty),
        )

        val changed = work.resolve("changed")
        selfTest(changed.toString(), "--upgrade-data", fixture("newer", BuildInfo.appVersion).toString())
        assertEquals("java.lang.IllegalStateException: Historical recording versions were changed", results(changed).getProperty("error"))

        val linked = fixture("linked", "0.9.0")
        Files.createSymbolicLink(linked.resolve("csv_logs/link.csv"), linked.resolve("csv_logs/trip_0a1b2c3d.csv"))
        selfTest(work.resolve("link").toString(), "--upgrade-data", linked.toString())
        assertTrue("symbolic links" in results(work.resolve("link")).getProperty("error"))

        val unmarked = fixture("unmarked", "0.9.0")
        Files.delete(unmarked.resolve("upgrade-fixture.properties"))
        selfTest(work.resolve("unmarked-out").toString(), "--upgrade-data", unmarked.toString())
        assertTrue("upgrade-fixture.properties" in results(work.resolve("unmarked-out")).getProperty("error"))
    }
}
