/*
 * Each test builds a gzip-compressed patch in memory, writes it and a base into temporary files,
 * and runs DeltaPatch.apply against the expected target's size and SHA-256. One case checks that a
 * base range plus a literal rebuilds the target byte for byte. The others expect
 * IllegalArgumentException with no output file left behind.
 */
package tz.co.julio.replica.manager

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** DeltaPatch rebuilds the target from base ranges and literal records, and refuses a patch that doesn't add up. */
class DeltaPatchTest {
    @get:Rule val folder = TemporaryFolder()

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The header holds four fixed bytes, the base and target lengths as longs, then both SHA-256
     * digests. All of these match base and target, so a refusal can only come from the records the
     * caller writes after it.
     */
    private fun patch(base: ByteArray, target: ByteArray, records: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            DataOutputStream(GZIPOutputStream(bytes)).use { out ->
                out.write(byteArrayOf(0x52, 0x50, 0x44, 0x31))
                out.writeLong(base.size.toLong()); out.writeLong(target.size.toLong())
                out.write(MessageDigest.getInstance("SHA-256").digest(base)); out.write(MessageDigest.getInstance("SHA-256").digest(target))
                out.records()
            }
        }.toByteArray()

    private fun run(base: ByteArray, target: ByteArray, patchBytes: ByteArray, output: File) {
        val baseFile = folder.newFile().apply { writeBytes(base) }
        val patchFile = folder.newFile().apply { writeBytes(patchBytes) }
        // The download entry carries the real size and hash of both the base and the patch file,
        // so only the patch contents differ between cases.
        val delta = DeltaDownload(9, base.size.toLong(), sha(base), patchBytes.size.toLong(), sha(patchBytes), "rpd1")
        DeltaPatch.apply(baseFile, patchFile, output, delta, target.size.toLong(), sha(target))
    }

    @Test
    fun rebuildsTheTarget() {
        val base = "The old package body, version nine.".toByteArray()
        val target = "The old package body, version ten!".toByteArray()
        val output = File(folder.root, "out.apk")
        run(base, target, patch(base, target) {
            // Copies base bytes from 0 for 30, giving "The old package body, version ". The
            // literal record then adds the 4 bytes "ten!" for the 34-byte target, and 0 ends the
            // records.
            writeByte(1); writeLong(0); writeLong(30)
            writeByte(2); writeLong(4); write("ten!".toByteArray())
            writeByte(0)
        }, output)
        assertArrayEquals(target, output.readBytes())
    }

    @Test
    fun refusesARangeOutsideTheBaseAndRemovesTheOutput() {
        val base = "abcdef".toByteArray()
        val target = "abcdefgh".toByteArray()
        val output = File(folder.root, "out.apk")
        assertThrows(IllegalArgumentException::class.java) {
            // Whether 8 is read as a length or as an end, the range passes the end of the 6-byte
            // base.
            run(base, target, patch(base, target) { writeByte(1); writeLong(2); writeLong(8); writeByte(0) }, output)
        }
        assertFalse(output.exists())
    }

    @Test
    fun refusesAnUnknownRecordTrailingBytesOrAShortTarget() {
        val base = "abcdef".toByteArray()
        val target = "abcdef".toByteArray()
        val output = File(folder.root, "out.apk")
        listOf<DataOutputStream.() -> Unit>(
            { writeByte(3); writeByte(0) },
            { writeByte(1); writeLong(0); writeLong(6); writeByte(0); writeByte(0) },
            { writeByte(1); writeLong(0); writeLong(5); writeByte(0) },
        ).forEach { records ->
            assertThrows(IllegalArgumentException::class.java) { run(base, target, patch(base, target, records), output) }
            // The same output path is checked after every case, so none of the three may leave a
            // file behind.
            assertFalse(output.exists())
        }
    }
}
