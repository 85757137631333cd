import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Nearly all game state lives in static fields, so every method here acts on one shared game
 * rather than on this instance.
 */
final class GameEngine extends Canvas implements Runnable
{
    static Sprite                  textRenderer;
    public  static Sprite[]        sprites;
    private static Image           menuImage;
    private static Image           fontImageB;
    public  static Graphics        graphics;

    public static boolean ready;
    static int              auxCounter;
    static int              auxIndex;
    public static int[]     auxTable;
    long                    frameTime;

    static boolean              debugFlag       = false;

    public  static int          menuIndex           = 0;

    public  static int      pendingKey      = -0x100;
    public  static boolean      dirty;

    static boolean              altMode         = false;
    public static int[]         altStepTable =
            { 64, 100, 120, 44, 176,100,120,156 };

    public  static int          animTime = 60;
    public  static int          timerB = 60;

    public  static long         countdownTimer  = 0;

    // Game state / navigation
    public  static int          gameState;
    public  static int          previousState;

    public  static final int[]  screenSizes =
            { 636, 420, 660, 480 };

    public  static int          animFrame;
    static int              currentIndex    = -1;
    static int              selectionR;
    static int              anchorY;

    public  static int      cameraT;
    public  static int      cameraU;
    public  static int      cameraV;
    public  static int      cameraX2;
    public static int      cameraY;

    static int              indexAN;
    static int              countA;
    static int              countB;

    private static Sprite      backdrop;

    public static boolean           backPressed;
    public static boolean           flagAR;
    public static boolean   exitRequested;
    public static boolean           flagAT;

    public static int levelIndex;
    public static int maxLevel;
    public static Actor   player;
    private static byte   	bytesEY[];

    public static boolean confirmAnimating;
    public static boolean confirmFinished;
    public static boolean inputReady;
    static int              blinkCounter;
    static byte[]           saveData;

    static boolean flagDH;
    /**arc parameter - width*/
    public static int arcWidth;

    /**arc parameter - height*/
    public static int arcHeight;

    /**arc parameter - phase of the horizontal arc animation*/
    public static int arcAngleH;

    /**arc parameter - phase of the vertical arc animation*/
    public static int arcAngleV;

    /**the 3 colours used for the arcs*/
    public static int[] arcColors;
    public static int mapTicks;

    public static int transitionState;
    public static int transitionStep;

    private static int savedMaxLevel;
    private static boolean  allLevelsUnlocked;
    public static int stageIndex;

    public static final int[] stageStartMap;
    public static int mapIndex;

    public static final byte mapMarkers[];

    public static final byte[][] stagePaths;
    private static final byte[][] stagePoints;

    private static int              cursorPoint;
    private static int              targetPoint;
    private static int              moveState;
    private static boolean          movingBack;
    private static int              scrollY;       // y coord for the scrolling text


    private static Player       musicPlayer;
    public static boolean           soundEnabled;

    private static int              currentTrack;
    private static int              playState;
    private static int              midiTrackCount;   // tracks below this index are MIDI, the rest WAV

    /**all the sounds loaded at start up*/
    private static byte[][]    soundData;

    public static Image[]   shadowImages;


