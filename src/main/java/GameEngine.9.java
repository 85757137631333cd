import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine extends Canvas implements Runnable {
    static Sprite textRenderer;
    public static Sprite[] sprites;
    private static Image menuImage;
    private static Image hudImage;
    public static Graphics graphics;
    public static boolean running;
    static int frameCount;
    static int tickCount;
    long frameStart;
    static boolean debugFlag = false;
    public static int menuIndex = 0;
    public static int columnIndex = 0;
    public static int[] levelCoordsA = new int[]{73, 100, 120, 53, 167, 100, 120, 147,
            73, 100, 74, 100, 120, 54, 166, 100, 120, 146,
            74, 100, 75, 100, 120, 55, 165, 100, 120, 145,
            75, 100};
    public static int[] altStepTable = new int[]{64, 100, 120, 44, 176, 100, 120, 156};
    public static boolean altFlag = false;
    public static int cameraOffsetY = -41;
    public static int cursorTick;
    public static int gridStep = 5;
    public static int idleTimeout = 60;
    public static int animTime = 60;
    public static int scrollX = 0;
    public static int timerB = 60;
    public static int timerC = 60;
    public static int blinkCount = 0;
    public static int gameState;
    public static int previousState;
    public static final int[] screenSizes = {636, 420, 660, 480};
    public static int animFrame;
    public static long lastTickTime;
    public static long elapsedTime;
    public static int frameDelta;
    public static int cameraY;
    public static boolean scriptRunning;
    public static int dropX;
    public static int dropY;
    public static Actor playerActor;
    static int[] lookupTable;
    private static boolean purchaseDialogOpen;
    private static boolean singleItemView;
    private static Sprite backdrop;
    public static int animTick;
    public static int levelIndex;
    public static int animStart;
    public static int stageType;
    public static Actor bossActor;
    static byte[] inputBuffer;
    static byte[] outputBuffer;
    private static short[] probTable;
    private static int currentMenu;
    public static int selectedIndex;
    private static byte[][] menuItems;
    public static int cursorOffsetY;
    public static boolean cursorAnimating;
    public static boolean cursorAnimEnded;
    public static boolean cursorLastFrame;
    static int menuFocusTick;
    public static byte[][][] scriptData;
    public static short[] scriptIds;
    public static short[] scriptStates;
    public static int[][] scriptOffsets;
    public static boolean scriptsHalted;
    public static boolean skipRequested;
    public static boolean skipAllowed;
    public static boolean skipPending;
    public static int pendingIndex;
    public static int queuedCount;
    public static int[] queuedIds;
    public static byte[] queuedModes;
    public static boolean scriptFinished;
    static boolean godMode;
    public static boolean settingOn;

    // LZMA decoder; the decoded bytes go into outputBuffer
    static final void decodeLzma(int probBytes, int lc, int lp, int pb, byte[] inBytes, int outSize) {
        int inLength = inBytes.length;
        // Each literal coder needs 768 probabilities, and there are 2^(lc+lp) of them after the
        // 1846 fixed ones. With lc=3 and lp=0 this is 1846 + 6144 = 7990 entries.
        int probCount = 1846 + (768 << lc + lp);

        short[] probs = probTable;
        int state = 0;
        int prevMatch = 0;
        int prevByte = 0;

        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;

        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        int spare = 0;

        int len;

        if (probBytes < probCount * 2) {
            return;
        }

        for (int p = 0; p < probCount; p++) {
            // 1024 is half of the 11-bit probability range, so every bit starts out equally
            // likely.
            probs[p] = 1024;
        }

        initRangeDecoder(inBytes, inLength);
        while (outPos < outSize) {
            int posState = outPos & posMask;

            // The probability array is one flat table. The constants passed to decodeBit,
            // decodeLength and the tree decoders are start offsets of its sections, so they must
            // stay consistent with the 1846 used for literals.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // Chooses the literal coder from the low lp bits of the position and the top lc
                // bits of the previous byte. With lc=3, lp=0 and a previous byte of 0xA5, this is
                // 1846 + 768*5 = 5686.
                int litIndex = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // After a literal, states 0-3 fall to 0, 4-9 drop by 3 and 10-11 drop by 6. This
                // keeps the state within 0..11, which the per-state tables at 192 to 240 depend
                // on.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }

                // The first literal after a match is decoded against the byte at distance rep0,
                // which must already be in outputBuffer.
                if (prevMatch != 0) {
                    prevByte = decodeSymbol(litIndex, outputBuffer[outPos - rep0]) & 0xFF;
                    prevMatch = 0;
                } else {
                    prevByte = decodeTree8(litIndex) & 0xFF;
                }

                outputBuffer[outPos++] = (byte) prevByte;
                continue;
            }

            prevMatch = 1;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        // A one-byte repeat of rep0 with no length field.
                        state = state < 7 ? 9 : 11;
                        prevByte = outputBuffer[outPos - rep0] & 0xFF;
                        outputBuffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // The chosen distance moves to the front and the ones before it shift back one
                    // slot; the ones behind it keep their place.
                    int rep;
                    if (decodeBit(216 + state) == 0) {
                        rep = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            rep = rep2;
                        } else {
                            rep = rep3;
                            rep3 = rep2;
                        }

                        rep2 = rep1;
                    }

                    rep1 = rep0;
                    rep0 = rep;
                }

                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // A new match pushes every stored distance back one slot, and rep3 is dropped.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // len is still 0-based here, so match lengths 2, 3, 4 and 5 or more each get their
                // own slot coder.
                int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                if (posSlot >= 4) {
                    // For posSlot 9, bits is 3 and distBase is 3 << 3 = 24, so the reverse bits
                    // add 0..7 for a value of 24..31.
                    int bits = (posSlot >> 1) - 1;
                    int distBase = (2 | posSlot & 1) << bits;
                    if (posSlot < 14) {
                        rep0 = distBase + decodeReverseBits(688 + distBase - posSlot - 1, bits);
                    } else {
                        int base;
                        // Slots 14 and up read the middle bits directly and only the low 4 bits
                        // through the coder at 802.
                        rep0 = (base = distBase + (decodeDirectBits(bits - 4) << 4)) + decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = posSlot;
                }

                // The stream codes the distance minus one; after this, rep0 is the number of bytes
                // to step back.
                rep0++;
            }

            // Lengths are coded minus the minimum match of 2.
            len += 2;
            // The copy stops at outSize even in the middle of a match, so the last match may be
            // cut short.
            do {
                prevByte = outputBuffer[outPos - rep0] & 0xFF;
                outputBuffer[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }
    }

    // 13-byte header: properties byte, dictionary size, uncompressed size
    public static final void decompress(byte[] data) throws Exception {
        byte[] header = new byte[13];
        // The body is everything after the 13 header bytes; data shorter than that gives a
        // negative array size and throws.
        byte[] body = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, body, 0, body.length);
        int props[] = new int[5];

        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }

        int outLength = 0;
        for (int i = 0; i < 4; i++) {
            // Only the low four bytes of the size field are read, little-endian: bytes 00 10 00 00
            // give 4096.
            outLength += (header[i + 5] & 0xFF) << (i << 3);
        }

        int code = props[0];
        int pb = 0;
        // The properties byte packs pb*45 + lp*9 + lc; a value of 93 gives pb=2, lp=0, lc=3.
        while (code >= 45) {
            pb++;
            code -= 45;
        }

        int lp = 0;
        while (code >= 9) {
            lp++;
            code -= 9;
        }

        int lc = code;
        int probCount = 1846 + (768 << lc + lp);

        outputBuffer = new byte[outLength];
        probTable = new short[probCount];
        decodeLzma(probCount * 2, lc, lp, pb, body, outLength);
        // The probability table and inputBuffer are dropped straight after decoding; outputBuffer
        // stays for the caller to take.
        probTable = null;
        inputBuffer = null;

        System.gc();
    }

    /**
     * Reads a resource laid out as a 4-byte big-endian length followed by that many compressed
     * bytes. Any failure, including a missing resource, returns null.
     */
    public static final InputStream openResource2(String path) {
        try {
            DataInputStream stream;
            byte[] data = new byte[(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readInt()];
            stream.readFully(data);
            stream.close();

            decompress(data);

            ByteArrayInputStream stream1 = new ByteArrayInputStream(outputBuffer);
            // The stream keeps its own reference to the array, so clearing the field here does not
            // affect what the caller reads.
            outputBuffer = null;

            return stream1;

        } catch (Exception ex) {
            return null;
        }
    }

    private void drawMainScreen() {
        checkCheatCode();

        setClipRect(0, 0, 240, 260);

        if (menuImage == null) {
            loadSplashImage(0, true);
        }

        backdrop.drawAllParts(graphics, 0, 120, 120, 0, 0, 0);

        if (godMode) {
            textRenderer.frameIndex = 0;
            textRenderer.drawText(graphics, "is GOD MODULE!", 237, 20, 9);
        }

        if (godMode) {
            graphics.setColor(16777215);
            graphics.drawString("level :" + levelIndex, 0, 10, 0);
            // In god mode each held key press advances the level, wrapping from 10 back to 0.
            if (isKeyHeld(1)) {
                ++levelIndex;
            }
            if (levelIndex > 10) {
                levelIndex = 0;
            }

            if (isKeyHeld(2048)) {
                // Clearing menuImage makes the next pass through the main screen reload the splash
                // image.
                menuImage = null;
                setState(9);
            }
        }

        textRenderer.frameIndex = 0;
        drawSelectedItem(currentMenu, 120, 195);
        textRenderer.frameIndex = 0;

        // While the purchase dialog is open, it takes the input instead of the menu.
        if (purchaseDialogOpen) {
            drawPurchaseDialog();
        } else {
            moveSelection(menuItems[currentMenu].length, true);
        }
        handleSelection(currentMenu);
    }

    private static String getItemLabel(int menu, int index) {
        return getString(0, menuItems[menu][index]);
    }

    private static void drawMenuItems(int menu, int left, int top) {
        if (menu == 1) {
            // Rows are 35 pixels apart from 26, so the cursor drawn at 52 + cursorOffsetY lands on
            // the selected row: index 2 gives 44, then 96.
            cursorOffsetY = 35 * selectedIndex - 26;

            for (int slot = 0; slot < 6; slot++) {
                sprites[33].drawAllParts(graphics, 66, 52, 26 + slot * 35, 0, 0, 0);
            }
        }

        int animFn;
        int frame;

        if (cursorAnimating) {
            // The cursor animation runs frames 0 to 3 and ends itself on frame 3, leaving
            // cursorAnimEnded set.
            frame = animFrame % 4;
            animFn = 14;
            sprites[33].drawAnchor(graphics, animFn, frame, 52, 52 + cursorOffsetY, 0, 0, 0);
            if (frame == 3) {
                cursorAnimating = false;
                cursorAnimEnded = true;
                cursorLastFrame = true;
            } else {
                cursorLastFrame = false;
            }
        }

        int offsetY = 0;
        for (int item = 0; item < menuItems[menu].length; item++) {
            // items 4 and 5 of menus 0 and 2 are shown only when the options allow them
            if (!((menu == 0 || menu == 2) && ((!MenuOptions.isEnabled() && (menuItems[menu][item] == 4 || menuItems[menu][item] == 5)) || (MenuOptions.isEnabled() && !MenuOptions.isSecondaryEnabled() && menuItems[menu][item] == 5)))) {
                String label;

                label = getItemLabel(menu, item);
                if ((menu == 0 || menu == 2) && MenuOptions.isEnabled() && menuItems[menu][item] == 4) {
                    textRenderer.frameIndex = (selectedIndex == item) ? 4 : 2;
                } else if ((menu == 0 || menu == 2) && MenuOptions.isEnabled() && MenuOptions.isSecondaryEnabled() && menuItems[menu][item] == 5) {
                    textRenderer.frameIndex = (selectedIndex == item) ? 4 : 2;
                } else if (menu == 1) {
                    textRenderer.frameIndex = (selectedIndex == item) ? 2 : 5;
                } else {
                    textRenderer.frameIndex = (selectedIndex == item) ? 4 : 5;
                }
                if (menuItems[menu][item] == 6) {
                    textRenderer.drawText(graphics, label + ": " + (settingOn ? getString(0, 23) : getString(0, 24)), left, top + offsetY * 35, 3);
                } else {
                    textRenderer.drawText(graphics, label, left, top + offsetY * 35, 3);
                }
                if (menuItems[menu][item] == 4) {
                    MenuOptions.drawPrimaryIcon(graphics, hudImage, left + Sprite.textWidth / 2 + 5, top + offsetY * 35, 6);
                } else if (menuItems[menu][item] == 5) {
                    MenuOptions.drawSecondaryIcon(graphics, hudImage, left + Sprite.textWidth / 2 + 5, top + offsetY * 35, 6);
                }
                // Hidden items do not advance offsetY, so the visible rows stay packed without
                // gaps.
                offsetY++;

            }

        }

        animTick++;

        showMessage(menu == 1 ? getString(0, 18) : "", getString(0, 21));
    }

    private static void drawSelectedItem(int menu, int left, int top) {
        String label;
        int frame;
        int animFn;

        setColor(0);
        fillRect(0, 240, 240, 20);
        sprites[33].drawAllParts(graphics, 66, 52, 180, 0, 0, 0);

        if (cursorAnimating) {
            frame = animFrame % 4;
            animFn = 14;
            sprites[33].drawAnchor(graphics, animFn, frame, 52, 180, 0, 0, 0);
            if (frame == 3) {
                cursorAnimating = false;
                cursorAnimEnded = true;
                cursorLastFrame = true;
            } else {
                cursorLastFrame = false;
            }
        }

        label = getItemLabel(menu, selectedIndex);
        if (menuItems[menu][selectedIndex] == 6) {
            label += ": " + (settingOn ? getString(0, 23) : getString(0, 24));
        }
        if (menuItems[menu][selectedIndex] != 5 && menuItems[menu][selectedIndex] != 4) {
            textRenderer.frameIndex = 0;
        } else {
            textRenderer.frameIndex = 2;
        }
        textRenderer.drawText(graphics, label, left, top, 3);
        if (menuItems[menu][selectedIndex] == 4) {
            MenuOptions.drawPrimaryIcon(graphics, hudImage, left + 5, top + 20, 3);
        } else if (menuItems[menu][selectedIndex] == 5) {
            MenuOptions.drawSecondaryIcon(graphics, hudImage, left + 5, top + 20, 3);
        }

        textRenderer.measureText(label);

        animFn = 16;
        // menuFocusTick is clamped at 1, so after the first frame the arrow shows frame 1 while
        // its key is held and frame 0 otherwise.
        frame = menuFocusTick % (isKeyHeld(4112) ? 2 : 1);
        sprites[33].drawAnchor(graphics, animFn, frame, 50, 182, 0, 0, 0);

        animFn = 12;
        frame = menuFocusTick % (isKeyHeld(8256) ? 2 : 1);
        sprites[33].drawAnchor(graphics, animFn, frame, 192, 182, 0, 0, 0);

        if (++menuFocusTick > 1) {
            menuFocusTick = 1;
        }
        animTick++;

        // singleItemView is true only during this showMessage call.
        singleItemView = true;
        showMessage(menu == 1 ? getString(0, 18) : "", getString(0, 21));
        singleItemView = false;
    }

    // Moves the selection back or forward, skipping items 4 and 5 when they are hidden
    private static void moveSelection(int count, boolean horizontal) {
        // Guards the modulo below against a zero count.
        if (count <= 0) {
            return;
        }
        if (isKeyHeld(horizontal ? 4112 : 16388)) {
            playMenuSound(-1);
            // Adding count-1 and taking the remainder steps back one with wrap: index 0 of 6
            // becomes 5.
            selectedIndex += count - 1;
            selectedIndex %= count;
            if (currentMenu == 0 || currentMenu == 2) {
                if (horizontal) {
                    animTick = 0;
                }
                if (menuItems[currentMenu][selectedIndex] == 5) {
                    if (!MenuOptions.isEnabled()) {
                        // Landing on item 5 with options off steps back two more, passing item 4.
                        // This assumes item 4 sits directly before item 5.
                        selectedIndex += count - 2;
                        selectedIndex %= count;
                        return;
                    }
                    if (MenuOptions.isEnabled() && !MenuOptions.isSecondaryEnabled()) {
                        selectedIndex += count - 1;
                        selectedIndex %= count;
                        return;
                    }
                }
            }
        } else if (isKeyHeld(horizontal ? 8256 : 33024)) {
            if (horizontal) {
                animTick = 0;
            }
            playMenuSound(-1);
            selectedIndex++;
            selectedIndex %= count;
            if (currentMenu == 0 || currentMenu == 2) {
                if (menuItems[currentMenu][selectedIndex] == 4) {
                    if (!MenuOptions.isEnabled()) {
                        // Moving forward onto a hidden item 4 jumps two, which also skips item 5
                        // only when it directly follows 4.
                        selectedIndex += 2;
                        selectedIndex %= count;
                        return;
                    }
                } else if (menuItems[currentMenu][selectedIndex] == 5 && MenuOptions.isEnabled() && !MenuOptions.isSecondaryEnabled()) {
                    selectedIndex++;
                    selectedIndex %= count;
                }
            }
        }
    }

    /**
     * Layout: a count byte, then per table a little-endian 2-byte id, an entry-count byte and two
     * skipped bytes. Each entry holds a kind byte, one skipped byte, two more for kinds 2 and 3,
     * and a little-endian script count. Each script then holds two bytes, an op count and its ops.
     * This pass only measures each entry.
     */
    public static final void parseTables(byte[] data) {
        int pos = 0;
        int tableCount = (short) data[pos++];

        scriptData = new byte[tableCount][][];
        scriptIds = new short[tableCount];
        scriptOffsets = new int[tableCount][];

        for (int table = 0; table < tableCount; table++) {
            scriptIds[table] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;

            byte entryCount = data[pos++];
            pos += 2;
            scriptData[table] = new byte[entryCount][];
            scriptOffsets[table] = new int[entryCount];

            for (int entry = 0; entry < entryCount; entry++) {
                int entryStart = pos;
                byte kind = data[pos++];
                pos++;

                switch (kind) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                }

                int scriptCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                int codeStart = pos;

                for (int script = 0; script < scriptCount; script++) {
                    pos += 2;
                    byte opCount = data[pos++];

                    for (int opIndex = 0; opIndex < opCount; opIndex++) {
                        byte op;
                        // Bytes are signed, so opcodes above 127 read as negative. Like any
                        // unlisted opcode below 100, they take no argument bytes.
                        if ((op = data[pos++]) >= 100) {
                            pos += argCount(op);
                        } else {
                            switch (op) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Ops 34, 35 and 36 take 4, 6 and 8 argument bytes.
                                    pos += ((op - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Ops 37, 38 and 39 take 2, 4 and 6 argument bytes.
                                    pos += (op - 34) % 3 + 1 << 1;
                                    break;
                            }
                        }
                    }
                }

                // the code offset is appended as two bytes after the entry
                int length = pos - entryStart;
                scriptData[table][entry] = new byte[length + 2];
                // Example: a kind-2 entry has 6 header bytes before its scripts, so its offset is
                // 6.
                scriptOffsets[table][entry] = codeStart - entryStart;
                System.arraycopy(data, entryStart, scriptData[table][entry], 0, length);
                scriptData[table][entry][length] = (byte) (scriptOffsets[table][entry] & 255);
                scriptData[table][entry][length + 1] = (byte) (scriptOffsets[table][entry] >> 8 & 255);
            }
        }

        scriptStates = new short[tableCount];
        resetTables();
    }

    /**
     * State -1 is unset, 0 marks a table running and -2 finished; hasUnqueuedLoaded counts any
     * state of 0 or more.
     */
    public static final void resetTables() {
        scriptsHalted = false;

        for (int table = 0; table < scriptStates.length; table++) {
            scriptStates[table] = -1;
        }

        for (int table = 0; table < scriptIds.length; table++) {
            byte[][] entries = scriptData[table];

            for (int entry = 0; entry < entries.length; entry++) {
                byte[] code = entries[entry];
                // Reloads each entry's position from the two trailer bytes written by parseTables.
                scriptOffsets[table][entry] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
            }
        }

    }

    public static final void releaseTables() {
        scriptData = (byte[][][]) null;
        scriptIds = null;
        scriptStates = null;
        scriptOffsets = (int[][]) null;
    }

    public static final void activateTable(int table) {
        scriptFinished = false;
        scriptRunning = true;
        scriptStates[table] = 0;
        animStart = 35;
        // Keys are cleared so the press that started the script is not read by it.
        clearKeys();
        Actor.scriptStep = 0;
        Actor.enterScript(bossActor);

    }

    /**
     * Unlike setTableActive, this leaves the entry offsets where they are.
     */
    public static final void setTableReady(int table) {
        scriptStates[table] = 0;
    }

    /**
     * Differs from setTableActive only in the state written; both rewind the offsets from the
     * trailers.
     */
    public static final void setTableIdle(int table) {
        scriptStates[table] = -2;
        byte[][] entries = scriptData[table];

        for (int entry = 0; entry < entries.length; entry++) {
            byte[] code = entries[entry];
            scriptOffsets[table][entry] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
        }

    }

    public static final void setTableActive(int table) {
        scriptStates[table] = 0;
        byte[][] entries = scriptData[table];

        for (int entry = 0; entry < entries.length; entry++) {
            byte[] code = entries[entry];
            scriptOffsets[table][entry] = (code[code.length - 2] & 255) + (code[code.length - 1] << 8 & 255);
        }

    }

    /**
     * Marks the table finished (-2) and stops the running script.
     */
    public static final void beginTableLoad(int table) {

        scriptFinished = true;
        scriptRunning = false;
        scriptStates[table] = -2;

        if (gameState != 15) {
            animStart = 0;
        }

        // dropX is set only for tables not in the queue; dropY is set for every level except 1, 4
        // and 9.
        if (!isQueued(table)) {
            dropX = 1;
        }
        if (levelIndex != 9 && levelIndex != 4 && levelIndex != 1) {
            dropY = 1;
        }

        skipAllowed = true;
        skipPending = false;
        pendingIndex = -1;
        clearCineActors();
        // Stage types 17 and 18 keep the current state after the table ends.
        if (stageType != 17 && stageType != 18) {
            endState();
        }
        Actor.resetFighter(bossActor);

    }

    public static final int indexOfTable(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        // Returns -1 when no table has the id.
        return -1;
    }

    public static final void loadPendingTables() {
        // The skip key only works while skipAllowed. It also lifts a halt so the loop below still
        // runs this frame.
        if (isKeyHeld(131072) && skipAllowed) {
            skipRequested = true;
            scriptsHalted = false;
            clearKeys();
        }

        if (scriptsHalted) {
            return;
        }

        // Queued tables are skipped here and run by loadQueuedTables with their own mode; all
        // others run with mode 1.
        for (int table = 0; table < scriptIds.length; table++) {
            boolean found = false;

            for (int slot = 0; slot < queuedCount; slot++) {
                if (table == queuedIds[slot]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                runScripts(table, found, 1);
            }
        }
    }

    public static final void loadQueuedTables() {
        for (int slot = 0; slot < queuedCount; slot++) {
            runScripts(queuedIds[slot], true, queuedModes[slot]);
        }
    }

    public static final boolean isQueued(int table) {
        boolean found = false;
        for (int slot = 0; slot < queuedCount; slot++) {
            if (table == queuedIds[slot]) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static final boolean hasUnqueuedLoaded() {
        if (scriptStates != null) {
            for (int table = 0; table < scriptStates.length; table++) {
                if (scriptStates[table] >= 0) {
                    int queued = 0;
                    for (int slot = 0; slot < queuedCount; slot++) {
                        if (table == queuedIds[slot]) {
                            queued = 1;
                            break;
                        }
                    }
                    if (0 == queued) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
