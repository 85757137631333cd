import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine extends Canvas implements Runnable {
    static Sprite textRenderer;
    private static Sprite spareSprite;
    public static Sprite sprites[];
    public static Graphics graphics;
    public static boolean ready;
    static int currentTick;
    static int auxValue;
    static int auxIndex;
    public static int[] auxTable;
    public static Image backBuffer;
    long frameStart;
    static boolean pausedFlag = false;
    static boolean resumeFlag = false;
    public static final int[] colorTable = {-16711936, -16733696, -16261377, -16759862};
    public static int[] coordTable = {73, 100, 120, 53, 167, 100, 120, 147, 73, 100, 74, 100, 120, 54, 166, 100, 120, 146, 74,
            100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100};
    public static int[] cornerTable = {64, 100, 120, 44, 176, 100, 120, 156};
    public static boolean optionFlag = false;
    public static int offsetValue = -41;
    public static int limitValue = 60;
    public static int startValue = 0;
    public static int maxValue = 60;
    public static int bestScore = 0;
    public static long elapsedTotal = 0L;
    public static int gameState;
    public static int nextState;
    public static final int[] screenSizes = {636, 420, 660, 480};
    public static int animFrame;
    public static long lastTickTime;
    public static long elapsedTime;
    public static boolean settingFlag = false;
    public static boolean activeFlag;
    static int stateTimer;
    public static int timerValue;
    public static int levelValue;
    static final int[] stageTable;
    static final int[] stageInfo;
    public static int scoreValue;
    public static int cameraX2;
    public static int cameraY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static boolean menuOpen;
    public static int[] menuItems;
    public static boolean keyLock;
    public static boolean repaintNeeded;
    public static boolean loading;
    public static boolean visibleFlag;
    public static boolean stageCrossing;
    public static int loadStep;
    public static int cameraTarget;
    public static int dropX;
    public static Actor focusActor;
    public static Actor currentActor;
    public static boolean pendingSave;
    public static boolean pendingLoad;
    public static boolean pendingReset;
    public static boolean pendingExit;
    public static final int[] bonusTable;
    static final int[] modeFlags;
    public static int levelIndex;
    public static int maxLevel;
    public static boolean progressChanged;
    public static int[] sparkData;
    public static int[] trailData;
    static boolean buttonAnimating;
    static byte buttonIndex;
    static boolean buttonReady;
    public static int hiddenLayer;
    public static boolean restartFlag;
    public static int selection;
    public static int animOffset;
    public static boolean itemBehind;
    public static boolean forceBehind;
    public static boolean inCutscene;
    public static int menuType;
    public static String levelName;
    public static String levelTitle;
    public static int messageId;
    public static int messageTimer;
    public static int scrollValue;
    public static int cutsceneStep;
    public static int[] itemVisible;
    public static int[] itemState;
    public static int itemCount;
    public static Actor player;
    public static Actor bossActor;
    public static Actor leadActor;
    public static Actor companion;
    public static Actor followerActor;
    public static int paintCapacity;
    public static int updateCapacity;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] paintList;
    public static int paintCount;
    public static Actor[] updateList;
    public static int updateCount;
    public static Actor[] eventActors;
    public static int eventActorCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int backWidth;
    public static int midWidth;
    public static int backHeight;
    public static int midHeight;
    public static int menuCursor;
    public static boolean specialMode;
    public static boolean skipEvent;
    public static boolean promptVisible;
    public static boolean curtainActive;
    public static int curtainStage;
    public static int curtainParam;
    public static int pendingCount;
    public static boolean recordPending;
    static byte[] saveData;
    static boolean debugEnabled;
    static short[] tileIndices;
    static byte[] tileFlags;
    static short[] tileValues;
    static boolean redrawAll;
    static int queuedValue;
    static boolean textReady;
    static boolean textDone;
    public static Image images[];

    static final int MSG_X = 237;
    static final int MSG_Y = 20;

    // Framed gauge: background rows from backColors, filled part from fillColors
    public static final void drawGauge(int x, int y, int width, int fill, int[] backColors, int[] fillColors) {
        setColor(0);
        fillRect(x, y + 1, width + 1, 9);
        setColor(9794829);
        drawLine(x, y, x + width, y);
        drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
        drawLine(x + width + 1, y + 1, x + width + 1, y + 7 + 1);
        drawLine(x, y + 7 + 2, x + width, y + 7 + 2);
        drawGradient(x + 1, y + 2, width - 2, backColors);
        // The filled part is drawn only for fill above 2, since its width is fill - 2; width 50
        // gives a 48 wide background, fill 10 an 8 wide bar.
        if (fill > 2) {
            drawGradient(x + 1, y + 2, fill - 2, fillColors);
        }
    }

    // One horizontal line per color, stacked downwards
    public static final void drawGradient(int x, int y, int width, int[] colors) {
        // Draws one row per color, so the bar's height equals colors.length; an empty array draws
        // nothing.
        for (int row = 0 ; row < colors.length ; row++) {
            setColor(colors[row]);
            drawLine(x, y + row, x + width, y + row);
        }
    }

    private static void startLevel(boolean flag) {
        Actor.assistOn = false;
        // Assist is cleared and written to save byte 772 before saveGame, so the save holds the
        // cleared value.
        writeByte(saveData, 772, (byte) (Actor.assistOn ? 1 : 0));

        // maxLevel only rises, never falls.
        if (maxLevel < levelIndex + 1) {
            maxLevel = levelIndex + 1;
        }

        Actor.stageFlags[0] = Actor.stageFlags[1] = Actor.stageFlags[2] = 0;
        progressChanged = true;
        Actor.resetAll();
        // Saved while the level is still loaded; unloading comes after.
        saveGame(true);
        unloadLevel();
        if (flag) updateLevelProgress(true);
        if (flag) {
            setState(19);
        } else {
            // Without the flag levelIndex is forced to 16 before entering state 9.
            levelIndex = 16;
            setState(9);
        }
    }

    private static void renderActors() {
        setViewClip(0, 0, 240, 260);
        paintCount = 0;
        itemBehind = false;
        for (int idx = 0 ; idx < actorCount ; idx++) {
            if (actors[idx] != null && (actors[idx].flags & 0x400) == 0) {
                Actor actor = actors[idx];
                if (actor.isOnScreen()) {
                    // Items are marked visible here and drawn by drawItem in renderScene, never by
                    // the actor draw passes.
                    if (actor.type == 41) {
                        itemVisible[actor.itemSlot] = 1;
                        // An item flagged 0x1000 moves player and follower into the late draw pass
                        // in renderScene, which runs after items are drawn.
                        if ((actor.flags & 0x1000) != 0) {
                            player.flags |= 0x1000;
                            followerActor.flags |= 0x1000;
                            itemBehind = true;
                        }
                    }
                    if (actor.type != 22 && actor.type != 49 && actor.type != 20 && (actor.flags & 0x8000) == 0
                            && actor.type != 40 && actor.type != 23 && actor.type != 59) {
                        addToPaintList(actor);
                    }
                }
                else if (actor.type == 41) {
                    itemVisible[actor.itemSlot] = 0;
                }
                else if (actor.updatedThisFrame) {
                    actor.offscreenTick(currentTick);
                }
            }
        }
        // 0x1000 is cleared from the player only when no visible item set it this frame and
        // forceBehind is off.
        if (!itemBehind && !forceBehind) {
            player.flags &= ~0x1000;
            if (followerActor != null) {
                followerActor.flags &= ~0x1000;
            }
        }
        if (isKeyHeldCheck()) {
            for (int idx = 0 ; idx < eventActorCount ; idx++) {
                Actor actor;
                if (eventActors[idx] != null && ((actor = eventActors[idx]).flags & 0x80) == 0) {
                    addToPaintList(actor);
                }
            }
        }
        if ((player.flags & 0x80) == 0) {
            addToPaintList(player);
        }
        if (3 == modeFlags[levelIndex]) {
            if (leadActor != null && (leadActor.flags & 0x80) == 0) {
                addToPaintList(leadActor);
            }
            if (companion != null && (companion.flags & 0x80) == 0) {
                addToPaintList(companion);
            }
        }
        // Actors with 0x1000 are skipped here and drawn in the second pass in renderScene.
        for (int idx = 0 ; idx < paintCount ; idx++) {
            Actor actor = paintList[idx];
            if (actor != null && (actor.flags & 0x1000) == 0 && actor.type != 41) {
                actor.draw();
            }
        }
    }

    // Inserts the actor into the paint list, sorted by depth
    private static void addToPaintList(Actor actor) {
        int idx = 0;
        for (; idx < paintCount ; idx++) {
            // Breaks only on strictly greater depth, so an actor goes after others of equal depth;
            // depths 1,3,3,5 plus a new 3 places it at index 3.
            if (paintList[idx].depth > actor.depth) {
                break;
            }
        }
        if (paintCount >= paintCapacity) {
            for (int i = 0 ; i < paintCapacity ; i++) {
                System.out.println("paint out of bound: " + paintList[i].type);
            }
        }
        for (int i = paintCount ; i > idx ; i--) {
            paintList[i] = paintList[i - 1];
        }
        paintList[idx] = actor;
        paintCount++;
    }

    private static void addToUpdateList(Actor actor) {
        if (updateCount >= updateCapacity) {
            for (int i = 0 ; i < updateCapacity ; i++) {
                System.out.println("update out of bound: " + updateList[i].type);
            }
        }
        updateList[updateCount++] = actor;
    }

    private static boolean isActorActive(Actor actor) {
        int anmNo = 2;
        // Flag 0x20 is tested first, so it excludes an actor even when 0x10, player or follower
        // status would otherwise keep it active.
        if ((actor.flags & 0x20) != 0) {
            return false;
        }
        if ((actor.flags & 0x10) != 0 ||
            actor == player || actor == player.attached) {
            return true;
        }
        if (actor == followerActor) {
            return true;
        }

        // Actor outside the focused actor's area
        if (focusActor != null && actor.area != null && !Actor.intersects(focusActor.area, actor.area)) {
            // Outside the focused actor's area only these exceptions stay active; distance is not
            // checked for them.
            if ((actor.type == 2 && (actor.getVariant() == 3 || actor.getVariant() == 13))
                || (actor.type == 39 && actor.action == 58)
              ) {
              return true;
            }
            return false;
        }
        else if (focusActor == null && actor.type == 22) {
            return true;
        }
        else if (actor.type == 81 && (actor.mode == 101 || (actor.pathNodes != null && actor.pathNodes[actor.pathCount - 1] > 0 && actor.pathNodes[actor.pathCount - 1] <= 7))) {
            return true;
        }

        // Maximum screen distance at which the actor is still updated
        if (actor.type == 40 || actor.type == 49) {
            anmNo = 7;
            if (actor.type == 49 && Actor.sameArea(actor.area, player.area)) {
                return true;
            }
        }
        else if (actor.type == 33) {
            anmNo = 4;
        }
        else if (actor.type == 41) {
            anmNo = 3;
        }
        else if (actor.type == 42) {
            anmNo = 14;
        }
        else if (actor.type == 78) {
            anmNo = 14;
        }
        else if (actor.type == 72) {
            anmNo = 6;
        }
        else if (actor.type == 74) {
            anmNo = 3;
        }
        else if (actor.type == 45) {
            anmNo = 4;
        }
        else if (actor.leftLink != null || actor.rightLink != null) {
            anmNo = 6;
        }
        else if (actor.type == 14) {
            anmNo = 4;
        }
        else if (actor.type == 10) {
            anmNo = 4;
        }
        else if (actor.type == 89) {
            anmNo = 3;
        }
        else if (actor.type == 50) {
            anmNo = 3;
        }
        else if (actor.type == 95) {
            anmNo = 3;
        }
        else if (actor.type == 79) {
            anmNo = 3;
        }
        // An actor is updated only while its screenDistance is strictly below the limit for its
        // type; with the default 2, distances 0 and 1 qualify, and type 33 (limit 4) qualifies at
        // 0 to 3.
        if (actor.screenDistance < anmNo) {
           return true;
        }
        return false;
    }

    public static final void tickSpecialActors() {
        for (int idx = 0 ; idx < actorCount ; idx++) {
            Actor actor = actors[idx];
            if (actor == null) {
                continue;
            }
            else if (actor.type == 22 && focusActor != actor) {
                actor.update();
                // An update that starts a stage crossing stops the loop at once; later type 22
                // actors wait for the next call.
                if (stageCrossing) {
                    return;
                }
            }
        }
    }

    private static void updateWorld() {
        player.update();
        // In this player state nothing else updates this tick, including stage crossing and the
        // countdown.
        if (player.mode == 0 && player.action == 12) {
            return;
        }

        if (Actor.activeSwitch != null && Actor.activeSwitch.type == 33 && player.onGround) {
            Actor.activeSwitch.timer = 0;
        }

        // When in stage crossing
        if (stageCrossing) {
            for (int idx = 0 ; idx < actorCount ; idx++) {
                Actor actor = actors[idx];
                if (actor == null) continue;
                if (actor.type == 74) {
                    if (actor.target == null && actor.targetId != -1) {
                        actor.target = findActorById(actor.targetId);
                    }
                    if (actor.target != null) {
                        // The linked actor is enabled (0x10 set, 0x20 cleared, action 0) only when
                        // its target is the focused actor; otherwise it is disabled.
                        if (actor.target == focusActor) {
                            actor.flags |= 0x10;
                            actor.flags &= ~0x20;
                            actor.setAction(0);
                        }
                        else {
                            actor.flags &= ~0x10;
                            actor.flags |= 0x20;
                        }
                    }
                }
                // removeActor or remove may empty the slot, so the slot is read again before
                // clearing the link.
                if (actor.isCrossStage()) {
                    if (focusActor != null && Actor.sameArea(actor.area, focusActor.area)) {
                        actor.flags &= ~0x400;
                        if (actor.type == 5) {
                            actor.activate();
                        }
                    }
                    else if (currentActor != null && Actor.sameArea(actor.area, currentActor.area)) {
                        actor.remove(false);
                    }
                    if (actors[idx] != null) {
                        actors[idx].setLink((Actor) null);
                    }
                }
                else if (actor.isCarried()) {
                    // Carried actors are dropped at a crossing unless they are type 11 variant 1
                    // or in mode 0.
                    if ((actors[idx].type != 11 || actors[idx].getVariant() != 1) && actor.mode != 0) {
                        actor.remove(false);
                    }
                }
                else if (bossActor == actor) {
                    actor.update();
                }
                else if (actor != null && actor.parentId == -1 &&
                    actor.type != 8 && actor.type != 84 && actor.type != 85 && actor.type != -103 && !(actor.type == 39 && actor.action == 29)) {
                    if (actor.type == 73) {
                        releaseActor(actor);
                    }
                    removeActor(actor);
                }
            }
            // Cleared only after the whole pass, so the update pass below still sees it for this
            // tick.
            stageCrossing = false;
        }

        // Reset update flag
        for (int idx = 0 ; idx < actorCount ; idx++) {
            Actor actor = actors[idx];
            if (actor == null) continue;
            actor.updatedThisFrame = false;
        }

        // Collect the actors to update
        updateCount = 0;
        for (int idx = 0 ; idx < actorCount ; idx++) {
            Actor actor = actors[idx];
            if (actor == null || actor.type == 0) continue;
            if (!isActorActive(actor)) continue;
            // Type 23 runs during collection, before any listed actor, and never enters the update
            // list.
            if (actor.type == 23) {
                actor.update();
            }
            else {
                addToUpdateList(actor);
            }
        }

        for (int idx = 0 ; idx < updateCount ; idx++) {
            Actor actor = updateList[idx];
            // Group members are skipped here; the group block below updates them once its shared
            // speed is settled.
            if (actor == null || Actor.groupMembers[0] == actor || Actor.groupMembers[1] == actor || Actor.groupMembers[2] == actor) continue;
            if ((!stageCrossing || actor.type != 22)) {
                actor.update();
                // Update the partner if it was not updated yet
                if (actor != null && actor.partner != null) {
                    if (!actor.partner.updatedThisFrame) {
                        actor.partner.update();
                    }
                }
            }
        }

        if (3 == modeFlags[levelIndex] && leadActor != null && companion != null) {
            leadActor.update();
            companion.update();
        }
        else if (2 == modeFlags[levelIndex] && !inCutscene) {
            // groupSpeed restarts at -512 each tick and members adjust it in computeGroupMotion;
            // groupAccel persists across ticks.
            Actor.groupSpeed = -512;
            Actor.groupContacts = 0;
            for (int idx = 0 ; idx < 3 ; idx++) {
                if (Actor.groupMembers[idx] != null) Actor.groupMembers[idx].computeGroupMotion();
            }
            // Clamped so the shared speed is never positive.
            if (Actor.groupSpeed >= 0) {
                Actor.groupSpeed = 0;
            }
            if (Actor.groupContacts == 0) {
                if (Actor.groupCanRise()) {
                    if (Actor.groupSpeed > -768) {
                        if (Actor.groupAccel == 0) {
                            Actor.groupAccel++;
                        }
                        // With groupAccel 1 a speed still at -512 becomes -640; once it reaches
                        // -768 or beyond it is pinned there and groupAccel resets to 0.
                        Actor.groupSpeed += (-128 * Actor.groupAccel);
                    }
                    else {
                        Actor.groupSpeed = -768;
                        Actor.groupAccel = 0;
                    }
                }
                else if (Actor.groupSpeed != 0) {
                    Actor.groupSpeed = -512;
                }
            }
            for (int idx = 0 ; idx < 3 ; idx++) {
                if (Actor.groupMembers[idx] != null) Actor.groupMembers[idx].update();
            }
        }
        if (Actor.countdownActive && Actor.countdownId != -1) {
            Actor.countdownTicks++;
            // The test is >=, so countdownExpired is called again on every tick while the
            // countdown stays active past its limit.
            if (Actor.countdownTicks >= Actor.countdownLimit) {
                Actor.countdownExpired();
            }
        }
    }

    private static void tickGame() {
        // God mode toggle
        if (isKeyHeld(2048) && debugEnabled) {
            if (!Actor.godMode) {
                Actor.godMode = Actor.noDamage = true;
                bestScore = 50000;
            }
            else Actor.godMode = Actor.noDamage = false;
            if (!Actor.godMode) Actor.flyMode = false;
        }
        if (Actor.godMode && isKeyHeld(1024)) Actor.flyMode = !Actor.flyMode;

        if (cutsceneStep == 5) {
            specialMode = true;
        }

        // While an event runs, the world is not updated; only pending tables and the event actor
        // advance.
        if (isKeyHeldCheck()) {
            loadPendingTables();
            if (Actor.eventActor != null) Actor.eventActor.update();
        } else {
            if (pendingCount > 0) {
                loadQueuedTables();
            }

            {
                updateWorld();
            }
        }

        if (skipEvent) {
            // Skipping drains all remaining event steps in one tick.
            while (isKeyHeldCheck()) {
                loadPendingTables();
            }
            skipEvent = false;
        }

        // The frame is rendered before the menu keys are checked, so a state change still shows
        // this tick's scene.
        renderScene();

        if (isKeyHeld(0x40000) && !inCutscene && !isKeyHeldCheck()) {
            menuCursor = 0;
            stopTrack();
            setState(14);
            return;
        }
        if (isKeyHeld(0x20000) && !inCutscene && !isKeyHeldCheck()) {
            setState(31);
            return;
        }

        if (Actor.godMode && levelName == null) {
            textRenderer.frameIndex = 0;
            String s = "is GOD MODULE!";
            textRenderer.drawText(graphics, s, MSG_X, MSG_Y, 9);
        }

        // A drop position drives the camera for one tick only, then the default is used again.
        if (dropX != -1) {
            updateCamera(dropX);
            dropX = -1;
        }
        else {
            updateCamera(2);
        }
    }

    private static int scaleIndex(int idx) {
        // Division by 1, so the slot index is returned unchanged.
        int scale = idx / 1;
        return scale;
    }

    // Each entry uses four ints: x (8-bit fixed point), y, frame (-1 = free), x speed
    private static void spawnSparks(boolean initial) {
        for (int idx = 0 ; idx < 3 ; idx++) {
            // Slot layout per spark: x in 1/256 pixels, y, frame (negative means free), x speed;
            // positions are screen-relative, unlike trails.
            if (sparkData[idx * 4 + 2] < 0) {
                int scale = scaleIndex(idx);
                // Band top per slot: 40, 60 and 80 for slots 0 to 2, with y drawn between band top
                // and band top plus 20.
                int y_base = ( (40) + scale * ((60) / (3)) );
                sparkData[idx * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    sparkData[idx * 4 + 0] = (randomRange(-60, 300)) << 8;
                } else {
                    // Respawned sparks start past the right edge, between 300 and 480.
                    sparkData[idx * 4 + 0] = (240 + randomRange(60, 240)) << 8;
                }
                sparkData[idx * 4 + 1] = randomRange(y_base, y_base + 20);
                // Speed doubles per slot: -16, -32 and -64 in 1/256 pixels per tick, so lower
                // bands drift left faster.
                sparkData[idx * 4 + 3] = -(16 << scale);
            }
        }
    }

    private static void resetSparks() {
        for (int idx = 0 ; idx < 3 ; idx++) {
            // spawnSparks fills every free slot, so by the end all three slots are respawned.
            sparkData[idx * 4 + 2] = -1;
            spawnSparks(true);
        }
    }

    private static void drawSparks2() {
        if (!effectsEnabled()) {
            return;
        }

        for (int idx = 0 ; idx < 3 ; idx++) {
            if (trailData[idx * 4 + 2] >= 0) {
                sprites[Actor.spriteIds[24]].frameIndex = 0;
                sprites[Actor.spriteIds[24]].drawAllParts(graphics, trailData[idx * 4 + 2], (trailData[idx * 4 + 0] >> 8) - cameraX2, trailData[idx * 4 + 1] - cameraY, 0, 0, 0);

                // Trails freeze in states 14 and 31 but are still drawn.
                if (gameState != 14 && gameState != 31) {
                    trailData[idx * 4 + 0] += trailData[idx * 4 + 3];
                    // A trail is freed once it leaves the screen range -60..480 horizontally or
                    // -65..305 vertically.
                    if (((trailData[idx * 4 + 0] >> 8) - cameraX2 < (-60)) || ((trailData[idx * 4 + 0] >> 8) - cameraX2 > 480) || (trailData[idx * 4 + 1] - cameraY < (-65)) || (trailData[idx * 4 + 1] - cameraY > 305)) {
                        trailData[idx * 4 + 2] = -1;
                    }
                }
            }
            else {
                spawnTrails(false);
            }
        }
    }

    private static void spawnTrails(boolean initial) {
        for (int idx = 0 ; idx < 3 ; idx++) {
            if (trailData[idx * 4 + 2] < 0) {
                trailData[idx * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    // Trail positions are world coordinates, offset by the camera when spawned and
                    // subtracted again when drawn.
                    trailData[idx * 4 + 0] = (randomRange(-60, 300) + cameraX2) << 8;
                } else {
                    trailData[idx * 4 + 0] = (240 + randomRange(60, 240) + cameraX2) << 8;
                }
                trailData[idx * 4 + 1] = randomRange(240, 290) + cameraY;

                // Trail speed is -64 to -256 in 1/256 pixels per tick.
                trailData[idx * 4 + 3] = -(randomRange(64, 256));
            }
        }
    }

    private static void renderScene() {
        if (Actor.autoScroll) {
            drawSnowLayer((cameraX2 + Actor.scrollOffset) >> 6, 20, true);
            // Parallax: the back layer moves at 1/64 and the mid layer at 1/8 of the camera, the
            // mid one wrapped to midWidth*20; cameraX2 640 gives back 10, mid 80.
            drawMap(((cameraX2 + Actor.scrollOffset) >> 3) % (midWidth * 20), 20, 2);
            drawMap(cameraX2 + Actor.scrollOffset % 240, cameraY, 1);
        }
        else if (modeFlags[levelIndex] == 3) {
            if (hiddenLayer != -2) {
                drawSnowLayer(cameraX2 >> 6, 20, true);
            }
            if (hiddenLayer != -1) {
                drawMap((cameraX2 >> 3) % (midWidth * 20), 20, 2);
            }
            if (levelIndex == 9) {
                setViewClip(0, 0, 240, 260);
                updateObjects();
                drawMap(cameraX2, (cameraY < 0) ? 0 : cameraY, 1);
            } else{
            drawMap(cameraX2, (cameraY < 0) ? 0 : cameraY, 1);
            }
        }
        else {
            // Layers hidden by hiddenLayer are skipped
            if (hiddenLayer != -3 && hiddenLayer != -2) {
                // Back layer offset scales camera position to layer size; mapWidth must differ
                // from 13 and mapHeight from 14.
                drawSnowLayer(cameraX2 * (backWidth - 13) / (mapWidth - 13), (cameraY) * (backHeight - 14) / (mapHeight - 14), true);
            } else {
                setColor(0);
                fillRect(0, 0, 240, 260);
            }
            if (hiddenLayer != -1 && hiddenLayer != -3) {
                drawMap(((cameraX2 >> 3) % (midWidth * 20)), ((cameraY + hiddenLayer) * (midHeight - 13) / (mapHeight - 13)), 2);
            }
            updateObjects();
            drawMap(cameraX2, (cameraY < 0) ? 0 : cameraY, 1);
        }

        // Curtain stages 0 and 1 are drawn behind the actors; later stages show the boss entrance
        // in front of them.
        if (curtainActive && curtainStage <= 1) {
            drawCurtain(2 - curtainStage, false, curtainParam);
        }

        // Paint of an actor
        renderActors();

        if (curtainActive && curtainStage > 1) {
            Actor.boss.drawEntrance();
        }

        // Items currently on screen
        for (int idx = 0 ; idx < itemCount ; idx++) {
            if (itemVisible[idx] == 1) {
                drawItem(idx, cameraX2, cameraY);
            }
        }

        setClip(0, 0, 240, 260);
        if (inCutscene && (cutsceneStep == 9 || cutsceneStep == 12)) {
            drawTileStrip(Actor.stripTiles, cutsceneStep, ((Actor.stripLeft + Actor.stripRight) >> 1) - cameraX2, 120 + Actor.stripTop - cameraY);
        }

        if (!isKeyHeldCheck() && !Actor.hideEffects && !Actor.inTransition && (Actor.boss == null || Actor.boss.mode != 3)) {
            if (player.action == 25) {
                drawTransition(3, player.x - cameraX2, player.y - cameraY - 30, 80);
            }
            else if (player.action == 33) {
                drawTransition(4, player.x - cameraX2 + (player.facingLeft ? -40 : 40), player.y - cameraY - 50, 80);
            }
        }

        if (inCutscene) {
            if (cutsceneStep >= 6 && cutsceneStep <= 8) {
                drawTransition(cutsceneStep - 6, player.x - cameraX2 + (player.facingLeft ? -20 : 20), player.y - cameraY - 55, 40);
            }
            else if (cutsceneStep == 13) {
                Actor.boss.drawEntrance();
            }
            else if (cutsceneStep == 3) {
                drawCurtain(menuType, true, 0);
            }
            else if (cutsceneStep == 1) {
                Actor.drawBossMarker();
            }
            else if (cutsceneStep == 2) {
                drawWipe2();
            }
            else if (cutsceneStep == 10) {
                drawCurtain(2, true, 0);
            }
            else if (cutsceneStep == 11) {
                drawCurtain(1, true, 0);
            }
        }

        if (Actor.pulseTimer > 0) {
            drawPulse(Actor.shotType, player.x - cameraX2, 0 + player.y - cameraY - 80);
        }

        // Late pass: actors flagged 0x1000 are drawn after items and effects so they overlap them.
        for (int idx = 0 ; idx < paintCount ; idx++) {
            Actor actor = paintList[idx];
            if (actor == null) {
                System.out.println("null actor in s_paintActors");
            }
            if ((actor.flags & 0x1000) != 0 && actor.type != 41) {
                actor.draw();
            }

            if (actor.attached != null) {
                actor.attached.isOnScreen();
            }
        }

        drawSparks2();
        drawSparks();
        drawSnow();

        // Status display
        if (!isKeyHeldCheck() && cutsceneStep != 14 && gameState != 14 && gameState != 12 && gameState != 31 && gameState != 15 && !inCutscene && gameState != 32) {
            graphics.setColor(0);
            fillRect(0, 293, 320, 28);

            setColor(15692292);
            drawRectangle(0, 294, 239, 26);
            sprites[16].drawAllParts(graphics, 98, 45, 234, 0, 0, 0);
            if (Actor.actionEnabled == true) {
                sprites[16].drawAllParts(graphics, 82, 100, 234, 0, 0, 0);
            } else {
                sprites[16].drawAllParts(graphics, 117, 100, 234, 0, 0, 0);
            }

            if (isKeyPressed(65568) && buttonReady == true) {
                if (buttonAnimating == false) {
                    buttonAnimating = true;
                    animFrame = 0;
                }
                buttonIndex = 0;
            }

            if (isKeyHeld(1) && Actor.actionEnabled == true && buttonReady == true) {
                if (buttonAnimating == false) {
                    buttonAnimating = true;
                    animFrame = 0;
                }
                buttonIndex = 1;
            }

            if (isKeyHeld(512) && Actor.specialEnabled == true && buttonReady == true && player.mode != 1) {
                if (buttonAnimating == false) {
                    buttonAnimating = true;
                    animFrame = 0;
                }
                buttonIndex = 2;
            } else {
                if (Actor.shotType == 1 && buttonReady == true && Actor.specialEnabled == true) {
                    sprites[16].drawAllParts(graphics, 120, 158, 234, 0, 0, 0);
                } else if (Actor.shotType == 0 && buttonReady == true && Actor.specialEnabled == true) {
                    sprites[16].drawAllParts(graphics, 100, 158, 234, 0, 0, 0);
                } else if (Actor.shotType == 1 && buttonReady == true) {
                    sprites[16].drawAllParts(graphics, 120, 158, 234, 0, 0, 0);
                } else if (Actor.shotType == 0 && buttonReady == true) {
                    sprites[16].drawAllParts(graphics, 119, 158, 234, 0, 0, 0);
                }
            }
            int Anim = 0;

            // Buttons 0 and 1 play three frames and stop on frame 2; button 2 plays seven frames
            // and keeps buttonReady false until frame 6.
            if (buttonAnimating == true) {
                switch (buttonIndex) {
                case 0:
                    Anim = animFrame % 3;
                    sprites[16].drawAnchor(graphics, 35, Anim, 45, 234, 0, 0, 0);
                    if (Anim == 2) {
                        buttonAnimating = false;
                    }
                    break;
                case 1:
                    Anim = animFrame % 3;
                    sprites[16].drawAnchor(graphics, 36, Anim, 100, 234, 0, 0, 0);
                    if (Anim == 2) {
                        buttonAnimating = false;
                    }
                    break;
                case 2:
                    if (Actor.shotType == 1) {
                        Anim = animFrame % 7;
                        sprites[16].drawAnchor(graphics, 37, Anim, 158, 234, 0, 0, 0);
                    } else if (Actor.shotType == 0) {
                        Anim = animFrame % 7;
                        sprites[16].drawAnchor(graphics, 38, Anim, 158, 234, 0, 0, 0);
                    }
                    if (Anim == 6) {
                        buttonAnimating = false;
                        buttonReady = true;
                    } else {
                        buttonReady = false;
                    }
                    break;
                }
            }

        }

        if (inCutscene && cutsceneStep == 14) {
            setViewClip(0, 0, 240, 260);
            tickDialog();
        }

        drawWipe();
        if (cutsceneStep == 5 && inCutscene) {
            drawSlideIn();
        }
        if (inCutscene) {
            if (cutsceneStep == 17) {
                drawFadeOut();
            }
            else if (cutsceneStep == 18) {
                drawFadeIn();
            }
        }
        if (isKeyHeldCheck()) {
            showDialog(
                cutsceneStep != 17 && promptVisible ? getString(0, 20) : "",
                cutsceneStep == 5 ? getString(0, 17) : "",
            true);
        }

        if (player != null && player.mode == 1 && gameState != 15 && !inCutscene && gameState == 8) {
            player.drawStatus();
        }
        // Because && binds tighter than ||, bannerMode 2 alone is enough to draw the banner,
        // whatever the event, level name, cutscene or state; the record is saved and announced
        // only outside bannerMode 2.
        if (!isKeyHeldCheck() && levelName == null && (animOffset <= 0 && !inCutscene && gameState == 8) || Actor.bannerMode == 2) {
            if (Actor.bannerMode != 2 && recordPending) {
                saveRecord();
                announceRecord();
            }
            drawBanner();
        }
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0 && !isKeyHeldCheck()) {
            drawBossGauge(Actor.boss.hp, Actor.bossMaxHp);
        }

    }

}
