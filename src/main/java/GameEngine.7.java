import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and loop holding all game state in static fields. It manages actor slots, save
 * buffers and level loading in steps.
 */
final class GameEngine extends Canvas implements Runnable
{
    static Sprite textRenderer;
    private static Sprite bodySprite;
    private static Sprite enemySprite;
    private static Sprite bossSprite;
    private static Sprite armSprite;
    public static Sprite[] sprites;
    private static Image fontImage;
    public static boolean ready;
    static int frameCounter;
    static int frameCount;
    static int clampedTick;
    public static int[] palette;
    public static Image backBuffer;
    long startTime;
    public static int pendingKey = -256;
    static boolean altMode = false;
    public static final int[] colorTable = {-16711936, -16733696, -16261377, -16759862};
    public static int[] levelCoords = {73, 100, 120, 53, 167, 100, 120, 147, 73, 100, 74, 100, 120, 54, 166, 100, 120, 146, 74,
            100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100};
    public static int[] altStepTable = {64, 100, 120, 44, 176, 100, 120, 156};
    public static boolean overlayOn = false;
    public static int offsetY = -41;
    public static int offsetX;
    public static int stepCount = 5;
    public static int idleTimeout = 60;
    public static int animTime = 60;
    public static int scrollX = 0;
    public static int timerB = 60;
    public static int timerC = 60;
    public static int blinkCount = 0;
    public static int bestScore = 0;
    public static int gameState;
    public static int previousState;
    public static int frameDelta;
    public static boolean censorEnabled = false;
    public static boolean initialized;
    public static int cameraShake;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int actorId;
    public static int actorSlot;
    public static int[] blurData;
    public static boolean atBottom;
    public static boolean hudHidden;
    public static boolean inputLocked;
    public static boolean targetLocked;
    public static int actorState;
    public static boolean fadeDone;
    public static int activeId;
    public static int cursorY;
    public static boolean effectActive;
    public static int lastKey;
    public static Actor focusActor;
    public static boolean bossMode;
    public static int cameraX;
    public static int cameraY;
    public static int levelIndex;
    public static boolean fontLoaded;
    public static int hiddenLayer;
    public static int actorCount;
    private static Image iconTiles;
    private static Image bufferImage;
    public static Actor player;
    public static Actor bossActor;
    public static Actor helperActor;
    public static Actor companion;
    public static Actor hudBarActor;
    public static int maxActors;
    public static int maxEffects;
    public static int maxBullets;
    public static Actor[] actors;
    public static int actorSlotsUsed;
    public static Actor[] effects;
    public static int effectCount;
    public static Actor[] bullets;
    public static int bulletCount;
    /**
     * Stack of freed actor indexes; freeSlotCount is its top.
     */
    public static int[] freeSlots;
    public static int freeSlotCount;
    public static int maxCineActors;
    public static Actor[] cineActors;
    public static int cineCount;
    /**
     * One entry per script spawn slot. -99 marks a removed spawn.
     */
    public static byte[] spawnStates;
    static short[] actorRecord;
    public static byte[] scriptData;
    private static String[] levelFiles;
    private static int[] spriteNeeded;
    public static short[][] levelTable;
    /**
     * Points at the current level's row of levelTable, so ids appended by removeActor land
     * directly in that table and are later written out with saveData.
     */
    public static short[] levelIds;
    public static int levelIdCount;
    public static short[] levelCounts;
    private static boolean resumePending;
    private static byte[] iconMap;
    private static byte[] iconFlips;
    static int loadStep;
    static byte[] saveData;
    static boolean levelReady;

    // Draws the wrapping 260x280 buffer image into the 240x260 view, split into up to four pieces.
    private static void drawWrapped(final int x, int y) {
        if (y < 0) {
            // Java's % keeps the sign, so a negative y is moved into 0..279. For example, y = -30
            // gives -30 + 280 = 250.
            y = y % 280 + 280;
        }
        final int startX = x % 260;
        final int startY = y % 280;
        // The end edge wraps when the view crosses the buffer's right edge. For x = 100, startX =
        // 100 and endX = 340 % 260 = 80, so two pieces are drawn, 160 and 80 pixels wide.
        final int endX = (x + 240) % 260;
        final int endY = (y + 260) % 280;
        if (endX > startX) {
            if (endY > startY) {
                drawTileRegion(startX, startY, 240, 260, 0, 0);
            }
            else {
                drawTileRegion(startX, startY, 240, 260 - endY, 0, 0);
                drawTileRegion(startX, 0, 240, endY, 0, 260 - endY);
            }
        }
        else if (endY > startY) {
            drawTileRegion(startX, startY, 240 - endX, 260, 0, 0);
            drawTileRegion(0, startY, endX, 260, 240 - endX, 0);
        }
        else {
            drawTileRegion(startX, startY, 240 - endX, 260 - endY, 0, 0);
            drawTileRegion(startX, 0, 240 - endX, endY, 0, 260 - endY);
            drawTileRegion(0, startY, endX, 260 - endY, 240 - endX, 0);
            drawTileRegion(0, 0, endX, endY, 240 - endX, 260 - endY);
        }
    }
    
