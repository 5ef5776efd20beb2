/*
 * Stand-in for name.wramner.util.HexDumpEncoder (a hex dump encoder library that no registry
 * serves). encode(...) renders bytes as a classic hex dump: each line holds the offset, sixteen
 * bytes in hexadecimal and the same bytes as printable ASCII ('.' for the others).
 */
package name.wramner.util;

public class HexDumpEncoder {

	private static final int BYTES_PER_LINE = 16;
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public String encode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
			if (offset > 0) {
				sb.append(System.lineSeparator());
			}
			sb.append(String.format("%08x: ", offset));
			int end = Math.min(offset + BYTES_PER_LINE, data.length);
			for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
				if (i < end) {
					int b = data[i] & 0xff;
					sb.append(HEX[b >> 4]).append(HEX[b & 0x0f]).append(' ');
				} else {
					sb.append("   ");
				}
				if (i == offset + BYTES_PER_LINE / 2 - 1) {
					sb.append(' ');
				}
			}
			sb.append(' ');
			for (int i = offset; i < end; i++) {
				int b = data[i] & 0xff;
				sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
		}
		return sb.toString();
	}
}
