/*
 * Rebuilds a target file from a base file and a gzip-compressed delta patch, and computes SHA-256
 * hex digests. apply checks sizes, paths and the hashes of base and patch, then reads a header
 * that must repeat them. It replays copy records into output while hashing what it writes, and
 * accepts only an end record at exactly the target size and hash. Any failure deletes output.
 */
package tz.co.julio.replica.manager

import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

internal object DeltaPatch {
    /**
     * Upper bound for both base and target sizes: 120 × 1024 × 1024 = 125,829,120 bytes.
     */
    const val MAX_BYTES = 120L * 1024L * 1024L

    /**
     * Reads in 64 KiB chunks and calls checkpoint before every read, including the final one that
     * hits end of file; an exception from checkpoint stops hashing.
     */
    fun hash(file: File, checkpoint: () -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkpoint()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    fun apply(
        base: File,
        patch: File,
        output: File,
        delta: DeltaDownload,
        targetBytes: Long,
        targetSha256: String,
        checkpoint: () -> Unit = {},
    ) {
        // The cheap size and path checks run before the base and patch are hashed.
        require(targetBytes in 1..MAX_BYTES && delta.baseBytes in 1..MAX_BYTES)
        require(output.canonicalFile != base.canonicalFile && output.canonicalFile != patch.canonicalFile)
        // Output must be absent or empty, so existing content is never overwritten.
        require(!output.exists() || output.length() == 0L)
        require(base.isFile && base.length() == delta.baseBytes && hash(base, checkpoint) == delta.baseSha256)
        require(patch.isFile && patch.length() == delta.bytes && hash(patch, checkpoint) == delta.sha256)
        try {
            DataInputStream(GZIPInputStream(patch.inputStream().buffered())).use { input ->
                val magic = ByteArray(4)
                input.readFully(magic)
                require(magic.contentEquals(byteArrayOf(0x52, 0x50, 0x44, 0x31)))
                // The header sizes must match the expected base and target sizes exactly.
                require(input.readLong() == delta.baseBytes && input.readLong() == targetBytes)
                val baseHash = ByteArray(32)
                val targetHash = ByteArray(32)
                input.readFully(baseHash)
                input.readFully(targetHash)
                require(baseHash.hex() == delta.baseSha256 && targetHash.hex() == targetSha256)
                RandomAccessFile(base, "r").use { baseFile ->
                    output.outputStream().buffered().use { out ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        var written = 0L
                        var records = 0
                        while (true) {
                            checkpoint()
                            // Caps the loop at 50,000 records, so a patch made of many tiny
                            // records cannot run without bound.
                            require(++records <= 50_000)
                            // 0 ends the patch, 1 copies a range of the base, 2 copies literal bytes from the patch.
                            when (val opcode = input.readUnsignedByte()) {
                                0 -> {
                                    // The end record is accepted only when every target byte is
                                    // written and no data follows in the patch.
                                    require(written == targetBytes && input.read() == -1)
                                    require(digest.digest().hex() == targetSha256)
                                    break
                                }
                                1, 2 -> {
                                    val offset = if (opcode == 1) input.readLong() else 0L
                                    val length = input.readLong()
                                    // The length must fit in the remaining room, e.g. targetBytes
                                    // 100 and written 90 allow at most 10.
                                    require(length > 0 && length <= targetBytes - written)
                                    if (opcode == 1) {
                                        // Comparing the offset against baseBytes - length keeps
                                        // offset + length within the base without risking
                                        // overflow.
                                        require(offset >= 0 && length <= delta.baseBytes && offset <= delta.baseBytes - length)
                                        baseFile.seek(offset)
                                    }
                                    var copied = 0L
                                    while (copied < length) {
                                        checkpoint()
                                        // For a 100,000-byte record this copies 65,536 bytes, then
                                        // 34,464 bytes.
                                        val chunk = minOf(buffer.size.toLong(), length - copied).toInt()
                                        if (opcode == 1) baseFile.readFully(buffer, 0, chunk) else input.readFully(buffer, 0, chunk)
                                        out.write(buffer, 0, chunk); digest.update(buffer, 0, chunk)
                                        copied += chunk; written += chunk
                                    }
                                }
                                else -> require(false)
                            }
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            // Deletes partial output on any failure, including a require or an exception from
            // checkpoint, then rethrows it.
            output.delete()
            throw error
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; for example, byte -1 becomes ff.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
