/*
 * Implements one on-screen element whose behaviour depends on the kind field. Kind 2 is wrapped
 * text that can be highlighted and linked to up and down neighbours. Kind 4 is a flat or graded
 * rectangle, kind 5 a scrolling text block, kind 6 keypad text entry, kind 0 a bar with left and
 * right labels, kind 3 an image assembled from packed pieces, and kind 9 a tile-swap puzzle.
 * Constructors fix kind and geometry; handleAction and paint dispatch on kind. Visible changes go
 * through notifyChanged, and key subscriptions made with GameData.subscribe must be undone with
 * unsubscribe.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Most fields matter only for some kinds: text, caret and multi-tap state for kind 6, tiles and
 * cells for kind 9, data and offsets for kinds 2 and 5.
 */
public final class RandomSource {
    /**
     * Number of wrapped lines kind 5 draws per paint; setData caps it at the number of lines in
     * the text.
     */
    public int visibleRows;
    /**
     * Stored by setBarState and kept in the saveState snapshot; no drawing code here reads it.
     */
    public byte middleCommand;
    /**
     * Set whenever the element needs repainting; kind 6 painting and the unfocused key path clear
     * it.
     */
    public boolean dirty;
    public byte leftCommand;
    /**
     * When true, setTextData cuts a text wider than the box to its width with a trailing "..." and
     * paintMenuItem draws no text.
     */
    public boolean ellipsized;
    /**
     * Kind 2 moves the highlight here on action 12, so it must be set before that action arrives.
     */
    public RandomSource upNeighbor;
    /**
     * -1 means the whole image is drawn; otherwise it selects a packed piece list in
     * GameData.imageFrames for imageIndex.
     */
    public short frameIndex;
    /**
     * Receives the highlight on action 13 for kind 2; must be non-null by then.
     */
    public RandomSource downNeighbor;
    /**
     * Fixed-capacity buffer for kind 6; only the first length bytes are meaningful and insertion
     * never grows it.
     */
    private byte[] text;
    /**
     * Set by each scroll step of kind 5 and cleared once an upward step lands exactly on offset 0.
     */
    public boolean canScrollUp;
    /**
     * Count of valid characters in text, always between 0 and text.length.
     */
    public int length;
    /**
     * Font index handed to every GameData measuring and drawing call, and to lineHeight for the
     * line height.
     */
    public byte font;
    public boolean visible;
    /**
     * For kind 0, a string id drawn upper-cased at the left edge; a negative value draws nothing.
     */
    public int leftLabel;
    /**
     * -1 selects a flat fill of color; any other value is the bottom colour of a gradient when
     * gradientType is 2.
     */
    public int gradientColor;
    /**
     * Bit 1 allows letters, bit 2 allows digits, and bit 4 makes the next typed key or delete wipe
     * the whole text first.
     */
    private int inputMode;
    /**
     * Screen rectangle used for clipping, hit tests against the screen and clip regions sent to
     * GameEngine.
     */
    public Bounds bounds;
    /**
     * Key index of the previous press; a repeat of the same index cycles letters instead of
     * inserting.
     */
    private int lastKey;
    /**
     * The highlight of a kind 2 element and the input focus of a kind 6 one, both written by
     * setHighlighted.
     */
    public boolean highlighted;
    private int keyIndex;
    /**
     * Characters the current key cycles through, already filtered by inputMode; empty means the
     * key inserts nothing.
     */
    private String candidates;
    /**
     * Caret blink state; toggled by key code 48 and forced off while a letter is still cycling.
     */
    private boolean caretVisible;
    /**
     * Bit 2 makes highlighting a kind 2 element toggle its subscription to key codes 12 and 13.
     */
    public byte flags;
    /**
     * Position in candidates of the character currently shown before the caret.
     */
    private int cycleIndex;
    /**
     * Text bytes for kinds 2 and 5; null means nothing to draw.
     */
    public byte[] data;
    public int rightLabel;
    /**
     * Insertion index into text, from 0 to length; the cycling character always sits at caretPos -
     * 1.
     */
    public int caretPos;
    /**
     * True after resetInput until a character is inserted; while true, a repeat of the last key
     * inserts a new character rather than cycling.
     */
    private boolean firstKey;
    /**
     * Vertical pixel offset of kind 5 text: negative when scrolled down, positive when
     * centerVertically centres short text.
     */
    public int scroll;
    public byte kind;
    /**
     * Stored by setBarState and kept in the saveState snapshot.
     */
    public int middleLabel;
    /**
     * Only the value 2 draws a gradient; other values with a gradient colour draw nothing.
     */
    public int gradientType;
    /**
     * Drawing order in the layer, higher depths first; moveBy passes it as notifyChanged's limit.
     */
    public byte depth;
    /**
     * 0 left, 1 centre, 2 right alignment of each wrapped line.
     */
    public byte align;
    /**
     * Single snapshot written by saveState; restoreState does nothing until it exists.
     */
    private int[] savedState;
    public boolean enabled;
    /**
     * Handle of the caret timer, or -1 when none is running.
     */
    public int cursorHandle;
    /**
     * Index into alphabet used when matchKey reports the special key 20; -1 makes that key insert
     * nothing.
     */
    public static int specialKey = -1;
    public boolean showCaret;
    /**
     * One letter per entry, used by getLetterCandidates for the special key, so that key never
     * offers digits.
     */
    public static String[] alphabet = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q",
            "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    public byte rightCommand;
    /**
     * Handle of the timer that delivers key code 49 to commit the cycling character, or -1.
     */
    public int commitHandle;
    /**
     * Line start offsets from wrapText; line i spans offsets[i] to offsets[i+1], so there are
     * offsets.length - 1 lines.
     */
    public int[] offsets;
    private int gridSize;
    /**
     * tiles[row][col] holds a tile number; the board is solved when the cell at row-major index i
     * holds tile i.
     */
    private int[][] tiles;
    /**
     * Passed with each clip region to GameEngine.addClipRegion.
     */
    public byte layer;
    public byte layerIndex;
    public short imageIndex;
    /**
     * 3 before startPuzzle (no grid lines), 1 waiting for a first pick, 2 with a cell marked, 0
     * solved.
     */
    public byte puzzleState;
    /**
     * Row-major index of the cell picked first, or -1.
     */
    private int markedCell;
    private int blinkHandle;
    /**
     * Counts blink ticks; modulo 6 it shifts the highlight line ends in paintGrid.
     */
    private int blinkPhase;
    /**
     * Set when kind 5 text scrolls or is too tall, and cleared when a downward step reaches the
     * last line.
     */
    public boolean canScrollDown;
    /**
     * Number of source bytes kept before the "..." when setTextData ellipsizes.
     */
    public int fitLength;
    /**
     * Fill colour for kind 4; -101 and -102 select rounded outlines instead of a fill.
     */
    public int color;
    /**
     * Row-major index of the puzzle cursor, -1 while no puzzle is running.
     */
    private int cursorCell;
    /**
     * 48-bit generator state shared by all instances.
     */
    public static long seed;
    public static long seedMask;
    public static boolean seeded;

    // Letters of the phone keypad keys, indexed by key
    private static final String[] keyLetters = {"1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", " .0", "#"};

    /**
     * Font and width are set through the chain before setString runs, because wrapping depends on
     * both; a stringId of -1 leaves data null.
     */
    public RandomSource(short x, short y, short width, short height, int stringId, byte fontIndex, byte depth, byte align, boolean ellipsized, boolean highlighted) {
        this(new Bounds(x, y, x + width, y + height));
        this.kind = 2;
        this.depth = depth;
        this.imageIndex = -1;
        this.frameIndex = -1;
        this.align = align;
        this.font = fontIndex;
        this.ellipsized = ellipsized;
        if (stringId != -1) {
            this.setString(stringId);
        }
        this.highlighted = highlighted;
    }

    /**
     * Same text element, but it starts unhighlighted and alignment stays at its default of 0, since
     * the byte argument is ignored.
     */
    public RandomSource(short x, short y, short width, short height, int stringId, byte fontIndex, byte depth, byte reserved, boolean ellipsized) {
        this(new Bounds(x, y, x + width, y + height));
        this.kind = 2;
        this.depth = depth;
        this.imageIndex = -1;
        this.frameIndex = -1;
        this.highlighted = false;
        this.font = fontIndex;
        this.ellipsized = ellipsized;
        if (stringId != -1) {
            this.setString(stringId);
        }
    }

