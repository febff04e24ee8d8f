package app.draroto

import android.app.Application
import app.guard.HookIds
import app.threat.ThreatEvent
import app.threat.ThreatType
import com.brisario.mobileprotect.runProcess
import java.io.File

/**
 * Detects that the app runs inside a virtualization or cloning app: such an app keeps the guest's
 * files under its own data directory, so the process's open files, its lsof listing or its temp
 * directory lie there. The first app found is reported, once per process.
 */
object VirtualizationProtection : SecurityCheckRunner() {
    enum class VirtualizationApp(val displayName: String, vararg val packageNames: String) {
        VIRTUAL_XPOSED("VirtualXposed", "io.va.exposed", "io.va.exposed64"),
        PARALLEL_SPACE("Parallel Space", "com.lbe.parallel.intl", "com.lbe.parallel.intl.arm64"),
        DUAL_SPACE("Dual Space", "com.ludashi.dualspace"),
        DUAL_AID("DualAid", "com.excelliance.dualaid"),
        APP_CLONER("App Cloner", "com.applisto.appcloner"),
        TAICHI("Taichi", "me.weishu.exp"),
    }

    private var reported = false
    override val tag: String = HookIds.VIRTUALIZATION_APP_DETECTED
    override val syncChecks: List<() -> Any?> = listOf(FileDescriptorCheck, LsofCheck)
    override val asyncChecks: List<suspend () -> Any?> = listOf(SystemPropsCheck::detectSystemPropsSuspend)

    /** A path inside a virtualization app's data directory; group 1 is its package. */
    private val hostDataPattern: Regex by lazy {
        val packages = VirtualizationApp.entries.flatMap { it.packageNames.asList() }
        Regex("/data/(?:data|user(?:_de)?/\\d+)/(" + packages.joinToString("|", transform = RegexEscaper) + ")(?:/|$)", RegexOption.MULTILINE)
    }

    private fun findIn(text: CharSequence?): VirtualizationApp? {
        val packageName = text?.let { hostDataPattern.find(it) }?.groupValues?.get(1) ?: return null
        return VirtualizationApp.entries.first { packageName in it.packageNames }
    }

    @Synchronized
    override fun reportResult(result: Any?, appContext: Application) {
        if (result !is VirtualizationApp || reported) return
        reported = true
        ThreatEvent.report(ThreatType.VirtualizationApp.Detected(result.displayName), appContext)
        if (isEnabled()) ThreatEvent.report(ThreatType.VirtualizationApp.Blocked(result.displayName), appContext)
        ActivityTracker.track(tag, isEnabled())
    }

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

    private fun detectInFileDescriptors(): VirtualizationApp? =
        findIn(File("/proc/self/fd").listFiles()?.joinToString("\n", transform = CanonicalPathMapper))

    private fun detectInLsof(): VirtualizationApp? =
        findIn(runProcess(arrayOf("lsof", "-p", android.os.Process.myPid().toString())))

    /** The temp directory the framework gives the app is its cache directory. */
    private suspend fun detectWithSystemProps(): VirtualizationApp? =
        findIn(System.getProperty("java.io.tmpdir"))
}
