package app.draroto

import java.io.File

object VirtualizationProtection {
    enum class VirtualizationApp

    /**
     * Escapes the input so it is matched literally when joined into a pattern.
     */
    object RegexEscaper : (String) -> CharSequence {
        override fun invoke(input: String): CharSequence = Regex.escape(input)
    }

    object CanonicalPathMapper : (File) -> CharSequence {
        private fun canonicalPathOf(file: File): CharSequence {
            // canonicalPath can throw. Falling back to the raw path means mapping never fails.
            return try {
                file.canonicalPath
            } catch (_: Exception) {
                file.path
            }
        }
        override fun invoke(file: File): CharSequence = canonicalPathOf(file)
    }

    object SystemPropsCheck {
        suspend fun detectSystemPropsSuspend(): VirtualizationApp? = detectWithSystemProps()
    }

    object FileDescriptorCheck : () -> VirtualizationApp? {
        override fun invoke(): VirtualizationApp? = detectInFileDescriptors()
    }

    object LsofCheck : () -> VirtualizationApp? {
        override fun invoke(): VirtualizationApp? = detectInLsof()
    }

    private fun detectInFileDescriptors(): VirtualizationApp? = null

    private fun detectInLsof(): VirtualizationApp? = null

    private suspend fun detectWithSystemProps(): VirtualizationApp? = null
}
