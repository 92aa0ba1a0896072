package com.talvitia.desktop.update

import com.talvitia.desktop.locale.localize
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Проверяет, скачивает и запускает обновления TXSD Desktop.
 *
 * Порядок проверок:
 *  1. подпись манифеста проверяется публичным ключом;
 *  2. только после этого манифест разбирается и сравнивается с текущей версией;
 *  3. размер и SHA-256 установщика сверяются с подписанным манифестом.
 *
 * Текущее состояние публикуется в [state].
 */
class UpdateManager(
    private val config: SignedManifest,
    private val currentVersion: String,
    private val downloader: Downloader,
    private val installDir: Path,
    private val installer: InstallerLauncher = ProcessInstallerLauncher,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Instant = { Instant.now() },
    private val logger: (String) -> Unit = {},
) : UpdateService {
    val versionStore = WhatsNewStore(installDir)

    private val mutableState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    private val mutex = Mutex()

    /** The coroutine running the current download, so [cancelDownload] can stop it. */
    @Volatile
    private var downloadJob: Job? = null

    /**
     * Проверяет наличие новой версии и обновляет [state].
     *
     * Если проверка уже выполняется, повторный вызов игнорируется.
     */
    override suspend fun checkForUpdate() {
        // tryLock does not wait. The same mutex guards downloadUpdate, so a check and a download
        // never run together.
        if (!mutex.tryLock()) return
        try {
            mutableState.value = UpdateState.Checking
            mutableState.value = try {
                val release = withContext(dispatcher) { readVerifiedManifest() }
                when {
                    VersionComparator.compare(release.version, currentVersion) > 0 -> {
                        logger("[UPDATE] version ${release.version} is available")
                        UpdateState.Available(release)
                    }

                    else -> UpdateState.UpToDate(checkedAt = clock())
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown before the general catch so that it is not turned into
                // a Failed state and still reaches the caller.
                throw cancelled
            } catch (failure: Exception) {
                toErrorState(action = "check", failure = failure, release = null)
            }
        } finally {
            // Unlocking in finally matters: a lock left held would make every later check and
            // download return silently.
            mutex.unlock()
        }
    }

    /**
     * Скачивает последнюю доступную версию. Одновременно выполняется только одна
     * загрузка — повторный вызов во время работы игнорируется.
     *
     * @return true, если файл скачан, проверен и готов к установке.
     */
    override suspend fun downloadUpdate(): Boolean {
        // A download starts from Available, or from a Failed state that still carries a release. A
        // failed check stores a null release, so it cannot start a download.
        val release = when (val current = mutableState.value) {
            is UpdateState.Available -> current.release
            is UpdateState.Failed -> current.release ?: return false
            else -> return false
        } ?: return false
        if (!mutex.tryLock()) return false
        try {
            downloadJob = currentCoroutineContext()[Job]
            mutableState.value = UpdateState.Downloading(release, done = 0)
            val file = withContext(dispatcher) { downloadFile(release) }
            mutableState.value = UpdateState.Ready(release, file)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            mutableState.value = toErrorState(action = "download", failure = failure, release = release)
        } finally {
            downloadJob = null
            mutex.unlock()
        }
        return mutableState.value is UpdateState.Ready
    }

    /**
     * Останавливает идущую загрузку: корутина, вызвавшая [downloadUpdate], отменяется после
     * текущего блока данных, частичный файл удаляется, и версия снова доступна для загрузки.
     */
    override suspend fun cancelDownload() {
        val job = downloadJob ?: return
        job.cancelAndJoin()
        val current = mutableState.value
        if (current is UpdateState.Downloading) mutableState.value = UpdateState.Available(current.release)
    }

    /**
     * Перепроверяет файл и запускает установщик.
     *
     * @return true, если установщик запущен.
     */
    suspend fun installUpdate(): Boolean {
        // Install runs only from Ready. The file is verified again because it lay on disk after
        // the download.
        val ready = mutableState.value as? UpdateState.Ready ?: return false
        val release = ready.release
        return try {
            withContext(dispatcher) {
                verifyFile(ready.file, release)
                installer.launch(ready.file)
            }
            logger("[UPDATE] installer ${release.fileName} started")
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            mutableState.value = toErrorState(action = "install", failure = failure, release = release)
            false
        }
    }

    /**
     * Скачивает манифест и подпись, проверяет подпись и разбирает манифест.
     *
     * @throws UpdateException если подпись не подтверждена.
     */
    private fun readVerifiedManifest(): ReleaseManifest {
        // Responses are capped: 64 KiB for the manifest and 1 KiB for the signature.
        val manifestBytes = downloader.fetchManifest(config.manifestUrl, MAX_MANIFEST_BYTES)
        val signatureBase64 =
            String(downloader.fetchManifest(config.signatureUri, MAX_SIGNATURE_BYTES), Charsets.US_ASCII)
        // The signature covers the raw manifest bytes and is checked before any parsing.
        if (!SignatureVerifier.verify(manifestBytes, signatureBase64, config.publicKey)) {
            throw UpdateException(
                localize(
                    ru = "Подпись обновления не подтверждена. Обновление отклонено.",
                    en = "The update signature was not verified. The update was rejected.",
                )
            )
        }
        return ManifestParser.parse(manifestBytes, config.host)
    }

    /**
     * Скачивает установщик во временный файл, сверяет размер и контрольную сумму,
     * и только затем переносит файл на постоянное место.
     *
     * @throws UpdateException при несовпадении размера или контрольной суммы.
     */
    private fun downloadFile(release: ReleaseManifest): Path {
        // Earlier installers matching the prefix are removed before the new download begins.
        Files.createDirectories(installDir)
        // Удаляет ранее скачанные установщики.
        Files.newDirectoryStream(installDir).use { entries ->
            for (entry in entries) {
                if (entry.fileName.toString().startsWith("TXSD-Desktop-OnlineSetup-")) {
                    Files.deleteIfExists(entry)
                }
            }
        }
        // The download goes to a .part file. A file under release.fileName appears only after it
        // passes verification.
        val partFile = installDir.resolve("${release.fileName}.part")
        val target = installDir.resolve(release.fileName)
        try {
            downloader.download(
                uri = URI(release.url),
                target = partFile,
                expectedSize = release.size,
                onProgress = { downloaded ->
                    downloadJob?.ensureActive()
                    mutableState.value = UpdateState.Downloading(release, downloaded)
                },
            )
            verifyFile(partFile, release)
            // Версия и заметки сохраняются только после проверки размера и контрольной суммы.
            Files.move(partFile, target, StandardCopyOption.REPLACE_EXISTING)
            // A failure to save the version and notes does not fail a download that was already
            // verified and moved.
            runCatching { versionStore.save(release.version, release.notesRu) }
            return target
        } finally {
            // After a successful move the .part file is gone and this does nothing. On failure it
            // removes the partial download.
            Files.deleteIfExists(partFile)
        }
    }

    /**
     * Проверяет размер и SHA-256 файла по данным подписанного манифеста.
     *
     * @throws UpdateException при несовпадении размера или контрольной суммы.
     */
    private fun verifyFile(file: Path, release: ReleaseManifest) {
        // The size is checked first because it is cheap and avoids hashing a wrong file.
        val actualSize = Files.size(file)
        if (actualSize != release.size) {
            throw UpdateException(
                localize(
                    ru = "Скачанный файл не совпадает по размеру. Он удалён.",
                    en = "The downloaded file size does not match. It was deleted.",
                )
            )
        }
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(DIGEST_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, for example -1 gives "ff", so a 32-byte
        // digest yields 64 characters. The comparison with the manifest value is exact and
        // case-sensitive.
        val actualHash = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        if (actualHash != release.sha256) {
            Files.deleteIfExists(file)
            throw UpdateException(
                localize(
                    ru = "Контрольная сумма скачанного файла не совпала. Файл удалён, обновление отклонено.",
                    en = "The checksum of the downloaded file did not match. The file was deleted and the update rejected.",
                )
            )
        }
    }

    /**
     * Переводит исключение в сообщение об ошибке для пользователя; текст
     * [UpdateException] уже локализован и используется как есть.
     */
    private fun toErrorState(action: String, failure: Exception, release: ReleaseManifest?): UpdateState.Failed {
        // Only the exception class is logged, not its message.
        logger("[UPDATE] $action failed: ${failure.javaClass.simpleName}")
        val message = when (failure) {
            is UpdateException -> failure.message.orEmpty()
            is IOException -> localize(
                ru = "Нет связи с сервером обновлений. Проверьте интернет и повторите.",
                en = "No connection to the update server. Check the internet and try again.",
            )

            else -> localize(
                ru = "Не удалось выполнить действие: ${failure.message ?: failure.javaClass.simpleName}",
                en = "Could not complete the action: ${failure.message ?: failure.javaClass.simpleName}",
            )
        }
        return UpdateState.Failed(message, release)
    }

    companion object {
        private const val MAX_MANIFEST_BYTES = 64 * 1024
        private const val MAX_SIGNATURE_BYTES = 1024
        private const val DIGEST_BUFFER_BYTES = 64 * 1024
    }
}