    private static void drawTileRegion(final int sx, final int sy, final int width, final int height, final int dx, final int dy) {
        // The clip selects the destination rectangle. The whole buffer is then drawn shifted so
        // that source point (sx, sy) lands at (dx, dy).
        applyClip(dx, dy, width, height);
        drawBufferImage(bufferImage, dx - sx, dy - sy, 0);
    }
    
    private static void drawIcon(final Graphics graphics, final int dx, final int dy, final int n) {
        // An entry of 0xFF means no icon is drawn in this cell.
        if ((GameEngine.iconMap[n] & 0xFF) != 0xFF) {
            int transform = 0;
            final int n2 = GameEngine.iconMap[n] & 0xFF;
            final int n3 = GameEngine.iconFlips[n >> 2] & 0xFF;
            // two flip bits per tile, four tiles packed into each byte
            final int flip = n3 >> (3 - (n & 0x3) << 1) & 0x3;
            if (flip != 0) {
                // Bit 0 maps to Sprite.TRANS_MIRROR (2) and bit 1 adds TRANS_MIRROR_ROT180 (1).
                // Both bits together give 3, which is TRANS_ROT180.
                if ((flip & 1) != 0) {
                    transform = 2;
                }
                if ((flip & 2) != 0) {
                    transform |= 1;
                }
            }
            final int width = iconTiles.getWidth();
            // The icon sheet is a grid of 20x20 cells filled row by row. With a 200-pixel-wide
            // sheet, icon 13 is at x = 60, y = 20. Anchor 20 is TOP | LEFT.
            graphics.drawRegion(iconTiles, n2 * 20 % width, n2 * 20 / width * 20, 20, 20, transform, dx, dy, 20);
        }
    }
    
    private static void drawMapTile(final Graphics graphics, final byte[] array, final byte[] array2, final Sprite sprite, final int x, final int y, final int n) {
        if (n < 0 || n >= array.length) {
            System.out.println("invalid bottom map index : " + n);
            GameEngine.gameState = 11;
        }
        if ((array[n] & 0xFF) != 0xFF) {
            int transform = 0;
            final int n2 = array[n] & 0xFF;
            final int n3 = array2[n >> 2] & 0xFF;
            // two flip bits per tile, four tiles packed into each byte
            final int flip = n3 >> (3 - (n & 0x3) << 1) & 0x3;
            if (flip != 0) {
                if ((flip & 1) != 0) {
                    transform = 2;
                }
                if ((flip & 2) != 0) {
                    transform |= 1;
                }
            }
            // Unlike drawIcon, each tile index selects a whole frame of the sprite's current set
            // instead of a cell in one sheet.
            graphics.drawRegion(sprite.frameImages[sprite.currentSet][n2], 0, 0, 20, 20, transform, x, y, 20);
        }
    }
    
