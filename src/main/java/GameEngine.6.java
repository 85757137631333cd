import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine extends Canvas implements Runnable {

    static Sprite textRenderer;

    private static Sprite bodySprite;
    private static Sprite layer2Sprite;
    private static Sprite layer1Sprite;
    private static Sprite armSprite;

    public static Sprite[] sprites;

    private static Image menuImage;
    public static Graphics graphics;
    public static boolean ready;

    static int frameCounter;
    static int frameCount;
    static int clampedTick;

    public static int[] palette;
    public static Image backBuffer;

    long startTime;

    static boolean debugFlag = false;
    public static int menuIndex = 0;

    public static int pendingKey = -256;

    static boolean altMode = false;

    public static final int[] colorTable2 = {
            -16711936, -16733696, -16261377, -16759862
    };

    public static int[] levelCoords = {
            73, 100, 120, 53, 167, 100, 120, 147, 73,
            100, 74, 100, 120, 54, 166, 100, 120, 146, 74, 100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100
    };

    public static int[] altStepTable = {
            64, 100, 120, 44, 176, 100, 120, 156
    };

    public static boolean specialMode = false;
    public static int cameraOffsetY = -41;

    public static int animTime = 60;
    public static int scrollX = 0;
    public static int countdown = 60;
    public static int blinkCount = 0;
    public static int bestScore = 0;

    private static int fadeState;
    private static int fadeKind;

    private static boolean animating;

    public static int gameState;

    public static final int[] screenSizes = {
            636, 420, 660, 480
    };

    public static int animFrame;
    public static long elapsedTime;
    public static int frameDelta;

    public static boolean initialized;
    static int currentIndex = -1;
    static int anchorX;
    public static int cameraTarget;

    static final int[] bonusTable;

    public static int blinkCounter;
    public static boolean atTop;
    public static boolean atBottom;
    public static boolean atLeft;
    public static boolean atRight;
    public static boolean atEdge;
    public static int activeId;
    public static int cursorY;

    public static int checkpoint;

    private static boolean submenuOpen;

    private static Sprite backdrop;

    public static boolean backPressed;
    public static boolean submenuConfirmed;

    public static boolean exitRequested;

    public static boolean altKeyRequested;

    public static int cameraX;

    public static int levelIndex;
    public static int maxLevel;
    public static boolean levelCompleted;

    public static final int[] colorTable;

    private static int endReason;
    public static boolean loadFinished;
    public static int animStart;
    public static int animOffset;
    public static int animState;

    public static boolean overlayActive;
    public static boolean transitionActive;
    public static String levelName;
    public static int transitionKind;
    public static Actor transitionActor;
    public static int[] actorLayers;
    public static int actorCount;
    public static Actor[] actors;

    public static final int[] barColorsLow;
    public static final int[] barColorsMid;
    public static final int[] barColorsHigh;
    public static final int[] barColorsFull;
    private static int[] stepFactors;
    private static int[] sparkColors;
    private static Image backgroundImage;
    static byte[] levelSpriteIds;
    static byte[] levelFrameIds;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static boolean bufferDirty;
    private static int cachedX0;
    private static int cachedY0;
    private static int cachedX1;
    private static int cachedY1;
    public static Actor player;
    public static Actor partner;
    private static boolean resumeLevel;
    public static boolean freshStart;
    private static boolean resumeCheckpoint;
    public static int layer1Columns;
    private static byte[] layer2Tiles;
    private static byte[] layer2Flags;
    private static byte[] layer1Tiles;
    private static byte[] layer1Flags;
    private static byte[] layer1OverTiles;
    private static byte[] layer1OverFlags;
    public static int mapColumns;
    public static int layer2Columns;
    public static int mapRows;
    public static int selectedItem;

    private static byte[][] menuItems;

    public static boolean actionRequested;
    public static boolean selectPressed;
    public static boolean keysEnabled;

    public static boolean textShowing;
    public static boolean keepCounter;
    public static boolean controlsEnabled;
    static byte[] saveData;
    public static int statusByte;
    private static boolean unlockAll;

    public static int pendingMode;
    public static boolean musicEnabled;

    static final void drawFramedPanel(int x, int y, int width, int height) {
        // The body is drawn one row shorter than the frame. Frame 23 corners are mirrored on the
        // right, and frame 24 pieces sit 39 pixels inside each corner.
        drawPanelBackground(x, y, width, height - 1);
        sprites[33].drawFrame(graphics, 23, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, x + width, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 39 + x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, x + width - 39, y, 1, 0, 0);
    }

    public static final void drawBar(int value, int max) {
        // Nothing is drawn while the wipe bars still cover the screen.
        if (animOffset > 0) {
            return;
        }
        // 11141120 is 170 in 16.16 fixed point: the full bar width
        int step = (11141120 / max);
        // Worked example: with max 3, step is 3713706, and 3 * 3713706 >> 16 gives 169. The result
        // is truncated, so a full value can land one short of 170.
        int width = (value * step) >> 16;
        // A full value is forced to exactly 170 so the bar always closes.
        if (value == max) {
            width = 170;
        }
        // The colour set is chosen by thirds of the 170-wide bar: 113 and up, 56 to 112, or below
        // 56.
        int[] arr = barColorsFull;
        if (width >= 113) {
            arr = barColorsMid;
        } else if (width >= 56) {
            arr = barColorsHigh;
        }
        drawPanel(35, 225, 170, width, barColorsLow, arr);
    }

    static final void drawProgressBar(int value, int max) {
        // max must be positive. Worked example: value 30 of max 79 gives a 45-pixel fill and
        // "37%".
        drawPanel(60, 230, 120, (value * 120) / max, barColorsLow, colorTable);
        if (textRenderer != null) {
            textRenderer.drawText(graphics, "" + (value * 100 / max) + "%", 120, 245, 17);
        }
    }

    private static void drawLevelEnd(boolean blink, int max) {
        setClipRect(0, 0, 240, 260);
        drawFramedPanel(0, 0, 240, 260);

        Actor.spawn(120, 130, 120, 130, 60, 50, animFrame * 5, true);
        textRenderer.frameIndex = 5;
        String result;
        // Level 16 shows no result line. Other levels use string 71 plus endReason, except reasons
        // 0 and 6, which have their own strings.
        if (levelIndex != 16) {
            result = getString(0, 71 + endReason);
            if (endReason == 0) {
                result = getString(0, 114);
            }
            if (endReason == 6) {
                result = getString(0, 110);
            }
            textRenderer.drawTextBox(graphics, result, 120, 20, 17, 200, 0, -1);
        }

        // Until animFrame passes max, the progress bar is shown and loadFinished is cleared every
        // frame, so no key can end this screen early.
        if (animFrame <= max) {
            drawProgressBar(animFrame, max);
            loadFinished = false;
            return;
        } else {
            // The prompt blinks with a 10-frame period: 5 frames shown, 5 hidden.
            if (animFrame % 10 < 5 && blink) {
                textRenderer.drawText(graphics, getString(0, 106), 120, 230, 17);
            }
        }
    }

    private static void updateLevelEnd() {
        drawLevelEnd(true, 79);
        // processLoadStep is not called again once it has reported completion.
        if (!loadFinished && processLoadStep(animFrame)) {
            loadFinished = true;
        }
        if (loadFinished && anyKeyHeld()) {
            resetScroll();
            // A value of 130 closes both wipe bars: 130 rows from the top plus 130 from the bottom
            // cover the 260-row view. animStart 0 then opens them again.
            animOffset = 130;
            animStart = 0;
            setState(8);
            animState = 2;
        }
        System.gc();
    }

    private static void handleSelection(int index) {
        if (submenuOpen) {
            // Held-key masks are checked before the back and confirm flags. A held key takes
            // priority, but only while keysEnabled.
            if (isKeyHeld(131072)) {
                if (keysEnabled) {
                    exitRequested = true;
                    animFrame = -1;
                    return;
                }
            } else {
                if (backPressed) {
                    backPressed = false;
                    submenuOpen = false;
                    cameraX = 0;
                    clearKeys();
                    return;
                }
                if (isKeyHeld(262144)) {
                    if (keysEnabled) {
                        altKeyRequested = true;
                        animFrame = -1;
                        return;
                    }
                } else if (submenuConfirmed) {
                    submenuConfirmed = false;
                    // Item 13 restarts the game and keeps the current track playing. Every other
                    // confirmed item stops it first.
                    if (menuItems[index][selectedItem] != 13) {
                        startTrack(-1);
                    }
                    submenuOpen = false;
                    if (menuItems[index][selectedItem] == 9) {
                        gameState = 11;
                    } else if (menuItems[index][selectedItem] == 13) {
                        initGame();
                    } else if (menuItems[index][selectedItem] == 0) {
                        unloadLevel();
                        menuImage = null;
                        backdrop = null;
                        setState(2);
                    } else if (menuItems[index][selectedItem] == 1) {
                        resetNewGame();
                    }
                    clearKeys();
                    return;
                }
            }
        } else {
            if (isKeyHeld(131072)) {
                if (keysEnabled) {
                    exitRequested = true;
                    animFrame = -1;
                    return;
                }
            } else {
                if (backPressed) {
                    backPressed = false;
                    if (index == 1) {
                        setState(8);
                    }
                    clearKeys();
                    return;
                }
                if (isKeyHeld(327712)) {
                    if (keysEnabled) {
                        actionRequested = true;
                        animFrame = -1;
                        return;
                    }
                } else if (selectPressed) {
                    selectPressed = false;
                    switch (menuItems[index][selectedItem]) {
                        case 0:
                            submenuOpen = true;
                            break;
                        case 1:
                            // saveData layout used here: byte 10 status, byte 14 level, byte 15
                            // highest level, short 16 gates the submenu and config, short 24 is 1
                            // when the level was completed.
                            if (readShort(saveData, 16) > 0) {
                                submenuOpen = true;
                                cameraX = 7;
                                break;
                            } else {
                                setState(20);
                                break;
                            }
                        case 2:
                            menuImage = null;
                            levelIndex = readByte(saveData, 14);
                            maxLevel = readByte(saveData, 15);
                            levelCompleted = readShort(saveData, 24) == 1;
                            resumeLevel = true;
                            resumeCheckpoint = true;
                            // A completed level below 10 resumes at the next level. Both resume
                            // flags are cleared so that level starts from its beginning.
                            if (levelCompleted && levelIndex < 10) {
                                levelIndex++;
                                resumeLevel = false;
                                resumeCheckpoint = false;
                            }
                            if (readShort(saveData, 16) > 0) {
                                readConfig();
                            } else {
                                resetTimers();
                            }
                            setState(9);
                            break;
                        case 3:
                            levelIndex = readByte(saveData, 14);
                            for (int i = 0; i < 3; i++) {
                                Actor.keyFlags[i] = 0;
                            }
                            if (readShort(saveData, 16) > 0) {
                                readConfig();
                                freshStart = true;
                            } else {
                                resetTimers();
                                freshStart = true;
                            }
                            pendingMode = 11;
                            updateLevelProgress(levelCompleted);
                            if (unlockAll) {
                                maxLevel = 11;
                            } else {
                                maxLevel = readByte(saveData, 15);
                            }
                            setState(19);
                            break;
                        case 4:
                            if (CheckMarker.isPrimaryAvailable()) {
                                addKeyMask(16);
                                // The status byte is written into saveData before saveGame, so the
                                // saved copy already carries the new key mask.
                                writeByte(saveData, 10, (byte) statusByte);
                                saveGame(true);
                                setState(7);
                                int pos = 0;
                                CheckMarker.startPrimary(getString(0, 25) + "...", pos);
                            }
                            break;
                        case 5:
                            if (CheckMarker.isSecondaryAvailable()) {
                                addKeyMask(32);
                                writeByte(saveData, 10, (byte) statusByte);
                                saveGame(true);
                                setState(7);
                                int pos = 0;
                                CheckMarker.startSecondary(getString(0, 25) + "...", pos);
                            }
                            break;
                        case 6:
                            musicEnabled = !musicEnabled;
                            animFrame = 0;
                            if (!musicEnabled) {
                                stopTrack();
                                break;
                            } else if (musicEnabled) {
                                if (index == 1) {
                                    startTrack(9);
                                    break;
                                } else {
                                    playTrack(0, -1);
                                    break;
                                }
                            }
                            break;
                        case 7:
                            selectedItem = 0;
                            startTrack(-1);
                            setState(5);
                            break;
                        case 8:
                            setState(6);
                            break;
                        case 9:
                            submenuOpen = true;
                            cameraX = 6;
                            break;
                        case 12:
                            setState(8);
                            break;
                        case 13:
                            submenuOpen = true;
                            break;
                    }
                    // Items 6 and 12 skip the track stop. Otherwise the music just toggled on, or
                    // the music of the screen being returned to, would be cut off.
                    if (menuItems[index][selectedItem] != 12 && menuItems[index][selectedItem] != 6) {
                        startTrack(-1);
                    }
                    clearKeys();
                }
            }
        }
    }

    private static void initSprites() throws Exception {
        sprites = new Sprite[52];
        setState(1);
    }

    private static void drawWipe() {
        // The wipe moves 20 rows per frame toward animStart and snaps once within 20. Worked
        // example: from 130 it goes 110, 90, ... 10, then 0, which takes 7 frames.
        if ((animState < 0 || transitionActive) && animStart != animOffset) {
            int delta;
            if ((delta = animStart - animOffset) > -20 && delta < 20) {
                animOffset = animStart;
            } else {
                animOffset += delta > 0 ? 20 : -20;
            }
        }

        if (animOffset > 0) {
            // animState counts down from 2 while the bars are drawn. The bars only start moving
            // once it goes negative, unless a transition is active, so a closed wipe holds for a
            // few frames.
            animState--;
            applyClip(0, 0, 240, 260);
            setColor(-587202560);
            fillRect(0, 0, 240, animOffset);
            fillRect(0, 260 - animOffset, 240, animOffset);
        } else {
            animState = 2;
        }
    }

    public static final void beginState(int kind) {
        // Controls are disabled even when the call is ignored because a transition is already
        // running.
        controlsEnabled = false;
        if (transitionActive) {
            return;
        }
        transitionActive = true;
        transitionKind = kind;
        if (!keepCounter) {
            currentIndex = 0;
        }
        if (transitionActor != null) {
            transitionActor.flags |= 4096;
        }
        if (kind == 13 || kind == 16) {
            // Each of the 10 ring colours is drawn from its own 36-wide band starting at i * 36,
            // so together they span 0 to 360.
            for (int i = 0; i < 10; i++) {
                Actor.ringColors[i] = randomRange(i * 36, i * 36 + 18);
                Actor.ringAngles[i] = randomRange(5, 15);
            }
            player.flags |= 4096;
            partner.flags |= 4096;
            overlayActive = true;
        }
    }

    public static final void endState() {
        transitionActive = false;
        if (transitionKind != 5) {
            controlsEnabled = true;
        }
        // Kinds 10 and 11 hand over to state 32. scrollX counts kind 10 endings, blinkCount counts
        // kind 11 endings, and fadeKind records which one it was.
        if (transitionKind == 10 || transitionKind == 11) {
            gameState = 32;
            if (transitionKind == 10) {
                scrollX++;
                fadeKind = 0;
            } else {
                blinkCount++;
                fadeKind = 1;
            }
            fadeState = 0;
            animating = false;
            controlsEnabled = false;
        }
        transitionKind = -1;
        if (transitionActor != null) {
            removeActor(transitionActor);
            transitionActor = null;
        }
        if (transitionKind != 5) {
            player.flags &= -4097;
            overlayActive = false;
        }
        levelName = null;
        textShowing = false;
    }

    public static final void setItemVisible(int index, boolean visible) {
        // actorLayers holds 5 ints per item: x, y, width, height, mode. Mode 0 is a filled
        // rectangle, and the other modes draw sprites.
        actorLayers[index * 5 + 4] = visible ? 1 : 0;
    }

    public static final void clearItemFlags() {
        // Covers items 0 to 79, so actorLayers must hold at least 400 entries.
        for (int i = 0; i < 80; i++) {
            actorLayers[i * 5 + 4] = 0;
        }
    }

    public static final void drawItem(int index, int offsetX, int offsetY) {
        setColor(-33554432);
        int x = actorLayers[index * 5];
        int y = actorLayers[index * 5 + 1];
        int w = actorLayers[index * 5 + 2];
        int h = actorLayers[index * 5 + 3];
        int mode = actorLayers[index * 5 + 4];
        // Items wholly outside the 240 by 260 view are skipped.
        if (x + w < offsetX || y + h < offsetY || x > offsetX + 240
                || y > offsetY + 260) {
            return;
        }
        int dx;
        // Only mode 0 rectangles are trimmed at the left and top edges. Sprites keep their
        // negative offsets and are clipped by drawing.
        if ((dx = x - offsetX) < 0 && mode == 0) {
            dx = 0;
            w = w + x - offsetX;
        }
        int dy;
        if ((dy = y - offsetY) < 0 && mode == 0) {
            dy = 0;
            h = h + y - offsetY;
        }
        if (mode == 0) {
            fillRect(dx, dy, w, h);
        } else if (mode == 1) {
            sprites[29].drawFrame(graphics, 0, dx + 70, dy + 70, 0, 0, 0);
        } else if (mode == 2) {
            sprites[36].drawFrame(graphics, 0, dx, dy, 0, 0, 0);
        } else {
            sprites[36].drawFrame(graphics, 0, dx + 40, dy, 1, 0, 0);
        }
    }

    public static final void updateObjects() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].isVisible()) {
                actors[i].updateActor();
                // A parent is updated only while it is visible and its 0x80 flag is clear. A
                // parent with several children is updated once per child.
                if (actors[i].parent != null
                        && actors[i].parent.isVisible()
                        && (actors[i].parent.flags & 0x80) == 0) {
                    actors[i].parent.updateActor();
                }
            }
        }
    }

    public static final void addObject(Actor obj) {
        // Flag 32768 marks list membership and is cleared by removeObject.
        obj.flags |= 32768;
        int i;
        // keep the list sorted by deathFrame
        for (i = 0; i < actorCount && actors[i] != null && actors[i].deathFrame < obj.deathFrame; i++) {
        }
        for (int j = actorCount; j > i; j--) {
            actors[j] = actors[j - 1];
        }
        actors[i] = obj;
        actorCount++;
    }

    public static final void removeObject(Actor obj) {
        obj.flags &= -32769;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == obj) {
                actors[i] = null;
                actorCount--;
                return;
            }
        }
    }

    public static final void clearObjects() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = 0;
    }

    public static final void drawFade(int side, int kind, int x, int y) {
        int alpha;
        int size;
        currentIndex++;
        // currentIndex advances once per call. Kind 9 grows the circle, other kinds shrink it over
        // 25 steps, and endState runs at step 25.
        int step = kind == 9 ? currentIndex : 25 - currentIndex;
        if (kind == 9 && side == 1 || kind == 12 && side == 1) {
            x += Actor.shakeX;
            y += Actor.shakeY;
        }

        boolean isPlayer = kind == 9 && side == 0 || kind == 12 && side == 1;

        // The first call after beginState draws nothing.
        if (currentIndex == 1) {
            return;
        }
        if (currentIndex < 25) {
            // Worked example: step 12 gives a 336-pixel circle with alpha 106. The low bits pick
            // blue for the player side and red for the other.
            size = step * 700 / 25;
            alpha = step * 221 / 25;
            setColor(alpha << 24 | (isPlayer ? 255 : 16711680));
            fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
        } else {
            endState();
        }
    }

    public static final void drawStripes(int startX, int startY, int endX, int endY, int angle, int mode, int threshold) {
        int cos = 6 * cos(angle);
        int sin = 6 * sin(angle);
        // positions are stepped in 8-bit fixed point
        int nx = startX << 8;
        int ny = startY << 8;
        boolean drawLast = false;
        // Each pass advances by 6 times the cos and sin values. The loop ends only if y keeps
        // increasing.
        while (ny < endY << 8) {
            int mx = nx + cos;
            int my = ny + sin;
            int x1 = nx >> 8;
            int y1 = ny >> 8;
            int x2 = x1;
            int y2 = y1 + 4;
            boolean faceLeft = false;
            if (mode == 0 && ny >= threshold && !drawLast) {
                faceLeft = true;
            }
            if (faceLeft) {
                int flip;
                // The sprite shows frame 0 for 10 of every 14 frames, then frames 1 to 4.
                if ((flip = animFrame % 14) <= 9) {
                    sprites[24].drawAnimFrame(graphics, 14, 0, x1, y1 + 3, 0, 0, 0);
                } else {
                    sprites[24].drawAnimFrame(graphics, 14, flip - 9, x1, y1 + 3, 0, 0, 0);
                }
                drawLast = true;
                // In mode 0 the sprite is drawn once, at the first step past threshold. Stripes
                // are drawn before and after it.
                my++;
            } else {
                setColor(16777215);
                drawLine(x1, y1, x2, y2);
                setColor(13027014);
                drawLine(x1 - 2, y1 + 2, x2 - 2, y2 + 2);
                drawLine(x1 + 1, y1 + 2, x2 + 1, y2 + 2);
                setColor(7631988);
                drawLine(x1 - 1, y1, x2 - 1, y2);
                setColor(6579300);
                drawLine(x1 - 3, y1 + 2, x2 - 3, y2 + 2);
                drawLine(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
            }
            nx = mx;
            ny = my;
        }
    }

    public static final void drawWaves(int startY, int i2, int centerX) {
        int endY = startY + i2;
        // Bands entirely off the 260-row view, or centres outside 1 to 240, are skipped. The rest
        // are clamped to the view.
        if (startY > 260 || endY < 0 || centerX <= 0 || centerX > 240) {
            return;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endY > 260) {
            endY = 260;
        }

        for (int line = 0; line < 3; line++) {
            setColor(sparkColors[randomRange(0, 3)]);
            int type = randomRange(0, 2);
            int maxSpread = randomRange(5, 7);
            int stepY = randomRange(2, 4);

            int y0 = startY;
            int x0 = centerX - randomRange(0, 3);

            int y1 = y0;
            int nextY = startY;

            // zigzag down the column, alternating sides of centerX
            if (type == 0) {
                // Drawing stops once both zigzag endpoints are within 5 rows of endY.
                while (y1 < endY - 5 || nextY < endY - 5) {
                    // stepFactors are per-mille multipliers of maxSpread, so each segment's height
                    // varies randomly.
                    nextY = y1 + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    int x1 = centerX - stepY + randomRange(-1, 2);
                    drawLine(x0, y1, x1, nextY);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x1, nextY, x1, nextY + 1);
                        nextY++;
                    }
                    y1 = nextY + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    x0 = centerX + stepY + randomRange(-1, 2);
                    drawLine(x1, nextY, x0, y1);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x0, y1, x0, y1 + 1);
                        y1++;
                    }
                }
            } else {
                while (y1 < endY - 5 || nextY < endY - 5) {
                    nextY = y1 + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    int x1 = centerX + stepY + randomRange(-1, 2);
                    drawLine(x0, y1, x1, nextY);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x1, nextY, x1, nextY + 1);
                        nextY++;
                    }
                    y1 = nextY + maxSpread * stepFactors[randomRange(0, 10)] / 1000;
                    x0 = centerX - stepY + randomRange(-1, 2);
                    drawLine(x1, nextY, x0, y1);
                    if (randomRange(0, 4) == 0) {
                        drawLine(x0, y1, x0, y1 + 1);
                        y1++;
                    }
                }
            }
        }
    }

    private static void loadSprite(int slot, int index) throws Exception {
        // Slots are meant to run in order 0 to 8, one per call. Resource "/21" stays open from
        // slot 0 until slot 4 closes it. levelSpriteIds and levelFrameIds hold 4 entries per
        // level: body, layer 2, layer 1, arm.
        if (slot == 0) {
            openResource("/21");
            if (!isSpecialId(index)) {
                bodySprite = loadFrame(levelSpriteIds[index * 4]);
            }
        } else if (slot == 1) {
            if (!isSpecialId(index)) {
                layer2Sprite = loadFrame(levelSpriteIds[index * 4 + 1]);
            }
        } else if (slot == 2) {
            layer1Sprite = loadFrame(levelSpriteIds[index * 4 + 2]);
        } else if (slot == 3) {
            armSprite = loadFrame(levelSpriteIds[index * 4 + 3]);
        } else if (slot == 4) {
            bufferDirty = true;
            closeResource();
        } else if (slot == 5) {
            if (!isSpecialId(index)) {
                byte b1 = levelFrameIds[index * 4];
                // In state 20, level 12 always uses frame 1.
                if (gameState == 20 && index == 12) {
                    b1 = 1;
                }
                bodySprite.frameIndex = b1;
                bodySprite.prepareFrame(b1, 0, -1, -1);
                bodySprite.releaseBuffers();
                // Only the prepared background image is kept. The body sprite is dropped right
                // after to free memory.
                backgroundImage = bodySprite.images[b1][0];
                bodySprite = null;
            }
        } else if (slot == 6) {
            if (!isSpecialId(index)) {
                byte b1 = levelFrameIds[index * 4 + 1];
                if (gameState == 20 && index == 12) {
                    b1 = 1;
                }
                layer2Sprite.frameIndex = b1;
                layer2Sprite.prepareFrame(b1, 0, -1, -1);
                layer2Sprite.releaseBuffers();
            }
        } else if (slot == 7) {
            byte b1 = levelFrameIds[index * 4 + 2];
            if (gameState == 20 && index == 12) {
                b1 = 1;
            }
            layer1Sprite.frameIndex = b1;
            layer1Sprite.prepareFrame(b1, 0, -1, -1);
            layer1Sprite.releaseBuffers();
        } else if (slot == 8) {
            byte b1 = levelFrameIds[index * 4 + 3];
            if (gameState == 20 && index == 12) {
                b1 = 1;
            }
            armSprite.frameIndex = b1;
            armSprite.prepareFrame(b1, 0, -1, -1);
            armSprite.releaseBuffers();
        }
        System.gc();
    }

    private static void releaseImage() {
        backgroundImage = null;
        System.gc();
    }

    private static void createBuffer() {
        if (bufferImage == null) {
            // 260 by 280 is 13 by 14 tiles of 20 pixels, one tile wider and taller than the 240 by
            // 260 view. Tiles are placed modulo 13 and 14, so the buffer wraps instead of being
            // shifted.
            bufferImage = Image.createImage(260, 280);
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        bufferDirty = true;
    }

    private static void scrollTo(int x, int y, boolean force) {
        // Shifting negative y by one tile makes the division round down. Worked example: y = -5
        // gives tile row -1, not 0. y is restored afterwards.
        if (y < 0) {
            y -= 20;
        }
        int left;
        int right = left = x / 20;
        int rightEnd;
        int bottomEnd = rightEnd = (x + 240 - 1) / 20;
        int top = y / 20;
        int bottom = (y + 260 - 1) / 20;
        if (y < 0) {
            y += 20;
        }
        if (left < 0) {
            left = 0;
            right = 0;
        } else {
            if (left > mapColumns - 1 && !force) {
                left = mapColumns - 1;
            }
        }
        if (top < 0) {
            top = 0;
        } else {
            if (top > mapRows - 1) {
                top = mapRows - 1;
            }
        }
        // redraw only the tile columns and rows that scrolled into view
        if (!bufferDirty) {
            // Only columns or rows newly in view are redrawn. If the new range does not overlap
            // the cached one, the whole buffer is redrawn.
            if (left != cachedX0 || rightEnd != cachedX1) {
                if (rightEnd >= cachedX0 && left <= cachedX1) {
                    if (left < cachedX0) {
                        // right and bottomEnd are narrowed so the row pass below does not redraw
                        // columns just drawn.
                        right = cachedX0;
                        redrawTiles(left, top, cachedX0 - 1, bottom);
                    } else if (rightEnd > cachedX1) {
                        bottomEnd = cachedX1;
                        redrawTiles(cachedX1 + 1, top, rightEnd, bottom);
                    }
                } else {
                    bufferDirty = true;
                }
            }
        }
        if (!bufferDirty && (top != cachedY0 || bottom != cachedY1)) {
            if (bottom >= cachedY0 && top <= cachedY1) {
                if (top < cachedY0) {
                    redrawTiles(right, top, bottomEnd, cachedY0 - 1);
                } else if (bottom > cachedY1) {
                    redrawTiles(right, cachedY1 + 1, bottomEnd, bottom);
                }
            } else {
                bufferDirty = true;
            }
        }
        if (bufferDirty) {
            bufferDirty = false;
            redrawTiles(left, top, rightEnd, bottom);
        }
        // The cached range must match what the buffer holds, or later scrolls will skip tiles.
        cachedX0 = left;
        cachedY0 = top;
        cachedX1 = rightEnd;
        cachedY1 = bottom;
        drawBuffer(x, y);
    }

    private static void redrawTiles(int x0, int y0, int x1, int y1) {
        for (int ty = y0; ty <= y1; ty++) {
            int row = ty % 14;
            int rowIndex = ty;
            for (int tx = x0; tx <= x1; tx++) {
                int col = tx % 13;
                // The tile index wraps on mapColumns, so the map repeats horizontally.
                drawIcon(bufferGraphics, col * 20, row * 20, tx % mapColumns + rowIndex * mapColumns);
            }
        }
    }

    private static void drawMap(int x, int y, int layer) {
        if (y < 0) {
            y -= 20;
        }
        int left = x / 20;
        int top = y / 20;
        int right = (x + 240 - 1) / 20;
        int bottom = (y + 260 - 1) / 20;
        applyClip(0, 0, 240, 260);
        if (y < 0) {
            y += 20;
        }
        int startX = left * 20 - x;
        for (int tx = left; tx <= right; tx++) {
            int startY = top * 20 - y + 0;
            int col = tx;
            // Layers narrower than the map repeat horizontally. Layer 0 draws nothing.
            if (layer == 2 && tx >= layer2Columns) {
                col = tx % layer2Columns;
            } else if (layer == 1 && tx >= layer1Columns) {
                col = tx % layer1Columns;
            }
            for (int ty = top; ty <= bottom; ty++) {
                if (layer != 0) {
                    if (layer == 1) {
                        drawPart(graphics, layer1Tiles, layer1Flags, layer1Sprite, startX, startY, col + ty * layer1Columns);
                        // The overlay tiles share layer 1's index and are drawn after it, with
                        // armSprite on top.
                        drawPart(graphics, layer1OverTiles, layer1OverFlags, armSprite, startX, startY, col + ty * layer1Columns);
                    } else {
                        drawPart(graphics, layer2Tiles, layer2Flags, layer2Sprite, startX, startY, col + ty * layer2Columns);
                    }
                }
                startY += 20;
            }
            startX += 20;
        }
    }
}
