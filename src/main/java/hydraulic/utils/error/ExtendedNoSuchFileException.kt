package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/**
 * A missing [path], with why it was needed, and what helps the user find the file they meant: the
 * entries of the nearest folder that exists and the one among them most like the missing name.
 */
class ExtendedNoSuchFileException(val path: Path, val justification: String? = null) :
    NoSuchFileException(path.toString(), null, justification) {

    val messagePlusJustification: String get() = if (justification == null) "$path" else "$path ($justification)"

    private val absolutePath get() = path.toAbsolutePath().normalize()

    private val nearestParent: Path by lazy { generateSequence(absolutePath.parent) { it.parent }.first { it.isDirectory() } }

    /** How to name the nearest folder that exists, relative to the current directory where it lies under it. */
    val descriptionOfRelativePath: String
        get() {
            val currentDirectory = Path.of("").toAbsolutePath()
            return when {
                nearestParent == currentDirectory -> "the current directory"
                nearestParent.startsWith(currentDirectory) -> currentDirectory.relativize(nearestParent).toString()
                else -> nearestParent.toString()
            }
        }

    val contentsOfNearestParent: List<Path> by lazy { nearestParent.listDirectoryEntries() }

    /** The entry closest by edit distance to the first missing name, or null when none is close. */
    val mostSimilarFileName: String?
        get() {
            val missing = nearestParent.relativize(absolutePath).first().toString()
            return contentsOfNearestParent.map { it.fileName.toString() }
                .map { it to editDistance(it, missing) }
                .filter { (_, distance) -> distance <= maxOf(1, missing.length / 3) }
                .minByOrNull { (_, distance) -> distance }?.first
        }

    private fun editDistance(a: String, b: String): Int {
        var previous = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            current[0] = i + 1
            for (j in b.indices) {
                current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, previous[j] + if (a[i] == b[j]) 0 else 1)
            }
            previous = current
        }
        return previous[b.length]
    }
}
