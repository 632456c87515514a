/*
 * Base for the host's own commands: a subclass names its command and handles the arguments, and
 * uses the helpers here to print usage on bad input, or the links it produced with any warnings
 * after them.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

// A command that the host runs from its own command line.
abstract class UnattendedHostStarterBase {
  protected val logger: Logger = Logger.getInstance(javaClass)

  abstract fun getCommandName(): String

  abstract fun processExternalCommandLineAsync(args: MutableList<String>, currentDirectory: String?): Future<CliResult>

  protected fun printHelpAndExitWithError(message: String, options: Options): Future<CliResult> {
    println(message)
    HelpFormatter().printHelp(getCommandName(), options)
    // The future is already completed, so a caller's get() returns at once; exit code 1 marks the
    // failure and the message travels with it.
    return CompletableFuture.completedFuture(CliResult(1, message))
  }

  protected fun prettyPrintLinks(joinLink: String, httpLink: String, gatewayLink: String, errors: List<String>) {
    println("Join link: $joinLink")
    println("HTTP link: $httpLink")
    println("Gateway link: $gatewayLink")
    for (error in errors) {
      println("Warning: $error")
    }
  }
}
