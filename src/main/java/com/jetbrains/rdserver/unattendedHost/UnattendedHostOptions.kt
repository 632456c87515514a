package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Options
import java.net.NetworkInterface

// A value taken from the command line or a default, with the warning that the default gave.
class OptionWithError(val value: String, val error: String? = null)

fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("p", true, "port to listen on")
  .addOption("l", true, "address to listen on")

// This machine's first address that is not a loopback address.
fun getSshHostAddress(): String =
  NetworkInterface.getNetworkInterfaces().asSequence()
    .filter { it.isUp && !it.isLoopback }
    .flatMap { it.inetAddresses.asSequence() }
    .firstOrNull { !it.isLoopbackAddress }
    ?.hostAddress
  ?: throw IllegalStateException("this machine has no address other than loopback")

fun getUserName(): String {
  val name = System.getProperty("user.name")
  check(!name.isNullOrBlank()) { "user.name is not set" }
  return name
}
