package app.guard

import android.app.Application
import android.util.Log
import com.brisario.mobileprotect.protection.DynamicObfuscation
import com.brisario.mobileprotect.protection.MemoryProtection
import com.brisario.mobileprotect.statuschecks.IntegrityChecks
import app.ellenor.SecurityProviderCheck
import app.ellenor.ClipboardCleaner
import app.draroto.ActivityTracker
import app.draroto.CheckState
import app.draroto.DebugChecker
import app.draroto.DraroToScanner
import app.draroto.IntegrityCheckReporter
import app.draroto.MockAppScanner
import app.draroto.NetworkWatcher
import app.draroto.RootDetector
import app.draroto.TamperDetector
import app.draroto.VirtualizationProtection
import app.monitor.Monitor
import app.bradelio.ScreenProtector
import app.session.SessionStore
import app.threat.ThreatEvent
import app.threat.ThreatType
import device.settings.DeviceSettingsChecker
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.reflect.Method
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object ProtectionManager {

    private const val TAG = "MP_ANDROID"

    /** The loaded configuration */
    @JvmField
    var config: HookIds = HookIds()

    private var initialized: Boolean = false
    private var monitor: Monitor? = null
    private val sessionStore = SessionStore()

    /** Variable containing the android application context */
    lateinit var application: Application

    /**
     * Any check launched in the setup scope that fails uncaught is logged here. Together with the
     * SupervisorJob, one failing check does not cancel the others.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e(TAG, "Error in job", exception)
        }
    }

    /**
     * Start the MobileProtect environment module.
     *
     * @param hostApplication The application context.
     * @param mobileProtectResId Resource id pointing to the MobileProtect configuration resource.
     */
    @JvmStatic
    fun start(hostApplication: Application, mobileProtectResId: Int) {
        initWithResId(hostApplication, mobileProtectResId)
    }

    /**
     * Initializes the MobileProtect APIs.
     *
     * @param hostApplication The application context.
     * @param mobileProtectXmlConfigResId Resource id pointing to the MobileProtect configuration resource.
     * @param digestSeed Defaults to -1.
     */
    @JvmStatic
    @Synchronized
    fun initWithResId(hostApplication: Application, mobileProtectXmlConfigResId: Int, digestSeed: Int = -1) {
        val initConfig = InitConfig(mobileProtectXmlConfigResId, seed = digestSeed)
        initWithConfig(hostApplication, initConfig)
    }

    /**
     * Initializes the MobileProtect APIs.
     *
     * @param hostApplication The application context.
     * @param initConfig Configuration object used to initialize mobileprotect.
     */
    @JvmStatic
    @Synchronized
    fun initWithConfig(hostApplication: Application, initConfig: InitConfig) {
        try {
            val config = HookIds()

            // Check initConfig
            initConfig.validate()

            // -1 means no configuration resource was given, so loading is refused before any state
            // changes.
            if (initConfig.getResId() == -1) {
                throw IllegalArgumentException(
                    "Invalid InitConfig: either mobileProtectXmlConfigResId must be " +
                        "different from -1 or mobileProtectConfiguration must be non-null"
                )
            }
            // Load configuration
            config.load(
                hostApplication,
                initConfig.getResId(),
                initConfig.getXmlResId()
            )

            // Set only after load returned, so a failed load leaves the previous config in place.
            ProtectionManager.application = hostApplication
            ProtectionManager.config = config

            // Track activities
            ActivityTracker.track(initConfig.getTrackedActivities())

            // On each init, a non-blank session id already in the store is reported as a
            // UserIdentifierSet threat event.
            if (sessionStore.getSessionId().isNotBlank()) {
                ThreatEvent.report(ThreatType.UserIdentifierSet, hostApplication)
            }

            // If the native library cannot be loaded, this is logged and the Kotlin-side checks
            // are still set up.
            try {
                System.loadLibrary("MobileProtect")
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e(TAG, "Failed to initialize native MP library ${Unit}")
            }

            setup(hostApplication, config)
            initialized = true
        } catch (t: Throwable) {
            t.printStackTrace()
            Log.e(TAG, "Error initializing mobileprotect${Unit}")
        }
    }

    /** Registers the default callback with the check registry */
    @JvmStatic
    fun refreshChecks() {
        CheckRegistry.add(CheckState.current())
    }

    /** Registers the default callback with the activity tracker */
    @JvmStatic
    fun cancelChecks() {
        ActivityTracker.add(CheckState.current())
    }

    /**
     * Registers a callback to be run after the mobileprotect status checks.
     *
     * @param callback The function invoked with the status check results.
     * @param repeat Whether the callback is invoked repeatedly.
     */
    @JvmStatic
    fun addCallback(callback: (status: Any, reason: Any) -> Unit, repeat: Boolean = true) {
        CheckRegistry.add(callback)
        CheckRegistry.setRepeat(repeat)
    }

    /** Registers a callback that gets the hook id of each reported threat event. */
    @JvmStatic
    fun setObservabilityCallback(callback: (code: String) -> Unit) {
        addCallback({ status, _ -> callback(status.toString()) })
    }

    /** Registers a callback that gets the id of a check that blocks. */
    @JvmStatic
    fun setTerminationCallback(callback: (code: String) -> Unit) {
        addPropsCallback({ status, _ -> callback(status.toString()) })
    }

    /** Registers a listener that gets the name of each reported threat event. */
    @JvmStatic
    fun setThreatListener(listener: (name: String) -> Unit) {
        ThreatEvent.listener = { threat -> listener(threat.name) }
    }

    @JvmStatic
    fun addPropsCallback(callback: (status: Any, reason: Any) -> Unit, repeat: Boolean = false) {
        ActivityTracker.add(callback)
        ActivityTracker.setRepeat(repeat)
    }

    private fun setup(application: Application, config: HookIds) {
        // Any earlier Monitor is stopped, and the new one that replaces it is stopped right away.
        // resumeMonitor calls resume on it.
        stopMonitor()
        monitor = Monitor(application, config.getMonitorConfig())
        stopMonitor()

        // SupervisorJob keeps sibling checks running when one fails.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + exceptionHandler)
        val launchedJobs = mutableListOf<Job>()

        // startLoading returns once async has created the Deferred, so the 100 ms bound covers
        // only the launch, not the getprop read. getProperty waits for the read.
        runBlocking {
            withTimeoutOrNull(100L) {
                SystemProps.startLoading(scope)
            }
        }

        // Each launcher's jobs are collected so they can be joined together below.
        launchedJobs.add(DynamicObfuscation.start(scope, application, config))
        launchedJobs.add(SecurityProviderCheck.launchSecurityProviderCheck(scope, application))

        launchedJobs.addAll(TamperDetector.launchChecks(scope, application))
        launchedJobs.addAll(IntegrityCheckReporter.launchChecks(scope, application))
        launchedJobs.addAll(RootDetector.launchChecks(scope, application))
        launchedJobs.addAll(DebugChecker.launchChecks(scope, application))
        launchedJobs.addAll(VirtualizationProtection.launchChecks(scope, application))

        launchedJobs.add(DraroToScanner.startScan(scope, application))
        launchedJobs.add(IntegrityChecks.launchDebuggableCheck(scope, application))
        launchedJobs.add(NetworkWatcher.awaitNetwork(scope, application))

        launchedJobs.add(MemoryProtection.start(scope, application))

        launchedJobs.add(IntegrityChecks.launchStartChecks(scope, application))
        launchedJobs.add(DeviceSettingsChecker.launchCheck(scope, application))
        launchedJobs.add(RootDetector.launchRootCheck(scope, application))
        launchedJobs.add(MockAppScanner.launchScan(scope, application))

        // This blocks the caller for at most 350 ms. On timeout only the join is cancelled, and
        // checks still running keep going in scope. A check that fails is logged by the scope's
        // exception handler and does not stop the steps below.
        runBlocking {
            withTimeoutOrNull(350L) {
                launchedJobs.joinAll()
            }
        }

        // This runs after the bounded wait, so screen and clipboard protection start whether or
        // not the checks have finished.
        ScreenProtector.install(application, config)

        val cleaner = ClipboardCleaner(application, config)
        cleaner.startMonitoring()

        // The anti-fraud module is optional and loaded reflectively when present
        if (config.isAntiFraudEnabled()) {
            try {
                val antiFraudClass = Class.forName("com.brisario.mobileprotect_antifraud.Antifraud")
                val antiFraudMethod: Method = antiFraudClass.getDeclaredMethod("initializeAntiFraud")
                // invoke(null) needs initializeAntiFraud to be static. Any failure, including a
                // missing class, is logged at debug level only.
                antiFraudMethod.invoke(null)
            } catch (_: Throwable) {
                Log.d(TAG, "Antifraud not initialized")
            }
        }
    }

    @Synchronized
    private fun stopMonitor() {
        // Errors from stopping are logged and ignored so setup continues.
        try {
            monitor?.stop()
        } catch (exc: Exception) {
            Log.d(TAG, exc.message.orEmpty())
        }
    }

    /**
     * The following function will be used to resume the monitor.
     */
    fun resumeMonitor() {
        monitor?.resume()
    }

    fun getSessionStore(): SessionStore {
        return sessionStore
    }

    val isInitialized get() = initialized
}
