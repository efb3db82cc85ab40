/*
 * Full-screen canvas that shows a logo and a loading line at start-up, boots the game on its own
 * thread, forwards keys and visibility changes to GameMidlet, and clears shared state on exit.
 * Drawing goes through render, gated by drawReady: a caller sets it false, and render draws one
 * thing in priority order (logo, loading area, version box, else GameMidlet.paint) and sets it
 * true again. The constructor draws the logo before starting the thread, and run waits for that
 * before loading /x.bin and starting the engine. shutdown sets exited so run does not destroy the
 * app a second time.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main screen used for game display and to handle input. Also draws
 * the logo and loading text, and handles the version key sequence.
 */

public final class GameScreen extends GameCanvas implements Runnable {
    // if this is true, the game is shutting down.
    private static boolean exited;
    // true once the last requested frame has been drawn
    public static boolean drawReady = true;
    // bounds of the loading text area
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    // reference to main canvas
    public static GameScreen instance;
    // the game engine
    public Game engine;
    // logo image, loaded when drawn
    private static Image logo;

    // loading text, replaced by config entry 6 when present
    private static String loadingText;
    // when set, render() draws only the loading area
    public static boolean isNokia;

    // key sequence that shows the version number
    private static int[] cheatCode = { 56, 51, 55, 55, 52, 54, 54 };
    // current key index for cheat
    private static int cheatIndex = 0;
    // last time key was pressed (seen in keyPressed)
    private static int lastKeyTime = 0;
    // should the version number be shown next call to render?
    private static boolean showVersion = false;

    // is the logo waiting to be drawn?
    private static boolean logoPending;

    public GameScreen() {
        super(false);
        GameScreen.instance = this;
        GameScreen.exited = false;
        Display.getDisplay(AEEMidlet.instance).setCurrent(this);
        setFullScreenMode(true);
        try {
            // Pauses 100 ms after showing the canvas; an interruption is ignored.
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
        IoUtil.showStatus = true;
        loadingText = "Please wait...";
        IoUtil.currentFont = null;

        // set background view attributes
        viewX = 0;
        // The default loading strip is one default-font line at the bottom of a 240 by 320 screen;
        // drawLoading switches to IoUtil.statusBounds once it is set.
        viewY = 320 - Font.getDefaultFont().getHeight();
        viewWidth = 240;
        viewHeight = Font.getDefaultFont().getHeight();

        IoUtil.statusColor = 0xFFFFFF;
        GameScreen.isNokia = false;
        ConfigLoader.loadConfig();

        Short value;
        if ((value = (Short)ConfigLoader.constants[7]) != null) {
            value.shortValue();
        }
        String configText;
        if ((configText = (String) ConfigLoader.constants[6]) != null) {
            GameScreen.loadingText = configText;
        }
        IoUtil.inputEnabled = true;
        // logoPending with drawReady false makes the render call just below draw the logo together
        // with the loading area.
        GameScreen.logoPending = true;
        GameScreen.drawReady = false;
        this.render(null);
        this.flushGraphics();
        final String platform;
        // True only when microedition.platform begins with one of the listed prefixes; a missing
        // property gives false.
        MidiPlayer.useExpCurve = ((platform =
                System.getProperty("microedition.platform")) != null &&
                (platform.startsWith("NokiaE50") ||
                        platform.startsWith("NokiaE65") ||
                        platform.startsWith("NokiaN76") ||
                        platform.startsWith("NokiaN93") ||
                        platform.startsWith("NokiaN95")));
        FrameData.isNokia = MidiPlayer.useExpCurve;
        new Thread(this).start();
    }


    /**
     * Does nothing while drawReady is true, so a caller must clear it first. The argument is
     * ignored; drawing goes to the canvas's own off-screen graphics and appears only after
     * flushGraphics.
     */
    public final void render(final Graphics unused) {
        if (GameScreen.drawReady) {
            return;
        }
        final Graphics graphics;

        graphics = this.getGraphics();
        if (GameScreen.logoPending) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            // Anchor 17 (HCENTER | TOP) centres the logo on the 240-pixel-wide screen.
            drawLogo(graphics, 120, 50, 17);
            GameScreen.logoPending = false;
            GameScreen.drawReady = true;
            return;
        }
        else if (GameScreen.isNokia) {
            GameScreen.drawLoading(graphics);
            GameScreen.drawReady = true;
            return;
        }
        else if (GameScreen.showVersion) {
            // Box fits the version string plus a 1-pixel margin on each side, at the top-left
            // corner.
            final int boxWidth =
                    2 + Font.getDefaultFont().stringWidth(AEEMidlet.VERSION);
            final int boxHeight = 2 + Font.getDefaultFont().getHeight();

            graphics.setClip(0, 0, boxWidth, boxHeight);
            graphics.setColor(11184810);
            graphics.fillRect(0, 0, boxWidth, boxHeight);
            graphics.setColor(14483456);
            graphics.drawString(AEEMidlet.VERSION, 1, 1, 0);
            GameScreen.showVersion = false;
            GameScreen.drawReady = true;
            return;
        }

        if (GameMidlet.instance != null) {
            GameMidlet.paint(graphics);
        }
        GameScreen.drawReady = true;
    }

