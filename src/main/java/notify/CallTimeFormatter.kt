/*
 * Formats whole seconds since start as zero-padded minutes and seconds: 125 s gives 02:05, and
 * 3700 s gives 61:40.
 */
package notify

import java.util.Date
import java.util.Locale

object CallTimeFormatter {
    /** The time since start as mm:ss. */
    fun formatElapsed(start: Date): String {
        val seconds = (System.currentTimeMillis() - start.time) / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
