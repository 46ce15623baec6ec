package com.example.batsrus

/**
 * Sample rates usable for bat recording, in order of preference.
 */
object BatAudioRates {
    const val DEFAULT = 240_000

    private val supported = listOf(384_000, 240_000, 192_000)

    fun getSupported(): List<Int> = supported

    /**
     * Returns the most preferred supported rate among the advertised ones, [DEFAULT] when
     * nothing is advertised, or null when none of the advertised rates is supported.
     */
    fun preferredFor(advertisedRates: IntArray): Int? {
        // Empty means nothing is advertised, so the default is assumed.
        if (advertisedRates.isEmpty()) return DEFAULT
        // Scans supported rates, so their order decides the pick, not the advertised order.
        return supported.firstOrNull { it in advertisedRates }
    }

    fun isSupported(sampleRate: Int): Boolean = sampleRate in supported
}
