import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static int frameCount2;
	static int choice7Count;

	// Sums the largest delta of each group per axis and scales the totals to 12-bit fixed point.
	private static void computeWeights(int[] weights)
	{
		// -~axis is axis + 1.
		for(int axis = 0; axis < 4; axis = -~axis)
			weights[axis] = 0;
		for(int axis = 0; axis < 4; axis = -~axis) {
			for(int group = 0; group < 5; group = -~group) {
				int best = 0;
				for(int level = 0; level < levelCounts[group]; level = -~level) {
					int delta = deltas[group][level][axis];
					// Because best starts at 0, negative deltas never lower the total.
					best = Math.max(best, delta);
				}
				weights[axis] += best;
			}
		}
		for(int axis = 0; axis < 4; axis = -~axis) {
			int rowCount = rowCounts[axis];
			int weight = weights[axis];
			weight = weight * rowCount;
			weight <<= 12;
			// Example: best deltas summing to 50 with rowCount 20 give 1000 << 12 / 10000 = 409,
			// about 0.1 where 4096 is 1.0. The product before the divide must stay below 2^31, so
			// weight * rowCount must stay under 524288.
			weight = weight / 10000;
			weights[axis] = weight;
		}
	}

	static boolean paused = false;

	// Axes 1 and 2 work against the value, the others in its favour.
	private static int applyWeight(int value, int axis, int[] weights)
	{
		int weight = weights[axis];
		if(axis == 1 || axis == 2)
			weight *= -1;
		// Example: value 1000 and weight 409 add 99 on the favourable axes. On axes 1 and 2 they
		// give 900, since the arithmetic shift of -409000 rounds down to -100.
		weight = value * weight >> 12;
		value += weight;
		return value;
	}

	static boolean dirty3 = false;

	private static void setTrendColor(boolean invert, int delta)
	{
		if(invert)
			delta = -delta;
		// A positive delta is green and a negative one red. Zero leaves the colour as it was, and
		// invert swaps the two.
		if(delta > 0)
			screenGraphics.setColor('\uff00');
		else if(delta < 0)
			screenGraphics.setColor(16711680);
	}

	private static void snapshotState()
	{
		for(int i = 0; i < 5; i = -~i)
			bonusCounts[i] = carSetup[i];
		// The pending value is stored as one byte, at the entry selected by cursorState[2].
		decodeKeys[cursorState[2]] = (byte)pendingValue;
		persist(true);
	}

	static boolean exitRequested2 = false;

	private static void restoreState()
	{
		int i = 0;
		if(i < 5) {
			for(;;) {
				// This copies entries 0..4 back, undoing snapshotState's copy of carSetup.
				carSetup[i] = bonusCounts[i];
				if(i >= 4)
					break;
				i++;
			}
		}
	}

	static int stage = 1;

	private static boolean isFlagSet(int group, int bit)
	{
		// bit is meant to be 0..7, one per bit of the byte.
		if((bitFlags[group] & (1 << bit)) != 0)
			return true;
		return false;
	}

	static Graphics screenGraphics;

	private static void spendItem(int group, int item)
	{
		setFlag(group, item);
		int current = score;
		// score is reduced here without checking it against the cost.
		score = current - costs[group][item];
	}

	static int[] cursorState;

	private static void setFlag(int group, int bit)
	{
		bitFlags[group] |= 1 << bit;
	}

	static byte[] levelCounts;

	// A cost of 1 marks an item that cannot be bought.
	private static boolean canAfford(int group, int item)
	{
		// Cost is also checked against score, so an item costing more than the current score is
		// refused.
		if(costs[group][item] <= score && 1 != costs[group][item])
			return true;
		return false;
	}

	static int[][] costs;

	private static boolean isFreeUnset(int group, int item)
	{
		if(1 == costs[group][item] && !isFlagSet(group, item))
			return true;
		return false;
	}

	static byte[][][] deltas;
	static int[] rowCounts;
	static byte[] bitFlags;
	static byte[] bonusCounts;
	static byte[] carSetup;
	static int score;

	private static void transformModel(Actor actor, int[] weights)
	{
		for(int i = 0; i < 5; i++)
			actor.values[i] = applyWeight(actor.values[i], 0, weights);
		actor.zOffset = applyWeight(actor.zOffset, 2, weights);
		actor.yOffset = applyWeight(actor.yOffset, 1, weights);
	}

	static Sprite[] sprites;
	static Sprite[] altTextures;
	static int[] pixelBuffer;
	static byte[][] bounds;
	static int[][] frameRefs;
	static int[][][] animTable;
	static Actor[] actors;

	private static void clearBuffers()
	{
		dataA = (byte[][])null;
		dialogIds = (int[][])null;
		cellMaps = (byte[][])null;
		dataC = (byte[][])null;
		loadStep = (byte)0;
	}

	static byte[][] dataA;
	static byte[][] cellMaps;
	static byte[][] dataC;
	static byte[][] dialogD;
	static byte loadStep;
	static int[][] dialogIds;
	static final byte[] dataBlob;
	static int blobStart;
	static int blobEnd;
	public static int pendingValue;
	public static byte[] decodeKeys;

	private static void drawSprite(int slot, int spriteIndex, int frame)
	{
		drawSpriteSet(slot, spriteIndex, frame, false);
	}

	private static void drawSpriteSet(int slot, int spriteIndex, int frame, boolean alt)
	{
		// A one-element array of zero links only palette 0. Passing null would link every palette
		// up to frameTotal.
		int[] paletteIndices = new int[1];
		buildSprite(slot, spriteIndex, frame, paletteIndices, alt);
	}

	// Composes the frame's cells into one indexed image and records its size and origin.
	private static void buildSprite(int slot, int spriteIndex, int frame, int[] paletteIndices, boolean alt)
	{
		Sprite sprite = alt ? altTextures[spriteIndex] : sprites[spriteIndex];
		int[] box = new int[4];
		sprite.measure(box, frame, 0, 0, 0);
		int left = box[0];
		int top = box[1];
		int width = box[2] - box[0];
		int height = box[3] - box[1];
		int[] pixels = new int[width * height];
		byte partCount = sprite.frameCounts[frame];
		// Each part takes four shorts in parts: cell, x, y, flags. That is why the frame start is
		// multiplied by 4.
		int partOffset = sprite.frameStarts[frame] << 2;
		for(int part = 0; part < partCount; part++) {
			short cell = sprite.parts[partOffset++];
			int cellX = sprite.parts[partOffset++] - left;
			int cellY = sprite.parts[partOffset++] - top;
			short cellFlags = sprite.parts[partOffset++];
			byte cellWidth = sprite.widths[cell];
			byte cellHeight = sprite.heights[cell];
			boolean flipX = (cellFlags & 0x1) != 0;
			boolean flipY = (cellFlags & 0x2) != 0;
			if(sprite.lazyData != null)
				sprite.prepare(cell, 0);
			int src = 0;
			int row = flipY ? cellHeight - 1 : 0;
			byte rowEnd = flipY ? (byte) -1 : cellHeight;
			int rowStep = flipY ? -1 : 1;
			while(row != rowEnd) {
				int dst = (cellY + row) * width + cellX;
				if(!flipX) {
					for(int n = cellWidth; n-- > 0; src++) {
						// colour 0 of the first palette is transparent
						if(sprite.palettes[0][pixelBuffer[src]] != sprite.palettes[0][0])
							pixels[dst] = pixelBuffer[src];
						dst++;
					}
				} else {
					// For a mirrored row, src jumps to the row's last pixel and is read backwards.
					// The src++ below then moves it to the next row's first pixel.
					src += cellWidth - 1;
					for(int n = 0; n < cellWidth; n++) {
						if(sprite.palettes[0][pixelBuffer[src - n]] != sprite.palettes[0][0])
							pixels[dst] = pixelBuffer[src - n];
						dst++;
					}
					src++;
				}
				row += rowStep;
			}
		}
		int index = 0;
		dataA[slot] = new byte[pixels.length];
		for(int i = 0; i < pixels.length; i++) {
			dataA[slot][i] = (byte)pixels[index];
			index++;
		}
		if(paletteIndices == null) {
			for(int i = 0; i < sprite.frameTotal; i++)
				linkSpritePalette(slot, spriteIndex, i, alt);
		} else {
			for(int i = 0; i < paletteIndices.length; i++)
				linkSpritePalette(slot, spriteIndex, paletteIndices[i], alt);
		}
		bounds[slot] = new byte[4];
		// Width and height are read back with & 255, so up to 255 fits. Left and top are kept
		// signed, in -128..127.
		bounds[slot][0] = (byte) width;
		bounds[slot][1] = (byte) height;
		bounds[slot][2] = (byte) left;
		bounds[slot][3] = (byte) top;
	}

	// Shares one copy of each sprite palette between all slots that use it.
	private static void linkSpritePalette(int slot, int spriteIndex, int palette, boolean alt)
	{
		Sprite sprite = alt ? altTextures[spriteIndex] : sprites[spriteIndex];
		if(!alt && dataC[spriteIndex] == null || alt && dialogD[spriteIndex] == null) {
			if(alt)
				dialogD[spriteIndex] = new byte[sprite.frameTotal];
			else
				dataC[spriteIndex] = new byte[sprite.frameTotal];
			cellMaps[slot] = new byte[sprite.frameTotal];
			for(int k = 0; k < sprite.frameTotal; k++) {
				if(alt)
					dialogD[spriteIndex][k] = (byte)-1;
				else
					dataC[spriteIndex][k] = (byte)-1;
			}
		}
		if(alt && (dialogD[spriteIndex][palette] != (byte)-1) || !alt && (dataC[spriteIndex][palette] != (byte)-1)) {
			if(cellMaps[slot] == null)
				cellMaps[slot] = new byte[sprite.frameTotal];
			// The palette has already been copied for this sprite, so the slot reuses that entry
			// in dialogIds instead of taking a new one.
			cellMaps[slot][palette] = !alt ? dataC[spriteIndex][palette] : dialogD[spriteIndex][palette];
		} else {
			dialogIds[loadStep] = new int[sprite.palettes[palette].length];
			System.arraycopy(sprite.palettes[palette], 0, dialogIds[loadStep], 0, sprite.palettes[palette].length);
			if(alt)
				dialogD[spriteIndex][palette] = loadStep;
			else
				dataC[spriteIndex][palette] = loadStep;
			cellMaps[slot][palette] = !alt ? dataC[spriteIndex][palette] : dialogD[spriteIndex][palette];
			// loadStep is a byte and is only reset by clearBuffers, so the palette slots handed
			// out here go past 127 only by wrapping negative.
			loadStep++;
		}
	}

	static void drawTile(int slot, int scale, int x, int y, int flags)
	{
		drawTileWithModel(slot, scale, x, y, flags, 0);
	}

	// Draws a slot scaled by a 12-bit fixed-point factor, clipped to the 240x320 screen; slot 27 holds direct RGB data.
	private static void drawTileWithModel(int slot, int scale, int x, int y, int flags, int palette)
	{
		int[] colors = null;
		byte[] indices = null;
		int[] rgb = null;
		if(slot != 27) {
			colors = dialogIds[cellMaps[slot][palette]];
			indices = dataA[slot];
		} else
			rgb = frameRefs[slot];
		int srcWidth = bounds[slot][0] & 255;
		int srcHeight = bounds[slot][1] & 255;
		byte originX = bounds[slot][2];
		int clipLeft = 0;
		int clipTop = 0;
		int clipRight = 0;
		int clipBottom = 0;
		// A scale of 4096 draws at full size. For example, width 40 at scale 2048 gives 20.
		int dstWidth = srcWidth * scale >> 12;
		int dstHeight = srcHeight * scale >> 12;
		if(dstWidth == 0 || dstHeight == 0)
			return;
		int offsetX = originX * scale >> 12;
		int startCol;
		int colStep;
		int drawX;
		if((flags & 0x1) == 0) {
			if(240 < x + dstWidth + offsetX)
				clipRight = x + dstWidth + offsetX - 240;
			if(x + offsetX < 0) {
				clipLeft = -(x + offsetX);
				x = -offsetX;
			}
			startCol = 0;
			colStep = 1;
			drawX = x + offsetX;
		} else {
			if(x - offsetX > 240)
				clipLeft = x - offsetX - 240;
			if(x - dstWidth - offsetX < 0) {
				clipRight = -(x - dstWidth - offsetX);
				x += clipRight;
			}
			startCol = dstWidth - 1 - clipLeft - clipRight;
			colStep = -1;
			drawX = x - (offsetX + dstWidth);
		}
		int startRow;
		int rowStep;
		int drawY;
		if((flags & 0x2) == 0) {
			if(y > 320)
				clipBottom = y - 320;
			if(y - dstHeight < 0) {
				clipTop = -(y - dstHeight);
				// y is the bottom edge of the image; drawY is placed dstHeight above it.
				y = dstHeight;
			}
			startRow = 0;
			rowStep = 1;
			drawY = y - dstHeight;
		} else {
			startRow = dstHeight - 1;
			rowStep = -1;
			drawY = y - dstHeight;
		}
		// Nothing is drawn when the clipped area is 14000 pixels or more.
		if((dstWidth - clipLeft - clipRight) * (dstHeight - clipTop - clipBottom) < 14000) {
			if(dstWidth - clipLeft - clipRight > 0 && dstHeight - clipTop - clipBottom > 0) {
				int firstCol = startCol;
				int firstRow = startRow;
				int uStep = (srcWidth << 12) / dstWidth;
				int uStart = clipLeft * uStep;
				// The vertical step reuses the horizontal ratio, so the image keeps its aspect.
				int vStep = uStep;
				int v = clipTop * vStep;
				// pixelBuffer rows are as wide as the clipped width, not the full scaled width.
				int dst = firstCol + firstRow * (dstWidth - clipLeft - clipRight);
				int rowAdvance = rowStep * (dstWidth - clipLeft - clipRight);
				int skippedRows = 0;
				for(int row = clipTop; row < dstHeight - clipBottom; row++) {
					int srcRow = v >> 12;
					int u = uStart;
					int rowBase = srcRow * srcWidth;
					int rowDst = dst;
					// Destination rows that map past the source height are left out, and the drawn
					// height is reduced by their count.
					if(srcRow < 0 || srcRow >= srcHeight) {
						if(srcRow >= 0)
							skippedRows++;
					} else {
						for(int col = clipLeft; col < dstWidth - clipRight; col++) {
							int srcCol = u >> 12;
							if(srcCol < 0)
								srcCol = 0;
							if(srcCol >= srcWidth)
								srcCol = srcWidth - 1;
							if(slot != 27)
								pixelBuffer[dst] = colors[indices[srcCol + rowBase] & 255];
							else
								pixelBuffer[dst] = rgb[srcCol + rowBase];
							dst += colStep;
							u += uStep;
						}
					}
					dst = rowDst + rowAdvance;
					v += vStep;
				}
				drawRgbAt(screenGraphics, pixelBuffer, 0, dstWidth - clipLeft - clipRight, drawX, drawY, dstWidth - clipLeft - clipRight, dstHeight - clipTop - clipBottom - skippedRows, true);
			}
		}
	}

	static int drawModelTile(int actorIndex, int slot, int scale, int x, int y, int flags)
	{
		int palette = actors[actorIndex].paletteIndex;
		int result = slot;
		drawTileWithModel(slot, scale, x, y, flags, palette);
		return result;
	}

	// Fills the rows topY..bottomY with a texture stretched between a left and a right edge; a negative texture picks an animation frame.
	private static void drawTexturedTriangle(int texture, int leftBottomX, int bottomY, int leftTopX, int topY, int rightTopX, int rightBottomX, int flags, int palette)
	{
		int[] colors = null;
		byte[] indices = null;
		int[] rgb = null;
		int texWidth;
		int texHeight;
		if(texture < 0) {
			// A negative texture packs two animTable indices, the last digit giving the first and
			// the tens giving the second. For example -11 selects [0][0] and -23 selects [2][1],
			// because -23 % 10 is -3 and -23 / 10 is -2. Such frames are always read as 64x16 RGB.
			rgb = animTable[-((texture % 10) + 1)][-((texture / 10) + 1)];
			texWidth = 64;
			texHeight = 16;
		} else {
			colors = dialogIds[cellMaps[texture][palette]];
			indices = dataA[texture];
			texWidth = bounds[texture][0] & 255;
			texHeight = bounds[texture][1] & 255;
		}
		if(bottomY - topY == 0)
			return;
		int skipRows = 0;
		if(topY < 0)
			skipRows = -topY;
		if(bottomY >= 320) {
			int overflow = bottomY - 320;
			skipRows += overflow + 1;
		}
		int minX = Math.min(leftBottomX, leftTopX);
		if(minX < 0)
			minX = 0;
		int maxX = Math.max(rightTopX, rightBottomX);
		if(maxX > 240)
			maxX = 240;
		int span = maxX - minX;
		int rows = bottomY - topY;
		if((rows - skipRows) * span < 14000) {
			if(span <= 0 || rows <= 0)
				return;
			// The area is zeroed first, so pixels outside the edges hold 0.
			for(int k = 0; k < (rows - skipRows) * span; k++)
				pixelBuffer[k] = 0;
			// Edge x positions and v are kept in 12-bit fixed point and stepped once per row.
			int left = leftTopX << 12;
			int right = rightTopX << 12;
			int leftStep = ((leftBottomX - leftTopX) << 12) / rows;
			int rightStep = ((rightBottomX - rightTopX) << 12) / rows;
			int vStep = (texHeight << 12) / rows;
			int v = 0;
			int vFixed = 0;
			if((flags & 0x2) != 0) {
				v = texHeight - 1;
				vFixed = texHeight - 1 << 12;
				vStep = -vStep;
			}
			// For rows above the screen, the edges and v are advanced by the -topY rows that are
			// skipped.
			if(topY < 0) {
				left -= leftStep * topY;
				right -= rightStep * topY;
				vFixed -= vStep * topY;
				v = vFixed >> 12;
				rows += topY;
				topY = 0;
			}
			if(bottomY >= 320) {
				int overflow = bottomY - 320;
				rows -= overflow + 1;
				bottomY = 319;
			}
			for(int row = topY; row < bottomY; row++) {
				// The loop stops once the span between the edges is under one pixel, before that
				// width is used as a divisor.
				if((right - left >> 12) == 0)
					break;
				int uStep = (texWidth << 12) / (right - left >> 12);
				if(v >= texHeight)
					v = texHeight - 1;
				if(v < 0)
					v = 0;
				int dst;
				int startX;
				int u;
				if(left >> 12 > 0) {
					dst = (left >> 12) - minX + (row - topY) * span;
					startX = left;
					if((flags & 0x1) != 0) {
						u = texWidth << 12;
						uStep = -uStep;
					} else
						u = 0;
				} else {
					dst = (row - topY) * span;
					startX = 0;
					if((flags & 0x1) != 0) {
						// When the left edge is off screen, u starts as far into the texture as
						// the hidden -left pixels would have used.
						u = (texWidth << 12) - (uStep * -left >> 12);
						uStep = -uStep;
					} else
						u = uStep * -left >> 12;
				}
				for(int px = startX >> 12; px < (right >> 12) && px < 240; px++) {
					if(u >> 12 >= texWidth)
						u = (texWidth - 1) << 12;
					if(u >> 12 < 0)
						u = 0;
					if(texture >= 0)
						pixelBuffer[dst] = colors[indices[(u >> 12) + v * texWidth] & 255];
					else
						pixelBuffer[dst] = rgb[(u >> 12) + v * texWidth];
					dst++;
					u += uStep;
				}
				left += leftStep;
				right += rightStep;
				vFixed += vStep;
				v = vFixed >> 12;
			}
			if(bottomY - topY > 0)
				drawRgbAt(screenGraphics, pixelBuffer, 0, span, minX, topY, span, rows, true);
		}
	}

	private static void fillClippedRect(int x, int y, int width, int height)
	{
		int clipX = screenGraphics.getClipX();
		int clipRight = clipX + screenGraphics.getClipWidth();
		int clipY = screenGraphics.getClipY();
		int clipBottom = clipY + screenGraphics.getClipHeight();
		// Only rectangles that overlap the current clip are drawn, and they are first trimmed to
		// it.
		if(x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
			if(x < clipX) {
				width -= clipX - x;
				x = clipX;
			}
			if(x + width >= clipRight)
				width -= x + width - clipRight;
			if(y < clipY) {
				height -= clipY - y;
				y = clipY;
			}
			if(y + height >= clipBottom)
				height -= y + height - clipBottom;
			screenGraphics.fillRect(x, y, width, height);
		}
	}

	private static void fillTriangleSafe(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// A triangle is skipped only when all three points lie beyond the same screen side.
		if(x1 > 240 && x2 > 240 && x3 > 240 || y1 > 320 && y2 > 320 && y3 > 320
				|| y1 < 0 && y2 < 0 && y3 < 0 || x1 < 0 && x2 < 0 && x3 < 0)
			return;
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// Splits a triangle that crosses the left or right screen edge into parts inside 0..239.
	private static void drawTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		if(x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 < 240 && x2 < 240 && x3 < 240) {
			drawLineTriangle(x1, y1, x2, y2, x3, y3);
			return;
		}
		int slopeA = 0;
		int slopeB = 0;
		int slopeC = 0;
		int midX = 0;
		int minY = 0;
		int midY = 0;
		int farX = 0;
		int farY = 0;
		int edgeA = 0;
		int edgeB = 0;
		int edgeC = 0;
		// The points are ordered by x into min, mid and far.
		int minX = x1 < x2 ? x1 : x2;
		minX = x3 < minX ? x3 : minX;
		if(minX == x1) {
			minY = y1;
			if(x2 < x3) {
				midX = x2;
				midY = y2;
				farX = x3;
				farY = y3;
			} else {
				midX = x3;
				midY = y3;
				farX = x2;
				farY = y2;
			}
		} else if(minX == x2) {
			minY = y2;
			if(x1 < x3) {
				midX = x1;
				midY = y1;
				farX = x3;
				farY = y3;
			} else {
				midX = x3;
				midY = y3;
				farX = x1;
				farY = y1;
			}
		} else if(minX == x3) {
			minY = y3;
			if(x1 < x2) {
				midX = x1;
				midY = y1;
				farX = x2;
				farY = y2;
			} else {
				midX = x2;
				midY = y2;
				farX = x1;
				farY = y1;
			}
		}
		if(midX == minX)
			slopeA = 0;
		else if(minX == farX)
			slopeB = 0;
		else if(midX == farX)
			slopeC = 0;
		else {
			// Slopes are in 10-bit fixed point, where 1024 means one y per x.
			slopeA = ((minY - midY << 10) / (midX - minX));
			slopeB = ((farY - minY << 10) / (minX - farX));
			slopeC = ((farY - midY << 10) / (midX - farX));
		}
		// The edge heights are taken where the edges cross x = 0, or x = 239 when the far point is
		// past the right side.
		if(farX < 240) {
			edgeB = (slopeB * farX >> 10) + farY;
			edgeA = (slopeA * midX >> 10) + midY;
			edgeC = (slopeC * farX >> 10) + farY;
		} else {
			edgeB = farY - (slopeB * (239 - farX) >> 10);
			edgeA = midY - (slopeA * (239 - midX) >> 10);
			edgeC = midY - (slopeC * (239 - midX) >> 10);
		}
		// One point off the left edge leaves a quadrilateral, drawn as two triangles. Two points
		// off that edge leave a single triangle. The right edge is handled the same way.
		if(minX < 0 && midX >= 0 && farX >= 0) {
			drawLineTriangle(0, edgeB, midX, midY, farX, farY);
			drawLineTriangle(0, edgeB, 0, edgeA, midX, midY);
		} else if(minX < 0 && midX < 0 && farX >= 0)
			drawLineTriangle(0, edgeB, 0, edgeC, farX, farY);
		else if(minX < 240 && midX < 240 && farX >= 240) {
			drawLineTriangle(minX, minY, midX, midY, 239, edgeC);
			drawLineTriangle(minX, minY, 239, edgeB, 239, edgeC);
		} else if(minX < 240 && midX >= 240 && farX >= 240)
			drawLineTriangle(minX, minY, 239, edgeB, 239, edgeA);
	}

	// Fills a triangle by drawing lines from each point of its first edge to the tip.
	private static void drawLineTriangle(int x1, int y1, int x2, int y2, int tipX, int tipY)
	{
		int dx = x1 > x2?x1 - x2:x2 - x1;
		int dy = y1 > y2?y1 - y2:y2 - y1;
		// Stepping along the longer axis of the first edge leaves no gaps between the lines drawn
		// to the tip.
		if(dx >= dy) {
			if(dx == 0)
				return;
			for(int step = 0; step <= dx; step++) {
				screenGraphics.drawLine(x1 + (x1 < x2?step:-step), y1 + (x1 < x2?step * (y1 - y2) / (x1 - x2):-step * (y1 - y2) / (x1 - x2)), tipX, tipY);
				screenGraphics.drawLine(x2 + (x1 > x2?step:-step), y2 + (x1 > x2?step * (y1 - y2) / (x1 - x2):-step * (y1 - y2) / (x1 - x2)), tipX, tipY);
			}
		} else {
			if(dy == 0)
				return;
			for(int step = 0; step <= dy; step++) {
				screenGraphics.drawLine(x1 + (y1 < y2?step * (x1 - x2) / (y1 - y2):-step * (x1 - x2) / (y1 - y2)), y1 + (y1 < y2?step:-step), tipX, tipY);
				screenGraphics.drawLine(x2 + (y1 > y2?step * (x1 - x2) / (y1 - y2):-step * (x1 - x2) / (y1 - y2)), y2 + (y1 > y2?step:-step), tipX, tipY);
			}
		}
	}

	private static void drawWireTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		if(x1 > 240 && x2 > 240 && x3 > 240 || y1 > 320 && y2 > 320 && y3 > 320
				|| y1 < 0 && y2 < 0 && y3 < 0 || x1 < 0 && x2 < 0 && x3 < 0)
			return;
		screenGraphics.drawLine(x1, y1, x2, y2);
		screenGraphics.drawLine(x2, y2, x3, y3);
		screenGraphics.drawLine(x3, y3, x1, y1);
	}

	private static int countLines(byte[] text)
	{
		int lines = 1;
		for(int i = 0; i < text.length; i++) {
			// A byte of 10 is a newline. Empty text counts as one line, and a trailing newline
			// adds another.
			if(text[i] == 10)
				lines++;
		}
		return lines;
	}

	// Copies the range blobStart..blobEnd selected by the call into a new array.
	private static byte[] extractBlob(int group, int index)
	{
		// formatNumber sets blobStart and blobEnd before the copy.
		formatNumber(group, index, 0);
		byte[] result = new byte[blobEnd - blobStart];
		System.arraycopy(dataBlob, blobStart, result, 0, result.length);
		Sprite.cacheX = -1;
		Sprite.cacheY = -1;
		return result;
	}
}
