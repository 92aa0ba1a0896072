/*
 * Keeps the saved cars, the active car id and one record per run in an immutable PowerStoreState
 * held in a StateFlow, and mirrors every change to a JSON file. The state is read from the file
 * once, when the store is built. Each synchronized mutator passes the current state through a pure
 * companion helper. update then writes the file before it publishes the new value, and skips both
 * when nothing changed. Saving writes a temp file in the same directory and moves it over the
 * target.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.account.JsonUtils
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Local power store: the saved cars and run records, persisted as JSON in [file]. */
public class PowerStore(private val file: Path) {

    /**
     * load runs during construction: a missing or unreadable file, or text that parseObject
     * rejects, gives an empty state instead of failing.
     */
    private val mutableState = MutableStateFlow(load())
    public val state: StateFlow<PowerStoreState> = mutableState.asStateFlow()

    /** Add or replace [car] (by id) and make it active; survives relaunches. */
    @Synchronized
    public fun saveCar(car: PowerCar) {
        update { withCar(car, it) }
    }

    /** The run record for [runId], creating and persisting a fresh one the first time it's seen. */
    @Synchronized
    public fun runFor(runId: String): PowerRunRecord {
        // A known run id returns its record without touching the file; only an unseen id creates
        // and persists a record.
        mutableState.value.runs[runId]?.let { return it }
        val created = PowerRunRecord(runId, PowerRunId())
        update { withRun(runId, created, it) }
        return created
    }

    @Synchronized
    public fun setRows(runId: String, rows: Int) {
        update { withRows(runId, rows, it) }
    }

    /** Replaces the run's id with its next retry id, persists it and returns it. */
    @Synchronized
    public fun resetRun(runId: String): PowerRunId {
        // runFor comes first so that a run never seen before exists before withRunInfo calls
        // getValue on it; the nested synchronized call works because JVM monitors are reentrant.
        val next = runFor(runId).runId.nextRetry()
        update { withRunInfo(runId, next, it) }
        return next
    }

    @Synchronized
    public fun setRequest(runId: String, requestId: Int, carLabel: String) {
        update { withRequest(runId, requestId, carLabel, it) }
    }

    /**
     * Reads the current snapshot without locking; records with no request id are skipped and
     * repeated ids collapse into one entry.
     */
    public fun requestIds(): Set<Int> = mutableState.value.runs.values.mapNotNull { it.requestId }.toSet()

    private inline fun update(transform: (PowerStoreState) -> PowerStoreState) {
        val next = transform(mutableState.value)
        // States are compared by data class equality, so setRows with the rows already stored
        // writes nothing and emits nothing.
        if (next == mutableState.value) return
        // The file is saved before the flow is updated, so if save throws, the state and its
        // observers keep the old value.
        save(next)
        mutableState.value = next
    }

    private fun load(): PowerStoreState {
        if (!Files.isRegularFile(file)) return PowerStoreState()
        val text = runCatching { Files.readString(file) }.getOrDefault("")
        val root = JsonUtils.parseObject(text) ?: return PowerStoreState()
        // Entries that are not objects, or that carcarFromJson rejects for lacking an id, are
        // dropped, and the other cars still load.
        val cars = (root["cars"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::carFromJson) }
            .orEmpty()
        val runs = JsonUtils.getObject(root, "runs").orEmpty().mapNotNull { (key, value) ->
            val obj = value as? JsonObject ?: return@mapNotNull null
            // A run whose run_id is missing or that PowerRunId.parse rejects is dropped rather
            // than given a new id.
            val runId = PowerRunId.parse(JsonUtils.getString(obj, "run_id") ?: return@mapNotNull null)
                ?: return@mapNotNull null
            // The map key becomes logId, so save and load keep the same key.
            key to PowerRunRecord(
                logId = key,
                runId = runId,
                requestId = JsonUtils.getLong(obj, "request_id")?.toInt(),
                carLabel = JsonUtils.getString(obj, "car_label").orEmpty(),
                rows = JsonUtils.getLong(obj, "rows")?.toInt() ?: 0,
            )
        }.toMap()
        // A missing active_car loads as null, and activeCar then falls back to the first saved
        // car.
        return PowerStoreState(cars, JsonUtils.getString(root, "active_car"), runs)
    }