    /**
     * Draws three arcs spaced 15 degrees of phase apart around the player, each growing and
     * shrinking with its phase. For phase 95 the size is 85 * 70 / 90 = 66, and the drawn half
     * flips at 90.
     */
    public static final void drawArcs(boolean reverse, int type )
    {
        setColor( 0x33FFFF00 );// translucent yellow
        int angle= 0, angleStart= 0;
        if(type==0)//horizontal arcs
        {
            for( int i=0; i<3; i++)
            {
                angle= ( arcAngleH + i*15 ) % 180;

                if(reverse)
                {
                    if(angle<90)
                    {
                        arcWidth= angle*70/90;
                        angleStart= 270;
                    }
                    else
                    {
                        arcWidth= (180-angle)*70/90;
                        angleStart= 90;
                    }
                }
                else
                {
                    if(angle<90)
                    {
                        arcWidth= angle*70/90;
                        angleStart= 90;
                    }
                    else
                    {
                        arcWidth= (180-angle)*70/90;
                        angleStart= 270;
                    }
                }
                setColor( arcColors[ i ] );//cycle through all three colours
                // Each arc is drawn twice, one pixel apart, for a thicker line.
                drawArc( player.posX-arcWidth/2-cameraX2 , player.posY-30-35-cameraY , arcWidth, 70,  angleStart, 180 );
                drawArc( player.posX-arcWidth/2+1-cameraX2 , player.posY-30-35-cameraY , arcWidth, 70,  angleStart, 180 );
            }
            arcAngleH= ( arcAngleH+3 ) % 180;

        }
        else if(type==1)//vertical arcs
        {
            for( int i=0; i<3; i++)
            {
                angle= ( arcAngleV + i*15 ) % 180;

                if(reverse)
                {
                    if( angle<90 )
                    {
                        arcHeight= angle*70/90;
                        angleStart= 180;
                    }
                    else
                    {
                        arcHeight= (180-angle)*70/90;
                        angleStart= 0;
                    }
                }
                else
                {
                    if(angle<90)
                    {
                        arcHeight= angle*70/90;
                        angleStart= 0;
                    }
                    else
                    {
                        arcHeight= (180-angle)*70/90;
                        angleStart= 180;
                    }
                }
                setColor( arcColors[ i ] );
                drawArc( player.posX-35-cameraX2, player.posY-30-arcHeight/2-cameraY, 70, arcHeight,  angleStart, 180 );
                drawArc( player.posX-35-cameraX2, player.posY-30-arcHeight/2+1-cameraY, 70, arcHeight,  angleStart, 180 );
            }
            arcAngleV= ( arcAngleV+4 ) % 180;
        }
        else if(type==888)
        {
            // Skips the drawing, but still advances the phase, whenever the divisor below would be
            // zero.
            if(arcAngleV==0 || arcAngleV== 180 || cos(arcAngleV)==0)
            {
                arcAngleV= (arcAngleV+1)%45;
                return;
            }
            int r2 = 8960 / cos(arcAngleV);

            int r3 = 35 * sin(arcAngleV) * cos(45) / cos(arcAngleV) >> 8;
            System.out.println("r2  "+r2);
            System.out.println("r3  "+r3);
            if(reverse)
                drawArc( player.posX+r3-r2-cameraX2, player.posY-30+r3-r2  -cameraY
                    , r2*2, r2*2,  135-arcAngleV  , arcAngleV*2);
            else
                drawArc( player.posX-r3-r2-cameraX2, player.posY-30-r3-r2  -cameraY
                    , r2*2, r2*2,  315-arcAngleV  , arcAngleV*2);
            // This type wraps arcAngleV at 45, while type 1 wraps the same field at 180.
            arcAngleV= (arcAngleV+1)%45;

        }
    }



    public static final boolean isStageMode()
    {
        return (levelIndex == 6 || levelIndex == 9 || levelIndex == 8 || levelIndex == 7);
    }


    public static final boolean isMenuMode()
    {
        return (levelIndex == 0 || levelIndex == 1);
    }


    public static final boolean isOptionsMode()
    {
        return (levelIndex == 2 || levelIndex == 3);
    }


    /**
     * Passes the map id first to loadSprite. Any failure is dropped, so loading goes on without
     * that map.
     */
    private static void safeWrite( int stageID, int mapID )
    {
        try
        {
            loadSprite( mapID, stageID );
        }
        catch( Exception exception )
        {
        }
    }


    /**
     * The stripe length is stripeHeight times 24, capped at 10 so it never exceeds the 240-pixel
     * width. For example, 5 gives 120 pixels.
     */
    private static void drawStripes( int lineCount, int stripeHeight, int yTopOffset )
    {
        if( stripeHeight > 10 )
            stripeHeight = 10;
        for( int line = 0; line < lineCount; line++ )
        {
            // even lines grow from the left, odd lines from the right
            if( line % 2 == 0 )
                drawLine( 0, line + yTopOffset, stripeHeight * 24, line + yTopOffset );
            else
                drawLine( 240 - stripeHeight * 24, line + yTopOffset, 240, line + yTopOffset );
        }
    }


    /**
     * When fill is set, paints a (width+1) by (height+2) block in borderColor. It then draws the
     * sides in fillColor: the top over the block's first row, the other three just outside it. The
     * corners are left open.
     */
    private static void drawFramedRect( int x, int y, int width, int height, boolean fill, int fillColor, int borderColor )
    {
        if( fill )
        {
            setColor( borderColor );
            fillRect( x, y, width + 1, height + 2 );
        }
        setColor( fillColor );
        drawLine( x, y, x + width, y );
        drawLine( x - 1, y + 1, x - 1, y + 1 + height );
        drawLine( x, y + height + 2, x + width, y + height + 2 );
        drawLine( x + width + 1, y + 1, x + width + 1, y + 1 + height );
    }


