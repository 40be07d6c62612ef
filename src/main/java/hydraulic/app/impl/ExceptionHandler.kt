package hydraulic.app.impl

import hydraulic.utils.error.UserError
import java.io.IOException
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.ParameterException
import picocli.CommandLine.ParseResult

/** Shows an exception from startup or from the command, and turns it into the exit code. */
internal class ExceptionHandler(@Suppress("unused") private val instance: AppFrameworkInstance) : IExecutionExceptionHandler {
    /** [commandLine] is null for exceptions from startup. */
    override fun handleExecutionException(ex: Exception, commandLine: CommandLine?, parseResult: ParseResult?): Int {
        System.err.println(RenderableException(ex))
        // A Logger call before setupTinyLog would stop it configuring logging.
        if (Configuration.isFrozen()) {
            Logger.error(ex, "Command failed")
        }
        return exitCode(ex)
    }

    companion object {
        /**
         * 2 for the user's mistakes and the errors that RenderableException shows as such (missing
         * files are IOExceptions too); 1 for a crash.
         */
        fun exitCode(ex: Throwable): Int = when (ex) {
            is UserError, is ParameterException, is IOException -> 2
            else -> 1
        }
    }
}
