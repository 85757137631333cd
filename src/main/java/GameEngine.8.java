import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class GameEngine extends Canvas implements Runnable {

    public static Sprite[] sprites;
    public static Random random;
    public static boolean ready;
    static int frameCounter;
    static int frameCount;
    static int clampedTick;
    public static int[] palette;
    public static Image backBuffer;
    long startTime;
    static boolean debugFlag = false;
    public static int menuIndex = 0;
    public static int columnIndex = 0;
    public static int pendingKey = -256;
    public static boolean dirty = false;
    static boolean altMode = false;
    public static final int[] colorTable2 = {-16711936, -16733696, -16261377, -16759862};
    public static int[] levelCoords = {73, 100, 120, 53, 167, 100, 120, 147, 73, 100, 74, 100, 120, 54, 166, 100, 120,
            146, 74, 100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100};
    public static int[] altStepTable = {64, 100, 120, 44, 176, 100, 120, 156};
    public static boolean optionFlag = false;
    public static int cameraOffsetY = -41;
    public static int gridStep = 5;
    public static int idleTimeout = 60;
    public static int animTime = 60;
    public static int scrollX = 0;
    public static int restTimer = 60;
    public static int actionTimer = 60;
    public static int blinkCount = 0;
    public static int bestScore = 0;
    public static long countdownTimer = 0L;
    public static int gameState;
    public static long lastTickTime;
    public static long elapsedTime;
    public static boolean initialized;
    static int spawnIndex = -1;
    static int anchorX;
    static int anchorY;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    static final int[] bonusTable;
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int actorId;
    public static int[] cameraBounds;
    public static boolean atTop;
    public static int actorState;
    public static int activeId;
    public static boolean eventActive;
    public static int checkpoint;
    public static int lastKey;
    public static int dropX;
    public static int dropY;
    public static final int[] costTable;
    public static Actor focusActor;
    static int cachedTileIndex;
    public static int[] buttonMap;
    static final int[] modeFlags;
    public static int levelIndex;
    public static boolean playerFlag;
    public static int stepCounter;
    public static int moveCounter;
    public static int pickupCount;
    public static int bonusCount;
    public static Actor player;
    public static Actor assistActor;
    public static Actor companion;
    public static Actor[] actors;
    public static int actorTotal;
    private static String[] levelFiles;
    private static boolean skipSavedActors;
    public static boolean skipPlayerRestore;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static byte[] backMap;
    private static byte[] backData;
    private static byte[] tileMap;
    private static byte[] frontMap;
    private static byte[] frontData;
    private static byte[] layerMap;
    private static byte[] layerData;
    private static byte[] overlayMap;
    private static byte[] overlayData;
    public static int frontWidth;
    public static int backWidth;
    public static int frontHeight;
    public static int backHeight;
    private static final String[] sceneryFiles;
    static int[] sineTable;
    public static int[][] extraTables;
    private static String[][] menuText;
    public static final int[] keyTextIds;
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short indexCount;
    private static short[] indexOffsets;
    private static int currentPart;
    private static byte[] skipBuffer;
    static byte[] rcInput;
    static int rcInputLength;
    static long rcRange;
    static long rcCode;
    static int rcPosition;
    private static short[] probTable;
    static int unpackedSize;
    static final int bufferSize;
    static byte[] saveData;
    public static boolean saveLoaded;
    public static int layoutHeight;
    static int pointerX;
    static int pointerY;
    static boolean pointerPressed;
    public static int pendingEvent;


    /**
     * Save layout: player at 18..29, the level-4 companion at 772..780, key flags at 802..804.
     */
    private static void restoreState() {
        if (levelIndex == 4) {
            Actor.assistOn = readByte(saveData, 772) == 1;
            if (assistActor != null && Actor.assistOn) {
                companion.posX = assistActor.posX = readShort(saveData, 773);
                companion.posY = assistActor.posY = readShort(saveData, 775);
                companion.state = assistActor.state = readInt(saveData, 777);
            }
        }
        if (player != null && !GameEngine.skipPlayerRestore) {
            player.posX = readShort(saveData, 18);
            player.posY = readShort(saveData, 20);
            player.facingLeft = (readShort(saveData, 22) == 1);
            GameEngine.playerFlag = (readShort(saveData, 24) == 1);
            // Levels 6 and 9 place the player 20 pixels above the saved position.
            if (levelIndex == 6) {
                player.posY -= 20;
            }
            if (levelIndex == 9) {
                player.posY -= 20;
            }
        }
        readConfig();
        Actor.frameCounterA = readShort(saveData, 28);
        // The saved state at offset 26 is applied only after readConfig has run.
        if (player != null && !GameEngine.skipPlayerRestore) {
            final short b2 = readShort(saveData, 26);
            player.setState(b2);
        }
        for (int index = 0; index < 3; ++index) {
            Actor.keyFlags[index] = readByte(saveData, 802 + index);
        }
    }

    /**
     * Offsets: 30 side, 32..47 four pairs of shorts, 48..63 button map, 64..75 timers, 76..79 best
     * score, 781..791 one byte per flag, where 1 means true.
     */
    public static final void readConfig() {
        Actor.activeSide = readShort(saveData, 30);
        for (int index = 0; index < 2; ++index) {
            Actor.spriteCount[index] = readShort(saveData, 32 + 2 * index);
            Actor.actorList[index] = readShort(saveData, 36 + 2 * index);
            Actor.actorCount[index] = readShort(saveData, 40 + 2 * index);
            Actor.rowOffsets[index] = readShort(saveData, 44 + 2 * index);
        }
        GameEngine.animTime = readShort(saveData, 64);
        idleTimeout = readShort(saveData, 66);
        GameEngine.scrollX = readShort(saveData, 68);
        GameEngine.actionTimer = readShort(saveData, 70);
        GameEngine.restTimer = readShort(saveData, 72);
        GameEngine.blinkCount = readShort(saveData, 74);
        bestScore = readInt(saveData, 76);
        for (int index = 0; index < 8; ++index) {
            buttonMap[index] = readShort(saveData, 48 + index * 2);
        }
        Actor.canFlee = (readByte(saveData, 781) == 1);
        Actor.keyRight = (readByte(saveData, 782) == 1);
        Actor.keyUp = (readByte(saveData, 783) == 1);
        Actor.cameraLocked2 = (readByte(saveData, 784) == 1);
        Actor.hasKey = (readByte(saveData, 785) == 1);
        Actor.alive = (readByte(saveData, 786) == 1);
        Actor.hasKeyA = (readByte(saveData, 787) == 1);
        Actor.allowSpecialA = (readByte(saveData, 788) == 1);
        Actor.deathPlayed = (readByte(saveData, 789) == 1);
        Actor.allowSpecialB = (readByte(saveData, 790) == 1);
        Actor.hasKeyF = (readByte(saveData, 791) == 1);
    }

    private static void loadLevel(final boolean fromSave) {
        if (levelIndex == 6 && fromSave) {
            for (int index = 0; index < 3; ++index) {
                Actor.animFrames[index] = readShort(saveData, 792 + index * 2);
            }
            // Level 6 keeps 3 shorts at 792..797 and 54 bytes at 805..858.
            for (int i = 0; i < 54; ++i) {
                Actor.animBytes[i] = readByte(saveData, 805 + i);
            }
        }
        if (levelIndex == 9 && fromSave) {
            Actor.savedHp = readShort(saveData, 865);
            Actor.level = readShort(saveData, 867);
            Actor.savedIndex = readShort(saveData, 869);
            Actor.savedScore = readShort(saveData, 871);
            // Zero leaves the camera alone. Otherwise the camera snaps to the saved target with a
            // 240 x 260 view.
            if (Actor.savedHp != 0) {
                targetCameraX = readShort(saveData, 873);
                targetCameraY = readShort(saveData, 875);
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                cameraBounds[0] = cameraX;
                cameraBounds[2] = cameraX + 240;
                cameraBounds[1] = cameraY;
                cameraBounds[3] = cameraY + 260;
                GameEngine.checkpoint = readShort(saveData, 877);
            }
            for (int j = 0; j < 220; ++j) {
                Actor.savedTable[j] = readByte(saveData, 907 + j);
            }
            // savedBytes2 starts at 879 and stays clear of savedTable at 907 only with at most 28
            // entries. savedTable ends at 1126, so saveData needs at least 1127 bytes.
            for (int k = 0; k < Actor.savedBytes2.length; ++k) {
                Actor.savedBytes2[k] = readByte(saveData, 879 + k);
            }
        }
        for (int l = 0; l < 3; ++l) {
            Actor.keyFlags[l] = readByte(saveData, 802 + l);
        }
        if (GameEngine.skipSavedActors) {
            loadActorsFromScript(false);
        }
        else {
            loadActorsFromScript(fromSave);
        }
        if (levelIndex == 6 && fromSave) {
            GameEngine.activeId = readShort(saveData, 859);
            for (int index = 0; index < GameEngine.actorTotal; ++index) {
                final Actor actor = GameEngine.actors[index];
                for (int sub = 0; sub < 3; ++sub) {
                    if (Actor.animFrames[sub] != -1 && Actor.animFrames[sub] == actor.uid) {
                        Actor.actorSlots[sub] = actor;
                        loadActorFromBuffer(Actor.actorSlots[sub], sub);
                    }
                }
                if (GameEngine.activeId != -1) {
                    if (GameEngine.activeId == actor.uid) {
                        // Sets flag 0x10 and clears 0x20, since 0xFFFFFFDF is ~0x20.
                        actor.flags |= 0x10;
                        actor.flags &= 0xFFFFFFDF;
                    }
                    if (actor.linkId == GameEngine.activeId) {
                        // The view top is two above the saved top. The linked actor moves to top
                        // plus the offset at 863, and baseY records how far it moved.
                        final short top = readShort(saveData, 861);
                        final int i2 = top + readShort(saveData, 863);
                        final int viewTop = top - 2;
                        cameraY = viewTop;
                        targetCameraY = viewTop;
                        GameEngine.cameraBounds[1] = viewTop;
                        actor.baseY = actor.posY - i2;
                        actor.posY = i2;
                        GameEngine.cameraBounds[3] = cameraY + 260;
                        actor.flags |= 0x10;
                        actor.flags &= 0xFFFFFFDF;
                        GameEngine.actorState = 4;
                    }
                }
            }
            // Slots with a saved id of -1 are cleared only after the whole actor list has been
            // matched.
            for (int index = 0; index < 3; ++index) {
                if (Actor.animFrames[index] == -1) {
                    Actor.actorSlots[index] = null;
                }
            }
        }
        if (levelIndex == 9 && fromSave) {
            GameEngine.activeId = readShort(saveData, 859);
            for (int index = 0; index < GameEngine.actorTotal; ++index) {
                final Actor actor = GameEngine.actors[index];
                if (Actor.savedHp == actor.uid) {
                    Actor.clearAll();
                    Actor.actors[0] = actor;
                    loadActorRecord(Actor.actors[0], 0);
                }
                if (GameEngine.activeId != -1 && GameEngine.activeId == actor.uid) {
                    actor.flags |= 0x10;
                    actor.flags &= 0xFFFFFFDF;
                }
            }
            // Actor.actors[0] is set only when some uid equals savedHp, but it is read either way.
            loadActorState(Actor.actors[0]);
            if (Actor.actors != null) {
                Actor.actors[0].mode = Actor.savedScore;
                Actor.actors[0].initActors();
                // Actor.actors needs at least 11 entries. Records 1..10 are loaded, then each of
                // the first ten records the position of the one after it.
                for (int i = 1; i < 11; ++i) {
                    loadActorRecord(Actor.actors[i], i);
                }
                for (int j = 0; j < 10; ++j) {
                    Actor.actors[j].recordPosition(Actor.actors[j + 1].posX, Actor.actors[j + 1].posY, Actor.actors[j + 1].turnDir);
                }
                // A savedScore of 1 links the companion found by savedIndex. Any other value
                // removes the actor with id Actor.level.
                if (Actor.savedScore == 1) {
                    Actor.actors[0].companion = findActorById(Actor.savedIndex);
                } else {
                    removeActor(findActorById(Actor.level));
                }
                if (Actor.actors[0].companion != null) {
                    Actor.actors[0].companion.flags |= 0x10;
                    Actor.actors[0].companion.flags &= 0xFFFFFFDF;
                }
            }
        }
    }


    private static void initGame() {
        resetGameState();
        Actor.resetGame();
        Actor.clearSlots();
        clearItemFlags();
        clearObjects();
        loadLevelTables();
        // Actors load before restoreState, so saved positions and settings are applied on top of
        // them.
        loadLevel(true);
        restoreState();
        // Depends on activeSide, which readConfig loaded during restoreState.
        Actor.setSideSprite(Actor.activeSide);
        // Replaces the idle timeout just read from the save with animTime.
        idleTimeout = animTime;
        resetTables();
        resetScroll();
        moveCounter = 0;
        stepCounter = 0;
        setState(8);
    }

    // Reads a chunk and then the map width and height stored in the next chunk.
    private static byte[] readSection(final int index) throws Exception {
        final byte[] byteArray = readChunk(index);
        // seekChunk also skips this chunk's leading byte, so the two shorts are its first data.
        seekChunk(index + 1);
        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();
        return byteArray;
    }

    private static byte[] readRaw(final int index) throws Exception {
        final byte[] byteArray = readChunk(index);
        return byteArray;
    }

    private static boolean isSpecialId(final int n) {
        if (n != 10) {
            if (n != 15) {
                return false;
            }
        }
        return true;
    }

    private static void loadTileSet(final int index, final boolean withTiles) throws Exception {
        // Ids 10 and 15 read no scenery, so their back and front arrays keep whatever they held
        // before.
        if (!isSpecialId(index)) {
            openResource(sceneryFiles[index]);
            // A section spans three chunks: the map, its width and height, then its data. With
            // tiles, every index sits 5 chunks later.
            backMap = readSection(withTiles ? 11 : 6);
            backData = readRaw(withTiles ? 13 : 8);
            // Each readSection overwrites mapWidth and mapHeight, so each layer's size is copied
            // out right after its read.
            GameEngine.backWidth = GameEngine.mapWidth;
            GameEngine.backHeight = GameEngine.mapHeight;
            frontMap = readSection(withTiles ? 14 : 9);
            frontData = readRaw(withTiles ? 16 : 11);
            GameEngine.frontWidth = GameEngine.mapWidth;
            GameEngine.frontHeight = GameEngine.mapHeight;
            closeResource();
        }
        openResource(levelFiles[index]);
        if (withTiles) {
            tileMap = readSection(2);
        }
        layerMap = readSection(withTiles ? 5 : 0);
        layerData = readRaw(withTiles ? 7 : 2);
        overlayMap = readSection(withTiles ? 8 : 3);
        overlayData = readRaw(withTiles ? 10 : 5);
        // Tiles are 20 pixels square, and the size used is the one read with the overlay map.
        GameEngine.mapPixelWidth = GameEngine.mapWidth * 20;
        GameEngine.mapPixelHeight = GameEngine.mapHeight * 20;
        closeResource();
        if (withTiles) {
            for (int sub = 0; sub < tileMap.length; ++sub) {
                // -1 entries become tile 0.
                if (tileMap[sub] == -1) {
                    tileMap[sub] = 0;
                }
            }
        }
        GameEngine.cachedTileIndex = -1;
    }

    private static void releaseBuffers() {
        // After this, getTile and setTile fail until loadTileSet runs again.
        backMap = (backData = (layerMap = (layerData = (overlayMap = (overlayData = (tileMap = (frontMap = (frontData = null))))))));
    }

    public static final int getTile(final int x, final int y) {
        // Left, right and below the map, mode flag 2 gives tile 0 and any other mode gives 24.
        // Above the map, only mode 3 gives 0.
        if (x < 0 || x >= GameEngine.mapWidth || y >= GameEngine.mapHeight) {
            if (GameEngine.modeFlags[GameEngine.levelIndex] == 2) {
                return 0;
            }
            return 24;
        } else {
            if (GameEngine.modeFlags[GameEngine.levelIndex] == 3) {
                if (y < 0) {
                    return 0;
                }
            } else if (y < 0) {
                return 24;
            }
            // The map is row-major with mapWidth, which holds the size of the last section read.
            // tileMap must have the same width as the overlay map.
            return tileMap[x + y * GameEngine.mapWidth];
        }
    }

    public static final void setTile(final int x, final int y, final int value) {
        // Out-of-range writes are dropped, and the value is cut to a byte.
        if (x >= 0 && y >= 0 && x < GameEngine.mapWidth && y < GameEngine.mapHeight) {
            tileMap[x + y * GameEngine.mapWidth] = (byte)value;
        }
    }

    private static void loadTrigTable() throws Exception {
        openResource("/22");
        seekChunk(0);
        // The table holds 256 little-endian ints, indexed by angle * 256 / 360.
        GameEngine.sineTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            GameEngine.sineTable[i] = readInt32();
        }
        closeResource();
    }


    private static void loadIndexTable() throws Exception {
        openResource("/23");
        final byte[] byteArray = readChunk(0);
        closeResource();
        // DataInputStream reads big-endian, unlike the other readers. The layout is a table count,
        // then for each table a length and that many ints.
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray));
        GameEngine.extraTables = new int[dataInputStream.readInt()][];
        for (int index = 0; index < GameEngine.extraTables.length; ++index) {
            final int int1 = dataInputStream.readInt();
            GameEngine.extraTables[index] = new int[int1];
            for (int sub = 0; sub < int1; ++sub) {
                GameEngine.extraTables[index][sub] = dataInputStream.readInt();
            }
        }
    }

    // Integer approximation of the length of the vector (dx, dy).
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        // Uses 1007/1024 of the larger component plus 441/1024 of the smaller. When the two are
        // within a factor of 16, 40/1024 of the larger is taken off, and +512 rounds. (3, 4) gives
        // 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5. The sum overflows int once
        // components pass about 1.48 million.
        int num = max * 1007 + min * 441;
        if (max < min << 4) {
            num -= max * 40;
        }
        return num + 512 >> 10;
    }

    public static final int sin(int i) {
        while (i < 0) {
            i += 360;
        }
        // Degrees map onto 256 steps, e.g. 90 to 64 and 180 to 128. Negative angles are raised one
        // full turn per loop pass.
        return sineTable[i % 360 * 256 / 360];
    }

    /**
     * For i above 90 the argument is negative and is normalized inside sin.
     */
    public static final int cos(final int i) {
        return sin(90 - i);
    }

    public static final int randomRange(final int i, final int j) {
        if (j != i) {
            int nextInt;
            if ((nextInt = GameEngine.random.nextInt()) < 0) {
                nextInt *= -1;
            }
            // For i < j the result is in i..j-1, so (2, 5) gives 2, 3 or 4. Equal bounds return j.
            return i + nextInt % (j - i);
        }
        return j;
    }

    // Cheaper approximation of the vector length based on the smaller component.
    public static final int approxLength(int n, int n2) {
        if (n == 0 && n2 == 0) {
            return 0;
        }
        if (n < 0) {
            n = -n;
        }
        if (n2 < 0) {
            n2 = -n2;
        }
        final int min = n > n2 ? n2 : n;
        // The result is roughly max plus 3/8 of min: (3, 4) gives 7 - 1 = 6 against a true length
        // of 5.
        return n + n2 - (min >> 1) - (min >> 2) + (min >> 3);
    }

    private static Sprite loadFrame(final int index) throws Exception {
        final Sprite sprite = new Sprite();
        sprite.load(readChunk(index), 0);
        return sprite;
    }

    public static final Sprite getFrame(int index) {
        return GameEngine.sprites[index];
    }

    private static void loadStrings(final int n) throws Exception {
        openResource("/20");
        final byte[] byteArray = readChunk(n);
        closeResource();
        parseStrings(n, byteArray);
        // Entry 29 of table 0 replaces "#SK" in the entries listed by keyTextIds, so table 0 must
        // already be loaded. For n = 0, that is the table just parsed.
        final String s = GameEngine.menuText[0][29];
        for (int sub = 0; sub < GameEngine.keyTextIds.length; ++sub) {
            final int i = GameEngine.keyTextIds[sub];
            GameEngine.menuText[0][i] = replaceAll(GameEngine.menuText[0][i], "#SK", s);
        }
        // Cleared after substitution, so a later call for another table finds it null.
        GameEngine.menuText[0][29] = null;
    }

    private static void unloadStrings(final int n) {
        clearStrings(n);
    }

    static final void parseStrings(final int n, final byte[] array) {
        if (array == null) {
            return;
        }
        try {
            final InputStream in = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(in);
            // Six header bytes come before a big-endian entry count. Each entry is a
            // modified-UTF-8 string, stored uppercased and trimmed.
            dataInputStream.skip(6L);
            final short short1 = dataInputStream.readShort();
            GameEngine.menuText[n] = new String[short1];
            for (int sub = 0; sub < short1; ++sub) {
                GameEngine.menuText[n][sub] = dataInputStream.readUTF().toUpperCase().trim();
            }
            dataInputStream.close();
            in.close();
        }
        catch (Exception ex) {}
    }

    static final void clearStrings(final int n) {
        GameEngine.menuText[n] = null;
    }

    static final String getString(final int table, final int index) {
        return GameEngine.menuText[table][index];
    }

    static final int writeByte(final byte[] array, int n, final int n2) {
        array[n++] = (byte)n2;
        return n;
    }

    /**
     * Returns the offset after the written bytes, so writes can be chained.
     */
    static final int writeShort(final byte[] array, int n, final short n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >>> 8 & 0xFF);
        return n;
    }

    static final int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >>> 8 & 0xFF);
        array[n++] = (byte)(n2 >>> 16 & 0xFF);
        array[n++] = (byte)(n2 >>> 24 & 0xFF);
        return n;
    }

    static final byte readByte(final byte[] array, final int n) {
        return array[n];
    }

    /**
     * The result is signed, so stored values above 32767 come back negative.
     */
    static final short readShort(final byte[] array, int n) {
        return (short)((array[n++] & 0xFF) | (array[n] & 0xFF) << 8);
    }

    static final int readInt(final byte[] array, int n) {
        return ((array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 |
                (array[n] & 0xFF) << 24);
    }

    // Opens a packed resource; its header holds the chunk count and the first chunk of each part file.
    static final void openResource(final String resourcePath) throws Exception {
        // Opening the path that is already open does nothing, and part and position stay as they
        // are.
        if (GameEngine.resourcePath != null && resourcePath.compareTo(GameEngine.resourcePath) == 0) {
            return;
        }
        if (GameEngine.resourceStream != null) {
            closeResource();
        }
        GameEngine.resourcePath = resourcePath;
        GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath);
        GameEngine.chunkCount = (short)readUnsignedShort();
        GameEngine.indexCount = (short)readUnsignedShort();
        GameEngine.indexOffsets = new short[GameEngine.indexCount];
        for (int index = 0; index < GameEngine.indexCount; ++index) {
            GameEngine.indexOffsets[index] = (short)readUnsignedShort();
        }
        // The stream now sits right after part 0's header, which is where its chunk table starts.
        GameEngine.currentPart = 0;
        loadChunkTable();
    }


    private static void loadChunkTable() throws Exception {
        int n;
        // The last part runs up to chunkCount, and every other part ends where the next one
        // begins. With part starts {0, 40} and chunkCount 70, part 0 has 40 chunks and part 1 has
        // 30.
        if (GameEngine.currentPart == GameEngine.indexCount - 1) {
            n = GameEngine.chunkCount - GameEngine.indexOffsets[GameEngine.currentPart];
        } else {
            n = GameEngine.indexOffsets[GameEngine.currentPart + 1] - GameEngine.indexOffsets[GameEngine.currentPart];
        }
        // Holds one offset more than the chunk count, so the end of the last chunk is known.
        GameEngine.chunkOffsets = new int[n + 1];
        for (int sub = 0; sub < n + 1; ++sub) {
            chunkOffsets[sub] = readInt32();
        }
    }

    static final void closeResource() throws Exception {
        if (GameEngine.resourceStream != null) {
            GameEngine.resourceStream.close();
            GameEngine.resourceStream = null;
        }
        streamPosition = 0;
    }

    /**
     * Picks the last part whose first chunk index is at most n and switches files if needed.
     * Returns the chunk length without its leading byte, with the stream left at the first data
     * byte.
     */
    static final int seekChunk(int n) throws Exception {
        int n2;
        for (n2 = GameEngine.indexCount - 1; n2 >= 0 && GameEngine.indexOffsets[n2] > n; --n2) {}
        if (GameEngine.currentPart != n2) {
            GameEngine.currentPart = n2;
            closeResource();
            // Part 0 is the base file, whose header (two counts and one short per part) must be
            // skipped before its chunk table. Part k is read from path + "." + k.
            if (GameEngine.currentPart == 0) {
                GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < GameEngine.indexCount; ++i) {
                    readUnsignedShort();
                }
            } else {
                GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath + "." + GameEngine.currentPart);
            }
            loadChunkTable();
        } else if (GameEngine.resourceStream == null) {
            if (GameEngine.currentPart == 0) {
                GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath);
            } else {
                GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath + "." + GameEngine.currentPart);
            }
        }
        n -= GameEngine.indexOffsets[GameEngine.currentPart];
        final int offset = GameEngine.chunkOffsets[n];
        // Offsets are file positions, and each chunk starts with one skipped byte, so offsets 100
        // and 150 give 49 data bytes.
        final int n3 = GameEngine.chunkOffsets[n + 1] - GameEngine.chunkOffsets[n] - 1;
        skipTo(offset);
        readUnsignedByte();
        return n3;
    }

    static final byte[] readChunk(final int n) throws Exception {
        final int seekChunk;
        if ((seekChunk = seekChunk(n)) < 0) {
            return null;
        }
        final byte[] array = new byte[seekChunk];
        readFully(array, 0, array.length);
        return array;
    }

    static final void skipTo(int n) throws Exception {
        if (GameEngine.streamPosition == n) {
            return;
        }
        // An InputStream cannot go back, so a backward seek reopens the current file and skips
        // from 0, since closeResource reset the position. A forward seek skips only the
        // difference.
        if (GameEngine.streamPosition > n) {
            closeResource();
            if (GameEngine.currentPart == 0) {
                GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath);
            } else {
                GameEngine.resourceStream = readChunkStream(GameEngine.resourcePath + "." + GameEngine.currentPart);
            }
        } else {
            n -= GameEngine.streamPosition;
        }
        skipBytes(n);
    }

    /**
     * Discarded bytes go through readFully, which keeps streamPosition in step with what was
     * consumed.
     */
    static final void skipBytes(int n) throws Exception {
        if (n == 0) {
            return;
        }
        if (GameEngine.skipBuffer == null) {
            GameEngine.skipBuffer = new byte[256];
        }
        while (n > 256) {
            readFully(GameEngine.skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(GameEngine.skipBuffer, 0, n);
        }
    }

    /**
     * At end of stream this returns -1 and streamPosition does not move.
     */
    static final int readUnsignedByte() throws Exception {
        final int read;
        if ((read = GameEngine.resourceStream.read()) >= 0) {
            ++GameEngine.streamPosition;
        }
        return read;
    }

    /**
     * Resource values are little-endian, as are readInt32 and the save helpers.
     */
    static final int readUnsignedShort() throws Exception {
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8;
    }

    static final int readInt32() throws Exception {
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8 |
                ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
    }

    static final int readFully(final byte[] array, int n, final int n2) throws Exception {
        int n4;
        final int n3 = n4 = n2;
        int read = 0;
        while (n4 > 0) {
            read = GameEngine.resourceStream.read(array, n, n4);
            n4 -= read;
            n += read;
        }
        // Adds the requested count to streamPosition.
        GameEngine.streamPosition += n3;
        return n3;
    }

    // Range decoder for LZMA-compressed data.
    static final int rcNextByte() {
        // Past the given length the decoder is fed 0xFF bytes, so reading beyond the input never
        // throws here.
        if (GameEngine.rcPosition == GameEngine.rcInputLength) {
            return 255;
        }
        return GameEngine.rcInput[GameEngine.rcPosition++] & 0xFF;
    }

    static final void initRangeDecoder(final byte[] input, final int length) {
        GameEngine.rcInput = input;
        GameEngine.rcInputLength = length;
        GameEngine.rcPosition = 0;
        GameEngine.rcCode = 0L;
        GameEngine.rcRange = 4294967295L;
        // The range starts at 2^32 - 1, and five bytes are shifted in to prime the code.
        for (int i = 0; i < 5; ++i) {
            GameEngine.rcCode = (GameEngine.rcCode << 8 | rcNextByte());
        }
    }

    static final int decodeBit(final int index) {
        // The probability is an 11-bit value out of 2048, and the bound splits the range in
        // proportion to it. A 0 keeps the range below the bound and moves the probability 1/32 of
        // the way toward 2048. A 1 takes the remainder and moves it 1/32 toward 0.
        final long n = (GameEngine.rcRange >> 11) * GameEngine.probTable[index];
        if (GameEngine.rcCode < n) {
            GameEngine.rcRange = n;
            GameEngine.probTable[index] += (2048 - GameEngine.probTable[index] >> 5);
            // Once the range drops below 2^24, one more input byte is shifted in; the 1 branch
            // below does the same.
            if (GameEngine.rcRange < 16777216L) {
                GameEngine.rcCode = (GameEngine.rcCode << 8 | rcNextByte());
                GameEngine.rcRange <<= 8;
            }
            return 0;
        }
        GameEngine.rcRange -= n;
        GameEngine.rcCode -= n;
        GameEngine.probTable[index] -= GameEngine.probTable[index] >> 5;
        if (GameEngine.rcRange < 16777216L) {
            GameEngine.rcCode = (GameEngine.rcCode << 8 | rcNextByte());
            GameEngine.rcRange <<= 8;
        }
        return 1;
    }

    static final int decodeSymbol(final int n, final byte b) {
        int n2 = 1;
        int n3 = b;
        do {
            final int n4 = n3 >> 7 & 0x1;
            n3 <<= 1;
            final int decodeBit;
            // While decoded bits equal the bits of match byte b, probabilities come from offset
            // 0x100 (match bit 0) or 0x200 (match bit 1) above n. From the first mismatch on, the
            // rest of the byte uses the plain block n + n2.
            if (n4 != (decodeBit = decodeBit(n + ((1 + n4 << 8) + n2)))) {
                for (n2 = (n2 << 1 | decodeBit); n2 < 256; n2 = (n2 << 1 | decodeBit(n + n2))) {}
                break;
            }
            n2 = (n2 << 1 | decodeBit);
        } while (n2 < 256);
        // The result still carries the leading 1, so it lies in 256..511 and the low 8 bits are
        // the byte.
        return n2;
    }

    static final int decodeTree8(final int n) {
        int n2 = 1;
        // Gives the same 256..511 result as decodeSymbol: eight bits under a leading 1.
        while ((n2 = (n2 << 1 | decodeBit(n + n2))) < 256) {}
        return n2;
    }

    static final int decodeBitTree(final int n, final int n2) {
        int n3 = 1;
        for (int n4 = n2; n4 > 0; --n4) {
            n3 = (n3 << 1) + decodeBit(n + n3);
        }
        // Subtracting 1 << n2 strips the leading marker bit, so n2 = 3 gives 0..7.
        return n3 - (1 << n2);
    }

    /**
     * The choice bit is at n and the second choice at n + 1. Per-n2 3-bit trees lie 8 entries
     * apart from n + 2 and from n + 130, and one shared 8-bit tree sits at n + 258. Results are
     * 0..7, 8..15 or 16..271.
     */
    static final int decodeLength(final int n, final int n2) {
        if (decodeBit(n + 0) == 0) {
            return decodeBitTree(n + 2 + (n2 << 3), 3);
        }
        if (decodeBit(n + 1) == 0) {
            return 8 + decodeBitTree(n + 130 + (n2 << 3), 3);
        }
        return 16 + decodeBitTree(n + 258, 8);
    }

    /**
     * Bits come out least significant first, while the tree index n3 still grows most significant
     * first.
     */
    static final int decodeReverseBits(final int n, final int n2) {
        int n3 = 1;
        int n4 = 0;
        for (int i = 0; i < n2; ++i) {
            final int decodeBit = decodeBit(n + n3);
            n3 = (n3 << 1) + decodeBit;
            n4 |= decodeBit << i;
        }
        return n4;
    }


    /**
     * These bits have fixed even odds and update no probability. The loop works on local copies of
     * range and code and writes both back at the end.
     */
    static final int decodeDirectBits(final int n) {
        long rcRange = GameEngine.rcRange;
        long rcCode = GameEngine.rcCode;
        int n2 = 0;
        for (int n3 = n; n3 > 0; --n3) {
            rcRange >>= 1;
            n2 <<= 1;
            if (rcCode >= rcRange) {
                rcCode -= rcRange;
                n2 |= 0x1;
            }
            if (rcRange < 16777216L) {
                rcRange <<= 8;
                rcCode = (rcCode << 8 | rcNextByte());
            }
        }
        GameEngine.rcRange = rcRange;
        GameEngine.rcCode = rcCode;
        return n2;
    }
}
