/*
 * Builds an indexed-colour PNG in memory from raw palette indices and an RGB palette, then passes
 * it to Image.createImage. encodeImage lays out the header, palette, optional transparency chunk
 * and an uncompressed zlib stream in one buffer sized exactly for them, and can rotate or mirror
 * the frame while copying. writeInt appends big-endian words, and crc32 checksums each chunk using
 * the table built in the static block. outBuf, outPos and chunkStart are static scratch shared by
 * these calls, so encodings must not overlap. readResource loads a whole resource into a byte
 * array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class PngEncoder
{
	static int[] crcTable;
	static int outPos;
	static int chunkStart;
	static int dataLength;
	static byte[] outBuf;
	static byte[] pngSignature;
	static byte[] pngEnd;
	
	static {
		// Only single bytes at offsets 19 and 23 are patched later with width and height, so both
		// must be below 256.
		PngEncoder.pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
		PngEncoder.pngEnd = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		PngEncoder.crcTable = new int[256];
		// Byte-wise lookup table for crc32. Each entry is its index shifted right eight times,
		// XORed with the constant whenever a 1 bit shifts out.
		for (int i = 0; i < 256; ++i) {
			int value = i;
			int bit = 8;
			while (--bit >= 0) {
				if ((value & 0x1) != 0x0) {
					value = -306674912 ^ value >>> 1;
				}
				else {
					value >>>= 1;
				}
			}
			PngEncoder.crcTable[i] = value;
		}
	}
	
	/**
	 * pixels holds frames back to back, each width*height bytes with one palette index per byte,
	 * and frame selects which one. paletteOffset skips that many palette entries. A
	 * transparentCount of 0 or more adds a tRNS chunk; -1 or less omits it.
	 */
	static final Image encodeImage(int width, int height, final int paletteSize, final byte[] pixels, final byte[] palette, final int transparentCount, final int transform, final int frame, final int paletteOffset) {
		final int frameOffset = width * height * frame;
		// odd transforms turn the image by 90 degrees, so width and height swap
		if (transform % 2 == 1) {
			final int swap = width;
			width = height;
			height = swap;
		}
		// The fixed 80 bytes break down as 33 for the signature, header and its CRC, 12 for PLTE
		// framing, 23 for IDAT framing and 12 for the trailer. Each row adds one filter byte. For
		// example, 61x35 with 18 colours gives 54 + 62*35 + 80 = 2304, plus 13 when
		// transparentCount is 0.
		PngEncoder.dataLength = paletteSize * 3 + (width + 1) * height + 80;
		if (transparentCount > -1) {
			PngEncoder.dataLength += 13 + transparentCount;
		}
		PngEncoder.outBuf = new byte[PngEncoder.dataLength];
		for (int i = 0; i < PngEncoder.pngSignature.length; ++i) {
			PngEncoder.outBuf[i] = PngEncoder.pngSignature[i];
		}
		PngEncoder.outBuf[19] = (byte)width;
		PngEncoder.outBuf[23] = (byte)height;
		PngEncoder.outPos = 29;
		// The CRC covers the 17 bytes from offset 12, which is everything after the header chunk's
		// length field.
		PngEncoder.writeInt(crc32(PngEncoder.outBuf, 12, 17));
		// PLTE chunk
		PngEncoder.writeInt(paletteSize * 3);
		PngEncoder.chunkStart = PngEncoder.outPos;
		writeInt(1347179589);
		for (int k = 0; k < paletteSize * 3; ++k) {
			PngEncoder.outBuf[PngEncoder.outPos++] = palette[k + paletteOffset * 3];
		}
		PngEncoder.writeInt(crc32(PngEncoder.outBuf, PngEncoder.chunkStart, PngEncoder.outPos - PngEncoder.chunkStart));
		if (transparentCount > -1) {
			// tRNS chunk
			PngEncoder.writeInt(transparentCount + 1);
			PngEncoder.chunkStart = PngEncoder.outPos;
			writeInt(1951551059);
			for (int l = 0; l < transparentCount; ++l) {
				PngEncoder.outBuf[PngEncoder.outPos++] = -1;
			}
			PngEncoder.outBuf[PngEncoder.outPos++] = 0;
			PngEncoder.writeInt(crc32(PngEncoder.outBuf, PngEncoder.chunkStart, PngEncoder.outPos - PngEncoder.chunkStart));
		}
		// IDAT chunk: zlib header and one stored block
		final int dataSize = (width + 1) * height;
		PngEncoder.writeInt(dataSize + 11);
		PngEncoder.chunkStart = PngEncoder.outPos;
		writeInt(1229209940);
		PngEncoder.outBuf[PngEncoder.outPos++] = 120;
		PngEncoder.outBuf[PngEncoder.outPos++] = -38;
		// This byte marks a final stored block. LEN follows little-endian, then NLEN as its
		// complement, with each NLEN byte computed from the LEN byte two positions back.
		PngEncoder.outBuf[PngEncoder.outPos++] = 1;
		PngEncoder.outBuf[PngEncoder.outPos++] = (byte)(dataSize & 0xFF);
		PngEncoder.outBuf[PngEncoder.outPos++] = (byte)(dataSize >>> 8 & 0xFF);
		PngEncoder.outBuf[PngEncoder.outPos] = (byte)(PngEncoder.outBuf[PngEncoder.outPos - 2] ^ 0xFFFFFFFF);
		++PngEncoder.outPos;
		PngEncoder.outBuf[PngEncoder.outPos] = (byte)(PngEncoder.outBuf[PngEncoder.outPos - 2] ^ 0xFFFFFFFF);
		++PngEncoder.outPos;
		final int dataStart = PngEncoder.outPos;
		int src;
		int row;
		int col;
		int pos;
		// Every output row starts with filter byte 0. Transform 0 copies as is, 2 turns the frame
		// 180 degrees, 4 mirrors it left-right and 6 flips it top-bottom. The odd cases emit
		// source columns as rows: 1 emits column r bottom-up as row r (a clockwise quarter turn),
		// 7 emits column r top-down, and 3 and 5 start from the rightmost column.
		switch (transform) {
			case 0: {
				src = frameOffset;
				for (row = 0; row < height; ++row) {
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[src++];
					}
				}
				break;
			}
			case 1: {
				src = (width - 1) * height + frameOffset;
				for (row = 0; row < height; ++row) {
					pos = src + row;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos];
						pos -= height;
					}
				}
				break;
			}
			case 2: {
				for (row = 0; row < height; ++row) {
					pos = (height - row) * width - 1 + frameOffset;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos--];
					}
				}
				break;
			}
			case 3: {
				src = height + frameOffset - 1;
				for (row = 0; row < height; ++row) {
					pos = src - row;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos];
						pos += height;
					}
				}
				break;
			}
			case 4: {
				for (row = 0; row < height; ++row) {
					pos = (row + 1) * width - 1 + frameOffset;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos--];
					}
				}
				break;
			}
			case 5: {
				src = width * height - 1 + frameOffset;
				for (row = 0; row < height; ++row) {
					pos = src - row;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos];
						pos -= height;
					}
				}
				break;
			}
			case 6: {
				for (row = 0; row < height; ++row) {
					pos = (height - row - 1) * width + frameOffset;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos++];
					}
				}
				break;
			}
			case 7: {
				src = frameOffset;
				for (row = 0; row < height; ++row) {
					pos = src + row;
					PngEncoder.outBuf[PngEncoder.outPos++] = 0;
					for (col = 0; col < width; ++col) {
						PngEncoder.outBuf[PngEncoder.outPos++] = pixels[pos];
						pos += height;
					}
				}
				break;
			}
			default:
				break;
		}
		// Adler-32 checksum of the stored data
		int sum1 = 1;
		int sum2 = 0;
		for (int i = 0; i < dataSize; ++i) {
			sum1 = (sum1 + (PngEncoder.outBuf[dataStart + i] & 0xFF)) % 65521;
			sum2 = (sum2 + sum1) % 65521;
		}
		PngEncoder.writeInt(sum2 << 16 | sum1);
		PngEncoder.writeInt(crc32(PngEncoder.outBuf, PngEncoder.chunkStart, PngEncoder.outPos - PngEncoder.chunkStart));
		for (int i = 0; i < PngEncoder.pngEnd.length; ++i) {
			PngEncoder.outBuf[PngEncoder.outPos++] = PngEncoder.pngEnd[i];
		}
		// outBuf is released after decoding, and the next call allocates a new buffer.
		final Image image = Image.createImage(PngEncoder.outBuf, 0, PngEncoder.outPos);
		PngEncoder.outBuf = null;
		return image;
	}
	
	/**
	 * Writes the low 32 bits of n big-endian and advances outPos by 4. The buffer must already
	 * have room for them.
	 */
	static final void writeInt(final long n) {
		PngEncoder.outBuf[PngEncoder.outPos++] = (byte)(n >>> 24 & 0xFFL);
		PngEncoder.outBuf[PngEncoder.outPos++] = (byte)(n >>> 16 & 0xFFL);
		PngEncoder.outBuf[PngEncoder.outPos++] = (byte)(n >>> 8 & 0xFFL);
		PngEncoder.outBuf[PngEncoder.outPos++] = (byte)(n & 0xFFL);
	}
	
	/**
	 * Starts with all bits set and inverts at the end. Returns the unsigned 32-bit result in a
	 * long so that writeInt emits it unchanged.
	 */
	static final long crc32(final byte[] array, int offset, int length) {
		int crc = -1;
		while (--length >= 0) {
			crc = PngEncoder.crcTable[(crc ^ array[offset++]) & 0xFF] ^ crc >>> 8;
		}
		return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}
	
	/**
	 * Opens the resource twice: the first pass counts bytes, because the length isn't known up
	 * front, and the second fills an array of exactly that size. Returns null on IOException.
	 * name.getClass() is String's class, so names are given as absolute paths such as
	 * "/Car1Near.d".
	 */
	static final byte[] readResource(final String name) {
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = name.getClass().getResourceAsStream(name);
			int size = 0;
			while (resourceAsStream.read() != -1) {
				++size;
			}
			resourceAsStream.close();
			resourceAsStream = name.getClass().getResourceAsStream(name);
			final byte[] array = new byte[size];
			new DataInputStream(resourceAsStream).readFully(array);
			return array;
		}
		catch (IOException ex) {
			return null;
		}
		finally {
			try {
				resourceAsStream.close();
			}
			catch (Exception ex) {
			}
		}
	}
}
