package com.zalnodor.pixly;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.DataOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.util.Comparator;

/**
 * Writes an animated GIF89a into an in-memory buffer. Call writeHeader once, then writeFrame per
 * frame, then finish once; each frame carries its own local palette.
 */
public class PixlyGIFEncoder {
	private int extractedColorDepth;
	private ByteArrayOutputStream baos;
	private DataOutput dataOutput;
	private boolean transparency;

	/**
	 * Helper class that makes sorting easier without saving any extra data.
	 */
	private static class TableEntry {
		int color;
		int frequency;

		public TableEntry(int color, int frequency) {
			super();
			this.color = color;
			this.frequency = frequency;
		}
	}

	private Array<TableEntry> colorTable = new Array<TableEntry>(true, 32);

	Color transparentColor = null;

	/**
	 * PixlyGIFEncoder Constructor
	 * 
	 * @postcondition byte array output stream has been created
	 */
	public PixlyGIFEncoder() {
		baos = new ByteArrayOutputStream();
		dataOutput = new DataOutput(baos);
	}

	/**
	 * Extracts all colors from the Pixmap image. If there are more than
	 * 256 colors, the table is sorted by descending frequency and cut to the 256
	 * most frequent entries. Transparent color is extracted if transparency is enabled and
	 * transparentColor is not null.
	 * 
	 * @param pixmap
	 *            to get the data from.
	 */
	private void extractPalette(Pixmap pixmap) {
		colorTable.clear();

		//extract all colors in the file.
		if (transparency && transparentColor != null) {
			// The transparent colour goes in first with the highest frequency, so it stays at
			// index 0, the transparent index written by writeGraphicCtrlExt, even after sorting.
			// Its alpha is not forced to 0xff the way pixel values are.
			colorTable.add(new TableEntry(Color.rgba8888(transparentColor), Integer.MAX_VALUE));
		}
		// asIntBuffer reads big-endian, so each RGBA8888 pixel has red in the top byte and alpha
		// in the low byte.
		IntBuffer pixels = pixmap.getPixels().asIntBuffer();
		while (pixels.hasRemaining()) {
			int pixel = pixels.get();
			// Forcing the alpha byte to 0xff merges colours that differ only in alpha into one
			// table entry.
			pixel = pixel | 0x000000ff;
			boolean found = false;
			// Linear search, so extraction costs pixels times distinct colours.
			for (int i = 0, len = colorTable.size; !found && i < len; i++) {
				if (colorTable.get(i).color == pixel) {
					if (colorTable.get(i).frequency < Integer.MAX_VALUE)
						colorTable.get(i).frequency++;
					found = true;
				}
			}
			if (!found)
				colorTable.add(new TableEntry(pixel, 1));

		}

		//if there's no color, we give it two entries so the palette has a valid size.
		if (colorTable.size < 1) {
			extractedColorDepth = 1;
			colorTable.add(new TableEntry(0, 1));
			colorTable.add(new TableEntry(0, 1));
		} else {
			int colorCount = colorTable.size;
			if (colorCount > 256) {
				//sort frequencies
				colorTable.sort(new Comparator<TableEntry>() {

					@Override
					public int compare(TableEntry arg0, TableEntry arg1) {
						// Frequencies are non-negative, so the subtraction cannot overflow.
						return arg1.frequency - arg0.frequency;
					}
				});
				// Indices are stored as bytes, so at most 256 entries can be addressed.
				colorTable.truncate(256);
				colorCount = 256;
			}
			// Bits needed to index the table, minimum 1. Example: 5 colours gives ceil(2.32) = 3,
			// an 8-entry table; 1 colour gives 0, raised to 1; 256 gives 8.
			extractedColorDepth = Math.max(1, (int) Math.ceil(Math.log(colorCount) / Math.log(2)));
		}
	}

	public void setTransparentColor(Color color) {
		// Copied so later changes to the caller's Color do not affect the encoder.
		transparentColor = new Color(color);
	}

	/**
	 * Writes a new header for the GIF file.
	 * 
	 * @param width
	 *            of the gif
	 * @param height
	 *            of the gif
	 * @param depth
	 *            the bit depth of colors.
	 * @param transparency
	 *            is true if the image can have transparent pixels, which means
	 *            there should be a transparent color in one of the frames.
	 * @throws IOException
	 */
	public void writeHeader(int width, int height, int depth, boolean transparency) throws IOException {
		// Kept for every later frame's palette extraction and graphic control block.
		this.transparency = transparency;
		dataOutput.writeBytes("GIF89a");
		leShortWrite(width);
		leShortWrite(height);
		int packed = 0;
		// Global colour table flag stays 0, so there is no global table. Bits 4-6 carry depth-1,
		// so depth must be 1..8.
		packed |= (depth - 1) << 4;

		dataOutput.write(packed);
		// Background colour index and pixel aspect ratio, both 0.
		dataOutput.write(0);
		dataOutput.write(0);
		// The looping extension must come before the first image.
		writeNetscapeExt();
	}