    /**
     * A flat fill by default; a gradient needs gradientColor and gradientType set afterwards.
     */
    public RandomSource(short x, short y, short width, short height, int colour) {
        this(new Bounds(x, y, x + width, y + height));
        this.kind = 4;
        this.color = colour;
        this.gradientColor = -1;
    }

    /**
     * Resetting gradientColor ensures a previously graded rectangle draws as a flat fill.
     */
    public final void setFillColor(int colour) {
        this.color = colour;
        this.gradientColor = -1;
    }

    /**
     * Shared initialisation for every chained constructor; kind is left at 0 until the caller sets
     * it.
     */
    public RandomSource(Bounds bounds) {
        this.imageIndex = -1;
        this.highlighted = false;
        this.ellipsized = false;
        this.showCaret = true;
        this.inputMode = 1;
        this.lastKey = -1;
        this.keyIndex = -1;
        this.candidates = "";
        this.caretVisible = true;
        this.caretPos = 0;
        this.cycleIndex = 0;
        this.firstKey = true;
        this.enabled = true;
        this.fitLength = 0;
        this.cursorCell = -1;
        this.markedCell = -1;
        this.blinkHandle = -1;
        this.blinkPhase = 0;
        this.cursorHandle = -1;
        this.commitHandle = -1;
        if (bounds != null) {
            // A null argument leaves bounds null, but notifyChanged and painting read bounds
            // without a check.
            this.bounds = new Bounds(bounds);
        } else {
            this.bounds = null;
        }
        this.visible = true;
        this.dirty = true;
    }

    /**
     * Does not chain to the shared constructor, so it repeats every default here; keep both lists
     * in step when adding fields.
     */
    public RandomSource(int imageId, int size) {
        this.imageIndex = -1;
        this.highlighted = false;
        this.ellipsized = false;
        this.showCaret = true;
        this.inputMode = 1;
        this.lastKey = -1;
        this.keyIndex = -1;
        this.candidates = "";
        this.caretVisible = true;
        this.caretPos = 0;
        this.cycleIndex = 0;
        this.firstKey = true;
        this.enabled = true;
        this.fitLength = 0;
        this.cursorCell = -1;
        this.markedCell = -1;
        this.blinkHandle = -1;
        this.blinkPhase = 0;
        this.cursorHandle = -1;
        this.commitHandle = -1;
        this.visible = true;
        this.dirty = true;
        this.kind = 9;
        this.gridSize = size;
        this.imageIndex = (short) imageId;
        // The element takes the full image size from imageSizes, so each cell is that size divided
        // by gridSize.
        this.bounds = new Bounds(0, 0, GameData.imageSizes[imageId][0], GameData.imageSizes[imageId][1]);
        this.puzzleState = 3;
        this.tiles = new int[this.gridSize][this.gridSize];
        // Fills the board in solved order, e.g. with gridSize 3 cell 5 gets tiles[1][2] = 5;
        // shuffle or loadBoard disorder it later.
        for (int i = 0; i < this.gridSize * this.gridSize; ++i) {
            this.tiles[i / this.gridSize][i % this.gridSize] = i;
        }
    }

    /**
     * Kind 0 is a label bar; its labels come from setBarState and are drawn only while enabled is
     * true.
     */
    public RandomSource(short x, short y, short width, short height, byte fontIndex) {
        this(new Bounds(x, y, x + width, y + height));
        this.font = fontIndex;
        this.kind = 0;
    }

    /**
     * Font and align must be assigned before setData because it wraps with the font and may centre
     * by align.
     */
    public RandomSource(short x, short y, short width, short height, byte[] data, byte fontIndex, byte align, byte depth) {
        this(new Bounds(x, y, x + width, y + height));
        this.kind = 5;
        this.font = fontIndex;
        this.align = align;
        this.setData(data);
        this.depth = depth;
    }

    /**
     * A stringId of -1 leaves data null, which makes kind 5 painting draw nothing.
     */
    public RandomSource(short x, short y, short width, short height, int stringId, byte fontIndex, byte align, byte depth) {
        this(new Bounds(x, y, x + width, y + height));
        this.kind = 5;
        this.font = fontIndex;
        this.align = align;
        if (stringId != -1) {
            this.setString(stringId);
        }
        this.depth = depth;
    }

    public RandomSource(byte kind, short x, short y, int imageId, byte depth) {
        // The packed id keeps the image in its low word and frame + 1 in its high word; bounds
        // start at the whole image size.
        this(new Bounds(x, y, x + GameData.imageSizes[GameData.lowWord(imageId)][0], y + GameData.imageSizes[GameData.lowWord(imageId)][1]));
        this.kind = kind;
        this.depth = depth;
        this.imageIndex = (short) GameData.lowWord(imageId);
        this.frameIndex = (short) GameData.highWord(imageId);
        // A high word of 0 means the whole image; otherwise e.g. 3 selects frame 2, and bounds
        // shrink to that frame's size.
        if (this.frameIndex == 0) {
            this.frameIndex = -1;
        } else {
            --this.frameIndex;
            this.bounds.setSize(GameData.frameWidth(this.imageIndex, this.frameIndex), GameData.frameHeight(this.imageIndex, this.frameIndex));
        }
        this.highlighted = false;
    }

    // ---- Helper methods ----

    public final int lineCount() {
        // Number of wrapped lines; offsets must already be built by wrapText.
        return this.offsets.length - 1;
    }

    private final void resetInput() {
        // Ends letter cycling so the next press of any key inserts a fresh character, restarts the
        // caret timer and repaints.
        this.firstKey = true;
        this.lastKey = -1;
        this.keyIndex = -1;
        this.caretVisible = true;
        GameData.restartTimer(this.cursorHandle, true);
        this.notifyChanged((byte) 40);
    }

    private final void registerKeys() {
        // Subscribes to digit codes 0 to 9 plus 19, 14, 15, 49, 48 and 85; unregisterKeys must
        // list exactly the same codes.
        for (int i = 0; i <= 9; ++i) {
            GameData.subscribe(this, (byte) i);
        }
        GameData.subscribe(this, (byte) 19);
        GameData.subscribe(this, (byte) 14);
        GameData.subscribe(this, (byte) 15);
        GameData.subscribe(this, (byte) 49);
        GameData.subscribe(this, (byte) 48);
        GameData.subscribe(this, (byte) 85);
    }

    private final void unregisterKeys() {
        for (int i = 0; i <= 9; ++i) {
            GameData.unsubscribe(this, (byte) i);
        }
        GameData.unsubscribe(this, (byte) 19);
        GameData.unsubscribe(this, (byte) 14);
        GameData.unsubscribe(this, (byte) 15);
        GameData.unsubscribe(this, (byte) 49);
        GameData.unsubscribe(this, (byte) 48);
        GameData.unsubscribe(this, (byte) 85);
    }

    private final int matchKey() {
        // Flags are tested in fixed priority; the first set flag wins and later ones stay set for
        // the next call.
        this.keyIndex = -1;

        // Flags 1 to 9 map to keyLetters 0 to 8, flag 0 maps to 10, and flags 10 and 11 give no
        // key.
        if (GameData.isFlagSet(1)) this.keyIndex = 0;
        else if (GameData.isFlagSet(2)) this.keyIndex = 1;
        else if (GameData.isFlagSet(3)) this.keyIndex = 2;
        else if (GameData.isFlagSet(4)) this.keyIndex = 3;
        else if (GameData.isFlagSet(5)) this.keyIndex = 4;
        else if (GameData.isFlagSet(6)) this.keyIndex = 5;
        else if (GameData.isFlagSet(7)) this.keyIndex = 6;
        else if (GameData.isFlagSet(8)) this.keyIndex = 7;
        else if (GameData.isFlagSet(9)) this.keyIndex = 8;
        else if (GameData.isFlagSet(10)) this.keyIndex = -1;
        else if (GameData.isFlagSet(0)) this.keyIndex = 10;
        else if (GameData.isFlagSet(11)) this.keyIndex = -1;
        else if (GameData.isFlagSet(85)) {
            // Returns before the flag-clearing loop, so digit flags set in the same frame survive.
            this.keyIndex = 20;
            return this.keyIndex;
        }

        // Keeps any index produced above within keyLetters before getKeyCandidates reads it.
        if (this.keyIndex >= keyLetters.length) this.keyIndex = -1;

        // Clearing the digit flags stops the same press from being matched again on the next call.
        for (int flag = 0; flag <= 9; ++flag) {
            GameData.clearFlag(flag);
        }

        return this.keyIndex;
    }

