/*
 * Loads a binary sprite description from a byte array and draws it on a MIDP Graphics, with a
 * bitmap-font text layer built on the same data. load fills per-frame sizes, a part table that
 * places frames at offsets, per-group part lists, anchor entries, palettes and compressed pixels
 * or embedded images, each section chosen by a bit in flags. Drawing runs from drawAllParts to
 * drawAnchor, drawPart and drawImagePart. drawImagePart uses a cached Image or decodes pixels
 * through decodeInto into the shared static temp buffer. wrapText fills static line-break state
 * that drawWrappedText feeds to drawText through lineStart and lineEnd, so every instance shares
 * that state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

	/**
	 * Shared decode buffer for every instance: each decodeFrame result is this array, so it is
	 * overwritten by the next decode, and decodeInto rejects frames larger than 12288 pixels.
	 */
	static int[] temp = new int[12288];
	int frameCount;
	/**
	 * Per-frame source offsets inside a frame's cached image, read unsigned by drawImagePart;
	 * allocated under flag 2 or 4 but filled from the data only under flag 2.
	 */
	byte[] offsetX;
	byte[] offsetY;
	/**
	 * Per-frame group number under flag 4: it picks the palette group in decodeInto and the image
	 * row in drawImagePart.
	 */
	byte[] imageIndex;
	byte[] frameWidths;
	byte[] frameHeights;
	/**
	 * For each group, how many partTable rows it has (partCounts) and which row it starts at
	 * (partStarts).
	 */
	byte[] partCounts;
	short[] partStarts;
	/**
	 * Running totals: group g's partData entries run from partOffsets[g] up to partOffsets[g + 1].
	 */
	short[] partOffsets;
	/**
	 * Four bytes per entry: signed x, signed y, unsigned width and height.
	 */
	byte[] partData;
	/**
	 * Four shorts per row: frame low byte, x, y and a flags byte. Flag bits 0xC0 add frame bits 8
	 * and 9, bit 0x10 makes the row draw another group, and the low 4 bits are XORed into the
	 * transform.
	 */
	short[] partTable;
	byte[] anchorCounts;
	short[] anchorStarts;
	/**
	 * Five bytes per entry: group low byte, a value read by getAnchorValue, x and y offsets, and a
	 * flags byte laid out like partTable's.
	 */
	byte[] anchorData;
	/**
	 * -1 turns clipping off; bits 1, 2, 4 and 8 pick which side of clipRight or clipBottom is
	 * hidden.
	 */
	int clipFlags = -1;
	int clipRight = -1;
	int clipBottom = -1;
	/**
	 * When set, drawAnchor skips the part at position n of a group whenever partFlags[n] is 1.
	 */
	boolean skipHidden = false;
	boolean translucent = false;
	int[] partFlags;
	/**
	 * Colours as palettes[group][palette][entry], 32-bit ARGB.
	 */
	int[][][] palettes;
	/**
	 * Per palette: a colour block of paletteSize * 3 + 4 bytes, then an alpha block of paletteSize
	 * + 4 bytes. renderFrame copies them into pixelData before each Image is created.
	 */
	byte[] packedPalettes;
	int paletteCount;
	int paletteSize;
	/**
	 * Palette used by decodeInto and drawImagePart; renderFrame swaps it temporarily, and
	 * drawImagePart and buildScaledImages reset it to 0 when it is past the end of the image row.
	 */
	public int currentPalette;
	/**
	 * Set when any palette entry is not fully opaque; drawImagePart passes it to drawRGB as the
	 * alpha-processing flag.
	 */
	boolean paletteDirty;
	int flags;
	/**
	 * Selects the decoding loop in decodeInto; any value none of the loops knows leaves the
	 * destination buffer as it was.
	 */
	short encoding;
	/**
	 * Per group: the mask that takes the palette index from a code byte and the shift that leaves
	 * the repeat count.
	 */
	int[] codeMasks;
	int[] codeShifts;
	byte[] pixelData;
	/**
	 * Start of each frame's bytes inside pixelData, without the 2-byte size prefixes.
	 */
	int[] dataOffsets;
	/**
	 * Rows are palettes or embedded image numbers and columns are frames or palettes, depending on
	 * flags 4 and 0x20000000.
	 */
	Image[][] images;
	/**
	 * Shared across instances; while non-null, drawPart and drawImagePart treat scaleNum as an
	 * index into scaleSteps.
	 */
	public static Image[] scaledImages;
	/**
	 * Numerators over scaleDen (or over 10 for heights in buildScaledImages).
	 */
	public static final int scaleSteps[] = {6, 7, 8, 9, 12, 14};
	public int tintColor;
	public boolean tintRed;
	public boolean tintBlue;
	/**
	 * Static, so it affects encoding 22258 in every instance.
	 */
	public static boolean useAltCodec;
	/**
	 * Pixels equal to this value keep their colour in the tint, alpha and translucency paths.
	 */
	int transparentColor;
	public boolean scaled;
	public int scaleNum;
	public int scaleDen;
	/**
	 * Set by measureText; drawText reads them to position anchored text.
	 */
	static int textWidth;
	static int textHeight;
	/**
	 * Added to the glyph height of frame 1 to make the line height.
	 */
	private int lineGap = 3;
	/**
	 * When 0 or above, measureText and drawText handle only characters lineStart up to lineEnd;
	 * drawWrappedText sets both per line and puts them back to -1.
	 */
	static int lineStart = -1;
	static int lineEnd = -1;
	/**
	 * Tables for five inline symbols: symbolSizes holds a width and height pair each, the others
	 * one value each.
	 */
	public static final int symbolSizes[];
	public static final int symbolFrames[];
	public static final int symbolOffsets[];
	/**
	 * Palette that '}' returns to; drawWrappedText stores currentPalette here before drawing.
	 */
	static int savedPalette;
	/**
	 * Index where each wrapped line ends (exclusive); 200 entries.
	 */
	static int[] lineBreaks;
	static int lineCount;
	/**
	 * Last text wrapped by wrapText; the same string again skips the work.
	 */
	static String lastText;

	/**
	 * All multi-byte values are little-endian, low byte first. Sections come in a fixed order,
	 * each guarded by a flag bit, so pos must pass every section that is present. Any exception is
	 * reported and the sprite stays partly loaded.
	 */
	final void load(byte data[], int pos) {
		try {
			System.gc();
			// A wrong version only prints a message; loading carries on.
			if ((short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) != 991) {
				System.out.println("ERROR: Invalid BSprite version !");
			}
			// Four bytes form the 32-bit flags that decide which sections follow.
			flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
			// Ends as the highest imageIndex plus one, e.g. indices 0, 2 and 1 give 3; with flag 1
			// but not flag 4 it ends as 1.
			int groupCount = 0;
			int frame;
			if ((flags & 1) != 0) {
				frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				if (frameCount > 0) {
					if ((flags & 4) != 0) {
						imageIndex = new byte[frameCount];
					}
					if ((flags & 2) != 0 || (flags & 4) != 0) {
						offsetX = new byte[frameCount];
						offsetY = new byte[frameCount];
					}
					frameWidths = new byte[frameCount];
					frameHeights = new byte[frameCount];
					for (frame = 0; frame < frameCount; frame++) {
						if ((flags & 4) != 0) {
							imageIndex[frame] = data[pos++];
							if (imageIndex[frame] > groupCount) {
								groupCount = imageIndex[frame];
							}
						}
						if ((flags & 2) != 0) {
							offsetX[frame] = data[pos++];
							offsetY[frame] = data[pos++];
						}
						// Stored as signed bytes; readers mask with 255, so sizes run 0 to 255.
						frameWidths[frame] = data[pos++];
						frameHeights[frame] = data[pos++];
					}
				}
				groupCount++;
			}
			int partIndex;
			int tableCount;
			int dataSize;
			int startCount;
			if ((flags & 0x100) != 0) {
				// tableCount rows, each stored as four shorts.
				if ((tableCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
					partTable = new short[tableCount << 2];
					for (partIndex = 0; partIndex < tableCount; partIndex++) {
						// Read sign-extended; every reader masks this slot with 255.
						partTable[partIndex * 4] = (short) data[pos++];
						// Flag 0x400 widens x and y to 16 bits; otherwise they are signed bytes.
						if ((flags & 0x400) != 0) {
							partTable[partIndex * 4 + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
							partTable[partIndex * 4 + 2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						} else {
							partTable[partIndex * 4 + 1] = (short) data[pos++];
							partTable[partIndex * 4 + 2] = (short) data[pos++];
						}
						partTable[partIndex * 4 + 3] = (short) data[pos++];
					}
				}
				if ((dataSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
					// dataSize counts 4-byte entries, so the copy is four times that.
					partData = new byte[dataSize << 2];
					System.arraycopy(data, pos, partData, 0, partData.length);
					pos += partData.length;
				}
				if ((startCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
					partCounts = new byte[startCount];
					partStarts = new short[startCount];
					short length = 0;
					partOffsets = new short[startCount + 1];
					partOffsets[0] = 0;
					for (partIndex = 0; partIndex < startCount; partIndex++) {
						partCounts[partIndex] = data[pos++];
						// The byte after each count is skipped.
						pos++;
						partStarts[partIndex] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						// Running total of entry lengths: lengths 2 and 3 give partOffsets 0, 2,
						// 5.
						length = (short) (length + data[pos++]);
						partOffsets[partIndex + 1] = length;
					}
				}
			}
			if ((flags & 0x10000) != 0) {
				int anchorDataCount;
				if ((anchorDataCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
					// anchorDataCount counts 5-byte entries.
					anchorData = new byte[anchorDataCount * 5];
					System.arraycopy(data, pos, anchorData, 0, anchorData.length);
					pos += anchorData.length;
				}
				int anchorCount;
				if ((anchorCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
					anchorCounts = new byte[anchorCount];
					anchorStarts = new short[anchorCount];
					for (int anchorIndex = 0; anchorIndex < anchorCount; anchorIndex++) {
						anchorCounts[anchorIndex] = data[pos++];
						// The byte after each count is skipped, as in the part lists.
						pos++;
						anchorStarts[anchorIndex] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
				}
			}
			int currentScanPos;
			if ((flags & 0x1000000) != 0) {
				short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				// Each group row is replaced just below by an array sized to that group's own
				// palette count; paletteCount ends as the largest count over all groups.
				palettes = new int[groupCount][paletteCount][];
				int groupSizes[] = new int[groupCount];
				for (int group = 0; group < groupCount; group++) {
					int groupPalettes = data[pos++] & 0xff;
					palettes[group] = new int[groupPalettes][];
					if (paletteCount < groupPalettes) {
						paletteCount = groupPalettes;
					}
					int colorCount;
					// A stored 0 means 256 colours, since one byte tops out at 255.
					if ((colorCount = data[pos++] & 0xff) == 0) {
						colorCount = 256;
					}
					groupSizes[group] = colorCount;
					for (int paletteIndex = 0; paletteIndex < groupPalettes; paletteIndex++) {
						palettes[group][paletteIndex] = new int[colorCount];
						// Only this format fills the entries; with any other value they stay 0.
						if (paletteFormat == 21781) {
							// 16-bit ARGB1555 entries expanded to 32-bit colours
							for (int entryIndex = 0; entryIndex < colorCount; entryIndex++) {
								int color16 = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
								int color = -16777216;
								// A clear top bit gives alpha 0 and marks the palettes as having
								// alpha; the 5-bit channels land in the top bits of each 8-bit
								// channel, so 0xFFFF becomes 0xFFF8F8F8.
								if ((color16 & 0x8000) != 32768) {
									color = 0x0;
									paletteDirty = true;
								}
								palettes[group][paletteIndex][entryIndex] = color | (color16 & 31744) << 9 | (color16 & 992) << 6 | (color16 & 31) << 3;
							}
							// Set once this format is read; decodeInto compares pixels with it.
							transparentColor = 16253176;
						}
					}
				}
				encoding = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				if (encoding == 25840) {
					// mask and shift that split a byte into palette index and run length
					codeMasks = new int[groupCount];
					codeShifts = new int[groupCount];
					for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
						// The shift is the number of bits needed for colorCount - 1 and the mask
						// is 2^shift - 1. With 16 colours: shift 4, mask 15, so byte 0x35 gives
						// index 5 and repeat count 3, i.e. 4 pixels.
						int bits = groupSizes[groupIndex] - 1;
						codeMasks[groupIndex] = 1;
						for (codeShifts[groupIndex] = 0; bits != 0; codeShifts[groupIndex]++) {
							bits >>= 1;
							codeMasks[groupIndex] <<= 1;
						}
						codeMasks[groupIndex]--;
					}
				}
				if (frameCount > 0) {
					dataOffsets = new int[frameCount];
					frame = 0;
					// First pass walks the size prefixes to compute dataOffsets and the total, so
					// one array holds every frame; the second pass copies. Sizes 10 and 6 give
					// offsets 0 and 10 and a 16-byte pixelData.
					int scanPos = pos;
					for (int frameNo = 0; frameNo < frameCount; frameNo++) {
						int size = (data[scanPos++] & 0xff) + ((data[scanPos++] & 0xff) << 8);
						dataOffsets[frameNo] = frame;
						scanPos += size;
						frame += size;
					}
					pixelData = new byte[frame];
					for (int frameNo = 0; frameNo < frameCount; frameNo++) {
						int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						System.arraycopy(data, pos, pixelData, dataOffsets[frameNo], len);
						pos += len;
					}
				}
			}
			// One image blob stays in pixelData, followed by a palette count, a palette size and
			// the packed palette blocks.
			if ((flags & 0x20000000) != 0 && (flags & 4) == 0) {
				int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				pixelData = new byte[len];
				System.arraycopy(data, pos, pixelData, 0, len);
				pos += len;
				paletteCount = data[pos++] & 0xff;
				paletteSize = data[pos++] & 0xff;
				if (paletteSize == 0) {
					paletteSize = 256;
				}
				// The 4 extra bytes per block are copied along with it, so 16 colours give 52 + 20
				// = 72 bytes per palette in packedPalettes.
				int colorDataLen = paletteSize * 3 + 4;
				int alphaDataLen = paletteSize + 4;
				packedPalettes = new byte[paletteCount * (colorDataLen + alphaDataLen)];
				System.arraycopy(data, pos, packedPalettes, 0, paletteCount * (colorDataLen + alphaDataLen));
				pos += paletteCount * (colorDataLen + alphaDataLen);
			}
			// Each embedded image is followed by a palette count and, when that count is non-zero,
			// by a palette size and per-palette colour and alpha blocks.
			if ((flags & 4) != 0 && (flags & 0x1000000) == 0) {
				int imageCount = data[pos++] & 0xff;
				// An array left by an earlier load is reused rather than replaced.
				if (images == null) {
					images = new Image[imageCount][];
				}
				for (int imageIdx = 0; imageIdx < imageCount; imageIdx++) {
					int len;
					byte[] imageData = new byte[len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)];
					System.arraycopy(data, pos, imageData, 0, len);
					// currentScanPos now points at the palette-count byte after the image bytes;
					// when that count is 0, pos ends just past it.
					currentScanPos = pos += len;
					pos++;
					int palCount;
					if ((palCount = data[currentScanPos++] & 0xff) == 0) {
						// With no palettes the image is decoded once, as stored.
						images[imageIdx] = new Image[1];
						images[imageIdx][0] = Image.createImage(imageData, 0, imageData.length);
					} else {
						if (images[imageIdx] == null) {
							images[imageIdx] = new Image[palCount];
						}
						int palSize;
						if ((palSize = data[currentScanPos++] & 0xff) == 0) {
							palSize = 256;
						}
						// patch the PNG's palette and transparency chunks for each palette
						for (int palIdx = 0; palIdx < palCount; palIdx++) {
							System.gc();
							int palLen = palSize * 3 + 4;
							byte[] palData = new byte[palLen];
							System.arraycopy(data, currentScanPos, palData, 0, palLen);
							currentScanPos += palLen;
							// The colour block always goes at offset 41 and the alpha block at 49
							// + palLen, so every embedded image must have those blocks at exactly
							// those positions. Each palette yields a separate Image from the same
							// byte buffer.
							System.arraycopy(palData, 0, imageData, 41, palLen);
							int alphaLen = palSize + 4;
							byte[] alphaData = new byte[alphaLen];
							System.arraycopy(data, currentScanPos, alphaData, 0, alphaLen);
							pos = currentScanPos += alphaLen;
							System.arraycopy(alphaData, 0, imageData, 49 + palLen, alphaData.length);
							images[imageIdx][palIdx] = Image.createImage(imageData, 0, imageData.length);
						}
					}
				}
			}
			System.gc();
		} catch (Exception ex) {
			ErrorReporter.report(ex, "ASprite.Load()");
		}
	}

	/**
	 * renderFrame calls this on the sprite it takes alpha from, once that row is built.
	 */
	final void releaseBuffers() {
		// After this, decodeInto returns null. packedPalettes is dropped only in packed mode.
		pixelData = null;
		dataOffsets = null;
		if ((flags & 0x20000000) != 0) {
			packedPalettes = null;
		}
		System.gc();
	}

	/**
	 * Builds cached images for image row frame, frames first to last, with no alpha source;
	 * nothing is drawn to a Graphics here.
	 */
	final void drawFrame(int frame, int first, int last, int sourceRow) {
		renderFrame(null, frame, first, last, sourceRow);
	}

	/**
	 * Here frame picks a palette row of images, not a frame; first..last pick the frames. If r >=
	 * 0, row r's images are shared. Otherwise the row is decoded with currentPalette switched to the
	 * palette and restored at the end.
	 */
	final void renderFrame(Sprite alphaSprite, int frame, int first, int last, int r) {
		// -1 means through the last frame.
		if (last == -1) {
			last = frameCount - 1;
		}
		if (images == null) {
			// Sized by paletteCount, so frame must be below paletteCount when this call allocates
			// the array.
			images = new Image[paletteCount][];
		}
		if ((flags & 0x1000000) != 0) {
			if (images[frame] == null) {
				images[frame] = new Image[frameCount];
			}
			int w;
			int h;
			int[] alphaBuffer;
			// Shares references with row r; nothing is decoded.
			if (r >= 0) {
				for (int idx = first; idx <= last; idx++) {
					images[frame][idx] = images[r][idx];
				}
			} else {
				r = currentPalette;
				currentPalette = frame;
				System.gc();
				alphaBuffer = null;
				if (alphaSprite != null) {
					// A separate buffer is needed because framePixels is the shared temp array,
					// which decoding the alpha sprite into temp would overwrite.
					alphaBuffer = new int[12288];
				}
				for (int idx = first; idx <= last; idx++) {
					w = frameWidths[idx] & 255;
					h = frameHeights[idx] & 255;
					if (w > 0 && h > 0) {
						int[] framePixels = decodeFrame(idx, 0);
						if (alphaSprite != null && framePixels != null) {
							// alpha channel taken from the other sprite's pixels; null once it has
							// released them, and the frame then keeps its own alpha
							int[] alphaPixels = alphaSprite.decodeInto(alphaBuffer, idx, 0);
							// Runs over all 12288 entries, not just w * h. The low byte of the
							// other sprite's pixel becomes alpha: 0xFF000080 there gives alpha
							// 0x80 here.
							for (int i = 0; alphaPixels != null && i < 12288; i++) {
								if (framePixels[i] != transparentColor) {
									framePixels[i] = framePixels[i] & 16777215 | alphaPixels[i] << 24;
								}
							}
						}
						if (framePixels != null) {
							boolean hasAlpha = false;
							int pixelCount = w * h;
							for (int i = 0; i < pixelCount; i++) {
								// hasAlpha is true only when some pixel's alpha is not 0xFF.
								if ((framePixels[i] & ~0xffffff) != -16777216) {
									hasAlpha = true;
									break;
								}
							}
							// createRGBImage builds the Image from the array's contents, so temp
							// can be reused for the next frame.
							images[frame][idx] = Image.createRGBImage(framePixels, w, h, hasAlpha);
						}
					}
				}
				if (alphaSprite != null) {
					// Later decodeInto calls on the alpha sprite return null.
					alphaSprite.releaseBuffers();
				}
				System.gc();
				currentPalette = r;
			}
		}
		// Palette number frame is copied into the shared blob and the result cached in column 0 of
		// that row. With paletteSize 16 the colour block goes at 41 (52 bytes) and the alpha block
		// at 41 + 52 + 8 = 101, matching load's layout.
		if ((flags & 0x20000000) != 0) {
			if (images[frame] == null) {
				images[frame] = new Image[1];
			}
			int colorDataLen = paletteSize * 3 + 4;
			int alphaDataLen = paletteSize + 4;
			System.arraycopy(packedPalettes, frame * (colorDataLen + alphaDataLen), pixelData, 41, colorDataLen);
			System.arraycopy(packedPalettes, frame * (colorDataLen + alphaDataLen) + colorDataLen, pixelData, 41 + colorDataLen + 8, alphaDataLen);
			images[frame][0] = Image.createImage(pixelData, 0, pixelData.length);
		}
		System.gc();
	}

	/**
	 * Byte 1 of the entry, unsigned and shifted: value 3 with shift 8 gives 768.
	 */
	final int getAnchorValue(int anchor, int index, int shift) {
		return (anchorData[(anchorStarts[anchor] + index) * 5 + 1] & 255) << shift;
	}

	final int getAnchorCount(int anchor) {
		return anchorCounts[anchor] & 255;
	}

	final int getPartX(int part, int index) {
		// + binds tighter than <<, so this is (start + index) * 4, the row's first slot.
		int i = partStarts[part] + index << 2;
		return partTable[i + 1];
	}

	final int getPartY(int part, int index) {
		int i = partStarts[part] + index << 2;
		return partTable[i + 2];
	}

	final int getPartWidth(int part, int index) {
		int i = partStarts[part] + index << 2;
		// Frame number: row byte 0 plus flag bits 0xC0 moved to bits 8 and 9; flags 0x40 with low
		// byte 5 give 261.
		int frame = (partTable[i] & 255) | (partTable[i + 3] & 255 & 192) << 2;
		return frameWidths[frame] & 255;
	}

	final int getPartHeight(int part, int index) {
		int i = partStarts[part] + index << 2;
		int frame = (partTable[i] & 255) | (partTable[i + 3] & 255 & 192) << 2;
		return frameHeights[frame] & 255;
	}

	final void getAnchorBounds(int r[], int anchor, int idx, int subFrame, int transform, int baseX, int baseY) {
		int index = (anchorStarts[anchor] + idx) * 5;
		int frame = (anchorData[index] & 255) | (anchorData[index + 4] & 192) << 2;
		int x;
		// Bit 1 mirrors the entry's x offset; bit 2 does the same for y.
		if ((transform & 1) != 0) {
			x = baseX + anchorData[index + 2];
		} else {
			x = baseX - anchorData[index + 2];
		}
		int y;
		if ((transform & 2) != 0) {
			y = baseY + anchorData[index + 3];
		} else {
			y = baseY - anchorData[index + 3];
		}
		// & binds tighter than ^, so only the entry's low 4 flag bits are XORed in; transform 1
		// with entry flags 1 gives 0, the two mirrors cancelling.
		getFrameBounds(r, frame, subFrame, transform ^ anchorData[index + 4] & 15, x, y);
	}

	/**
	 * Fills r with left, top, right, bottom. With frame not -1 it uses one partData entry of the
	 * group; otherwise the union of all the group's parts. Mirroring reflects around the origin: x
	 * 2, width 4 gives 2..6 unflipped and -6..-2 flipped.
	 */
	final void getFrameBounds(int r[], int part, int frame, int transform, int baseX, int baseY) {
		int x;
		int y;
		int w;
		int h;
		if (frame != -1) {
			int index = frame + partOffsets[part];
			// An entry index past the group's range yields an all-zero rectangle.
			if (partOffsets[part + 1] <= index) {
				r[3] = r[2] = r[1] = r[0] = 0;
				return;
			}
			int j = index << 2;
			x = partData[j++];
			y = partData[j++];
			w = partData[j++] & 255;
			h = partData[j] & 255;
			if ((transform & 1) != 0) {
				x = baseX + (x + w);
			} else {
				x = baseX - x;
			}
			if ((transform & 2) != 0) {
				y = baseY + (y + h);
			} else {
				y = baseY - y;
			}
			r[0] = -x;
			r[1] = -y;
			r[2] = r[0] + w;
			r[3] = r[1] + h;
			return;
		}
		// union of all part rectangles
		x = 0;
		y = 0;
		w = 0;
		h = 0;
		int numParts = partCounts[part] & 255;
		for (frame = 0; frame < numParts; frame++) {
			getPartBounds(r, part, frame);
			if (r[0] < x) {
				w = x + w - r[0];
				x = r[0];
			}
			if (r[1] < y) {
				h = y + h - r[1];
				y = r[1];
			}
			if (r[2] > x + w) {
				w = r[2] - x;
			}
			if (r[3] > y + h) {
				h = r[3] - y;
			}
		}
		if ((transform & 1) != 0) {
			x = baseX + (x + w);
		} else {
			x = baseX - x;
		}
		if ((transform & 2) != 0) {
			y = baseY + (y + h);
		} else {
			y = baseY - y;
		}
		r[0] = -x;
		r[1] = -y;
		r[2] = r[0] + w;
		r[3] = r[1] + h;
	}

	/**
	 * A row flagged 0x10 takes the bounds of the group it refers to, recursing through
	 * getFrameBounds; other rows use their offset and frame size.
	 */
	final void getPartBounds(int r[], int part, int part_index) {
		int idx = partStarts[part] + part_index << 2;
		int flags = partTable[idx + 3] & 255;
		int frame = (partTable[idx] & 255) | (flags & 192) << 2;
		if ((flags & 16) != 0) {
			getFrameBounds(r, frame, -1, 0, 0, 0);
		} else {
			r[0] = getPartX(part, part_index);
			r[1] = getPartY(part, part_index);
			r[2] = r[0] + getPartWidth(part, part_index);
			r[3] = r[1] + getPartHeight(part, part_index);
		}
	}

	/**
	 * Always from the origin with the frame's stored size.
	 */
	final void getPixelBounds(int r[], int frame, int transform) {
		r[0] = 0;
		r[1] = 0;
		r[2] = frameWidths[frame] & 255;
		r[3] = frameHeights[frame] & 255;
	}

	/**
	 * Looks up entry animFrame of anim and draws its group. With px 0, no mirroring and x offset
	 * 5, x becomes -5, so the group is drawn at destX + 5.
	 */
	final void drawAllParts(Graphics g, int anim, int animFrame, int destX, int destY, int transform, int px, int py) {
		int i = (anchorStarts[anim] + animFrame) * 5;
		int frame = (anchorData[i] & 255) | (anchorData[i + 4] & 192) << 2;
		int x;
		if ((transform & 1) != 0) {
			x = px + anchorData[i + 2];
		} else {
			x = px - anchorData[i + 2];
		}
		int y;
		if ((transform & 2) != 0) {
			y = py + anchorData[i + 3];
		} else {
			y = py - anchorData[i + 3];
		}
		drawAnchor(g, frame, destX - x, destY - y, transform ^ anchorData[i + 4] & 15, x, y);
	}

	/**
	 * partFlags is indexed by the part's position within the group, not its row in partTable.
	 */
	final void drawAnchor(Graphics g, int part, int x, int y, int transform, int baseX, int baseY) {
		int numParts = partCounts[part] & 255;
		for (int n = 0; n < numParts; n++) {
			if (!skipHidden || partFlags[n] != 1) {
				drawPart(g, part, n, x, y, transform, baseX, baseY);
			}
		}
	}

	final void drawPart(Graphics g, int group, int part_index, int x, int y, int transform, int baseX, int baseY) {
		int i = partStarts[group] + part_index << 2;
		int flags = partTable[i + 3] & 255;
		int frame = (partTable[i] & 255) | (flags & 192) << 2;
		// Offsets are scaled with integer division that truncates: offset 10 at 3/4 moves 7
		// pixels. With scaledImages present, scaleNum 2 means 8 / scaleDen.
		if (scaled) {
			if (scaledImages == null) {
				if ((transform & 1) != 0) {
					x -= partTable[i + 1] * scaleNum / scaleDen;
				} else {
					x += partTable[i + 1] * scaleNum / scaleDen;
				}
				if ((transform & 2) != 0) {
					y -= partTable[i + 2] * scaleNum / scaleDen;
				} else {
					y += partTable[i + 2] * scaleNum / scaleDen;
				}
			} else {
				if ((transform & 1) != 0) {
					x -= partTable[i + 1] * scaleSteps[scaleNum] / scaleDen;
				} else {
					x += partTable[i + 1] * scaleSteps[scaleNum] / scaleDen;
				}
				if ((transform & 2) != 0) {
					y -= partTable[i + 2] * scaleSteps[scaleNum] / scaleDen;
				} else {
					y += partTable[i + 2] * scaleSteps[scaleNum] / scaleDen;
				}
			}
		} else {
			if ((transform & 1) != 0) {
				x -= partTable[i + 1];
			} else {
				x += partTable[i + 1];
			}
			if ((transform & 2) != 0) {
				y -= partTable[i + 2];
			} else {
				y += partTable[i + 2];
			}
		}
		// A row flagged 0x10 draws a whole group at this point, composing its transform with the
		// row's.
		if ((flags & 16) != 0) {
			drawAnchor(g, frame, x, y, transform ^ flags & 15, baseX, baseY);
			return;
		}
		// When mirrored, x and y stand for the far edge, so the frame size is subtracted to get
		// the top-left corner.
		if ((transform & 1) != 0) {
			x -= frameWidths[frame] & 255;
		}
		if ((transform & 2) != 0) {
			y -= frameHeights[frame] & 255;
		}
		drawImagePart(g, frame, x, y, transform ^ flags & 15);
	}

	/**
	 * Builds one image per scale step from images[0][currentPalette]. Widths use scaleSteps[i] /
	 * scaleDen and heights scaleSteps[i] / 10: a 40-pixel width with scaleDen 10 gives 24, 28, 32,
	 * 36, 48 and 56.
	 */
	final void buildScaledImages() {
		if (currentPalette >= images[0].length) {
			currentPalette = 0;
		}
		Image srcImage = images[0][currentPalette];
		int srcW = srcImage.getWidth();
		int srcH = srcImage.getHeight();
		scaledImages = new Image[scaleSteps.length];
		for (int i = 0; i < scaleSteps.length; i++) {
			scaledImages[i] = scaleImage(srcImage, srcW * scaleSteps[i] / scaleDen, srcH * scaleSteps[i] / 10);
		}
	}

	final void drawImagePart(Graphics g, int frame, int x, int y, int transform) {
		int w = frameWidths[frame] & 255;
		int h = frameHeights[frame] & 255;
		if (w > 0 && h > 0) {
			Image tempImage = null;
			// Flag 4 uses row imageIndex[frame]; packed mode uses column 0 of the palette row;
			// otherwise the frame's column of the palette row.
			if (images != null) {
				if ((flags & 4) != 0) {
					if (currentPalette >= images[imageIndex[frame]].length) {
						currentPalette = 0;
					}
					tempImage = images[imageIndex[frame]][currentPalette];
				} else if (images[currentPalette] != null) {
					if ((flags & 0x20000000) != 0) {
						tempImage = images[currentPalette][0];
					} else {
						tempImage = images[currentPalette][frame];
					}
				}
			}
			if (clipFlags != -1) {
				// Skips the frame when it lies wholly on a hidden side.
				if ((1 & clipFlags) != 0 && x + w <= clipRight || (2 & clipFlags) != 0 && x >= clipRight || (4 & clipFlags) != 0 && y + h <= clipBottom || (8 & clipFlags) != 0 && y >= clipBottom) {
					return;
				}
			}
			int dx = 0;
			int dy = 0;
			int rgbData[] = null;
			int rgbOffset = 0;
			int rgbWidth = w;
			if (tempImage == null) {
				if ((rgbData = decodeFrame(frame, transform)) != null) {
					// Cropping at the top or left only moves the start in the buffer while
					// rgbWidth stays the row stride: x -3, y -2, w 10 give offset 20 + 3 = 23,
					// width 7 and height cut by 2.
					if (w + x > 0 && h + y > 0) {
						if (y < 0) {
							rgbOffset = 0 - y * w;
							h += y;
							y = 0;
						}
						if (x < 0) {
							rgbOffset -= x;
							w += x;
							x = 0;
						}
					}
				} else {
					System.out.println("DecodeImage() FAILED !");
					return;
				}
			} else {
				w = tempImage.getWidth();
				h = tempImage.getHeight();
				if (scaled) {
					if (scaledImages == null) {
						// Without scaledImages every draw rescales through scaleImage.
						tempImage = scaleImage(tempImage, w * scaleNum / scaleDen, h * scaleNum / scaleDen);
					} else {
						tempImage = scaledImages[scaleNum];
					}
				}
				// These modes draw a sub-rectangle of a larger image, starting at the frame's
				// offset and using its stored size.
				if ((flags & 0x20000000) != 0 || (flags & 4) != 0) {
					dx = offsetX[frame] & 255;
					dy = offsetY[frame] & 255;
					w = frameWidths[frame] & 255;
					h = frameHeights[frame] & 255;
					if (scaled) {
						if (scaledImages == null) {
							dx = dx * scaleNum / scaleDen;
							dy = dy * scaleNum / scaleDen;
						} else {
							dx = dx * scaleSteps[scaleNum] / scaleDen;
							dy = dy * scaleSteps[scaleNum] / scaleDen;
						}
					}
				}
				if (scaled) {
					if (scaledImages == null) {
						w = w * scaleNum / scaleDen;
						h = h * scaleNum / scaleDen;
					} else {
						w = w * scaleSteps[scaleNum] / scaleDen;
						h = h * scaleSteps[scaleNum] / scaleDen;
					}
				}
			}
			if (clipFlags != -1) {
				if (clipRight != -1) {
					if ((1 & clipFlags) != 0 && x + w > clipRight && x < clipRight) {
						// Moves the left edge to clipRight and skips as many source columns.
						rgbOffset += clipRight - x;
						w = x + w - clipRight;
						x = clipRight;
					}
					if ((2 & clipFlags) != 0 && x + w > clipRight && x < clipRight) {
						w = clipRight - x;
					}
				}
				if (clipBottom != -1) {
					if ((8 & clipFlags) != 0 && y + h > clipBottom && y < clipBottom) {
						h = clipBottom - y;
					}
					if ((4 & clipFlags) != 0 && y + h > clipBottom && y < clipBottom) {
						rgbOffset = rgbWidth * (clipBottom - y) + (rgbWidth - w);
						h -= clipBottom - y;
						y = clipBottom;
					}
				}
			}
			if (tempImage == null) {
				if (w + x > 0 && h + y > 0) {
					// paletteDirty tells drawRGB whether to honour per-pixel alpha.
					g.drawRGB(rgbData, rgbOffset, rgbWidth, x, y, w, h, paletteDirty);
				}
			} else if ((transform & 1) != 0) {
				if ((transform & 2) != 0) {
					g.drawRegion(tempImage, dx, dy, w, h, 3, x, y, 0);
				} else {
					g.drawRegion(tempImage, dx, dy, w, h, 2, x, y, 0);
				}
			} else if ((transform & 2) != 0) {
				g.drawRegion(tempImage, dx, dy, w, h, 1, x, y, 0);
			} else {
				g.drawRegion(tempImage, dx, dy, w, h, 0, x, y, 0);
			}
		}
	}

	/**
	 * The result is the shared temp array.
	 */
	final int[] decodeFrame(int frame, int transform) {
		return decodeInto(temp, frame, transform);
	}

	/**
	 * Returns null when the pixel buffers are released, the frame exceeds temp.length (checked
	 * even for another buffer) or the palette is null. The buffer is filled in row order, then
	 * flipped in place.
	 */
	final int[] decodeInto(int destBuffer[], int frame, int transform) {
		if (pixelData == null || dataOffsets == null) {
			return null;
		}
		int w = frameWidths[frame] & 255;
		int h = frameHeights[frame] & 255;
		if (w * h > temp.length) {
			System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + temp.length + ") !!!");
			return null;
		}
		int dest[] = destBuffer;
		int paletteIndex = 0;
		int pal[] = null;
		if ((flags & 4) != 0) {
			// The group comes from imageIndex with flag 4, else group 0; the palette within the
			// group comes from currentPalette.
			paletteIndex = imageIndex[frame];
			pal = palettes[paletteIndex][currentPalette];
		} else {
			pal = palettes[0][currentPalette];
		}
		if (pal == null) {
			return null;
		}
		byte bytes[] = pixelData;
		int offset = dataOffsets[frame];
		int count = 0;
		int pixelCount = w * h;
		if (encoding == 25840) {
			// each byte holds a palette index in the low bits and a repeat count in the high bits
			if (translucent) {
				while (count < pixelCount) {
					int code = bytes[offset++] & 255;
					int color = pal[code & codeMasks[paletteIndex]];
					code >>= codeShifts[paletteIndex];
					while (code-- >= 0) {
						// Alpha 0xFF becomes 0xAA; alpha 0 stays 0.
						dest[count++] = color & 0xaaffffff;
					}
				}
			} else if (tintRed) {
				while (count < pixelCount) {
					int code = bytes[offset++] & 255;
					int color = pal[code & codeMasks[paletteIndex]];
					code >>= codeShifts[paletteIndex];
					while (code-- >= 0) {
						if (color != transparentColor) {
							// Keeps green and blue and puts tintColor in red and alpha: 0xFF123456
							// with tint 0x80 gives 0x80803456.
							dest[count++] = (color & '\uffff') | (tintColor << 16) | (tintColor << 24);
						} else {
							dest[count++] = color;
						}
					}
				}
			} else if (tintBlue) {
				while (count < pixelCount) {
					int code = bytes[offset++] & 255;
					int color = pal[code & codeMasks[paletteIndex]];
					code >>= codeShifts[paletteIndex];
					while (code-- >= 0) {
						if (color != transparentColor) {
							// Keeps RGB, forces blue to 255 and takes alpha from tintColor:
							// 0xFF123456 with tint 0x40 gives 0x401234FF.
							dest[count++] = (color & 16777215) | 255 | (tintColor << 24);
						} else {
							dest[count++] = color;
						}
					}
				}
			} else {
				while (count < pixelCount) {
					int code = bytes[offset++] & 255;
					int color = pal[code & codeMasks[paletteIndex]];
					code >>= codeShifts[paletteIndex];
					while (code-- >= 0) {
						dest[count++] = color;
					}
				}
			}
		} else if (encoding == 10225) {
			// values above 127 start a run of one colour, others are a palette index
			while (count < pixelCount) {
				int length = bytes[offset++] & 255;
				if (length > 127) {
					int color = pal[bytes[offset++] & 255];
					// The run length is the byte minus 128: 0x83 followed by an index gives 3
					// pixels.
					for (length -= 128; length-- > 0; dest[count++] = color) {
					}
				} else {
					dest[count++] = pal[length];
				}
			}
		} else if (encoding == 22258) {
			// values above 127 start a run of literal pixels, others repeat the next pixel
			if (useAltCodec) {
				while (count < pixelCount) {
					int length = bytes[offset++] & 255;
					if (length > 127) {
						length -= 128;
						while (length-- > 0) {
							int color = pal[bytes[offset++] & 255];
							if (color != transparentColor) {
								// Same formula as tintRed under encoding 25840.
								dest[count++] = (color & '\uffff') | (tintColor << 16) | (tintColor << 24);
							} else {
								dest[count++] = color;
							}
						}
					} else {
						int color = pal[bytes[offset++] & 255];
						while (length-- > 0) {
							if (color != transparentColor) {
								dest[count++] = (color & '\uffff') | (tintColor << 16) | (tintColor << 24);
							} else {
								dest[count++] = color;
							}
						}
					}
				}
			} else if (tintRed) {
				while (count < pixelCount) {
					int length = bytes[offset++] & 255;
					if (length > 127) {
						length -= 128;
						while (length-- > 0) {
							int color = pal[bytes[offset++] & 255];
							if (color != transparentColor) {
								// tintColor is ORed into the low byte and also set as alpha:
								// 0xFF123456 with tint 0x80 gives 0x801234D6.
								dest[count++] = (color & 16777215) | tintColor | (tintColor << 24);
							} else {
								dest[count++] = color;
							}
						}
					} else {
						int color = pal[bytes[offset++] & 255];
						while (length-- > 0) {
							if (color != transparentColor) {
								dest[count++] = (color & 16777215) | tintColor | (tintColor << 24);
							} else {
								dest[count++] = color;
							}
						}
					}
				}
			} else {
				while (count < pixelCount) {
					int length = bytes[offset++] & 255;
					if (length > 127) {
						length -= 128;
						while (length-- > 0) {
							dest[count++] = pal[bytes[offset++] & 255];
						}
					} else {
						int color = pal[bytes[offset++] & 255];
						while (length-- > 0) {
							dest[count++] = color;
						}
					}
				}
			}
		} else if (encoding == 5632) {
			// Two 4-bit indices per byte, high nibble first.
			while (count < pixelCount) {
				dest[count++] = pal[bytes[offset] >> 4 & 15];
				dest[count++] = pal[bytes[offset] & 15];
				offset++;
			}
		} else if (encoding == 1024) {
			int c;
			if (translucent) {
				while (count < pixelCount) {
					c = pal[bytes[offset] >> 6 & 3];
					if (c == transparentColor) {
						dest[count++] = c;
					} else {
						dest[count++] = (c & 16777215) | (tintColor << 24);
					}
					c = pal[bytes[offset] >> 4 & 3];
					if (c == transparentColor) {
						dest[count++] = c;
					} else {
						dest[count++] = (c & 16777215) | (tintColor << 24);
					}
					c = pal[bytes[offset] >> 2 & 3];
					if (c == transparentColor) {
						dest[count++] = c;
					} else {
						dest[count++] = (c & 16777215) | (tintColor << 24);
					}
					c = pal[bytes[offset] & 3];
					if (c == transparentColor) {
						dest[count++] = c;
					} else {
						dest[count++] = (c & 16777215) | (tintColor << 24);
					}
					offset++;
				}
			} else {
				while (count < pixelCount) {
					dest[count++] = pal[bytes[offset] >> 6 & 3];
					dest[count++] = pal[bytes[offset] >> 4 & 3];
					dest[count++] = pal[bytes[offset] >> 2 & 3];
					dest[count++] = pal[bytes[offset] & 3];
					offset++;
				}
			}
		} else if (encoding == 512) {
			while (count < pixelCount) {
				dest[count++] = pal[bytes[offset] >> 7 & 1];
				dest[count++] = pal[bytes[offset] >> 6 & 1];
				dest[count++] = pal[bytes[offset] >> 5 & 1];
				dest[count++] = pal[bytes[offset] >> 4 & 1];
				dest[count++] = pal[bytes[offset] >> 3 & 1];
				dest[count++] = pal[bytes[offset] >> 2 & 1];
				dest[count++] = pal[bytes[offset] >> 1 & 1];
				dest[count++] = pal[bytes[offset] & 1];
				offset++;
			}
		} else if (encoding == 22018) {
			// One palette index per byte.
			while (count < pixelCount) {
				dest[count++] = pal[bytes[offset++] & 255];
			}
		}
		int lim;
		// horizontal flip
		if ((transform & 1) != 0) {
			// Swaps columns offset and lim in every row, with paletteIndex reused as the swap
			// slot; width 4 swaps 0 with 3 and 1 with 2.
			for (offset = 0, lim = (w - 1); offset < lim; offset++, lim--) {
				for (count = 0; count < pixelCount; count += w) {
					paletteIndex = dest[count + offset];
					dest[count + offset] = dest[count + lim];
					dest[count + lim] = paletteIndex;
				}
			}
		}
		// vertical flip
		if ((transform & 2) != 0) {
			// count and lim are the starts of the top and bottom rows, moving toward each other.
			for (count = 0, lim = (h - 1) * w; count < lim; count += w, lim -= w) {
				for (offset = 0; offset < w; offset++) {
					paletteIndex = dest[count + offset];
					dest[count + offset] = dest[lim + offset];
					dest[lim + offset] = paletteIndex;
				}
			}
		}
		return dest;
	}

	/**
	 * Rounds halves up: 3 * 10 / 4 is 7.5 and gives (30 + 2) / 4 = 8.
	 */
	static final int scaleRound(int x, int num, int den) {
		return (x * num + (den >> 1)) / den;
	}

	/**
	 * Nearest-neighbour scaling: each target pixel takes the rounded source position, clamped to
	 * the last row or column. Width 10 scaled to 5 maps target column 2 to source column 4.
	 */
	public static final Image scaleImage(Image src, int dstWidth, int dstHeight) {
		if ((dstWidth | dstHeight) < 0) {
			return Image.createImage(0, 0);
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int[] srcPixels = new int[w * h];
		int[] dstPixels = new int[dstWidth * dstHeight];
		src.getRGB(srcPixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < dstWidth; i++) {
			for (int j = 0; j < dstHeight; j++) {
				int y = scaleRound(j, h, dstHeight);
				if (y >= h) {
					y = h - 1;
				}
				int x = scaleRound(i, w, dstWidth);
				if (x >= w) {
					x = w - 1;
				}
				dstPixels[j * dstWidth + i] = srcPixels[y * w + x];
			}
		}
		return Image.createRGBImage(dstPixels, dstWidth, dstHeight, true);
	}

	/**
	 * num is a scale numerator, or an index into scaleSteps while scaledImages is non-null.
	 */
	public final void setScale(int num, int den) {
		scaleNum = num;
		scaleDen = den;
		scaled = true;
	}

	public final void resetScale() {
		scaled = false;
	}

	/**
	 * Returns a glyph's part row in group 0, or -1. Letters ignore case, so 'a' and 'A' both give
	 * 31, and '5' gives 19. Other characters are looked up by position in the string, then as c -
	 * 32 (so Latin-1 'ä' finds 'Ä'), then as c - 1.
	 */
	private static int charIndex(char c) {
		int index = -1;
		if (c >= 65 && c <= 90) {
			index = c - 65 + 31;
		} else if (c >= 97 && c <= 122) {
			index = c - 97 + 31;
		} else if (c >= 48 && c <= 57) {
			index = c - 48 + 14;
		} else {
			index = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©ĞÂÌŞİ".indexOf(c);
		}
		if (index == -1) {
			index = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©ĞÂÌŞİ".indexOf(c - 32);
		}
		if (index == -1) {
			index = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©ĞÂÌŞİ".indexOf(c - 1);
		}
		return index;
	}

	/**
	 * Sums glyph widths over the text, or over lineStart to lineEnd. Braces have no width, '~'
	 * skips the next character and counts twice frameWidths[0], and unknown characters count frame
	 * 0's width. Known glyphs add their frame width plus partTable[1], row 0's x offset.
	 */
	final int measureText(String text) {
		textWidth = 0;
		textHeight = frameHeights[1] & 255;
		int w = 0;
		int n = lineStart >= 0 ? lineStart : 0;
		int end = lineEnd >= 0 ? lineEnd : text.length();
		for (int i = n; i < end; i++) {
			final char ch = text.charAt(i);
			if (ch != '{' && ch != '}') {
				if (ch == '~') {
					++i;
					w += frameWidths[0] * 2;
				} else if ((n = charIndex(ch)) == -1) {
					w += frameWidths[0] & 255;
				} else {
					n = (partTable[n << 2] & 255);
					w += (frameWidths[n] & 255) + partTable[1];
				}
			}
		}
		if (w > textWidth) {
			textWidth = w;
		}
		return w;
	}

	/**
	 * Skipped entirely when y is outside -20..260. Anchor bits are Graphics constants: RIGHT (8)
	 * or HCENTER (1) move x left, BOTTOM (32) or VCENTER (2) move y up, and the text is measured
	 * only when one is set.
	 */
	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (y < -20 || y > 260) {
			return;
		}
		text = this.fixColons(text);
		if ((anchor & 0x2B) != 0) {
			this.measureText(text);
			if ((anchor & 0x8) != 0x0) {
				x -= Sprite.textWidth;
			} else if ((anchor & 0x1) != 0x0) {
				x -= Sprite.textWidth >> 1;
			}
			if ((anchor & 0x20) != 0x0) {
				y -= Sprite.textHeight;
			} else if ((anchor & 0x2) != 0x0) {
				y -= Sprite.textHeight >> 1;
			}
		}
		int penX = x;
		int penY = y;
		int start = (Sprite.lineStart >= 0) ? Sprite.lineStart : 0;
		int end = (Sprite.lineEnd >= 0) ? Sprite.lineEnd : text.length();
		for (int pos = start; pos < end; ++pos) {
			final char ch = text.charAt(pos);
			if (ch == '{') {
				// '{' switches to the highlight palette, '}' back to the saved one
				if (GameEngine.state == 8 || GameEngine.state == 6 || GameEngine.state == 31) {
					currentPalette = 2;
				}
			} else if (ch == '}') {
				currentPalette = Sprite.savedPalette;
			} else if (ch == '~') {
				// '~' followed by a digit draws an inline symbol
				++pos;
				int symbolId = text.charAt(pos) - '0';
				// symbolSizes holds a width and height pair per symbol. The symbol animates
				// through symbolFrames[symbolId] frames on GameEngine.frameCount.
				GameEngine.sprites[31].drawAllParts(g, symbolId, GameEngine.frameCount % Sprite.symbolFrames[symbolId], penX + Sprite.symbolOffsets[symbolId], penY + (frameHeights[1] & 255) - Sprite.symbolSizes[(symbolId << 1) + 1], 0, 0, 0);
				// Advance is frameWidths[0] plus the symbol's width plus half its offset: symbol 1
				// adds 6 + 2.
				penX += frameWidths[0] + Sprite.symbolSizes[symbolId << 1] + Sprite.symbolOffsets[symbolId] / 2;
			} else if (ch == '$') {
				++pos;
				int iconId;
				// Digits 1 to 3 draw an animated icon from sprites[16]; other digits are consumed
				// without drawing.
				if ((iconId = text.charAt(pos) - '0') == 1) {
					GameEngine.sprites[16].drawAllParts(g, 35, GameEngine.frameCount % 3, penX, penY - 7, 0, 0, 0);
					penX += 40;
				}
				if (iconId == 2) {
					GameEngine.sprites[16].drawAllParts(g, 36, GameEngine.frameCount % 3, penX - 30, penY - 7, 0, 0, 0);
					penX += 10;
				}
				if (iconId == 3) {
					// This icon advances GameEngine.animTick on every draw and moves the pen 10
					// down for the rest of the text.
					GameEngine.sprites[16].drawAllParts(g, 41, GameEngine.getCycleFrame(GameEngine.animTick, 2), penX - 30, penY - 7, 0, 0, 0);
					penY += 10;
					penX += 5;
					++GameEngine.animTick;
				}
			} else {
				int glyph;
				if ((glyph = charIndex(ch)) == -1) {
					penX += (frameWidths[0] & 255);
				} else {
					// The glyph is drawn through group 0's part row, so the row's x and y offsets
					// apply; the pen advances by the glyph frame's width.
					this.drawPart(g, 0, glyph, penX, penY, 0, 0, 0);
					glyph = (partTable[glyph << 2] & 255);
					penX += (frameWidths[glyph] & 255);
				}
			}
		}
	}

	/**
	 * Recomputed only when newText differs from lastText. A limit of 0 or less turns off width
	 * wrapping, leaving only '^' breaks. Lines end at a space or '^', and the next line starts one
	 * character after its break.
	 */
	public final void wrapText(final String newText, final int maxWidth) {
		if (Sprite.lastText == null || !Sprite.lastText.equals(newText)) {
			int limit = maxWidth;
			Sprite.lastText = newText;
			Sprite.lineCount = 0;
			int breakCount = 0;
			int lineChars = 0;
			int lineWidth = 0;
			final int length = newText.length();
			// Runs one step past the end with a space as sentinel so the last word is measured.
			for (int i = 0; i <= length; ++i) {
				char ch = ' ';
				if (i < length) {
					ch = newText.charAt(i);
				}
				// '^' forces a break when the line so far fits.
				if (ch == '^' && lineWidth <= limit) {
					Sprite.lineBreaks[breakCount++] = i;
					lineWidth = (lineChars = 0);
				} else {
					if (limit > 0) {
						if (ch == '^' || ch == ' ' || i == length - 1) {
							if (lineWidth > limit) {
								// line too wide: step back to the previous space
								while (newText.charAt(--i) != ' ' && i > ((breakCount > 0) ? Sprite.lineBreaks[breakCount - 1] : 0)) {
								}
								// If no space is found in the line, it breaks after lineChars characters
								// instead.
								if (i == ((breakCount > 0) ? Sprite.lineBreaks[breakCount - 1] : 0)) {
									i = ((breakCount > 0) ? Sprite.lineBreaks[breakCount - 1] : 0) + lineChars;
								}
								// The break is at the space found; continue then starts the next
								// line just after it.
								Sprite.lineBreaks[breakCount++] = i;
								lineCount = breakCount;
								lineChars = 0;
								lineWidth = 0;
								continue;
							}
						}
					}
					++lineChars;
					if (ch == '{' || ch == '}') {
						continue;
					}
					if (ch == '~') {
						++i;
						lineWidth += frameWidths[0] * 2;
					} else {
						final int charIndex;
						if ((charIndex = Sprite.charIndex(ch)) == -1) {
							lineWidth += (frameWidths[0] & 255);
						} else {
							lineWidth += (frameWidths[partTable[charIndex << 2] & 255] & 255);
						}
					}
				}
			}
			// The final break is the text length, so lineCount is at least 1.
			Sprite.lineBreaks[breakCount++] = length;
			lineCount = breakCount;
			GameEngine.textRemaining = lineCount;
		}
	}

	/**
	 * Adds a space on each side of a colon that lacks one: "a:b" becomes "a : b". Colons already
	 * spaced are left alone, so running it again changes nothing.
	 */
	final String fixColons(String str) {
		int len = str.length();
		int i = 0;
		while (i < len) {
			int colonPos = str.indexOf(":", i);
			int left = 0;
			int right = 0;
			if (colonPos == -1) {
				break;
			}
			final String before = str.substring(colonPos - 1, colonPos);
			final String after = str.substring(colonPos + 1, colonPos + 2);
			if (!before.equals(" ")) {
				left = 1;
			}
			if (!after.equals(" ")) {
				right = 1;
			}
			if (left == 0 && right == 0) {
				i = colonPos + 1;
				continue;
			}
			final String head = str.substring(0, colonPos);
			final String tail = str.substring(colonPos + 1);
			// The search restarts from the old i, which still finds this colon since the inserted
			// space only moves it right.
			i = ((str = head + ((left != 0) ? " " : "") + ":" + ((right != 0) ? " " : "") + tail).indexOf(":", i) + 1);
			len = str.length();
		}
		return str;
	}

	final int drawWrappedText(final Graphics graphics, String str, final int x, int startY, final int anchor, final int max_width, final int firstLine, final int maxLines) {
		// The leading '}' starts the text in savedPalette's palette.
		str = this.fixColons(new StringBuffer().append('}').append(str).toString());
		wrapText(str, max_width);
		// The height of frame 1 plus lineGap, with 3 more in state 20.
		int lineHeight = this.lineGap + (frameHeights[1] & 255);
		if (GameEngine.state == 20) {
			lineHeight += 3;
		}
		// Moves the block up so its last line sits at startY (BOTTOM) or centres it (VCENTER): 3
		// lines of 12 pixels move it 24 or 12.
		if ((anchor & 32) != 0) {
			startY -= lineHeight * (Sprite.lineCount - 1);
		} else if ((anchor & 2) != 0) {
			startY -= lineHeight * (Sprite.lineCount - 1) >> 1;
		}
		Sprite.savedPalette = currentPalette;
		if (firstLine > 0) {
			// replay palette switches of the skipped lines
			for (int i = 0; i < Sprite.lineBreaks[firstLine - 1]; ++i) {
				final char ch = str.charAt(i);
				if (ch == '{') {
					currentPalette = 2;
				} else if (ch == '}') {
					currentPalette = Sprite.savedPalette;
				}
			}
		}
		for (int lineNo = firstLine; lineNo < Sprite.lineCount; ++lineNo) {
			// One past the previous break skips the break character.
			Sprite.lineStart = ((lineNo > 0) ? (Sprite.lineBreaks[lineNo - 1] + 1) : 0);
			Sprite.lineEnd = Sprite.lineBreaks[lineNo];
			final int lineY = startY + (lineNo - firstLine) * lineHeight;
			if (GameEngine.state == 20) {
				// fade lines near the top and bottom edges
				if (lineY < 100 && lineY >= 68) {
					GameEngine.textRenderer.translucent = true;
					final int fadeInPos = lineY - 68;
					// Fades over 32 pixels: lineY 84 gives 16 * 256 / 32 = 128, so tintColor 127.
					GameEngine.textRenderer.tintColor = (255 * (fadeInPos * 256 / 32) >> 8);
				} else if (lineY < 244 && lineY >= 210) {
					GameEngine.textRenderer.translucent = true;
					final int fadeOutPos = lineY - 210;
					// - binds tighter than >>, so this is (65280 - 255 * v) >> 8; lineY 227 gives
					// v 128 and tintColor 127.
					GameEngine.textRenderer.tintColor = 65280 - 255 * (fadeOutPos * 256 / 34) >> 8;
				}
			}
			this.drawText(graphics, str, x, lineY, anchor);
			if (GameEngine.state == 20) {
				GameEngine.textRenderer.translucent = false;
			}
			if (maxLines != -1) {
				if (lineNo - firstLine >= maxLines - 1) {
					Sprite.lineStart = -1;
					Sprite.lineEnd = -1;
					// The returned y counts lines from 0, not from firstLine.
					return startY + lineNo * lineHeight;
				}
			}
		}
		// Back to -1 so later measureText and drawText calls cover whole strings.
		Sprite.lineStart = -1;
		Sprite.lineEnd = -1;
		return startY + Sprite.lineCount * lineHeight;
	}

	static final void setAlpha(final Sprite sprite, final int paletteRow, final int color) {
		// Only group 0's palettes change; paletteDirty makes drawRGB honour the new alpha.
		sprite.paletteDirty = true;
		final int rgb = color & 0xFFFFFF;
		for (int i = 0; i < sprite.palettes[0][paletteRow].length; ++i) {
			if ((sprite.palettes[0][paletteRow][i] & 0xFFFFFF) != 0xFF00FF) {
				// The old low byte moves to alpha and the colour becomes color's RGB: 0xFF102030 with
				// color 0xFFFFFF becomes 0x30FFFFFF. Entries whose RGB is 0xFF00FF are left alone.
				sprite.palettes[0][paletteRow][i] = sprite.palettes[0][paletteRow][i] << 24 | rgb;
			}
		}
	}

	static final void scaleAlpha(final Sprite sprite, final int paletteRow, final int alphaMask) {
		// Only group 0's palettes change; paletteDirty makes drawRGB honour the new alpha.
		sprite.paletteDirty = true;
		for (int i = 0; i < sprite.palettes[0][paletteRow].length; ++i) {
			if ((sprite.palettes[0][paletteRow][i] & 0xFFFFFF) != 0xFF00FF) {
				// Alpha becomes a bitwise AND with alphaMask, not a product: 0xC0 & 0x80 = 0x80, but 0x40
				// & 0x80 = 0.
				sprite.palettes[0][paletteRow][i] &= (alphaMask << 24 | 0xFFFFFF);
			}
		}
	}

	static {
		// Symbol 1 is 6 wide and 9 high, animates through 1 frame and is shifted 5 pixels right.
		symbolSizes = new int[] {3, 3, 6, 9, 3, 3, 6, 9, 3, 2};
		symbolFrames = new int[] {5, 1, 16, 1, 6};
		symbolOffsets = new int[] {0, 5, 0, 8, 0};
		Sprite.lineBreaks = new int[200];
	}
}
