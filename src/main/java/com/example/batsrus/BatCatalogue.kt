/*
 * Holds a bat call catalogue in memory and matches call measurements against it. Initialisation
 * loads the cached copy from app storage or the bundled asset, then may start one background
 * update check, at most once per day. That check downloads a manifest, fetches the catalogue it
 * names, and accepts it only after host, hash, Ed25519 signature and version checks. An accepted
 * catalogue is installed and written to the cache file that later initialisations read first.
 * Install replaces the entries and the status in volatile fields, which readers use without locks.
 */
package com.example.batsrus

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

object BatCatalogue {
    private const val ASSET_NAME = "pengybat-bats.json"
    private const val MANIFEST_URL = "https://updates.example/pengybat/catalogue/manifest.json"
    private const val PREFERENCE_FILE = "pengybat-catalogue"
    private const val LAST_CHECK_KEY = "last-check"
    /**
     * Minimum gap between update checks: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val CHECK_EVERY_MS = 24L * 60L * 60L * 1000L
    /**
     * X.509-encoded Ed25519 public key that verify uses to check catalogue signatures.
     */
    private const val PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEANV9LvtRQYvxt9ybK/l5j2+FQeSrxMRQxDfssnoVxEIw="
    /**
     * Set by compareAndSet before the update thread starts and cleared in its finally block, so
     * two checks never run at once.
     */
    private val updating = AtomicBoolean(false)

    /**
     * Kept sorted by descending priority, so suggest returns the highest-priority match.
     */
    @Volatile
    private var entries = emptyList<Entry>()

    /**
     * Starts at version 0, so before any install every manifest with a positive version counts as
     * newer.
     */
    @Volatile
    private var status = BatCatalogueStatus(version = 0, region = "bundled", updatedUtc = "")

    fun initialise(context: Context) {
        val application = context.applicationContext
        val cached = File(application.filesDir, ASSET_NAME)
        // A read failure leaves bytes null, and a cached file that fails validation also falls
        // back to the bundled asset below.
        val bytes = runCatching {
            if (cached.isFile) cached.readBytes() else application.assets.open(ASSET_NAME).use { it.readBytes() }
        }.getOrNull()
        if (bytes == null || !install(bytes)) {
            // This read is outside runCatching, so a missing asset throws out of initialise.
            val bundled = application.assets.open(ASSET_NAME).use { it.readBytes() }
            install(bundled)
        }
        updateAsync(application)
    }

    fun currentStatus(): BatCatalogueStatus = status

    /**
     * Returns the label of the first entry, in priority order, whose limits all accept the
     * measurement, or null if none does. The frequency band is half-open: with minimumHz 40000 and
     * maximumHz 50000, 40000 Hz matches and 50000 Hz does not. Slope is compared by magnitude, so
     * -3 and 3 kHz/ms give the same result.
     */
    fun suggest(
        frequencyHz: Float,
        durationMs: Float,
        bandwidthHz: Float,
        slopeKhzPerMs: Float
    ): String? =
        entries.firstOrNull { entry ->
            frequencyHz >= entry.minimumHz &&
                frequencyHz < entry.maximumHz &&
                durationMs >= entry.minimumDurationMs &&
                bandwidthHz <= entry.maximumBandwidthHz &&
                abs(slopeKhzPerMs) <= entry.maximumAbsSlopeKhzPerMs
        }?.label

