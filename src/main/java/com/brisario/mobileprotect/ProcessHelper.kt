/*
 * Runs an external command with a short timeout and drains its output and error on two threads
 * that share one AtomicBoolean failure flag. It returns the output only when the run was clean.
 * runCommand is a separate path that passes the command string to a native function.
 */
package com.brisario.mobileprotect

import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the given [command] with the given [timeoutMs] (defaults to 200) and captures standard output.
 * If the process can't be started, a stream can't be read or anything was written to standard error,
 * then null is returned otherwise the trimmed standard output is returned.
 */
internal fun runProcess(command: Array<String>, timeoutMs: Long = 200): String? {
    val process = try {
        ProcessBuilder(*command).start()
    } catch (t: Throwable) {
        // Throwable is caught, so a missing binary or a refused start both give null.
        return null
    }

    // The reader threads set it and this thread reads it; the atomic makes their writes visible
    // here.
    val processInterrupted = AtomicBoolean(false)
    // Each builder is written only by its reader thread and read here after a completed join, or
    // not read at all when the flag is set.
    val stdOut = StringBuilder()
    val stdErr = StringBuilder()

    // Both streams are drained on their own threads, so a process that fills one pipe buffer
    // cannot stall while waitForProcess waits on it.
    val stdOutThread = Thread {
        readInputStream(process, processInterrupted, stdOut)
    }.apply { start() }

    val stdErrThread = Thread {
        readErrorStream(process, processInterrupted, stdErr)
    }.apply { start() }

    // False means the timeout elapsed before the process exited.
    val processExited = process.waitForProcess(timeoutMs, TimeUnit.MILLISECONDS)
    try {
        if (!processExited) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // destroyForcibly needs API 26; below that, destroy is the only choice.
                process.destroyForcibly()
            } else {
                process.destroy()
            }
            // After destroying, waitFor blocks until the process ends, so both readers reach end
            // of stream.
            process.waitFor()
        }

        // Each join is capped at 50 ms; a reader still running then gives null, as its output is
        // not complete.
        stdOutThread.join(50)
        stdErrThread.join(50)
        if (stdOutThread.isAlive || stdErrThread.isAlive) processInterrupted.set(true)
    } catch (e: InterruptedException) {
    }

    // Any standard error text, a read failure or a reader still running gives null.
    return if (!processInterrupted.get() && stdErr.isEmpty()) {
        // E.g. output "a\nb\n" with nothing on stderr returns "a\nb".
        stdOut.toString().trim()
    } else {
        null
    }
}

/**
 * The loop ends at end of stream, which comes when the process closes stdout or is destroyed.
 */
private fun readInputStream(
    process: Process,
    processInterrupted: AtomicBoolean,
    stdOut: StringBuilder
) {
    try {
        val inputStream = BufferedReader(InputStreamReader(process.inputStream))
        inputStream.use {
            // Lines are rejoined with '\n'; the last trailing newline is removed by trim.
            inputStream.lineSequence().forEach { outputLine: String ->
                stdOut.append(outputLine)
                stdOut.append('\n')
            }
        }
    } catch (t: Exception) {
        processInterrupted.set(true)
    }
}

/**
 * Every line appends a newline, so even one empty line on stderr makes stdErr non-empty and the
 * result null.
 */
private fun readErrorStream(
    process: Process,
    processInterrupted: AtomicBoolean,
    stdErr: StringBuilder
) {
    try {
        val errorStream = BufferedReader(InputStreamReader(process.errorStream))
        errorStream.use {
            errorStream.lineSequence().forEach { outputLine: String ->
                stdErr.append(outputLine)
                stdErr.append('\n')
            }
        }
    } catch (t: Exception) {
        processInterrupted.set(true)
    }
}

/**
 * Runs the given [command] through native code.
 */
fun runCommand(command: String) = nativeRunCommand(command)

/**
 * An external function: the JVM looks it up in a loaded native library, and UnsatisfiedLinkError
 * is thrown at the call if none provides it.
 */
private external fun nativeRunCommand(command: String): String

// Process.waitFor(timeout, unit) needs API 26; below that, exitValue() is polled until the timeout.
private fun Process.waitForProcess(timeout: Long, timeUnit: TimeUnit): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return this.waitFor(timeout, timeUnit)
    }

    val startTime = System.nanoTime()
    // rem starts as the whole timeout in nanoseconds, e.g. 200 ms is 200,000,000 ns.
    var rem = timeUnit.toNanos(timeout)

    do {
        try {
            // exitValue throws IllegalThreadStateException while the process runs, so reaching the
            // return means it has exited.
            this.exitValue()
            return true
        } catch (ex: IllegalThreadStateException) {
            // Sleeps the remaining milliseconds plus one, capped at 100 ms; a 200 ms timeout polls
            // roughly every 100 ms.
            if (rem > 0) Thread.sleep(
                (TimeUnit.NANOSECONDS.toMillis(rem) + 1).coerceAtMost(100)
            )
        }
        // Remaining time is measured from the start, so oversleeping never extends the total wait.
        rem = timeUnit.toNanos(timeout) - (System.nanoTime() - startTime)
    } while (rem > 0)
    // Reached when the deadline passed without an exit; runProcess then destroys the process.
    return false
}