    public static final void addActor(final Actor e) {
        // -98 means "not spawned from the script". Script loading overwrites it after the add.
        e.spawnIndex = -98;
        if (GameEngine.freeSlotCount > 0) {
            // Freed slots are reused last-in first-out before the array grows. When the array is
            // full and no slot is free, the actor is dropped after the list is printed.
            GameEngine.actors[GameEngine.freeSlots[--GameEngine.freeSlotCount]] = e;
            return;
        }
        if (GameEngine.actorSlotsUsed >= GameEngine.maxActors) {
            System.out.println("s_actors_num exceed maxnum" + GameEngine.maxActors);
            for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
                System.out.println(i + " actor == " + GameEngine.actors[i].type + "   anim: " + GameEngine.actors[i].anim);
            }
            return;
        }
        GameEngine.actors[GameEngine.actorSlotsUsed++] = e;
    }
    
    public static final void removeActor(final Actor e) {
        if (e == null) {
            return;
        }
        e.setTarget(null);
        e.holder = null;
        e.held = null;
        e.attacker = null;
        e.victim = null;
        e.leader = null;
        e.follower = null;
        e.rider = null;
        e.mount = null;
        // An actor with flag 0x2000 is only marked with 0x400 and keeps its slot. Its links are
        // still cleared above, so it holds no references while it waits.
        if ((e.flags & 0x2000) != 0x0) {
            e.flags |= 0x400;
            return;
        }
        if (Actor.focus == e) {
            Actor.focus = null;
        }
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] == e) {
                if (e.spawnIndex != -98) {
                    // -99 marks this script spawn as removed. loadActorsFromScript reads this mark
                    // on reload.
                    GameEngine.spawnStates[e.spawnIndex] = -99;
                }
                // The id is appended to the current level's id list, which makes
                // loadActorsFromScript skip this record on later loads. Replay mode does not
                // record it.
                if ((GameEngine.actors[i].flags & 0x200) != 0x0 && !Actor.replayMode) {
                    GameEngine.levelIds[GameEngine.levelIdCount++] = (short)GameEngine.actors[i].id;
                }
                GameEngine.actors[i].release();
                GameEngine.actors[i] = null;
                // The freed index is pushed on the stack that addActor pops. actorSlotsUsed is not
                // lowered, so loops over actors must skip null entries.
                GameEngine.freeSlots[GameEngine.freeSlotCount++] = i;
                break;
            }
        }
        for (int j = 0; j < GameEngine.bulletCount; ++j) {
            if (GameEngine.bullets[j] == e) {
                GameEngine.bullets[j] = null;
                break;
            }
        }
        if (Actor.defenders != null) {
            for (int k = 0; k < Actor.defenders.length; ++k) {
                if (Actor.defenders[k] == e) {
                    Actor.defenders[k] = null;
                    break;
                }
            }
        }
        if (Actor.pool != null) {
            for (int l = 0; l < Actor.pool.length; ++l) {
                if (Actor.pool[l] == e) {
                    Actor.pool[l] = null;
                    break;
                }
            }
        }
        if (Actor.comboChain != null) {
            for (int n = 0; n < Actor.comboChain.length; ++n) {
                if (Actor.comboChain[n] == e) {
                    Actor.comboChain[n] = null;
                    break;
                }
            }
        }
        if (Actor.activeBoss == e) {
            Actor.activeBoss = null;
        }
    }
    
    public static final Actor findActorByParent(final Actor actor) {
        if (actor == null) {
            return null;
        }
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] != null && GameEngine.actors[i].partner == actor) {
                return GameEngine.actors[i];
            }
        }
        return null;
    }
    
    public static final Actor findActorById(final int n) {
        // The player, helper and companion are kept outside the actors array, so each is checked
        // separately.
        if (GameEngine.player != null && GameEngine.player.id == n) {
            return GameEngine.player;
        }
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] != null && GameEngine.actors[i].id == n) {
                return GameEngine.actors[i];
            }
        }
        if (GameEngine.helperActor != null && n == GameEngine.helperActor.id) {
            return GameEngine.helperActor;
        }
        if (GameEngine.companion != null && n == GameEngine.companion.id) {
            return GameEngine.companion;
        }
        return null;
    }
    
    public static final void addCineActor(final Actor e) {
        // Past the capacity, the actor is printed and not stored.
        if (GameEngine.cineCount >= GameEngine.maxCineActors) {
            System.out.print("s_cine_actors_num exceed maxnum" + GameEngine.maxCineActors);
            return;
        }
        GameEngine.cineActors[GameEngine.cineCount++] = e;
    }
    
    public static final void clearCineActors() {
        for (int i = 0; i < GameEngine.cineCount; ++i) {
            GameEngine.cineActors[i] = null;
        }
        GameEngine.cineCount = 0;
    }
    
    public static final Actor findCineActorById(final int n) {
        for (int i = 0; i < GameEngine.cineCount; ++i) {
            if (GameEngine.cineActors[i] != null && GameEngine.cineActors[i].id == n) {
                return GameEngine.cineActors[i];
            }
        }
        return null;
    }
    
    public static final void saveActorToBuffer(final Actor actor, final int n) {
        // Each record is 18 bytes at n * 18: anim (1), frame (1), posX (2), posY (2), state (4),
        // flags (4) and stateTime (4). Anim and frame are cut to a signed byte, so values above
        // 127 read back as negative.
        Actor.animBytes[n * 18] = (byte)actor.anim;
        Actor.animBytes[n * 18 + 1] = (byte)actor.animFrame;
        writeShort(Actor.animBytes, n * 18 + 2, (short)actor.posX);
        writeShort(Actor.animBytes, n * 18 + 4, (short)actor.posY);
        writeInt(Actor.animBytes, n * 18 + 6, actor.state);
        writeInt(Actor.animBytes, n * 18 + 10, actor.flags);
        writeInt(Actor.animBytes, n * 18 + 14, actor.stateTime);
    }
    
    public static final void loadActorFromBuffer(final Actor actor, final int n) {
        actor.anim = Actor.animBytes[n * 18];
        actor.animFrame = Actor.animBytes[n * 18 + 1];
        actor.posX = readShort(Actor.animBytes, n * 18 + 2);
        actor.posY = readShort(Actor.animBytes, n * 18 + 4);
        actor.state = readInt(Actor.animBytes, n * 18 + 6);
        actor.flags = readInt(Actor.animBytes, n * 18 + 10);
        actor.stateTime = readInt(Actor.animBytes, n * 18 + 14);
    }
    
    public static final void saveActorState(final Actor actor) {
        // These are 14 fixed 16-bit fields in bytes 0..27. Every value is cut to the short range,
        // and the facing flag is stored as 1 or 0.
        writeShort(Actor.stateBytes, 0, (short)actor.lives);
        writeShort(Actor.stateBytes, 2, (short)actor.score);
        writeShort(Actor.stateBytes, 4, (short)actor.combo);
        writeShort(Actor.stateBytes, 6, (short)actor.health);
        writeShort(Actor.stateBytes, 8, (short)actor.maxHealth);
        writeShort(Actor.stateBytes, 10, (short)actor.weapon);
        writeShort(Actor.stateBytes, 12, (short)actor.ammo);
        writeShort(Actor.stateBytes, 14, (short)Actor.projectileX);
        writeShort(Actor.stateBytes, 16, (short)Actor.projectileY);
        writeShort(Actor.stateBytes, 18, (short)Actor.hitsRemaining);
        writeShort(Actor.stateBytes, 20, (short)Actor.projectileSpeed);
        writeShort(Actor.stateBytes, 22, (short)Actor.projectileAngle);
        writeShort(Actor.stateBytes, 24, (short)(Actor.projectileFacingRight ? 1 : 0));
        writeShort(Actor.stateBytes, 26, (short)Actor.facingAngle);
    }
    
    public static final void loadActorState(final Actor actor) {
        actor.lives = readShort(Actor.stateBytes, 0);
        actor.score = readShort(Actor.stateBytes, 2);
        actor.combo = readShort(Actor.stateBytes, 4);
        actor.health = readShort(Actor.stateBytes, 6);
        actor.maxHealth = readShort(Actor.stateBytes, 8);
        actor.weapon = readShort(Actor.stateBytes, 10);
        actor.ammo = readShort(Actor.stateBytes, 12);
        Actor.projectileX = readShort(Actor.stateBytes, 14);
        Actor.projectileY = readShort(Actor.stateBytes, 16);
        Actor.hitsRemaining = readShort(Actor.stateBytes, 18);
        Actor.projectileSpeed = readShort(Actor.stateBytes, 20);
        Actor.projectileAngle = readShort(Actor.stateBytes, 22);
        Actor.projectileFacingRight = (readShort(Actor.stateBytes, 24) == 1);
        Actor.facingAngle = readShort(Actor.stateBytes, 26);
    }
    
    public static final void saveActorRecord(final Actor actor, final int n) {
        // Each record is 20 bytes at n * 20: posX (2), posY (2), speedX (4), speedY (4), state (4)
        // and flags (4).
        writeShort(Actor.savedTable, n * 20 + 0, (short)actor.posX);
        writeShort(Actor.savedTable, n * 20 + 2, (short)actor.posY);
        // The speed is cast to short before being written as an int, so only values in the 16-bit
        // range survive a save and load.
        writeInt(Actor.savedTable, n * 20 + 4, (short)actor.speedX);
        writeInt(Actor.savedTable, n * 20 + 8, (short)actor.speedY);
        writeInt(Actor.savedTable, n * 20 + 12, actor.state);
        writeInt(Actor.savedTable, n * 20 + 16, actor.flags);
    }
    
    public static final void loadActorRecord(final Actor actor, final int n) {
        actor.posX = readShort(Actor.savedTable, n * 20 + 0);
        actor.posY = readShort(Actor.savedTable, n * 20 + 2);
        actor.speedX = readInt(Actor.savedTable, n * 20 + 4);
        actor.speedY = readInt(Actor.savedTable, n * 20 + 8);
        actor.state = readInt(Actor.savedTable, n * 20 + 12);
        actor.flags = readInt(Actor.savedTable, n * 20 + 16);
    }
    
    private static boolean isTypeBlocked(final int n) {
        // Types that are not spawned again on reload once their spawn slot holds -99.
        return n == 35 || n == 23 || n == 48 || n == 82;
    }
    
    private static void loadActorsFromScript(final boolean reload) {
        int i = 0;
        if (!reload) {
            for (int m = 0; m < GameEngine.maxActors; ++m) {
                GameEngine.spawnStates[m] = 0;
            }
        }
        int slot = 0;
        while (i < GameEngine.scriptData.length) {
            final int n = GameEngine.scriptData[i++];
            final int n2 = i;
            for (int j = 0; j < n; ++j) {
                // A record is a count byte followed by that many little-endian shorts; the low
                // byte is masked to unsigned and the high byte keeps its sign. Word 0 is the actor
                // type and word 1 its id.
                GameEngine.actorRecord[j] = (short)((GameEngine.scriptData[i++] & 0xFF) + (GameEngine.scriptData[i++] << 8));
            }
            boolean removed = false;
            if (GameEngine.levelIndex != 16) {
                for (int k = 0; k <= GameEngine.levelIdCount; ++k) {
                    if (GameEngine.levelIds[k] == GameEngine.actorRecord[1]) {
                        removed = true;
                        break;
                    }
                }
            }
            // A record skipped because its id was already removed still uses a spawn slot, so
            // spawnStates indexes stay aligned with record order in the script.
            if (removed) {
                ++slot;
            }
            else {
                Actor actor = null;
                final short n3 = GameEngine.actorRecord[0];
                if (n3 != 0) {
                    final int index = slot++;
                    if (!reload) {
                        (actor = new Actor(GameEngine.actorRecord, n2, n)).spawnIndex = index;
                    }
                    else {
                        // On reload, a record whose slot was marked -99 by removeActor is skipped
                        // only for the blocked types. Its slot was already counted above, so later
                        // records keep their indexes.
                        if (GameEngine.spawnStates[slot - 1] == -99 && isTypeBlocked(n3)) {
                            continue;
                        }
                        GameEngine.spawnStates[slot - 1] = 0;
                        (actor = new Actor(GameEngine.actorRecord, n2, n)).spawnIndex = index;
                    }
                }
                if (n3 == 0) {
                    if (GameEngine.player == null) {
                        GameEngine.player = new Actor(GameEngine.actorRecord, n2, n);
                    }
                }
                else if (n3 == 69) {
                    if (GameEngine.helperActor == null) {
                        GameEngine.helperActor = new Actor(GameEngine.actorRecord, n2, n);
                    }
                    else if (GameEngine.companion == null) {
                        GameEngine.companion = new Actor(GameEngine.actorRecord, n2, n);
                    }
                }
                else {
                    addActor(actor);
                    if (actor.type == 28 && GameEngine.hudBarActor == null) {
                        GameEngine.hudBarActor = actor;
                    }
                    // addActor resets spawnIndex to -98, so the script slot index is written again
                    // after adding.
                    GameEngine.actors[GameEngine.actorSlotsUsed - 1].spawnIndex = slot - 1;
                    actor.initFromRecord(GameEngine.actorRecord);
                }
            }
        }
        resolveAlignment();
    }
    
    public static final void resetGameState() {
        for (int i = 0; i < GameEngine.actorSlotsUsed; ++i) {
            if (GameEngine.actors[i] != null) {
                GameEngine.actors[i].release();
                GameEngine.actors[i] = null;
            }
        }
        clearActorLists();
        releaseImage();
        Actor.actorsBySlot = null;
        Actor.actorPool = null;
        GameEngine.actorSlotsUsed = 0;
        GameEngine.freeSlotCount = 0;
        GameEngine.actorCount = 0;
        GameEngine.player = null;
        GameEngine.helperActor = null;
        GameEngine.companion = null;
        GameEngine.bossActor = null;
        GameEngine.focusActor = null;
        GameEngine.hudBarActor = null;
        Actor.comboChain = null;
        Actor.pool = null;
        Actor.defenders = null;
        // -1 means no active id.
        GameEngine.activeId = -1;
        GameEngine.targetLocked = false;
        flushSaveStack();
    }
    
    private static void loadMainSprite() throws Exception {
        openResource("/1");
        GameEngine.textRenderer = loadFrame(0);
        closeResource();
    }
    
    private static void loadGameSprites() throws Exception {
        // "/2" stays open after this method; loadExtraSprite reads from it and closes it, so the
        // two must run in this order.
        openResource("/2");
        GameEngine.sprites[16] = loadFrame(16);
        GameEngine.sprites[33] = loadFrame(33);
        GameEngine.sprites[31] = loadFrame(31);
        // Drawing the frame once and then releasing the buffers leaves only the rendered images in
        // memory.
        GameEngine.sprites[31].drawFrame(0, 0, -1, -1);
        GameEngine.sprites[31].releaseBuffers();
    }
    
    private static void loadExtraSprite() throws Exception {
        GameEngine.sprites[17] = loadFrame(17);
        closeResource();
    }
    
    private static void loadLevelData(final int n) throws Exception {
        openResource(GameEngine.levelFiles[n]);
        final byte[] chunk = readChunk(0);
        final byte[] chunk2 = readChunk(1);
        closeResource();
        GameEngine.scriptData = chunk;
        parseTables(chunk2);
    }
    
    private static void scanScriptResources() {
        for (int i = 0; i < 52; ++i) {
            GameEngine.spriteNeeded[i] = 0;
        }
        // Records longer than 20 words do not fit this buffer. The parsing matches
        // loadActorsFromScript.
        final short[] array = new short[20];
        int n = 0;
        while (n < GameEngine.scriptData.length) {
            final int n2 = GameEngine.scriptData[n++];
            for (int j = 0; j < n2; ++j) {
                array[j] = (short)((GameEngine.scriptData[n++] & 0xFF) + (GameEngine.scriptData[n++] << 8));
            }
            // Marks the sprite each scripted actor type needs. An entry of -1 in imageData means
            // the type needs none.
            if (array[0] < Actor.imageData.length && Actor.imageData[array[0]] != -1) {
                GameEngine.spriteNeeded[Actor.imageData[array[0]]] = 1;
            }
            if (array[0] == 42 || array[0] == 78) {
                markResource(18);
                if (array[0] == 78) {
                    markResource(44);
                }
            }
            else if (array[0] == 41) {
                markResource(29);
                markResource(30);
                markResource(36);
            }
            else if (array[0] == 38) {
                markResource(20);
            }
        }
        // Sprites loaded for every level, whatever the script contains.
        markResource(17);
        markResource(50);
        if (GameEngine.levelIndex <= 1) {
            markResource(22);
        }
        markResource(31);
        markResource(37);
        markResource(16);
        markResource(38);
        markResource(51);
        markResource(42);
        if (GameEngine.levelIndex <= 1) {
            markResource(23);
        }
        if (GameEngine.levelIndex == 0) {
            markResource(35);
            markResource(49);
            markResource(13);
        }
        else if (GameEngine.levelIndex == 6) {
            markResource(48);
            markResource(49);
            markResource(13);
            markResource(14);
            markResource(11);
        }
        else if (GameEngine.levelIndex == 8) {
            markResource(48);
            markResource(49);
            markResource(13);
        }
        else if (GameEngine.levelIndex == 9) {
            markResource(48);
            markResource(49);
        }
        else if (GameEngine.levelIndex == 4) {
            markResource(49);
        }
        else if (GameEngine.levelIndex == 16) {
            markResource(39);
            markResource(49);
        }
        else if (GameEngine.levelIndex == 10) {
            markResource(44);
            markResource(26);
            markResource(48);
        }
        markResource(38);
        // Some sprites are needed only when another sprite is already marked, so these checks must
        // follow the script scan.
        if (GameEngine.spriteNeeded[Actor.imageData[14]] == 1) {
            markResource(25);
        }
        if (GameEngine.spriteNeeded[Actor.imageData[73]] == 1 || GameEngine.spriteNeeded[Actor.imageData[83]] == 1 || (GameEngine.levelIndex != 4 && GameEngine.levelIndex != 6)) {
            markResource(19);
        }
        if (GameEngine.spriteNeeded[Actor.imageData[13]] == 1) {
            markResource(11);
        }
        if (GameEngine.spriteNeeded[Actor.imageData[90]] == 1) {
            markResource(14);
        }
        if (GameEngine.spriteNeeded[Actor.imageData[90]] == 1 || GameEngine.spriteNeeded[Actor.imageData[92]] == 1) {
            markResource(15);
        }
        if (GameEngine.spriteNeeded[Actor.imageData[83]] == 1) {
            markResource(19);
            markResource(44);
        }
        markResource(3);
    }
    
    public static final void markResource(final int n) {
        if (n >= 0) {
            GameEngine.spriteNeeded[n] = 1;
        }
    }
    
    // Runs one step of level loading; returns true once the last step is done.
    private static boolean processLoadStep(final int n) {
        try {
            if (n == 1) {
                GameEngine.fontImage = null;
                GameEngine.fontLoaded = false;
                // Level 16 uses string bank 12. The other levels use bank levelIndex + 1, matching
                // the banks 1..12 that unloadLevel frees.
                loadStrings(1 + ((GameEngine.levelIndex == 16) ? 11 : GameEngine.levelIndex));
                if (GameEngine.levelIndex == 8 || GameEngine.levelIndex == 9) {
                    GameEngine.hiddenLayer = -1;
                }
                return false;
            }
            if (n == 3) {
                createBuffer();
                return false;
            }
            if (n < 14) {
                loadSprite(n - 4, GameEngine.levelIndex);
            }
            else if (n < 15) {
                loadTileSet(GameEngine.levelIndex, true);
                // 15600 = 120 * 130 pixels, all set to one ARGB value with alpha, for the 120x130
                // back buffer.
                GameEngine.palette = new int[15600];
                for (int i = 0; i < 15600; ++i) {
                    GameEngine.palette[i] = 1712008019;
                }
                GameEngine.backBuffer = Image.createRGBImage(GameEngine.palette, 120, 130, true);
            }
            else if (n == 15) {
                loadLevelData(GameEngine.levelIndex);
            }
            else if (n == 17) {
                // "/2" stays open through the per-sprite steps and is closed at step 70.
                openResource("/2");
                scanScriptResources();
            }
            else if (n < 70 && n > 17) {
                // Steps 18..69 load sprites 0..51, one per step. Sprites not marked by
                // scanScriptResources cost nothing.
                final int n2 = n - 18;
                if (GameEngine.spriteNeeded[n2] != 1) {
                    return false;
                }
                // Sprites 31 and 17 were loaded by loadGameSprites and loadExtraSprite and survive
                // unloadLevel, so they are not loaded again here.
                if (31 != n2 && 17 != n2) {
                    GameEngine.sprites[n2] = loadFrame(n2);
                }
                if (n2 == 20) {
                    Sprite.setAlpha(GameEngine.sprites[n2], 0, 16768066);
                    GameEngine.sprites[n2].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[n2].releaseBuffers();
                }
                else if (n2 == 30) {
                    // Sprite 30 is drawn into sprite 29 and then dropped. This works because
                    // sprite 29 loads on an earlier step and is marked together with 30.
                    GameEngine.sprites[29].renderFrame(GameEngine.sprites[n2], 0, 0, -1, -1);
                    GameEngine.sprites[29].releaseBuffers();
                    GameEngine.sprites[n2] = null;
                }
                else if (n2 == 36) {
                    Sprite.setAlpha(GameEngine.sprites[n2], 0, 0);
                    GameEngine.sprites[n2].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[n2].releaseBuffers();
                }
                else if (n2 == 22) {
                    Sprite.setAlpha(GameEngine.sprites[n2], 0, 16777215);
                    GameEngine.sprites[n2].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[n2].releaseBuffers();
                }
                else if (n2 == 38) {
                    Sprite.scaleAlpha(GameEngine.sprites[n2], 0, 221);
                    GameEngine.sprites[n2].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[n2].releaseBuffers();
                }
                else if (n2 == 50) {
                    Sprite.setAlpha(GameEngine.sprites[n2], 0, -16736257);
                    GameEngine.sprites[n2].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[n2].releaseBuffers();
                }
                else if (n2 == 6 && GameEngine.levelIndex == 0) {
                    GameEngine.sprites[n2].frameSpeed = 10;
                    GameEngine.sprites[n2].buildScaledImages();
                }
                else if (n2 == 24 || n2 == 28 || n2 == 27 || n2 == 25) {
                    GameEngine.sprites[n2].drawFrame(0, 0, -1, -1);
                    GameEngine.sprites[n2].releaseBuffers();
                }
            }
            else if (n == 70) {
                closeResource();
                createShadowImages();
            }
            else if (n == 75) {}
            else if (n == 76) {
                System.gc();
            }
            else if (n == 77) {}
            else if (n == 78) {
                loadLevelTables();
                // A pending resume rebuilds the level from saved state. Otherwise actors come
                // fresh from the level script.
                if (GameEngine.resumePending) {
                    loadLevel(true);
                    startLevel();
                    restoreState();
                    GameEngine.resumePending = false;
                }
                else {
                    loadActorsFromScript(false);
                }
            }
            else if (n > 78) {
                Actor.setSideSprite(Actor.activeSide);
                return true;
            }
            else {
                System.gc();
            }
        }
        catch (Exception ex) {
            // A failing step is printed and reported as not finished, so the loader moves on to
            // the next step.
            ex.printStackTrace();
        }
        return false;
    }

    private static void unloadLevel() {
        resetGameState();
        GameEngine.scriptData = null;
        GameEngine.levelReady = false;
        Actor.resetGame();
        releaseTables();
        releaseLevelBuffers();
        releaseEffects();
        releaseBackground();
        GameEngine.enemySprite = null;
        GameEngine.bossSprite = null;
        GameEngine.armSprite = null;
        GameEngine.bodySprite = null;
        GameEngine.palette = null;
        GameEngine.backBuffer = null;
        for (int i = 0; i < 52; ++i) {
            // Sprites 16, 17, 31 and 33 come from loadGameSprites and loadExtraSprite and are kept
            // across levels.
            if (i != 33 && i != 31 && i != 17 && i != 16) {
                GameEngine.sprites[i] = null;
            }
        }
        if (Sprite.scaledImages != null) {
            for (int j = 0; j < Sprite.scaledImages.length; ++j) {
                Sprite.scaledImages[j] = null;
            }
            Sprite.scaledImages = null;
        }
        for (int k = 1; k < 13; ++k) {
            unloadStrings(k);
        }
        System.gc();
    }

    public static final void clearActorLists() {
        for (int i = 0; i < GameEngine.maxEffects; ++i) {
            if (GameEngine.effects[i] != null) {
                // The animation reference is dropped as well, so a list entry held elsewhere does
                // not keep its frames alive.
                GameEngine.effects[i].animation = null;
                GameEngine.effects[i] = null;
            }
        }
        GameEngine.effectCount = 0;
        GameEngine.bulletCount = 0;
        for (int j = 0; j < GameEngine.maxBullets; ++j) {
            if (GameEngine.bullets[j] != null) {
                GameEngine.bullets[j].animation = null;
                GameEngine.bullets[j] = null;
            }
        }
        GameEngine.cineCount = 0;
        for (int k = 0; k < GameEngine.maxCineActors; ++k) {
            if (GameEngine.cineActors[k] != null) {
                GameEngine.cineActors[k].animation = null;
                GameEngine.cineActors[k] = null;
            }
        }
    }

    public static final void loadLevelTables() {
        // Level 16 has no saved table, so the previously set tables are kept.
        if (GameEngine.levelIndex == 16) {
            return;
        }
        for (int i = 0; i < 11; ++i) {
            // saveData layout: 11 per-level counts as shorts from byte 90, then 11 rows of 30
            // shorts from byte 112. For example, level 3's row starts at byte 292. Spawn states
            // follow as bytes from 1127.
            GameEngine.levelCounts[i] = readShort(GameEngine.saveData, 90 + 2 * i);
        }
        GameEngine.levelIdCount = GameEngine.levelCounts[GameEngine.levelIndex];
        for (int j = 0; j < 11; ++j) {
            for (int k = 0; k < 30; ++k) {
                GameEngine.levelTable[j][k] = readShort(GameEngine.saveData, 112 + j * 30 * 2 + k * 2);
            }
        }
        GameEngine.levelIds = GameEngine.levelTable[GameEngine.levelIndex];
        for (int l = 0; l < GameEngine.maxActors; ++l) {
            GameEngine.spawnStates[l] = readByte(GameEngine.saveData, 1127 + l);
        }
    }

    private static void resetTimers() {
        GameEngine.idleTimeout = 60;
        GameEngine.animTime = 60;
        GameEngine.timerB = 60;
        GameEngine.timerC = 60;
        GameEngine.scrollX = 0;
        GameEngine.blinkCount = 0;
        GameEngine.bestScore = 0;
    }
}
