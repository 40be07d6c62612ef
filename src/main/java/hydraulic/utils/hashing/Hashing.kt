package hydraulic.utils.hashing

/**
 * A colour picked by this value's hash, so that equal values always get the same one: hue 0–360,
 * saturation 0.5–1 and lightness 0.35–0.65, for colours that stand out from each other.
 */
fun Any.hashToHSLColor(): Triple<Float, Float, Float> {
    val hash = hashCode() * -0x61c88647 // spreads near hash codes, such as those of small numbers, apart
    val hue = (hash ushr 16) % 360
    val saturation = 0.5f + ((hash ushr 8) and 0xFF) / 510f
    val lightness = 0.35f + (hash and 0xFF) / 850f
    return Triple(hue.toFloat(), saturation, lightness)
}
