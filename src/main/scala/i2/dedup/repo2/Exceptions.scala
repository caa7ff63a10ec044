package i2.dedup.repo2

import java.io.IOException

/** Stored bytes that fail their record header or hash check. */
class DataException(msg: String) extends IOException(msg)

class IllegalChunkTypeException(val ctype: Byte) extends RuntimeException(s"Unexpected chunk type $ctype")
