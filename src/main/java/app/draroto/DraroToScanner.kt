/*
 * Scans the device's installed packages for entries in a fixed tool list and reports the first
 * match it finds as a threat event. startScan launches the work in the caller's scope. Tools
 * without keywords are matched by package name alone. Only when none of those match does the scan
 * open the APK of each package listed by a keyword tool and search its classes.dex and res XML
 * text for a keyword. reportDetection always emits a detection event, and adds a blocked event and
 * activity tracking only when the check is enabled and the tool's display name is not allowed.
 */
package app.draroto

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import app.guard.HookIds
import app.threat.ThreatEvent
import app.threat.ThreatType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object DraroToScanner : CheckBase() {
    override val tag: String = HookIds.HACK_TOOL_SCANNER

    /**
     * Returns the launched Job, so the caller can cancel or join the scan.
     */
    fun startScan(scope: CoroutineScope, appContext: Application) =
        scope.launch {
            scanInstalledApps(appContext, DraroTo.entries)
        }

    private suspend fun scanInstalledApps(context: Context, tools: List<DraroTo>) {
        val installedApps = context.packageManager.getInstalledPackages(0)

        // Keyword tools land in withScan. Only one entry below has keywords, so withScan currently
        // holds a single tool.
        val (withoutScan, withScan) = tools.partition { it.keywords == null }
        val installedPackageNames = installedApps.map { it.packageName }

        (installedPackageNames.findMatchingTool(withoutScan)
            ?: installedApps.scanPackages(withScan))
                ?.let { reportDetection(it, context) }
    }

    private suspend fun List<PackageInfo>.scanPackages(
        tools: List<DraroTo>,
    ): DraroTo? {
        // These are the package names of the keyword tools only. The filter below keeps installed
        // packages in installed order, and the first package that yields a tool ends the search.
        val scanTargets = tools.flatMap { it.packageNames }

        return filter { it.packageName in scanTargets }.let { packages ->
            packages.firstNotNullOfOrNull { pkg ->
                val toolsForPackage = tools.filter { pkg.packageName in it.packageNames }
                // Any exception while opening or reading one APK turns into null for that package,
                // so the next candidate is still tried.
                runCatching {
                    val info = pkg.applicationInfo
                    val sourceApk = info?.sourceDir ?: return@firstNotNullOfOrNull null
                    val zipFile = ZipFile(sourceApk)
                    // Apps that bundle the protection library themselves are skipped
                    val hasProtectLib = zipFile.containsProtectLib()
                    // The zip is closed by hand here because the use call below is never reached
                    // on this path.
                    if (hasProtectLib) {
                        zipFile.close()
                        return@runCatching null
                    }
                    runCatching { zipFile.use { it.scanApkForTool(toolsForPackage) } }.getOrNull()
                }.getOrNull()
            }
        }
    }

    private suspend fun ZipFile.scanApkForTool(tools: List<DraroTo>): DraroTo? =
        coroutineScope {
            val dexScanJob = async {
                // classes.dex is read as text and split at line breaks, so a keyword is found only
                // if it sits within one line.
                getEntry("classes.dex")?.let { zipEntry ->
                    getInputStream(zipEntry)?.let { inputStream ->
                        inputStream.bufferedReader()
                            .use { reader ->
                                reader.lineSequence().firstNotNullOfOrNull { line ->
                                    tools.findToolByKeyword(line)
                                }
                            }
                    }
                }
            }

            val xmlScanJob = async {
                entries()
                    .asSequence()
                    .filter { entry ->
                        entry.name.startsWith("res/") && entry.name.endsWith(".xml")
                    }
                    .firstNotNullOfOrNull { entry ->
                        val xmlStream = getInputStream(entry) ?: return@firstNotNullOfOrNull null

                        xmlStream.bufferedReader().use { reader ->
                            reader.lineSequence().firstNotNullOfOrNull { line ->
                                tools.findToolByKeyword(line)
                            }
                        }
                    }
            }

            select<DraroTo?> {
                // select returns whichever job finishes first. If that value is null, awaitAll
                // waits for both and takes the first non-null, so a hit from the slower job is not
                // lost. coroutineScope still waits for both children before returning.
                dexScanJob.onAwait { it }
                xmlScanJob.onAwait { it }
            } ?: awaitAll(dexScanJob, xmlScanJob).firstNotNullOfOrNull { it }
        }

    /**
     * Matches an entry at any path, such as any ABI folder, whose name ends with this file name.
     */
    private fun ZipFile.containsProtectLib(): Boolean {
        return entries().asSequence().any { entry: ZipEntry ->
            entry.name.endsWith("libMobileProtect.so")
        }
    }

    private fun reportDetection(tool: DraroTo, context: Context) {
        ThreatEvent.report(ThreatType.CheatEngine.CheatingAttemptDetected(tool.displayName), context)

        val isEnabled = isEnabled()
        // With no rule, the allowed list is empty, so any detected tool counts as blocked whenever
        // the check is enabled.
        val allowed = hookRule()?.allowedPackages ?: emptyList()

        if (isEnabled and !allowed.contains(tool.displayName)) {
            ThreatEvent.report(ThreatType.CheatEngine.CheatingAttemptBlocked(tool.displayName), context)
            ActivityTracker.track(tag, true)
        }
    }

    private fun List<String>.findMatchingTool(tools: List<DraroTo>): DraroTo? {
        // If two tools share a package name, toMap keeps the later tool.
        val toolMap = tools.flatMap { tool ->
            tool.packageNames.map { pkg -> pkg to tool }
        }.toMap()

        // The result follows installed-package order, not tool order.
        return firstNotNullOfOrNull { pkg -> toolMap[pkg] }
    }

    /**
     * This is a case-sensitive substring test. Tools with null keywords never match, and among
     * tools that do match, the first in list order wins.
     */
    private fun List<DraroTo>.findToolByKeyword(line: String): DraroTo? {
        return firstOrNull { tool ->
            tool.keywords?.any { keyword -> line.contains(keyword) } == true
        }
    }

    /**
     * displayName is what gets reported and compared against the allowed list. A non-null keywords
     * list moves a tool from the name-only check to the APK content scan.
     */
    enum class DraroTo(
        val displayName: String,
        val packageNames: List<String>,
        val keywords: List<String>? = null,
    ) {
        GameGuardian("GameGuardian", listOf("catch_.me_.if_.you_.can_", "com.ifz.ghku.lftak.ejidz")),
        LuckyPatcher(
            "LuckyPatcher",
            listOf("ru.aaaaacax.installer", "ru.aaaaaccy.installer", "com.luckypatchers.installer"),
        ),
        Hackerbot("HackerBot", listOf("net.hackerbot.hbsiteapp")),
        XModGames("XModGames", listOf("com.xmodlite", "com.xmodgame", "com.game.easytweak")),
        FreedomAPK("FreedomAPK", listOf("cc.madkite.freedom")),
        Wyflac("Wyflac", listOf("com.spotify.music", "com.instagram.android"), listOf("wyflac.com")),
        HackAppData("HackAppData", listOf("com.gmail.sampleuser.appdm")),
        LuluBox("LuluBox", listOf("com.lulu.lulubox", "com.lulu.luluboxpro")),
        GameKiller("GameKiller", listOf("com.gk.speed.booster.tool")),
        SBGameHacker("SBGameHacker", listOf("com.sbgamehacker", "org.sbtools.gamehack")),
        CreeHack("CreeHack", listOf("apps.sampledev.hack")),
        LeoPlayCard("LeoPlayCard", listOf("com.leo.playcard")),
        GameCIH("GameCIH", listOf("io.gonative.android.yknnba", "io.gonative.android.bebenq")),
    }
}