	public void writeFrame(Pixmap pixmap, int durationInMS) throws IOException {
		// GIF delays are in hundredths of a second. Example: 100 ms gives 10; anything under 5 ms
		// rounds to 0 and is raised to 1.
		writeGraphicCtrlExt(Math.max(1,Math.round(durationInMS / 10f)));
		// The palette must be extracted before the descriptor, which writes extractedColorDepth.
		extractPalette(pixmap);
		writeImageDescriptor(pixmap.getWidth(), pixmap.getHeight());
		writePalette();
		writePixels(pixmap);
	}

	public void finish(OutputStream os) throws IOException {
		// Closing the output afterwards means finish can run only once per encoder.
		dataOutput.write(0x3b); //gif trailer
		dataOutput.flush();
		// Taken before close so the flushed bytes are all captured.
		byte[] data = baos.toByteArray();
		dataOutput.close();
		os.write(data);
		os.close();
	}

	protected void writePixels(Pixmap pixmap) throws IOException {

		LZWEncoder lzwEncoder = new LZWEncoder(pixmap.getWidth() * pixmap.getHeight(), indexPixels(pixmap), extractedColorDepth);
		lzwEncoder.encode(dataOutput);
	}

	/**
	 * Maps every pixel to the index of the nearest color in the color table.
	 */
	private byte[] indexPixels(Pixmap pixmap) {
		// One byte per pixel, so palette indices go up to 255.
		byte[] indexedPixels = new byte[pixmap.getWidth() * pixmap.getHeight()];
		IntBuffer pixels = pixmap.getPixels().asIntBuffer();
		int pixel;
		float rgb;
		float min;
		byte nearest;

		TableEntry entry;
		int tableSize = colorTable.size;

		int i = 0;
		while (pixels.hasRemaining()) {
			// Alpha is ignored here; matching uses RGB only.
			pixel = pixels.get();
			// red
			int r1 = (pixel & 0xFF000000) >>> 24;
			// green
			int g1 = (pixel & 0x00FF0000) >>> 16;
			// blue
			int b1 = (pixel & 0x0000FF00) >>> 8;

			nearest = 0;
			entry = colorTable.get(0);
			int r2 = (entry.color & 0xFF000000) >>> 24;
			int g2 = (entry.color & 0x00FF0000) >>> 16;
			int b2 = (entry.color & 0x0000FF00) >>> 8;

			// Entry 0 is the starting best match; ties keep the lower index.
			min = ColorUtil.RGBDifferenceSquaredInteger(r1, g1, b1, r2, g2, b2);

			for (int j = 1; j < tableSize; j++) {
				entry = colorTable.get(j);
				r2 = (entry.color & 0xFF000000) >>> 24;
				g2 = (entry.color & 0x00FF0000) >>> 16;
				b2 = (entry.color & 0x0000FF00) >>> 8;
				rgb = ColorUtil.RGBDifferenceSquaredInteger(r1, g1, b1, r2, g2, b2);
				if (rgb < min) {
					min = rgb;
					// For j above 127 the byte is negative; nextPixel masks it back with 0xff.
					nearest = (byte) j;
				}
			}

			indexedPixels[i++] = nearest;

		}

		return indexedPixels;
	}

	protected void writePalette() throws IOException {

		int size = colorTable.size;
		for (int i = 0; i < size; i++) {
			// write(int) keeps only the low 8 bits, emitting red, green, blue in turn.
			dataOutput.write(colorTable.get(i).color >> 24);
			dataOutput.write(colorTable.get(i).color >> 16);
			dataOutput.write(colorTable.get(i).color >> 8);
		}
		// pad the palette up to 2^depth entries with the first color
		int T = colorTable.get(0).color;

		// The table must have exactly 2^depth entries. Example: 5 colours at depth 3 adds 3 copies
		// of entry 0.
		int n = (int) Math.round(Math.pow(2, extractedColorDepth));
		for (int i = colorTable.size; i < n; i++) {
			dataOutput.write(T >> 24);
			dataOutput.write(T >> 16);
			dataOutput.write(T >> 8);
		}
	}

	protected void writeNetscapeExt() throws IOException {
		dataOutput.write(0x21); //extension
		dataOutput.write(0xff); //application extension
		dataOutput.write(11); //block size
		dataOutput.writeBytes("NETSCAPE2.0");
		dataOutput.write(3); //block size
		dataOutput.write(1); //loop sub-block id
		leShortWrite(0); //loop count (0 = forever)
		dataOutput.write(0); //block terminator
	}

