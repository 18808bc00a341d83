package app.bridge

import com.google.common.io.ByteStreams
import java.io.InputStream

/** Reads at most [length] bytes of [stream] (Guava's ByteStreams.limit); closing it closes [stream]. */
fun LimitedInputStream(stream: InputStream, length: Long): InputStream = ByteStreams.limit(stream, length)
