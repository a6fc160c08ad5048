/*
 * Formats a byte as two lowercase hex digits, so -1 gives "ff".
 */
package expo.modules.mfxofflinemedia

object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte.toInt() and 0xff)
}
