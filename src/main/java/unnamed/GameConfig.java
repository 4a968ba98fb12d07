package unnamed;

import fensaro.ToughTrucks;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The front end. The first one loads the data buffer, the images, fonts and sounds; every one then
 * shows the menu that starts a race or a derby, after the standings of the race just run.
 */
public final class GameConfig implements GameState {

    public static boolean headToHead = true;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Stats every truck shares: top speed, acceleration, handling and armour (index 3).
     */
    public static int[] maxBase = new int[]{14, 1, 5, 2};

    /**
     * Each truck's bonus on maxBase: a fast, a quick and a strong truck.
     */
    public static int[][] maxBonus = new int[][]{{2, 0, 0, 0}, {0, 1, 0, 1}, {-1, 0, 0, 2}};

    public static AnimatedSprite rank1Sprite;

    public static AnimatedSprite rank2Sprite;

    public static AnimatedSprite rank3Sprite;

    /**
     * The data resource holds 4 header bytes and then DATA_SIZE bytes. The image list table and the
     * font sit at fixed offsets in it; the font's image is image 1.
     */
    private static final int DATA_SIZE = 7400;

    private static final int IMAGE_LIST = 444;

    private static final int FONT = 6904;

    private static final int FONT_IMAGE = 1;

    /**
     * Text entries: menu lines 100 to 105 (race, derby, truck, sound on, sound off, exit), the
     * label 106, the standings heading 107, the truck names 108 to 110 and the title 111.
     */
    private static final int TEXT_MENU = 100;

    private static final int TEXT_OK = 106;

    private static final int TEXT_STANDINGS = 107;

    private static final int TEXT_TRUCK = 108;

    private static final int TEXT_TITLE = 111;

    private static final int LOADING = 0;

    private static final int STANDINGS = 1;

    private static final int MENU = 2;

    private static final int ITEMS = 5;

    private static int music = -1;

    private static int imageTotal;

    private int state;

    private int item;

    private boolean exit;

    /**
     * first loads everything; otherwise the standings show first, unless the race was quit.
     */
    public GameConfig(boolean first) {
        if (first) {
            state = LOADING;
        } else {
            state = GameData.quit ? MENU : STANDINGS;
            playMusic();
        }
    }

    /**
     * Called as the game canvas drops this scene for a race.
     */
    public final void end() {
        SoundPlayer.stop(music);
    }

    public final void render(Graphics g) {
        if (state == LOADING) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawRect(20, screenHeight / 2 - 4, screenWidth - 40, 8);
            // The bar fills as the image list is worked through.
            if (imageTotal > 0) {
                int done = imageTotal - GfxUtil.countPending(IMAGE_LIST, 0);
                g.fillRect(20, screenHeight / 2 - 4, (screenWidth - 40) * done / imageTotal, 8);
            }
            return;
        }

        drawIntro(g);
        int line = GfxUtil.getGlyphAdvance(0) + 6;
        int y = screenHeight / 3;
        if (state == STANDINGS) {
            drawCentred(g, TEXT_STANDINGS, y);
            for (int i = 0; i < 3; i++) {
                drawText(g, 219 + i, 16, y + (i + 1) * line);
                drawText(g, TEXT_TRUCK + GameData.standings[i].type, screenWidth / 2 + 16, y + (i + 1) * line);
            }
            return;
        }

