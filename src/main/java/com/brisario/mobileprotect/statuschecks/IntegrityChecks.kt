/*
 * Gathers device integrity signals from su binaries, mount entries, debug ramdisk state, build
 * properties and three native probes. Two launch functions run checks in a caller-supplied
 * coroutine scope and report hits through ThreatEvent for the host application. detectThreat
 * instead runs a fixed sequence of probes and returns the first match as a CheckResult, or null
 * when none match. The su shell probe only runs when the root rule in ProtectionManager's config
 * is enabled. The native probes need their library loaded first, or detectThreat throws.
 */
package com.brisario.mobileprotect.statuschecks

import android.app.Application
import android.os.Build
import android.util.Log
import app.guard.HookIds
import app.guard.ProtectionManager
import app.guard.SystemProps
import app.threat.ThreatEvent
import app.threat.ThreatType
import com.brisario.mobileprotect.runProcess
import device.settings.EmulatorDetector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream

internal object IntegrityChecks {

    /**
     * Runs the su shell check and then emulator detector initialization one after the other in a
     * single coroutine; the returned Job lets callers wait for or cancel both.
     */
    fun launchStartChecks(scope: CoroutineScope, hostApplication: Application) = scope.launch {
        checkSuShellAccess(hostApplication)

        EmulatorDetector.initialize(hostApplication)
    }

    /**
     * A RO_DEBUGGABLE value of "1" or a RO_SECURE value of "0" reports the same threat type.
     * RO_SECURE is only read when the first test fails, so each launch reports at most once.
     */
    fun launchDebuggableCheck(scope: CoroutineScope, hostApplication: Application) = scope.launch{
        if (SystemProps.getProperty(SystemProps.SystemProperty.RO_DEBUGGABLE) == "1") {
            ThreatEvent.report(ThreatType.UnlockedBootloaderDetected, hostApplication)

        } else if (SystemProps.getProperty(SystemProps.SystemProperty.RO_SECURE) == "0"){
            ThreatEvent.report(ThreatType.UnlockedBootloaderDetected, hostApplication)
        }
    }

    // Reports true when /debug_ramdisk exists but cannot be opened or read
    fun isDebugRamdiskReadable(): Boolean =
        File("/debug_ramdisk").let { file ->
            when {
                // A missing directory never counts.
                !file.exists() -> false
                // On API level 28 the probe actually opens a stream, and any failure to open
                // yields true. Other levels use canRead, and a throw there yields false rather
                // than true.
                Build.VERSION.SDK_INT == Build.VERSION_CODES.P -> try {
                    FileInputStream(file).use { /* probe: throws if the file can't be opened */ }
                    false
                } catch (e: Exception) {
                    true
                }
                else -> try {
                    !file.canRead()
                } catch (e: Throwable) {
                    false
                }
            }
        }

    private fun detectMagiskInMounts(): String? {
        // A null from runProcess ends the check with no match, while output that was read but is
        // blank returns a marker.
        val procMounts = runProcess(arrayOf("cat", "/proc/self/mounts")) ?: return null
        if (procMounts.contains(".magisk", ignoreCase = true)) return ".magisk"
        if (procMounts.contains("magisk /debug_ramdisk", ignoreCase = true)) return "magisk /debug_ramdisk"
        // Reached only when neither marker string appeared; for example, output of "" or "\n"
        // yields "blank mounts".
        if (procMounts.isBlank()) return "blank mounts" // suspicious
        return null
    }

    private fun isSuFoundViaWhich(): Boolean {
        // Any non-blank output counts as found; null or whitespace-only output means not found.
        val result = runProcess(arrayOf("which", "su"))
        // if "su" is found via which, it's likely present and accessible
        return !result.isNullOrBlank()
    }

    /**
     * findSuBinaryPath checks these in array order, so the first existing entry is the one
     * reported as the detail.
     */
    private val SU_PATHS = arrayOf(
        "/cache/su",
        "/dev/su",
        "/data/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/data/local/su",
        "/sbin/su",
        "/system/app/Superuser.apk",
        "/system/bin/su",
        "/system/bin/failsafe/su",
        "/system/usr/we-need-root/su",
        "/system/sd/xbin/su",
        "/system/xbin/su",
        "/su/bin/su",
        "/bin/magiskpolicy"
    )

    private fun findSuBinaryPath(): String? {
        for (path in SU_PATHS) {
            try {
                // An exception from exists, such as a security denial, skips that path and the
                // scan continues.
                if (File(path).exists()) return path
            } catch (e: Exception) {
                // ignore inaccessible paths
            }
        }
        return null
    }

