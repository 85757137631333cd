import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameEngine extends Canvas implements Runnable {
    static Sprite gfont;
    public static Sprite[] sprites;
    private static Image menuImage;
    public static Graphics g;
    public static boolean initialized;
    static int viewMode;
    static int viewState;
    static int viewStep;
    public static int[] colorTable;
    public static Image bufferImage;
    long startTime;
    static boolean exitRequested = false;
    public static int pendingKey = -256;
    public static boolean singleKeyMode = false;
    static boolean ready = false;
    public static int menuSelection;
    public static int mgsPanimTimer = 60;
    public static int maxTimer = 60;
    public static int timerOffset = 0;
    public static int baseTimer = 60;
    public static int bonusCount = 0;
    public static int extraCount = 0;
    public static long elapsedTime = 0L;
    public static int gameState;
    public static int previousState;
    public static final int[] screenRect = {636, 420, 660, 480};
    public static int animFrame;
    public static long lastTime;
    public static long frameTime;
    public static long pauseTime;
    public static int frameCount;
    public static boolean isPaused = false;
    public static boolean hasFocus;
    static int mspectralTimer = -1;
    static int mppointXS;
    static int mppointYS;
    public static int scrollOffset;
    static final int[] keyTable;
    public static int mscrollerY;
    public static int ext_init_;
    public static int cameraX1;
    public static int cameraY1;
    public static int viewX;
    public static int viewY;
    public static int shakeX;
    public static int shakeY;
    public static int[] levelData;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static Actor focusActor;
    static int[] actorIds;
    private static Sprite backdrop;
    public static boolean menuActive;
    public static boolean gameLoaded;
    static boolean levelLoaded;
    public static int levelIndex;
    public static int hiddenLayer;
    public static int hudOffset;
    public static int hudY;
    public static boolean mpushOp;
    public static String mscrollerText;
    public static String mscrollerImage;
    public static int mscrollerX;
    public static int mscrollerW;
    public static int mscrollerId;
    public static int mscrollerType;
    public static int mscrollerLines;
    public static int countBK;
    public static Actor gplayer;
    public static int levWidth;
    public static int levHeight;
    public static byte[][][] mevS;
    public static short[] mevP;
    public static int[][] mevT;
    public static boolean mcutscene;
    public static boolean mspectral;
    public static int mspanim;
    public static int mmarkedDistr;
    static final int[] opArgSizes;
    static int mgem;
    static boolean mforceLevel;
    static boolean mforceCont;
    static int evictor;
    static int contMap;
    static final int[] mcontinueKeys;
    static final int[] promptSprites;
    static boolean scriptJump;
    static final int seedSize;
    static byte[] seedRecord;
    public static boolean seedLoaded;
    public static int unlockFlags;
    static int keysPressed;
    static int pendingPressed;
    static int keysHeldRaw;
    static int keysHeld;
    static int holdFrames;
    static int keysReleased;
    static int pendingReleased;
    static int lastPressed;
    static int pressAge;
    static int cheatPos;
    static boolean cheatEnabled;
    static final int[] cheatKeys;
    static short[] particleX;
    static byte[] particleColor;
    static byte[] particleFrame;
    static byte[] particleVariant;
    static short[] particleY;
    static byte[] particleSpeedY;
    static byte[] particleSpeedX;
    static byte[] particleNextSpeedX;
    static boolean particlesReady;
    static int sparkCount;
    static boolean sparksEnabled;
    static boolean flashActive;
    static int flashFrame;
    static boolean flashLong;
    static final int[] flashColors;
    public static final int[] sparkColors;

    public static final void runScripts(int h, boolean lvp, int ssType) {
        Actor target = null;
        if(mevP[h] < 0) {
            return;
        } else {
            if(Actor.disabled) {
                Actor.frameSkip++;
                // During a forced level the first new key press removes the prompt actor. Only the
                // key in mcontinueKeys[mgem] sets mforceCont. The removal happens once because
                // parent is nulled.
                if(mforceLevel && anyKeyHeld()) {
                    if(!mforceCont && gplayer.parent != null) {
                        if(isKeyHeld(mcontinueKeys[mgem])) {
                            mforceCont = true;
                        }

                        removeActor(gplayer.parent);
                        gplayer.parent = null;
                    }

                    Actor.stopTracking();
                }

                // While actors are disabled the table advances only on some frames. With
                // frameSkipRate 3 it continues when frameSkip is 3, 6 or 9 and returns otherwise.
                if((Actor.frameSkip + 1) % Actor.frameSkipRate != 1) {
                    return;
                }
            }

            boolean more = true;
            byte[][] cs = mevS[h];
            // c is this table's step counter read before the increment, so the first call runs
            // step 0. Every block below compares its own step d2 against it.
            int c = mevP[h]++;

            // for each script in the table
            for(int i = 0; i < cs.length; i++) {
                Actor motf = null;
                byte[] script = cs[i];

                // if some data remains
                if(mevT[h][i] < script.length - 2) {
                    byte type = script[0];

                    switch(type) {
                        case 2: {
                            int otid = (script[2] & 255) + ((script[3] & 255) << 8);
                            motf = findActorById(otid);
                            break;
                        }

                        case 3: {
                            short otid = (short)((script[2] & 255) + ((script[3] & 255) << 8));
                            // Packs the actor type, table and script slot into one id, so each
                            // script gets its own cutscene actor. Example: otid 5, h 2, i 1 gives
                            // 327680 + 512 + 1 = 328193.
                            int ntid = (otid << 16) + (h << 8) + i;
                            motf = findCineActorById(ntid);

                            // spawn a cutscene actor the first time this script runs
                            if(motf == null) {
                                gplayer.configureSpawn(-2, otid, 0, 0, 0, 200, false);
                                motf = Actor.nCreating;
                                if(otid == 31) {
                                    motf.flags |= 4096;
                                }

                                motf.uid = ntid;
                                motf.facingLeft = false;
                                // Clears bit 0, the bit that facingLeft mirrors elsewhere in this
                                // method.
                                motf.flags &= -2;
                                addCineActor(motf);
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    int d = mevT[h][i];
                    int X2 = 0;
                    int Y2 = 0;
                    int c2 = -1;
                    // Steps are little-endian signed 16-bit values. Bytes 0x2C 0x01 give 300.
                    int d2 = (short)((script[d] & 255) + ((script[d + 1] & 255) << 8));
                    d += 2;
                    // nOps is read as a signed byte, so a count of 128 or more runs no ops.
                    int nOps = script[d++];
                    for(int op = 0; op < nOps; op++) {
                        int op2;
                        if((op2 = script[d++]) >= 100) { // opcodes from 100 up read their own arguments
                            // runOp returns the argument size even on steps where it does nothing,
                            // so d stays aligned with the next opcode.
                            d += runOp(op2, script, d, c, d2, motf);
                        }
                        // position keyframes for the camera or the actor
                        else if(op2 == 11 || op2 == 12 || op2 == 21 || op2 == 31 || op2 == 41) {
                            int nX = (short)((script[d] & 255) + ((script[d + 1] & 255) << 8));
                            d += 2;
                            int nY = (short)((script[d] & 255) + ((script[d + 1] & 255) << 8));
                            d += 2;
                            if(c <= d2) {
                                c2 = d2;
                                X2 = nX;
                                Y2 = nY;
                                if(op2 == 12) {
                                    // Subtracts half of the 240 by 260 view, so the point ends up
                                    // in the middle of the screen.
                                    X2 -= 240 / 2;
                                    Y2 -= 260 / 2;
                                }

                                // Camera targets are clamped so the view stays inside the level.
                                // Example: levWidth 1000 keeps X2 within 0 to 760.
                                if(op2 == 11 || op2 == 12) {
                                    if(X2 < 0) {
                                        X2 = 0;
                                    } else if(X2 > levWidth - 240) {
                                        X2 = levWidth - 240;
                                    }

                                    if(Y2 < 0) {
                                        Y2 = 0;
                                    } else if(Y2 > levHeight - 260) {
                                        Y2 = levHeight - 260;
                                    }
                                }
                            }

                            // A type 3 actor on step 0 snaps to its first keyframe instead of
                            // sliding there from its spawn point.
                            if(type == 3 && c == 0 && d2 == 0) {
                                motf.posX = nX;
                                motf.posY = nY;
                            }
                        }
                        // Animation actions
                        else if(op2 == 22 || op2 == 32 || op2 == 42) {
                            if(d2 <= c) {
                                int anim = script[d];
                                if(anim < 0) {
                                    anim += 256;
                                }

                                motf.forceAnim(anim);
                            }

                            d++;
                        }
                        // Flag actions
                        else if(op2 == 23 || op2 == 24 || op2 == 43 || op2 == 44) {
                            int n43 = script[d] & 0xFF;
                            int temp_n43 = script[d + 1] & 0xFF;
                            n43 = n43 | temp_n43 << 8;
                            temp_n43 = script[d + 2] & 0xFF;
                            n43 = n43 | temp_n43 << 16;
                            temp_n43 = script[d + 3] & 0xFF;
                            n43 = n43 | temp_n43 << 24;
                            if(d2 <= c) {
                                if(op2 == 23 || op2 == 43) { // apply actions
                                    if((n43 & 1) != 0) {
                                        // Bit 0 of the low half is copied to bit 16, so after the
                                        // shift it reaches flags bit 0, the facing bit. Only the
                                        // upper 16 bits of the value reach flags.
                                        n43 |= 65536;
                                    }

                                    motf.flags |= n43 >> 16;
                                    motf.facingLeft = (motf.flags & 1) != 0;
                                } else { // remove actions
                                    if((n43 & 1) != 0) {
                                        n43 |= 65536;
                                    }

                                    motf.flags &= ~(n43 >> 16);
                                }
                            }

                            // 24 and 44 resync facingLeft from the flags on every pass, even
                            // before their step.
                            if(op2 == 24 || op2 == 44) {
                                motf.facingLeft = (motf.flags & 1) != 0;
                            }

                            d += 4;
                        }
                        // script events with one to three arguments
                        else if(op2 >= 34 && op2 <= 39) {
                            if(op2 <= 36) {
                                int id = (script[d] & 255) + ((script[d + 1] & 255) << 8);
                                d += 2;
                                target = findActorById(id);
                            }

                            // 34 and 37 take one argument, 35 and 38 take two, and 36 and 39 take
                            // three. 34 to 36 also carry an actor id first.
                            int count = (op2 - 34) % 3 + 1;
                            int arg3 = -1;
                            int arg2 = -1;
                            int arg1 = -1;
                            if(count >= 1) {
                                arg1 = (script[d] & 255) + ((script[d + 1] & 255) << 8);
                                d += 2;
                            }

                            if(count >= 2) {
                                arg2 = (script[d] & 255) + ((script[d + 1] & 255) << 8);
                                d += 2;
                            }

                            if(count >= 3) {
                                arg3 = (script[d] & 255) + ((script[d + 1] & 255) << 8);
                                d += 2;
                            }

                            // An event with an actor id reaches applyScriptEvent only when
                            // findActorById returned null for it. Events 37 to 39 always reach it
                            // on their step.
                            if(target != null) {
                                target = null;
                            } else if(d2 == c) {
                                applyScriptEvent(arg1, arg2, arg3, count);
                            }
                        }
                    }

                    // The read position moves past a block only once its step has been reached. A
                    // block for a later step is parsed again on every call, which lets its
                    // keyframe steer the interpolation below.
                    if(d2 == c) {
                        mevT[h][i] = d;
                    } else if(d2 < c) {
                        mevT[h][i] = d;
                    }

                    // more stays true only when every script in the table has run out of data. A
                    // finished type 3 script also removes its actor.
                    if(mevT[h][i] < script.length - 2) { // more data
                        more = false;
                    } else if(type == 3) {
                        removeActor(motf);
                    }

                    // move toward the current keyframe
                    if(c2 >= 0) {
                        if(type == 1) {
                            cameraX1 += (X2 - cameraX1) / (c2 - c + 1);
                            cameraY1 += (Y2 - cameraY1) / (c2 - c + 1);
                            storeCamera();
                        } else {
                            motf.posX += (X2 - motf.posX) / (c2 - c + 1);
                            motf.posY += (Y2 - motf.posY) / (c2 - c + 1);
                            motf.isVisible();
                            // For kind2 8 the parent is moved onto the actor, with its last and
                            // current positions made equal.
                            if(motf.kind2 == '\b' && motf.parent != null) {
                                motf.parent.lastX = motf.posX + 0;
                                motf.parent.lastY = motf.posY + 0;
                                motf.parent.posX = motf.posX;
                                motf.parent.posY = motf.posY;
                            }
                        }
                    }
                }
            }

            if(more || scriptJump) {
                scriptJump = false;
                // ssType 0 only stops the table. The forced-level outcome is resolved only on the
                // endScript path.
                if(ssType == 0) {
                    stopScript(h);
                    return;
                }

                endScript(h);
                if(mforceLevel) {
                    mforceLevel = false;
                    mcutscene = false;
                    Actor.stopTracking();
                    removeActor(gplayer.parent);
                    gplayer.parent = null;
                    // With the continue key the player loses a fifth of hp, rounded down, and
                    // never drops below 1. For example, 50 becomes 40 and 4 stays 4. Without it
                    // contMap is loaded and the timer loses a third, so 60 becomes 40.
                    if(mforceCont) {
                        loadMap(indexOfMap(evictor));
                        Actor.pAct_.hp -= Actor.pAct_.hp / 5;
                        if(Actor.pAct_.hp <= 0) {
                            Actor.pAct_.hp = 1;
                            return;
                        }
                    } else {
                        loadMap(indexOfMap(contMap));
                        mgsPanimTimer -= mgsPanimTimer / 3;
                    }
                }
            }
        }
    }

    static final void applyScriptEvent(int event, int second, int third, int count) {
        // Only two-argument events act here. One- and three-argument events are ignored.
        if(count == 1) {
            return;
        }

        if(count == 2) {
            switch(event) {
                case 0:
                    hudY = 130;
                    hudOffset = 35;
                    return;

                case 1:
                    hudOffset = 35;
                    return;

                case 2:
                    hudOffset = 0;
                    return;

                case 3:
                    goToState(15);
                    break;

                default:
                    break;
            }
        }
    }

    // number of argument bytes that follow an opcode
    static final int argCount(int opcode) {
        // opcode must lie from 100 up to 100 + opArgSizes.length - 1.
        return opArgSizes[opcode - 100];
    }

    // runs the opcode only on its own step; returns the size of its arguments
    static final int runOp(int opcode, byte[] script, int pc, int c, int d, Actor motf) {
        int pc2 = argCount(opcode);
        // Opcodes act only on the step that equals their block's step. On every other step their
        // bytes are just skipped.
        if(c == d) {
            switch(opcode) {
            case 100:
                short n50 = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8)); // actor index
                short n51 = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                short flag = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                Actor motf2 = findActorById(n50);
                motf2.applyAction(n51, flag);
                break;

            case 101:
                short m = (short)((script[pc] & 255) + ((script[pc + 1] & 255) << 8));
                // scriptJump makes runScripts end this table after the current pass.
                scriptJump = true;
                loadMap(indexOfMap(m));
                break;

            case 114:
                mgem = randomRange(0, 5);
                // The prompt is placed at the centre of the 240 by 260 view. mgem also picks the
                // continue key checked in runScripts, so promptSprites and mcontinueKeys need an
                // entry for every value randomRange returns here.
                gplayer.spawnPrompt(promptSprites[mgem], cameraX1 + 120, cameraY1 + 130);
                evictor = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                contMap = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                mforceLevel = true;
                mforceCont = false;
                break;

            case 106:
                int nFlag = script[pc++] & 0xFF;
                if(motf.isPickup()) {
                    motf.setState2(nFlag);
                    break;
                }

                motf.state = nFlag;
                break;

            case 115:
                mcutscene = false;
                break;

            case 104:
                short otSlot = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                removeActorById(otSlot);
                break;

            case 103:
                stopMusic();
                break;

            case 102:
                short mSlot = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                byte repeat = script[pc++];
                // A repeat byte of 0 is passed to playMusic as -1.
                if(repeat == 0) {
                    repeat = -1;
                }

                playMusic(mSlot, repeat);
                break;

            case 105:
                int id = script[pc++] & 0xFF;
                // Id 0 stops tracking instead of starting it.
                if(id == 0) {
                    Actor.stopTracking();
                    break;
                }

                Actor.startTracking(id, 0);
                break;

            case 109:
                motf.animation.flash = true;
                motf.animation.color_mod = 17 * 8;
                break;

            case 110:
                motf.animation.flash = false;
                break;

            case 107:
            case 108:
                nFlag = script[pc++] & 0xFF;
                int temp_nFlag = script[pc++] & 0xFF;
                nFlag = nFlag | temp_nFlag << 8;
                temp_nFlag = script[pc++] & 0xFF;
                nFlag = nFlag | temp_nFlag << 16;
                temp_nFlag = script[pc++] & 0xFF;
                nFlag = nFlag | temp_nFlag << 24;

                if(opcode == 107) {
                    motf.flags |= nFlag;
                    // mpushOp is set only when the mask is exactly 4096, not when 4096 is one of
                    // several bits.
                    if(nFlag == 4096) {
                        mpushOp = true;
                    }
                } else {
                    motf.flags &= ~nFlag;
                }

                break;

            case 111:
            case 116:
                int r = script[pc++] & 0xFF;
                // This local g hides the Graphics field g up to the end of the switch.
                int g = script[pc++] & 0xFF;
                int b = script[pc++] & 0xFF;
                int index = script[pc++] & 0xFF;
                int levelX;
                int levelY;
                if(opcode == 111) {
                    levelX = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                    levelY = (short)((script[pc++] & 255) + ((script[pc++] & 255) << 8));
                } else {
                    // Opcode 116 anchors the box at the actor's x and bounds[1], after computeBox
                    // refreshes them.
                    motf.computeBox();
                    levelX = motf.posX;
                    levelY = motf.bounds[1];
                }

                // Only one text box can be open at a time. A request while mscrollerText is set is
                // dropped, and its bytes are still skipped by the caller.
                if(mscrollerText == null) {
                    mscrollerText = getString(r, g);
                    mscrollerImage = getString(0, 96 + b);
                    mscrollerY = 0;
                    mscrollerId = b;
                    mscrollerType = index;
                    // Ids 0 to 2 get a 175 pixel wrap width instead of 180.
                    int mw1 = mscrollerId != -1 && mscrollerId <= 2 ? 1 : 0;
                    gfont.frameIndex = 5;
                    gfont.wrapText('}' + mscrollerText, mw1 != 0 ? 175 : 180);
                    mscrollerLines = 0;
                    // Stored relative to the camera, so the box position is in screen pixels.
                    mscrollerX = levelX - cameraX1;
                    mscrollerW = levelY - cameraY1;
                    setState(5);
                }
                break;

            case 113:
                removeActor(motf);
                break;

            case 112:
                int scale = script[pc++] & 0xFF;
                // 255 restores the default scale. Any other byte is passed to setScale.
                if(scale == 255) {
                    motf.animation.resetScale();
                } else {
                    motf.animation.setScale(scale, 10);
                }
                break;

            case 117:
                int a0 = script[pc] & 0xFF;
                mspectral = true;
                mspanim = a0;
                mppointXS = motf.posX;
                mppointYS = motf.posY;
                mspectralTimer = 0;
                pc++;
                int distrsesp2 = script[pc] & 0xFF;
                mmarkedDistr = distrsesp2;
                break;

            case 114+6: // 120:
                motf.variant = script[pc++] & 0xFF;
                break;

            case 114 + 7: // 121:
                setState(18);
                ext_init_ = 0;
                break;

            case 119:
                setState(17);
                ext_init_ = 0;
                Sprite.experiodist = false;
                break;

            default:
                break;
            }
        }

        return pc2;
    }

    // true writes the seed record, false reads it
    public static final void saveGame(boolean save) {
        try {
            RecordStore rs;
            // Record 1 is the first record added to an empty store, so it is the only record read
            // or overwritten.
            if((rs = RecordStore.openRecordStore("/dvseed.sav", true)).getNumRecords() <= 0) {
                // Loading from an empty store returns with seedLoaded unchanged.
                if(!save) {
                    rs.closeRecordStore();
                    return;
                }

                rs.addRecord(seedRecord, 0, seedSize);
            } else if(save) {
                rs.setRecord(1, seedRecord, 0, seedSize);
            } else {
                rs.getRecord(1, seedRecord, 0);
                seedLoaded = true;
            }

            rs.closeRecordStore();
        } catch(Exception e) {
            e.toString();
        }
    }

    public static final void addUnlockFlags(int flags) {
        // Only the low 8 bits are kept, so 0x1FF adds 0xFF.
        unlockFlags |= flags & 0xff;
    }

    private static void drawSplash() {
        setClipRect(0, 0, 240, 260);
        if(menuImage == null) {
            loadSplashImage(0, true);
        }

        backdrop.drawAllParts(g, 0, 120, 120, 0, 0, 0);
        gfont.frameIndex = 0;
        gfont.drawText(g, "\u00a9 2008 NORTHWIND GAMES", 120, 240, 17);
        // The prompt blinks, shown on frames 6 to 9 of every 10.
        if(animFrame % 10 > 5) {
            gfont.drawText(g, getString(0, 106), 120, 210, 17);
        }

        // Any newly pressed key leaves the splash for state 2.
        if(anyKeyHeld()) {
            goToState(2);
        }

    }

    /**
     * Gives each key code one bit. Digits '0' to '9' (48 to 57) map to bits 0 to 9, '#' to 1024,
     * '*' to 2048, and the negative device keys to higher bits. Any other code gives 0 and is
     * ignored.
     */
    private static int keyToMask(int paramInt) {
        switch(paramInt) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }

        return 0;
    }

    // advances through the cheat key sequence; a wrong key restarts it
    private static boolean checkCheatCode() {
        // Reads keys newly pressed this frame. Frames with no new press keep the position. A wrong
        // key restarts from 0 without counting as the first key.
        if(isKeyHeld(cheatKeys[cheatPos])) {
            ++cheatPos;
            if(cheatPos == cheatKeys.length) {
                cheatPos = 0;
                clearSlotsForCheat(-1);
                // Clearing the keys keeps the last key of the sequence from also acting in the
                // game.
                clearKeys();
                cheatEnabled = true;
                return true;
            }
        } else if(anyKeyHeld()) {
            cheatPos = 0;
        }

        return false;
    }

    /**
     * Runs once per frame. It moves the keys gathered by keyPressed and keyReleased into
     * keysPressed and keysReleased. lastPressed and pressAge are taken from the previous frame's
     * values before those are replaced.
     */
    public static final void updateKeys() {
        if(keysPressed != 0) {
            lastPressed = keysPressed;
            pressAge = 0;
        }

        if(keysReleased != 0) {
            holdFrames = -1;
        }

        ++pressAge;
        // A change in the held set, or no key held, ends the current hold. During player actions 5
        // and 6 a hold of 2 frames or fewer sets Actor.mjustLanded, and a longer hold clears it.
        if(keysHeld != keysHeldRaw || keysHeld == 0) {
            if(gplayer != null && (gplayer.action == 5 || gplayer.action == 6) && holdFrames >= 0) {
                if(holdFrames <= 2) {
                    Actor.mjustLanded = true;
                } else {
                    Actor.mjustLanded = false;
                }
            }

            holdFrames = -1;
        }

        if(keysHeld != 0) {
            ++holdFrames;
        }

        keysHeld = keysHeldRaw;
        keysPressed = pendingPressed;
        keysReleased = pendingReleased;
        pendingPressed = 0;
        pendingReleased = 0;
    }

    /**
     * Presses go into the pending masks and are seen as new after the next updateKeys. In
     * singleKeyMode the new key replaces every other key.
     */
    protected final void keyPressed(int keyCode) {
        if(singleKeyMode) {
            pendingKey = keyCode;
            pendingPressed = keyToMask(keyCode);
            keysHeld = pendingPressed;
            keysHeldRaw = pendingPressed;
        } else {
            pendingPressed |= keyToMask(keyCode);
            keysHeld |= pendingPressed;
            keysHeldRaw |= pendingPressed;
        }
    }

    protected final void keyReleased(int keyCode) {
        // The released key's bit is cleared. Only outside singleKeyMode, when the released key is
        // the one stored in pendingKey, are all keys cleared.
        if(singleKeyMode || pendingKey != keyCode) {
            pendingReleased |= keyToMask(keyCode);
            keysHeldRaw &= ~pendingReleased;
            keysHeld &= ~pendingReleased;
        } else {
            pendingReleased = keyToMask(keyCode);
            keysHeldRaw = 0;
            keysHeld = 0;
        }

    }

    /**
     * Tests keysHeld, the keys currently down.
     */
    public static final boolean isKeyPressed(int mask) {
        if((keysHeld & mask) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Tests keysPressed, the keys that went down since the previous update.
     */
    public static final boolean isKeyHeld(int mask) {
        if((keysPressed & mask) != 0) {
            return true;
        }

        return false;
    }

    public static final boolean isKeyTapped(int mask) {
        // True when the same set of new presses repeats fewer than 5 updates after the previous
        // one, i.e. a quick double press.
        if(((keysPressed & mask) != 0) && keysPressed == lastPressed && pressAge < 5) {
            return true;
        }

        return false;
    }

    public static final boolean anyKeyHeld() {
        if(keysPressed != 0) {
            return true;
        }

        return false;
    }

    /**
     * Also drops pending presses and releases so none reach the next updateKeys. holdFrames and
     * lastPressed are kept.
     */
    public static final void clearKeys() {
        keysHeld = keysHeldRaw = 0;
        keysReleased = keysPressed = 0;
        pendingReleased = pendingPressed = 0;
    }

    public static final void drawSnow() {
        if(isStageMode()) {
            // The particle arrays and particlesReady are shared with drawSparks, so whichever
            // effect runs first fills them.
            if(!particlesReady) {
                for(int j = 0; j < 20; ++j) {
                    particleX[j] = (short)(j * 16);
                    particleY[j] = (short)((randomRange(0, 100)) * 260 / 100);
                    particleFrame[j] = (byte)randomRange(0, 5);
                    particleVariant[j] = (byte)randomRange(0, 5);
                    particleSpeedY[j] = (byte)(1 + randomRange(0, 4));
                    particleSpeedX[j] = (byte)(0 + randomRange(0, 5));
                    // Each particle switches between its own sideways speed and 0 or 4 on the rare
                    // random swap below.
                    if(particleSpeedX[j] > 2) {
                        particleNextSpeedX[j] = 0;
                    } else {
                        particleNextSpeedX[j] = 4;
                    }

                    if(randomRange(0, 2) == 0) {
                        particleSpeedX[j] = (byte)(-particleSpeedX[j]);
                    }
                }

                particlesReady = true;
            }

            byte i = 0;
            // Levels 7 and 9 with hiddenLayer -2 use the frames starting at 12 instead of 7.
            if((levelIndex == 7 || levelIndex == 9) && hiddenLayer == -2) {
                i = 1;
            }

            sprites[44].frameIndex = 0;

            for(int l = 0; l < 20; ++l) {
                // In states 14 and 31 the particles stay still but are still drawn.
                if(gameState != 14 && gameState != 31) {
                    particleY[l] -= particleSpeedY[l];
                    particleX[l] += particleSpeedX[l];
                    if(randomRange(0, 300) == 0) {
                        byte h = particleSpeedX[l];
                        particleSpeedX[l] = particleNextSpeedX[l];
                        particleNextSpeedX[l] = h;
                    }

                    while(particleY[l] < 0) {
                        particleY[l] += 260;
                    }

                    while(particleY[l] > 260) {
                        particleY[l] -= 260;
                    }

                    while(particleX[l] > 240) {
                        particleX[l] -= 240;
                    }

                    while(particleX[l] < 0) {
                        particleX[l] += 240;
                    }
                }

                sprites[44].drawAnchor(g, (i == 1 ? 12 : 7) + particleFrame[l], 0, particleX[l], particleY[l], 0, 0, 0);
            }

        }
    }

    public static final void drawSparks() {
        if(isOptionsMode() && countBK != 1) {
            if(!sparksEnabled) {
                return;
            }

            if(!particlesReady) {
                for(int l = 0; l < 30; ++l) {
                    particleX[l] = (short)(l * 8);
                    particleY[l] = (short)((randomRange(0, 100)) * 260 / 100);
                    particleSpeedY[l] = (byte)(10 + randomRange(0, 8));
                    particleSpeedX[l] = (byte)(7 + randomRange(0, 6));
                    particleColor[l] = (byte)randomRange(0, 3);
                }

                particlesReady = true;
            }

            setColor(-1428431909);

            // sparkCount must not exceed 30, the number of particles set up above.
            for(int h = 0; h < sparkCount; ++h) {
                if(gameState != 14 && gameState != 31) {
                    particleY[h] += particleSpeedY[h];
                    particleX[h] -= particleSpeedX[h];

                    while(particleY[h] < 0) {
                        particleY[h] += 260;
                    }

                    while(particleY[h] > 260) {
                        particleY[h] -= 260;
                    }

                    while(particleX[h] > 240) {
                        int spts = particleX[h];
                        particleX[h] = (short)(spts - 240);
                    }

                    while(particleX[h] < 0) {
                        int spts = particleX[h];
                        particleX[h] = (short)(spts + 240);
                    }
                }

                setColor(sparkColors[particleColor[h]]);
                // Each spark is a line from its point to 7 left and 13 down, the direction it
                // moves.
                drawLine(particleX[h], particleY[h], particleX[h] - 7, particleY[h] + 13);
            }

            // occasional full-screen flash
            int spts;
            if((spts = randomRange(0, 500)) == 40 && !flashActive) {
                flashActive = true;
                flashFrame = 0;
                flashLong = randomRange(0, 3) == 0;
            }

            // A normal flash draws flashColors[0] and then flashColors[1] on two frames. With
            // flashLong only flashColors[0] is drawn, for one frame. State 14 holds the flash
            // without advancing it.
            if(flashActive && gameState != 14) {
                int i = flashFrame++;
                if(flashLong) {
                    setColor(flashColors[0]);
                    fillRect(0, 0, 240, 260);
                    flashActive = false;
                } else if(i <= 1) {
                    setColor(flashColors[i]);
                    fillRect(0, 0, 240, 260);
                } else {
                    flashActive = false;
                }
            }

        }
    }
}