    public final void releaseHandles() {
        // Stopping both timers and resetting the handles to -1 lets setHighlighted create fresh
        // timers on the next focus.
        if (this.commitHandle >= 0) {
            GameData.stopTimer(this.commitHandle);
            this.commitHandle = -1;
        }
        if (this.cursorHandle >= 0) {
            GameData.stopTimer(this.cursorHandle);
            this.cursorHandle = -1;
        }
    }

    // ---- Key handling ----

    public final void handleKey(byte keyCode) {
        // Unfocused input swallows every key and hides the caret.
        if (!this.highlighted) {
            this.caretVisible = false;
            this.dirty = false;
            return;
        }

        // Code 48 is the code the caret timer is started with in setHighlighted, so each tick
        // flips the caret.
        if (keyCode == 48) {
            this.caretVisible = !this.caretVisible;
            this.notifyChanged((byte) 40);
            return;
        }

        // Code 49, also sent by the commit timer, commits the cycling character so the same key
        // next time starts a new one.
        if (keyCode == 49) {
            GameData.resumeTimer(this.commitHandle);
            GameData.restartTimer(this.commitHandle);
            this.resetInput();
            return;
        }

        // Delete; it is ignored on page 37.
        if (keyCode == 14 && GameEngine.engine.currentPage != GameData.PAGE_BIORHYTHM) {
            // With bit 4 set the first delete wipes everything and sets inputMode to 1, which also
            // drops bit 2 and digit input.
            if ((this.inputMode & 4) != 0) {
                this.text = new byte[this.text.length];
                this.length = 0;
                this.caretPos = 0;
                this.inputMode = 1;
                this.dirty = true;
                return;
            }

            this.dirty = true;
            if (this.caretPos > 0) {
                // Shifts the tail left over the character before the caret, e.g. "abc" with caret
                // 2 becomes "ac" with caret 1 and length 2.
                for (int i = this.caretPos; i != this.length; ++i) {
                    this.text[i - 1] = this.text[i];
                }
                --this.caretPos;
                --this.length;
                this.resetInput();
            } else {
                this.resetInput();
            }
            return;
        }

        // Only key presses that matchKey recognises edit the text; keyIndex is stored for the
        // repeat test below.
        if ((this.keyIndex = this.matchKey()) != -1) {
            // With bit 4 set, typing replaces the old text instead of appending to it.
            if ((this.inputMode & 4) != 0) {
                this.text = new byte[this.text.length];
                this.length = 0;
                this.caretPos = 0;
                this.inputMode = 1;
            }

            // The special key picks its single letter from alphabet through specialKey instead of
            // the keypad tables.
            if (this.keyIndex == 20) {
                this.keyIndex = specialKey;

                // Repeating the same key while a character is cycling overwrites the character
                // before the caret instead of inserting.
                if (this.keyIndex == this.lastKey) {
                    if (this.candidates.length() > 1) {
                        if (!this.firstKey) {
                            if (this.caretPos > 0) {
                                // Wraps around the candidates, e.g. with "abc" and cycleIndex 2
                                // the next press shows 'a' again.
                                this.cycleIndex = (this.cycleIndex + 1) % this.candidates.length();
                                char ch = this.candidates.charAt(this.cycleIndex);
                                GameData.writeChar(this.text, ch, this.caretPos - 1);
                                this.caretVisible = false;
                                GameData.restartTimer(this.commitHandle);
                                this.notifyChanged((byte) 40);
                                return;
                            }
                        } else {
                            // After a commit the repeat starts a new character from the first
                            // candidate; control falls through to the insertion below.
                            this.cycleIndex = 0;
                        }
                    }
                } else {
                    // A different key starts a new character with its own candidate list.
                    this.candidates = getLetterCandidates(this.keyIndex);
                    this.lastKey = this.keyIndex;
                    this.cycleIndex = 0;

                    // A full buffer ignores the key unless the buffer holds one character, in
                    // which case that character is removed to be replaced.
                    if (this.length == this.text.length) {
                        if (this.text.length != 1 || this.candidates.length() <= 0) return;
                        this.dirty = true;
                        for (int i = this.caretPos; i != this.length; ++i) {
                            this.text[i - 1] = this.text[i];
                        }
                        --this.caretPos;
                        --this.length;
                    }
                }

                // Inserts by building a new buffer: prefix, first candidate at the caret, then the
                // rest shifted right by one, dropping the old last byte.
                if (this.length < this.text.length && this.candidates.length() > 0) {
                    byte[] buf = new byte[this.text.length];
                    System.arraycopy(this.text, 0, buf, 0, this.caretPos);
                    GameData.writeChar(buf, this.candidates.charAt(0), this.caretPos);
                    System.arraycopy(this.text, this.caretPos, buf, this.caretPos + 1, this.text.length - (this.caretPos + 1));
                    ++this.length;
                    this.text = buf;
                    // Typing restarts the commit and caret timers, hides the caret while cycling
                    // and moves the caret past the new character.
                    GameData.restartTimer(this.commitHandle, true);
                    this.firstKey = false;
                    GameData.restartTimer(this.cursorHandle, true);
                    this.caretVisible = false;
                    ++this.caretPos;
                    this.notifyChanged((byte) 40);
                }
            } else {
                // Same cycle and insert logic as the special-key branch, but candidates come from
                // keyLetters through getKeyCandidates.
                if (this.keyIndex == this.lastKey) {
                    if (this.candidates.length() > 1) {
                        if (!this.firstKey) {
                            if (this.caretPos > 0) {
                                this.cycleIndex = (this.cycleIndex + 1) % this.candidates.length();
                                char ch = this.candidates.charAt(this.cycleIndex);
                                GameData.writeChar(this.text, ch, this.caretPos - 1);
                                this.caretVisible = false;
                                GameData.restartTimer(this.commitHandle);
                                this.notifyChanged((byte) 40);
                                return;
                            }
                        } else {
                            this.cycleIndex = 0;
                        }
                    }
                } else {
                    // getKeyCandidates filters the key's letters by inputMode; an empty result makes
                    // the insertion below skip.
                    this.candidates = getKeyCandidates(this.keyIndex);
                    this.lastKey = this.keyIndex;
                    this.cycleIndex = 0;

                    if (this.length == this.text.length) {
                        // A full buffer accepts a different key only when its capacity is 1,
                        // replacing that single character.
                        if (this.text.length != 1 || this.candidates.length() <= 0) return;
                        this.dirty = true;
                        for (int i = this.caretPos; i != this.length; ++i) {
                            this.text[i - 1] = this.text[i];
                        }
                        --this.caretPos;
                        --this.length;
                    }
                }

                // Only reached with spare capacity, so copying text.length - (caretPos + 1) tail
                // bytes loses no valid character.
                if (this.length < this.text.length && this.candidates.length() > 0) {
                    byte[] buf = new byte[this.text.length];
                    System.arraycopy(this.text, 0, buf, 0, this.caretPos);
                    GameData.writeChar(buf, this.candidates.charAt(0), this.caretPos);
                    System.arraycopy(this.text, this.caretPos, buf, this.caretPos + 1, this.text.length - (this.caretPos + 1));
                    ++this.length;
                    this.text = buf;
                    GameData.restartTimer(this.commitHandle, true);
                    this.firstKey = false;
                    GameData.restartTimer(this.cursorHandle, true);
                    this.caretVisible = false;
                    ++this.caretPos;
                    this.notifyChanged((byte) 40);
                }
            }
        } else {
            if (keyCode == 48) {
                this.caretVisible = !this.caretVisible;
                this.notifyChanged((byte) 40);
                return;
            }
            if (keyCode == 49) {
                GameData.resumeTimer(this.commitHandle);
                GameData.restartTimer(this.commitHandle);
                this.resetInput();
            }
        }
    }

    // ---- Action handling ----

