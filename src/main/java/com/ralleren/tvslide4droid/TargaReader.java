/*
 * Decodes a Targa image into an ARGB_8888 Bitmap, from a file path or from a given number of
 * stream bytes. decode walks the buffer through one static offset cursor, which read advances and
 * decode resets, so decodes must not run at the same time. Width and height are little-endian at
 * bytes 12 to 15; type, depth and origin come from bytes 2, 16 and 17.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TargaReader {

	private static int offset;
 
	public static Bitmap getImage(String filename) throws IOException {
		File file = new File(filename);
		byte[] buf = new byte[(int) file.length()];
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try {
			bis.read(buf);
		} finally {
			bis.close();
		}
		return decode(buf);
	}
 
	public static Bitmap getImage(InputStream is, int len) throws IOException {
		int i, c;
		byte[] buf = new byte[len];
		// Loops because read may return fewer bytes than asked; an early end of stream throws.
		for (i = 0; i < len;) {
			c = is.read(buf, i, len - i);
			if (c < 0)
				throw new IOException("Unexpected end of stream");
			i += c;
		}
		return decode(buf);
	}
 
	private static int read(byte[] buf) {
		return btoi(buf[offset++]);
	}
 
	public static Bitmap decode(byte[] fbuf) throws IOException {
		int img_width, img_height, total;
		int[] pixels;
		int c, color;
		byte ch;
 
		for (offset = 0; offset < 12;)
			read(fbuf);
 
		img_width = read(fbuf);
		img_width += (read(fbuf) << 8);
 
		img_height = read(fbuf);
		img_height += (read(fbuf) << 8);
 
		// Moves past the depth and descriptor bytes to byte 18, where pixel reading starts.
		read(fbuf); /* skip 2 */
		read(fbuf);
 
		total = img_width * img_height;
		pixels = new int[total];
 
		// Type 2 with 32 or 24 bits is read raw; anything else is decoded as run-length packets.
		ch = fbuf[2];
 
		/* uncompressed format */
		if (ch == 2 && fbuf[16] == 32) {
			c = 0;
			while (total > 0) {
				// Pixels are stored blue, green, red, alpha, so bytes 0x10 0x20 0x30 0x40 give
				// 0x40302010.
				pixels[c++] = read(fbuf) | (read(fbuf) << 8)| (read(fbuf) << 16) | (read(fbuf) << 24);
				total--;
			}
		/* uncompressed format */
		} else if (ch == 2 && fbuf[16] == 24) {
			c = 0;
			while (total > 0) {
				// With no alpha byte, every pixel is made fully opaque.
				pixels[c++] = read(fbuf) | (read(fbuf) << 8) | (read(fbuf) << 16) | 0xff000000;
				total--;
			}
		/* compressed format */
		} else {

			c = 0;
			while (total > 0) {
				// The low 7 bits plus one give the pixel count: 0x83 repeats one color 4 times,
				// and 0x02 is followed by 3 literal pixels.
				ch = (byte) read(fbuf);
				if ((ch & 0x80) == 0) { // 不压缩
					for (int i = 0; i <= ch; i++, c++) {
						pixels[c] = read(fbuf) | (read(fbuf) << 8)| (read(fbuf) << 16) | (fbuf[16] == 32 ? (read(fbuf) << 24) : 0xff000000);
					}
				} else { // 压缩
					ch &= 0x7f;
					color = read(fbuf) | (read(fbuf) << 8)| (read(fbuf) << 16) | (fbuf[16] == 32 ? (read(fbuf) << 24) : 0xff000000);
					for (int i = 0; i <= ch; i++, c++) {
						pixels[c] = color;
					}
				}
				total -= ch + 1;
			}
		}
 
		Bitmap bitmap = Bitmap.createBitmap(img_width, img_height,
				Bitmap.Config.ARGB_8888);
		// Without bit 0x20 the rows are stored bottom first, so setPixels starts at the last row
		// with a negative stride; for a width of 4 and a height of 3 it starts at 8 with stride
		// -4.
		boolean topOrigin = (fbuf[17] & 0x20) != 0;
		bitmap.setPixels(pixels, topOrigin ? 0 : (img_height - 1) * img_width,
				topOrigin ? img_width : -img_width, 0, 0, img_width, img_height);
		return bitmap;
	}
 
	/**
	 * Maps a signed byte to 0..255, so -1 becomes 255.
	 */
	private static int btoi(byte b) {
		int ret;
		ret = (int) b;
		if (ret < 0)
			ret += 256;
		return ret;
	}
}