    /**
     * Loads /logo.png on every call and drops it after drawing, so the image is not kept between
     * calls; any failure, such as a missing resource, is ignored. DisplayList opcode 8 also calls
     * it. While logoPending is set and status display is on, it also draws the loading area.
     */
    public static void drawLogo(final Graphics graphics,
                                final int x, final int y, final int anchor) {
        try {
            if (GameScreen.logo == null) {
                GameScreen.logo = Image.createImage("/logo.png");
            }
            graphics.drawImage(GameScreen.logo, x, y, anchor);
            GameScreen.logo = null;
            if (GameScreen.logoPending && IoUtil.showStatus) {
                drawLoading(graphics);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Draws the loading text area.
     */
    private static void drawLoading(final Graphics graphics) {
        // Once run has set statusBounds, it replaces the default bounds.
        if (IoUtil.statusBounds != null) {
            viewX = IoUtil.statusBounds.x;
            viewY = IoUtil.statusBounds.y;
            viewWidth = IoUtil.statusBounds.width;
            viewHeight = IoUtil.statusBounds.height;
        }
        graphics.setClip(GameScreen.viewX, GameScreen.viewY,
                GameScreen.viewWidth, GameScreen.viewHeight);
        graphics.setColor(IoUtil.statusColor);
        graphics.fillRect(GameScreen.viewX, GameScreen.viewY,
                GameScreen.viewWidth, GameScreen.viewHeight);
        // Once a status text exists it also becomes loadingText, so the default-font path shows it
        // too.
        if (IoUtil.statusText != null) {
            GameScreen.loadingText = IoUtil.statusText.text;
        }
        if (IoUtil.currentFont == null) {
            // Without a custom font, the text is centred horizontally (anchor 17) and vertically
            // in the area.
            graphics.setColor(0);
            graphics.drawString(GameScreen.loadingText,
                    GameScreen.viewX + GameScreen.viewWidth / 2,
                    GameScreen.viewY +
                            (GameScreen.viewHeight -
                                    Font.getDefaultFont().getHeight()) / 2, 17);
            return;
        }
        if (IoUtil.statusText != null) {
            // With a custom font, the text is centred by measured width and drawn from the top of
            // the area (anchor 20, TOP | LEFT).
            DisplayList.renderText(IoUtil.statusText, IoUtil.currentFont,
                    GameScreen.viewX + (GameScreen.viewWidth -
                            IoUtil.currentFont.measureText(IoUtil.statusText)) / 2,
                    GameScreen.viewY, 20, graphics);
        }
    }

    /**
     * Entry point for game initialization.
     */
    public final void run() {
        // The constructor has usually cleared the flag already; this makes sure the logo is drawn
        // before loading begins.
        while (GameScreen.logoPending) {
            Thread.yield();
        }
        this.engine = new Game();
        try {
            final InputStream launchFile =
                    ("".getClass().getResourceAsStream("/x.bin"));
            this.engine.load(launchFile);
            launchFile.close();
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }

        GameMidlet.initialize();

        // From here on drawLoading uses these values instead of its defaults.
        IoUtil.statusText = new StringValue(loadingText);
        IoUtil.statusBounds = new Rect(viewX, viewY, viewWidth, viewHeight);
        try {
            // init runs only when start reports success (0).
            engine.status = engine.start(engine.mainIndex, -1);
            if (this.engine.status == 0) {
                this.engine.status = this.engine.init();
            }
        }
        catch (Exception ex) {
            // An exception turns a success status into 9; a status that is already non-zero is
            // kept. cleanup runs in both cases.
            if (this.engine.status == 0) {
                this.engine.status = 9;
            }
            this.engine.cleanup();
            ex.printStackTrace();
        }
        if (this.engine.status != 0) {
            // A non-zero status indexes Game.errorMessages for the printed message.
            System.out.println("Runtime error: " +
                    Game.errorMessages[this.engine.status]);
        }
        // Skipped when shutdown has already run.
        if (!GameScreen.exited) {
            AEEMidlet.instance.destroyApp(true);
        }
    }

    public final void keyPressed(final int keyCode) {
        final int time;
        // Keys more than 300 ms apart restart the sequence. The int cast keeps the low 32 bits,
        // and the difference of two such values is still the real gap.
        if ((time =
                (int)System.currentTimeMillis()) - GameScreen.lastKeyTime >
                300) {
            GameScreen.cheatIndex = 0;
        }
        GameScreen.lastKeyTime = time;
        if (keyCode != GameScreen.cheatCode[GameScreen.cheatIndex]) {
            GameScreen.cheatIndex = 0;
        } else if (++GameScreen.cheatIndex == GameScreen.cheatCode.length) {
            GameScreen.cheatIndex = 0;
            GameScreen.showVersion = true;
            while (!GameScreen.drawReady) {
                Thread.yield();
            }
            GameScreen.drawReady = false;
            GameScreen.instance.render(null);
            GameScreen.instance.flushGraphics();
            while (!GameScreen.drawReady) {
                Thread.yield();
            }
        }
        // Every key, cheat keys included, still reaches the game once it exists.
        if (GameMidlet.instance != null) {
            GameMidlet.recordKey(keyCode);
        }
    }

    public final void keyRepeated(final int keyCode) {
        if (GameMidlet.instance != null) {
            GameMidlet.recordKey(keyCode);
        }
    }

    /**
     * Pausing and resuming happen only after GameMidlet has an instance.
     */
    public final void hideNotify() {
        if (GameMidlet.instance != null) {
            GameMidlet.pause();
        }
    }

    public final void showNotify() {
        if (GameMidlet.instance != null) {
            GameMidlet.resume();
        }
    }

    /**
     * Called on game exit, releases the shared game resources.
     */
    public static void shutdown() {
        // Set first so that run, when it finishes, skips destroyApp.
        GameScreen.exited = true;
        MidiPlayer.stopPlayer();
        if (GameMidlet.instance != null) {
            GameMidlet.shutdown();
            // Waits until the game reports it has exited before clearing the shared statics below.
            while (!GameMidlet.exited) {
                Thread.yield();
            }
        }
        IoUtil.statusText = null;
        IoUtil.currentFont = null;
        IoUtil.statusBounds = null;
        ConfigLoader.constants = null;
        Interpreter.state = null;
        GameScreen.instance = null;
    }
}
