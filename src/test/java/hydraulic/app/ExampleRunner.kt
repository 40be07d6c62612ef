package hydraulic.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.readText

/** Starts the example app in a child JVM as a user would, with its folders and install folder in [home]. */
class ExampleRunner(val home: Path) {
    val cache: Path get() = home.resolve(".cache/example")
    val logs: Path get() = home.resolve(".local/state/example")
    val latestLog: String get() = logs.resolve("log.latest.txt").readText()
    val agreed = mapOf("EXAMPLE_AGREE_TO_LICENSE" to "1")

    /** A folder holding a.txt and b.txt. */
    fun folder(): Path = home.resolve("dir").createDirectories().also { dir ->
        dir.resolve("a.txt").createFile()
        dir.resolve("b.txt").createFile()
    }

    class Result(val exitCode: Int, val out: String, val err: String) {
        /** The output with line breaks and runs of spaces as one space, as mordant wraps notices to 80 columns. */
        val outWords get() = out.replace(Regex("\\s+"), " ")
        val errWords get() = err.replace(Regex("\\s+"), " ")
    }

    private fun command(args: Array<out String>) = listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=$home", "-Dapp.dir=$home",
        "-cp", System.getProperty("java.class.path"), "example.ExampleKt", *args
    )

    private fun builder(command: List<String>, env: Map<String, String>) = ProcessBuilder(command).apply {
        val terminalSettings = setOf("LOGGING", "CI", "NO_COLOR", "FORCE_COLOR", "COLORTERM", "COLUMNS", "LINES")
        environment().keys.removeAll { it.startsWith("XDG_") || it.startsWith("EXAMPLE_") || it in terminalSettings }
        environment().putAll(env)
    }

    /** Runs without a terminal: no input, output to files. */
    fun run(vararg args: String, env: Map<String, String> = emptyMap()): Result {
        val out = File.createTempFile("out", ".txt", home.toFile())
        val err = File.createTempFile("err", ".txt", home.toFile())
        val process = builder(command(args), env).redirectInput(File("/dev/null")).redirectOutput(out).redirectError(err).start()
        check(process.waitFor(60, TimeUnit.SECONDS)) { "the example did not end" }
        return Result(process.exitValue(), out.readText().also { out.delete() }, err.readText().also { err.delete() })
    }

    /** Runs in an 80x24 terminal made by `script`; [dialog] waits for what the app shows and types answers. */
    fun inTerminal(vararg args: String, env: Map<String, String> = emptyMap(), dialog: Terminal.() -> Unit = {}): Result {
        val shell = "stty rows 24 cols 80; exec " + command(args).joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
        val process = builder(listOf("script", "-qfec", shell, "/dev/null"), env + ("TERM" to "xterm")).start()
        val terminal = Terminal(process)
        try {
            terminal.dialog()
            check(process.waitFor(60, TimeUnit.SECONDS)) { "the example did not end; it showed:\n${terminal.output}" }
        } finally {
            process.destroyForcibly()
        }
        return Result(process.exitValue(), terminal.output, "")
    }

    class Terminal(private val process: Process) {
        private val buffer = StringBuffer()
        private var seen = 0
        val output: String get() = buffer.toString()

        init {
            thread(isDaemon = true) {
                val reader = process.inputStream.reader()
                val chunk = CharArray(4096)
                while (true) buffer.append(chunk, 0, reader.read(chunk).takeIf { it >= 0 } ?: break)
            }
        }

        /** Waits until [text] appears after what was expected before. */
        fun expect(text: String) {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (buffer.indexOf(text, seen) < 0) {
                check(System.nanoTime() < deadline) { "'$text' did not appear in:\n$buffer" }
                Thread.sleep(50)
            }
            seen = buffer.indexOf(text, seen) + text.length
        }

        fun type(text: String) = process.outputStream.run { write(text.toByteArray()); flush() }
    }
}

/** A crash-report server on this machine that keeps each POSTed body and answers [status]. */
class CrashReportReceiver(status: Int = 200) : AutoCloseable {
    val reports = CopyOnWriteArrayList<String>()
    val userAgents = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            reports += exchange.requestBody.readAllBytes().decodeToString()
            userAgents += exchange.requestHeaders.getFirst("User-Agent")
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    val env = mapOf("EXAMPLE_CRASH_REPORT_URL" to "http://127.0.0.1:${server.address.port}/")

    override fun close() = server.stop(0)
}