    private static void drawLevelSelect( boolean mapSelectMode )
    {
        String string;
        if( transitionState != 2 )
        {
            if( mapIndex >= 7 && mapIndex <= 9 )
            {
                if( bytesEY != null )
                {
                    scrollTo( mapTicks, 0, true );
                    drawMap( mapTicks, 0, 2 );
                }
                drawMap( mapTicks, 0, 1 );
            }
            else
            {
                if( mapIndex != 10 && bytesEY != null )
                    scrollTo( mapTicks >> 3, 0, true );
                if( mapIndex != 10 && bytesEY != null )
                    drawMap( mapTicks >> 2, 0, 2 );
                drawMap( mapTicks, 0, 1 );
            }
            // The saved maxLevel is put back when the toggle is turned off.
            if( isKeyHeld( 2048 ) && mapSelectMode && flagDH )
            {
                // toggles all levels unlocked
                allLevelsUnlocked = !allLevelsUnlocked;
                if( allLevelsUnlocked )
                {
                    savedMaxLevel=  maxLevel;
                    maxLevel= 11;
                }
                else
                    maxLevel= savedMaxLevel;
            }
        }
        if( !mapSelectMode && transitionState < 2 )
        {
            setColor( 0x55000000 );
            fillRect( 0, 0, 240, 260 );
        }
        setColor( 0 );
        fillRect( 0, 0, 240, 62 );
        if( !mapSelectMode )
            fillRect( 0, 213, 240, 90 );
        else
            fillRect( 0, 178, 240, 125 );
        if( fontImageB == null )
            loadSplashImage( 0, false );
        drawCenteredImage( fontImageB, 115, 2, 17 );
        sprites[33].drawAllParts( graphics, !mapSelectMode ? 38 : 37, 120, 130, 0, 0, 0 );
        if( mapSelectMode )
        {
            if( maxLevel !=0 )
            {
                // left and right arrow selectors
                int leftFrames = isKeyHeld( 4112 ) ? 2 : 1;
                sprites[33].drawAnchor( graphics, 16, blinkCounter % leftFrames, 65, 210, 0, 0, 0 );
                int rightFrames = isKeyHeld( 8256 ) ? 2 : 1;
                sprites[33].drawAnchor( graphics, 12, blinkCounter % rightFrames, 173, 210, 0, 0, 0 );
            }
            sprites[33].drawAllParts( graphics, 69, 70, 205, 0, 0, 0 );
            if( confirmAnimating )
            {
                sprites[33].drawAnchor( graphics, 9, animFrame % 4, 70, 205, 0, 0, 0 );
                // The confirm animation ends on its fourth frame and only then accepts input
                // again.
                if( animFrame % 4 == 3 )
                {
                    confirmAnimating = false;
                    confirmFinished = true;
                    inputReady = true;
                    animFrame=0;
                }
                else
                    inputReady = false;
            }
            textRenderer.frameIndex = 5;
            String label= getString( 0, 43 );

            textRenderer.drawText( graphics, ( label + " " + ( mapIndex + 1 ) ), 120, 220, 0x3 );
        }
        if( !mapSelectMode )
            string = getString( 0, 41 );
        else
            string= getString( 0, 44+mapIndex);
        textRenderer.drawText( graphics, string, 120, ( !mapSelectMode ? 227 : 242 ), 3 );
        // Transition states: 1 opens the stripes, 2 loads the stage, 3 closes them, and 0 is idle.
        if( transitionState == 1 )
        {
            drawStripes( mapSelectMode?198: 162, cameraV, 62 );
            cameraV++;
            // cameraV is left at 12, so the first closing frame draws with 11, which drawStripes
            // caps at 10.
            if( cameraV >= 11 )
            {
                cameraV = 12;
                transitionState = 2;
                transitionStep=0;
            }
        }
        else if( transitionState == 3 )
        {
            cameraV--;
            drawStripes( mapSelectMode?198: 162, cameraV, 62 );
            if( cameraV <= 0 )
                transitionState = 0;
        }
        else if( transitionState == 2 || transitionState == 1 && cameraV >= 9 )
        {
            // Also drawn in the last opening frames, once cameraV reaches 9.
            fillRect( 0, 62, 240, 198+(mapSelectMode?0:35) );
            Actor.drawWheel( 120, mapSelectMode?120: 145,120, ( mapSelectMode?120: 145), 40,35,  3* animFrame, true );
            textRenderer.frameIndex = 5;
            textRenderer.drawText( graphics, ( getString( 0, 26 ) ), 120, 180+(mapSelectMode?0:25), 0x11 );
        }
        if( mapSelectMode )
        {

            int typeID= -1;
            int rowID;
            // stageIndex runs from 11 to 15, so rowID runs from 0 to 4, and stageStartMap needs an
            // entry for rowID + 1.
            rowID= stageIndex-11;
            byte[] mapTypeSet =stagePaths[rowID];
            byte[]mapTypePosSet=stagePoints[rowID];

            // Index of the last map in this stage; when maxLevel is at or before it, only the
            // points up to the reached map are drawn.
            int fixedForm = stageStartMap[rowID+1]-1;

            // limit the drawn points when the last reached map lies in this stage
            if( fixedForm >= maxLevel )
                typeID = mapTypeSet[maxLevel - stageStartMap[rowID]];
            int creatureIndex = 0;
            // On the first stage, the first four points are skipped unless every map is reached.
            if( maxLevel != 11&&rowID==0 )
                creatureIndex=4;
            // draw the stage's points
            for( ; creatureIndex < mapTypePosSet.length>> 1 && ( typeID <= 0 || creatureIndex < typeID ); creatureIndex++ )
            {
                // Point coordinates are stored as x, y pairs relative to 120, 200.
                int iX = 120 + mapTypePosSet[ creatureIndex << 1 ]  ;
                int iY=  200 + mapTypePosSet[ ( creatureIndex << 1 ) + 1 ];
                if( moveState != 2 && cursorPoint == creatureIndex )
                    drawFramedRect( iX-2, iY-2, 4, 4, true,0xEAEAEA,0xEC3800);
                else
                    drawFramedRect(iX-1,iY-1,2,2,true,0xC79344,0x400802);
            }
            // draw the map icons along the path
            for( int index = 0; index < mapTypeSet.length-1; index++ )
                sprites[33].drawAllParts( graphics, 40, 120 + mapTypePosSet[mapTypeSet[ index ] << 1], 200 + mapTypePosSet[( mapTypeSet[ index ]<<1) + 1 ],  0, 0, 0);
            if( moveState == 2 )
                // marker on the selected map
                sprites[33].drawAnchor( graphics, 2, mapTicks%8, 120 + mapMarkers[(mapIndex<<1)], 204 + mapMarkers[( (mapIndex<<1)+1 )] - 4, 0, 0, 0 );
        }
        // In map select, the map animation pauses during a transition.
        if( transitionState == 0 || !mapSelectMode )
            mapTicks++;
    }


