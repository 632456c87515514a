/*
 * Implements a command-line starter that opens one project on a host in direct mode, without a
 * lobby, then publishes join links and a status file for it. Before any arguments are read, the
 * companion object builds a table of packed strings when the class loads, and `decodeString` turns
 * entries of that table into text on demand and caches them. `processExternalCommandLineAsync`
 * parses the options, resolves the SSH host, user and port, and opens the project. It then logs
 * and prints the direct, HTTP and Gateway links and writes one JSON status file per pid in two
 * places. `Linkage` caches a call site built once through a bootstrap method on `StringTable`, and
 * that call site supplies the status directory.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.ide.model.StringTable
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.links.ProjectSshLinks
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.io.FileAlreadyExistsException

class UnattendedHostNoLobbyStarter: UnattendedHostStarterBase() {
  companion object {
    // per-position masks used when unpacking the packed string table
    private val unpackMasks = intArrayOf(100, 116, 15, 76, 105, 25, 87)

    // substitution table selecting the starting shift of each packed string
    private val shiftTable = intArrayOf(
      53, 230, 242, 151, 6, 87, 222, 74, 228, 14,
      241, 117, 24, 156, 124, 86, 63, 238, 216, 249,
      221, 121, 118, 179, 204, 232, 234, 43, 252, 89,
      8, 77, 168, 41, 186, 174, 79, 196, 235, 233,
      248, 120, 42, 247, 239, 137, 158, 229, 199, 181,
      36, 18, 157, 202, 68, 116, 105, 97, 237, 112,
      213, 205, 219, 10, 110, 54, 155, 82, 21, 69,
      135, 65, 5, 246, 254, 64, 217, 58, 25, 187,
      150, 29, 194, 26, 190, 4, 164, 51, 113, 111,
      182, 167, 129, 198, 173, 128, 84, 154, 16, 47,
      38, 200, 83, 144, 148, 50, 209, 251, 94, 183,
      28, 12, 220, 197, 80, 92, 27, 134, 91, 253,
      107, 93, 147, 39, 208, 33, 226, 224, 70, 1,
      23, 189, 126, 2, 255, 66, 104, 81, 11, 101,
      225, 136, 127, 100, 3, 55, 140, 34, 48, 31,
      22, 172, 236, 122, 15, 176, 0, 244, 142, 153,
      72, 212, 125, 67, 131, 99, 46, 106, 211, 71,
      37, 9, 132, 103, 88, 56, 75, 13, 163, 141,
      133, 193, 85, 109, 245, 123, 17, 35, 207, 73,
      152, 96, 62, 102, 76, 143, 119, 188, 227, 166,
      40, 161, 145, 215, 95, 44, 231, 195, 178, 98,
      146, 30, 206, 61, 108, 184, 59, 20, 192, 170,
      210, 243, 218, 115, 201, 45, 78, 19, 191, 165,
      250, 139, 159, 185, 7, 52, 223, 175, 203, 162,
      169, 171, 49, 32, 90, 57, 60, 114, 177, 240,
      180, 130, 149, 138, 160, 214
    )

    /**
     * Companion properties initialise in the order they are written, so this table and the cache
     * below must stay above the first `decodeString` call; moved lower, they would still be null
     * when `cliPrefix` is built.
     */
    private val encodedStrings: Array<String?> = unpackStringTable()
    /**
     * Has the same 52 slots as the packed table, so every index that `decodeString` derives must
     * fall in 0..51.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(52)

    @JvmField
    val cliPrefix: String = decodeString(617441301, 617439366, 24222998118818L.toInt())

    @JvmField
    val commandName: String = decodeString(617441300, -617438982, 24222998118818L.toInt())

    /**
     * Built once and shared by parsing and by every help printout.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * The second pass starts at the count the first pass returns, so the two blobs fill the table
     * end to end without gaps.
     */
    private fun unpackStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(52)
      val count = unpackStrings("", 14, 77, table, 0)
      unpackStrings("", 43, 98, table, count)
      return table
    }

    // Each chunk is preceded by its length; the first chunk's length is given separately.
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        // Each character is XORed with the chunk mask combined with a per-position mask that
        // repeats every seven characters, so the character at index 8 uses `unpackMasks[1]`.
        val chars = blob.substring(offset, offset + length).toCharArray()
        var index = 0
        // The do-while body always runs once, so every chunk must hold at least one character.
        do {
          chars[index] = (chars[index].code xor (mask xor unpackMasks[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        into[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) {
          return count
        }
        // The next chunk's length is read from the code of a single character, which limits each
        // chunk to 65535 characters.
        length = blob[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the three values XORed together pick the slot, and the result must
      // lie inside the table.
      val index = (id xor key xor 0xffffa985.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character selects the starting shift from the
        // substitution table.
        val shift = shiftTable[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key comes from the low byte and the odd key from the second byte of seed XOR
        // key. Each has the shift subtracted and is wrapped into 0..255; for example, a byte of 10
        // with a shift of 20 gives -10, which becomes 246.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Characters alternate between the two keys. After each character, its key is rotated
        // right by three bits within a byte and XORed with the decoded character; for example,
        // 0x81 rotates to 0x30. Each output therefore depends on every earlier character of the
        // same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    // Calls the target of a call site created by the bootstrap method.
    private fun linkedStringCall(argument: Any?, siteKey: Long, key: Long): String {
      val linked = Linkage.cells.get(22) ?: try {
        Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null)
      }
      catch (error: LinkageError) {
        Linkage.keep(22, null, error)
      }
      return (linked.get() as CallSite).target.invokeExact(argument, siteKey, key) as String
    }

    /**
     * Looks up a static `bootstrap` method on `StringTable` with the standard (Lookup, String,
     * MethodType)CallSite shape and caches it in cell 1. Reflective failures are stored as the
     * matching `LinkageError`.
     */
    private fun bootstrapHandle(): MethodHandle {
      val linked = Linkage.cells.get(1) ?: try {
        Linkage.keep(1, MethodHandles.lookup().findStatic(StringTable::class.java, "bootstrap", bootstrapType()), null)
      }
      catch (error: ReflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(error))
      }
      catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType =
      MethodType.methodType(CallSite::class.java, arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

    private fun stringCallType(): MethodType =
      MethodType.methodType(String::class.java, arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))
  }
  /**
   * Decodes on each call, but the cache makes every call after the first a plain array read.
   */
  override fun getCommandName(): String = decodeString(-6029220 - 14824, 6029220 + 8978, 64089508048881L.toInt())

  override fun processExternalCommandLineAsync(args: MutableList<String>, currentDirectory: String?): Future<CliResult> {
    val siteKey = 38118485290098L
    // Keeps only the low 32 bits of the long; the full long is passed on to the call site below.
    val stringKey = siteKey.toInt()
    val cli = DefaultParser()
    val cmd = // parse the command line arguments
      try {
        cli.parse(cliOptions, args.toTypedArray())
      }
      catch (ex: ParseException) {
        return printHelpAndExitWithError(decodeString(-650500410 - 24786, 650500410 + 40486, stringKey), cliOptions)
      }

    if (cmd.hasOption(decodeString(-650500410 - 24787, 650500410 + 15633, stringKey))) {
      return printHelpAndExitWithError(decodeString(-650500410 - 24788, -650500410 - 29288, stringKey), cliOptions)
    }
    logger.info(decodeString(-650500410 - 24789, 650500410 + 10374, stringKey))

    // The default project does not count as open, so a host with only that project ends with exit
    // code 2.
    val projects = ProjectManager.getInstance().openProjects.filter { !it.isDefault }

    if (projects.isEmpty()) {
      val exitMessage = decodeString(-650500410 - 24777, -650500410 - 24748, stringKey)
      logger.warn(exitMessage)
      return CompletableFuture.completedFuture(CliResult(2, exitMessage))
    }


    // Switches the manager to direct mode before the project is opened.
    UnattendedHostManager.getInstance().setDirectMode()

    // A value that is not a number throws `NumberFormatException` here, and nothing in this method
    // catches it.
    val port = cmd.getOptionValue('p')?.let { Integer.parseInt(it) }
    // `getByName` may resolve a host name, so a name that cannot be resolved fails at this point.
    val lobbyAddress = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }
    val errors = mutableListOf<String>()
    val sshLinkHost = getSshLinkHost(cmd)
    // Missing host or user values don't stop the command; their warnings are collected and shown
    // later with the links.
    sshLinkHost.error?.let { errors.add(it) }
    val sshLinkUser = getSshLinkUser(cmd).apply { error?.let { errors.add(it) } }
    // If the SSH port option is missing, the method logs and records a warning and uses 22.
    // Otherwise it parses the option again in the else branch.
    val sshLinkPort = if (cmd.getOptionValue(decodeString(-650500410 - 24780, 650500410 + 35737, stringKey))?.let { Integer.parseInt(it) } == null) {
      val warning = decodeString(-650500410 - 24781, 650500410 + 41294, stringKey)
      logger.warn(warning)
      errors.add(warning)
      22
    }
    else {
      cmd.getOptionValue(decodeString(-650500410 - 24782, 650500410 + 28145, stringKey))?.let { Integer.parseInt(it) }!!
    }
    // Exactly two positional arguments are required, and `check` throws `IllegalStateException`
    // when the count is wrong. Only the second one, the project path, is used.
    check(cmd.args.size >= 2) { decodeString(-650500410 - 24799, -650500410 - 37804, stringKey) }
    check(cmd.args.size <= 2) { decodeString(-650500410 - 24800, 650500410 + 42292, stringKey) }
    val remoteProjectPath = cmd.args[1]

    // Failing to open the project is logged and returned as exit code 1 with the exception
    // message.
    val directAddress = runCatching {
      UnattendedHostManager.openProjectAndGetDirectAddress(remoteProjectPath, lobbyAddress, port)
    }.getOrElse {
      logger.error(it)
      return CompletableFuture.completedFuture(CliResult(1, it.message))
    }

    val pid = ProcessHandle.current().pid()
    println(decodeString(-650500410 - 24803, -650500410 - 24620, stringKey) + pid)
    logger.info(decodeString(-650500410 - 24804, 650500410 + 12205, stringKey) + pid)
    logger.info(decodeString(-650500410 - 24805, -650500410 - 36022, stringKey) + directAddress.address.second)
    logger.info(decodeString(-650500410 - 24806, 650500410 + 37722, stringKey) + "***")
    // Throws if the opened project has no direct link.
    val joinLink = directAddress.project.remoteDevDirectLink()!!
    logger.info(decodeString(-650500410 - 24791, -650500410 - 21942, stringKey) + joinLink)
    val sshLinkProjectPath = PathManager.getHomePath()
    logger.info(decodeString(-650500410 - 24793, 650500410 + 14186, stringKey) + sshLinkProjectPath)
    logger.info(decodeString(-650500410 - 24794, 650500410 + 41176, stringKey) + remoteProjectPath)
    val connectionDetails = SshLinkConnectionDetails(sshLinkProjectPath, remoteProjectPath, sshLinkHost.value, sshLinkPort, sshLinkUser.value)
    // The same parameters produce both the HTTP and the Gateway URL, and both are stored on the
    // project so they can be retrieved later.
    val sshInvocationLink = RemoteDevProtocolUtil.createHttpUrl(connectionDetails.toParams())
    logger.info(decodeString(-650500410 - 24795, -650500410 - 32223, stringKey) + sshInvocationLink)
    val sshGatewayLink = RemoteDevProtocolUtil.createGatewayUrl(connectionDetails.toParams())
    logger.info(decodeString(-650500410 - 24796, -650500410 - 30645, stringKey) + sshGatewayLink)
    ProjectSshLinks.getInstance(directAddress.project).setLinks(sshInvocationLink, sshGatewayLink)

    prettyPrintLinks(joinLink, sshInvocationLink, sshGatewayLink, errors)

    // Writing the status file is best effort: any `Throwable` is logged as a warning and the
    // command still returns OK.
    try {
      val newStatus = UnattendedStatusUtil.getStatus(arrayOf(directAddress.project))
      newStatus.projects.firstOrNull()?.dateLastOpened = System.currentTimeMillis()
      if (newStatus.projects.isNotEmpty()) {
        // The call site maps the decoded argument and the two long keys to the status directory
        // path.
        val statusDir = Paths.get(linkedStringCall(decodeString(-650500410 - 24798, 650500410 + 18823, stringKey), 7968929078812429456L, siteKey))
        // Two files, each named by the pid, go into two subdirectories of the status directory.
        val fileNames = listOf(
          statusDir.resolve(decodeString(-650500410 - 24815, 650500410 + 33444, stringKey)).resolve(pid.toString()),
          statusDir.resolve(decodeString(-650500410 - 24816, -650500410 - 34648, stringKey)).resolve(pid.toString())
        )
        for (file in fileNames) {
          // An existing file is accepted under either exception type, and `write` then replaces
          // its content.
          try {
            file.createFile()
          }
          catch (ignored: FileAlreadyExistsException) {
            // an existing file is overwritten below
          }
          catch (ignored: java.nio.file.FileAlreadyExistsException) {
            // an existing file is overwritten below
          }
          file.write(newStatus.toJson())

        }
        // Only the first file is deleted when the project's lifetime ends; the second one stays.
        directAddress.project.lifetime.onTerminationIfAlive(DeleteStatusFileAction(fileNames[0]))
      }
      else {
        // An empty status reaches the catch below and ends up only as a warning.
        throw IllegalArgumentException(decodeString(-650500410 - 24797, -650500410 - 40489, stringKey))
      }
    } catch (e: Throwable) {
      logger.warn(decodeString(-650500410 - 24819, 650500410 + 39548, stringKey), e)
    }

    return CompletableFuture.completedFuture(CliResult.OK)
  }

  /**
   * Holds either a linked value or the error from linking it. `get` rethrows that error, so every
   * caller of a failed cell sees the same failure.
   */
  private class Linkage(
    val value: Any?,
    val error: LinkageError?,
  ) {
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * There are 32 slots, of which this class uses cells 1 and 22.
       */
      val cells = AtomicReferenceArray<Linkage>(32)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // The first writer wins a race. Returning the cell's current content gives every racer the
        // same instance, even one whose own value was discarded.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)
      }

      /**
       * Errors pass through unchanged, while any other throwable is wrapped in
       * `BootstrapMethodError`. This includes the `ClassCastException` and
       * `WrongMethodTypeException` thrown by the two checks.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // The third argument is the expected `MethodType`, and the target must match it exactly.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        }
        catch (error: Error) {
          throw error
        }
        catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * A cause that is already a `LinkageError` is returned as it is. Otherwise the later checks
       * override the default `IncompatibleClassChangeError`, and the new error keeps the original
       * cause, or the exception itself if there is none.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        error.initCause(thrown.cause ?: thrown)
        return error
      }
    }
  }

  /**
   * An explicit option value is returned with no error. Otherwise the detected address is used
   * along with a warning that is later shown to the user. If detection fails, it is only logged
   * and a decoded default value is returned with no error.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val stringKey = 102387373555722L.toInt()
    var value = commandLine.getOptionValue(decodeString(351791880 + 32417, 351791880 + 30285, stringKey))
    var error: String? = null
    if (value != null) {
      return OptionWithError(value)
    }
    try {
      value = getSshHostAddress()
      error = decodeString(351791880 + 32416, 351791880 + 29269, stringKey) + value + decodeString(351791880 + 32415, -351791880 - 25814, stringKey)
      logger.warn(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(351791880 + 32414, 351791880 + 13142, stringKey) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decodeString(351791880 + 32413, -351791880 - 21343, stringKey), e)
    }
    return OptionWithError(value ?: decodeString(351791880 + 32412, -351791880 - 9107, stringKey), error)
  }

  /**
   * Works like the host lookup: an explicit user wins, the detected name brings a warning, and a
   * failed detection falls back to a decoded default.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val stringKey = 45800661090980L.toInt()
    var value = commandLine.getOptionValue(decodeString(870173730 - 41237, -870173730 + 48429, stringKey))
    var error: String? = null
    if (value != null) {
      return OptionWithError(value)
    }
    try {
      value = getUserName()
      error = decodeString(870173730 - 41238, 870173730 - 42752, stringKey) + value + decodeString(870173730 - 41235, -870173730 + 21825, stringKey)
      logger.warn(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(870173730 - 41236, -870173730 + 36566, stringKey) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decodeString(870173730 - 41233, -870173730 + 29981, stringKey), e)
    }
    return OptionWithError(value ?: decodeString(870173730 - 41234, -870173730 + 36077, stringKey), error)
  }

}
