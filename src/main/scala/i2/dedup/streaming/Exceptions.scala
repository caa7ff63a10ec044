/*
 * Two IOExceptions carrying the existing repository path or the missing object id.
 */
package i2.dedup.streaming

import java.io.IOException
import java.nio.file.Path

class RepoExistsException(val path: Path) extends IOException(s"Repository exists at $path")

class ObjectNotFoundException(val id: String) extends IOException(s"Object not found: $id")