    /**
     * Finds the cursor's path point and the next target from mapIndex. Stages 0 and 2 hold two
     * maps and the rest three. For stageIndex 13, the first 5 maps belong to earlier stages, so
     * mapIndex 6 is local map 1.
     */
    private static void computeSelection()
    {
        int stage = 0;
        int random = stageIndex-11;
        // count the maps of the preceding stages
        for( int index = 0; index < random; index++ )
        {
            if( index == 0 || index == 2 )
                stage += 2;
            else
                stage += 3;
        }
        int map = mapIndex-stage;
        cursorPoint = stagePaths[random][map];
        // Leaving a stage's first map backwards heads for point 0.
        if( map == 0 && movingBack )
            targetPoint = 0;
        else if( movingBack )
            targetPoint = stagePaths[random][map-1];
        else
            targetPoint = stagePaths[random][map+1];
    }


    /**
     * Steps mapIndex by one and wraps stageIndex within 11 to 15. A stage change starts a
     * transition.
     */
    private static void moveCursor( boolean negative )
    {
        if( negative )
        {
            mapIndex--;
            if( mapIndex < stageStartMap[stageIndex-11] )
            {
                stageIndex--;
                if( stageIndex < 11 )
                    stageIndex = 15;
                transitionState = 1;
                // Below map 0, the index wraps to 10 only when all 11 maps are reached. Otherwise
                // it stays at 0 with no transition.
                if( mapIndex < 0 )
                {
                    if( maxLevel == 11 )
                    {
                        mapIndex = 10;
                        return;
                    }
                    stageIndex= 11;
                    mapIndex= 0;
                    transitionState= 0;
                    return;
                }
            }
        }
        
        else
        {
            mapIndex++;
            if( mapIndex >= stageStartMap[stageIndex-11+1] )
            {
                stageIndex ++;
                if( stageIndex > 15 )
                    stageIndex = 11;
                transitionState = 1;

                // Past map 10, the index wraps to 0 only when all 11 maps are reached. Otherwise
                // it stays at 10 with no transition.
                if( mapIndex >= 11 )
                {
                    if( maxLevel == 11 )
                    {
                        mapIndex = 0;
                        return;
                    }
                    stageIndex= 15;
                    mapIndex= 10;
                    transitionState= 0;
                }
            }
        }
    }


