/*
 * Decides whether an update applies, downloads the APK over HTTPS into the cache directory, checks
 * it against an optional SHA-256 and the running app's signing certificates, and then commits it
 * to a PackageInstaller session. checkForUpdate only compares the minimum SDK and version codes.
 * downloadAndInstall runs the download, hash check, signature check and install in that order on
 * one IO coroutine; any exception stops the chain and reaches the listener's onError. Progress is
 * reported as 0, then 0–90 while downloading, then 90, 95 and 100. cleanup cancels the shared
 * scope and deletes leftover update_*.apk files.
 */
package com.elrevik.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gestor de actualizaciones de la app
 * 
 * Responsabilidades:
 * - Verificar disponibilidad de actualizaciones
 * - Descargar APK por HTTPS
 * - Validar firma y SHA-256
 * - Instalar mediante PackageInstaller
 * - Reportar progreso y errores al listener
 */
class UpdateManager(private val context: Context) {
    private val TAG = "UpdateManager"
    /**
     * Dispatchers.IO means every listener callback fired from downloadAndInstall runs on a
     * background thread, not the main thread. SupervisorJob keeps one failed child from cancelling
     * the scope for later downloads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Every call goes through ?., so with no listener set, progress, success and error events are
     * silently dropped.
     */
    private var listener: UpdateListener? = null

    interface UpdateListener {
        fun onProgress(progress: Int)
        fun onSuccess()
        fun onError(error: String)
    }

    /**
     * versionCode is compared with the installed code. sha256 is optional and compared after
     * lowercasing and trimming. force makes checkForUpdate return true whatever the codes are.
     * minAndroidVersion is compared with Build.VERSION.SDK_INT.
     */
    data class UpdateInfo(
        val version: String,
        val versionCode: Int,
        val url: String,
        val sha256: String? = null,
        val force: Boolean = false,
        val minAndroidVersion: Int = Build.VERSION_CODES.LOLLIPOP // Android 5.0
    )

    fun setListener(listener: UpdateListener?) {
        this.listener = listener
    }

    /**
     * Verificar si hay una actualización disponible
     */
    fun checkForUpdate(updateInfo: UpdateInfo): Boolean {
        // Returns 0 if the package lookup fails, so any remote versionCode above 0 then counts as
        // newer.
        val currentVersionCode = getCurrentVersionCode()
        Log.d(TAG, "Verificando actualización: actual=$currentVersionCode, remota=${updateInfo.versionCode}")
        
        // The SDK check comes before the version check. For example, a device on SDK 21 with
        // minAndroidVersion 23 reports onError and returns false, even when force is set.
        if (Build.VERSION.SDK_INT < updateInfo.minAndroidVersion) {
            Log.w(TAG, "Versión de Android muy antigua: ${Build.VERSION.SDK_INT} < ${updateInfo.minAndroidVersion}")
            listener?.onError("Versión de Android incompatible")
            return false
        }

        // With installed 12, remote 12 and force false, the result is false. With force true, it
        // is true even for remote 10.
        val hasUpdate = updateInfo.versionCode > currentVersionCode || updateInfo.force
        if (!hasUpdate) {
            Log.d(TAG, "No hay actualización disponible o ya está actualizada")
        }
        return hasUpdate
    }

    /**
     * Descargar e instalar actualización
     */
    fun downloadAndInstall(updateInfo: UpdateInfo) {
        // Returns immediately; the work continues on the scope. Each call launches its own
        // download into its own timestamped file.
        scope.launch {
            try {
                Log.d(TAG, "Iniciando descarga de actualización: ${updateInfo.url}")
                listener?.onProgress(0)

                // Descargar APK
                // Solo permitir HTTPS
                if (!updateInfo.url.startsWith("https://", ignoreCase = true)) {
                    throw SecurityException("Solo se permiten URLs HTTPS para descargas de actualizaciones")
                }

                // downloadApk reports 0–90 only when the server sends a content length.
                val apkFile = downloadApk(updateInfo.url) { progress ->
                    listener?.onProgress(progress)
                }

                listener?.onProgress(90)

                // Validar SHA-256 si se proporcionó
                if (!updateInfo.sha256.isNullOrEmpty()) {
                    val fileHash = calculateSHA256(apkFile)
                    val expectedHash = updateInfo.sha256.lowercase().trim()
                    if (fileHash != expectedHash) {
                        throw SecurityException("SHA-256 no coincide. Esperado: $expectedHash, Obtenido: $fileHash")
                    }
                    Log.d(TAG, "SHA-256 verificado correctamente")
                }

                // Validar firma del APK
                if (!verifyApkSignature(apkFile)) {
                    throw SecurityException("La firma del APK no coincide con la app instalada")
                }
                Log.d(TAG, "Firma del APK verificada correctamente")

                listener?.onProgress(95)

                val canSilentInstall = false
                Log.d(TAG, "Puede instalar silenciosamente: $canSilentInstall")

                // Instalar
                installApk(apkFile)

                // installApk returns as soon as the session is committed. The system's result is
                // sent later as a broadcast to UpdateInstallReceiver, so 100 and onSuccess here
                // mark the hand-off to the installer.
                listener?.onProgress(100)
                Log.d(TAG, "Actualización instalada exitosamente")
                listener?.onSuccess()

            } catch (e: Exception) {
                // Download, hash, signature and installer errors all end here. A null exception
                // message is replaced with the generic text.
                Log.e(TAG, "Error durante actualización", e)
                listener?.onError(e.message ?: "Error desconocido durante la actualización")
            }
        }
    }