        for (int i = 0; i < ITEMS; i++) {
            int text = TEXT_MENU + i;
            if (i == 3 && !GameData.soundEnabled || i == 4) {
                text++;
            }
            drawText(g, text, 32, y + i * line);
            if (i == 2) {
                drawText(g, TEXT_TRUCK + GameData.player, screenWidth / 2 + 16, y + i * line);
            }
        }
        GameData.cursor.setPosition(12, y + item * line - 4);
        GameData.cursor.draw(g);
        drawLabel(g, TEXT_MENU + 5, TEXT_OK, true, 0);
    }

    /**
     * Loads one step a frame; false ends the MIDlet once exit is chosen.
     */
    public final boolean tick() {
        if (state == LOADING) {
            load();
        }
        return !exit;
    }

    /**
     * Fire and the right soft key choose the menu line, the left soft key exits. Keys pressed
     * while loading are ignored; on the standings any key goes on to the menu.
     */
    public final void onKey(int keyCode, boolean pressed) {
        if (!pressed || state == LOADING) {
            return;
        }
        if (state == STANDINGS) {
            state = MENU;
        } else if (keyCode == 1 << 22) {
            exit = true;
        } else if (keyCode == 1 << 16 || keyCode == 1 << 21) {
            choose();
        }
    }

    /**
     * Up and down move through the menu; left and right change the truck, or the sound.
     */
    public final void onPointer(int x, int y) {
        if (state != MENU) {
            return;
        }
        item = GfxUtil.mod(item + y, ITEMS);
        if (x != 0 && item == 2) {
            GameData.player = GfxUtil.mod(GameData.player + x, 3);
        } else if (x != 0 && item == 3) {
            choose();
        }
    }

    public final void hideNotify() {
        ToughTrucks.game.hold(true, true);
    }

    /**
     * true pauses the front end and its music; false brings the music back.
     */
    public final void pause(boolean paused) {
        if (paused) {
            SoundPlayer.stop(music);
        } else {
            playMusic();
        }
    }

    public final void showNotify() {
        ToughTrucks.game.hold(false, true);
    }

    /**
     * The soft key labels: text entries left and right, over a bar when bar is set, inset pixels
     * above the bottom edge.
     */
    public static final void drawLabel(Graphics g, int left, int right, boolean bar, int inset) {
        GfxUtil.setCurrentIndex(0);
        int height = GfxUtil.getGlyphAdvance(0);
        int y = screenHeight - inset - height - 2;
        if (bar) {
            g.setColor(0x202020);
            g.fillRect(0, y - 2, screenWidth, screenHeight - y + 2);
        }
        drawText(g, left, 2, y);
        byte[] data = GameCanvas.getData(0);
        drawText(g, right, screenWidth - 2 - GfxUtil.measureText(data, GfxUtil.readShortAt(data, 0, right)), y);
    }

    /**
     * A box with the text entry in it, in the lower third when low is set, else in the middle. No
     * caller sets the last flag, which changes nothing.
     */
    public static final void drawPanel(Graphics g, int text, boolean low, boolean unused) {
        GfxUtil.setCurrentIndex(0);
        int height = GfxUtil.getGlyphAdvance(0) + 16;
        int y = low ? screenHeight * 2 / 3 : (screenHeight - height) / 2;
        g.setColor(0x808080);
        g.fillRect(8, y, screenWidth - 16, height);
        drawCentred(g, text, y + 8);
    }

    /**
     * Dims a band across the middle of the race for the result and the panels.
     */
    public static final void drawBackdrop(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, screenHeight / 2 - 28, screenWidth, 56);
    }

    /**
     * The front end's background with the title.
     */
    public static final void drawIntro(Graphics g) {
        g.setColor(0x102040);
        g.fillRect(0, 0, screenWidth, screenHeight);
        GfxUtil.setCurrentIndex(0);
        drawCentred(g, TEXT_TITLE, 16);
    }

    private static final void drawText(Graphics g, int text, int x, int y) {
        byte[] data = GameCanvas.getData(0);
        GfxUtil.drawText(g, data, GfxUtil.readShortAt(data, 0, text), x, y, 0);
    }

    private static final void drawCentred(Graphics g, int text, int y) {
        byte[] data = GameCanvas.getData(0);
        drawText(g, text, (screenWidth - GfxUtil.measureText(data, GfxUtil.readShortAt(data, 0, text))) / 2, y);
    }

    private static final void playMusic() {
        if (GameData.soundEnabled && music != -1) {
            SoundPlayer.play(music, 0);
        }
    }

    /**
     * The first frame reads the data buffer, then each frame loads one image of the list; after
     * the last, the fonts, sounds and trucks are built and the menu comes up.
     */
    private final void load() {
        if (GameCanvas.getData(0) == null) {
            screenWidth = GameCanvas.getCanvasWidth();
            screenHeight = GameCanvas.getCanvasHeight();
            GameCanvas.loadData("/d.bin", DATA_SIZE);
            imageTotal = GfxUtil.countPending(IMAGE_LIST, 0);
            return;
        }
        if (!GfxUtil.tryLoadImage(IMAGE_LIST, 0)) {
            return;
        }

        byte[] data = GameCanvas.getData(0);
        Image font = GfxUtil.getImage(FONT_IMAGE);
        GfxUtil.setFont(font, data, FONT, 0);
        GfxUtil.setFont(font, data, FONT, 3);
        SoundPlayer.init(5);
        music = SoundPlayer.load(GameData.musicTune, 1, 0, true);
        GameData.beepSound = SoundPlayer.load(GameData.beepTune, 1, 1, false);
        GameData.goSound = SoundPlayer.load(GameData.goTune, 1, 1, false);
        GameData.hitSound = SoundPlayer.load(GameData.hitTune, 1, 1, false);
        GameData.wreckSound = SoundPlayer.load(GameData.wreckTune, 1, 1, false);
        if (GameData.soundEnabled) {
            SoundPlayer.enable();
        }

        GameData.player = 0;
        GameData.initActors();
        for (int i = 0; i < 3; i++) {
            GameData.actors[i].configure(0, 0, 0, 4, maxBonus, maxBase[0], maxBase[1], maxBase[2], maxBase[3], i);
        }
        // Each truck's indicator beside its lives in a derby is its own sheet.
        rank1Sprite = new AnimatedSprite(new Image[]{GfxUtil.getImage(13)}, 4732);
        rank2Sprite = new AnimatedSprite(new Image[]{GfxUtil.getImage(15)}, 4732);
        rank3Sprite = new AnimatedSprite(new Image[]{GfxUtil.getImage(17)}, 4732);
        state = MENU;
        playMusic();
    }

    /**
     * Race and derby start, the truck line steps to the next truck, sound toggles, exit ends.
     */
    private final void choose() {
        if (item < 2) {
            startRace(item == 0);
        } else if (item == 2) {
            GameData.player = (GameData.player + 1) % 3;
        } else if (item == 3) {
            GameData.soundEnabled = !GameData.soundEnabled;
            if (GameData.soundEnabled) {
                SoundPlayer.enable();
                playMusic();
            } else {
                SoundPlayer.stop(music);
            }
        } else {
            exit = true;
        }
    }

    /**
     * A race runs on track 0 and a derby in arena 16, three lives a truck. Everything a race left
     * behind is cleared so that each one starts as clean as the first.
     */
    private final void startRace(boolean race) {
        headToHead = race;
        GameData.level = race ? 0 : 16;
        GameData.nextPlace = 3;
        GameData.lives = new int[]{3, 3, 3};
        for (int i = 0; i < 3; i++) {
            Truck truck = GameData.actors[i];
            truck.place = 0;
            truck.respawnPending = false;
            truck.wasHit = false;
            truck.body.visible = true;
            GameData.enabledFlags[i] = true;
            GameData.derbyPlaces[i] = 0;
            GameData.sinceHit[i] = 1000000L;
        }
        ToughTrucks.game.nextScene = new RaceScene();
    }
}