    /**
     * One frame of map selection. moveState 0 means the cursor walks along the path, 1 means it
     * reached a target, and 2 means it rests on a map and takes input.
     */
    private static void updateGame()
    {
        drawLevelSelect( true );
        if( transitionState != 2 )
        {
            String string = getString(0,18);
            String hint = getString( 0, 17 );
            showMessage( string , hint );
        }
        // The cursor moves one path point per frame and stops only on an exact match with
        // targetPoint.
        if( moveState != 2 )
        {
            if( movingBack )
                cursorPoint--;
            else
                cursorPoint++;
            if( cursorPoint == targetPoint )
            {
                moveState++;
                if( moveState == 1 )
                {
                    if( movingBack )
                        moveCursor( true );
                    else
                        moveCursor( false );
                    // The move crossed into another stage, so the walk continues on that stage's
                    // path. Going back it starts at its last point; going forward it starts at
                    // point 0.
                    if( transitionState == 1 )
                    {
                        if( movingBack )
                        {
                            int size = stagePaths[stageIndex-11].length;
                            targetPoint = stagePaths[stageIndex-11][size-2];
                            cursorPoint = stagePaths[stageIndex-11][size-1];
                        }
                        else
                        {
                            cursorPoint= 0;
                            targetPoint= stagePaths[stageIndex-11][ 0];
                        }
                    }
                    else
                        moveState = 2;
                }
            }
        }
        // Keys are read only after the cursor has stopped, and only while no stage transition
        // runs.
        if( moveState != 0 )
        {
            if( transitionState == 0 )
            {
                if( isKeyHeld( 0x2040 ) )// right
                {
                    // Maps beyond maxLevel cannot be entered.
                    if( maxLevel <= mapIndex )
                        return;
                    moveState= 0;
                    movingBack= false;
                    computeSelection();
                }
                else if( isKeyHeld( 0x1010 ) )// left
                {
                    // Map 0 only wraps backwards when all 11 maps are reached.
                    if( mapIndex == 0&&maxLevel!=11  )
                        return;
                    movingBack = true;
                    moveState= 0;
                    computeSelection();
                }
                if( isKeyHeld( 0x50020 ) )
                {
                    startTrack( -1 );
                    if( inputReady )
                    {
                        confirmAnimating = true;
                        animFrame = -1;
                    }
                }
                else if( confirmFinished )
                {
                    // Reached only on a frame when the confirm key is not held, after the
                    // four-frame confirm animation has ended.
                    confirmFinished = false;
                    levelIndex = mapIndex;
                    setState( 9 );
                    Actor.assistOn =  false;
                    // Entering a map always clears the assist flag and stores it at offset 772 of
                    // saveData.
                    writeByte( saveData,772, Actor.assistOn ? ((byte) 1):((byte) 0) );
                }
                else if( isKeyHeld( 0x00020000 ) )
                {
                    if( inputReady )
                    {
                      exitRequested = true;
                      animFrame= -1;
                    }
                }
                else if( backPressed )
                {
                    backPressed = false;
                    menuImage = null;
                    backdrop = null;
                    setState( 2 );
                }
            }
            advanceTransition();
        }
    }


    /**
     * While transitionState is 2, does one loading step per frame, so the loading wheel keeps
     * being drawn between steps.
     */
    private static void advanceTransition()
    {

        if( transitionState == 2 )
        {
            try
            {
                // Steps 3 to 12 load map ids 0 to 9 for the stage. Step 11 also loads its tile
                // set.
                if( transitionStep >= 3 )
                    safeWrite( stageIndex, transitionStep-3 );

                if(transitionStep == 11 )
                    loadTileSet( stageIndex, false );
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
            }
            // After step 12 the stripes close again (state 3), and the map animation restarts from
            // tick 0.
            if( transitionStep == 12 )
            {
                mapTicks = 0;
                transitionState= 3;
                transitionStep=0;
                return;
            }
            transitionStep++;
        }
    }