    private fun carFromJson(obj: JsonObject): PowerCar? {
        val id = JsonUtils.getString(obj, "id") ?: return null
        return PowerCar(
            id = id,
            make = JsonUtils.getString(obj, "make").orEmpty(),
            model = JsonUtils.getString(obj, "model").orEmpty(),
            year = JsonUtils.getString(obj, "year").orEmpty(),
            engine = JsonUtils.getString(obj, "engine").orEmpty(),
            stage = JsonUtils.getString(obj, "stage")?.let { name -> TuningStage.entries.firstOrNull { it.name == name } },
            transmission = JsonUtils.getString(obj, "transmission")?.let { name ->
                Transmission.entries.firstOrNull { it.name == name }
            },
            drivetrain = JsonUtils.getString(obj, "drivetrain")?.let { name ->
                DriveType.entries.firstOrNull { it.name == name }
            },
            tires = JsonUtils.getString(obj, "tires").orEmpty(),
            weight = JsonUtils.getString(obj, "weight").orEmpty(),
            vin = PowerCar.normalize(JsonUtils.getString(obj, "vin")),
        )
    }

    private fun save(next: PowerStoreState) {
        val root = buildJsonObject {
            // Null and empty values are left out, and load reads them back through its null and
            // orEmpty defaults; rows is always written.
            next.activeCarId?.let { put("active_car", it) }
            putJsonArray("cars") { next.cars.forEach { add(carToJson(it)) } }
            putJsonObject("runs") {
                next.runs.forEach { (key, record) ->
                    putJsonObject(key) {
                        put("run_id", record.runId.toKey())
                        record.requestId?.let { put("request_id", it) }
                        if (record.carLabel.isNotEmpty()) put("car_label", record.carLabel)
                        put("rows", record.rows)
                    }
                }
            }
        }
        Files.createDirectories(file.parent)
        // The temp file is created next to the target so that the move stays on one file system.
        val temp = Files.createTempFile(file.parent, ".power-", ".tmp")
        try {
            Files.writeString(temp, root.toString())
            try {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // When the file system can't move atomically, this still replaces the target,
                // though not in one step.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failed write or move it removes the leftover temp file.
            Files.deleteIfExists(temp)
        }
    }

    private fun carToJson(car: PowerCar): JsonObject = buildJsonObject {
        put("id", car.id)
        put("make", car.make)
        put("model", car.model)
        put("year", car.year)
        put("engine", car.engine)
        // Enums are stored by name, the same form carFromJson matches when loading.
        car.stage?.let { put("stage", it.name) }
        car.transmission?.let { put("transmission", it.name) }
        car.drivetrain?.let { put("drivetrain", it.name) }
        put("tires", car.tires)
        put("weight", car.weight)
        // A blank VIN is not written, so it loads back through normalize with null.
        if (car.vin.isNotBlank()) put("vin", car.vin)
    }

    public companion object {
        @JvmField
        public val LIMIT: Int = 8

        private fun withCar(car: PowerCar, state: PowerStoreState): PowerStoreState {
            val exists = state.cars.any { it.id == car.id }
            // A replaced car keeps its list position, while a new id is appended: saving B into
            // [A, B, C] keeps three cars, and saving D gives [A, B, C, D].
            val cars = if (exists) state.cars.map { if (it.id == car.id) car else it } else state.cars + car
            // The saved car becomes active in both cases.
            return state.copy(cars = cars, activeCarId = car.id)
        }

        private fun withRun(runId: String, record: PowerRunRecord, state: PowerStoreState): PowerStoreState =
            state.copy(runs = state.runs + (runId to record))

        private fun withRows(runId: String, rows: Int, state: PowerStoreState): PowerStoreState {
            // Rows for an unseen run create a record with a fresh PowerRunId, just as runFor
            // would.
            val record = state.runs[runId] ?: PowerRunRecord(runId, PowerRunId())
            return state.copy(runs = state.runs + (runId to record.copy(rows = rows)))
        }

        private fun withRunInfo(runId: String, next: PowerRunId, state: PowerStoreState): PowerStoreState =
            state.copy(runs = state.runs + (runId to state.runs.getValue(runId).copy(runId = next)))

        private fun withRequest(
            runId: String,
            requestId: Int,
            carLabel: String,
            state: PowerStoreState,
        ): PowerStoreState {
            // As with withRows, an unseen run gets a fresh record, here storing the request id and
            // car label.
            val record = state.runs[runId] ?: PowerRunRecord(runId, PowerRunId())
            return state.copy(
                runs = state.runs + (runId to record.copy(requestId = requestId, carLabel = carLabel)),
            )
        }
    }
}
