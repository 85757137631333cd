import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine state lives in static fields shared by every instance; screen math throughout assumes a
 * 240 by 260 view.
 */
final class GameEngine extends Canvas implements Runnable {

    static Sprite textRenderer;

    public static Sprite[] sprites;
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
    public static int columnIndex = 0;

    /**
     * Thin wrappers over the shared graphics field, which must be set before any drawing.
     */
    public static final void drawImage(final Image image, int x, int y, final int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void fillArc(final int x, final int y, final int w, final int h, final int startAngle, final int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public static final void drawArc(final int x, final int y, final int w, final int h, final int startAngle, final int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public static int[] levelCoordsA = new int[]{
        73, 100, 120, 53, 167, 100, 120, 147, 73, 100,
        74, 100, 120, 54, 166, 100, 120, 146, 74, 100,
        75, 100, 120, 55, 165, 100, 120, 145, 75, 100
    };
    public static int animTime = 60;
    public static int gameState;
    public static int animFrame;
    public static long lastTickTime;
    public static int frameDelta;


    static int currentIndex = -1;
    static int heroX;
    static int anchorY;

    public static int wipeX;
    public static int wipeY;
    public static int wipeRadius;
    static final int[] cellWidths;
    static final int[] cellHeights;
    public static int bonusA;
    public static int bonusB;
    static final int[] bonusTable;

    public static int cameraX2;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static int scrollStep;
    public static int cameraLockMode;
    public static int actorId;
    public static int previousActorId;

    public static boolean isPlayerDead;
    public static int[] actorData;

    public static boolean scrollForced;
    public static boolean atEdge;
    public static boolean atLeft;
    public static boolean atRight;
    public static boolean atTop;
    public static boolean atBottom;
    public static boolean edgeLocked;
    public static boolean snapToEdge;

    public static int actorState;
    public static boolean fadeDone;
    public static int activeId;
    public static boolean flagE;

    public static int checkpoint;
    public static int dropY;
    public static int cameraEase;

    public static final int[] costTable;

    public static Actor focusActor;

    static int countA;
    static int countB;

    static final int[] modeFlags;
    public static int levelIndex;
    public static int animStart;
    public static int animOffset;
    public static boolean flagBy;

    public static String levelName;
    public static String levelFile;
    public static int bannerY;
    public static int dialogOriginX;
    public static int connectionState;
    public static int bannerHeight;
    public static int portraitIndex;
    public static int portraitSide;
    public static int textScroll;
    public static int textRemaining;
    public static int sceneState;
    public static Actor player;

    public static int levelHeight;
    private static String[][] menuText;
    public static boolean effectActive;
    public static int effectIndex;
    public static int effectTimer;

    public static final void drawTransition(final int style, final int cx, final int cy, final int arcWidth) {
        // wipeRadius below 0 means no transition is running; the end branch sets it to -1, so each
        // style's action fires once.
        if (GameEngine.wipeRadius < 0) {
            return;
        }
        if (GameEngine.wipeRadius <= 240) {
            GameEngine.wipeRadius += arcWidth;
            final int radius = 240 - GameEngine.wipeRadius;
            // Shift binds looser than subtraction, so (60928 - 54 * wipeRadius) is shifted and
            // only its top byte survives, with the low 24 bits zero. Worked: wipeRadius 0 gives
            // 238 (0xEE) in the top byte, 240 gives 187 (0xBB).
            final int color = 60928 - 54 * GameEngine.wipeRadius << 16 & 0xFF000000;
            setColor(color);
            final int left = cx - radius;
            final int top = cy - radius;
            final int width = 0 + 2 * radius;
            final int height = 0 + 2 * radius;
            // Styles 3 and 4 draw only the rays, not the filled disc.
            if (style >= 0 && style <= 2) {
                GameEngine.graphics.fillArc(left, top, width, height, 0, 360);
            }
            final int rayBase = radius >> 2;
            if (style == 4 || style == 1) {
                setColor(5882111);
            } else {
                setColor(16768066);
            }
            setClipRect(0, 0, 240, 260);
            // 20 rays, each 2 degrees wide and spaced 18 apart from 9: ray 0 starts at 9, ray 19
            // at 351. rayBase is a quarter of the radius.
            for (int i = 0; i < 20; ++i) {
                final int ray = rayBase + randomRange(0, rayBase >> 1);
                GameEngine.graphics.fillArc(cx - ray, cy - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
            }
            setClipRect(0, 0, 240, 260);
            return;
        }
        if (style == 0) {
            if (GameEngine.player.action == 38) {
                GameEngine.player.spawn(39, 17, 9, GameEngine.player.facingLeft ? -30 : 30, -20, 302, false);
            }
            endState();
        } else if (style == 1) {
            if (GameEngine.player.action == 44) {
                if (Actor.defenders == null) {
                    Actor.defenders = new Actor[4];
                }
                // The previous slot-0 actor moves to slot 3 before slot 0 is replaced; if its
                // action is 18, 19 or 20 it is switched to animation 21.
                if (Actor.defenders[0] != null) {
                    Actor.defenders[3] = Actor.defenders[0];
                    Actor.defenders[0] = null;
                    if (Actor.defenders[3].action == 18 || Actor.defenders[3].action == 19 || Actor.defenders[3].action == 20) {
                        Actor.defenders[3].changeAnim(21);
                    }
                }
                Actor.defenders[0] = GameEngine.player.spawn(39, 17, 17, GameEngine.player.facingLeft ? -10 : 10, -48, 302, false);
                // Horizontal speed follows the spawned actor's facing: -2560 or 2560.
                Actor.defenders[0].velX = Actor.defenders[0].facingLeft ? -2560 : 2560;
                Actor.defenders[0].updateBoost();
            }
            endState();
        } else if (style == 2) {
            GameEngine.player.spawn(39, 17, 67, GameEngine.player.facingLeft ? -30 : 30, -30, 302, false);
            endState();
        } else if (style == 3) {
            // Nothing spawns unless spendEnergy succeeds; the cost is looked up by the active
            // side's actorCount.
            if (Actor.spendEnergy(Actor.effectTable[Actor.actorCount[Actor.activeSide]])) {
                Actor.direction2 = 0;
                Actor.graceFrames = 2;
                GameEngine.player.forceAnim(24);
                Actor.dropTimer = Actor.scratch[Actor.actorCount[0]];
                // The pool size comes from scratch at actorCount[0]; each member gets its own
                // index as direction.
                Actor.pool = new Actor[Actor.dropTimer];
                for (int j = 0; j < Actor.dropTimer; ++j) {
                    Actor.pool[j] = GameEngine.player.spawn(39, 17, 35, 0, -22, 302, false);
                    Actor.pool[j].flags |= 0x1000;
                    Actor.pool[j].direction = j;
                    Actor.pool[j].timer = 600;
                    Actor.pool[j].angle = 0;
                    Actor.pool[j].ammo = Actor.actorCount[Actor.activeSide];
                    Actor.pool[j].speed = 0;
                    Actor.pool[j].updateBoost();
                }
            }
            // In scene state 14 the state is not ended here.
            if (GameEngine.sceneState != 14) {
                endState();
            }
        } else if (style == 4) {
            Actor.direction2 = 1;
            Actor.graceFrames = 2;
            if (Actor.spendEnergy(Actor.effectTable[Actor.actorCount[Actor.activeSide]])) {
                GameEngine.player.forceAnim(32);
                if (Actor.defenders == null) {
                    Actor.defenders = new Actor[4];
                }
                if (Actor.defenders[0] != null) {
                    Actor.defenders[3] = Actor.defenders[0];
                    if (Actor.defenders[3].action == 18 || Actor.defenders[3].action == 19 || Actor.defenders[3].action == 20) {
                        Actor.defenders[3].changeAnim(21);
                    }
                }
                // A count of 1 spawns three actors in slots 0 to 2, the last two with mirrored x
                // offset; otherwise one, kind 17 when the count is 2 and 16 otherwise.
                if (Actor.actorCount[Actor.activeSide] == 1) {
                    final int x = GameEngine.player.facingLeft ? -10 : 10;
                    Actor.defenders[0] = GameEngine.player.spawn(39, 17, 16, x, -50, 302, false);
                    Actor.defenders[1] = GameEngine.player.spawn(39, 17, 16, -x, -70, 302, false);
                    Actor.defenders[2] = GameEngine.player.spawn(39, 17, 16, -x, -30, 302, false);
                    for (int k = 0; k < 3; ++k) {
                        Actor.defenders[k].flags |= 0x10;
                        Actor.defenders[k].velX = (Actor.defenders[k].facingLeft ? -2560 : 2560);
                        Actor.defenders[k].updateBoost();
                    }
                } else {
                    Actor.defenders[0] = GameEngine.player.spawn(39, 17, (Actor.actorCount[Actor.activeSide] == 2) ? 17 : 16, GameEngine.player.facingLeft ? -10 : 10, -50, 302, false);
                    Actor.defenders[0].flags |= 0x10;
                    Actor.defenders[0].velX = (Actor.defenders[0].facingLeft ? -2560 : 2560);
                    Actor.defenders[0].updateBoost();
                }
            }
            endState();
        }
        GameEngine.wipeRadius = -1;
    }

    public static final void drawPulse(final int style, final int cx, final int cy) {
        // radius falls linearly from 100 at cooldown2 0 to 0 at 450; 225 gives 50.
        final int radius = 100 * (450 - Actor.cooldown2) / 450;
        GameEngine.graphics.setColor((style == 1) ? 5882111 : 16768066);
        for (int i = 0; i < 20; ++i) {
            final int ray = radius + randomRange(0, radius >> 1);
            fillArc(cx - ray, cy - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
        }
    }

    public static final void drawResultPanel(final int startFrame) {
        int elapsed;
        // Grows out of (120, 130) for 8 frames; elapsed 8 gives x 0, y 2, 240 by 32, after which
        // the full 240 by 70 panel is drawn.
        if ((elapsed = currentIndex - startFrame) <= 8) {
            drawPanel(120 - 15 * elapsed, 130 - 16 * elapsed, 15 * elapsed * 2, 4 * elapsed);
        } else {
            drawPanel(0, 0, 240, 70);
            sprites[33].drawAllParts(graphics, 23, 0, 0, 0, 0, 0);
            sprites[33].drawAllParts(graphics, 23, 240, 0, 1, 0, 0);
            sprites[33].drawAllParts(graphics, 24, 39, 0, 0, 0, 0);
            sprites[33].drawAllParts(graphics, 24, 201, 0, 1, 0, 0);
            textRenderer.frameIndex = 5;
            textRenderer.drawWrappedText(graphics, levelName, 25, 10, 20, 180, textScroll, 3);
            sprites[33].drawAnchor(graphics, 6, animFrame % 6 >> 1, 232, 55, 0, 0, 0);
            // Each held frame advances the text by 3; once 3 or fewer remain the dialog closes,
            // except when Actor.frameCount is 2, which tickDialog handles.
            if (isKeyHeld(327712)) {
                if (textRemaining > 3) {
                    textRemaining -= 3;
                    textScroll += 3;
                } else if (Actor.frameCount != 2) {
                    levelName = null;
                    clearKeys();
                }
            }
        }
        if (Actor.frameCount != 2) {
            showMessage("", getString(0, 17));
        }
    }

    static final void tickDialog() {
        if (levelName != null) {
            // startFrame 0 makes currentIndex itself the elapsed count, so the grow-in plays only
            // if currentIndex starts near 0.
            drawResultPanel(0);
            ++currentIndex;
            // frameCount 1 shows message 57 and moves to 2; in 2 the key closes the dialog and
            // switches to state 31, returning so nothing else runs this frame.
            if (Actor.frameCount == 2 && isKeyHeld(131072)) {
                Actor.frameCount = 0;
                levelName = null;
                endState();
                setState(31);
                return;
            }
        } else {
            endState();
            if (Actor.frameCount == 1) {
                Actor.showMessage(0, 57, true);
                Actor.frameCount = 2;
            }
        }
    }

    public static final void drawSlideIn() {
        final int step = bonusA;
        applyClip(0, 0, 240, 260);
        int targetLeft = 0;
        int targetTop = 0;
        if (step <= 4) {
            targetTop = 35;
            targetLeft = 120;
            // Moves from (dialogOriginX, connectionState) toward (120, 35) in fifths while the
            // panel grows 48 by 14 per step; step 4 is 192 by 56, and step 5 would match the full
            // 240 by 70 panel.
            final int x = dialogOriginX + (targetLeft - dialogOriginX) * step / 5;
            final int y = connectionState + (targetTop - connectionState) * step / 5;
            final int halfWidth = 24 * step;
            final int halfHeight = 7 * step;
            drawPanel(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2);
        } else {
            // A portrait is drawn only for indices 0 to 2; -1 means none. With one, left-side text
            // starts at x 55 and wraps at 175 instead of 180.
            final int hasPortrait = (portraitIndex != -1 && portraitIndex <= 2) ? 1 : 0;
            drawPanel(0, 0, 240, 70);
            sprites[33].drawAllParts(graphics, 24, 0, 0, 0, 0, 0);
            sprites[33].drawAllParts(graphics, 23, 240, 3, 1, 0, 0);
            sprites[33].drawAllParts(graphics, 24, 240, 0, 1, 0, 0);
            if (portraitSide == 0) {
                if (hasPortrait != 0) {
                    sprites[42].drawAllParts(graphics, portraitIndex, 3, 10, 0, 0, 0);
                }
                textRenderer.drawText(graphics, levelFile, (hasPortrait != 0) ? 55 : 5, 10, 20);
                textRenderer.frameIndex = 5;
                textRenderer.drawWrappedText(graphics, levelName, (hasPortrait != 0) ? 55 : 5, 23, 20, (hasPortrait != 0) ? 175 : 180, textScroll, 2);
            } else {
                if (hasPortrait != 0) {
                    sprites[42].drawAllParts(graphics, portraitIndex, 237, 10, 1, 0, 0);
                }
                textRenderer.drawText(graphics, levelFile, 15, 10, 20);
                textRenderer.frameIndex = 5;
                textRenderer.drawWrappedText(graphics, levelName, 15, 23, 20, (hasPortrait != 0) ? 175 : 180, textScroll, 2);
            }
            sprites[33].drawAnchor(graphics, 6, animFrame % 6 >> 1, (portraitSide == 0) ? 230 : 190, 55, 0, 0, 0);
        }
        ++bonusA;
        // In game state 14 input neither advances nor closes the text.
        if (gameState != 14) {
            if (isKeyHeld(327712)) {
                if (textRemaining > 2) {
                    textRemaining -= 2;
                    textScroll += 2;
                } else {
                    levelName = null;
                    endState();
                    clearKeys();
                }
            }
        }
    }

    private static void resetCamera() {
        // Leaves the camera alone in the same cases where updateCamera skips recentring.
        if (activeId != -1 && modeFlags[levelIndex] == 2) {
            return;
        }
        if (activeId != -1 && levelIndex == 9) {
            return;
        }
        GameEngine.cameraY = 0;
        GameEngine.cameraX2 = 0;
        GameEngine.targetY = 0;
        GameEngine.targetX = 0;
        GameEngine.scrollSpeedY = 0;
        GameEngine.scrollSpeedX = 0;
        isPlayerDead = false;
        GameEngine.scrollStep = 0;
        updateCamera(1);
    }

    public static final void updateCamera(final int mode) {
        int loading = 0;
        // While loading is set, edge checks and retargeting are skipped and the method leaves
        // after resetScroll2 without clamping or storing, so actorData keeps the previous view.
        if (hasUnqueuedLoaded()) {
            loading = 1;
        }
        if (player != null && sceneState != 18 && sceneState != 17) {
            atEdge = false;
            atLeft = false;
            atRight = false;
            atBottom = false;
            atTop = false;
            if (activeId == -1 && loading == 0 && focusActor != null) {
                // focusActor.bounds is read as left, top, right, bottom, the same order
                // storeViewport writes.
                if (GameEngine.cameraX2 + 240 > focusActor.bounds[2]) {
                    atRight = true;
                    atEdge = true;
                }
                if (GameEngine.cameraX2 < focusActor.bounds[0]) {
                    atLeft = true;
                    atEdge = true;
                }
                if (GameEngine.cameraY + 260 > focusActor.bounds[3]) {
                    atBottom = true;
                    atEdge = true;
                }
                if (GameEngine.cameraY < focusActor.bounds[1]) {
                    atTop = true;
                    atEdge = true;
                }
            }
            if (atEdge) {
                if (snapToEdge) {
                    // Places the player 183 px down the 260-high view.
                    GameEngine.targetY = player.posY - 183;
                    if (!atTop && !atBottom) {
                        if (player.velX >= 0 && (player.velX != 0 || !player.facingLeft)) {
                            // Moving right, or standing still facing right, snaps to boundLeft;
                            // otherwise to boundRight - 240.
                            GameEngine.targetX = GameEngine.boundLeft;
                        } else {
                            GameEngine.targetX = GameEngine.boundRight - 240;
                        }
                    } else if (atTop) {
                        GameEngine.targetY = GameEngine.boundTop;
                    } else {
                        GameEngine.targetY = GameEngine.boundBottom - 260;
                    }
                    edgeLocked = true;
                } else if (GameEngine.countA == 0) {
                    GameEngine.targetY = player.posY - 183;
                }
                // checkpoint is the top of a vertical dead zone 85 px below the view top; its
                // bottom is 88 px further down. Worked: targetY 400 gives a band from 485 to 573.
                checkpoint = GameEngine.targetY + 85;
                // Only the crossed axis jumps to its target; the other keeps easing.
                if (atLeft || atRight) {
                    GameEngine.cameraX2 = GameEngine.targetX;
                }
                if (atTop || atBottom) {
                    GameEngine.cameraY = GameEngine.targetY;
                }
                if (GameEngine.countA <= 0 && GameEngine.countB <= 0) {
                    applyCameraBounds();
                }
            } else {
                edgeLocked = false;
            }
            if (!isPlayerDead && loading == 0) {
                // 1 keeps the horizontal / vertical target where it is this frame
                int holdX = 0;
                int holdY = 0;
                if (edgeLocked) {
                    holdX = 1;
                    holdY = 1;
                }
                // With activeId set the vertical target is held; the horizontal one only in the
                // listed actorState cases.
                if (activeId != -1) {
                    if (actorState == 0 || actorState == 3 || (actorState >= 4 && flagE)) {
                        holdX = 1;
                    }
                    holdY = 1;
                }
                // Level 9 overrides this: with flagE set only horizontal is held; when flagE is
                // clear or fadeDone is set both are held and fadeDone is consumed.
                if (levelIndex == 9) {
                    if (activeId != -1 && actorState >= 4 && flagE) {
                        holdX = 1;
                        holdY = 0;
                    }
                    if (activeId != -1 && actorState >= 4 && (!flagE || fadeDone)) {
                        holdX = 1;
                        holdY = 1;
                        fadeDone = false;
                    }
                }
                if (holdX == 0) {
                    // Facing left puts the player 160 px into the 240-wide view, facing right 80
                    // px, so 160 px of view lie ahead either way.
                    GameEngine.targetX = (player.facingLeft ? (player.posX - 160) : (player.posX - 80));
                    // actorId is 1 when the camera already sits exactly on the target unless it
                    // was 2 last frame, 2 while distance remains, and 0 when blocked or a focus
                    // exists.
                    GameEngine.previousActorId = GameEngine.actorId;
                    GameEngine.actorId = 0;
                    if (!player.blocked2 && Actor.focus == null) {
                        if (Math.abs(GameEngine.targetX - GameEngine.cameraX2) <= 0) {
                            if (GameEngine.previousActorId != 2) {
                                GameEngine.actorId = 1;
                            } else {
                                GameEngine.actorId = 2;
                            }
                        } else {
                            GameEngine.actorId = 2;
                        }
                    }
                }
                if (holdY == 0) {
                    // dropY -1 means the player is inside the band, 0 that the box top is at or
                    // above checkpoint, 1 that posY is at least checkpoint + 88.
                    dropY = -1;
                    player.computeBox();
                    if (player.bounds[1] <= GameEngine.checkpoint) {
                        dropY = 0;
                    }
                    if (player.posY >= GameEngine.checkpoint + 88) {
                        dropY = 1;
                    }
                    // The view is re-aimed only when the player moves toward the edge it crossed,
                    // or a focus or target is active; leaving the band while moving away leaves
                    // the target where it is.
                    if (((player.velY < 0 || player.wantsTurn(true) || Actor.focus != null || player.hasTarget) && dropY == 0) || ((player.velY > 0 || player.wantsTurn(false) || Actor.focus != null || player.hasTarget) && dropY == 1)) {
                        if (dropY == 0) {
                            GameEngine.checkpoint = player.bounds[1];
                        } else {
                            GameEngine.checkpoint = player.bounds[3] - 88;
                        }
                        // Keeps the 85 px gap between targetY and checkpoint.
                        GameEngine.targetY = GameEngine.checkpoint - 85;
                    }
                }
                GameEngine.scrollStep = 14;
                // Mode bit 0x1 recentres at once, except while activeId is set in a mode-2 level
                // or level 9. Bit 0x4 keeps horizontal scrolling going for a standing player.
                if ((mode & 0x1) != 0x0 && (activeId == -1 || modeFlags[levelIndex] != 2) && (activeId == -1 || levelIndex != 9)) {
                    GameEngine.targetX = (player.facingLeft ? (player.posX - 160) : (player.posX - 80));
                    if (GameEngine.targetX < 0) {
                        GameEngine.targetX = 0;
                    }
                    if (modeFlags[levelIndex] == 3 && levelIndex != 9) {
                        GameEngine.targetY = 0;
                    } else {
                        GameEngine.targetY = player.posY - 183;
                    }
                    // The top clamp runs after the bottom clamp, so a level shorter than 260 px
                    // ends with targetY 0.
                    if (GameEngine.targetY + 260 > GameEngine.levelHeight) {
                        GameEngine.targetY = GameEngine.levelHeight - 260;
                    }
                    if (GameEngine.targetY < 0) {
                        GameEngine.targetY = 0;
                    }
                    // cameraEase 0 jumps straight to the target; any other value eases speed with
                    // clampStep.
                    if (GameEngine.cameraEase == 0) {
                        GameEngine.cameraY = GameEngine.targetY;
                        GameEngine.cameraX2 = GameEngine.targetX;
                        GameEngine.scrollSpeedX = 0;
                        GameEngine.scrollSpeedY = 0;
                    } else {
                        GameEngine.scrollSpeedX = clampStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX2, GameEngine.scrollStep, 2);
                        GameEngine.scrollSpeedY = clampStep(GameEngine.scrollSpeedY, GameEngine.targetY - GameEngine.cameraY, 32, 2);
                    }
                    checkpoint = GameEngine.targetY + 85;
                } else {
                    // Step 1 settles on the facing target when within 40 px, otherwise first
                    // centres the player until within 2 px; step 3 returns to the facing target,
                    // then ends. Any other step, including the 2 reached after step 1, ends the
                    // sequence. snapMode 0 to 2 picks costTable[snapMode] and costTable[snapMode +
                    // 3], so costTable needs six entries.
                    if (Actor.snapPending && GameEngine.cameraLockMode != 1 && activeId == -1) {
                        if (Actor.snapStep == 1) {
                            int snapX;
                            if (Math.abs((snapX = (player.facingLeft ? (player.posX - 160) : (player.posX - 80))) - GameEngine.cameraX2) < 40) {
                                if (GameEngine.targetX != snapX) {
                                    GameEngine.targetX = snapX;
                                    Actor.snapMode = 0;
                                } else {
                                    ++Actor.snapStep;
                                    Actor.snapPending = false;
                                }
                            } else if (Math.abs(GameEngine.cameraX2 - player.posX + 120) > 2) {
                                GameEngine.targetX = player.posX - 120;
                                Actor.snapMode = 1;
                            } else {
                                ++Actor.snapStep;
                                Actor.snapPending = false;
                            }
                        } else if (Actor.snapStep == 3) {
                            final int snapX = player.facingLeft ? (player.posX - 160) : (player.posX - 80);
                            if (Math.abs(GameEngine.cameraX2 - snapX) > 2) {
                                GameEngine.targetX = snapX;
                                Actor.snapMode = 2;
                            } else {
                                ++Actor.snapStep;
                                Actor.snapStep = 0;
                                Actor.snapPending = false;
                            }
                        } else {
                            Actor.snapStep = 0;
                            Actor.snapPending = false;
                        }
                    }
                    if (player.velX == 0 && (mode & 0x4) == 0x0 && Actor.focus == null && !player.hasTarget && activeId == -1 && !scrollForced && !Actor.snapPending && (player.state != 1 || Actor.bonusCount != 2 || Actor.frameCounterA != 70)) {
                        GameEngine.scrollSpeedX = 0;
                    } else if (Actor.snapPending && activeId == -1) {
                        GameEngine.scrollSpeedX = clampStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX2, costTable[Actor.snapMode], costTable[Actor.snapMode + 3]);
                    } else if (GameEngine.actorId == 2) {
                        GameEngine.scrollSpeedX = clampStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX2, 12, 2);
                    } else {
                        GameEngine.scrollSpeedX = clampStep(GameEngine.scrollSpeedX, GameEngine.targetX - GameEngine.cameraX2, GameEngine.scrollStep, 2);
                    }
                    // Stops horizontal movement while the camera rests on target, and for one
                    // frame after.
                    if (GameEngine.actorId == 1 || (GameEngine.actorId == 0 && GameEngine.previousActorId == 1)) {
                        GameEngine.scrollSpeedX = 0;
                    }
                    GameEngine.scrollSpeedY = clampStep(GameEngine.scrollSpeedY, GameEngine.targetY - GameEngine.cameraY, 32, 2);
                    if (activeId != -1 && actorState == 1) {
                        // Recomputed from the speed just set, replacing it for this case.
                        GameEngine.scrollSpeedY = clampStep(GameEngine.scrollSpeedY, GameEngine.targetY - GameEngine.cameraY, 40, 15);
                    }
                    // edgeLocked or Actor.drawHud freezes horizontal movement only; vertical speed
                    // is still applied.
                    if (!edgeLocked && !Actor.drawHud) {
                        GameEngine.cameraX2 += GameEngine.scrollSpeedX;
                    }
                    GameEngine.cameraY += GameEngine.scrollSpeedY;
                    if (activeId != -1 && actorState >= 4) {
                        if (flagE) {
                            GameEngine.cameraX2 = GameEngine.targetX;
                        } else {
                            GameEngine.cameraY = GameEngine.targetY;
                        }
                    }
                }
            }
            // Centres the player in the 240 by 260 view, overriding all targeting above.
            if (Actor.autoPilot && Actor.cameraLocked) {
                GameEngine.cameraX2 = player.posX - 120;
                GameEngine.cameraY = player.posY - 130;
            }
            if (loading != 0) {
                resetScroll2();
                return;
            }
            // cameraEase 1 forces the clamp and is then reset to 0.
            if ((mode & 0x1) == 0x0 || GameEngine.cameraEase == 1 || snapToEdge) {
                applyCameraBounds();
                GameEngine.cameraEase = 0;
            }
            storeViewport();
        }
    }

    public static final void storeViewport() {
        actorData[0] = GameEngine.cameraX2;
        actorData[1] = GameEngine.cameraY;
        actorData[2] = GameEngine.cameraX2 + 240;
        actorData[3] = GameEngine.cameraY + 260;
    }

    public static final void clampViewport() {
        // A bound of 0 or less counts as unset. Left and top win over right and bottom when the
        // bounds are narrower than the view.
        if (GameEngine.boundLeft > 0 && GameEngine.cameraX2 < GameEngine.boundLeft) {
            GameEngine.cameraX2 = GameEngine.boundLeft;
        } else if (GameEngine.boundRight > 0 && GameEngine.cameraX2 > GameEngine.boundRight - 240) {
            GameEngine.cameraX2 = GameEngine.boundRight - 240;
        }
        if (GameEngine.boundTop > 0 && GameEngine.cameraY < GameEngine.boundTop) {
            GameEngine.cameraY = GameEngine.boundTop;
        } else if (GameEngine.boundBottom > 0 && GameEngine.cameraY > GameEngine.boundBottom - 260) {
            GameEngine.cameraY = GameEngine.boundBottom - 260;
        }
    }

    public static final void drawBottomBar() {
        // The panel sits 2 px above the bottom of the 260-high screen.
        final int top = 260 - bannerHeight - 2;
        drawPanel(0, top, 240, bannerHeight);
        sprites[33].drawAllParts(graphics, 23, 0, top, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 23, 240, top, 1, 0, 0);
        sprites[33].drawAllParts(graphics, 24, 39, top, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 24, 201, top, 1, 0, 0);
        textRenderer.frameIndex = 5;
        textRenderer.drawWrappedText(graphics, levelName, 120, bannerY, 3, 200, 0, -1);
    }

    static final void drawCurtain(final int colorIndex, final boolean finish, final int delay) {
        setColor(-2013265920);
        final int baseX = heroX - cameraX2 + 0;
        final int baseY = anchorY - cameraY + 0;
        // With flagBy set and finish false the index is not advanced, which holds the curtain on
        // its current frame.
        if (finish || !GameEngine.flagBy) {
            ++GameEngine.currentIndex;
        }
        if (GameEngine.currentIndex <= 8) {
            // Fixed point with 8 fractional bits: step is baseY / 8 in 1/256 units, so height
            // reaches baseY at index 8 without losing the fraction. Worked: baseY 100 gives step
            // 3200, and index 3 gives 9600 >> 8 = 37.
            final int step = (baseY << 8) / 8;
            final int height = step * GameEngine.currentIndex >> 8;
            setColor(cellWidths[colorIndex]);
            fillRect(baseX - 15, baseY - height, 30, height);
            setColor(cellHeights[colorIndex]);
            fillRect(baseX - 15 - 16, baseY - height, 16, height);
            fillRect(baseX + 15, baseY - height, 16, height);
        } else {
            if (GameEngine.currentIndex <= 32 + delay) {
                // phase walks 0..7 and is folded to 0,1,2,3,3,2,1,0 so the bars swell and return;
                // with delay 0 the first frame of this stage, index 9, gives phase 0.
                int phase = GameEngine.currentIndex - 8 + delay - 1;
                if ((phase %= 8) > 3) {
                    phase = 7 - phase;
                }
                // Here shrink and edgeShrink never exceed 1: phase 3 gives 480 >> 8 and 256 >> 8.
                final int shrink = 3840 * phase / 24 >> 8;
                final int edgeShrink = 2048 * phase / 24 >> 8;
                setColor(cellWidths[colorIndex]);
                fillRect(baseX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
                setColor(cellHeights[colorIndex]);
                fillRect(baseX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
                fillRect(baseX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
                return;
            }
            if (GameEngine.currentIndex <= 56 + delay * 2) {
                // Same scaling with a growing progress: 3840 / 24 and 2048 / 24 mean progress 24
                // would reach shrink 15 and edgeShrink 8, zero width for every bar. Worked:
                // progress 12 gives shrink 7 and a centre bar 16 wide.
                final int progress = GameEngine.currentIndex - 32 - 1 + delay * 2;
                final int shrink = 3840 * progress / 24 >> 8;
                final int edgeShrink = 2048 * progress / 24 >> 8;
                setColor(cellWidths[colorIndex]);
                fillRect(baseX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
                setColor(cellHeights[colorIndex]);
                fillRect(baseX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
                fillRect(baseX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
            } else if (GameEngine.currentIndex <= 64 + delay * 2) {
                // lift grows by baseY / 8 per frame, so the remaining 2 px line is gone after
                // about 8 frames.
                final int lift = (GameEngine.currentIndex - 56 + delay * 2) * ((baseY << 8) / 8) >> 8;
                setColor(cellWidths[colorIndex]);
                fillRect(baseX - 1, 0, 2, baseY - lift);
            } else {
                playCurrentTrack();
                if (finish) {
                    if (levelName != null) {
                        GameEngine.flagBy = false;
                        // Clears bit 0x1000 of the player's flags before state 14 begins.
                        GameEngine.player.flags &= 0xFFFFEFFF;
                        beginState(14);
                    } else {
                        endState();
                    }
                } else {
                    // A curtain drawn with finish false only clears the effect slot and leaves the
                    // scene state alone.
                    effectActive = false;
                    effectIndex = -1;
                    effectTimer = 0;
                }
            }
        }
    }

    public static final void drawPanel(final int x, final int y, final int width, final int height) {
        setColor(-587202560);
        fillRect(x, y, width, height);
        setColor(15700800);
        drawRect(x + 1, y, width - 3, height);
        setColor(9781250);
        drawLine(x, y + 1, x + width - 1, y + 1);
        setColor(4196354);
        drawLine(x, y + 3, x + width - 1, y + 3);
    }

    static final void drawFadeIn() {
        int alpha = 0;
        if (GameEngine.bonusB <= 10) {
            // The top byte scales with bonusB: bonusB 5 gives 0x7F, bonusB 10 gives 0xFF; the low
            // 24 bits are cut off by the mask.
            final int color = 1677721 * GameEngine.bonusB << 8 & 0xFF000000;
            setColor(color);
            fillRect(0, 0, 240, 260);
        } else if (GameEngine.bonusB <= 100) {
            setColor(0);
            fillRect(0, 0, 240, 260);
            if (GameEngine.bonusB <= 30) {
                // 838860 is about 12.8 in 16.16 fixed point, so alpha climbs about 12.8 per frame:
                // bonusB 11 gives 12, bonusB 30 gives 255.
                alpha = 838860 * (GameEngine.bonusB - 10) >> 16;
            } else if (GameEngine.bonusB > 80) {
                // Mirror of the rise: bonusB 81 gives 244, bonusB 100 gives 1.
                alpha = 256 - (838860 * (GameEngine.bonusB - 80) >> 16);
            }
            if (GameEngine.bonusB <= 30 || GameEngine.bonusB > 80) {
                textRenderer.translucent = true;
                textRenderer.tintColor = alpha;
            }
            textRenderer.frameIndex = 5;
            textRenderer.drawWrappedText(graphics, menuText[12][15], 120, 120, 17, 175, 0, -1);
            // Translucency is reset every frame, so it applies only during the two ramps; from 31
            // to 80 the text is drawn with it off.
            textRenderer.translucent = false;
        } else {
            setColor(0);
            fillRect(0, 0, 240, 260);
            // After frame 100 the level is unloaded and state 6 begins with animOffset 130.
            unloadLevel();
            setState(6);
            animOffset = 130;
            animStart = 0;
        }
        ++GameEngine.bonusB;
    }

    static final void drawFadeOut() {
        // The top byte grows by about 12.8 per frame while the low 24 bits stay all ones: bonusB 0
        // gives 0x00FFFFFF, bonusB 19 gives 0xF3FFFFFF.
        final int color = 3276 * GameEngine.bonusB << 16 | 0xFFFFFF;
        setColor(color);
        fillRect(0, 0, 240, 260);
        ++GameEngine.bonusB;
        // The check follows the increment, so the last frame drawn uses bonusB 19 and the level
        // restarts when it reaches 20.
        if (GameEngine.bonusB == 20) {
            endState();
            startLevel(false);
            effectActive = false;
            effectIndex = -1;
            effectTimer = 0;
        }
    }

    static final void drawRings(final int count, final int x, final int y, final int width, final int height) {
        for (int i = 0; i < count; ++i) {
            // Each pair of rings shares one bonusTable colour, so count may be at most twice its
            // length; ring i extends i px beyond the rectangle on every side.
            setColor(bonusTable[i >> 1]);
            graphics.drawArc(x - i, y - i, width + 2 * i, height + 2 * i, 0, 360);
        }
    }

    static final void drawWipe2() {
        if (GameEngine.wipeRadius < 240) {
            // Grows 30 per frame, so from 0 the wipe passes 240 in 8 frames; the colour uses the
            // same top-byte formula as drawTransition.
            GameEngine.wipeRadius += 30;
            final int color = 60928 - 54 * GameEngine.wipeRadius << 16 & 0xFF000000;
            setColor(color);
            graphics.fillArc(GameEngine.wipeX - 0 - GameEngine.wipeRadius, GameEngine.wipeY - 0 - GameEngine.wipeRadius, 0 + 2 * GameEngine.wipeRadius, 0 + 2 * GameEngine.wipeRadius, 0, 360);
            GameEngine.player.updateActor();
            // Rays here are a third of the radius plus randomRange(0, rayBase >> 2).
            final int rayBase = GameEngine.wipeRadius / 3;
            for (int i = 0; i < 20; ++i) {
                final int ray = rayBase + randomRange(0, rayBase >> 2);
                setColor(-9150);
                graphics.fillArc(GameEngine.wipeX - ray, GameEngine.wipeY - ray, ray * 2, ray * 2, 360 * i / 20 + 9, 2);
            }
        } else {
            GameEngine.player.showSelection();
        }
    }
}
