/*
 * Answers authenticated GET requests on a status path of the built-in HTTP server, either with a
 * JSON status document or by queueing a save-all and a close of the requested projects. Every
 * literal string it uses comes from decryptString, which decodes entries of a string table that
 * the companion object builds once when the class loads. isSupported picks the requests,
 * isAccessible refuses all of them unless a token is configured, and process compares the supplied
 * token before doing any work. Decoded strings are cached per table index, so each entry is
 * decoded at most once.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import com.intellij.util.text.nullize
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import java.nio.CharBuffer
import java.security.MessageDigest

// Exposes the unattended host status over HTTP.
class UnattendedHostStatusHandler : HttpRequestHandler() {
    private val STATUS_PREFIX = decryptString(
        -610655130 + -(-988).toChar().code,
        610786200 - (-7169).toChar().code,
        129356435726742L.toInt(),
    )
    private val TOKEN_VARIABLE_NAME = decryptString(
        -610655130 + -(-991).toChar().code,
        -610655130 + -(-4561).toChar().code,
        129356435726742L.toInt(),
    )

    /**
     * Read once per handler instance; the environment variable wins over the system property, and
     * a blank value counts as absent, so token is either null or non-blank bytes.
     */
    private val token: ByteArray? = (System.getenv(TOKEN_VARIABLE_NAME).nullize(true)
        ?: System.getProperty(TOKEN_VARIABLE_NAME).nullize(true))?.toByteArray(Charsets.UTF_8)

    override fun isSupported(request: FullHttpRequest): Boolean =
        request.method() == HttpMethod.GET && request.uri().startsWith(STATUS_PREFIX)

    /**
     * With no token configured, every request is refused before process runs.
     */
    override fun isAccessible(request: HttpRequest): Boolean = token?.isNotEmpty() == true

    override fun process(
        urlDecoder: QueryStringDecoder,
        request: FullHttpRequest,
        context: ChannelHandlerContext,
    ): Boolean {
        val key = 132972512472815L
        val parameters = urlDecoder.parameters()

        val providedToken = parameters?.get(
            decryptString(-324922530 + -(-21463).toChar().code, -324922530 + -(-16150).toChar().code, key.toInt())
        )?.firstOrNull()?.nullize(true)?.toByteArray(Charsets.UTF_8)
        // MessageDigest.isEqual compares in time that does not depend on where the arrays first
        // differ; a missing parameter, a missing token or a mismatch all give 403.
        if (providedToken == null || token == null || !MessageDigest.isEqual(providedToken, token)) {
            DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN).send(
                context.channel(),
                request,
            )
            // Returning true marks the request as handled, so no other handler sees it; every
            // branch here does the same.
            return true
        }

        val extraValues = parameters[
            decryptString(-324922530 + -(-21466).toChar().code, 324922530 + (-4754).toChar().code, key.toInt())
        ]
        // With the second parameter absent or empty, the call only reads status and changes
        // nothing.
        if (extraValues.isNullOrEmpty()) {
            val json = UnattendedStatusUtil.getStatusJson()
            // Encodes the JSON as UTF-8 straight into a pooled Netty buffer, which the response
            // then owns and releases when it is written.
            val buffer = ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(json), Charsets.UTF_8)
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buffer)
            response.headers().set(
                HttpHeaderNames.CONTENT_TYPE,
                decryptString(-324922530 + -(-21468).toChar().code, 324922530 + (-23854).toChar().code, key.toInt()),
            )
            response.send(context.channel(), request)
            return true
        }

        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
        // The empty 200 is written before the actions below are queued, so the client never waits
        // for the save or close to finish.
        response.send(context.channel(), request)
        // ModalityState.any() lets the save run even while a modal dialog is open, whereas the
        // close waits with NON_MODAL until no modal dialog is showing.
        application.invokeLater(SaveAllAction, ModalityState.any())
        application.invokeLater(CloseRequestedProjectsAction(parameters), ModalityState.NON_MODAL)
        return true
    }

    // Encrypted string table, unpacked at class load and decrypted lazily per entry.
    private companion object {
        private val CHUNK_XOR_TABLE = intArrayOf(102, 58, 21, 58, 48, 24, 36)

        private val SUBSTITUTION_TABLE = intArrayOf(
            201, 59, 251, 19, 118, 174, 57, 193, 130, 248,
            78, 192, 198, 223, 43, 218, 173, 79, 244, 42,
            89, 90, 106, 156, 112, 102, 187, 23, 135, 222,
            142, 82, 249, 226, 177, 99, 103, 158, 60, 224,
            85, 76, 38, 202, 63, 236, 161, 215, 145, 117,
            128, 253, 105, 58, 163, 121, 146, 176, 153, 32,
            53, 68, 132, 69, 104, 206, 107, 93, 238, 54,
            9, 228, 154, 184, 143, 113, 232, 191, 171, 14,
            91, 169, 87, 98, 94, 180, 1, 197, 29, 208,
            233, 216, 88, 92, 219, 62, 168, 211, 138, 245,
            165, 3, 67, 0, 24, 36, 41, 227, 15, 81,
            35, 28, 205, 214, 246, 170, 47, 55, 207, 225,
            137, 129, 13, 25, 152, 160, 33, 164, 111, 247,
            64, 66, 74, 144, 44, 46, 101, 182, 147, 127,
            210, 65, 40, 162, 255, 231, 4, 124, 167, 21,
            7, 26, 183, 240, 188, 45, 6, 109, 189, 242,
            254, 235, 61, 116, 181, 166, 199, 84, 49, 80,
            86, 18, 234, 175, 204, 126, 151, 96, 203, 50,
            56, 241, 196, 119, 52, 30, 110, 150, 237, 83,
            209, 115, 12, 190, 134, 100, 172, 71, 11, 95,
            108, 200, 239, 73, 114, 125, 10, 155, 139, 179,
            194, 213, 48, 220, 178, 39, 140, 72, 8, 122,
            186, 5, 252, 136, 221, 27, 250, 20, 120, 133,
            243, 51, 148, 17, 229, 16, 2, 212, 75, 159,
            157, 37, 217, 230, 22, 149, 123, 141, 77, 97,
            185, 131, 31, 34, 70, 195,
        )

        private val ENCRYPTED_STRINGS: Array<String?>
        private val DECRYPTED_STRINGS: Array<String?>

        init {
            // Fourteen slots: the loop fills them from two packed data strings in turn.
            val strings = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var position = -1
            var chunkKey = 111
            var secondPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (index in chars.indices) {
                    // Each character is XORed with the chunk key combined with a table entry
                    // picked by its position modulo 7.
                    chars[index] = (chars[index].code xor (chunkKey xor CHUNK_XOR_TABLE[index % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < length) {
                    // The character after a chunk holds the length of the next chunk, which is why
                    // position advances one extra step at the top of the loop.
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second pass swaps in other data, a first chunk length of 31 and key 115, and
                // the loop stops once it also runs out.
                secondPart = true
                data = ""
                length = data.length
                chunkLength = 31
                position = -1
                chunkKey = 115
            }
            ENCRYPTED_STRINGS = strings
            DECRYPTED_STRINGS = arrayOfNulls(14)
        }

        private fun decryptString(id: Int, seed: Int, methodKey: Int): String {
            // The id, the method key and a fixed mask are XORed, and the low 16 bits select the
            // table slot.
            val index = (id xor methodKey xor 0xffff89df.toInt()) and 0xffff
            if (DECRYPTED_STRINGS[index] == null) {
                val chars = ENCRYPTED_STRINGS[index]!!.toCharArray()
                val offset = SUBSTITUTION_TABLE[chars[0].code and 0xff]
                val mixed = seed xor methodKey
                var evenKey = (mixed and 0xff) - offset
                // Brings the difference back into 0..255, so a low byte of 10 with an offset of 30
                // gives -20 + 256 = 236.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // (k ushr 3) or (k shl 5) masked to 8 bits rotates the key byte right by
                        // 3, for example 1 becomes 32, and it is then mixed with the decoded
                        // character, so each key depends on all earlier characters of the same
                        // parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning and caching mean later calls with the same index return the same
                // String instance without decoding again.
                DECRYPTED_STRINGS[index] = String(chars).intern()
            }
            return DECRYPTED_STRINGS[index]!!
        }
    }
}
