import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameEngine extends Canvas implements Runnable {

    static Sprite font;
    public static Sprite[] sprites;
    private static Image cachedImage;
    private static Image newIcon;
    public static Graphics graphics;
    public static boolean ready;
    static int frameTick;
    static int clampedTick;
    public static int[] palette;
    public static Image backBuffer;
    long timestamp;
    public static int menuIndex = 0;
    public static int columnIndex = 0;
    public static int heldKey = -256;
    public static boolean pointerDragged = false;
    static boolean touchAttack = false;
    public static final int[] ringColors = { -16711936, -16733696, -16261377, -16759862 };
    public static int[] ringLines = { 73, 100, 120, 53, 167, 100, 120, 147, 73, 100, 74, 100, 120, 54, 166, 100, 120, 146, 74, 100, 75, 100, 120, 55, 165, 100, 120, 145, 75, 100 };
    public static int[] slotPositions = { 64, 100, 120, 44, 176, 100, 120, 156 };
    public static boolean hudVisible = false;
    public static int hudOffset = -41;
    public static int hudIdleTime;
    public static int gridStep = 5;
    public static int health = 60;
    public static int maxHealth = 60;
    public static int healthPieces = 0;
    public static int energy = 60;
    public static int maxEnergy = 60;
    public static int energyPieces = 0;
    public static int score = 0;
    public static long markerTime = 0L;
    private static int fadeState;
    private static boolean animating;
    private static int slideStep = 0;
    private static int slidePhase = 0;
    private static int slideOffset = 5;
    public static int state;
    public static int previousState;
    public static final int[] specialZone = { 636, 420, 660, 480 };
    public static int frameCounter;
    public static long frameDuration;
    public static long frameStart;
    public static long lastFrameTime;
    public static int deltaTime;
    public static boolean paused;
    public static int stateParam;
    public static int stateArg;
    public static int listCount;
    static final int[] offsetsX;
    static final int[] offsetsY;
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean soundOn;
    public static boolean vibrateOn;
    private static boolean touchLocked;
    public static int shopMode;
    public static int savedWeapon;
    public static int upgradeSelection;
    private static boolean fromIntro;
    public static int currentLevel;
    public static int unlockedLevels;
    public static boolean menuOverlay;
    private static int tipIndex;
    public static int animStart;
    public static int animOffset;
    public static boolean hudRequested;
    public static boolean dialogOpen;
    public static int dialogType;
    public static Actor player;
    private static boolean forceMusic;
    private static String[][] menuText;
    private static int menuMode;
    public static int cursor;
    public static boolean upgradeNotice;
    static byte[] saveData;
    public static int scrollPos;
    public static int menuPhase;
    public static int menuTimer;
    public static int levelGroup;
    public static final int[] groupStarts;
    public static int selectedLevel;
    private static int textWidth;
    private static Player musicPlayer;
    private static int currentTrack;
    private static int resumeTrack;
    private static int resumeDelay;

    // Maps the touch position to the key code of the current screen.
    public final void handleTouch() {
        // A soft-key hit consumes the touch entirely.
        if (handleSoftKeys()) {
            releaseInput();
            return;
        }
        switch(state) {
        case 2:
            if (!touchLocked && !pointerDragged) {
                // menuIndex is compared as the horizontal and columnIndex as the vertical touch
                // position. 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes.
                if (menuIndex > 0 && menuIndex < 46 && columnIndex > 182 && columnIndex < 207) keyPressed(52);
                if (menuIndex > 192 && menuIndex < 240 && columnIndex > 182 && columnIndex < 207) keyPressed(54);
                if (menuIndex > 52 && menuIndex < 186 && columnIndex > 180 && columnIndex < 210) keyPressed(53);
            }
            break;
        case 6:
        case 20:
            if (columnIndex > 0 && columnIndex < 273) keyPressed(53);
            break;
        case 7:
            OptionsMenu.handlePointer(menuIndex, columnIndex, pointerDragged);
            break;
        case 9:
            if (!pointerDragged && menuIndex > 0 && columnIndex > 0) keyPressed(53);
            break;
        case 18:
            if (!pointerDragged && menuIndex > 0 && columnIndex > 0) keyPressed(53);
            break;
        case 14:
            if (!touchLocked) {
                int[] rowTops = new int[] { 26, 61, 96, 131, 166, 201 };
                // Rows are 30 pixels tall and 35 apart. The first tap on a row moves the cursor
                // and a second tap, not a drag, confirms it.
                for (int row = 0; row < rowTops.length; row++) if (menuIndex > 52 && menuIndex < 186 && columnIndex > rowTops[row] && columnIndex < rowTops[row] + 30) {
                    if (cursor != row) cursor = row; else if (!pointerDragged) keyPressed(53);
                    break;
                }
            }
            break;
        case 19:
            if (columnIndex > 194 && columnIndex < 232) {
                if (selectedLevel < 2) {
                    // Only the row holding the current selection is hit-tested. The edge arrays
                    // are padded so edges[slot] is the left border of that slot. A tap selects an
                    // unlocked slot, and tapping the selected slot confirms it.
                    int[] edges = new int[] { 0, 106, 206 };
                    for (int slot = 0; slot < 2; slot++) if (menuIndex > edges[slot] && menuIndex < edges[slot + 1]) {
                        if (selectedLevel == slot && !pointerDragged) keyPressed(53);
                        else if (slot < unlockedLevels) selectedLevel = slot;
                        break;
                    }
                }
                if (1 < selectedLevel && selectedLevel < 5) {
                    int[] edges = new int[] { 0, 0, 0, 72, 136, 220 };
                    for (int slot = 2; slot < 5; slot++) if (menuIndex > edges[slot] && menuIndex < edges[slot + 1]) {
                        if (selectedLevel == slot && !pointerDragged) keyPressed(53);
                        else if (slot < unlockedLevels) selectedLevel = slot;
                        break;
                    }
                }
                if (4 < selectedLevel && selectedLevel < 7) {
                    int[] edges = new int[] { 0, 0, 0, 0, 0, 0, 106, 209 };
                    for (int slot = 5; slot < 7; slot++) if (menuIndex > edges[slot] && menuIndex < edges[slot + 1]) {
                        if (selectedLevel == slot && !pointerDragged) keyPressed(53);
                        else if (slot < unlockedLevels) selectedLevel = slot;
                        break;
                    }
                }
                if (6 < selectedLevel && selectedLevel < 10) {
                    int[] edges = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 90, 156, 220 };
                    for (int slot = 7; slot < 10; slot++) if (menuIndex > edges[slot] && menuIndex < edges[slot + 1]) {
                        if (selectedLevel == slot && !pointerDragged) keyPressed(53);
                        else if (slot < unlockedLevels) selectedLevel = slot;
                        break;
                    }
                }
                if (9 < selectedLevel) {
                    int[] edges = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 84, 121 };
                    for (int slot = 10; slot < 11; slot++) if (menuIndex > edges[slot] && menuIndex < edges[slot + 1]) {
                        if (selectedLevel == slot && !pointerDragged) keyPressed(53);
                        else if (slot < unlockedLevels) selectedLevel = slot;
                        break;
                    }
                }
            }
            if (menuIndex > 0 && menuIndex < 65 && columnIndex > 203 && columnIndex < 235 && !pointerDragged) keyPressed(52);
            if (menuIndex > 172 && menuIndex < 240 && columnIndex > 203 && columnIndex < 235 && !pointerDragged) keyPressed(54);
            if (menuIndex > 65 && menuIndex < 172 && columnIndex > 203 && columnIndex < 235 && !pointerDragged) keyPressed(53);
            break;
        case 8:
            int x = player.posX - cameraX, y = player.posY - cameraY;
            if (dialogOpen) {
                if (pointerDragged) return;
                if (dialogType == 1) {
                    if (menuIndex > 55 && menuIndex < 95 && columnIndex > 140 && columnIndex < 190) keyPressed(52);
                    if (menuIndex > 147 && menuIndex < 210 && columnIndex > 140 && columnIndex < 190) keyPressed(54);
                }
                if (dialogType == 14 || dialogType == 5) if (menuIndex > 0 && columnIndex < 243) keyPressed(-6);
                break;
            }
            if (menuIndex > 45 && menuIndex < 85 && columnIndex > 234 && columnIndex < 260) keyPressed(53); else if (menuIndex > 100 && menuIndex < 140 && columnIndex > 234 && columnIndex < 260) keyPressed(48); else if (menuIndex > 158 && menuIndex < 198 && columnIndex > 234 && columnIndex < 260) keyPressed(57); else if (player.controlMode == 1) {
                if (menuIndex < x + 15 && menuIndex > x - 15 && columnIndex > y && columnIndex < y - 30) keyPressed(53); else if (menuIndex > x + 15 && columnIndex < y + 50 && columnIndex > y - 50) {
                    if (touchAttack) keyPressed(53); else keyPressed(54);
                } else if (menuIndex > x - 15 && menuIndex < x + 15 && columnIndex < y && columnIndex > y - 15) keyPressed(-5); else if (menuIndex < x - 15 && menuIndex > 0 && columnIndex < y + 50 && columnIndex > y - 50) {
                    if (touchAttack) keyPressed(53); else keyPressed(52);
                } else if (menuIndex < x + 15 && menuIndex > x - 15 && columnIndex > y) keyPressed(56); else if (menuIndex < x + 15 && menuIndex > x - 15 && columnIndex < y - 15) keyPressed(50); else if (menuIndex > 0 && menuIndex < x - 15 && columnIndex < y - 15) keyPressed(49); else if (menuIndex > x + 15 && columnIndex < y - 15) keyPressed(51);
            } else if (menuIndex > x + 20 && columnIndex < y + 75 && columnIndex > y - 60) {
                if (touchAttack) keyPressed(53); else keyPressed(54);
            } else if (menuIndex < x - 20 && menuIndex > 0 && columnIndex < y + 75 && columnIndex > y - 60) {
                if (touchAttack) keyPressed(53); else keyPressed(52);
            } else if (menuIndex > x - 20 && menuIndex < x + 20 && columnIndex < y + 5 && columnIndex > y - 60) keyPressed(-5); else if (menuIndex > x + 20 && columnIndex < y - 60) keyPressed(51); else if (menuIndex > 0 && menuIndex < x - 20 && columnIndex < y - 60) keyPressed(49); else if (menuIndex < x + 20 && menuIndex > x - 20 && columnIndex > y) keyPressed(56); else if (menuIndex < x + 20 && menuIndex > x - 20 && columnIndex < y - 60) keyPressed(50);
            break;
        case 31:
            if (shopMode != 4) {
                int option = 0;
                for (option = 0; option < 4; option++) {
                    int top = 0;
                    if (!Actor.hasSpecial) {
                        if (option == 3) continue;
                    }
                    // Rows start at 73 + 30 * option and are about 31 pixels tall. Option 3 is not
                    // hit-tested without the special.
                    top = 85 + 30 * option - 12;
                    if (menuIndex > 45 && menuIndex < 195 && columnIndex > top && columnIndex < top + 7 + 24) if (upgradeSelection != option) {
                        upgradeSelection = option;
                        // Changing the selection releases any held key so it does not act on the
                        // new option.
                        keyReleased(heldKey);
                        heldKey = -256;
                        break;
                    } else keyPressed(53);
                }
            }
            break;
        case 32:
            if (menuIndex > 0 && columnIndex > 0) keyPressed(53);
            break;
        }
        releaseInput();
    }

    private static void updateScroll() {
        if (player.action == 11 || player.action >= 16 && player.action <= 33 || player.action >= 38 && player.action <= 51 || hudRequested) {
            hudVisible = true;
            hudIdleTime = 0;
            hudRequested = false;
        } else hudVisible = false;
        // The HUD slides 5 pixels per frame between offset -41 (hidden) and 0 (shown), and is
        // clamped at both ends.
        if (hudVisible && hudOffset < 0) {
            hudOffset += 5;
            if (hudOffset > 0) hudOffset = 0;
        }
        if (!hudVisible && hudOffset > -41) {
            // Once no trigger action is active, the HUD stays in for 4000 ms of accumulated ticks
            // before sliding out. The idle time resets only while a trigger is active.
            hudIdleTime += clampedTick;
            if (hudIdleTime >= 4000) hudOffset -= 5; else {
                if (hudOffset < 0) {
                    hudOffset += 5;
                    if (hudOffset > 0) hudOffset = 0;
                }
            }
            if (hudOffset < -41) hudOffset = -41;
        }
    }

    /**
     * Each digit is a 6-pixel frame numbered 2 + digit. For example, 1234 takes 24 pixels and
     * returns 24. When alignRight is false, x is the right edge.
     */
    private static int drawNumber(int num, int x, int y, boolean alignRight) {
        String s = new StringBuffer().append(num).append("").toString();
        int i = 0;
        int j = 0;
        if (!alignRight) x -= 6 * s.length();
        j = s.length();
        for (i = 0; i < j; i++) {
            int n = s.charAt(i) - 48;
            sprites[33].drawFrame(graphics, 2 + n, i * 6 + x, y, 0, 0, 0);
        }

        return j * 6;
    }

    /**
     * Note that height comes before width. The width is the bar value in pixels.
     */
    public static final void drawBevelBox(int fill, int light, int x, int y, int height, int width) {
        setColor(fill);
        fillRect(x, y, width * 60 / 60, height);
        setColor(light);
        fillRect(x + 1, 1 + y, width * 60 / 60 - 2, height - 2);
        setColor(fill);
        // Draws a vertical line every gridStep pixels across the bar. A width of 60 gives (60 - 2)
        // / 5 = 11, so 12 lines. A zero or negative width draws none.
        if (width > 0) {
            for (int i = 0; i <= (width * 60 / 60 - 2) / gridStep; i++) drawLine(x + i * gridStep, y, x + i * gridStep, y + height - 1);
        }
    }

    private static void drawHud() {
        sprites[33].drawFrame(graphics, 0, 0, hudOffset, 0, 0, 0);
        setColor(15773760);
        drawRectangle(51, 8 + hudOffset, 14 + maxHealth * 60 / 60, 8);
        setColor(0);
        fillRect(65, 9 + hudOffset, maxHealth * 60 / 60, 7);
        drawBevelBox(1611800, 63488, 65, 10 + hudOffset, 5, health);
        setColor(8402944);
        drawRectangle(65, 17 + hudOffset, maxHealth * 60 / 60, 1);
        setColor(15773760);
        drawRectangle(51, 18 + hudOffset, 14 + maxEnergy * 60 / 60, 8);
        setColor(0);
        fillRect(65, 19 + hudOffset, maxEnergy * 60 / 60, 7);
        setColor(2132128);
        fillRect(65, 20 + hudOffset, energy * 60 / 60, 5);
        setColor(3725552);
        fillRect(66, 21 + hudOffset, energy * 60 / 60 - 2, 3);
        drawBevelBox(2132128, 3725552, 65, 20 + hudOffset, 5, energy);
        sprites[33].drawFrame(graphics, 1, 0, 0 + hudOffset, 0, 0, 0);
        drawNumber(score, 67, 29 + hudOffset, true);
        sprites[33].drawFrame(graphics, 20 + Actor.weaponIndex, -1, hudOffset, 0, 0, 0);
        if (markerTime > 0L) {
            // The marker counts down by the clamped tick. Input is cleared on the frame it
            // expires, and it blinks every two frames 70 pixels above the player.
            markerTime -= (long) clampedTick;
            if (markerTime <= 0L) clearKeys();
            sprites[33].drawAnimFrame(graphics, 4, frameCounter % 4 < 2 ? 0 : 1, player.posX - cameraX, player.posY - cameraY - 70, 0, 0, 0);
        }
    }

    public static final void drawStatusIcons() {
        if (Actor.specialState == 2) sprites[16].drawAnimFrame(graphics, 13, (frameCounter % 4) >> 1, 170, 190, 1, 0, 0);
        if (Actor.specialState != 2) if (upgradeNotice) sprites[33].drawFrame(graphics, 35, 10, 239, 0, 0, 0);
        sprites[33].drawFrame(graphics, 36, 230, 239, 0, 0, 0);
        if (hasAffordableUpgrade() || Actor.specialState == 2) drawIcon(frameCounter % 8, 213, 229, 20, 20);
    }

    private static void drawMenuPanel(int isYellow) {
        renderScene();
        setColor(-587202560);
        setClipRect(18 + 1, 10, 202, 252);
        fillRect(18 + 1, 10, 202, 252);
        sprites[33].drawFrame(graphics, 25, 119, 146, 0, 0, 0);
        setColor(15692292);
        drawLine(20, 20 + 10, 20, 242);
        drawLine(18 + 201, 11, 18 + 201, 242);
        int activeEntities = isYellow == 0 ? healthPieces : energyPieces;
        // While the completion animation runs, all four slots are drawn filled.
        if (animating) activeEntities = 4;
        // The reward is applied only on the call where fadeState reaches exactly 5. Other calls
        // just redraw the panel.
        if (++fadeState == 5 && !animating) {
            if (isYellow == 0) {
                // Four pieces raise the maximum by 10, capped at 120, refill it and reset the
                // piece count. Otherwise only the current value gains 10, up to the maximum.
                if (activeEntities == 4) {
                    healthPieces = 0;

                    maxHealth += 10;
                    if (maxHealth > 120) {
                        maxHealth = 120;
                        if (unlockedLevels == 11) findUpgradableRow();
                    }
                    health = maxHealth;
                    animating = true;
                } else {
                    health += 10;
                    if (health > maxHealth) health = maxHealth;
                }
            } else if (isYellow == 1) {
                if (activeEntities == 4) {
                    energyPieces = 0;
                    maxEnergy += 10;
                    if (maxEnergy > 120) maxEnergy = 120;
                    energy = maxEnergy;
                    animating = true;
                } else {
                    // Energy is refilled only when Actor.hasSpecial is set.
                    if (Actor.hasSpecial) energy += 10;
                    if (energy > maxEnergy) energy = maxEnergy;
                }
            }
        }
        for (int level = -1; level <= 1; level++) {
            // The centre level uses the even colour of the pair and the outer levels the odd one.
            // isYellow selects which pair.
            setColor(ringColors[(level == 0 ? 0 : 1) + (isYellow << 1)]);
            // The shift binds after the subtraction, so level 0 gives a diameter of (65 - 0) << 1
            // = 130.
            drawArc(55 + level, 35 + level, 65 - level << 1, 65 - level << 1, 0, 360);
            drawRectangle(74 + level, 54 + level, 46 - level << 1, 46 - level << 1);
            drawArc(74 + level, 54 + level, 46 - level << 1, 46 - level << 1, 0, 360);
            for (int i = 0; i < 4; i++) {
                // Each ring level uses 10 ints of ringLines, which are 5 points chained into 4
                // segments. The first and last points are equal, so the outline closes. Level -1
                // starts at index 0, level 0 at 10 and level 1 at 20.
                drawLine(ringLines[i * 2 + (level + 1) * 10], ringLines[i * 2 + 1 + (level + 1) * 10], ringLines[i * 2 + 2 + (level + 1) * 10], ringLines[i * 2 + 3 + (level + 1) * 10]);
                sprites[33].drawFrame(graphics, 50, slotPositions[i * 2], slotPositions[i * 2 + 1], 0, 0, 0);
                if (i < activeEntities) {
                    sprites[31].frameIndex = 0;
                    sprites[31].drawAnimFrame(graphics, isYellow == 0 ? 1 : 3, 0, slotPositions[i * 2], slotPositions[i * 2 + 1], 0, 0, 0);
                }
            }
        }
        String s;
        font.frameIndex = 5;
        if (activeEntities < 4) {
            String s1 = getString(0, 60 + isYellow);
            // 52 is the character '4', so the placeholder shows the pieces still missing. For
            // example, one piece collected gives '3'.
            s = s1.replace('#', (char) (52 - activeEntities));
        } else s = getString(0, 62 + isYellow);
        font.drawString(graphics, s, 240 / 2, 350 / 2, 17, 360 / 2, 0, -1);
        // After ten calls a blinking prompt appears (5 frames on, 5 off). Any held key then
        // returns to state 8 and restarts the level music.
        if (fadeState > 10) {
            if (frameCounter % 10 < 5) font.drawString(graphics, getString(0, 106), 480 / 4, 970 / 4, 17, 800 / 4, 0, -1);
            if (anyKeyHeld()) {
                state = 8;
                animating = false;
                upgradeNotice = true;
                playCurrentTrack();
            }
        }
    }

    protected final void hideNotify() {
        // 400 is the MMAPI Player.STARTED state. Only a track that was actually playing is
        // remembered for resuming.
        if (currentTrack >= 0 && musicPlayer != null && musicPlayer.getState() == 400) resumeTrack = currentTrack;
        stopTrack();
        paused = true;
    }

    protected final void showNotify() {
        paused = false;
        if (state != 0 && state != 1 && state != 9 && state != 15) frameCounter = 0;
        if (state == 8 && !dialogOpen && !hasUnqueuedLoaded()) {
            stopTrack();
            cursor = 0;
            setState(14);
        }
        // The remembered track is replayed three qualifying frames later, counted down in run().
        if (resumeTrack >= 0 && state != 14) resumeDelay = 3;
        clearKeys();
    }

    private void updateSplash() {
        renderScene();
        drawPanel2(0, 0, 240, 260);
        showMessage("", getString(0, 17));
        setClipRect(0, 5, 240, 285);
        switch(slidePhase) {
        case 0:
            slidePhase = 1;
            break;
        case 1:
            sprites[37].drawFrame(graphics, 5, 240 / 2, 0 + slideOffset, 0, 0, 0);
            sprites[37].drawFrame(graphics, 6, 240 / 2, 260 - slideOffset, 0, 0, 0);
            slideStep++;
            // slideStep grows by one each frame and the offset by slideStep * 5. The offset runs
            // 5, 10, 20, 35, 55, 80, 110, 145, so the seventh frame passes 130 and the next
            // switches to the wobble phase.
            if (0 + slideOffset >= 65 * 2) {
                slidePhase = 2;
                slideStep = 15;
            } else slideOffset += slideStep * 5;
            break;
        case 2:
            if (slideStep == 0) slidePhase = 3;
            // The wobble amplitude is slideStep / 2 with alternating sign, so it shrinks from 7
            // pixels to 0 over 16 frames.
            sprites[37].drawFrame(graphics, 5, 240 / 2, 65 * 2 + (slideStep / 2) * (slideStep % 2 == 0 ? -1 : 1), 0, 0, 0);
            sprites[37].drawFrame(graphics, 6, 240 / 2, 65 * 2 + (slideStep / 2) * (slideStep % 2 == 0 ? -1 : 1), 0, 0, 0);
            slideStep--;
            break;
        default:
            sprites[37].drawFrame(graphics, 5, 240 / 2, 65 * 2, 0, 0, 0);
            sprites[37].drawFrame(graphics, 6, 240 / 2, 65 * 2, 0, 0, 0);
            break;
        }
        // Input is accepted only after the wobble settles. The slide fields are reset so the next
        // splash starts from offset 5.
        if (isKeyHeld(327712) && slidePhase == 3) {
            slideStep = 0;
            slidePhase = 0;
            slideOffset = 5;
            animOffset = 0;
            animStart = 0;
            if (findUpgradableRow()) {
                setState(31);
                fromIntro = true;
                return;
            }
            startLevel(true);
        }
    }

    /**
     * A true flag advances one level. Reaching level 11 wraps selection to 0 with group 11.
     * Otherwise levelGroup only moves forward, while groupStarts[levelGroup - 10] <=
     * selectedLevel, so it must already be at least 11.
     */
    public static final void updateLevelProgress(boolean flag) {
        selectedLevel = currentLevel + (flag ? 1 : 0);
        if (currentLevel + (flag ? 1 : 0) == 11) {
            selectedLevel = 0;
            levelGroup = 11;
            return;
        }
        while (groupStarts[levelGroup - 11 + 1] <= selectedLevel) levelGroup++;
    }

    public static final void setState(int newState) {
        if (newState == 9) {
            stopTrack();
            if (currentLevel == 0) tipIndex = 0; else tipIndex = drawMenuItemsIndex(0, 7);
            resumeDelay = 0;
        } else if (newState == 12) {
            stopTrack();
            startTrack(5);
        } else if (newState == 15) {
            stopTrack();
            startTrack(6);
            animOffset = 1;
            animStart = 130;
        } else if (newState == 8 && state == 9) {
            resumeDelay = 0;
            if (currentLevel != 4 && currentLevel != 9 && currentLevel != 0 && currentLevel != 15 || forceMusic) playCurrentTrack();
            forceMusic = false;
        }
        if (newState == 20) {
            selectedLevel = 0;
            scrollPos = 0;
            textWidth = 240;
            levelGroup = 12;
            listCount = 12;
        }
        if (newState == 19 || newState == 20) {
            menuMode = 0;
            menuPhase = 2;
            menuTimer = 0;
            listCount = 12;
            createBuffer();
        }
        if (newState == 6) {
            textWidth = 220;
            String s = getString(0, 28);
            startTrack(7);
            // A missing MIDlet-Version property falls back to "0.0.0". The five-character "X.X.X"
            // placeholder is replaced by a space and the version, and the text after it is kept.
            String version = ((MIDlet) GloftSOFD.instance).getAppProperty("MIDlet-Version");
            if (version == null) version = "0.0.0";
            int index = s.indexOf("X.X.X");
            if (index != -1) menuText[0][28] = new StringBuffer().append(s.substring(0, index)).append(" ").append(version).append(s.substring(index + 5)).toString();
            menuPhase = 0;
        }
        if (newState == 2) {
            cursor = 0;
            if (readShort(saveData, 16) == 0) menuMode = 0; else {
                menuMode = 2;
                cursor = 1;
            }
            switch (state) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 18:
            case 19:
            case 20:
            case 30:
                break;
            default:
                stopTrack();
                break;
            }
            startTrack(0);
        }
        // The /new.png image is held only while in state 2. It is loaded on entry and dropped on
        // exit, and a load failure is only logged.
        if (state == 2 && newState != 2) newIcon = null; else if (newState == 2 && state != 2) try {
            if (newIcon == null) newIcon = Image.createImage("/new.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newState == 14) menuMode = 1;
        if (newState == 14 || newState == 7) stopTrack();
        if (newState == 9) cachedImage = null;
        menuOverlay = false;
        if (newState == 13 || newState == 12 || newState == 14 || newState == 31 || newState == 15 || newState == 32) menuOverlay = true;
        if (newState == 8 && (state == 14 || state == 12)) {
            player.computeBox();
            // In level 9 the music is not restarted while the player's box overlaps specialZone.
            if (currentLevel != 9 || !Actor.intersects(player.bounds, specialZone)) playCurrentTrack();
        }
        if (newState == 31) savedWeapon = Actor.weaponIndex;
        frameCounter = 0;
        // previousState must be taken before state is overwritten. run() reads it to tell state 5
        // entered from 14.
        previousState = state;
        state = newState;
        clearKeys();
    }

    public final void run() {
        // State 11 ends the loop, and the MIDlet is destroyed after it.
        while (state != 11) {
            frameStart = System.currentTimeMillis();
            deltaTime = (int)(frameStart - lastFrameTime);
            // Caps the step at 1000 ms so a long stall does not advance game time by more than one
            // second.
            if (deltaTime > 1000) deltaTime = 1000;
            lastFrameTime = frameStart;
            if (!paused) {
                // The track is not resumed in states 14, 8 or 9, except state 8 with a dialog
                // open. It is also not resumed in state 5 when that was entered from 14.
                if ((state != 14 && state != 8 && state != 9 || state == 8 && dialogOpen) && (state != 5 || previousState != 14) && resumeDelay > 0) {
                    // Counts resumeDelay down once per qualifying frame and restarts the
                    // remembered track when it reaches zero. The loop body runs at most once,
                    // because the next decrement leaves the counter at -1. From the value 3 that
                    // showNotify sets, the track restarts on the third qualifying frame.
                    while (--resumeDelay == 0) {
                        playTrack(resumeTrack, -1);
                    }
                }
                // repaint() only queues a paint, so the loop polls every 10 ms until ready becomes
                // true again.
                ready = false;
                repaint();
                while (!ready) try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
            // Taking the minimum keeps frameDuration from going negative if the clock reads
            // earlier than frameStart.
            frameStart = Math.min(frameStart, System.currentTimeMillis());
            frameDuration = System.currentTimeMillis() - frameStart;
            boolean useFastRender = hasUnqueuedLoaded();
            try {
                // The frame budget is 1000/15 = 66 ms when hasUnqueuedLoaded() is true and 1000/20
                // = 50 ms otherwise. The sleep is at least 1 ms, so an overrun frame still yields.
                Thread.sleep(Math.max(1L, (useFastRender ? 1000 / 15 : 1000 / 20) - frameDuration));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GloftSOFD.instance.destroyApp(true);
    }

    public final void resumeGame() {
        if (paused) paused = false;
    }

    public final void pauseGame() {
        paused = true;
    }

    private static void applyClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void setColor(int color) {
        graphics.setColor(color);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawRectangle(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

}
