// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: new UIDs under the 2.25 root, from a random UUID.
package org.dcm4che3.util

import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.UUID

object UIDUtils {
  def createUID(): String = {
    val uuid = UUID.randomUUID()
    val bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits).putLong(uuid.getLeastSignificantBits).array()
    "2.25." + new BigInteger(1, bytes)
  }
}