    public final void handleAction(byte action) {
        // Actions are routed by kind; codes 12 and 13 act as up and down for lists, scrolling text
        // and the puzzle.
        if (this.kind == 2) {
            switch (action) {
                case 12:
                    this.setHighlighted(false);
                    // Moving the highlight needs both neighbours linked; the arrows are refreshed
                    // after any action.
                    this.upNeighbor.setHighlighted(true);
                    break;
                case 13:
                    this.setHighlighted(false);
                    this.downNeighbor.setHighlighted(true);
                    break;
            }
            GameData.updateScrollArrows();
        } else if (this.kind == 6) {
            this.handleKey(action);
        } else if (this.kind == 5) {
            // Scrolling up adds one line height, clamped at offset 0; event 46 is queued only when
            // the text really moved.
            if (action == 12) {
                this.canScrollDown = true;
                this.canScrollUp = true;
                this.scroll += GameData.lineHeight(this.font);

                // E.g. with a 10 pixel line, from -10 the offset becomes 0 and event 46 is queued,
                // but from 0 it is clamped back with no event.
                if (this.scroll > 0) {
                    this.scroll = 0;
                    this.canScrollUp = false;
                } else {
                    if (this.scroll == 0) {
                        this.canScrollUp = false;
                    }
                    GameData.enqueue(46);
                }

                this.notifyChanged((byte) 40);
            } else if (action == 13) {
                this.canScrollDown = true;
                this.canScrollUp = true;
                // Scrolling down stops when the last line's bottom meets the box bottom, at height
                // - lines * lineHeight.
                this.scroll -= GameData.lineHeight(this.font);

                // E.g. 8 lines of 10 pixels in a 40 pixel box: the limit is -40; from -30 it lands
                // on -40 and queues 47, from -40 it is clamped without an event.
                if (this.lineCount() * GameData.lineHeight(this.font) + this.scroll < this.bounds.getHeight()) {
                    this.scroll = this.bounds.getHeight() - this.lineCount() * GameData.lineHeight(this.font);
                    this.canScrollDown = false;
                } else {
                    if (this.scroll == this.bounds.getHeight() - this.lineCount() * GameData.lineHeight(this.font)) {
                        this.canScrollDown = false;
                    }
                    GameData.enqueue(47);
                }

                this.notifyChanged((byte) 40);
            }
        } else if (this.kind == 0) {
            this.notifyChanged((byte) 40);
        } else if (this.kind == 3) {
            this.dirty = true;
        } else if (this.kind == 9) {
            this.handlePuzzleKey(action);
        }
    }

    // ---- Position/visibility ----

    public final void moveBy(int dx, int dy) {
        // Notifying before and after translating makes both the vacated and the newly covered
        // areas repaint.
        this.notifyChanged((byte) 40);
        this.bounds.translate(dx, dy);
        this.dirty = true;
        this.notifyChanged(this.depth);
    }

    public final void moveTo(int x, int y) {
        // Same before-and-after notification as moveBy, around Bounds.moveTo.
        this.notifyChanged((byte) 40);
        this.bounds.moveTo(x, y);
        this.dirty = true;
        this.notifyChanged((byte) 40);
    }

    public final void setVisible(boolean vis) {
        // Showing only sets dirty, without a clip region.
        if (vis) {
            if (!this.visible) {
                this.dirty = true;
                this.visible = true;
            }
            return;
        }
        if (this.visible) {
            // The clip region is queued while still visible so the area the element leaves is
            // redrawn.
            this.notifyChanged((byte) 40);
            this.visible = false;
        }
    }

    public final void notifyChanged(byte depthLimit) {
        // Only rectangles touching the 128 by 160 screen, and the last clip when one exists, are
        // marked dirty and queued; e.g. a left edge at 130 is ignored.
        if (this.bounds.right > 0
                && this.bounds.left < 128
                && this.bounds.top < 160
                && this.bounds.bottom > 0
                && (GameEngine.lastClip == null
                    || this.bounds.intersects(GameEngine.lastClip.left, GameEngine.lastClip.top,
                            GameEngine.lastClip.right, GameEngine.lastClip.bottom))) {
            this.dirty = true;
            // A new Bounds is passed so later moves of this element cannot alter the queued
            // region.
            GameEngine.addClipRegion(
                    new Bounds(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom),
                    this.layer, depthLimit);
        }
    }

    public final void placeInLayer(int index, int layer) {
        this.layerIndex = (byte) index;
        this.layer = (byte) layer;
        this.notifyChanged((byte) 40);
    }

    public final void setFrame(short image, short frame) {
        // Returning early on an unchanged frame avoids queuing a needless repaint.
        if (this.imageIndex == image && this.frameIndex == frame) {
            return;
        }
        this.imageIndex = image;
        this.frameIndex = frame;
        if (this.kind == 3) {
            this.dirty = true;
        }
        // Notifies with the old bounds before they are resized to the new image or frame.
        this.notifyChanged((byte) 40);
        if (this.frameIndex != -1) {
            this.bounds.setSize(GameData.frameWidth(this.imageIndex, this.frameIndex), GameData.frameHeight(this.imageIndex, this.frameIndex));
            return;
        }
        this.bounds.setSize(GameData.imageSizes[this.imageIndex][0], GameData.imageSizes[this.imageIndex][1]);
    }

    // ---- Rendering ----

    public final void paintMenuItem(Graphics g, Bounds clip) {
        // Without a clip the element clips to itself; as one of the engine's first two current
        // items it also intersects the clip; otherwise it clips to a full-width strip of its rows.
        if (clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
        } else if (GameEngine.engine.currentItems != null
                && (GameEngine.engine.currentItems[0] == this || GameEngine.engine.currentItems[1] == this)) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        } else {
            g.setClip(0, this.bounds.top, 128, this.bounds.getHeight());
        }

        // Rows outside the last clip, when there is one, are not drawn at all.
        if (GameEngine.lastClip != null && (this.bounds.top < GameEngine.lastClip.top || this.bounds.bottom > GameEngine.lastClip.bottom)) return;

        // A highlighted text element gets a rounded background across the full 128 pixel width.
        if (this.highlighted) {
            g.setColor(8415199);
            g.fillRoundRect(0, this.bounds.top, 128, this.bounds.getHeight(), 8, 8);
        }

        if (this.data == null || this.ellipsized) return;

        int xOff = 0;