    private fun updateAsync(application: Context) {
        val preferences = application.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing timestamp reads as 0, so the first run always checks.
        if (now - preferences.getLong(LAST_CHECK_KEY, 0L) < CHECK_EVERY_MS) return
        if (!updating.compareAndSet(false, true)) return
        thread(
            name = "PengyCatalogueUpdate",
            isDaemon = true
        ) {
            try {
                // The timestamp is stored before downloading, so a failed attempt still waits a
                // full day before the next one.
                preferences.edit().putLong(LAST_CHECK_KEY, now).apply()
                val manifestBytes = download(URL(MANIFEST_URL))
                val manifest = JSONObject(manifestBytes.toString(Charsets.UTF_8))
                // Only a schema 1 manifest announcing a version above the installed one goes on;
                // an equal version is skipped.
                if (manifest.getInt("schema") != 1 || manifest.getInt("version") <= status.version) return@thread
                val catalogueUrl = URL(manifest.getString("url"))
                // The catalogue URL must use HTTPS and the same host as the manifest.
                if (catalogueUrl.protocol != "https" || catalogueUrl.host != "updates.example") return@thread
                val catalogueBytes = download(catalogueUrl)
                val expectedHash = manifest.getString("sha256").lowercase(Locale.ROOT)
                // sha256 returns lowercase hex, so the manifest value is lowercased before the
                // comparison.
                if (sha256(catalogueBytes) != expectedHash) return@thread
                val signature = manifest.getString("signature")
                if (!verify(catalogueBytes, signature)) return@thread
                val catalogueVersion = JSONObject(catalogueBytes.toString(Charsets.UTF_8)).getInt("version")
                // Rejects a catalogue whose own version differs from the version the manifest
                // announced.
                if (catalogueVersion != manifest.getInt("version")) return@thread
                // Install runs before the write, so only catalogues that pass the entry checks are
                // cached.
                if (!install(catalogueBytes)) return@thread
                val file = AtomicFile(File(application.filesDir, ASSET_NAME))
                val stream = file.startWrite()
                try {
                    stream.write(catalogueBytes)
                    file.finishWrite(stream)
                } catch (exception: Exception) {
                    // failWrite discards the partial write and leaves the previous cache file
                    // unchanged.
                    file.failWrite(stream)
                    throw exception
                }
            } catch (_: Exception) {
                // Update failures are ignored; the installed catalogue stays in use.
            } finally {
                // Runs after every outcome, so a later initialise can start another check.
                updating.set(false)
            }
        }
    }

    /**
     * Any exception, such as a missing required key, makes this return false and leaves the
     * current catalogue in use.
     */
    private fun install(bytes: ByteArray): Boolean = runCatching {
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        if (root.getInt("schema") != 1) return false
        val parsed = mutableListOf<Entry>()
        val array = root.getJSONArray("entries")
        for (index in 0 until array.length()) {
            val value = array.getJSONObject(index)
            val minimum = value.getDouble("minimumHz").toFloat()
            val maximum = value.getDouble("maximumHz").toFloat()
            // One out-of-range entry rejects the whole catalogue.
            if (minimum !in 8_000f..130_000f || maximum <= minimum || maximum > 130_001f) return false
            parsed += Entry(
                label = value.getString("label").take(96),
                minimumHz = minimum,
                maximumHz = maximum,
                minimumDurationMs = value.optDouble("minimumDurationMs", 0.0).toFloat().coerceIn(0f, 100f),
                maximumBandwidthHz = value.optDouble("maximumBandwidthHz", 1_000_000.0).toFloat().coerceIn(100f, 1_000_000f),
                maximumAbsSlopeKhzPerMs = value.optDouble("maximumAbsSlopeKhzPerMs", 1_000.0).toFloat().coerceIn(0.01f, 1_000f),
                priority = value.optInt("priority", 0)
            )
        }
        if (parsed.isEmpty() || parsed.size > 256) return false
        // sortedByDescending is stable, so entries with equal priority keep their file order.
        entries = parsed.sortedByDescending { entry -> entry.priority }
        status = BatCatalogueStatus(
            version = root.getInt("version"),
            region = root.optString("region", "Europe"),
            updatedUtc = root.optString("updatedUtc")
        )
        true
    }.getOrDefault(false)

    /**
     * Throws on any status but 200, on a redirect, or on a body over 262,144 bytes (256 KiB).
     */
    private fun download(url: URL): ByteArray {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Check failed.")
            // -1 means the length is unknown; the size is checked again after reading.
            val declaredLength = connection.contentLengthLong
            if (declaredLength !in -1L..262_144L) throw IllegalStateException("Check failed.")
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.size > 256 * 1024) throw IllegalStateException("Check failed.")
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Masks each byte to 0–255 and prints it as two hex digits, so -1 becomes ff and the result
     * has 64 characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

    /**
     * Returns false instead of throwing on a bad key, bad Base64 or a missing Ed25519 provider.
     */
    private fun verify(bytes: ByteArray, signatureBase64: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_BASE64, Base64.DEFAULT))
        )
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(bytes)
            verify(Base64.decode(signatureBase64, Base64.DEFAULT))
        }
    }.getOrDefault(false)

    /**
     * A half-open frequency band with duration, bandwidth and slope limits, plus a priority that
     * sets the match order.
     */
    private data class Entry(
        val label: String,
        val minimumHz: Float,
        val maximumHz: Float,
        val minimumDurationMs: Float,
        val maximumBandwidthHz: Float,
        val maximumAbsSlopeKhzPerMs: Float,
        val priority: Int
    )
}
