/*
 * A single mutable widget class that covers several on-screen element types, selected by the kind
 * field: a soft-key bar, a menu item, an image layout, a filled or gradient rectangle, a scrolling
 * text box, a multi-tap text input and a tile-swap puzzle. Each constructor fixes the kind, and
 * onKey and paint then switch on it to route key codes and drawing to the matching handler. Any
 * change to position, text or state goes through dispatchEvent, which marks the widget dirty and
 * hands its rectangle to Board for repaint. Text input and the puzzle also register for key codes
 * through GameScreen lists and start GameScreen timers whose tick codes come back in as keys.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Widget {
   /**
    * Rectangle the widget occupies; every paint path clips to it and dispatchEvent reports it for
    * repaint, so most methods assume it is non-null.
    */
   public GameScreen bounds;
   public boolean visible;
   public boolean dirty;
   /**
    * Passed to dispatchEvent as the depth limit by moveBy; the constructors store it without
    * reading it elsewhere here.
    */
   public byte depth;
   public byte layerIndex;
   public byte layer;
   /**
    * Selects behaviour in onKey and paint: 0 soft-key bar, 2 menu item, 3 image layout, 4 filled
    * rectangle, 5 scrolling text, 6 text input, 9 puzzle; other values paint nothing and ignore
    * keys.
    */
   public byte kind;
   /**
    * Index into GameScreen image tables (frameBounds, cellStates, cellImages); -1 when the widget
    * has no image.
    */
   public short imageIndex;
   /**
    * Zero-based frame within the image, or -1 to draw the whole pixel array in one call from
    * paintLayout.
    */
   public short frameIndex;
   /**
    * Text bytes for menu and scrolling-text kinds; the ranges in lineOffsets index into it.
    */
   public byte[] data;
   /**
    * Wrapped line boundaries: line i covers data from lineOffsets[i] up to lineOffsets[i + 1], so
    * the number of lines is length - 1.
    */
   public int[] lineOffsets;
   public boolean truncate;
   /**
    * 1 centres each wrapped line horizontally; 0 left-aligns it (kind 5 draws nothing for any
    * other value).
    */
   public byte align;
   /**
    * Menu items that take activation when key 12 or 13 reaches a kind 2 widget; both must be set
    * before those keys arrive.
    */
   public Widget leftNeighbor;
   public Widget rightNeighbor;
   /**
    * Fill colour for kind 4; the values -101 and -102 select a fixed rounded-rectangle style
    * instead of a plain fill.
    */
   public int fillColor;
   /**
    * End colour of a vertical gradient; -1 means a solid fill with fillColor.
    */
   public int gradientColor;
   private static final String[] keyMap;
   /**
    * Id of the timer that ticks with code 48; -1 when no timer has been started.
    */
   public int cursorHandle;
   /**
    * Id of the timer that ticks with code 49; -1 when no timer has been started.
    */
   public int commitHandle;
   /**
    * Fixed-capacity input buffer; only the first textLength bytes hold text and bytes past that
    * are ignored.
    */
   private byte[] textBuffer;
   public byte fontIndex;
   public boolean active;
   public boolean showCursor;
   public int textLength;
   /**
    * Bit 1 allows lowercase letters and space, bit 2 allows digits, bit 4 marks the current text
    * as something the next edit replaces wholesale.
    */
   private int inputMode;
   /**
    * Key index of the previous multi-tap press; a repeat of it cycles characters instead of
    * inserting a new one.
    */
   private int lastKey;
   private int currentKey;
   /**
    * Characters the last pressed key may produce under inputMode, as built by lettersFor.
    */
   private String candidates;
   private boolean cursorVisible;
   public int cursorPos;
   /**
    * Position in candidates of the character currently shown before the cursor.
    */
   private int cycleIndex;
   /**
    * True when the next press starts a fresh character even if it repeats the last key; resetInput
    * sets it after the commit timer fires.
    */
   private boolean firstKey;
   /**
    * Vertical offset of the text in kind 5, at most 0 while scrolling and stepped by one line
    * height per key.
    */
   public int scrollOffset;
   public boolean canScrollUp;
   public boolean canScrollDown;
   /**
    * Number of lines kind 5 paints per frame, computed in setData as the smaller of the lines that
    * fit and the lines that exist.
    */
   public int visibleLines;
   /**
    * Text id for the left soft-key label; a negative value hides it.
    */
   public int leftLabel;
   public int rightLabel;
   public int middleLabel;
   public byte leftCommand;
   public byte rightCommand;
   public byte middleCommand;
   /**
    * Six-slot snapshot of the label ids and commands taken by saveState, allocated on first use.
    */
   private int[] savedState;
   public boolean drawText;
   /**
    * Letter index (0 for a, through 25 for z) used in place of a digit key when key code 85
    * arrives at a text input.
    */
   public static int pendingKey;
   public static String[] lowerLetters;
   public int visibleChars;
   private int gridSize;
   /**
    * Tile layout of the puzzle; grid[r][c] holds the tile number shown at cell r * gridSize + c,
    * and the puzzle is solved when every cell holds its own number.
    */
   private int[][] grid;
   /**
    * 3 before shuffle, 1 while moving the cursor, 2 after a cell has been picked, 0 once solved.
    */
   public byte gameState;
   /**
    * Cell index the puzzle cursor sits on, or -1 when the puzzle is not taking input.
    */
   private int cursorCell;
   private int selectedCell;
   /**
    * Id of the 150 ms timer whose ticks, delivered as key 86, are counted in moveCount.
    */
   private int moveId;
   private int moveCount;
   /**
    * State of the random generator, kept to 48 bits by randomMask.
    */
   public static long randomSeed;
   public static long randomMask;
   public static boolean randomInitialized;

   /**
    * Builds a menu item (kind 2) with the given text id wrapped to the width, and starts it active
    * or inactive as asked.
    */
   public Widget(short x, short y, short width, short height, int textId, byte fontIndex, byte depth, byte align, boolean truncate, boolean active) {
      this(new GameScreen(x, y, x + width, y + height));
      this.kind = 2;
      this.depth = depth;
      this.imageIndex = -1;
      this.frameIndex = -1;
      this.align = align;
      this.fontIndex = fontIndex;
      this.truncate = truncate;
      if(textId != -1) {
         this.setString(textId);
      }

      this.active = active;
   }

   /**
    * Same menu item as above but always inactive; the byte parameter before truncate is not
    * stored, so align keeps its default of 0.
    */
   public Widget(short x, short y, short width, short height, int textId, byte fontIndex, byte depth, byte ignored, boolean truncate) {
      this(new GameScreen(x, y, x + width, y + height));
      this.kind = 2;
      this.depth = depth;
      this.imageIndex = -1;
      this.frameIndex = -1;
      this.active = false;
      this.fontIndex = fontIndex;
      this.truncate = truncate;
      if(textId != -1) {
         this.setString(textId);
      }

   }

   /**
    * Builds a scrolling text box (kind 5); setString runs before depth is stored, while align
    * and fontIndex are already set because wrapping and centring read them.
    */
   public Widget(short x, short y, short width, short height, int textId, byte fontIndex, byte align, byte depth) {
      this(new GameScreen(x, y, x + width, y + height));
      this.kind = 5;
      this.fontIndex = fontIndex;
      this.align = align;
      if(textId != -1) {
         this.setString(textId);
      }

      this.depth = depth;
   }

   /**
    * Builds a filled rectangle (kind 4); gradientColor -1 makes paint use a solid fill.
    */
   public Widget(short x, short y, short width, short height, int fillColor) {
      this(new GameScreen(x, y, width + x, height + y));
      this.kind = 4;
      this.fillColor = fillColor;
      this.gradientColor = -1;
   }

   /**
    * Builds an empty text input (kind 6) whose buffer holds at most capacity characters.
    */
   public Widget(GameScreen dimensions, byte fontIndex, int capacity, int inputMode, boolean showCursor) {
      this(dimensions);
      this.kind = 6;
      this.inputMode = inputMode;
      this.showCursor = showCursor;
      this.textLength = 0;
      this.fontIndex = fontIndex;
      this.textBuffer = new byte[capacity];
   }

   /**
    * Builds a text input prefilled with initialText and puts the cursor after it; text longer than
    * capacity is dropped and the field starts empty.
    */
   public Widget(GameScreen dimensions, byte fontIndex, int capacity, byte[] initialText, int inputMode, boolean showCursor) {
      this(dimensions);
      this.kind = 6;
      this.inputMode = inputMode;
      this.showCursor = showCursor;
      this.textLength = 0;
      this.fontIndex = fontIndex;
      this.textBuffer = new byte[capacity];
      if(initialText != null && initialText.length <= capacity) {
         for(int index = 0; index < initialText.length; ++index) {
            GameScreen.setChar(this.textBuffer, (char)initialText[index], index);
         }

         this.textLength = initialText.length;
         this.cursorPos += this.textLength;
      }

   }

   /**
    * Switches a kind 4 widget back to a solid fill; the caller must trigger a repaint.
    */
   public final void setColor(int fillColor) {
      this.fillColor = fillColor;
      this.gradientColor = -1;
   }

   /**
    * Adds this widget to the GameScreen lists for digit codes 0 to 9 and codes 19, 14, 15, 49, 48
    * and 85; 48 and 49 are the codes the input timers are started with in setActive, so their
    * ticks reach onKey.
    */
   private final void bindKeys() {
      for(int key = 0; key <= 9; ++key) {
         GameScreen.addToList(this, (byte)key);
      }

      GameScreen.addToList(this, (byte)19);
      GameScreen.addToList(this, (byte)14);
      GameScreen.addToList(this, (byte)15);
      GameScreen.addToList(this, (byte)49);
      GameScreen.addToList(this, (byte)48);
      GameScreen.addToList(this, (byte)85);
   }

   /**
    * Mirror of bindKeys; removes the widget from exactly the same code lists when input ends.
    */
   private final void unbindKeys() {
      for(int key = 0; key <= 9; ++key) {
         GameScreen.removeFromList(this, (byte)key);
      }

      GameScreen.removeFromList(this, (byte)19);
      GameScreen.removeFromList(this, (byte)14);
      GameScreen.removeFromList(this, (byte)15);
      GameScreen.removeFromList(this, (byte)49);
      GameScreen.removeFromList(this, (byte)48);
      GameScreen.removeFromList(this, (byte)85);
   }

   /**
    * Returns a new array holding just the entered text, so the caller gets textLength bytes and no
    * spare capacity; an empty field gives a zero-length array.
    */
   public final byte[] copyText() {
      byte[] copy = new byte[this.textLength];
      if(this.textLength > 0) {
         System.arraycopy(this.textBuffer, 0, copy, 0, this.textLength);
      }

      return copy;
   }

   /**
    * Turns the first set GameScreen flag into a keyMap index: flags 1 to 9 give 0 to 8, flag 0
    * gives 10, flags 10 and 11 give -1, and flag 85 gives 20, which means take the letter from
    * pendingKey.
    */
   private final int mapKey() {
      this.currentKey = -1;
      if(GameScreen.isFlagSet(1)) {
         this.currentKey = 0;
      } else if(GameScreen.isFlagSet(2)) {
         this.currentKey = 1;
      } else if(GameScreen.isFlagSet(3)) {
         this.currentKey = 2;
      } else if(GameScreen.isFlagSet(4)) {
         this.currentKey = 3;
      } else if(GameScreen.isFlagSet(5)) {
         this.currentKey = 4;
      } else if(GameScreen.isFlagSet(6)) {
         this.currentKey = 5;
      } else if(GameScreen.isFlagSet(7)) {
         this.currentKey = 6;
      } else if(GameScreen.isFlagSet(8)) {
         this.currentKey = 7;
      } else if(GameScreen.isFlagSet(9)) {
         this.currentKey = 8;
      } else if(GameScreen.isFlagSet(10)) {
         this.currentKey = -1;
      } else if(GameScreen.isFlagSet(0)) {
         this.currentKey = 10;
      } else if(GameScreen.isFlagSet(11)) {
         this.currentKey = -1;
      } else if(GameScreen.isFlagSet(85)) {
         this.currentKey = 20;
         return this.currentKey;
      }

      // Guards the keyMap lookup in lettersFor; with 12 entries an index of 12 or more becomes -1.
      if(this.currentKey >= keyMap.length) {
         this.currentKey = -1;
      }

      // Clears digit flags 0 to 9 so the same press is not mapped again on the next call.
      for(int key = 0; key <= 9; ++key) {
         GameScreen.clearFlag(key);
      }

      return this.currentKey;
   }

   // Characters a key may produce, filtered by the letter/digit bits of the input mode
   private final String lettersFor(int index, boolean singleLetter) {
      String result = "";
      if(index == -1) {
         return "";
      } else {
         String[] table = singleLetter?lowerLetters:keyMap;
         int length;
         if((length = table[index].length()) == 0) {
            return "";
         } else {
            for(int position = 0; position < length; ++position) {
               char ch = table[index].charAt(position);
               if((this.inputMode & 1) != 0 && (GameScreen.isLowerAscii(ch) || ch == 32)) {
                  result = result + ch;
               }

               if((this.inputMode & 2) != 0 && ch >= 48 && ch <= 57) {
                  result = result + ch;
               }
            }

            return result;
         }
      }
   }

   /**
    * Commits the character being cycled: the next press of any key, even the same one, inserts a
    * new character. Also restarts the cursor timer and queues a repaint.
    */
   private final void resetInput() {
      this.firstKey = true;
      this.lastKey = -1;
      this.currentKey = -1;
      this.cursorVisible = true;
      GameScreen.resetTimerIf(this.cursorHandle, true);
      this.dispatchEvent((byte)40);
   }

   /**
    * Builds a scrolling text box (kind 5) from raw bytes instead of a text id; setData wraps and
    * lays it out.
    */
   public Widget(short x, short y, short width, short height, byte[] text, byte fontIndex, byte align, byte depth) {
      this(new GameScreen(x, y, x + width, y + height));
      this.kind = 5;
      this.fontIndex = fontIndex;
      this.align = align;
      this.setData(text);
      this.depth = depth;
   }

   /**
    * True when the wrapped text is taller than the box. Example: 5 lines at 10 pixels need 50, so
    * a 30-pixel box overflows.
    */
   public final boolean isOverflowing() {
      return this.bounds.getHeight() < (this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex];
   }

   /**
    * Builds a soft-key bar (kind 0); labels come later through setBarState.
    */
   public Widget(short x, short y, short width, short height, byte fontIndex) {
      this(new GameScreen(x, y, x + width, y + height));
      this.fontIndex = fontIndex;
      this.kind = 0;
   }

   /**
    * The int arguments are text ids read as soft-key labels in paint; the byte arguments are
    * stored as commands.
    */
   public final void setBarState(int leftLabel, byte leftCommand, int middleLabel, byte middleCommand, int rightLabel, byte rightCommand) {
      this.leftLabel = leftLabel;
      this.leftCommand = leftCommand;
      this.middleLabel = middleLabel;
      this.middleCommand = middleCommand;
      this.rightLabel = rightLabel;
      this.rightCommand = rightCommand;
      this.dispatchEvent((byte)40);
   }

   /**
    * Snapshots label ids and commands so restoreState can bring back the same soft keys after they
    * are changed for a while.
    */
   public final void saveState() {
      if(this.savedState == null) {
         this.savedState = new int[6];
      }

      this.savedState[0] = this.leftLabel;
      this.savedState[1] = this.leftCommand;
      this.savedState[2] = this.middleLabel;
      this.savedState[3] = this.middleCommand;
      this.savedState[4] = this.rightLabel;
      this.savedState[5] = this.rightCommand;
   }

   /**
    * Does nothing unless saveState ran first; the byte fields are narrowed back from the ints they
    * were stored as.
    */
   public final void restoreState() {
      if(this.savedState != null) {
         this.leftLabel = this.savedState[0];
         this.leftCommand = (byte)this.savedState[1];
         this.middleLabel = this.savedState[2];
         this.middleCommand = (byte)this.savedState[3];
         this.rightLabel = this.savedState[4];
         this.rightCommand = (byte)this.savedState[5];
         this.dispatchEvent((byte)40);
      }
   }

   /**
    * imageId packs the image index in its low 16 bits and frame number plus one in its high 16
    * bits; a high half of 0 means the whole image, so frameIndex becomes -1. Example: high half 3
    * selects frame 2, and the bounds size is then taken from that frame's tile data.
    */
   public Widget(byte kind, short x, short y, int imageId, byte depth) {
      this(new GameScreen(x, y, x + GameScreen.frameBounds[GameScreen.low16(imageId)][0], y + GameScreen.frameBounds[GameScreen.low16(imageId)][1]));
      this.kind = kind;
      this.depth = depth;
      this.imageIndex = (short)GameScreen.low16(imageId);
      this.frameIndex = (short)GameScreen.high16(imageId);
      if(this.frameIndex == 0) {
         this.frameIndex = -1;
      } else {
         --this.frameIndex;
         this.bounds.setLocation(GameScreen.readTileIndex(this.imageIndex, this.frameIndex), GameScreen.readTileLow(this.imageIndex, this.frameIndex));
      }

      this.active = false;
   }

   /**
    * Draws the whole pixel array of imageIndex at (x, y) with scan length equal to the image
    * width, in the 4444 pixel format; the transform is turned into a DirectGraphics manipulation
    * by mapChannelOffset. It skips drawing when the clip is empty or the image has no pixel data.
    */
   private final void drawImage(Graphics g, int x, int y, int transform) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      if(g.getClipWidth() != 0 && g.getClipHeight() != 0) {
         if(GameScreen.cellStates[this.imageIndex] != null) {
            directGraphics.drawPixels(GameScreen.cellStates[this.imageIndex], true, 0, GameScreen.frameBounds[this.imageIndex][0], x, y, GameScreen.frameBounds[this.imageIndex][0], GameScreen.frameBounds[this.imageIndex][1], GameScreen.mapChannelOffset(transform), 4444);
         }

      }
   }

   /**
    * Base constructor that all others chain to or copy; it sets the default input, cursor and
    * puzzle state. The region is passed to a new GameScreen rather than kept, and a null region
    * leaves bounds null.
    */
   public Widget(GameScreen region) {
      this.imageIndex = -1;
      this.truncate = false;
      this.cursorHandle = -1;
      this.commitHandle = -1;
      this.active = false;
      this.showCursor = true;
      this.inputMode = 1;
      this.lastKey = -1;
      this.currentKey = -1;
      this.candidates = "";
      this.cursorVisible = true;
      this.cursorPos = 0;
      this.cycleIndex = 0;
      this.firstKey = true;
      this.drawText = true;
      this.visibleChars = 0;
      this.cursorCell = -1;
      this.selectedCell = -1;
      this.moveId = -1;
      this.moveCount = 0;
      if(region != null) {
         this.bounds = new GameScreen(region);
      } else {
         this.bounds = null;
      }

      this.visible = true;
      this.dirty = true;
   }

   // Multi-tap text entry: repeated presses of the same key cycle through its characters
   public final void handleTextKey(byte key) {
      if(!this.active) {
         this.cursorVisible = false;
         this.dirty = false;
      } else {
         if(key == 48) {
            this.cursorVisible = !this.cursorVisible;
            this.dispatchEvent((byte)40);
            return;
         }

         if(key == 49) {
            GameScreen.resumeTimer(this.commitHandle);
            GameScreen.restartTimer(this.commitHandle);
            this.resetInput();
            return;
         }

         // Deletion is ignored while Board.screen.state is 37, and a key 14 in that state falls
         // through to digit handling.
         if(key == 14 && Board.screen.state != 37) {
            // With bit 4 set, the first delete clears the whole field and switches to letter mode
            // instead of removing one character.
            if((this.inputMode & 4) != 0) {
               this.textBuffer = new byte[this.textBuffer.length];
               this.textLength = 0;
               this.cursorPos = 0;
               this.inputMode = 1;
               this.dirty = true;
               return;
            }

            this.dirty = true;
            // Shifts everything after the cursor one place left. Example: "abc" with cursor 2
            // gives "acc", then textLength 2 leaves "ac" and cursor 1.
            if(this.cursorPos > 0) {
               int index = this.cursorPos;

               while(index != this.textLength) {
                  this.textBuffer[index - 1] = this.textBuffer[index++];
               }

               --this.cursorPos;
               --this.textLength;
               this.resetInput();
               return;
            }

            this.resetInput();
            return;
         }

         if((this.currentKey = this.mapKey()) != -1) {
            byte[] buffer;
            // Text marked with bit 4 is thrown away on the first character key, so typing replaces
            // it instead of appending.
            if((this.inputMode & 4) != 0) {
               this.textBuffer = new byte[this.textBuffer.length];
               this.textLength = 0;
               this.cursorPos = 0;
               this.inputMode = 1;
            }

            int index;
            // Key code 85 path: the letter comes from lowerLetters[pendingKey], so candidates
            // holds one letter and repeats do not cycle.
            if(this.currentKey == 20) {
               this.currentKey = pendingKey;
               // A repeat of the same key before the commit timer fires replaces the character
               // just typed with the next candidate; a single-candidate key falls through and
               // inserts another copy.
               if(this.currentKey == this.lastKey) {
                  if(this.candidates.length() <= 1) {
                     ;
                  } else if(!this.firstKey) {
                     if(this.cursorPos > 0) {
                        this.cycleIndex = (this.cycleIndex + 1) % this.candidates.length();
                        char next = this.candidates.charAt(this.cycleIndex);
                        GameScreen.setChar(this.textBuffer, next, this.cursorPos - 1);
                        this.cursorVisible = false;
                        GameScreen.restartTimer(this.commitHandle);
                        this.dispatchEvent((byte)40);
                        return;
                     }
                  } else {
                     this.cycleIndex = 0;
                  }
               } else {
                  this.candidates = this.lettersFor(this.currentKey, true);
                  this.lastKey = this.currentKey;
                  this.cycleIndex = 0;
                  // When the buffer is full, only a one-character field accepts the key: its one
                  // character is removed so the new one can take its place. Larger full fields
                  // ignore the key.
                  if(this.textLength == this.textBuffer.length) {
                     if(this.textBuffer.length != 1 || this.candidates.length() <= 0) {
                        return;
                     }

                     this.dirty = true;
                     index = this.cursorPos;

                     while(index != this.textLength) {
                        this.textBuffer[index - 1] = this.textBuffer[index++];
                     }

                     --this.cursorPos;
                     --this.textLength;
                  }
               }

               // Inserts the first candidate at the cursor by rebuilding the buffer: prefix, new
               // char, then the rest shifted right by one. The final byte copied is dropped, which
               // loses nothing because textLength was below capacity.
               if(this.textLength < this.textBuffer.length && this.candidates.length() > 0) {
                  buffer = new byte[this.textBuffer.length];
                  System.arraycopy(this.textBuffer, 0, buffer, 0, this.cursorPos);
                  GameScreen.setChar(buffer, this.candidates.charAt(0), this.cursorPos);
                  System.arraycopy(this.textBuffer, this.cursorPos, buffer, this.cursorPos + 1, this.textBuffer.length - (this.cursorPos + 1));
                  ++this.textLength;
                  this.textBuffer = buffer;
                  // Both timers are reset so the caret stays hidden and the commit countdown
                  // starts over from this press.
                  GameScreen.resetTimerIf(this.commitHandle, true);
                  this.firstKey = false;
                  GameScreen.resetTimerIf(this.cursorHandle, true);
                  this.cursorVisible = false;
                  ++this.cursorPos;
                  this.dispatchEvent((byte)40);
               }

            } else {
               // Digit key path, which repeats the logic above using keyMap. Example: pressing key
               // 2 three times inserts 'a', then turns it into 'b' and then 'c'; after the commit
               // timer fires, the next key 2 inserts a new 'a'.
               if(this.currentKey == this.lastKey) {
                  if(this.candidates.length() <= 1) {
                     ;
                  } else if(!this.firstKey) {
                     if(this.cursorPos > 0) {
                        this.cycleIndex = (this.cycleIndex + 1) % this.candidates.length();
                        char next = this.candidates.charAt(this.cycleIndex);
                        GameScreen.setChar(this.textBuffer, next, this.cursorPos - 1);
                        this.cursorVisible = false;
                        GameScreen.restartTimer(this.commitHandle);
                        GameScreen.restartTimer(this.cursorHandle);
                        this.dispatchEvent((byte)40);
                        return;
                     }
                  } else {
                     this.cycleIndex = 0;
                  }
               } else {
                  this.candidates = this.lettersFor(this.currentKey, false);
                  this.lastKey = this.currentKey;
                  this.cycleIndex = 0;
                  if(this.textLength == this.textBuffer.length) {
                     if(this.textBuffer.length != 1 || this.candidates.length() <= 0) {
                        return;
                     }

                     this.dirty = true;
                     index = this.cursorPos;

                     while(index != this.textLength) {
                        this.textBuffer[index - 1] = this.textBuffer[index++];
                     }

                     --this.cursorPos;
                     --this.textLength;
                  }
               }

               if(this.textLength < this.textBuffer.length && this.candidates.length() > 0) {
                  buffer = new byte[this.textBuffer.length];
                  System.arraycopy(this.textBuffer, 0, buffer, 0, this.cursorPos);
                  char first;
                  // A leading space is refused: a key whose first candidate is a space inserts
                  // nothing while the cursor is at position 0.
                  if((first = this.candidates.charAt(0)) == 32 && this.cursorPos == 0) {
                     return;
                  }

                  GameScreen.setChar(buffer, first, this.cursorPos);
                  GameScreen.restartTimer(this.cursorHandle);
                  System.arraycopy(this.textBuffer, this.cursorPos, buffer, this.cursorPos + 1, this.textBuffer.length - (this.cursorPos + 1));
                  ++this.textLength;
                  this.textBuffer = buffer;
                  GameScreen.resetTimerIf(this.commitHandle, true);
                  this.firstKey = false;
                  GameScreen.resetTimerIf(this.cursorHandle, true);
                  this.cursorVisible = false;
                  ++this.cursorPos;
                  this.dispatchEvent((byte)40);
                  return;
               }
            }
         } else {
            // Reached when mapKey found no character key; it handles the two timer codes again in
            // case a digit flag check ran first.
            if(key == 48) {
               this.cursorVisible = !this.cursorVisible;
               this.dispatchEvent((byte)40);
               return;
            }

            if(key == 49) {
               GameScreen.resumeTimer(this.commitHandle);
               GameScreen.restartTimer(this.commitHandle);
               this.resetInput();
            }
         }

      }
   }

   /**
    * Routes a key code to the handler for the widget's kind: bar repaints, menu item moves
    * activation, image layout marks dirty, scrolling text scrolls, input edits and puzzle moves.
    */
   public final void onKey(byte key) {
      switch(this.kind) {
      case 0:
         this.dispatchEvent((byte)40);
         return;
      case 2:
         switch(key) {
         // Key 12 hands activation to leftNeighbor and key 13 to rightNeighbor;
         // updateScrollButtons runs after any key either way.
         case 12:
            this.setActive(false);
            this.leftNeighbor.setActive(true);
            break;
         case 13:
            this.setActive(false);
            this.rightNeighbor.setActive(true);
         }

         GameScreen.updateScrollButtons();
         return;
      case 3:
         this.dirty = true;
         return;
      case 4:
      case 7:
      case 8:
      default:
         return;
      case 5:
         // Key 12 scrolls up one line, stopping at offset 0; canScrollUp stays true only while
         // more text remains above the top.
         if(key == 12) {
            this.canScrollDown = true;
            this.canScrollUp = true;
            this.scrollOffset += GameScreen.buttonSizes[this.fontIndex];
            if(this.scrollOffset > 0) {
               this.scrollOffset = 0;
               this.canScrollUp = false;
            } else {
               if(this.scrollOffset == 0) {
                  this.canScrollUp = false;
               }

               GameScreen.enqueueFlag(46);
            }

            this.dispatchEvent((byte)40);
            return;
         } else if(key == 13) {
            this.canScrollDown = true;
            this.canScrollUp = true;
            // Key 13 scrolls down one line, stopping where the last line meets the bottom.
            // Example: 5 lines of 10 pixels in a 30-pixel box give a lowest offset of 30 - 50 =
            // -20.
            this.scrollOffset -= GameScreen.buttonSizes[this.fontIndex];
            if((this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex] + this.scrollOffset < this.bounds.getHeight()) {
               this.scrollOffset = this.bounds.getHeight() - (this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex];
               this.canScrollDown = false;
            } else {
               if(this.scrollOffset == this.bounds.getHeight() - (this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex]) {
                  this.canScrollDown = false;
               }

               GameScreen.enqueueFlag(47);
            }

            this.dispatchEvent((byte)40);
            return;
         }
         break;
      case 6:
         this.handleTextKey(key);
         return;
      case 9:
         this.handlePuzzleKey(key);
      }

   }

   /**
    * Queues the old area for repaint, moves, then queues the new area with depth as the limit,
    * so both the vacated and the covered pixels are redrawn.
    */
   public final void moveBy(int deltaX, int deltaY) {
      this.dispatchEvent((byte)40);
      this.bounds.shift(deltaX, deltaY);
      this.dirty = true;
      this.dispatchEvent(this.depth);
   }

   /**
    * Same two-step repaint as moveBy around an absolute move, using limit 40 both times.
    */
   public final void setPosition(int x, int y) {
      this.dispatchEvent((byte)40);
      this.bounds.moveTo(x, y);
      this.dirty = true;
      this.dispatchEvent((byte)40);
   }

   /**
    * Hiding queues a repaint while still visible so the old pixels get cleared; showing only marks
    * the widget dirty.
    */
   public final void setVisible(boolean visible) {
      if(visible) {
         if(!this.visible) {
            this.dirty = true;
            this.visible = true;
         }
      } else if(this.visible) {
         this.dispatchEvent((byte)40);
         this.visible = false;
      }

   }

   // Marks the widget dirty and queues its on-screen area for repaint
   public final void dispatchEvent(byte depthLimit) {
      if(this.bounds.right > 0 && this.bounds.left < 128 && this.bounds.top < 128 && this.bounds.bottom > 0) {
         if(Board.viewport == null || this.bounds.intersects(Board.viewport.left, Board.viewport.top, Board.viewport.right, Board.viewport.bottom)) {
            this.dirty = true;
            GameScreen area;
            Board.dropWidget(area = new GameScreen(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom), (short)this.layer, (short)depthLimit);
         }
      }
   }

   /**
    * layer is the value passed to Board.dropWidget with every repaint request; layerIndex is only
    * stored.
    */
   public final void placeInLayer(int index, int layer) {
      this.layerIndex = (byte)index;
      this.layer = (byte)layer;
      this.dispatchEvent((byte)40);
   }

   /**
    * Paints a kind 2 menu item. The clip spans the full 128-pixel width unless the item is one of
    * the first two entries in Board.screen.items, which are clipped to their own bounds and the
    * passed clip. Only items lying wholly inside the viewport vertically, when there is one, are
    * drawn.
    */
   public final void paintMenu(Graphics g, GameScreen clip) {
      if(clip == null) {
         g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
      } else if(Board.screen.items == null || Board.screen.items[0] != this && Board.screen.items[1] != this) {
         g.setClip(0, this.bounds.top, 128, this.bounds.getHeight());
      } else {
         g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
      }

      if(Board.viewport == null || this.bounds.top >= Board.viewport.top && this.bounds.bottom <= Board.viewport.bottom) {
         if(this.active) {
            g.setColor(8415199);
            g.fillRoundRect(0, this.bounds.top, 128, this.bounds.getHeight(), 8, 8);
         }

         // Truncated items are not drawn here, so only untruncated text is painted, one wrapped
         // line per row of buttonSizes[fontIndex] pixels.
         if(this.data != null && !this.truncate) {
            int indent = 0;
            int offsetTop = 0;
            if(this.fontIndex >= 0) {
               for(int line = 0; line < this.lineOffsets.length - 1; ++line) {
                  if(this.align == 1) {
                     indent = this.bounds.getWidth() - GameScreen.measureRange(this.data, this.lineOffsets[line], this.lineOffsets[line + 1], this.fontIndex) >> 1;
                  }

                  GameScreen.drawTextRange(this.data, this.lineOffsets[line], this.lineOffsets[line + 1], this.bounds.left + indent, this.bounds.top + offsetTop + GameScreen.buttonSizes[this.fontIndex] * line, g, this.fontIndex);
               }
            }
         }

      }
   }

   // Draws the image frame part by part; each part is a packed bit record of source rect, target offset and transform
   public final void paintLayout(Graphics g, GameScreen clip) {
      if(!this.visible) {
         return;
      }

      if(clip == null) {
         g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
      } else {
         g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
      }

      if(this.frameIndex == -1) {
         this.drawImage(g, this.bounds.left, this.bounds.top, 20);
      } else {
         byte[] frame;
         byte partCount = (frame = GameScreen.cellImages[this.imageIndex][this.frameIndex])[0];
         int bitPos = 32;
         // Captures the clip on entry and reapplies it before every part, because clipRect only
         // intersects and would otherwise keep shrinking across parts.
         GameScreen savedClip = new GameScreen(g);

         for(int part = 0; part < partCount; ++part) {
            int srcLeft = GameScreen.readBitsFromBytes(10, frame, bitPos);
            bitPos += 10;
            int srcTop = GameScreen.readBitsFromBytes(10, frame, bitPos);
            bitPos += 10;
            int srcRight = GameScreen.readBitsFromBytes(10, frame, bitPos);
            bitPos += 10;
            int srcBottom = GameScreen.readBitsFromBytes(10, frame, bitPos);
            bitPos += 10;
            int destX = GameScreen.readBitsFromBytes(10, frame, bitPos);
            bitPos += 10;
            int destY = GameScreen.readBitsFromBytes(10, frame, bitPos);
            bitPos += 10;
            int transform = GameScreen.readBitsFromBytes(4, frame, bitPos);
            bitPos += 4;
            savedClip.clipTo(g);
            g.clipRect(this.bounds.left + destX, this.bounds.top + destY, srcRight - srcLeft + 1, srcBottom - srcTop + 1);
            // Cases 1 and 3 place the source rectangle measured from the image's bottom edge,
            // cases 2 and 3 from its right edge. Example: image height 40 and source rows 5 to 14
            // give a vertical shift of 40 - 5 - 10 = 25 instead of 5.
            switch(GameScreen.mapChannelIndex(transform)) {
            case 0:
               this.drawImage(g, this.bounds.left + destX - srcLeft, this.bounds.top + destY - srcTop, transform);
               break;
            case 1: {
               int drawY = this.bounds.top + destY - (GameScreen.frameBounds[this.imageIndex][1] - srcTop - (srcBottom - srcTop + 1));
               this.drawImage(g, this.bounds.left + destX - srcLeft, drawY, transform);
               break;
            }
            case 2:
               this.drawImage(g, this.bounds.left + destX - (GameScreen.frameBounds[this.imageIndex][0] - srcLeft - (srcRight - srcLeft + 1)), this.bounds.top + destY - srcTop, transform);
               break;
            case 3: {
               int drawY = this.bounds.top + destY - (GameScreen.frameBounds[this.imageIndex][1] - srcTop - (srcBottom - srcTop + 1));
               this.drawImage(g, this.bounds.left + destX - (GameScreen.frameBounds[this.imageIndex][0] - srcLeft - (srcRight - srcLeft + 1)), drawY, transform);
               break;
            }
            default:
               this.drawImage(g, this.bounds.left + destX - srcLeft, this.bounds.top + destY - srcTop, transform);
            }
         }

      }
   }

   /**
    * Paints according to kind after setting the clip to the bounds, narrowed by clip when one is
    * given; kinds 1, 7 and 8 paint nothing.
    */
   public final void paint(Graphics g, GameScreen clip) {
      switch(this.kind) {
      case 0:
         if(clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
         }

         // The bar background is filled black except in screen states 2 and 3 or when
         // GameScreen.option is 2.
         if(Board.screen.state != 2 && Board.screen.state != 3 && GameScreen.option != 2) {
            g.setColor(0);
            g.fillRect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         }

         // In screen state 53 the bar shows only the text read from id 48, and omits it when the
         // previous state was 2.
         if(Board.screen.state == 53 && GameScreen.option != 2) {
            g.setColor(0);
            g.fillRect(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            byte[] label = GameScreen.readBytes(48);
            if(Board.screen.previousState != 2) {
               GameScreen.drawText(label, this.bounds.right - GameScreen.measureText(label, this.fontIndex) >> 1, this.bounds.top + (this.bounds.getHeight() - GameScreen.buttonSizes[this.fontIndex] >> 1), g, this.fontIndex);
            }
         } else if(this.drawText) {
            // Labels are read by text id, uppercased and drawn 3 pixels in from the left and right
            // edges, centred vertically.
            if(this.leftLabel >= 0) {
               byte[] label = GameScreen.toUpperBytes(GameScreen.readBytes(this.leftLabel));
               GameScreen.drawText(label, this.bounds.left + 3, this.bounds.top + (this.bounds.getHeight() - GameScreen.buttonSizes[this.fontIndex] >> 1) + 1, g, this.fontIndex);
            }

            if(this.rightLabel >= 0) {
               byte[] label = GameScreen.toUpperBytes(GameScreen.readBytes(this.rightLabel));
               GameScreen.drawText(label, this.bounds.right - 3 - GameScreen.measureText(label, this.fontIndex), this.bounds.top + (this.bounds.getHeight() - GameScreen.buttonSizes[this.fontIndex] >> 1) + 1, g, this.fontIndex);
            }
         }
         break;
      case 1:
      case 7:
      case 8:
      default:
         break;
      case 2:
         this.paintMenu(g, clip);
         break;
      case 3:
         this.paintLayout(g, clip);
         break;
      case 4:
         if(clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
         }

         int left = this.bounds.left;
         int top = this.bounds.top;
         int right = this.bounds.right;
         int bottom = this.bounds.bottom;
         // -101 draws a rounded frame with a filled inner round rect one pixel in; -102 draws only
         // the frame and returns.
         if(this.fillColor == -101) {
            g.setColor(4234474);
            g.drawRoundRect(this.bounds.left, this.bounds.top, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1, 8, 8);
            g.setColor(1251954);
            g.fillRoundRect(this.bounds.left + 1, this.bounds.top + 1, this.bounds.getWidth() - 2, this.bounds.getHeight() - 2, 6, 6);
         } else {
            if(this.fillColor == -102) {
               g.setColor(8056063);
               g.drawRoundRect(this.bounds.left, this.bounds.top, this.bounds.getWidth() - 1, this.bounds.getHeight() - 1, 8, 8);
               return;
            }

            // The solid fill covers only the overlap of bounds and clip, so a partial repaint does
            // not redraw the whole rectangle.
            if(this.gradientColor == -1) {
               g.setColor(this.fillColor);
               if(clip != null) {
                  left = clip.left > this.bounds.left?clip.left:this.bounds.left;
                  top = clip.top > this.bounds.top?clip.top:this.bounds.top;
                  right = clip.right < this.bounds.right?clip.right:this.bounds.right;
                  bottom = clip.bottom < this.bounds.bottom?clip.bottom:this.bounds.bottom;
               }

               g.fillRect(left, top, right - left, bottom - top);
            } else {
               // Vertical gradient from fillColor to gradientColor, interpolated per channel
               int deltaAlpha = (this.gradientColor >> 24) - (this.fillColor >> 24);
               int deltaRed = (this.gradientColor >> 16 & 255) - (this.fillColor >> 16 & 255);
               int deltaGreen = (this.gradientColor >> 8 & 255) - (this.fillColor >> 8 & 255);
               int deltaBlue = (this.gradientColor & 255) - (this.fillColor & 255);
               int height = this.bounds.getHeight();
               if(clip != null) {
                  left = clip.left > this.bounds.left?clip.left:this.bounds.left;
                  top = clip.top > this.bounds.top?clip.top:this.bounds.top;
                  right = clip.right < this.bounds.right?clip.right:this.bounds.right;
                  bottom = clip.bottom < this.bounds.bottom?clip.bottom:this.bounds.bottom;
               }

               for(int row = top; row < bottom; ++row) {
                  // Each channel is start + delta * (row - top) / height, so the colour depends on
                  // the row's place in the full bounds even when only a clipped band is drawn.
                  // Example: red rising from 0 to 200 over 100 rows is 100 at row 50.
                  g.setColor((this.fillColor >> 24) + deltaAlpha * (row - this.bounds.top) / height << 24 | (this.fillColor >> 16 & 255) + deltaRed * (row - this.bounds.top) / height << 16 | (this.fillColor >> 8 & 255) + deltaGreen * (row - this.bounds.top) / height << 8 | (this.fillColor & 255) + deltaBlue * (row - this.bounds.top) / height);
                  g.drawLine(left, row, right, row);
               }
            }

            return;
         }
         break;
      case 5:
         if(this.data == null) {
            return;
         }

         if(clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
         }

         int indent = 0;
         int lineHeight = GameScreen.buttonSizes[this.fontIndex];
         int firstLine = this.scrollOffset >= 0?0:-this.scrollOffset / lineHeight;
         int lastLine = firstLine + this.visibleLines;

         for(int line = firstLine; line < lastLine; ++line) {
            if(this.align == 1) {
               indent = this.bounds.getWidth() - GameScreen.measureRange(this.data, this.lineOffsets[line], this.lineOffsets[line + 1], this.fontIndex) >> 1;
               GameScreen.drawTextRange(this.data, this.lineOffsets[line], this.lineOffsets[line + 1], this.bounds.left + indent, this.bounds.top + this.scrollOffset + GameScreen.buttonSizes[this.fontIndex] * line, g, this.fontIndex);
            } else if(this.align == 0) {
               GameScreen.drawTextRange(this.data, this.lineOffsets[line], this.lineOffsets[line + 1], this.bounds.left, this.bounds.top + this.scrollOffset + GameScreen.buttonSizes[this.fontIndex] * line, g, this.fontIndex);
            }
         }
         break;
      case 6:
         if(!this.visible) {
            return;
         }

         if(clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
         }

         int textX;
         // Text is centred in the box; the caret sits after the width of the first cursorPos
         // characters, so it follows the cursor within centred text.
         int caretX = (textX = this.bounds.left + (this.bounds.getWidth() - GameScreen.measureRange(this.textBuffer, 0, this.textLength, this.fontIndex) >> 1)) + GameScreen.measureRange(this.textBuffer, 0, this.cursorPos, this.fontIndex);
         int textY = this.bounds.getHeight() - GameScreen.buttonSizes[this.fontIndex] >> 1;
         GameScreen.drawTextRange(this.textBuffer, 0, this.textLength, textX, this.bounds.top + textY, g, this.fontIndex);
         // cursorVisible flips on each cursor timer tick, making the 1-pixel caret blink while
         // showCursor allows it.
         if(this.cursorVisible && this.showCursor) {
            g.setColor(16777215);
            g.fillRect(caretX, this.bounds.top, 1, GameScreen.buttonSizes[this.fontIndex]);
         }

         this.dirty = false;
         break;
      case 9:
         this.paintPuzzle(g, clip);
      }

   }

   /**
    * Removes the widget from the lists for codes 12 and 13.
    */
   public final void unregisterArrowKeys() {
      GameScreen.removeFromList(this, (byte)12);
      GameScreen.removeFromList(this, (byte)13);
   }

   /**
    * Same effect as unregisterArrowKeys: removes the widget from the lists for codes 12 and 13.
    */
   public final void releaseArrowKeys() {
      GameScreen.removeFromList(this, (byte)12);
      GameScreen.removeFromList(this, (byte)13);
   }

   /**
    * Adds the widget to the lists for codes 12 and 13.
    */
   public final void registerArrowKeys() {
      GameScreen.addToList(this, (byte)12);
      GameScreen.addToList(this, (byte)13);
   }

   /**
    * For kind 2, activating an item that is partly outside the viewport scrolls the board
    * vertically until it fits, then updates its key 12 and 13 lists. For kind 6, activation binds
    * the input keys and starts both timers paused; deactivation stops them and resets their ids to
    * -1, so the next activation starts new ones. Every call ends with a repaint request.
    */
   public final void setActive(boolean activate) {
      if(this.kind == 2) {
         if(!this.active && Board.viewport != null) {
            if(this.bounds.top < Board.viewport.top) {
               Board.scrollBy(0, Board.viewport.top - this.bounds.top);
            } else if(this.bounds.bottom > Board.viewport.bottom) {
               Board.scrollBy(0, Board.viewport.bottom - this.bounds.bottom);
            }
         }

         if(this.active) {
            this.unregisterArrowKeys();
         } else {
            GameScreen.addToList(this, (byte)12);
            GameScreen.addToList(this, (byte)13);
         }

         this.active = activate;
      }

      if(this.kind == 6) {
         this.active = activate;
         if(activate) {
            this.bindKeys();
            this.cursorVisible = true;
            if(this.cursorHandle < 0) {
               this.cursorHandle = GameScreen.startTimer(1000, 48, true);
            }

            GameScreen.pauseTimer(this.cursorHandle);
            if(this.commitHandle < 0) {
               this.commitHandle = GameScreen.startTimer(1000, 49, true);
            }

            GameScreen.pauseTimer(this.commitHandle);
         } else {
            this.cursorVisible = false;
            this.unbindKeys();
            if(this.commitHandle >= 0) {
               GameScreen.stopTimer(this.commitHandle);
               this.commitHandle = -1;
            }

            if(this.cursorHandle >= 0) {
               GameScreen.stopTimer(this.cursorHandle);
               this.cursorHandle = -1;
            }
         }
      }

      this.dispatchEvent((byte)40);
   }

   /**
    * Loads text by id. Menu items wrap it to their width, and scrolling text goes through setData
    * for layout; other kinds are unaffected.
    */
   public final void setString(int textId) {
      if(this.kind == 2) {
         this.data = GameScreen.readBytes(textId);
         this.lineOffsets = GameScreen.wrapText(this.data, this.bounds.getWidth(), this.fontIndex);
      } else if(this.kind == 5) {
         this.setData(GameScreen.readBytes(textId));
      }

   }

   /**
    * For kind 5 this lays out the whole box: it wraps the text, resets scrolling, fits the box
    * height to a whole number of lines and centres it vertically. It then registers keys 12 and 13
    * only if the text overflows, otherwise centring it when align is 1.
    */
   public final void setData(byte[] text) {
      this.data = text;
      if(this.kind == 2) {
         this.lineOffsets = GameScreen.wrapText(text, this.bounds.getWidth(), this.fontIndex);
      } else if(this.kind == 5) {
         this.lineOffsets = GameScreen.wrapText(text, this.bounds.getWidth(), this.fontIndex);
         this.scrollOffset = 0;
         GameScreen.removeFromList(this, (byte)12);
         GameScreen.removeFromList(this, (byte)13);
         int lineCount;
         // Example: height 35 with 10-pixel lines gives lineCount 3 and usedHeight 30, so the box
         // shifts down by (35 - 30) >> 1 = 2.
         int usedHeight = (lineCount = this.bounds.getHeight() / GameScreen.buttonSizes[this.fontIndex]) * GameScreen.buttonSizes[this.fontIndex];
         this.visibleLines = lineCount < this.lineOffsets.length - 1?lineCount:this.lineOffsets.length - 1;
         if(usedHeight < this.bounds.getHeight() || lineCount < this.lineOffsets.length) {
            this.canScrollDown = true;
         }

         this.bounds.shift(0, this.bounds.getHeight() - usedHeight >> 1);
         this.bounds.setLocation(-1, usedHeight);
         if((this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex] > this.bounds.getHeight()) {
            GameScreen.addToList(this, (byte)12);
            GameScreen.addToList(this, (byte)13);
         } else if(this.align == 1) {
            this.scrollOffset = this.bounds.getHeight() - (this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex] >> 1;
         }

         this.dispatchEvent((byte)40);
         return;
      }

   }

   /**
    * Resizes the height to exactly the wrapped lines, repainting both the old and the new area; it
    * does nothing when already exact.
    */
   public final void fitHeight() {
      if(this.bounds.bottom != this.bounds.top + (this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex]) {
         this.dispatchEvent((byte)40);
         this.bounds.bottom = this.bounds.top + (this.lineOffsets.length - 1) * GameScreen.buttonSizes[this.fontIndex];
         this.dispatchEvent((byte)40);
      }
   }

   /**
    * Stores the text and rewraps it; with truncate set, a text wider than the box keeps only the
    * part that fits the width, ending in "...". Menu items then resize their height to the new line
    * count.
    */
   public final void setDataTruncated(byte[] text, int ignored) {
      this.data = text;
      if(this.truncate && GameScreen.measureRange(text, 0, text.length, this.fontIndex) >= this.bounds.getWidth()) {
         // Cut the text to the width and end it with "..."
         this.visibleChars = 0;

         // Counts characters until the prefix reaches the width, then drops four to make room for
         // the three dots. Example: if 20 characters first reach the width, 16 are kept plus
         // "...".
         while(GameScreen.measureRange(text, 0, this.visibleChars, this.fontIndex) < this.bounds.getWidth()) {
            ++this.visibleChars;
         }

         this.visibleChars = Math.max(this.visibleChars - 4, 0);
         byte[] shortened = new byte[this.visibleChars + 3];
         System.arraycopy(text, 0, shortened, 0, this.visibleChars);
         System.arraycopy("...".getBytes(), 0, shortened, this.visibleChars, 3);
         this.data = shortened;
         text = shortened;
      }

      this.lineOffsets = GameScreen.wrapText(text, this.bounds.getWidth(), this.fontIndex);
      if(this.kind == 2) {
         this.fitHeight();
      }

   }

   /**
    * Builds a puzzle (kind 9) sized to the whole image and splits it into gridSize by gridSize
    * tiles in solved order. Example: with gridSize 3, tile 5 starts at row 1, column 2. No key
    * lists are joined until shuffle runs.
    */
   public Widget(int imageId, int gridSize) {
      this.imageIndex = -1;
      this.truncate = false;
      this.cursorHandle = -1;
      this.commitHandle = -1;
      this.active = false;
      this.showCursor = true;
      this.inputMode = 1;
      this.lastKey = -1;
      this.currentKey = -1;
      this.candidates = "";
      this.cursorVisible = true;
      this.cursorPos = 0;
      this.cycleIndex = 0;
      this.firstKey = true;
      this.drawText = true;
      this.visibleChars = 0;
      this.cursorCell = -1;
      this.selectedCell = -1;
      this.moveId = -1;
      this.moveCount = 0;
      this.visible = true;
      this.dirty = true;
      this.kind = 9;
      this.gridSize = gridSize;
      this.imageIndex = (short)imageId;
      this.bounds = new GameScreen(0, 0, GameScreen.frameBounds[imageId][0], GameScreen.frameBounds[imageId][1]);
      this.gameState = 3;
      this.grid = new int[this.gridSize][this.gridSize];

      for(int cell = 0; cell < this.gridSize * this.gridSize; ++cell) {
         this.grid[cell / this.gridSize][cell % this.gridSize] = cell;
      }

   }

   // 48-bit linear congruential generator, seeded from the clock on first use
   public static final int nextRandom() {
      if(!randomInitialized) {
         randomInitialized = true;
         randomSeed = System.currentTimeMillis();
         randomMask = 281474976710655L;
      }

      randomSeed = randomSeed * 25214903917L + 11L & randomMask;
      return (int)(randomSeed >>> 16);
   }

   /**
    * Draws each cell from the tile named in grid, taking pixels from the image at 128 times the
    * tile's pixel row plus its pixel column. Example: gridSize 3 with 40-pixel tiles puts tile 5
    * at offset 128 * 40 + 80. It then outlines the picked cell and the cursor cell. Nothing is
    * drawn in screen states 45 and 18.
    */
   public final void paintPuzzle(Graphics g, GameScreen clip) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      if(this.visible && Board.screen.state != 45 && Board.screen.state != 18) {
         if(clip == null) {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
         } else {
            g.setClip(this.bounds.left, this.bounds.top, this.bounds.getWidth(), this.bounds.getHeight());
            g.clipRect(clip.left + 1, clip.top, clip.getWidth(), clip.getHeight());
         }

         g.setStrokeStyle(0);
         g.setColor(139);
         int cellWidth = this.bounds.getWidth() / this.gridSize;
         int cellHeight = this.bounds.getHeight() / this.gridSize;

         for(int i = 0; i < this.gridSize; ++i) {
            for(int j = 0; j < this.gridSize; ++j) {
               directGraphics.drawPixels(GameScreen.cellStates[this.imageIndex], false, 128 * (this.grid[i][j] / this.gridSize) * cellHeight + this.grid[i][j] % this.gridSize * cellWidth, GameScreen.frameBounds[this.imageIndex][0], this.bounds.left + j * cellWidth, this.bounds.top + i * cellHeight, cellWidth, cellHeight, 0, 4444);
               // Cell grid lines are left out before the puzzle is shuffled (state 3) so the
               // picture shows whole.
               if(this.gameState != 3) {
                  g.drawRect(j * cellWidth, i * cellHeight, cellWidth, cellHeight);
               }
            }
         }

         int column;
         if(this.selectedCell != -1) {
            column = this.selectedCell % this.gridSize;
            int row = this.selectedCell / this.gridSize;
            g.setColor(13421568);
            g.setStrokeStyle(0);
            g.drawRect(column * cellWidth + 1, row * cellHeight + 1, cellWidth - 1, cellHeight - 1);
         }

         // The cursor frame is hidden once the puzzle is solved (state 0).
         if(this.cursorCell != -1 && this.gameState != 0) {
            column = this.cursorCell % this.gridSize;
            int row = this.cursorCell / this.gridSize;
            g.setColor(6749952);
            g.setStrokeStyle(0);
            g.drawRect(column * cellWidth + 1, row * cellHeight + 1, cellWidth - 1, cellHeight - 1);
         }

         g.setColor(0);
         if(this.gridSize == 3) {
            g.drawLine(-2, 115, 128, 115);
         }

         g.fillRect(126, 0, 2, 128);
         g.drawLine(0, 0, 0, 128);
      }
   }

   /**
    * Cells are numbered row by row, as row * gridSize + column; swapping the same cell with itself
    * leaves the grid unchanged.
    */
   public final void swapCells(int first, int second) {
      int tile = this.grid[first / this.gridSize][first % this.gridSize];
      this.grid[first / this.gridSize][first % this.gridSize] = this.grid[second / this.gridSize][second % this.gridSize];
      this.grid[second / this.gridSize][second % this.gridSize] = tile;
      this.dispatchEvent((byte)40);
   }

   /**
    * Key 86 is the move timer tick and only counts elapsed ticks. Other keys act only in states 1
    * and 2, where state 1 first sets the key screen's scratch value and then falls into the state
    * 2 handling. Every state ends with a repaint.
    */
   public final void handlePuzzleKey(byte key) {
      if(key == 86) {
         ++this.moveCount;
         this.dispatchEvent((byte)40);
         return;
      }

      switch(this.gameState) {
      case 1:
         Board.keyScreen.scratchBuffer = 12;
      case 2:
         int row = this.cursorCell / this.gridSize;
         int column = this.cursorCell % this.gridSize;
         switch(key) {
         // Keys 12 and 13 move the cursor a row and keys 14 and 15 a column, wrapping around at
         // the edges.
         case 12:
            --row;
            if(row < 0) {
               row = this.gridSize - 1;
            }
            break;
         case 13:
            ++row;
            if(row >= this.gridSize) {
               row = 0;
            }
            break;
         case 14:
            --column;
            if(column < 0) {
               column = this.gridSize - 1;
            }
            break;
         case 15:
            ++column;
            if(column >= this.gridSize) {
               column = 0;
            }
            break;
         case 90:
            // First press picks a cell, second press swaps it with the cursor cell
            if(this.gameState == 1) {
               this.selectedCell = this.cursorCell;
               this.gameState = 2;
            } else {
               this.gameState = 1;
               if(this.selectedCell != this.cursorCell) {
                  this.swapCells(this.selectedCell, this.cursorCell);
                  ++GameScreen.swapCount;
               }

               this.selectedCell = -1;
            }
         }

         this.cursorCell = row * this.gridSize + column;
         // Tells the key screen which state applies: the cursor on the picked cell, a cell picked
         // elsewhere, or nothing picked.
         if(this.cursorCell == this.selectedCell) {
            Board.keyScreen.scratchBuffer = 13;
         } else if(this.gameState == 2) {
            Board.keyScreen.scratchBuffer = 16;
         } else {
            Board.keyScreen.scratchBuffer = 12;
         }

         // isSolved already sets state 0; endMove stops the move timer and leaves the key lists so
         // later keys do nothing.
         if(this.isSolved()) {
            this.endMove();
            this.gameState = 0;
         }
      default:
         this.dispatchEvent((byte)40);
      }
   }

   /**
    * Adds the puzzle to the lists for the four direction codes, the pick code 90 and the timer
    * code 86.
    */
   public final void bindNavKeys() {
      GameScreen.addToList(this, (byte)14);
      GameScreen.addToList(this, (byte)15);
      GameScreen.addToList(this, (byte)12);
      GameScreen.addToList(this, (byte)13);
      GameScreen.addToList(this, (byte)90);
      GameScreen.addToList(this, (byte)86);
   }

   public final void unbindNavKeys() {
      GameScreen.removeFromList(this, (byte)14);
      GameScreen.removeFromList(this, (byte)15);
      GameScreen.removeFromList(this, (byte)12);
      GameScreen.removeFromList(this, (byte)13);
      GameScreen.removeFromList(this, (byte)90);
      GameScreen.removeFromList(this, (byte)86);
   }

   /**
    * Checks every cell in row order and stops at the first misplaced tile; as a side effect it
    * switches gameState to 0 when all match.
    */
   public final boolean isSolved() {
      for(int cell = 0; cell < this.gridSize * this.gridSize; ++cell) {
         if(this.grid[cell / this.gridSize][cell % this.gridSize] != cell) {
            return false;
         }
      }

      this.gameState = 0;
      return true;
   }

   /**
    * Makes gridSize * gridSize random swaps, or restores the saved grid when
    * GameScreen.resumeSaved is set. It then restarts the move timer paused with a zero count and
    * starts play in state 1 with the cursor on cell 0.
    */
   public final void shuffle() {
      GameScreen.doneFlag = true;
      if(!GameScreen.resumeSaved) {
         for(int swap = 0; swap < this.gridSize * this.gridSize; ++swap) {
            // Random indices come from the low 8 bits modulo the cell count; a swap may pick the
            // same cell twice and change nothing.
            this.swapCells((nextRandom() & 255) % (this.gridSize * this.gridSize), (nextRandom() & 255) % (this.gridSize * this.gridSize));
         }
      } else {
         this.loadGame();
      }

      if(this.moveId != -1) {
         GameScreen.stopTimer(this.moveId);
      }

      this.moveId = GameScreen.startTimer(150, 86, true);
      GameScreen.pauseTimer(this.moveId);
      this.moveCount = 0;
      this.bindNavKeys();
      this.gameState = 1;
      this.cursorCell = 0;
   }

   public final void endMove() {
      if(this.moveId != -1) {
         GameScreen.stopTimer(this.moveId);
         this.moveId = -1;
      }

      this.unbindNavKeys();
      this.cursorCell = -1;
      this.selectedCell = -1;
   }

   /**
    * Writes the grid and progress counters into GameScreen fields, then calls saveRecord. Tiles
    * are stored as bytes, which holds their numbers for grids up to 16 by 16.
    */
   public final void saveGame() {
      GameScreen.resetState();
      int count = GameScreen.blockSizes.length;

      for(int index = 0; index < count; ++index) {
         if(this.gridSize == GameScreen.blockSizes[index]) {
            GameScreen.cursorX = (byte)index;
            break;
         }
      }

      for(int row = 0; row < this.gridSize; ++row) {
         for(int column = 0; column < this.gridSize; ++column) {
            GameScreen.gridBytes[row][column] = (byte)this.grid[row][column];
         }
      }

      // The final cursorX comes from sizeIndex, replacing the index found in the loop above.
      GameScreen.cursorX = GameScreen.sizeIndex;
      GameScreen.offsetB = GameScreen.actionCounter;
      GameScreen.offsetA = GameScreen.swapCount;
      GameScreen.cursorY = GameScreen.stageIndex;
      GameScreen.saveRecord();
   }

   /**
    * Reverses saveGame's mapping: cursorX restores sizeIndex, offsetA restores swapCount, offsetB
    * restores actionCounter and cursorY restores stageIndex. The saved grid must have been written
    * at the same gridSize.
    */
   public final void loadGame() {
      for(int row = 0; row < this.gridSize; ++row) {
         for(int column = 0; column < this.gridSize; ++column) {
            this.grid[row][column] = GameScreen.gridBytes[row][column];
         }
      }

      GameScreen.sizeIndex = GameScreen.cursorX;
      GameScreen.swapCount = GameScreen.offsetA;
      GameScreen.actionCounter = GameScreen.offsetB;
      GameScreen.stageIndex = GameScreen.cursorY;
   }

   static {
      // Entry i is the character set for the key that mapKey turns into index i: indexes 0 to 8
      // come from flags 1 to 9, and " .0" at index 10 comes from flag 0.
      keyMap = new String[]{"1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", " .0", "#"};
      pendingKey = -1;
      String[] letters;
      (letters = new String[26])[0] = "a";
      letters[1] = "b";
      letters[2] = "c";
      letters[3] = "d";
      letters[4] = "e";
      letters[5] = "f";
      letters[6] = "g";
      letters[7] = "h";
      letters[8] = "i";
      letters[9] = "j";
      letters[10] = "k";
      letters[11] = "l";
      letters[12] = "m";
      letters[13] = "n";
      letters[14] = "o";
      letters[15] = "p";
      letters[16] = "q";
      letters[17] = "r";
      letters[18] = "s";
      letters[19] = "t";
      letters[20] = "u";
      letters[21] = "v";
      letters[22] = "w";
      letters[23] = "x";
      letters[24] = "y";
      letters[25] = "z";
      // Indexed by pendingKey, so 0 gives "a" and 25 gives "z".
      lowerLetters = letters;
      randomInitialized = false;
   }
}