	protected void writeGraphicCtrlExt(int durationMS) throws IOException {
		dataOutput.write(0x21); //extension introducer
		dataOutput.write(0xf9); //graphic control label
		dataOutput.write(4); //block size

		int packed = 0;
		int transp = 0, disp = 0;
		if (transparency) {
			transp = 1;
			disp = 2;
		}
		// Disposal method 2 (restore to background) goes in bits 2-4; bit 0 flags the transparent
		// index.
		packed = packed | disp << 2 | transp;

		dataOutput.write(packed);
		leShortWrite(durationMS);
		dataOutput.write(0); //transparent color index
		dataOutput.write(0); //block terminator
	}

	protected void writeImageDescriptor(int width, int height) throws IOException {
		dataOutput.write(0x2c); //image separator
		leShortWrite(0);
		leShortWrite(0);
		leShortWrite(width);
		leShortWrite(height);

		int packed = 0;

		// 0x80 sets the local colour table flag; the low bits give depth-1, matching the 2^depth
		// entries writePalette emits.
		packed = packed | (0x80 | (extractedColorDepth - 1));
		dataOutput.write(packed);
	}

	/**
	 * GIF stores 16-bit fields little-endian; only the low 16 bits are written.
	 */
	protected void leShortWrite(int data) throws IOException {
		dataOutput.write(data & 0xFF);
		dataOutput.write((data >> 8) & 0xFF);
	}

	/**
	 * Variable-width GIF LZW over the indexed pixels, emitted in length-prefixed sub-blocks.
	 */
	private class LZWEncoder {

		private static final int EOF = -1;

		private int remaining;
		private int curPixel;

		int n_bits; // number of bits/code
		int maxbits = BITS; // user settable max # bits/code
		int maxcode; // maximum code, given n_bits
		/**
		 * 12-bit codes cap the table at 4096 entries.
		 */
		int maxmaxcode = 1 << BITS; // should NEVER generate this code
		static final int BITS = 12;
		/**
		 * Must exceed the largest hash index, 4095.
		 */
		static final int HSIZE = 5003; // 80% occupancy

		private byte[] pixAry;
		private int initCodeSize;
		int[] htab = new int[HSIZE];
		int[] codetab = new int[HSIZE];;

		int hsize = HSIZE; // for dynamic table sizing

		int free_ent = 0; // first unused entry

		// block compression parameters -- after all codes are used up,
		// and compression rate changes, start over.
		boolean clear_flg = false;

		// output
		int g_init_bits;
		int ClearCode;
		int EOFCode;

		// Variables for arithmetic coding
		int cur_accum = 0;
		int cur_bits = 0;

		// to mask the given number of bits
		int[] masks = {0x0000, 0x0001, 0x0003, 0x0007, 0x000F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF,
				0xFFFF};

		// Number of characters so far on this 'packet'
		int a_count;

		// Define the storage for the packet accumulator
		byte[] accum = new byte[256];

		private final int pixelAmount;

		/**
		 * Constructor
		 * 
		 * @param pixelAmount
		 *            number of pixels to encode
		 * @param pixAry
		 *            indexed pixels
		 * @param colorDepth
		 *            bits per palette index
		 */
		LZWEncoder(int pixelAmount, byte[] pixAry, int colorDepth) {
			this.pixelAmount = pixelAmount;
			this.pixAry = pixAry;
			// GIF requires a minimum code size of at least 2, even for 1-bit images.
			initCodeSize = Math.max(2, colorDepth);
		}

		final int MAXCODE(int n_bits) {
			return (1 << n_bits) - 1;
		}

		/**
		 * Add a character to the end of the current packet, and if it is 254
		 * characters, flush the packet to disk.
		 */
		void char_out(byte c, OutputStream outs) throws IOException {
			accum[a_count++] = c;
			// Sub-blocks hold at most 255 data bytes; flushing at 254 stays under that.
			if (a_count >= 254) {
				flush_char(outs);
			}
		}

		/**
		 * Clear out the hash table
		 */
		// block compression
		void cl_block(OutputStream outs) throws IOException {
			cl_hash(hsize);
			// Codes below ClearCode + 2 are the literals plus the clear and EOF codes.
			free_ent = ClearCode + 2;
			clear_flg = true;

			output(ClearCode, outs);
		}

		/**
		 * Reset code table
		 */
		void cl_hash(int hsize) {
			for (int i = 0; i < hsize; ++i) {
				htab[i] = -1;
			}
		}

