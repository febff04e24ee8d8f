/*
 * Looks for Xposed or Frida traces with three synchronous probes: mapped files, thread names, and
 * the call stack together with a loaded-class lookup. reportResult reacts only to a result of true
 * and reports a tampering attempt, plus a block when enabled. The reported flag stops any later
 * positive results from reporting again. launchChecks also starts a separate SELinux property
 * check.
 */
package app.draroto

import android.app.Application
import android.content.Context
import app.guard.HookIds
import app.guard.SystemProps
import app.threat.ThreatEvent
import app.threat.ThreatType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import kotlin.reflect.KFunction0
import kotlin.reflect.jvm.isAccessible

/**
 * Детект тамперинга: ищет следы Xposed и Frida в /proc/self/maps, в именах потоков процесса и в стеке вызовов.
 */
object TamperDetector : SecurityCheckRunner() {

    /**
     * Set after the first positive result, so several probes that fire produce a single report.
     */
    private var reported = false
    override val tag = HookIds.TAMPERING_ATTEMPT_DETECTED

    override val syncChecks: List<KFunction0<Boolean>>
        get() = listOf(
            ::findTamperingInProcessMaps,
            ::findTamperingInProcessTasks,
            ::isXposedInStack,
        )

    override val asyncChecks: List<suspend () -> Boolean>
        get() = emptyList()

    override fun launchChecks(scope: CoroutineScope, appContext: Application): List<Job> {
        // This job is not added to the returned list, so callers waiting on those jobs do not wait
        // for the property check.
        scope.launch {
            checkBuildSelinux(appContext)
        }
        return super.launchChecks(scope, appContext)
    }

    override fun reportResult(detected: Any?, appContext: Application) {
        // The parameter is Any?, so null or any non-Boolean result is ignored.
        if (detected == true && reported.not()) {
            ThreatEvent.report(ThreatType.Tampering.TamperingAttemptDetected, appContext)
            if (isEnabled()) {
                ThreatEvent.report(ThreatType.Tampering.TamperingAttemptBlocked, appContext)
            }
            reported = true
            ActivityTracker.track(tag, isEnabled())
        }
    }

    private suspend fun checkBuildSelinux(context: Context) {
        // Only the exact value "0" reports. This goes straight to ThreatEvent, bypassing both the
        // reported flag and isEnabled.
        if (SystemProps.getProperty(SystemProps.SystemProperty.RO_BUILD_SELINUX) == "0") ThreatEvent.report(ThreatType.SeLinuxDisabled, context)
    }

    /**
     * Проверка загруженного класса.
     *
     * @param classLoader ClassLoader, в котором проверяется класс.
     * @param parameters Параметры для метода `findLoadedClass`.
     */
    private fun findLoadedClassInvoke(classLoader: ClassLoader, vararg parameters: Any): Any? {
        var clazz: Any? = null
        runCatching {
            // Finds findLoadedClass among the loader's members by name, makes it accessible and
            // calls it. Any failure leaves null, which the caller reads as not loaded.
            clazz = classLoader::class.members
                .firstOrNull { it.name == "findLoadedClass" }
                ?.apply { isAccessible = true }
                ?.call(classLoader, *parameters)
        }
        return clazz
    }

    /**
     * Any I/O error while reading the maps file yields false.
     */
    internal fun findTamperingInProcessMaps(): Boolean = runCatching {
        File("/proc/self/maps").bufferedReader().use { reader ->
            reader.readLines().any { line ->
                line.contains("XposedBridge.jar", ignoreCase = true) ||
                line.contains("frida-agent", ignoreCase = true)
            }
        }
    }.getOrDefault(false)

    internal fun findTamperingInProcessTasks(): Boolean {
        // The resulting pattern is "(?i)gum-js-loop|gmain", a case-insensitive match against each
        // thread's name.
        val pattern = Regex(listOf("gum-js-loop", "gmain").joinToString("|", prefix = "(?i)"))
        return runCatching {
            File("/proc/self/task")
                .list()
                ?.filter { fileName -> fileName.first().isDigit() }
                ?.map { taskId -> File("/proc/self/task/$taskId/comm") }
                ?.any { taskFile ->
                    taskFile.exists() && pattern.containsMatchIn(taskFile.readText())
                } ?: false
        }.getOrDefault(false)
    }

    internal fun isXposedInStack(): Boolean {
        val stackTrace = Thread.currentThread().stackTrace.asList()
        val isXposedInStack = stackTrace.any { it.className.startsWith("de.robv.android.xposed.XposedBridge") }
        // Собственный xposed-модуль в стеке не считается тамперингом
        if (isXposedInStack && stackTrace.any { it.className.startsWith("com.brisario.android.xposed") }) return false
        val isXposedLoaded = findLoadedClassInvoke(ClassLoader.getSystemClassLoader(), "de/robv/android/xposed/XposedBridge") != null
        return isXposedInStack || isXposedLoaded
    }
}