    private static void drawTitle()
    {
        setClipRect( 0, 0, 240, 260 );
        if( gameState == 6 )
            drawPanel2( 0, 0, 240, 260 );
        else
        {
            drawLevelSelect( false );
            advanceTransition();
        }
        if( gameState == 6 )
            setClipRect( 0, 10, 240, 220);
        else
            setClipRect( 0, 80, 240, 105 );
        String string = null;
        string= getString(0,gameState==20? 42: 28);
        textRenderer.frameIndex = ( gameState == 6 ? 5 : 0 );
        if( transitionState == 0 )
        {
            // A negative result restarts the text below the view; otherwise it rises one pixel per
            // frame.
            int i = textRenderer.drawWrappedText( graphics, string, 120, scrollY, 17, ( gameState == 20 ? 180 : 200 ), 0, -1 );
            // restart the scroll once the text has left the view
            if( i < 0 )
                scrollY = ( gameState == 20 ? 240 : 220);
            else
                scrollY--;
        }
        if( previousState == 8 )
            showMessage( getString(0,20), "" );
        else
            showMessage( getString(0,18),( gameState == 6 ? "": getString(0,17)) );

        if (isKeyHeld(262144)&& inputReady)
        {
            flagAT = true;
            animFrame=-1;
        }
        if( flagAR && gameState == 20 )
        {
            flagAR = false;
            setState( 19 );
            stageIndex= 11;
        }
        // Holding these keys raises the text 5 pixels per frame instead of 1.
        if(  isKeyPressed(0x10020)||    isKeyPressed(0x8100) )
            scrollY -= 4;
        if( isKeyHeld(0x00020000) )
        {
            if( inputReady )
            {
                exitRequested = true;
                animFrame= -1;
                return;
            }
        }
        else if( backPressed )
        {
            backPressed = false;
            menuImage = null;
            backdrop = null;
            setState( 2 );
            stageIndex= 11;
        }
    }


    /**
     * Reads 18 chunks from "/24". A missing chunk leaves its slot unchanged, and soundData must
     * already hold 18 slots.
     */
    private static void loadSounds()
    {
        try
        {
            openResource( "/24" );
            for( int index = 0; index < 18; index++ )
            {
                byte[] data;
                if ( ( data= readChunk(index) ) != null )
                    soundData[ index ] = data;
            }
            closeResource();

        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }
    }


