/*
 * Runs the game's main canvas: a single shared instance loads text tables and images, turns key
 * events into press and release input states, and drives a thread that handles input, updates and
 * repaints the current screen about every 50 ms. Screens are swapped through a transition screen,
 * and pausing blanks the display until the fire key or the 5 key resumes play. Progress (coins,
 * level, flags, best medals and per-record stats) is written to and read from one record in a
 * record store with a fixed field order. Sprite drawing maps MIDP transforms onto Nokia
 * DirectGraphics flips and rotations.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by the constructor, so the first canvas built becomes the one getInstance returns.
     */
    private static GameCanvas instance;
    
    /**
     * The game loop runs only while this field still refers to the running thread; assigning
     * another value ends the loop after the current frame.
     */
    public Thread thread;
    public boolean paused;
    /**
     * Wall-clock length of the last loop pass in milliseconds, used to size the wait toward a 50
     * ms frame.
     */
    public long frameDuration;
    /**
     * Per-phase timings of the last shown frame: 0 press handling, 1 release handling, 2 update, 3
     * repaint.
     */
    private long[] stepTimes = new long[4];
    
    public int mode = 0;
    public int selection = 0;
    public int keyCode;
    public int gameAction;
    public InputState pressState;
    public InputState releaseState;
    public boolean soundOn = false;
    
    public Font font;
    public Screen currentScreen;
    
    public StringTable systemInfo;
    public StringTable buffInfo;
    
    /**
     * Indexed by defender category, then by position within that category; filled by loadSprites.
     */
    public LevelInfo[][] defenders;
    public LevelInfo[] attackers;
    public LevelInfo[] ammos;
    
    public int spriteFrame;
    public int effectFrame;
    public int tickCounter;
    
    public CachedImage plusIcon;
    public CachedImage minusIcon;
    public CachedImage percentIcon;
    public int mapCount;
    private CachedImage softKey;
    private boolean initialized = true;
    public CachedImage uiDown;
    public CachedImage cups;
    public int coinCount;
    public int currentLevel;
    public int currentSlot;
    /**
     * Indexed by episode then level, each holding the best medal value 0 to 3; row lengths come
     * from the levelSum entry of system.info.
     */
    public int[][] bestScores;
    /**
     * Holds RecordEntry objects, saved after the best scores and rebuilt by loadGame.
     */
    public Vector records = new Vector();
    public boolean[] unlockFlags = new boolean[3];
    public boolean[] achievements = new boolean[4];
    private static DirectGraphics directGraphics;

    public GameCanvas() {
        // Set before anything else so code reached from this constructor can already see the
        // shared instance.
        instance = this;
        
        CachedImage.configure(true);
        
        systemInfo = new StringTable("/system.info");
        buffInfo = new StringTable("/buff.info");
        
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // bestScores must be sized here, before loadGame reads into it, because the save format
        // writes exactly these row lengths.
        int[] levelSums = systemInfo.getIntArray("levelSum");
        bestScores = new int[levelSums.length][];
        
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = new int[levelSums[i]];
        }
        
        // Needs the font chosen above; text centring in drawPaused uses this width.
        GameConstants.charWidth = font.charWidth('中');
        GameConstants.lineHeight = font.getHeight();
        
        GameConstants.screenWidth = 320;
        GameConstants.screenHeight = 240;
        
        // These offsets depend on screenHeight, so it must be set first; with 240 they give 224,
        // 183, 178, 179, 204, 166 and 150.
        GameConstants.cameraX = GameConstants.screenHeight - 16;
        GameConstants.cameraY = GameConstants.screenHeight - 57;
        GameConstants.touchX = GameConstants.screenHeight - 62;
        GameConstants.touchY = GameConstants.screenHeight - 61;
        GameConstants.scrollOffset = GameConstants.screenHeight - 36;
        GameConstants.portraitY = GameConstants.screenHeight - 74;
        GameConstants.bannerOpenY = GameConstants.screenHeight - 90;
        
        pressState = new InputState();
        releaseState = new InputState();
        
        // The first screen is set and loaded before the thread starts, so the loop never sees a
        // null screen or input state.
        currentScreen = SplashScene.getInstance();
        currentScreen.load((Vector) null);
        
        mapCount = systemInfo.getInt("map.sum");
        
        thread = new Thread(this);
        thread.start();
    }

    public static GameCanvas getInstance() {
        // Normally already set, since the constructor stores itself; this only builds a canvas
        // when none exists yet.
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    private void prepare() {
    }

    /**
     * Each image is loaded only while its field is null, so repeated calls reuse the earlier
     * images.
     */
    public void loadIcons() {
        prepare();
        
        if (softKey == null) {
            softKey = CachedImage.load("/softKey.png", true);
        }
        
        if (Resources.sharedImage == null) {
            Resources.sharedImage = CachedImage.load("iconBuffTime.png", false);
        }
        
        if (plusIcon == null) {
            plusIcon = CachedImage.load("plus.png", false);
        }
        
        if (minusIcon == null) {
            minusIcon = CachedImage.load("minus.png", false);
        }
        
        if (percentIcon == null) {
            percentIcon = CachedImage.load("percent.png", false);
        }
        
        if (uiDown == null) {
            uiDown = CachedImage.load("/uiDown.png", false);
        }
        
        if (cups == null) {
            cups = CachedImage.load("/cups.png", false);
        }
    }

    public void onStart() {
    }

    public void onBattleReleased() {
    }

    /**
     * Builds level data from sprite.info: defenders are grouped by category keys, while attackers
     * and ammos are flat lists.
     */
    public void loadSprites() {
        StringTable table = new StringTable("/sprite.info");
        
        String[] categories = table.getStringArray("defendersCategory");
        String[][] defenderNames = new String[categories.length][];
        
        for (int i = 0; i < defenderNames.length; i++) {
            // A category named A is read from the key defendersA, so each category needs its own
            // list in the file.
            defenderNames[i] = table.getStringArray("defenders" + categories[i]);
        }
        
        defenders = new LevelInfo[categories.length][];
        
        for (int i = 0; i < defenders.length; i++) {
            defenders[i] = new LevelInfo[defenderNames[i].length];
            
            for (int j = 0; j < defenders[i].length; j++) {
                defenders[i][j] = new LevelInfo(defenderNames[i][j], i, table);
                // Records each defender's index within its own category.
                defenders[i][j].cellY = j;
            }
        }
        
        String[] attackerNames = table.getStringArray("attackers");
        attackers = new LevelInfo[attackerNames.length];
        
        for (int i = 0; i < attackers.length; i++) {
            attackers[i] = new LevelInfo(attackerNames[i], i, table);
        }
        
        String[] ammoNames = table.getStringArray("ammos");
        ammos = new LevelInfo[ammoNames.length];
        
        for (int i = 0; i < ammos.length; i++) {
            ammos[i] = new LevelInfo(ammoNames[i], i, table);
        }
        
        table = null;
    }

    /**
     * Must run after loadSprites; until then the three arrays are null.
     */
    public void updateSprites() {
        for (int i = 0; i < defenders.length; i++) {
            for (int j = 0; j < defenders[i].length; j++) {
                defenders[i][j].update();
            }
        }
        
        for (int i = 0; i < attackers.length; i++) {
            attackers[i].update();
        }
        
        for (int i = 0; i < ammos.length; i++) {
            ammos[i].update();
        }
    }

    /**
     * Marks both the canvas and the battle screen paused and repaints so the pause view appears;
     * the screen's onPause hook runs only when soundOn is true.
     */
    public void pause() {
        paused = true;
        BattleScreen.getInstance().paused = true;
        
        if (this.soundOn) {
            this.currentScreen.onPause();
        }
        
        repaint();
    }

    public void showNotify() {
    }

    /**
     * Losing the display always pauses the game.
     */
    public void hideNotify() {
        this.pause();
    }

    public void paint(Graphics g) {
        long startTime = System.currentTimeMillis();
        
        // While paused the current screen is not painted at all; only the pause view is drawn.
        if (paused) {
            drawPaused(g);
        } else {
            currentScreen.paint(g);
        }
        
        drawDebug(g, 4, 4, startTime);
    }

    private void drawDebug(Graphics g, int x, int y, long startTime) {
    }

    /**
     * Clears the whole screen to black and draws two lines of white text (16777215 is 0xFFFFFF)
     * near the vertical centre.
     */
    private void drawPaused(Graphics g) {
        int screenWidth = GameConstants.screenWidth;
        int screenHeight = GameConstants.screenHeight;
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        int centerY = screenHeight / 2 - GameConstants.lineHeight;
        
        // The first line has four characters, so shifting left by two character widths centres it;
        // with charWidth 12 it starts at 160 - 24 = 136.
        TextRenderer.drawText(g, "游戏暂停".toCharArray(), font, GameConstants.lineHeight, 0, 512, screenWidth / 2 - GameConstants.charWidth * 2, screenHeight / 2 - 2 - GameConstants.lineHeight, 0, 0, 0, screenWidth, screenHeight, 16777215, false, false, 0);
        // The second line has five characters, so it shifts left by 2.5 widths; with charWidth 12
        // it starts at 160 - 30 = 130.
        TextRenderer.drawText(g, "确认键恢复".toCharArray(), font, GameConstants.lineHeight, 0, 512, screenWidth / 2 - GameConstants.charWidth * 5 / 2, screenHeight / 2, 0, 0, 0, screenWidth, screenHeight, 16777215, false, false, 0);
    }

    /**
     * softKey is a strip of 32-pixel cells: the clip opens a 32 by 32 window at the bottom right,
     * and drawing at x 256 shows the strip's pixels 32 to 64.
     */
    public void drawLeftKey(Graphics g) {
        g.setClip(GameConstants.screenWidth - 32, GameConstants.screenHeight - 32, 32, 32);
        softKey.draw(g, GameConstants.screenWidth - 32 - 32, GameConstants.screenHeight - 32, 0);
    }

    public void drawMiddleKey(Graphics g) {
        g.setClip(GameConstants.screenWidth - 32, GameConstants.screenHeight - 32, 32, 32);
        // Drawing at x 160 puts strip pixels 128 to 160 inside the window at x 288.
        softKey.draw(g, GameConstants.screenWidth - 32 - 128, GameConstants.screenHeight - 32, 0);
    }

    public void drawRightKey(Graphics g) {
        g.setClip(GameConstants.screenWidth - 32, GameConstants.screenHeight - 32, 32, 32);
        // Drawing at x 224 puts strip pixels 64 to 96 inside the window at x 288.
        softKey.draw(g, GameConstants.screenWidth - 32 - 64, GameConstants.screenHeight - 32, 0);
    }

    /**
     * Uses the bottom-left 32 by 32 window; previous shows strip pixels 96 to 128, otherwise
     * pixels 0 to 32.
     */
    public void drawSoftKeys(Graphics g, boolean previous) {
        g.setClip(0, GameConstants.screenHeight - 32, 32, 32);
        
        if (previous) {
            softKey.draw(g, -96, GameConstants.screenHeight - 32, 0);
        } else {
            softKey.draw(g, 0, GameConstants.screenHeight - 32, 0);
        }
    }

    public void drawOverlay(Graphics g, boolean next) {
    }

    public void drawHud(Graphics g, boolean next) {
    }

    /**
     * Three independent counters wrap at different periods, giving ranges 0 to 31, 0 to 77 and 0
     * to 110; each call advances all three by one.
     */
    public void advanceTick() {
        spriteFrame++;
        if (spriteFrame >= 32) {
            spriteFrame = 0;
        }
        
        effectFrame++;
        if (effectFrame >= 78) {
            effectFrame = 0;
        }
        
        int maxTick = 111;
        tickCounter++;
        if (tickCounter >= maxTick) {
            tickCounter = 0;
        }
    }

    /**
     * Called once per shown frame, after input handling: screen logic first, then the cursor
     * moves, then the animation counters advance.
     */
    private void updateGame() {
        currentScreen.update();
        Cursor.getInstance().moveTowardTarget();
        advanceTick();
    }

    /**
     * The transition screen becomes current before start is called, so from the next frame the
     * loop updates and paints the transition rather than either screen.
     */
    public void switchScreen(Screen to, Vector init) {
        Screen from = this.currentScreen;
        
        this.currentScreen = TransitionScreen.create();
        this.currentScreen.load(init);
        ((TransitionScreen) this.currentScreen).start(from, to, init);
    }

    /**
     * Both the game action and the raw key code are checked, so one key can match in both switches
     * and record the same slot twice, for example a 5 key that also maps to FIRE.
     */
    public void keyPressed(int code) {
        this.keyCode = code;
        gameAction = getGameAction(code);
        
        if (paused) {
            // While paused, FIRE resumes and returns at once; the 5 key below resumes too, and
            // every other key is ignored.
            switch (gameAction) {
                case FIRE:
                    resumeGame();
                    return;
            }
            
            switch (code) {
                case KEY_NUM5:
                    resumeGame();
                    break;
            }
        } else {
            switch (gameAction) {
                // Slots used by both switches: 0 left soft key or star, 1 right soft key or pound,
                // 2 fire, 3 up, 4 down, 5 left, 6 right.
                case UP:
                    pressState.record(3, 1);
                    break;
                case LEFT:
                    pressState.record(5, 1);
                    break;
                case RIGHT:
                    pressState.record(6, 1);
                    break;
                case DOWN:
                    pressState.record(4, 1);
                    break;
                case FIRE:
                    pressState.record(2, 1);
                    break;
            }
            
            switch (code) {
                // -7 and -6 are the Nokia FullCanvas soft key codes, handled here as slots 1 and
                // 0.
                case -7:
                    pressState.record(1, 1);
                    break;
                case -6:
                    logEvent("click Confirm");
                    pressState.record(0, 1);
                    break;
                case KEY_POUND:
                    pressState.record(1, 1);
                    break;
                case KEY_STAR:
                    pressState.record(0, 1);
                    break;
                case KEY_NUM2:
                    pressState.record(3, 1);
                    break;
                case KEY_NUM4:
                    pressState.record(5, 1);
                    break;
                case KEY_NUM5:
                    pressState.record(2, 1);
                    break;
                case KEY_NUM6:
                    pressState.record(6, 1);
                    break;
                case KEY_NUM8:
                    logEvent("click Down");
                    pressState.record(4, 1);
                    break;
            }
        }
    }

    /**
     * Release events are recorded even while paused, and pound and star have no release mapping
     * here.
     */
    public void keyReleased(int code) {
        this.keyCode = code;
        gameAction = getGameAction(code);
        
        switch (gameAction) {
            case UP:
                releaseState.record(3, 1);
                break;
            case LEFT:
                releaseState.record(5, 1);
                break;
            case RIGHT:
                releaseState.record(6, 1);
                break;
            case DOWN:
                releaseState.record(4, 1);
                break;
            case FIRE:
                releaseState.record(2, 1);
                break;
        }
        
        switch (code) {
            case -7:
                releaseState.record(1, 1);
                break;
            case -6:
                releaseState.record(0, 1);
                break;
            case KEY_NUM2:
                releaseState.record(3, 1);
                break;
            case KEY_NUM4:
                releaseState.record(5, 1);
                break;
            case KEY_NUM5:
                releaseState.record(2, 1);
                break;
            case KEY_NUM6:
                releaseState.record(6, 1);
                break;
            case KEY_NUM8:
                releaseState.record(4, 1);
                break;
        }
    }

    /**
     * The screen consumes the press state first; the state is cleared only when nothing is left
     * pending, so pending input carries over to the next frame.
     */
    private void handlePress(InputState state) {
        currentScreen.handleInput(state);
        if (!state.hasPending()) {
            state.clear();
        }
    }

    /**
     * Same rule as handlePress, applied to the release state through the screen's release handler.
     */
    private void handleRelease(InputState state) {
        currentScreen.handleRelease(state);
        if (!state.hasPending()) {
            state.clear();
        }
    }

    private void resumeGame() {
        if (this.soundOn) {
            this.currentScreen.onResume();
        }
        
        paused = false;
        // The battle screen is unpaused only when its state is 1; otherwise it keeps its own
        // paused flag.
        if (BattleScreen.getInstance().state == 1) {
            BattleScreen.getInstance().paused = false;
        }
        
        // serviceRepaints forces the repaint now, so the pause view is replaced without waiting
        // for the next loop frame.
        repaint();
        serviceRepaints();
    }

    public void logEvent(String message) {
    }

    public void run() {
        // If quitting was already requested, no loop runs at all.
        if (gameMIDlet.quitRequested) {
            return;
        }
        
        Thread currentThread = Thread.currentThread();
        
        try {
            while (currentThread == this.thread) {
                long frameStart = System.currentTimeMillis();
                long startTime = System.currentTimeMillis();
                
                // Input, update and painting happen only while the canvas is shown; a hidden
                // canvas still runs the timing and wait below.
                if (isShown()) {
                    handlePress(pressState);
                    stepTimes[0] = System.currentTimeMillis() - startTime;
                    
                    startTime = System.currentTimeMillis();
                    handleRelease(releaseState);
                    stepTimes[1] = System.currentTimeMillis() - startTime;
                    
                    startTime = System.currentTimeMillis();
                    updateGame();
                    stepTimes[2] = System.currentTimeMillis() - startTime;
                    
                    startTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    stepTimes[3] = System.currentTimeMillis() - startTime;
                    
                    startTime = System.currentTimeMillis();
                }
                
                // Aims for 50 ms per frame: a pass of 30 ms waits the remaining 20 ms, while a
                // pass of 50 ms or more does not wait.
                frameDuration = System.currentTimeMillis() - frameStart;
                long delay = 50L - frameDuration;
                
                if (frameDuration < 50L) {
                    // The wait needs the canvas monitor; it can also end early if code elsewhere
                    // calls notify on the canvas.
                    synchronized (this) {
                        this.wait(delay);
                    }
                }
                
                // Checked once per frame, after the wait.
                gameMIDlet.exitIfRequested();
            }
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Compares history divided by 12 with three thresholds from system.info, best first; with
     * thresholds 15, 25, 40 and history 250, 250 / 12 = 20 gives medal 2.
     */
    public int getMedal(int episode, int level, int history) {
        int[] medalTimes = systemInfo.getIntArray("e" + episode + ".l" + level + ".medal");
        
        // The first threshold that the value is below decides the medal, so the thresholds are
        // expected in ascending order.
        if (history / 12 < medalTimes[0]) {
            return 3;
        } else if (history / 12 < medalTimes[1]) {
            return 2;
        } else {
            return history / 12 < medalTimes[2] ? 1 : 0;
        }
    }

    public void recordResult() {
        int medal = getMedal(BattleScreen.getInstance().episode, BattleScreen.getInstance().level, BattleScreen.getInstance().halfSecondCount);
        int currentBest = bestScores[BattleScreen.getInstance().episode][BattleScreen.getInstance().level];
        
        // A medal is stored when it beats a non-zero best, or whenever the best is still 0, in
        // which case even a 0 medal is written.
        if (medal != 0 && medal > currentBest || currentBest == 0) {
            System.out.println("new record:" + medal);
            bestScores[BattleScreen.getInstance().episode][BattleScreen.getInstance().level] = medal;
        }
        
        // Copies the battle's money into currentSlot and moves currentLevel to the level after the
        // one just played, then saves everything.
        currentSlot = BattleScreen.getInstance().money;
        currentLevel = BattleScreen.getInstance().level + 1;
        
        saveGame();
    }

    public void resetProgress() {
        coinCount = 0;
        currentLevel = 0;
    }

    /**
     * Serialises progress into one byte array in a fixed order that loadGame reads back: three
     * ints, three unlock flags, four achievement flags, all best scores row by row, then the
     * record count and each record.
     */
    public void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        
        try {
            store = RecordStore.openRecordStore("Kindom", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            
            dos.writeInt(coinCount);
            dos.writeInt(currentLevel);
            dos.writeInt(currentSlot);
            
            for (int i = 0; i < unlockFlags.length; i++) {
                dos.writeBoolean(unlockFlags[i]);
            }
            
            for (int i = 0; i < achievements.length; i++) {
                dos.writeBoolean(achievements[i]);
            }
            
            for (int i = 0; i < bestScores.length; i++) {
                for (int j = 0; j < bestScores[i].length; j++) {
                    dos.writeInt(bestScores[i][j]);
                }
            }
            
            // When records is null no count is written, so nothing follows the best scores.
            if (records != null) {
                int size = records.size();
                dos.writeInt(size);
                
                for (int i = 0; i < size; i++) {
                    ((RecordEntry) records.elementAt(i)).writeTo(dos);
                }
            }
            
            byte[] data = baos.toByteArray();
            
            // The first save adds a record, which becomes record id 1 in a new store; later saves
            // overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads back the layout written by saveGame in the same order; any change to one method's
     * field order must be made in the other.
     */
    public void loadGame() {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        
        try {
            // Opened without creating it, so when no save exists this throws, the exception is
            // caught, and all fields keep their current values.
            store = RecordStore.openRecordStore("Kindom", false);
            byte[] data = store.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            
            coinCount = dis.readInt();
            currentLevel = dis.readInt();
            currentSlot = dis.readInt();
            
            for (int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = dis.readBoolean();
            }
            
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = dis.readBoolean();
            }
            
            // Reads as many scores as the current bestScores shape holds, which comes from
            // system.info, not from the save.
            for (int i = 0; i < bestScores.length; i++) {
                for (int j = 0; j < bestScores[i].length; j++) {
                    bestScores[i][j] = dis.readInt();
                }
            }
            
            int recordCount = dis.readInt();
            // A read failure partway through leaves the fields read so far updated and the rest
            // unchanged.
            records = new Vector(recordCount);
            
            for (int i = 0; i < recordCount; i++) {
                RecordEntry record = new RecordEntry(this);
                record.readFrom(dis);
                records.addElement(record);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
            
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Draws the source rectangle at x1, y1 with width x2 and height y2 to x, y, clipped to the
     * given rectangle; transformed drawing goes to DirectGraphics.
     */
    public void drawSprite(Graphics g, CachedImage image, int transform, int x1, int y1, int x2, int y2, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
        
        if (transform == Sprite.TRANS_NONE) {
            // Without drawRegion support, the whole image is drawn shifted by -x1, -y1 so the
            // source rectangle lands at x, y, relying on the clip to hide the rest.
            if (CachedImage.supportsRegion) {
                g.drawRegion(image.getImage(), x1, y1, x2, y2, transform, x, y, 0);
            } else {
                g.drawImage(image.getImage(), x - x1, y - y1, 0);
            }
        } else {
            drawTransformed(g, image.getImage(), x1, y1, x2, y2, transform, x, y, 0);
        }
    }

    /**
     * Draws the whole image flipped or rotated and offsets it so the chosen source rectangle lands
     * at x, y; the clip set at the end replaces the one from drawSprite.
     */
    private static void drawTransformed(Graphics g, Image image, int x1, int y1, int x2, int y2, int transform, int x, int y, int anchor) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        
        int targetX = x;
        int targetY = y;
        int rotation = 0;
        int width = x2;
        int height = y2;
        
        // DirectGraphics rotations run counterclockwise, so Sprite's clockwise TRANS_ROT90 pairs
        // with ROTATE_270 and TRANS_ROT270 with ROTATE_90.
        switch (transform) {
            case Sprite.TRANS_NONE:
                rotation = 0;
                targetX = x - x1;
                targetY = y - y1;
                break;
            case Sprite.TRANS_MIRROR_ROT180:
                rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
                targetX = x - x1;
                targetY = y - (image.getHeight() - y2 - y1);
                break;
            case Sprite.TRANS_MIRROR:
                rotation = DirectGraphics.FLIP_HORIZONTAL;
                // Mirroring moves the rectangle's left edge to width - x2 - x1; with image width
                // 100, x1 10 and x2 20 it starts at 70, so the image is drawn at x - 70.
                targetX = x - (image.getWidth() - x2 - x1);
                targetY = y - y1;
                break;
            case Sprite.TRANS_ROT180:
                rotation = DirectGraphics.ROTATE_180;
                targetX = x - (image.getWidth() - x2 - x1);
                targetY = y - (image.getHeight() - y2 - y1);
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                targetX = x - y1;
                targetY = y - x1;
                // Quarter turns swap the rectangle's sides, so the clip uses the source height as
                // its width and the source width as its height.
                width = y2;
                height = x2;
                break;
            case Sprite.TRANS_ROT90:
                rotation = DirectGraphics.ROTATE_270;
                targetX = x - (image.getHeight() - y2 - y1);
                targetY = y - x1;
                width = y2;
                height = x2;
                break;
            case Sprite.TRANS_ROT270:
                rotation = DirectGraphics.ROTATE_90;
                targetX = x - y1;
                targetY = y - (image.getWidth() - x2 - x1);
                width = y2;
                height = x2;
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                targetX = x - (image.getHeight() - y2 - y1);
                targetY = y - (image.getWidth() - x2 - x1);
                width = y2;
                height = x2;
                break;
        }
        
        // The clip is the rectangle's drawn size at x, y, so only the chosen region of the
        // transformed image shows.
        g.setClip(x, y, width, height);
        directGraphics.drawImage(image, targetX, targetY, anchor, rotation);
    }
}