        if (this.font >= 0) {
            for (int i = 0; i < this.lineCount(); ++i) {
                if (this.align == 1) {
                    // The subtraction happens before the shift, e.g. a 100 pixel box and a 40
                    // pixel line give an offset of 30.
                    xOff = this.bounds.getWidth() - GameData.measureTextWidth(this.data, this.offsets[i], this.offsets[i + 1], this.font) >> 1;
                } else if (this.align == 2) {
                    xOff = this.bounds.getWidth() - GameData.measureTextWidth(this.data, this.offsets[i], this.offsets[i + 1], this.font);
                }
                GameData.drawText(this.data, this.offsets[i], this.offsets[i + 1],
                        this.bounds.left + xOff, this.bounds.top + GameData.lineHeight(this.font) * i, g, this.font);
            }
        }
    }

    private final void drawIcon(Graphics g, int x, int y, int transform) {
        // Draws the whole image pixel array at x, y in DirectGraphics ARGB 4444 format, with
        // transform mapped to a draw manipulation by GameData.toManipulation.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Nothing is drawn when the current clip is empty.
        if (g.getClipWidth() == 0 || g.getClipHeight() == 0) return;

        try {
            if (GameData.imagePixels[this.imageIndex] != null) {
                dg.drawPixels(GameData.imagePixels[this.imageIndex], true, 0,
                        GameData.imageSizes[this.imageIndex][0], x, y,
                        GameData.imageSizes[this.imageIndex][0],
                        GameData.imageSizes[this.imageIndex][1],
                        GameData.toManipulation(transform), 4444);
            }
        } catch (Exception e) {
            // A failed draw is only logged, so one bad image cannot stop the rest of the frame.
            System.out.println(new StringBuffer().append("imagine lipsa: ").append(this.imageIndex).toString());
            e.printStackTrace();
        }
    }

    public final void paintIcons(Graphics g, Bounds clip) {
        if (!this.visible) return;

        if (clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
        } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }

        // A whole image is drawn at the top-left of bounds, with transform code 20.
        if (this.frameIndex == -1) {
            this.drawIcon(g, this.bounds.left, this.bounds.top, 20);
        } else {
            // A frame is a piece list: byte 0 is the piece count and pieces start at bit 32, each
            // 64 bits long.
            byte[] pieces = GameData.imageFrames[this.imageIndex][this.frameIndex];
            byte pieceCount = pieces[0];
            int bitOffset = 32;
            Bounds savedClip = new Bounds(g);

            for (int i = 0; i < pieceCount; ++i) {
                // Each piece holds a source rectangle x1, y1, x2, y2, a destination offset dstX,
                // dstY, all 10 bits, and a 4-bit transform code.
                int x1 = GameData.readBits(10, pieces, bitOffset); bitOffset += 10;
                int y1 = GameData.readBits(10, pieces, bitOffset); bitOffset += 10;
                int x2 = GameData.readBits(10, pieces, bitOffset); bitOffset += 10;
                int y2 = GameData.readBits(10, pieces, bitOffset); bitOffset += 10;
                int dstX = GameData.readBits(10, pieces, bitOffset); bitOffset += 10;
                int dstY = GameData.readBits(10, pieces, bitOffset); bitOffset += 10;
                int transform = GameData.readBits(4, pieces, bitOffset); bitOffset += 4;

                // The element clip is restored before each piece, so every piece is clipped to its
                // own destination rectangle only.
                savedClip.applyClip(g);
                g.clipRect(this.bounds.left + dstX, this.bounds.top + dstY, x2 - x1 + 1, y2 - y1 + 1);

                // The full image is placed so the source rectangle lands on the destination; cases
                // 1 and 3 count the source row from the bottom edge, cases 2 and 3 the source
                // column from the right edge.
                switch (GameData.transformOrigin(transform)) {
                    case 0:
                        this.drawIcon(g, this.bounds.left + dstX - x1, this.bounds.top + dstY - y1, transform);
                        break;
                    case 1: {
                        // E.g. a 64 pixel tall image with y1 10 and y2 19 gives 64 - 10 - 10 = 44
                        // rows counted from the bottom.
                        int adjustedY = this.bounds.top + dstY - (GameData.imageSizes[this.imageIndex][1] - y1 - (y2 - y1 + 1));
                        this.drawIcon(g, this.bounds.left + dstX - x1, adjustedY, transform);
                        break;
                    }
                    case 2:
                        this.drawIcon(g, this.bounds.left + dstX - (GameData.imageSizes[this.imageIndex][0] - x1 - (x2 - x1 + 1)), this.bounds.top + dstY - y1, transform);
                        break;
                    case 3: {
                        int adjustedY = this.bounds.top + dstY - (GameData.imageSizes[this.imageIndex][1] - y1 - (y2 - y1 + 1));
                        this.drawIcon(g, this.bounds.left + dstX - (GameData.imageSizes[this.imageIndex][0] - x1 - (x2 - x1 + 1)), adjustedY, transform);
                        break;
                    }
                    default:
                        this.drawIcon(g, this.bounds.left + dstX - x1, this.bounds.top + dstY - y1, transform);
                        break;
                }
            }
        }
    }

    public final void paint(Graphics g, Bounds clip) {
        // Painting dispatches on kind; each branch sets its own clip first.
        if (this.kind == 2) {
            this.paintMenuItem(g, clip);
        } else if (this.kind == 4) {
            if (clip == null) {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            } else {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
            }

            int left = this.bounds.left;
            int top = this.bounds.top;
            int right = this.bounds.right;
            int bottom = this.bounds.bottom;

            // -101 draws a one-pixel rounded outline with a filled rounded inside, and -102 only
            // the outline.
            if (this.color == -101) {
                g.setColor(4234474);
                g.drawRoundRect(this.bounds.left, this.bounds.top, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1, 8, 8);
                g.setColor(1251954);
                g.fillRoundRect(this.bounds.left + 1, this.bounds.top + 1, this.bounds.getWidth() - 2, this.bounds.getHeight() - 2, 6, 6);
            } else if (this.color == -102) {
                g.setColor(8056063);
                g.drawRoundRect(this.bounds.left, this.bounds.top, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1, 8, 8);
            } else if (this.gradientColor == -1) {
                g.setColor(this.color);

                // The fill is limited to the intersection of bounds and clip, so only the damaged
                // part is redrawn.
                if (clip != null) {
                    left = clip.left > this.bounds.left ? clip.left : this.bounds.left;
                    top = clip.top > this.bounds.top ? clip.top : this.bounds.top;
                    right = clip.right < this.bounds.right ? clip.right : this.bounds.right;
                    bottom = clip.bottom < this.bounds.bottom ? clip.bottom : this.bounds.bottom;
                }

                g.fillRect(left, top, right - left, bottom - top);
            } else if (this.gradientType == 2) {
                // Channel differences between the top colour and the bottom gradient colour; each
                // row gets top + delta * rowOffset / height.
                int deltaA = (this.gradientColor >> 24) - (this.color >> 24);
                int deltaR = ((this.gradientColor >> 16) & 0xFF) - ((this.color >> 16) & 0xFF);
                int deltaG = ((this.gradientColor >> 8) & 0xFF) - ((this.color >> 8) & 0xFF);
                int deltaB = (this.gradientColor & 0xFF) - (this.color & 0xFF);
                int height = this.bounds.getHeight();

                if (clip != null) {
                    left = clip.left > this.bounds.left ? clip.left : this.bounds.left;
                    top = clip.top > this.bounds.top ? clip.top : this.bounds.top;
                    right = clip.right < this.bounds.right ? clip.right : this.bounds.right;
                    bottom = clip.bottom < this.bounds.bottom ? clip.bottom : this.bounds.bottom;
                }

                for (int y = top; y < bottom; ++y) {
                    // E.g. red going from 0 to 200 over 100 rows gives red 100 at row 50; the
                    // channels are then packed back into one int.
                    int color = ((this.color >> 24) + deltaA * (y - this.bounds.top) / height << 24)
                            | (((this.color >> 16) & 0xFF) + deltaR * (y - this.bounds.top) / height << 16)
                            | (((this.color >> 8) & 0xFF) + deltaG * (y - this.bounds.top) / height << 8)
                            | ((this.color & 0xFF) + deltaB * (y - this.bounds.top) / height);
                    g.setColor(color);
                    g.drawLine(left, y, right, y);
                }
            }
        } else if (this.kind == 6) {
            if (!this.visible) return;

            if (clip == null) {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            } else {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
            }

            // The text is centred horizontally in the box, and the caret sits after the first
            // caretPos characters.
            int textX = this.bounds.left + (this.bounds.getWidth() - GameData.measureTextWidth(this.text, 0, this.length, this.font) >> 1);
            int caretX = textX + GameData.measureTextWidth(this.text, 0, this.caretPos, this.font);
            // Centres one line vertically: (height - lineHeight) >> 1.
            int textY = this.bounds.getHeight() - GameData.lineHeight(this.font) >> 1;

            GameData.drawText(this.text, 0, this.length, textX, this.bounds.top + textY, g, this.font);

            if (this.caretVisible && this.showCaret) {
                g.setColor(0);
                // The caret is a 1 pixel wide black bar one line high at the box top.
                g.fillRect(caretX, this.bounds.top, 1, GameData.lineHeight(this.font));
            }

            // Clearing dirty here means the next repaint needs another notifyChanged.
            this.dirty = false;
        } else if (this.kind == 5) {
            if (this.data == null) return;

            if (clip == null) {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            } else {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
            }

            int xOff = 0;
            int metric = GameData.lineHeight(this.font);
            int lineStart;
            if (this.scroll >= 0) {
                lineStart = 0;
            } else {
                lineStart = -this.scroll / metric;
            }
            int lineEnd = lineStart + this.visibleRows;

            for (int i = lineStart; i < lineEnd; ++i) {
                if (this.align == 1) {
                    xOff = this.bounds.getWidth() - GameData.measureTextWidth(this.data, this.offsets[i], this.offsets[i + 1], this.font) >> 1;
                    // Lines keep their unscrolled y plus scroll, so a partly scrolled first line
                    // is cut by the clip.
                    GameData.drawText(this.data, this.offsets[i], this.offsets[i + 1],
                            this.bounds.left + xOff, this.bounds.top + this.scroll + GameData.lineHeight(this.font) * i, g, this.font);
                } else if (this.align == 0) {
                    GameData.drawText(this.data, this.offsets[i], this.offsets[i + 1],
                            this.bounds.left, this.bounds.top + this.scroll + GameData.lineHeight(this.font) * i, g, this.font);
                } else if (this.align == 2) {
                    xOff = this.bounds.getWidth() - GameData.measureTextWidth(this.data, this.offsets[i], this.offsets[i + 1], this.font);
                    GameData.drawText(this.data, this.offsets[i], this.offsets[i + 1],
                            this.bounds.left + xOff, this.bounds.top + this.scroll + GameData.lineHeight(this.font) * i, g, this.font);
                }
            }
        } else if (this.kind == 0) {
            if (clip == null) {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            } else {
                g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
            }

            // The bar's black background is skipped on pages 2 and 3 and whenever savedPage is 2.
            if (GameEngine.engine.currentPage != GameData.PAGE_TITLE
                    && GameEngine.engine.currentPage != GameData.PAGE_MENU
                    && GameData.savedPage != 2) {
                g.setColor(0);
                g.fillRect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            }

            // On page 53 the bar shows string 52 instead of its labels, except when previousPage is 2
            // or 3.
            if (GameEngine.engine.currentPage == GameData.PAGE_WAIT && GameData.savedPage != 2) {
                g.setColor(0);
                g.fillRect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
                byte[] str = GameData.getStringData(52);

                if (GameEngine.engine.previousPage != 2 && GameEngine.engine.previousPage != 3) {
                    int x = this.bounds.right - GameData.measureTextWidth(str, this.font) >> 1;
                    int y = this.bounds.top + (this.bounds.getHeight() - GameData.lineHeight(this.font) >> 1);
                    GameData.drawBytes(str, x, y, g, this.font);
                }
            } else if (this.enabled) {
                // Labels appear only while enabled; leftLabel and rightLabel are string ids drawn
                // upper-cased, 3 pixels in from each edge and one pixel below centre.
                if (this.leftLabel >= 0) {
                    byte[] leftStr = GameData.getStringData(this.leftLabel);
                    byte[] upper = GameData.toUpperCaseBytes(leftStr);
                    GameData.drawBytes(upper, this.bounds.left + 3,
                            this.bounds.top + (this.bounds.getHeight() - GameData.lineHeight(this.font) >> 1) + 1, g, this.font);
                }
                if (this.rightLabel >= 0) {
                    byte[] rightStr = GameData.getStringData(this.rightLabel);
                    byte[] upper = GameData.toUpperCaseBytes(rightStr);
                    System.out.println(new StringBuffer().append("out: ").append(upper.toString()).append("fontid: ").append(this.font).toString());
                    GameData.drawBytes(upper,
                            this.bounds.right - 3 - GameData.measureTextWidth(upper, this.font),
                            this.bounds.top + (this.bounds.getHeight() - GameData.lineHeight(this.font) >> 1) + 1, g, this.font);
                }
            }
        } else if (this.kind == 3) {
            this.paintIcons(g, clip);
        } else if (this.kind == 9) {
            this.paintGrid(g, clip);
        }
    }

    // ---- Arrow keys ----

    public final void unregisterArrowKeys() {
        // Drops the subscriptions to codes 12 and 13.
        GameData.unsubscribe(this, (byte) 12);
        GameData.unsubscribe(this, (byte) 13);
    }

    public final void releaseArrowKeys() {
        // Drops the subscriptions to codes 12 and 13, exactly like unregisterArrowKeys.
        GameData.unsubscribe(this, (byte) 12);
        GameData.unsubscribe(this, (byte) 13);
    }

    public final void registerArrowKeys() {
        // Subscribes to codes 12 and 13 so up and down reach handleAction.
        GameData.subscribe(this, (byte) 12);
        GameData.subscribe(this, (byte) 13);
    }

    // ---- Highlight ----

    public final void setHighlighted(boolean hl) {
        // For kind 2 the branch tests the state before the change, since highlighted is
        // overwritten only at its end.
        if (this.kind == 2) {
            // Before a hidden row is highlighted, saved sprites shift so it fits in the last clip,
            // e.g. top 10 with clip top 20 moves everything by +10.
            if (!this.highlighted && GameEngine.lastClip != null) {
                if (this.bounds.top < GameEngine.lastClip.top) {
                    GameEngine.moveSavedSprites(0, GameEngine.lastClip.top - this.bounds.top);
                } else if (this.bounds.bottom > GameEngine.lastClip.bottom) {
                    GameEngine.moveSavedSprites(0, GameEngine.lastClip.bottom - this.bounds.bottom);
                }
            }

            // With flag bit 2, an element losing the highlight drops codes 12 and 13 and one
            // gaining it subscribes to them.
            if (this.highlighted) {
                if ((this.flags & 2) != 0) {
                    this.unregisterArrowKeys();
                }
            } else if ((this.flags & 2) != 0) {
                GameData.subscribe(this, (byte) 12);
                GameData.subscribe(this, (byte) 13);
            }

            this.highlighted = hl;
        }

        if (this.kind == 6) {
            this.highlighted = hl;

            if (hl) {
                // Focus subscribes to keypad codes and creates the caret and commit timers once
                // with codes 48 and 49; both stay paused until typing restarts them.
                this.registerKeys();
                this.caretVisible = true;
                if (this.cursorHandle < 0) {
                    this.cursorHandle = GameData.startTimer(1600, 48, true);
                }
                GameData.pauseTimer(this.cursorHandle);
                if (this.commitHandle < 0) {
                    this.commitHandle = GameData.startTimer(1600, 49, true);
                }
                GameData.pauseTimer(this.commitHandle);
            } else {
                // Losing focus unsubscribes the keys and stops both timers, so an unfocused field
                // receives nothing.
                this.caretVisible = false;
                this.unregisterKeys();
                this.releaseHandles();
            }
        }

        this.notifyChanged((byte) 40);
    }

    // ---- Text/image updates ----

    public final void setString(int stringId) {
        // Only kinds 2 and 5 hold text; other kinds ignore the call.
        if (this.kind == 2) {
            this.data = GameData.getStringData(stringId);
            this.offsets = GameData.wrapText(this.data, this.bounds.getWidth(), this.font);
        } else if (this.kind == 5) {
            this.setData(GameData.getStringData(stringId));
        }
    }

    public final void setData(byte[] data) {
        this.data = data;

        // Kind 2 only rewraps; the caller must repaint.
        if (this.kind == 2) {
            this.offsets = GameData.wrapText(data, this.bounds.getWidth(), this.font);
        } else if (this.kind == 5) {
            this.offsets = GameData.wrapText(data, this.bounds.getWidth(), this.font);
            // New text starts at the top with no scroll subscription until the height check below.
            this.scroll = 0;

            GameData.unsubscribe(this, (byte) 12);
            GameData.unsubscribe(this, (byte) 13);

            // E.g. a 45 pixel box with 10 pixel lines gives 4 rows and 40 pixels; the box moves
            // down (45 - 40) >> 1 = 2 and shrinks to 40 pixels.
            int visRows = this.bounds.getHeight() / GameData.lineHeight(this.font);
            int totalHeight = visRows * GameData.lineHeight(this.font);
            // visibleRows is the smaller of the rows that fit and the lines in the text.
            this.visibleRows = visRows < this.offsets.length - 1 ? visRows : this.offsets.length - 1;

            if (totalHeight < this.bounds.getHeight() || visRows < this.offsets.length) {
                this.canScrollDown = true;
            }

            this.bounds.translate(0, this.bounds.getHeight() - totalHeight >> 1);
            this.bounds.setSize(-1, totalHeight);

            // Text taller than the box subscribes to 12 and 13 for scrolling; otherwise centred
            // text is also centred vertically.
            if (this.lineCount() * GameData.lineHeight(this.font) > this.bounds.getHeight()) {
                GameData.subscribe(this, (byte) 12);
                GameData.subscribe(this, (byte) 13);
            } else if (this.align == 1) {
                this.centerVertically();
            }

            this.notifyChanged((byte) 40);
        }
    }

    public final boolean isOverflowing() {
        // True when the wrapped lines need more height than the box has.
        if (this.bounds.getHeight() < this.lineCount() * GameData.lineHeight(this.font)) {
            return true;
        }
        return false;
    }

    public final void centerVertically() {
        // E.g. 2 lines of 10 pixels in a 40 pixel box give scroll 10, shifting the text down into
        // the middle.
        this.scroll = this.bounds.getHeight() - this.lineCount() * GameData.lineHeight(this.font) >> 1;
    }

    public final void fitHeight() {
        // Sets bottom so the box is exactly as tall as its wrapped lines; notifying before and
        // after repaints the old and the new area.
        if (this.bounds.bottom == this.bounds.top + this.lineCount() * GameData.lineHeight(this.font)) {
            return;
        }
        this.notifyChanged((byte) 40);
        this.bounds.bottom = this.bounds.top + this.lineCount() * GameData.lineHeight(this.font);
        this.notifyChanged((byte) 40);
    }

    public final void setTextData(byte[] text, int stringId) {
        this.data = text;
        byte[] chosen;

        // Without ellipsis, or when it fits the box, the text is wrapped as given.
        if (!this.ellipsized || GameData.measureTextWidth(text, this.font) < this.bounds.getWidth()) {
            chosen = text;
        } else {
            this.fitLength = 0;
            // Finds the first prefix as wide as the box, then keeps 4 fewer bytes for room for
            // "...", e.g. reaching the width at 20 bytes keeps 16 plus "...".
            while (GameData.measureTextWidth(text, 0, this.fitLength, this.font) < this.bounds.getWidth()) {
                ++this.fitLength;
            }
            this.fitLength = Math.max(this.fitLength - 4, 0);

            byte[] clipped = new byte[this.fitLength + 3];
            System.arraycopy(text, 0, clipped, 0, this.fitLength);
            System.arraycopy("...".getBytes(), 0, clipped, this.fitLength, 3);
            this.data = clipped;
            chosen = clipped;
        }

        // The wrapped offsets always refer to the stored data, clipped or not.
        this.offsets = GameData.wrapText(chosen, this.bounds.getWidth(), this.font);

        // Kind 2 boxes then shrink or grow to the wrapped height.
        if (this.kind == 2) {
            this.fitHeight();
        }
    }

    /**
     * The capacity fixes the size of the text buffer, and inputMode gives the letter, digit and
     * replace bits.
     */
    public RandomSource(Bounds bounds, byte font, int capacity, int inputMode, boolean showCaret) {
        this(bounds);
        this.kind = 6;
        this.inputMode = inputMode;
        this.showCaret = showCaret;
        this.length = 0;
        this.font = font;
        this.text = new byte[capacity];
    }

    public RandomSource(Bounds bounds, byte font, int capacity, byte[] text, int inputMode, boolean showCaret) {
        this(bounds);
        this.kind = 6;
        this.inputMode = inputMode;
        this.showCaret = showCaret;
        this.length = 0;
        this.font = font;
        this.text = new byte[capacity];

        // Initial text is copied only if it fits the capacity; the caret then sits after it.
        if (text != null && text.length <= capacity) {
            for (int i = 0; i < text.length; ++i) {
                GameData.writeChar(this.text, (char) text[i], i);
            }
            this.length = text.length;
            this.caretPos += this.length;
        }
    }

    public final byte[] getText() {
        // Returns a new array of exactly length bytes, empty when nothing is typed.
        byte[] copy = new byte[this.length];

        if (this.length > 0) {
            System.arraycopy(this.text, 0, copy, 0, this.length);
        }

        return copy;
    }

    private final String getKeyCandidates(int index) {
        // Builds the candidates for one key: letters when bit 1 is set (space only after something
        // is typed) and digits when bit 2 is set.
        String result = "";
        try {
            if (index == -1) return "";

            int len = keyLetters[index].length();
            if (len == 0) return "";

            for (int i = 0; i < len; ++i) {
                char c = keyLetters[index].charAt(i);

                if ((this.inputMode & 1) != 0 && (GameData.isLowerCase(c) || c == ' ' && this.length != 0)) {
                    result = new StringBuffer().append(result).append(c).toString();
                }

                // E.g. with digits only (inputMode 2) key "abc2" yields "2", so the key inserts a
                // digit and never cycles.
                if ((this.inputMode & 2) != 0 && c >= '0' && c <= '9') {
                    result = new StringBuffer().append(result).append(c).toString();
                }
            }
        } catch (Exception e) {
            // Any lookup failure yields no candidates, so the key press inserts nothing.
            e.printStackTrace();
            return "";
        }

        return result;
    }

    /**
     * Same filtering over the single-letter alphabet entry, so with digits only every special key
     * yields an empty string and does nothing.
     */
    private final String getLetterCandidates(int index) {
        String result = "";
        if (index == -1) return "";

        int len = alphabet[index].length();
        if (len == 0) return "";

        for (int i = 0; i < len; ++i) {
            char c = alphabet[index].charAt(i);

            if ((this.inputMode & 1) != 0 && (GameData.isLowerCase(c) || c == ' ' && this.length != 0)) {
                result = new StringBuffer().append(result).append(c).toString();
            }

            if ((this.inputMode & 2) != 0 && c >= '0' && c <= '9') {
                result = new StringBuffer().append(result).append(c).toString();
            }
        }

        return result;
    }

    // ---- Grid state ----

    public final void setBarState(int leftLabel, byte leftCommand, int middleLabel, byte middleCommand, int rightLabel, byte rightCommand) {
        // For kind 0, leftLabel and rightLabel are the label string ids read by paint.
        this.leftLabel = leftLabel;
        this.leftCommand = leftCommand;
        this.middleLabel = middleLabel;
        this.middleCommand = middleCommand;
        this.rightLabel = rightLabel;
        this.rightCommand = rightCommand;
        this.notifyChanged((byte) 40);
    }

    public final void saveState() {
        // One snapshot only; each call overwrites the previous one.
        if (this.savedState == null) {
            this.savedState = new int[6];
        }

        this.savedState[0] = this.leftLabel;
        this.savedState[1] = this.leftCommand;
        this.savedState[2] = this.middleLabel;
        this.savedState[3] = this.middleCommand;
        this.savedState[4] = this.rightLabel;
        this.savedState[5] = this.rightCommand;
    }

    public final void restoreState() {
        // The byte fields are narrowed back from the ints they were stored as.
        if (this.savedState == null) return;
        this.leftLabel = this.savedState[0];
        this.leftCommand = (byte) this.savedState[1];
        this.middleLabel = this.savedState[2];
        this.middleCommand = (byte) this.savedState[3];
        this.rightLabel = this.savedState[4];
        this.rightCommand = (byte) this.savedState[5];
        this.notifyChanged((byte) 40);
    }

    public final void setActive(boolean active) {
        // For kind 0 this decides whether the labels are drawn.
        this.enabled = active;
        this.notifyChanged((byte) 40);
    }

    // ---- Seed/random ----

    public static final void initSeed() {
        // Called lazily by nextRandom, so the sequence is seeded from the clock on first use.
        seeded = true;
        seed = System.currentTimeMillis();
        seedMask = (1L << 48) - 1;
    }

    public static final int nextRandom() {
        if (!seeded) initSeed();
        // A 48-bit linear congruential step with the same multiplier, increment and mask as
        // java.util.Random; the result is bits 16 to 47, e.g. seed 0 steps to 11 and returns 0.
        seed = seedMask & (seed * 25214903917L + 11L);
        return (int) (seed >>> 16);
    }

    // ---- Puzzle painting ----

    public final void paintGrid(Graphics g, Bounds clip) {
        // Nothing is drawn while hidden or on pages 45 and 18.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        if (!this.visible || GameEngine.engine.currentPage == GameData.PAGE_PUZZLE_MENU || GameEngine.engine.currentPage == GameData.PAGE_PICTURE) {
            return;
        }

        if (clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
        } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }

        g.setStrokeStyle(0);
        g.setColor(139);
        // Cells use integer division, e.g. 120 pixels over a 3 by 3 grid gives 40 pixel cells.
        int cellW = this.bounds.getWidth() / this.gridSize;
        int cellH = this.bounds.getHeight() / this.gridSize;

        for (int row = 0; row < this.gridSize; ++row) {
            for (int col = 0; col < this.gridSize; ++col) {
                // Tile t is cut from the image at row t / gridSize and column t % gridSize with
                // 128 pixel rows, e.g. tile 5 of a 3 by 3 grid with 40 pixel cells starts at 128 *
                // 40 + 80 = 5200.
                dg.drawPixels(GameData.imagePixels[this.imageIndex], false,
                        128 * (this.tiles[row][col] / this.gridSize) * cellH + this.tiles[row][col] % this.gridSize * cellW,
                        GameData.imageSizes[this.imageIndex][0],
                        this.bounds.left + col * cellW,
                        this.bounds.top + row * cellH,
                        cellW, cellH, 0, 4444);

                // Grid lines appear only once startPuzzle has moved the state off 3.
                if (this.puzzleState != 3) {
                    g.drawRect(col * cellW, row * cellH, cellW, cellH);
                }
            }
        }

        // Highlight marked cell
        if (this.markedCell != -1) {
            int r = this.markedCell / this.gridSize;
            int c = this.markedCell % this.gridSize;
            // The 0 to 5 strobe offset shifts one end of each border line every blink tick, so the
            // outline appears to crawl.
            int strobe = this.blinkPhase % 6;
            g.setColor(13421568);
            g.setStrokeStyle(0);
            g.drawLine(c * cellW + 1 + strobe, r * cellH + 1, (c + 1) * cellW - 1, r * cellH + 1);
            g.drawLine((c + 1) * cellW - 1, r * cellH + 1 + strobe, (c + 1) * cellW - 1, (r + 1) * cellH - 1);
            g.drawLine((c + 1) * cellW - 1 - strobe, (r + 1) * cellH - 1, c * cellW + 1, (r + 1) * cellH - 1);
            g.drawLine(c * cellW + 1, (r + 1) * cellH - 1 - strobe, c * cellW + 1, r * cellH + 1);
        }

        // Highlight cursor cell
        if (this.cursorCell != -1 && this.puzzleState != 0) {
            // The cursor outline is hidden once the puzzle is solved.
            int r = this.cursorCell / this.gridSize;
            int c = this.cursorCell % this.gridSize;
            int strobe = this.blinkPhase % 6;
            g.setColor(6749952);
            g.setStrokeStyle(0);
            g.drawLine(c * cellW + 1 + strobe, r * cellH + 1, (c + 1) * cellW - 1, r * cellH + 1);
            g.drawLine((c + 1) * cellW - 1, r * cellH + 1 + strobe, (c + 1) * cellW - 1, (r + 1) * cellH - 1);
            g.drawLine((c + 1) * cellW - 1 - strobe, (r + 1) * cellH - 1, c * cellW + 1, (r + 1) * cellH - 1);
            g.drawLine(c * cellW + 1, (r + 1) * cellH - 1 - strobe, c * cellW + 1, r * cellH + 1);
        }
    }

    // ---- Puzzle logic ----

    public final void swapTiles(int a, int b) {
        // a and b are row-major cell indices; swapping repaints the element.
        int temp = this.tiles[a / this.gridSize][a % this.gridSize];
        this.tiles[a / this.gridSize][a % this.gridSize] = this.tiles[b / this.gridSize][b % this.gridSize];
        this.tiles[b / this.gridSize][b % this.gridSize] = temp;
        this.notifyChanged((byte) 40);
    }

    public final void shuffle() {
        // Performs gridSize² swaps of random cell pairs; a pair may repeat a cell, which leaves
        // the board unchanged, e.g. values 0 to 255 mod 9 for a 3 by 3 grid.
        for (int i = 0; i < this.gridSize * this.gridSize; ++i) {
            this.swapTiles((nextRandom() & 255) % (this.gridSize * this.gridSize),
                    (nextRandom() & 255) % (this.gridSize * this.gridSize));
        }
    }

    public final void handlePuzzleKey(byte keyCode) {
        // Code 86 is the blink timer tick from startPuzzle; it only advances the highlight
        // animation.
        if (keyCode == 86) {
            ++this.blinkPhase;
            this.notifyChanged((byte) 40);
            return;
        }

        switch (this.puzzleState) {
            // State 1 refreshes the HUD and then falls through to share the movement and selection
            // code of state 2.
            case 1:
                GameEngine.resetHudSprite();
                GameData.hud.setHudState(15, GameEngine.lastLeftCommand, GameEngine.lastRightText, GameEngine.lastRightCommand);
            case 2:
                int row = this.cursorCell / this.gridSize;
                int col = this.cursorCell % this.gridSize;

                switch (keyCode) {
                    // Cursor movement wraps at the edges, e.g. up from row 0 goes to row gridSize
                    // - 1.
                    case 12:
                        --row;
                        if (row < 0) row = this.gridSize - 1;
                        break;
                    case 13:
                        ++row;
                        if (row >= this.gridSize) row = 0;
                        break;
                    case 14:
                        --col;
                        if (col < 0) col = this.gridSize - 1;
                        break;
                    case 15:
                        ++col;
                        if (col >= this.gridSize) col = 0;
                        break;
                    case GameData.CMD_PICK:
                        // The first select marks the cursor cell; the second swaps the two cells,
                        // counts a move if they differ, and returns to state 1.
                        if (this.puzzleState == 1) {
                            this.markedCell = this.cursorCell;
                            this.puzzleState = 2;
                        } else {
                            this.puzzleState = 1;
                            if (this.markedCell != this.cursorCell) {
                                this.swapTiles(this.markedCell, this.cursorCell);
                                ++GameState.swapCount;
                            }
                            this.markedCell = -1;
                        }
                        break;
                }

                this.cursorCell = row * this.gridSize + col;
                GameEngine.resetHudSprite();

                // The HUD shows aspect 16 on the marked cell, 19 while a cell is marked elsewhere,
                // and 15 otherwise.
                if (this.cursorCell == this.markedCell) {
                    GameData.hud.setHudState(16, GameEngine.lastLeftCommand, GameEngine.lastRightText, GameEngine.lastRightCommand);
                } else if (this.puzzleState == 2) {
                    GameData.hud.setHudState(19, GameEngine.lastLeftCommand, GameEngine.lastRightText, GameEngine.lastRightCommand);
                } else {
                    GameData.hud.setHudState(15, GameEngine.lastLeftCommand, GameEngine.lastRightText, GameEngine.lastRightCommand);
                }

                // A solved board ends the puzzle, releasing keys and the blink timer; states 0 and
                // 3 ignore every key but 86.
                if (this.isSolved()) {
                    this.endPuzzle();
                    this.puzzleState = 0;
                }
                break;
        }

        this.notifyChanged((byte) 40);
    }

    public final void registerPuzzleKeys() {
        // Subscribes to the four direction codes, select 90 and blink tick 86;
        // unregisterPuzzleKeys must mirror this list.
        GameData.subscribe(this, (byte) 14);
        GameData.subscribe(this, (byte) 15);
        GameData.subscribe(this, (byte) 12);
        GameData.subscribe(this, (byte) 13);
        GameData.subscribe(this, GameData.CMD_PICK);
        GameData.subscribe(this, (byte) 86);
    }

    public final void unregisterPuzzleKeys() {
        GameData.unsubscribe(this, (byte) 14);
        GameData.unsubscribe(this, (byte) 15);
        GameData.unsubscribe(this, (byte) 12);
        GameData.unsubscribe(this, (byte) 13);
        GameData.unsubscribe(this, GameData.CMD_PICK);
        GameData.unsubscribe(this, (byte) 86);
    }

    public final boolean isSolved() {
        // Solved means every cell holds its own index; a successful check also sets puzzleState to
        // 0.
        for (int i = 0; i < this.gridSize * this.gridSize; ++i) {
            if (this.tiles[i / this.gridSize][i % this.gridSize] != i) return false;
        }
        this.puzzleState = 0;
        return true;
    }

    public final void startPuzzle() {
        // GameData.restoringBoard chooses between a fresh shuffle and restoring the board saved by
        // saveBoard.
        GameData.puzzleRunning = true;

        if (!GameData.restoringBoard) {
            this.shuffle();
        } else {
            this.loadBoard();
        }

        // Stopping any earlier blink timer keeps a single 150 period tick stream of code 86, which
        // starts paused.
        if (this.blinkHandle != -1) {
            GameData.stopTimer(this.blinkHandle);
        }

        this.blinkHandle = GameData.startTimer(150, 86, true);
        GameData.pauseTimer(this.blinkHandle);
        this.blinkPhase = 0;
        this.registerPuzzleKeys();
        // Play begins waiting for a first pick with the cursor on the top-left cell.
        this.puzzleState = 1;
        this.cursorCell = 0;
    }

    public final void endPuzzle() {
        // Clearing cursor and mark also removes both highlights from paintGrid.
        if (this.blinkHandle != -1) {
            GameData.stopTimer(this.blinkHandle);
            this.blinkHandle = -1;
        }
        this.unregisterPuzzleKeys();
        this.cursorCell = -1;
        this.markedCell = -1;
    }

    public final void saveBoard() {
        GameData.resetMatrix();
        int count = GameData.gridSizes.length;

        for (int i = 0; i < count; ++i) {
            if (this.gridSize == GameData.gridSizes[i]) {
                GameData.savedStage = (byte) i;
                break;
            }
        }

        // Tiles are stored as bytes, so tile numbers up to 127 survive, i.e. grids up to 11 by 11.
        for (int row = 0; row < this.gridSize; ++row) {
            for (int col = 0; col < this.gridSize; ++col) {
                GameData.matrix[row][col] = (byte) this.tiles[row][col];
            }
        }

        // GameState counters are stored in the same GameData fields that loadBoard reads them back
        // from; the two mappings must stay paired.
        GameData.savedStage = GameState.stage;
        GameData.savedSeconds = GameState.elapsedSeconds;
        GameData.savedSwaps = GameState.swapCount;
        GameData.savedHints = GameState.hintCount;
        GameData.saveRecord();
    }

    public final void loadBoard() {
        // Reads a board saved with the same gridSize; GameData.matrix must have at least that many
        // rows and columns.
        for (int row = 0; row < this.gridSize; ++row) {
            for (int col = 0; col < this.gridSize; ++col) {
                this.tiles[row][col] = GameData.matrix[row][col];
            }
        }

        // Restores the counters with the mapping saveBoard used, e.g. swapCount from
        // savedSwaps.
        GameState.stage = GameData.savedStage;
        GameState.swapCount = GameData.savedSwaps;
        GameState.elapsedSeconds = GameData.savedSeconds;
        GameState.hintCount = GameData.savedHints;
    }
}
