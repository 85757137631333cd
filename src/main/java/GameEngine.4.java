import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameEngine extends Canvas implements Runnable
{
    static Sprite textRenderer;
    public static Sprite[] sprites;
    private static Image menuImage;
    private static Image fontImageB;
    public static Graphics graphics;
    public static boolean ready;
    static int frameCounter;
    static int frameCount;
    public static Image backBuffer;
    long startTime;
    public static int menuIndex = 0;
    public static int columnIndex = 0;
    public static int pendingKey = -256;
    public static boolean dirty = false;
    static boolean altMode = false;
    public static int idleTimeout = 60;
    public static int animTime = 60;
    public static int scrollX = 0;
    public static int timerB = 60;
    public static int timerC = 60;
    public static int blinkCount = 0;
    public static int bestScore = 0;
    public static long countdownTimer = 0L;
    public static int gameState;
    public static int previousState;
    public static final int[] screenSizes = {
        636, 420, 660, 480
    };
    public static int animFrame;
    public static long frameDuration;
    public static int frameDelta;
    public static boolean censorEnabled = false;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraX2;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int blinkCounter;
    public static int cameraSpeed;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraLimit;
    public static int cameraTimer;
    public static boolean hudVisible;
    public static boolean focusChanged;
    public static boolean inputLocked;
    public static int actorState;
    public static int activeId;
    public static int cursorY;
    public static boolean hintShown;
    public static int checkpoint;
    public static int dropX;
    public static int dropY;
    public static Actor focusActor;
    public static Actor currentActor;
    static int[] undoBuffer;
    static int undoCount;
    static int shakeY;
    static int shakeX;
    private static boolean menuLocked;
    private static boolean softkeyBgHidden;
    private static Image logoImage;
    private static Sprite backdrop;
    public static boolean backPressed;
    public static boolean leftSoftkeyDone;
    public static boolean exitRequested;
    public static boolean leftSoftkeyAnim;
    static boolean actionLatched;
    public static int cameraX;
    public static int selectedUpgradeRow;
    public static int selectedUpgradeColumn;
    public static int animTick;
    public static int[] buttonMap;
    public static int cameraY2;
    public static final int[] comboTable;
    public static boolean dialogVisible;
    public static final int[] barFillColors;
    public static final int[] barEdgeColors;
    private static boolean upgradeFromGame;
    public static int levelIndex;
    public static int maxLevel;
    public static int hiddenLayer;
    public static int animStart;
    public static int animOffset;
    public static Actor player;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] mapData;
    public static int helpPage;
    private static byte[][] menuItems;
    public static boolean softkeyReady;
    static byte[] saveData;
    static boolean focusSpecial;
    public static int lives;
    public static int stageProgress;
    public static boolean soundEnabled;

    public static final void updateCamera() {
        trackPlayer();
        applyCameraShake();
        // Near either end of the camera range, while the player moves away from that end, the view
        // is pinned to the range edge. This overrides the map clamp done just above, and only
        // happens when activeId is -1 and no vertical shake is running.
        if (player.posX - 80 <= cameraMinX && player.velocityX > 0 && activeId == -1 && shakeY <= 0) {
            cameraX2 = cameraMinX;
            return;
        }
        if (player.posX + 80 > cameraMaxX && player.velocityX < 0 && activeId == -1 && shakeY <= 0) {
            // Subtracting the 240 pixel view width puts the right edge of the view at cameraMaxX.
            cameraX2 = cameraMaxX - 240;
        }
    }

    private static void applyCameraShake() {
        // Each step moves the view by about half the remaining count, with the sign alternating on
        // odd and even counts: shakeX 4 gives +2, then 3 gives -2, then 2 gives +1.
        if (shakeX > 0) {
            int half = shakeX / 2;
            int offset = half + shakeX % 2;
            if ((shakeX & 1) != 0) {
                offset = -offset;
            }
            cameraX2 += offset;
            shakeX--;
        }
        if (shakeY > 0) {
            int half = shakeY / 2;
            // The vertical amplitude is capped at 10 pixels however large shakeY starts.
            if (half > 10) {
                half = 10;
            }
            int offset = half + shakeX % 2;
            if ((shakeY & 1) != 0) {
                offset = -offset;
            }
            cameraY += offset;
            shakeY--;
        }
        // keep the view inside the map
        if (cameraX2 < 0) {
            cameraX2 = 0;
        } else if (cameraX2 > mapWidth - 240) {
            cameraX2 = mapWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > mapHeight - 260) {
            cameraY = mapHeight - 260;
        }
    }

    /**
     * Returns half of delta, but never more in size than the offset-adjusted value, and clamped to
     * plus or minus limit. Example: value 10, delta 20, offset 4, limit 6 gives next 14, step 10,
     * clamped to 6.
     */
    private static int approachStep(int value, int delta, int limit, int offset) {
        int next;
        if (delta < 0) {
            next = value - offset;
        } else {
            next = value + offset;
        }
        int step = delta / 2;
        if (Math.abs(next) < Math.abs(step)) {
            step = next;
        }
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static final void setFocusActor(Actor actor) {
        // Cleared on every call, so it reads true only right after a call that actually changed
        // the focus. The actor must not be null: its type is read after focusActor has already
        // been replaced.
        focusChanged = false;
        if (focusActor == actor) {
            return;
        }
        animOffset = 130;
        animStart = 0;
        // The previous focus is kept in currentActor.
        currentActor = focusActor;
        focusActor = actor;
        focusChanged = true;
        focusSpecial = focusActor.type == 4;
        hiddenLayer = actor.layer;
        dropX = 1;
        actor.onFocus();
    }

    // undoes recorded map changes; the buffer holds value/index pairs
    static final void restoreMapChanges() {
        while (undoCount > 0) {
            int index = undoBuffer[undoCount--];
            mapData[index] = (byte) undoBuffer[undoCount--];
        }
    }

    static final void shakeVertical(int amount) {
        if (shakeY <= 0) {
            if (amount > 0) {
                shakeY = amount;
                return;
            }
            shakeY = -amount;
        }
    }

    /**
     * The X amount is rounded down to an even count so the alternating offsets cancel out; 7
     * becomes 6 and gives +3, -3, +2, -2, +1, -1, a net move of zero. An odd count such as 5 gives
     * -3, +2, -2, +1, -1 and leaves the view 3 pixels off. A shake already running is never
     * restarted or extended.
     */
    static final void shake(int amountX, int amountY) {
        int evenX = amountX >> 1 << 1;
        if (shakeX <= 0) {
            if (evenX > 0) {
                shakeX = evenX;
            } else {
                shakeX = -evenX;
            }
        }
        if (shakeY <= 0) {
            if (amountY > 0) {
                shakeY = amountY;
                return;
            }
            shakeY = -amountY;
        }
    }

    /**
     * The right label comes first. An empty or null label draws no key.
     */
    static final void showMessage(String rightLabel, String leftLabel) {
        showMessage(rightLabel, leftLabel, false);
    }

    static final void showMessage(String rightLabel, String leftLabel, boolean solid) {
        String left = leftLabel;
        String right = rightLabel;
        if (!solid) {
            setClipRect(0, 240, 240, 20);
            if (!softkeyBgHidden) {
                setColor(0);
            }
            setColor(15692292);
        } else {
            setClipRect(0, 240, 240, 20);
            setColor(0);
            fillRect(0, 240, 240, 20);
        }
        textRenderer.frameIndex = 0;
        if (left != null && left != "") {
            sprites[33].drawAllParts(graphics, 72, 71, 240, 1, 0, 0);
            // While the press animation plays, softkeyReady is false so callers ignore new
            // presses. On frame 3 of the 4-frame cycle it ends and raises leftSoftkeyDone, which
            // the caller acts on in a later call.
            if (leftSoftkeyAnim) {
                sprites[33].drawAnchor(graphics, 8, animFrame % 4, 1, 240, 0, 0, 0);
                if (animFrame % 4 == 3) {
                    leftSoftkeyAnim = false;
                    leftSoftkeyDone = true;
                    softkeyReady = true;
                } else {
                    softkeyReady = false;
                }
            }
            textRenderer.drawText(graphics, left, 18, 245, 20);
        }
        if (right != null && right != "") {
            sprites[33].drawAllParts(graphics, 65, 240, 240, 1, 0, 0);
            // The right label follows the same pattern, ending in backPressed.
            if (exitRequested) {
                sprites[33].drawAnchor(graphics, 8, animFrame % 4, 172, 240, 0, 0, 0);
                if (animFrame % 4 == 3) {
                    exitRequested = false;
                    backPressed = true;
                    softkeyReady = true;
                } else {
                    softkeyReady = false;
                }
            }
            textRenderer.drawText(graphics, right, 222, 245, 24);
        }
    }

    private static void drawPurchaseDialog() {
        setColor(-2013265920);
        setClipRect(0, 0, 240, 260);
        fillRect(0, 0, 240, 260);
        drawPanel(0, 100, 240, 100);
        sprites[33].drawAllParts(graphics, 23, 0, 100, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 23, 242, 100, 1, 0, 0);
        sprites[33].drawAllParts(graphics, 24, 0, 100, 0, 0, 0);
        sprites[33].drawAllParts(graphics, 24, 242, 100, 1, 0, 0);
        textRenderer.frameIndex = 5;
        // cameraX selects the dialog text. Values 0 to 3 are the level-up message for that upgrade
        // column, and 4 to 7 are fixed messages.
        switch (cameraX) {
            case 0:
            case 1:
            case 2:
            case 3: {
                String str = getString(0, 87 + cameraX);
                int level = getUpgradeLevel(selectedUpgradeColumn, selectedUpgradeRow);
                if (cameraX == 0) {
                    str = new StringBuffer().append(" ").append(getString(0, 87)).toString();
                }
                if (cameraX == 1) {
                    str = new StringBuffer().append(" ").append(getString(0, 113)).toString();
                }
                if (cameraX == 2) {
                    str = new StringBuffer().append(" ").append(getString(0, 89)).toString();
                }
                if (cameraX == 3) {
                    str = new StringBuffer().append(" ").append(getString(0, 112)).toString();
                }
                // '#' stands for the new level digit
                String text = str.replace('#', (char) (level + 1 + 48));
                textRenderer.drawWrappedText(graphics, text, 120, 150, 3, 210, 0, -1);
                break;
            }
            case 4: {
                textRenderer.drawWrappedText(graphics, getString(0, 86), 120, 150, 3, 210, 0, -1);
                break;
            }
            case 5: {
                textRenderer.drawWrappedText(graphics, getString(0, 95), 120, 150, 3, 210, 0, -1);
                break;
            }
            case 6: {
                textRenderer.drawWrappedText(graphics, getString(0, 14), 120, 150, 3, 210, 0, -1);
                break;
            }
            case 7: {
                textRenderer.drawWrappedText(graphics, getString(0, 37), 120, 150, 3, 210, 0, -1);
                break;
            }
            default:
                break;
        }
        // Dialog 4 offers only the right key.
        if (cameraX == 4) {
            showMessage(getString(0, 18), "");
            return;
        }
        showMessage(getString(0, 16), getString(0, 15));
    }

    private static void loadIntroScreen() throws Exception {
        setClipRect(0, 0, 240, 260);
        setColor(16777215);
        fillRect(0, 0, 240, 260);
        try {
            if (animFrame == 1 && logoImage == null) {
                logoImage = Image.createImage("/logo.png");
            }
        }
        catch (Exception obj) {
            obj.printStackTrace();
        }
        drawImageCentered(logoImage, 120, 130, 3);
        drawProgressBar(animFrame, 47);
        // loading is spread over several frames
        if (animFrame == 2) {
            loadMainSprite();
            return;
        }
        if (animFrame == 7) {
            loadSounds();
            return;
        }
        if (animFrame == 12) {
            loadGameSprites();
            return;
        }
        if (animFrame == 17) {
            loadExtraSprite();
            CheckMarker.init(GloftSOFD.instance, GloftSOFD.display, 240, 260);
            // GL-Censored takes precedence. When it is present, BLOOD is not read. When neither is
            // set, censorEnabled keeps its earlier value.
            final String appProperty = ((MIDlet) GloftSOFD.instance).getAppProperty("GL-Censored");
            if (appProperty != null) {
                final String lowerCase = appProperty.trim().toLowerCase();
                // Only "true", ignoring case and surrounding spaces, turns censoring on here.
                censorEnabled = (lowerCase.compareTo("true") == 0);
                return;
            }
            final String appProperty2 = ((MIDlet) GloftSOFD.instance).getAppProperty("BLOOD");
            if (appProperty2 != null) {
                final String lowerCase2 = appProperty2.trim().toLowerCase();
                // Here a BLOOD value of "0" turns censoring on.
                censorEnabled = (lowerCase2.compareTo("0") == 0);
                return;
            }
        }
        else {
            if (animFrame == 22) {
                saveGame(false);
                return;
            }
            if (animFrame == 27) {
                loadStrings(0);
                return;
            }
            if (animFrame == 32) {
                loadTrigTable();
                return;
            }
            if (animFrame == 37) {
                loadIndexTable();
                return;
            }
            if (animFrame == 42) {
                return;
            }
            // The logo reference is dropped once loading ends, so the image can be reclaimed.
            if (animFrame >= 47) {
                logoImage = null;
                setState(23);
                soundEnabled = false;
                return;
            }
            System.gc();
        }
    }

    private static void loadSplashImage(final int n, final boolean b) {
        try {
            openResource("/1");
            // b loads frame set 1 and keeps frame n as the menu image. Otherwise frame set 2 is
            // loaded for fontImageB.
            if (b) {
                backdrop = loadFrame(1);
                backdrop.drawFrame(n, 0, -1, -1);
                menuImage = backdrop.images[n][0];
            }
            else {
                backdrop = loadFrame(2);
                backdrop.drawFrame(0, 0, -1, -1);
                fontImageB = backdrop.images[0][0];
            }
            backdrop.images[0][0] = null;
            closeResource();
        }
        catch (Exception obj) {
            obj.printStackTrace();
        }
    }

    private static void updateConfirmDialog() {
        setClipRect(0, 0, 240, 260);
        setColor(0);
        fillRect(0, 0, 240, 260);
        textRenderer.drawText(graphics, getString(0, 22), 120, 130, 3);
        showMessage(getString(0, 16), getString(0, 15));
        // The press only starts the key animation. The choice is applied on a later call once the
        // done flag is raised, and both choices lead to state 18, with sound off or on.
        if (isKeyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                animFrame = -1;
                return;
            }
        }
        else {
            if (backPressed) {
                backPressed = false;
                soundEnabled = false;
                setState(18);
                return;
            }
            if (isKeyPressed(262144)) {
                if (softkeyReady) {
                    leftSoftkeyAnim = true;
                    animFrame = -1;
                    return;
                }
            }
            else if (leftSoftkeyDone) {
                leftSoftkeyDone = false;
                soundEnabled = true;
                setState(18);
                startTrack(0);
            }
        }
    }

    private static void resetNewGame() {
        stageProgress = 0;
        lives = 11;
        levelIndex = 0;
        maxLevel = 0;
        setState(20);
        // Every save byte is zeroed before the fields are written. The timer fields are written
        // after resetTimers, so the save holds the values it leaves. saveData must be at least 76
        // bytes long.
        for (int i = 0; i < saveData.length; ++i) {
            writeByte(saveData, i, 0);
        }
        resetTimers();
        writeShort(saveData, 36, (short) 1);
        writeShort(saveData, 64, (short) animTime);
        writeShort(saveData, 66, (short) idleTimeout);
        writeShort(saveData, 68, (short) scrollX);
        writeShort(saveData, 70, (short) timerC);
        writeShort(saveData, 72, (short) timerB);
        writeShort(saveData, 74, (short) blinkCount);
        // The new save is written before restoreState runs.
        saveGame(true);
        restoreState();
        Actor.canFlee = false;
        Actor.keyRight = false;
        Actor.keyUp = false;
    }

    private static void updateMainMenu() {
        renderScene();
        setClipRect(0, 0, 240, 260);
        drawPanel2(20, 5, 200, 230);
        textRenderer.frameIndex = 2;
        if (gameState == 12) {
            sprites[37].drawAnchor(graphics, 2, 0, 120, 110, 0, 0, 0);
        }
        textRenderer.frameIndex = 0;
        textRenderer.drawWrappedText(graphics, getString(0, 27), 120, 156, 3, 200, 0, -1);
        showMessage(getString(0, 16), getString(0, 15));
        if (isKeyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                animFrame = -1;
                return;
            }
        }
        else {
            // Back unloads the level and saves before leaving for state 19.
            if (backPressed) {
                backPressed = false;
                unloadLevel();
                saveGame(true);
                updateLevelProgress(false);
                setState(19);
                return;
            }
            if (isKeyPressed(262144)) {
                if (softkeyReady) {
                    leftSoftkeyAnim = true;
                    animFrame = -1;
                    return;
                }
            }
            else if (leftSoftkeyDone) {
                leftSoftkeyDone = false;
                startTrack(-1);
                initGame();
            }
        }
    }

    private static void updateDifficultyMenu() {
        setClipRect(0, 0, 240, 260);
        drawPanel2(0, 0, 240, 260);
        textRenderer.frameIndex = 1;
        textRenderer.drawText(graphics, getString(0, 7), 120, 5, 17);
        textRenderer.drawText(graphics, getString(0, 7), 120, 5, 17);
        textRenderer.frameIndex = 0;
        // the first text is split over two pages
        if (helpPage == 0) {
            textRenderer.drawWrappedText(graphics, getString(0, 107), 120, 50, 17, 200, 0, 10);
        }
        else if (helpPage == 1) {
            textRenderer.drawWrappedText(graphics, getString(0, 107), 120, 50, 17, 200, 10, 20);
        }
        else {
            textRenderer.drawWrappedText(graphics, getString(0, 31 + helpPage - 1), 120, 130, 3, 200, 0, -1);
        }
        showMessage(getString(0, 18), getString(0, 17));
        textRenderer.drawWrappedText(graphics, new StringBuffer().append(helpPage + 1).append("/").append(4).toString(), 120, 245, 17, 200, 0, -1);
        if (isKeyPressed(262144)) {
            if (softkeyReady) {
                leftSoftkeyAnim = true;
                animFrame = -1;
            }
        }
        else if (leftSoftkeyDone || isKeyPressed(8256)) {
            leftSoftkeyDone = false;
            // The page count is fixed at 4 and wraps both ways: page 0 stepping back goes to page
            // 3.
            helpPage = ++helpPage % 4;
            startTrack(-1);
        }
        if (isKeyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                animFrame = -1;
            }
        }
        else if (backPressed) {
            backPressed = false;
            // Back returns to whatever state opened the help, and the next visit starts at page 0.
            setState(previousState);
            helpPage = 0;
        }
        if (isKeyPressed(4112)) {
            helpPage = (--helpPage + 4) % 4;
            startTrack(-1);
        }
    }

    public static final void updateTitleMenu() {
        setClipRect(0, 0, 240, 260);
        setColor(0);
        fillRect(0, 0, 240, 260);
        textRenderer.drawWrappedText(graphics, getString(0, 36), 120, 130, 3, 200, 0, -1);
        showMessage("", getString(0, 17));
        // State 7 is used only when CheckMarker reports it is available. Otherwise the game goes
        // straight to state 2.
        if (isKeyPressed(327712)) {
            startTrack(-1);
            if (CheckMarker.isAvailable()) {
                setState(7);
                CheckMarker.start(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
                return;
            }
            setState(2);
        }
    }

    private static void updateOptionsMenu() {
        CheckMarker.paint(graphics);
        // n stays 0 when no key is pressed. actionLatched is kept from frame to frame, so the
        // state changes only after a handled key other than the one that latches it.
        int n = 0;
        if (isKeyPressed(16388)) {
            n = 21;
            actionLatched = false;
        }
        else if (isKeyPressed(33024)) {
            n = 32;
            actionLatched = false;
        }
        else if (isKeyPressed(4112)) {
            n = 23;
            actionLatched = false;
        }
        else if (isKeyPressed(8256)) {
            n = 24;
            actionLatched = false;
        }
        else if (isKeyPressed(131072)) {
            n = 26;
            actionLatched = false;
        }
        else if (isKeyPressed(327712)) {
            n = 25;
            actionLatched = true;
        }
        if (CheckMarker.handleKey(n) && !actionLatched) {
            setState(2);
        }
    }

    /**
     * Maps a running counter to an animation frame. Mode 0 uses a 5-tick cycle (0,0,1,2,2). Mode 1
     * holds frame 0 for 10 of 14 ticks and then steps through 1 to 4. Mode 2 shows four frames for
     * 4 ticks each. Negative counters and other modes give 0.
     */
    public static final int getUpgradeTier(final int n, final int n2) {
        if (n2 == 0) {
            final int n3 = n % 5;
            if (n3 <= 1) {
                return 0;
            }
            if (n3 <= 2) {
                return 1;
            }
            return 2;
        }
        if (n2 == 1) {
            final int n4 = n % 14;
            if (n4 <= 9) {
                return 0;
            }
            if (n4 <= 10) {
                return 1;
            }
            if (n4 <= 11) {
                return 2;
            }
            if (n4 <= 12) {
                return 3;
            }
            return 4;
        }
        if (n2 == 2) {
            final int n5 = n % 16;
            if (n5 <= 3) {
                return 0;
            }
            if (n5 > 3 && n5 < 8) {
                return 1;
            }
            if (n5 >= 8 && n5 < 12) {
                return 2;
            }
            if (n5 >= 12 && n5 < 17) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Column 1 of side 0 is stored one higher than its level, which is why canUpgrade allows it to
     * 4 while the others stop at 3. Every column therefore tops out at level 3, except column 3,
     * which tops out at 2.
     */
    public static final int getUpgradeLevel(final int n, final int n2) {
        int n3 = 0;
        switch (n) {
            case 0: {
                n3 = Actor.spriteCount[n2];
                break;
            }
            case 1: {
                if (n2 == 0) {
                    n3 = Actor.actorList[n2] - 1;
                    break;
                }
                n3 = Actor.actorList[n2];
                break;
            }
            case 2: {
                n3 = Actor.rowOffsets[n2];
                break;
            }
            case 3: {
                n3 = Actor.actorCount[n2];
                break;
            }
            default:
                break;
        }
        return n3;
    }

    public static final boolean canUpgrade(final int n, final int n2) {
        switch (n) {
            case 0: {
                if (Actor.spriteCount[n2] < 3) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (n2 == 0) {
                    if (Actor.actorList[n2] < 4) {
                        return true;
                    }
                    return false;
                }
                if (Actor.actorList[n2] < 3) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (Actor.rowOffsets[n2] < 3) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (Actor.actorCount[n2] < 2) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The side is taken from selectedUpgradeRow, so that must already be set.
     */
    public static final void incrementUpgradeLevel(final int n) {
        switch (n) {
            case 0: {
                Actor.spriteCount[selectedUpgradeRow]++;
                return;
            }
            case 1: {
                Actor.actorList[selectedUpgradeRow]++;
                return;
            }
            case 2: {
                Actor.rowOffsets[selectedUpgradeRow]++;
                return;
            }
            case 3: {
                Actor.actorCount[selectedUpgradeRow]++;
                break;
            }
            default:
                break;
        }
    }

    public static final void drawUpgradeHeader(final int n) {
        if (!upgradeFromGame) {
            renderScene();
        }
        setColor(-587202560);
        fillRect(19, 2, 203, 240);
        if (Actor.allowSpecialA) {
            sprites[33].drawAnchor(graphics, 0, getUpgradeTier(animTick, 0), 120, 137, 0, 0, 0);
        }
        else {
            sprites[33].drawAllParts(graphics, 28, 120, 137, 0, 0, 0);
        }
        if (n == 0) {
            sprites[33].drawAllParts(graphics, 20, 92, 25, 0, 0, 0);
        }
        else {
            sprites[33].drawAllParts(graphics, 21, 92, 25, 0, 0, 0);
        }
        setColor(15692292);
        drawLine(19, 20, 19, 235);
        drawLine(219, 20, 219, 235);
    }

    public static final void drawUpgradeMenu() {
        drawUpgradeHeader(selectedUpgradeRow);
        for (int i = 0; i < 4; ++i) {
            if (Actor.allowSpecialB || i != 3) {
                final boolean maxed = !canUpgrade(i, selectedUpgradeRow);
                final int upgradeLevel = getUpgradeLevel(i, selectedUpgradeRow);
                // comboTable holds 3 costs per column and 12 per side. Side 1, column 2, level 1
                // is entry 12 + 6 + 1 = 19. A maxed column would index one past its block, so it
                // shows the last cost instead.
                final int n3 = selectedUpgradeRow * 12 + i * 3 + upgradeLevel;
                drawUpgradeRow(getString(0, 80 + i), getUpgradeLevel(i, selectedUpgradeRow), buttonMap[i + selectedUpgradeRow * 4], comboTable[n3 + (maxed ? -1 : 0)], 45, 85 + 30 * i, 150, barFillColors, barEdgeColors, maxed);
                if (selectedUpgradeColumn == i) {
                    sprites[33].drawAnchor(graphics, 1, getUpgradeTier(animFrame, 1), 32, 89 + i * 30, 0, 0, 0);
                    sprites[33].drawAnchor(graphics, 1, getUpgradeTier(animFrame, 1), 208, 89 + i * 30, 1, 0, 0);
                }
            }
        }
        sprites[31].drawAnchor(graphics, 9, 0, 190, 227, 0, 0, 0);
        drawNumber(bestScore, 170, 214, false);
        textRenderer.frameIndex = 5;
        if (animTick % 9 <= 5 && !dialogVisible) {
            textRenderer.drawWrappedText(graphics, getString(0, 111), 120, 205, 3, 200, 0, -1);
        }
        ++animTick;
        if (dialogVisible) {
            drawPurchaseDialog();
            return;
        }
        showMessage(getString(0, 18), "");
    }

    public static final void drawUpgradeRow(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int[] array, final int[] array2, final boolean b) {
        textRenderer.frameIndex = 5;
        textRenderer.drawText(graphics, new StringBuffer().append(s).append(" ").append(getString(0, 84)).append(n + 1).toString(), n4 - 1, n5 - 14, 20);
        int numberWidth = drawNumber(n3, n4 + n6, n5 - 12, false);
        numberWidth += 6;
        sprites[33].drawAllParts(graphics, 22, n4 + n6 - numberWidth, n5 - 12, 0, 0, 0);
        drawNumber(n2, n4 + n6 - numberWidth, n5 - 12, false);
        // The gauge length is width times paid divided by cost, for example 150 * 30 / 120 = 37
        // pixels. The cost must not be 0.
        drawGauge(n4, n5, n6, n6 * n2 / n3, array, array2);
    }

    private static boolean hasAffordableUpgrade() {
        for (int i = 0; i < 4; ++i) {
            if (canUpgrade(i, Actor.activeSide)) {
                final int upgradeLevel = getUpgradeLevel(i, Actor.activeSide);
                final int n = Actor.activeSide * 12 + i * 3 + upgradeLevel;
                final int n2 = comboTable[n];
                // buttonMap holds points already paid toward the next level, so only the remaining
                // cost has to be covered.
                if (bestScore >= n2 - buttonMap[Actor.activeSide * 4 + i]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void updateUpgradeMenu() {
        if (upgradeFromGame) {
            graphics.setColor(0);
            fillRect(0, 0, 240, 260);
        }
        drawUpgradeMenu();
        if (!dialogVisible) {
            if (Actor.allowSpecialA && isKeyPressed(12368)) {
                if (selectedUpgradeRow == 0) {
                    selectedUpgradeRow = 1;
                }
                else {
                    selectedUpgradeRow = 0;
                }
            }
            if (isKeyPressed(16388)) {
                --selectedUpgradeColumn;
                if (selectedUpgradeColumn < 0) {
                    selectedUpgradeColumn = 3;
                    if (!Actor.allowSpecialB) {
                        --selectedUpgradeColumn;
                    }
                }
            }
            else if (isKeyPressed(33024)) {
                ++selectedUpgradeColumn;
                // Column 3 can only be selected when allowSpecialB is set, and selection wraps at
                // both ends.
                if (selectedUpgradeColumn > (Actor.allowSpecialB ? 3 : 2)) {
                    selectedUpgradeColumn = 0;
                }
            }
        }
        if (!isKeyReleased(65568) && (!Actor.autoPilot || !isKeyHeld(65568)) || dialogVisible) {
            cameraY2 = 0;
        }
        else {
            // A maxed column opens dialog 5 instead of taking points.
            if (!canUpgrade(selectedUpgradeColumn, selectedUpgradeRow)) {
                dialogVisible = true;
                cameraX = 5;
                clearKeys();
                return;
            }
            if (bestScore > 0) {
                boolean b = false;
                final int n6 = getUpgradeLevel(selectedUpgradeColumn, selectedUpgradeRow) + selectedUpgradeRow * 12 + selectedUpgradeColumn * 3;
                // With autopilot and the key held, the whole remaining cost is paid at once, if
                // enough points are available.
                if (Actor.autoPilot && isKeyHeld(65568) && buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn] + bestScore >= comboTable[n6]) {
                    cameraY2 = comboTable[n6] - buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn];
                    incrementUpgradeLevel(selectedUpgradeColumn);
                    dialogVisible = true;
                    cameraX = selectedUpgradeColumn;
                    bestScore -= cameraY2;
                    if (!canUpgrade(selectedUpgradeColumn, selectedUpgradeRow)) {
                        // A maxed column keeps its paid amount equal to the full cost, so its
                        // gauge is drawn full. Otherwise paid restarts at 0 for the next level.
                        buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn] = comboTable[n6];
                        return;
                    }
                    buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn] = 0;
                    return;
                }
                // points are transferred a little more each frame while the key is held
                if (animTick % 5 == 0) {
                    ++cameraY2;
                }
                // The transfer is limited to the remaining points and to the remaining cost.
                // Running out opens dialog 4, and completing the cost raises the level and opens
                // that column's dialog.
                if (bestScore - cameraY2 <= 0) {
                    cameraY2 = bestScore;
                    dialogVisible = true;
                    cameraX = 4;
                }
                if (buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn] + cameraY2 >= comboTable[n6]) {
                    cameraY2 = comboTable[n6] - buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn];
                    incrementUpgradeLevel(selectedUpgradeColumn);
                    b = true;
                    dialogVisible = true;
                    cameraX = selectedUpgradeColumn;
                }
                bestScore -= cameraY2;
                buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn] += cameraY2;
                if (b && canUpgrade(selectedUpgradeColumn, selectedUpgradeRow)) {
                    buttonMap[selectedUpgradeRow * 4 + selectedUpgradeColumn] = 0;
                }
                sprites[17].frameIndex = 2;
                applyClip(0, 0, 240, 260);
                sprites[17].drawAnchor(graphics, 26, animTick % 7, 35, 108 + selectedUpgradeColumn * 30, 0, 0, 0);
                sprites[17].drawAnchor(graphics, 26, animTick % 7, 205, 108 + selectedUpgradeColumn * 30, 0, 0, 0);
            }
            else {
                cameraY2 = 0;
                dialogVisible = true;
                cameraX = 4;
                clearKeys();
            }
        }
        if (isKeyPressed(327712) && dialogVisible) {
            dialogVisible = false;
            clearKeys();
        }
        if (isKeyPressed(131072)) {
            if (softkeyReady) {
                exitRequested = true;
                animFrame = -1;
                return;
            }
        }
        else if (backPressed) {
            backPressed = false;
            // Leaving the menu from the game resumes the level. From the menu flow, the side that
            // was being viewed becomes the active side.
            if (upgradeFromGame) {
                startLevel(true);
                upgradeFromGame = false;
                return;
            }
            setState(8);
            Actor.activeSide = selectedUpgradeRow;
            Actor.setSideSprite(Actor.activeSide);
            dialogVisible = false;
            clearKeys();
        }
    }

    /**
     * Side 0 is preferred. The result is false only when every column on both sides is maxed.
     */
    private static boolean findUpgradableRow() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (canUpgrade(j, i)) {
                    selectedUpgradeRow = i;
                    return true;
                }
            }
        }
        return false;
    }

    private static void updatePauseMenu() {
        renderScene();
        drawMenuItems(1, 120, 40);
        // While locked, dialog 6 covers the menu and the selection cannot move, but
        // handleSelection still runs.
        if (menuLocked) {
            cameraX = 6;
            drawPurchaseDialog();
        }
        handleSelection(1);
        if (!menuLocked) {
            moveSelection(menuItems[1].length, false);
        }
    }
}
