import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static boolean paused = false;

	static int counter = 0;

	static boolean useIngameBackdrop = true;

	static boolean skipFrame = false;

	static Sprite[] sprites;

	static int[] pixelBuffer;

	static byte[][] bounds;

	static int[][] frameRefs;

	static int fixedCount;

	static int[] levelInfo;

	static int[][][] floorTextures;

	static int animCount;

	static int activeSprite;

	static int baseY2;

	static int startX;

	static int periodLength;

	static int skyColor;

	static int colorB;

	static int[] palette;

	static boolean[] paletteFlags;

	static int colorC;

	static int colorD;

	static int fogStart;

	/** Mutable image the fade bars are drawn into */
	static Image backBuffer2;

	static int[] scaleSizes;

	static int arenaWidth;

	static int tileHeight;

	static int highlightColor;

	static int shadowColor;

	static int borderColor;

	static byte layerCount;

	static int stripHeight;

	static int activeLayers;

	static int layerMask;

	static int segmentCount;

	static int[] dirX;

	static int[] dirY;

	static byte[] frameIndex2;

	static byte[] frameType;

	static byte[] flipFlags;

	static int transparentIndex;

	static int entityCount;

	static short[] entityPartCount;

	static short[][][] entityParts;

	static short[][] entityXs;

	static short[][] entityYs;

	static short[][] entitySizes;

	static int regionCount;

	static int[][] regionColorA;

	static int[][] regionColorB;

	static int[][] regionColorC;

	static int[] regionColorD;

	static int[] regionFlags;

	static int[][] regionPos;

	static int[][] regionLinks;

	static short[][] mapShortsA;

	static short[][] mapShortsB;

	static int[] idsA;

	static int[] idsB;

	static byte[] objectKind;

	static int itemCount;

	static byte[] byteSetB;

	static short[] objectHeights;

	static short[] itemIds;

	static short[] objectWidths;

	static int[] groupFlags;

	static int paletteCount;

	static int[] paletteColors;

	static short[] paletteXs;

	static short[] paletteYs;

	static int colorInner;

	static int colorLeftB;

	static int colorEdge;

	static int colorRightB;

	static int colorHighlight;

	static int horizonY;

	static int mapWidth;

	static int mapHeight;

	static int[] cameraXTable;

	static int[] cameraYTable;

	static int[] cameraZTable;

	static byte[][] dataA;

	static byte[][] cellMaps;

	static byte[][] dataC;

	static byte[][] dialogD;

	static byte loadStep;

	static int[][] dialogIds;

	static boolean[] dirtyFlags;

	static int effectMode;
	
	private static void loadLevel(int level, int pad) {
		levelInfo = new int[12];

		try {
			ResourceLoader.open("/1");
			ResourceLoader.selectEntry(level);
			// The level table holds this many 48-byte records. The loop skips the records before
			// index pad, the next reads (7+1+39+1 bytes) consume record pad, and the following
			// loop skips the rest.
			int amountofBytes = ResourceLoader.readByte();

			for (int i = 0; i < pad; i++) {
				ResourceLoader.skip(48);
			}

			ResourceLoader.skip(7);
			int amountOfScenes = ResourceLoader.readByte();
			ResourceLoader.skip(39);
			levelInfo[11] = ResourceLoader.readByte();
			
			for (int i = 0; i < amountofBytes - pad - 1; i++)
			ResourceLoader.skip(48);

			levelInfo[0] = ResourceLoader.readByte(); // levelInfo[0]
			levelInfo[1] = ResourceLoader.readByte(); // levelInfo[1]
			activeSprite = ResourceLoader.readByte(); // activeSprite
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			baseY2 = 86+(ResourceLoader.readByte());
			startX = ResourceLoader.readByte(); // startX
			periodLength = ResourceLoader.readByte(); // periodLength
			ResourceLoader.readByte();// Unknown data

			// Red is not masked, so these packings rely on readByte returning 0..255, as the 255
			// checks below also do.
			skyColor = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			colorB = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			colorC = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			colorD = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			
			fogStart = ResourceLoader.readShort();
			
			palette = new int[3];
			paletteFlags = new boolean[3];
									
			palette[0] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			paletteFlags[0] = ResourceLoader.readByte() == 1;
			levelInfo[2] = ResourceLoader.readByte(); // levelInfo[2]
			levelInfo[3] = ResourceLoader.readByte(); // levelInfo[3]

			palette[1] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			paletteFlags[1] = ResourceLoader.readByte() == 1;
			levelInfo[4] = ResourceLoader.readByte(); // levelInfo[4]
			levelInfo[5] = ResourceLoader.readByte(); // levelInfo[5]

			palette[2] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
			paletteFlags[2] = ResourceLoader.readByte() == 1;
			levelInfo[6] = ResourceLoader.readByte(); // levelInfo[6]
			levelInfo[7] = ResourceLoader.readByte(); // levelInfo[7]

			// Count the pairs that are not 0xff
			animCount = 0;
			// 0xff in either byte of a pair marks it unused, so animCount ends between 0 and 3.
			if (levelInfo[2] != 0xff && levelInfo[3] != 0xff) {
				animCount++;
			}

			if (levelInfo[4] != 0xff && levelInfo[5] != 0xff) {
				animCount++;
			}

			if (levelInfo[6] != 0xff && levelInfo[7] != 0xff) {
				animCount++;
			}

			levelInfo[8] = ResourceLoader.readShort();
			levelInfo[9] = ResourceLoader.readShort();
			levelInfo[10] = ResourceLoader.readShort();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			arenaWidth = (((ResourceLoader.readShort()))); 
			tileHeight = (((ResourceLoader.readShort())));
			highlightColor = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			shadowColor = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));

			byte b0;
			// Bits 4-6 give the layer count (0..7) and bits 0-3 the layer mask. For example, 0x35
			// gives 3 layers with mask 5, so activeLayers is 2. An arenaWidth of 120 then gives a
			// stripHeight of 80. A count of 0 throws, which ends the load in the catch.
			layerCount = (byte) (((b0 = (byte) ResourceLoader.readByte()) & 112) >> 4);
			layerMask = (byte) (b0 & 15); 
			ResourceLoader.readByte();
			stripHeight = (2 * arenaWidth) / layerCount;
			activeLayers = 0;

			// Mask bits at or above layerCount are ignored.
			for (int l0 = 0; l0 < layerCount; l0++) {
				if (((layerMask >> l0) & 1) == 1) {
					activeLayers++;
				}
			}

			borderColor = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			borderColor=0;
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			
			transparentIndex = (ResourceLoader.readByte());

			// 255 means no transparent index, which is stored as -1.
			if (transparentIndex == 255) {
				transparentIndex = -1;
			}

			colorInner = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			colorLeftB = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			colorEdge = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff));
			colorRightB = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff)
			);
			colorHighlight = (0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff)
			);

			mapHeight = (((ResourceLoader.readShort())));
			mapWidth = (((ResourceLoader.readShort())));
			horizonY = (((ResourceLoader.readShort())));

			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();

			effectMode = (ResourceLoader.readShort());
			ResourceLoader.readShort();
			
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			ResourceLoader.readByte();
			paletteCount = ResourceLoader.readByte();
						
			// With no palette entries the three arrays are null, and readers must check before
			// indexing.
			if (paletteCount != 0) {
				paletteColors = new int[paletteCount];
				paletteXs = new short[paletteCount];
				paletteYs = new short[paletteCount];

				for (int i = 0; i < paletteCount; i++) {
										
					paletteColors[i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					paletteXs[i] = ((short)ResourceLoader.readShort());
					paletteYs[i] = ((short)ResourceLoader.readShort());
					
				}

			} else {
				paletteColors = null;
				paletteXs = null;
				paletteYs = null;
			}
			
			int spriteCount = ResourceLoader.readShort();
			
			fixedCount = 139;
			if (spriteCount > 0) {
				idsA = new int[spriteCount];
				idsB = new int[spriteCount];
								
				mapShortsA = new short[spriteCount][];
				mapShortsB = new short[spriteCount][];
				
				objectKind = new byte[spriteCount];

				for (int i = 0; i < spriteCount; i++) {
					
					int h0;
					// A byte of 255 means absent. mapShortsA[i] or mapShortsB[i] is built only
					// when both of its bytes are present, otherwise it stays null.
					int s0 = (h0 = ResourceLoader.readByte()) == 255 ? -1
					: h0;
					
					int s1;
					int s2 = (s1 = ResourceLoader.readByte()) == 255 ? -1
					: s1;

					int g0;
					int g1 = (g0 = ResourceLoader.readByte()) == 255 ? -1
					: g0;
					int g2;
					int g3 = (g2 = ResourceLoader.readByte()) == 255 ? -1
					: g2;

					if (s0 >= 0 && s2 >= 0) {
						mapShortsA[i] = new short[2];
						mapShortsA[i][0] = (short)s0;
						mapShortsA[i][1] = (short)s2;
						
					}

					if (g1 >= 0 && g3 >= 0) {
						mapShortsB[i] = new short[3];
						mapShortsB[i][0] = (short)g1;
						mapShortsB[i][1] = (short)g3;
						mapShortsB[i][2] = (short)0;

					}

					idsA[i] = ResourceLoader.readShort();
					idsB[i] = ResourceLoader.readShort();
					objectKind[i] = (byte) (ResourceLoader.readByte());
				}

			}

			int actionCount = ResourceLoader.readByte();
						
			if (actionCount > 0) {
				
				for (int i = 0; i < actionCount; i++) {
					
					int t0 = ResourceLoader.readByte();
					registerAction(t0);
					
				}
				
			}

			entityCount = ResourceLoader.readShort();
						
			if (entityCount > 0) {
				entityPartCount = new short[entityCount];
				entityParts = new short[entityCount][][];
				entityXs = new short[entityCount][];
				entityYs = new short[entityCount][];
				entitySizes = new short[entityCount][];

				for (int i = 0; i < entityCount; i++) {
					// Each part contributes two x and two y values and one size. All xs are stored
					// first, then all ys, then all sizes.
					int partCount = ResourceLoader.readByte();
					if (partCount > 0) {
						
						entityXs[i] = new short[partCount * 2];
						entityYs[i] = new short[partCount * 2];
						entitySizes[i] = new short[partCount];

						for (int j = 0; j < entityXs[i].length; j++) {
							entityXs[i][j] = (short)ResourceLoader.readShort();
						}

						for (int j = 0; j < entityYs[i].length; j++) {
							entityYs[i][j] = (short)ResourceLoader.readShort();
						}

						for (int j = 0; j < entitySizes[i].length; j++) {
							entitySizes[i][j] = (short)ResourceLoader.readShort();
						}

					}

					entityPartCount[i] = (short)(ResourceLoader.readShort());
					entityParts[i] = new short[(int)entityPartCount[i]][];
					// count set by a type 8 part, used by later type 4 and 5 parts
					short pointCount = 0;
					// Slot 0 of each part holds its type. A type not listed leaves the slot null
					// and reads no payload. Unread slots, such as 8-10 of type 2, 2 and 5 of types
					// 6 and 7, and 2-3 of type 8, stay 0.
					for (int j = 0; j < entityPartCount[i]; j++) {
						byte type; //PARTTYPE
						if ((type = (byte) (ResourceLoader.readByte())) == 0) {
							entityParts[i][j] = new short[4];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();
							entityParts[i][j][2] = (short)ResourceLoader.readByte();
							entityParts[i][j][3] = (short)ResourceLoader.readByte();
						}  else if (type == 1) {
							entityParts[i][j] = new short[5];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();

						}
						else if (type == 2) {
							entityParts[i][j] =
								new short[11];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][5] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();
							entityParts[i][j][7] = (short)ResourceLoader.readShort();

						}
						else if (type == 4) {
							// Holds the six shorts for each point from the last type 8 part of
							// this entity. If none came first, pointCount is 0 and no payload is
							// read.
							entityParts[i][j] =
								new short[1 + 1 + pointCount * 6];
							entityParts[i][j][0] = type;
							for (int u = 0; u < pointCount ; u++) {
								entityParts[i][j][1 + u * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][2 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][3 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][4 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][5 + u
								                  * 6] = (short)ResourceLoader.readShort();
								entityParts[i][j][6 + u
								                  * 6] = (short)ResourceLoader.readShort();
							}

						}
						else if (type == 13) {
							entityParts[i][j] =
								new short[6];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][5] = (short)ResourceLoader.readShort();
						}
						else if (type == 14 || type == 15) {

							entityParts[i][j] =
								new short[10];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][5] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();
							entityParts[i][j][7] = (short)ResourceLoader.readShort();
							entityParts[i][j][8] = (short)ResourceLoader.readShort();
							entityParts[i][j][9] = (short)ResourceLoader.readShort();
						}
						else if (type == 12) {
							entityParts[i][j] = new short[2];

							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
						}
						else if (type == 5) {
							entityParts[i][j] = new short[1 + 1 + pointCount * 3];
							entityParts[i][j][0] = type;

							for (int u = 0; u < pointCount; u++) {
								entityParts[i][j][1 + u * 3] = (short)ResourceLoader.readByte();
								entityParts[i][j][2 + u
								                  * 3] = (short)ResourceLoader.readByte();
								entityParts[i][j][3 + u
								                  * 3] = (short)ResourceLoader.readByte();
								
							}
						}
						else if (type == 8) {
							
							entityParts[i][j] = new short[5];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();
							pointCount=((entityParts[i][j][1]));
							entityParts[i][j][4] = (short)ResourceLoader.readByte();

						}
						else if (type == 9) {
							entityParts[i][j] = new short[2];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();

						}
						else if (type == 6) {
							entityParts[i][j] = new short[7];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();

						}
						else if (type == 7) {
							
							entityParts[i][j] = new short[7];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();
							entityParts[i][j][6] = (short)ResourceLoader.readShort();
														
						}
						else if (type == 10) {
							entityParts[i][j] = new short[2];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readByte();

						}
						else if (type == 3) {
							entityParts[i][j] = new short[5];
							entityParts[i][j][0] = type;
							entityParts[i][j][1] = (short)ResourceLoader.readShort();
							entityParts[i][j][2] = (short)ResourceLoader.readShort();
							entityParts[i][j][3] = (short)ResourceLoader.readShort();
							entityParts[i][j][4] = (short)ResourceLoader.readShort();

						}
					}
					
				}
				
			}

			regionCount = ResourceLoader.readShort();
			byte[] flagsB = null;
			
			if (regionCount > 0) {
				regionColorC =
					new int[regionCount][2];
				regionColorA =
					new int[regionCount][2];
				regionColorB =
					new int[regionCount][2];
				regionPos = new int[regionCount][2];
				regionColorD = new int[regionCount];
				regionFlags = new int[regionCount];
				regionLinks = new int[regionCount][];
				flagsB = new byte[regionCount];

				for (int j = 0; j < regionCount; j++) {
					
					// Position bytes are signed offsets, so 200 becomes -56.
					regionPos[j][0] = ResourceLoader.readByte();
					if (regionPos[j][0] > 127)
						regionPos[j][0] -= 256;

					regionPos[j][1] = ResourceLoader.readByte();

					if (regionPos[j][1] > 127)
						regionPos[j][1] -= 256;

					for (int i = 0; i < 2; i++) {
						regionColorA[j][i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					}

					for (int i = 0; i < 2; i++) {
						regionColorB[j][i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					}

					for (int i = 0; i < 2; i++) {
						regionColorC[j][i] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					}

					regionColorD[j] = 0xff000000|ResourceLoader.readByte()<<16|(ResourceLoader.readByte()&0xff)<<8|(ResourceLoader.readByte()&0xff);
					regionFlags[j] = (ResourceLoader.readShort());
					flagsB[j] = (byte) (ResourceLoader.readByte());
					int linkedCount = ResourceLoader.readByte();
					// Slot 0 holds the link count and the linked ids follow in slots 1 to count.
					regionLinks[j] =
						new int[linkedCount + 1];
					regionLinks[j][0] = linkedCount;

					for (int i = 1; i <= linkedCount; i++) {
						regionLinks[j][i] = (((ResourceLoader
								.readShort())));
					}

				}

			}
			
			itemCount = ResourceLoader.readShort();
				
			if (itemCount > 0) {
				byteSetB = new byte[itemCount];
				itemIds = new short[itemCount];

				for (int i = 0; i < itemCount; i++) {
					byteSetB[i] = (byte) (ResourceLoader.readByte());
					itemIds[i] = (short)ResourceLoader.readShort();
				}

			}

			ResourceLoader.readByte();

			// Other scenes are skipped. Each scene stores a short count and then 9 bytes per
			// segment, the same 3+4+2 bytes read below as the direction word and frame byte, the
			// width and height, and the group word. segmentCount is scratch here until it is read
			// again for this scene.
			for (int i = 0; i < amountOfScenes; i++) {
				segmentCount = ((ResourceLoader.readShort()));
				ResourceLoader.skip(segmentCount * 9);
			}
			

			segmentCount = ((ResourceLoader.readShort()));
			dirX = new int[segmentCount];
			dirY = new int[segmentCount];

			frameIndex2 = new byte[segmentCount];
			frameType = new byte[segmentCount];
			flipFlags = new byte[segmentCount];
									
			for (int i = 0; i < segmentCount; i++) {
				// The word packs a signed 5-bit x in bits 11-15, a signed 5-bit y in bits 6-10 and
				// the frame index in bits 0-5. A raw x of 20 becomes -12, then (-12<<11)/360 =
				// -68, truncated toward zero.
				int z = ResourceLoader.readShort();
				int x = (z >> 11) & 31;
				if (x > 15)
					x -= 32;
				dirX[i] = (x << 11) / 360;
				int y = (z >> 6) & 31;
				
				if (y > 15)
					y -= 32;
				dirY[i] = (y << 11) / 360;
				
				{
					dirY[i] *= 2;
				}
				
				frameIndex2[i] = (byte) (((int)z & 63));
				int tmpB = (int) (ResourceLoader.readByte());
				
				frameType[i] = (byte) tmpB;
				
			}

			objectWidths = new short[segmentCount];
			objectHeights = new short[segmentCount];
			
			for (int i = 0; i < segmentCount; i++) {
				objectWidths[i] = (short)ResourceLoader.readShort();
				objectHeights[i] = (short)ResourceLoader.readShort();
			}
				
			groupFlags = new int[segmentCount];

			int currIndex = 0;
			int currGrp = 0;
			int currFlag = 0;
			int currOffsetLane = 0;
			int currMax = 0;
			
			// The low 4 bits of each group word index flagsB, so every segment needs a value below
			// regionCount. Bit 0x10 starts a new group from that region byte: low 4 bits are the
			// group, bits 4-5 add to the cycle length, and bits 6-7 are the mode, where mode 2
			// starts on lane 1. A zero region byte leaves the segment's flipFlags at 0.
			for (int i = 0; i < segmentCount; i++) {
				groupFlags[i] = (ResourceLoader.readShort());
				byte tmpInt = flagsB[groupFlags[i] & 15];
								
				if (tmpInt != 0) {
					if ((groupFlags[i] & 16) == 16) {
						currIndex = 0;
						currGrp = tmpInt & 15;
						currFlag = (tmpInt >> 4) & 3;
						currMax = ((tmpInt >> 6) & 3);

						if (((tmpInt >> 6) & 3) == 2)
							currOffsetLane = 1;
						else
							currOffsetLane = 0;
					}
								
					flipFlags[i] = (byte) currOffsetLane;
					// The compound assignment narrows to byte, so only the low byte 0x80 survives:
					// bit 7 is always set for grouped segments. Bit 0 is the lane, bits 1-4 the
					// group, 0x40 the second position and 0x20 the third.
					flipFlags[i] |= 4294967168L;
										
					if (currIndex == 0) {
						flipFlags[i] |= ((byte) (currGrp & 15)) << 1;
					} else if (currIndex == 1) {
						flipFlags[i] |= ((byte) (currGrp & 15)) << 1;
						flipFlags[i] |= 0x40;
					} else if (currIndex == 2) {
						flipFlags[i] |= ((byte) (currGrp & 15)) << 1;
						flipFlags[i] |= 0x20;
					}

					// The cycle length is 3 plus the extra count. For example, with extra 1 the
					// positions run 0,1,2,3,0 and position 3 gets no position bit. Only mode 3
					// flips the lane each time the cycle wraps.
					currIndex = (currIndex + 1) % (3 + currFlag);
					if (currIndex == 0) {
						if ((currMax) == 3)
							currOffsetLane = (currOffsetLane + 1) & 1;												
					}
					

				}
								

			}
								
				// Sprite record i owns slot 43+i, as setSpritesActive draws it. The fixedCount
				// slots follow after the sprite records.
				frameRefs = new int[43+spriteCount+fixedCount][];
				bounds = new byte[43+spriteCount+fixedCount][];
				dataA = new byte[43+spriteCount+fixedCount][];
				dialogIds = new int[43+spriteCount+fixedCount][];
				cellMaps = new byte[43+spriteCount+fixedCount][];
				
									dataC = new byte[23][];
									dialogD = new byte[0][];

				loadStep = 0;
								cameraXTable = new int[5];
				cameraXTable[0] = 250;
				cameraXTable[1] = 250;
				cameraXTable[2] = 230;
				cameraXTable[3] = 220;
				cameraXTable[4] = 220;
								
				cameraYTable = new int[5];
				cameraYTable[0] = 220;
				cameraYTable[1] = 220;
				cameraYTable[2] = 220;
				cameraYTable[3] = 220;
				cameraYTable[4] = 220;
				
				cameraZTable = new int[5];
				cameraZTable[0] = 0;
				cameraZTable[1] = 0;
				cameraZTable[2] = 10;
				cameraZTable[3] = 20;
				cameraZTable[4] = 20;
				// Reached only when every read succeeds. Any exception is printed and leaves the
				// fields read so far in place.
				ResourceLoader.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}
	
	/**
	 * Requires mapShortsA and mapShortsB, which exist only after a level with at least one sprite
	 * record. True draws each sprite and then rebuilds frame 0 of its linked sprite, while false
	 * only marks both map values dirty.
	 */
	private static void setSpritesActive(boolean b0) {
	
		for (int i = 0; i < mapShortsA.length; i++) {
		
			if (mapShortsA[i] != null) {
		
				int _x = mapShortsA[i][0];
				int _y = mapShortsA[i][1];
				
				if (b0) {
					drawSprite(43+i, _x, _y);
				} else {
					markDirty(_x);

				}

				int _z;
				if (mapShortsB[i] != null
						&& ((_z = mapShortsB[i][0]) >= 0) && !b0) {
						
					markDirty(_z);
					
				}
							
			}

		}

		// Runs after the drawing loop, so every sprite is drawn before any slot is cleared.
		if (b0) {		
			
			for (int i = 0; i < mapShortsA.length; i++) {
				Sprite tmpSprite;
				if (mapShortsA[i] != null) {
					int a1;
										
					unloadSprite((a1 = mapShortsA[i][0]));
					
				}

				if (mapShortsB[i] != null) {
					if ((tmpSprite = sprites[mapShortsB[i][0]]).imageData != null) {
												
						tmpSprite.buildFrame(0, 0, -1, -1);
						
						tmpSprite.finish();						
					}
				}

			}
						
		}
	}
	private static void loadScene(int b0) throws Exception {
		drawFadeBars(floorTextures[0][b0], 22, (800), levelInfo[8], b0);
	}
		
	private static void drawFadeBars(int[] image, int min, int max, int range, int id) {

		int y = 0;
		int y2 = max;
		int h2 = min;
		Graphics g2b = backBuffer2
				.getGraphics();
				
		int width = backBuffer2.getWidth();
		int height = backBuffer2.getHeight();
		
		// With the values loadScene passes, x2 runs 22, 26, ... 798, giving 195 rows, so
		// scaleSizes and backBuffer2 need at least that many. The shade row is
		// ((256000/x2)*15/range)%16. For example, x2=200 and range=1000 give 19%16 = 3. A range of
		// zero throws.
		for (int x2 = h2; x2 <= y2; x2 += 4) {
			int y5 = 256000 / x2;
			int i2 = (y5 * 15) / range;
			int z = i2 % 16;
			
			
			blendRows(image, pixelBuffer, x2, z, 1, 0, 0);
			

			// blendRows fills x2 pixels, but only the left half is copied. id 0 stacks rows down
			// from the top-left, and any other id stacks them up from the bottom-right.
			if (id == 0) {
				drawRgbAt(g2b, pixelBuffer, 0,
						x2, 0, y * 1,
						x2 >> 1, 1, false);
			}

			else {
				drawRgbAt(g2b,
						pixelBuffer, 0,
						x2, width
								- (x2 >> 1),
						height - y * 1 - 1,
						x2 >> 1, 1, false);
			}

			scaleSizes[y] = x2;
			y++;

		}

	}

	private static void blendRows(int[] image, int[] colors, int width,
			int y, int y2, int c, int c2) {
		// Steps through the texture in 8.8 fixed point. Half the width times the step always
		// covers the 64 texels of a row: a width of 128 gives a step of 256, one texel per column.
		// A width of zero throws.
		int step = 32768 / width;

		for (int row = 0; row < y2; row++) {
			int tileRow;

			// wrap the source row into the 16 rows of the texture
			for (tileRow = y + row; tileRow >= 16; tileRow -= 16) {
			}

			int currPos = (tileRow * 64) << 8;

			// Only the left half is sampled and then mirrored, so each output row is symmetric.
			// The last texel of a texture row is never blended with the next row's first.
			for (int col = 0; col < (width >> 1); col++) {
				int color = image[currPos >> 8];

				// The colors buffer must hold y2*width entries.
				if (((currPos >> 8) + 1) % 64 != 0) {
					int next = image[(currPos >> 8) + 1];

					color = blendColor(next, color, currPos & 0xff);
				}

				// With c2 of 0, blendColor returns the texture colour unchanged.
				color = blendColor(c, color, c2);
				colors[row * width + col] = color;
				colors[row * width + (width - col - 1)] = color;

				currPos += step;
			}

		}

	}

	/**
	 * Mixes y over x by weight i out of 256, and the alpha is always forced to 0xff. Weights at or
	 * below 0 return x unchanged and weights of 256 or more return y. For example, i=128 gives
	 * each channel the truncated mean.
	 */
	private static int blendColor(int y, int x, int i) {
		int channelMask = 16711680;
		int result = -16777216;

		if (i <= 0) {
			return x;
		}

		if (i >= 256) {
			return y;
		}

		while (channelMask > 0) {
			// The red product can pass Integer.MAX_VALUE and turn negative. The arithmetic shift
			// then fills the top bits with ones and the mask drops them, so every channel still
			// comes out as (y*i + x*(256-i))/256.
			result |= (y & channelMask) * i + (x & channelMask) * (256 - i) >> 8
					& channelMask;

			channelMask >>= 8;
		}

		return result;
	}

	private static void markDirty(int i) {
		dirtyFlags[i] = true;
	}
	
	private static Sprite loadSprite(int i, boolean b, int x,
			int y) throws Exception {
		Sprite tmpSprite;
		(tmpSprite = new Sprite()).load(
				ResourceLoader.loadEntry(i), 0, x, y);

		// Without b the frames are left unbuilt and finish is not called.
		if (b) {
			for (int i2 = 0; i2 < tmpSprite.frameCount; i2++) {
				
				tmpSprite.buildFrame(i2, x, y, -1);
				

			}

			tmpSprite
					.finish();
		}

		return tmpSprite;
	}

	private static void loadSpriteSlot(int i, boolean b) throws Exception {
		
		sprites[i] = loadSprite(i, b, 0, -1);
				
	}

	private static void unloadSprite(int b0) {
		sprites[b0] = null;
		
	}
		
}