		void compress(int init_bits, OutputStream outs) throws IOException {
			int fcode;
			int i;
			int c;
			int ent;
			int disp;
			int hsize_reg;
			int hshift;

			//Set up the globals: g_init_bits - initial number of bits
			g_init_bits = init_bits;

			// Set up the necessary values
			clear_flg = false;
			n_bits = g_init_bits;

			maxcode = MAXCODE(n_bits);

			// init_bits is initCodeSize + 1. Example: depth 8 gives ClearCode 256, EOFCode 257,
			// first free code 258 and 9-bit codes.
			ClearCode = 1 << (init_bits - 1);
			EOFCode = ClearCode + 1;
			free_ent = ClearCode + 2;

			a_count = 0; // clear packet

			ent = nextPixel();

			hshift = 0;
			// With hsize 5003 the loop runs 4 times, so hshift is 4. (c << 4) ^ ent stays below
			// 4096 because c < 256 and ent < 4096.
			for (fcode = hsize; fcode < 65536; fcode *= 2)
				++hshift;
			hshift = 8 - hshift; // set hash code range

			hsize_reg = hsize;
			cl_hash(hsize_reg); // clear hash table

			output(ClearCode, outs);

			outer_loop: while ((c = nextPixel()) != EOF) {

				// Unique key for the pair (prefix ent, next pixel c).
				fcode = (c << maxbits) + ent;
				i = (c << hshift) ^ ent; // xor hashing

				if (htab[i] == fcode) {
					ent = codetab[i];
					continue;
				}

				else if (htab[i] >= 0) // non-empty slot
				{
					// Probes with a fixed step, wrapping at hsize, until it reaches an empty (-1)
					// slot.
					disp = hsize_reg - i; // secondary hash
					if (i == 0)
						disp = 1;
					do {
						if ((i -= disp) < 0)
							i += hsize_reg;

						if (htab[i] == fcode) {
							ent = codetab[i];
							continue outer_loop;
						}
					}
					while (htab[i] >= 0);
					//fall out
				}
				output(ent, outs);
				ent = c;
				// Once all 4096 codes are assigned, a clear code is emitted and the table
				// restarts.
				if (free_ent < maxmaxcode) {
					codetab[i] = free_ent++; // code -> hashtable

					htab[i] = fcode;
				} else
					cl_block(outs);
			}
			// Put out the final code.
			output(ent, outs);
			output(EOFCode, outs);
		}

		/**
		 * Encodes the 'pixelAmount' indexed pixels
		 * 
		 * @param outs
		 *            output stream
		 * @throws IOException
		 */
		void encode(OutputStream outs) throws IOException {
			// Minimum code size byte, which must precede the data sub-blocks.
			outs.write(initCodeSize); // write "initial code size" byte
			remaining = pixelAmount; // reset navigation variables
			curPixel = 0;
			compress(initCodeSize + 1, outs); // compress and write the pixel
			// data
			outs.write(0); // write block terminator

		}

		/**
		 * Flush the packet to disk, and reset the accumulator
		 * 
		 * @param outs
		 *            output stream
		 * @throws IOException
		 */
		void flush_char(OutputStream outs) throws IOException {
			if (a_count > 0) {
				outs.write(a_count);
				outs.write(accum, 0, a_count);
				a_count = 0;
			}
		}

		private int nextPixel() {
			if (remaining == 0) {
				return EOF;
			}
			--remaining;
			// & 0xff turns negative bytes back into indices 128..255.
			return pixAry[curPixel++] & 0xff;
		}

		void output(int code, OutputStream outs) throws IOException {

			// Keeps only the bits still pending from earlier codes.
			cur_accum &= masks[cur_bits];

			if (cur_bits > 0)
				cur_accum |= (code << cur_bits);
			else
				cur_accum = code;

			cur_bits += n_bits;

			while (cur_bits >= 8) {
				char_out((byte) (cur_accum & 0xff), outs);
				cur_accum >>= 8;
				cur_bits -= 8;
			}

			// If the next entry is going to be too big for the code size,
			// then increase it, if possible.
			if (free_ent > maxcode || clear_flg) {

				if (clear_flg) {

					maxcode = MAXCODE(n_bits = g_init_bits);
					clear_flg = false;

				} else {

					++n_bits;
					if (n_bits == maxbits)
						maxcode = maxmaxcode;
					else
						maxcode = MAXCODE(n_bits);

				}
			}

			// The last partial byte is padded with zero bits and the open sub-block is flushed.
			if (code == EOFCode) {

				// At EOF, write the rest of the buffer.
				while (cur_bits > 0) {
					char_out((byte) (cur_accum & 0xff), outs);
					cur_accum >>= 8;
					cur_bits -= 8;
				}

				flush_char(outs);
			}
		}

	}

}