    /**
     * threshold is the Player loop count, where -1 loops without end. A trackID of -1 plays
     * nothing.
     */
    public static final void playTrack( int trackID, int threshold )
    {
        if( trackID == -1 )
            return;
        if(soundEnabled && soundData[trackID]!=null)
        {
            // already playing this track
            if( trackID == currentTrack && musicPlayer !=null && musicPlayer.getState()==400)
                return;


            // Only these ids are remembered as currentTrack, which playCurrentTrack resumes.
            switch(trackID )
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                    currentTrack= trackID;
            }
            // Only one Player exists at a time; any new track stops the current one.
            stopTrack();
            try
            {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( soundData[ trackID ] );
                byteArrayInputStream.reset(); //rewind
                if( trackID < midiTrackCount )
                    musicPlayer = Manager.createPlayer( byteArrayInputStream, "audio/midi" );
                else
                    musicPlayer = Manager.createPlayer( byteArrayInputStream, "audio/x-wav" );
                musicPlayer.realize();
                byteArrayInputStream.close();
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
            }
            Player player= musicPlayer;
            if( player == null )
                return;
            try
            {
                player.setLoopCount( threshold );
                player.start();
                playState= -1;

            }
            catch( Exception exception )
            {
                ErrorLog.report(exception, "play");
                exception.printStackTrace();
            }
       }
    }

    /**
     * Track 0 loops; others play once. In state 14 only track 9 may play, and any other id stops
     * the sound.
     */
    public static final void startTrack( int trackID)
    {
        if (gameState==14)
        {
            if (trackID != 9)
            {
                stopTrack();
                return;
            }
        }
        playTrack( trackID, (trackID==0?-1: 1) );
    }

    /**
     * A started Player (400) is stopped and a prefetched one (300) deallocated before close.
     * Errors are ignored.
     */
    public static final void stopTrack()
    {
        try
        {
            if( musicPlayer == null )
                return;
            if( musicPlayer.getState() == 400 )
                musicPlayer.stop();
            if( musicPlayer.getState() == 300 )
                musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
        catch( Exception exception )
        {
        }
    }

    /**
     * Maps a level to a track id, always 7 while Actor.playerRef is set. Unknown levels give -1,
     * which plays nothing.
     */
    public static final int trackCategory( int i )
    {
        if ( Actor.playerRef!=null)
            return 7;
        switch(i)
        {
            case -1:
                return 0;
            case 0:
            case 1:
            case 5:
            case 6:
                return 1;
            case 2:
            case 3:
            case 4:
            case 16:
                return 2;
            case 9:
            case 8:
            case 7:
                return 3;
            case 10:
                return 7;
        }
        return -1;
    }

    public static final void playCurrentTrack()
    {
        if( currentTrack == 7 )
        {
            playTrack(7,-1 );
            return;
        }
        playTrack( trackCategory(levelIndex), -1 );
    }

    /**
     * Slots 0 to 3 are built for levels 0, 1, 5 and 6, and slots 4 to 10 for levels 2, 3 and 5 to
     * 8. Slots not built stay null.
     */
    static final void createShadowImages()
    {
        shadowImages = new Image[ 11 ];
        if( levelIndex <= 1||( levelIndex <= 6 && levelIndex >= 5 ) )
        {
            int[] is = new int[ 34 * 121 ];
            fillGradient( 0, 0, 34, 74, 0x80, 6, 0x26, 0x35, is, 0x22, 0x9fff );
            GameEngine.shadowImages[ 0 ] = Image.createRGBImage( is, 0x22, 0x79, true );
            fillGradient( 0, 0, 34, 74, 0x80, 6, 0x26, 0x35, is, 0x22, 0x32BEF7 );
            GameEngine.shadowImages[ 2 ] = Image.createRGBImage( is, 0x22, 0x79, true );
            int[] is2 = new int[ 21 * 73 ];
            fillGradient( 0, 0, 21, 49, 0x51, 3, 0x1a, 0x1e, is2, 0x15, 0x9fff );
            GameEngine.shadowImages[ 1 ] = Image.createRGBImage( is2, 0x15, 0x49, true );
            fillGradient( 0, 0, 21, 49, 0x51, 3, 0x1a, 0x1e, is2, 0x15, 0x32BEF7 );
            GameEngine.shadowImages[ 3 ] = Image.createRGBImage( is2, 0x15, 0x49, true );
        }
        if( levelIndex > 1 && levelIndex < 4 || levelIndex >= 5 && levelIndex < 9)
        {
            int[] is = new int[ 20 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 20, 0, is, 20, 0x1F3F9 );
            GameEngine.shadowImages[ 4 ] = Image.createRGBImage( is, 20, 102, true );
            int[] is2 = new int[ 16 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 16, 0, is2, 16, 0x1F3F9 );
            GameEngine.shadowImages[ 5 ] = Image.createRGBImage( is2, 16, 102, true );
            int[] is3 = new int[ 12 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 12, 0, is3, 12, 0x1F3F9 );
            GameEngine.shadowImages[ 6 ] = Image.createRGBImage( is3, 12, 102, true );
            int[] is4 = new int[ 9 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 9, 0, is4, 9, 0x1F3F9 );
            GameEngine.shadowImages[ 7 ] = Image.createRGBImage( is4, 9, 102, true );
            int[] is5 = new int[ 6 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 6, 0, is5, 6, 0x1F3F9 );
            GameEngine.shadowImages[ 8 ] = Image.createRGBImage( is5, 6, 102, true );
            int[] is6 = new int[ 4 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 4, 0, is6, 4, 0x1F3F9 );
            GameEngine.shadowImages[ 9 ] = Image.createRGBImage( is6, 4, 102, true );
            int[] is7 = new int[ 2 * 102 ];
            fillGradient( 0, 0, 0, 101, 0, 0xfa, 2, 0, is7, 2, 0x1F3F9 );
            GameEngine.shadowImages[ 10 ] = Image.createRGBImage( is7, 2, 102, true );
        }
    }


    /**
     * Writes ARGB pixels into data, whose row length is stride. When startX equals endX it paints
     * rows of hSize pixels, changing alpha per row. Otherwise it paints columns, changing alpha
     * per column. colourLong is ORed under the alpha byte, so its top byte must be zero or it
     * mixes into the alpha.
     */
    static final void fillGradient( int startX, int startY, int endX, int endY, int startValue, int endValue, int hSize, int eSize, int[] data, int stride, int colourLong )
    {
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int deltaS = eSize - hSize;
        if( deltaX == 0 )
        {
            // vertical run: alpha changes per row, edges fade in and out
            int rowOffset = startY * stride + startX;
            // Alpha is kept in 8.8 fixed point; shifting left by 16 and masking moves the whole
            // part into the top byte.
            int value = startValue << 0x8;
            int endFixed = endValue << 0x8;
            // Step per row; for start 0x80, end 6 over 74 rows it is (-122 << 8) / 74 = -422,
            // about -1.65 alpha per row.
            int RGBvalueMaskedToColours = ( endFixed - value )  /deltaY;
            for( int row = 0; row < deltaY; row++ )
            {
                int size = rowOffset;
                int index;
                // The first and last four pixels of a row ramp in fifths. At value 0x8000 the ramp
                // alphas are 25, 51, 76 and 102 against 128 in the middle. With hSize under 8 the
                // ramps meet, and the first ramp still writes four pixels.
                for( index = 0; index < 4; index++ )
                    data[ size++ ] = (value  / 5 * ( index + 1 ) & 0xff00) << 16 | colourLong;

                int result = (value & 0xff00) << 16 | colourLong;
                for( ; index < hSize - 4; index++ )
                    data[ size++ ] = result;
                for( ; index < hSize; index++ )
                    data[ size++ ] = (value  / 5 * ( hSize - index ) & 0xff00) << 16 | colourLong;
                // After two thirds of the rows the change reverses at twice the step, so alpha
                // heads back the other way.
                if( row > deltaY * 2 / 3 )
                    value -= RGBvalueMaskedToColours * 2;
                else
                    value += RGBvalueMaskedToColours;
                rowOffset += stride;
            }
        }
        else
        {
            // column run: alpha changes per column
            int RGBvalueMaskedToColours = ( deltaY << 8 ) / deltaX;
            // Column height grows by heightStep per column in 8.8 fixed point. Each next column's
            // top follows the slope deltaY / deltaX.
            int heightStep = ( deltaS << 8 ) / deltaX;
            int offset = startY * stride + startX;
            int value = startValue << 8;
            int endFixed = endValue << 8;
            int unusedAccum= 0;
            int deltaZ = ( endFixed - value ) / deltaX;
            for ( int column =  0 ; column <  deltaX  ;  column++ )
            {
                int alpha = value;
                if( column == 0 )
                    alpha = endFixed;
                int pos = offset;
                int result= (alpha << 16) & 0xff000000 | colourLong;
                int length = (hSize << 8) + heightStep * column >> 8;
                for( int k = 0; k < length; k++ )
                {
                    data[ pos ] = result;
                    pos+= stride;
                }
                value += deltaZ;
                offset = startX + column + ( (startY << 8) + RGBvalueMaskedToColours * column >> 8 ) * stride;
            }
        }
    }


    /**
     * Multiplies two 8.8 fixed-point values, rounding half up. The long product keeps large inputs
     * from overflowing: 384 (1.5) times 640 (2.5) gives 960 (3.75).
     */
    static final int mulFixed( int a, int b)
    {
        long result = (long)a*b;
        return (int) (result + 128L  >> 8);
    }


    /**
     * Removes every match first and records where each was in the shortened text. It then inserts
     * the replacements. With no match it returns the given string itself.
     */
    public static final String replaceAll( String string, String search,String replacement)
    {
        StringBuffer stringbuffer = new StringBuffer( string );
        int length = search.length();
        // Holds at most 14 matches, because the slot after the last match must keep the -1 that
        // stops the second loop. A 15th match indexes past the array.
        int[] is = new int[ 15 ];
        int count = 0;
        // remove every occurrence, remembering where each one was
        while( ( is[ count ] = stringbuffer.toString().indexOf( search ) ) != -1 )
        {
            for( int k = 0; k < length; k++ )
                stringbuffer.deleteCharAt( is[count ] );
            count++;
        }
        // insert the replacement at the remembered positions
        int index = 0;
        while( is[ index ] != -1 )
        {
            stringbuffer.insert( is[ index++ ], replacement ).toString();
            // Later positions move right by one replacement length per insertion already made. For
            // "a-b-c" with "-" to "++", the positions are 1 and 2; the second becomes 2 + 2 = 4,
            // giving "a++b++c".
            if( is[ index ] != -1 )
                is[ index ] += replacement.length() * index;
        }
        if( is[ 0 ] != -1 )
            return stringbuffer.toString();
        return string;
    }

}