    private fun isOnePlusModel(): Boolean {
        // Matching uses startsWith against Build.MODEL, so longer model names with these prefixes
        // also match. The result is only used to suppress the debuggable-build result.
        val onePlusPrefixes = listOf("ONEPLUS A6010", "ONEPLUS A6013")
        return onePlusPrefixes.any { model ->
            Build.MODEL.startsWith(model)
        }
    }

    private fun hasSuShellAccess(): Boolean {
        // Any non-blank output from the command counts as shell access; a null or blank result
        // means no access.
        val res = runProcess(arrayOf("/system/bin/su", "-c", "cd / && ls"))
        return !res.isNullOrBlank()
    }

    fun checkSuShellAccess(hostApplication: Application) {
        // The su shell is only run when the RunningAsRoot rule is enabled.
        if (ProtectionManager.config.rules[HookIds.RUNNING_AS_ROOT]?.isEnabled == true && hasSuShellAccess()) {
            ThreatEvent.report(ThreatType.RunningAsRoot, hostApplication)
        }
    }

    /**
     * name identifies which check fired. detail carries the matched path or mount marker for the
     * two classes that take one and stays null for the rest.
     */
    internal sealed class CheckResult(val name: String, val detail: String? = null) {
        object APatchFound : CheckResult("APatchFoundInPmList")
        object KsuFound : CheckResult("KSUFoundInPmList")
        object MagiskFound : CheckResult("MagiskFoundInPmList")
        class SuBinaryFound(detectedPath: String) : CheckResult("SuperUserBinaryDetected", detectedPath)
        object ReadableDebugRamdisk : CheckResult("ReadableDebugRamdisk")
        class MagiskMountFound(detectedMount: String) : CheckResult("MagiskInMountDetected", detectedMount)
        object SuBinaryViaWhich : CheckResult("SuBinaryDetectViaWhich")
        object DebuggableBuild : CheckResult("DebuggableBuildDetected")
        object EmulatorDebugBuild : CheckResult("EmulatorDebugBuildDetected")
    }

    /**
     * Probes run in fixed order and the first hit returns, so later checks never run once an
     * earlier one matches; null means every probe came back negative.
     */
    internal suspend fun detectThreat(): CheckResult? {
        // UnsatisfiedLinkError becomes a RuntimeException because the native library is not
        // loaded, while any other failure is logged and treated as not found. The next two probes
        // repeat this handling.
        val hasMagisk = try {
            nativeHasMagiskApp()
        } catch (e: UnsatisfiedLinkError) {
            throw RuntimeException("MobileProtect isn't initialised, make sure to call MP.init()")
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("MP_ANDROID", "Failed to call native function $Unit")
            false
        }
        if (hasMagisk) return CheckResult.MagiskFound
        val hasKsu = try {
            nativeHasKSUApp()
        } catch (e: UnsatisfiedLinkError) {
            throw RuntimeException("MobileProtect isn't initialised, make sure to call MP.init()")
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("MP_ANDROID", "Failed to call native function $Unit")
            false
        }
        if (hasKsu) return CheckResult.KsuFound

        val hasAPatch = try {
            nativeHasAPatchApp()
        } catch (e: UnsatisfiedLinkError) {
            throw RuntimeException("MobileProtect isn't initialised, make sure to call MP.init()")
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("MP_ANDROID", "Failed to call native function $Unit")
            false
        }
        if (hasAPatch) return CheckResult.APatchFound

        findSuBinaryPath()?.let { return CheckResult.SuBinaryFound(it) }

        if (isDebugRamdiskReadable()) return CheckResult.ReadableDebugRamdisk

        detectMagiskInMounts()?.let { return CheckResult.MagiskMountFound(it) }

        if (isSuFoundViaWhich()) return CheckResult.SuBinaryViaWhich

        val debuggableProp = SystemProps.getProperty(SystemProps.SystemProperty.RO_DEBUGGABLE)
        // This is skipped for devices whose model matches the prefixes in isOnePlusModel, and the
        // check continues to the emulator test.
        if (debuggableProp == "1" && !isOnePlusModel()) return CheckResult.DebuggableBuild

        val buildChar = SystemProps.getProperty(SystemProps.SystemProperty.RO_BUILD_CHARACTERISTICS)
        // Both conditions are needed: an emulator characteristics value paired with any build type
        // other than userdebug falls through to null.
        if (buildChar == "emulator") {
            val buildType = SystemProps.getProperty(SystemProps.SystemProperty.RO_SYSTEM_BUILD_TYPE)
            if (buildType == "userdebug") return CheckResult.EmulatorDebugBuild
        }

        return null
    }

    /**
     * These are implemented in a native library. Calling one before that library is loaded throws
     * UnsatisfiedLinkError, which detectThreat converts.
     */
    external fun nativeHasMagiskApp(): Boolean
    external fun nativeHasKSUApp(): Boolean
    external fun nativeHasAPatchApp(): Boolean
}