    /**
     * Descargar APK desde URL
     */
    private suspend fun downloadApk(urlString: String, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds.
        connection.connectTimeout = 30000 // 30 segundos
        connection.readTimeout = 60000 // 60 segundos
        connection.connect()

        // This is -1 when the server sends no length, and then the loop below reports no progress
        // at all.
        val totalSize = connection.contentLength

        // The update_ prefix and .apk suffix are the pattern that cleanup deletes.
        val apkFile = File(context.cacheDir, "update_${System.currentTimeMillis()}.apk")

        try {
            val inputStream = connection.inputStream
            FileOutputStream(apkFile).use { outputStream ->
                inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalRead = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalRead += bytesRead

                        if (totalSize > 0) {
                            // totalRead is a Long, so the product cannot overflow Int. For
                            // example, 5,000,000 of 10,000,000 bytes gives (5,000,000 × 90) /
                            // 10,000,000 = 45.
                            val progress = ((totalRead * 90) / totalSize).toInt() // 0-90%
                            onProgress(progress)
                        }
                    }
                }
            }

            Log.d(TAG, "APK descargado: ${apkFile.absolutePath}, tamaño: ${apkFile.length()} bytes")
            // The file is the value of the withContext block and becomes the function's result.
            apkFile
        } catch (e: Exception) {
            // Limpiar archivo parcial si hay error
            apkFile.delete()
            // The partial file is deleted first, then the exception is rethrown so
            // downloadAndInstall reports it.
            throw e
        } finally {
            // Runs on both success and failure.
            connection.disconnect()
        }
    }

    /**
     * Calcular SHA-256 del archivo
     */
    private fun calculateSHA256(file: File): String {
        // Reads the file in 8 KB chunks, so large APKs are never held fully in memory.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Verificar que la firma del APK coincide con la app instalada
     */
    private fun verifyApkSignature(apkFile: File): Boolean {
        return try {
            val packageManager = context.packageManager
            // From API 28 the call asks for both the signing-certificate and the legacy signature
            // fields.
            val newPackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
                )
            } else {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_SIGNATURES
                )
            }

            // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
            if (newPackageInfo == null) {
                Log.e(TAG, "No se pudo obtener información del paquete del APK")
                return false
            }

            val installedPackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
                )
            } else {
                packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }

            // Comparar firmas
            val newSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Uses the current signing set from signingInfo and falls back to the legacy
                // signatures array when signingInfo is null.
                newPackageInfo.signingInfo?.apkContentsSigners ?: newPackageInfo.signatures
            } else {
                newPackageInfo.signatures
            }

            val installedSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installedPackageInfo.signingInfo?.apkContentsSigners ?: installedPackageInfo.signatures
            } else {
                installedPackageInfo.signatures
            }

            if (newSignatures == null || installedSignatures == null) {
                Log.e(TAG, "No se pudieron obtener las firmas")
                return false
            }

            // Comparar cada firma
            val match = newSignatures.any { newSig ->
                installedSignatures.any { installedSig ->
                    newSig.toByteArray().contentEquals(installedSig.toByteArray())
                }
            }

            if (!match) {
                Log.e(TAG, "Las firmas no coinciden")
            }

            match
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando firma", e)
            false
        }
    }

    /**
     * Instalar APK mediante una sesión de PackageInstaller
     */
    private fun installApk(apkFile: File) {
        val packageInstaller = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL replaces the whole package rather than adding split APKs to it.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        
        // Once the session is open, any failure below abandons it instead of leaving it pending.
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)

        try {
            apkFile.inputStream().use { inputStream ->
                session.openWrite("update.apk", 0, -1).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            // Crear intent para recibir el resultado de la instalación
            val intent = Intent(context, UpdateInstallReceiver::class.java)
            intent.action = "com.elrevik.app.update.INSTALL_COMPLETE"
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every install.
            // It is mutable so that the system can fill in the status extras.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            // El commit iniciará la instalación
            session.commit(pendingIntent.intentSender)
            // commit hands the session to the system, so closing it here does not cancel the
            // install.
            session.close()

            Log.d(TAG, "Instalación iniciada, esperando confirmación del sistema...")
        } catch (e: Exception) {
            // Discards the session and its written data, then rethrows so downloadAndInstall's
            // catch reports the error.
            session.abandon()
            throw e
        }
    }

    /**
     * Obtener version code actual de la app
     */
    private fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of longVersionCode, so any major version stored
                // in the upper bits is dropped.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo version code", e)
            0
        }
    }

    /**
     * Limpiar recursos
     */
    fun cleanup() {
        // After cancel, later downloadAndInstall calls start nothing in this scope, so the manager
        // is not reusable once cleanup has run.
        scope.cancel()
        // Limpiar archivos temporales de actualización
        context.cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("update_") && file.name.endsWith(".apk")) {
                // Matches the names built in downloadApk, whichever call created them.
                try {
                    file.delete()
                    Log.d(TAG, "Archivo temporal eliminado: ${file.name}")
                } catch (e: Exception) {
                    Log.w(TAG, "No se pudo eliminar archivo temporal: ${file.name}", e)
                }
            }
        }
    }
}
