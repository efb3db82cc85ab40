/*
 * Runs the game's drawing and main loop on a fixed 128x160 canvas. A background thread repeatedly
 * advances GameData, then requests a synchronous repaint when needsRepaint is set. Sprites live in
 * up to ten layer arrays plus a pool of floating sprites. paint redraws a sprite whole when it is
 * dirty, or else once for each queued clip region it overlaps. All state is static and shared, and
 * the constructor must run before any static helper touches the layer arrays. Key presses are not
 * acted on here: they are turned into command codes and queued to GameData.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Rendering canvas and main loop
public final class GameEngine extends FullCanvas implements Runnable {
	
    public static GameData engine = null; //Global instance

    /**
     * One row per layer, each sized MAX_SPRITES_PER_LAYER; paint, clearLayer and markAllDirty only
     * look at the first layerSpriteCounts[layer] entries of a row.
     */
    public static RandomSource[][] layerSprites; // Dynamic sprite container
    /**
     * layerOrder[layer] lists sprite indices (layerIndex) in the order they were registered, and
     * layerOrderCounts[layer] says how many of them are valid; getSpriteFromLayer looks up a
     * position through it.
     */
    public static byte[][] layerOrder; // Render ordering
    public static int[] layerOrderCounts;
    /**
     * Snapshot taken by backupLayers: each row is trimmed to its count, and empty layers are null.
     */
    public static byte[][] layerOrderBackup;
    public static int[] layerSpriteCounts;
    
    /**
     * Sized MAX_FLOATING; addFloatingSprite gives each sprite the cell (its index, -1), so
     * getSprite(-1, index) finds it again.
     */
    public static RandomSource[] floatingSprites; // Temporary sprite pool
    public static int floatingCount;
    public static int floatingAfterLayer; // Layer after which floating sprites are drawn (9999: before all, -1: after all)
    
    /**
     * Bounds passed to the most recent pushSavedRef call.
     */
    public static Bounds lastClip;
    /**
     * Each row holds a {layer, layerIndex} pair; only the first savedRefCount rows are valid, and the
     * constructor allocates MAX_FLOATING rows.
     */
    public static byte[][] savedRefs;
    public static int savedRefCount;
    public static byte[][] savedRefsBackup;
    
    /**
     * Holds the time the canvas was hidden, or 0; showNotify turns it into elapsed milliseconds
     * and then resets it.
     */
    public static long hiddenSince;
	
    
    public static RandomSource hudSprite; // HUD element
    
    /**
     * Element 0 holds the number of queued regions, and region i takes six shorts starting at 1 +
     * i*6, hence the extra 1 in the allocation. For example, region 2 starts at index 13.
     */
    private static final short[] clipRegions;
    
	
	/**
	 * Stamped at the start of each loop pass; waitFrame measures from it.
	 */
	private static long frameStartTime;
	/**
	 * While set, addClipRegion ignores new regions.
	 */
	public static boolean locked = false;
	/**
	 * Checked at the top of each loop pass; when true, run calls destroyApp and leaves the loop.
	 */
	public static boolean stopped = false;
	
	public static boolean paused = false;
	

    /**
     * Highest number of clip regions ever queued in one frame.
     */
    public static int maxClipCount = 0;
    public static boolean inputLocked = false;
    public static byte lastLeftCommand = -1;
    public static int lastRightText = -1;
    public static byte lastRightCommand = -1;
    public static boolean unusedFlag = false;
    public static boolean skipPaint = false;
   
    /**
     * Cleared before a repaint and set again when paint finishes a full pass; the run loop yields
     * while it is false.
     */
    public boolean frameReady = true;
    public static boolean firstPaint = true;
    /**
     * Makes paint mark every sprite dirty for the next pass; paint clears it at the end of the
     * pass.
     */
    public static boolean fullRepaint = false;
    public static boolean needsRepaint = false;
    /**
     * Lets keyPressed drop presses that come within 200 ms of the last accepted one.
     */
    public static long lastKeyTime;
    /**
     * Turns on the extra digit-key mappings in the default branch of mapKeyCode.
     */
    public static boolean useAltKeyMap = true;

	
	private static final int MAX_FLOATING = 40; //Max floating sprites
	private static final int MAX_LAYERS = 10; //Max layer count
	private static final int MAX_SPRITES_PER_LAYER = 70;
	
	private static final int MAX_CLIP_REGIONS = 100;
	private static final int CLIP_DATA_SIZE = 6; // left, top, right, bottom, layer limit, depth limit
	
    static
	{
		clipRegions = new short[MAX_CLIP_REGIONS * CLIP_DATA_SIZE + 1];
	}

    /**
     * Acts only while paused: makes this canvas the current display again and asks for a repaint.
     * A canvas that is still shown (paused with no hideNotify) is resumed through showNotify.
     */
    public final void refreshDisplay() {
        if (paused) {
            if (isShown()) showNotify();
            else Display.getDisplay(CMIDlet.instance).setCurrent(this);
            repaint();
        }
    }
    
    /**
     * Only sets paused; the loop keeps running but no longer calls update or asks for repaints.
     */
    public static final void pauseLoop() {
        paused = true;
    }
	
    /**
     * Drops the static GameData reference and asks for a collection; run, paint and keyPressed
     * dereference engine, so they would throw until it is set again.
     */
    public static final void releaseEngine() {
        engine = null;
        System.gc();
    }
    
    /**
     * Yields until timeMs have passed since frameStartTime. The loop also ends when the elapsed
     * time is negative, as after the clock is set back.
     */
    public static final void waitFrame(long timeMs) {
        while ((System.currentTimeMillis() - frameStartTime) >= 0 && (System.currentTimeMillis() - frameStartTime) < timeMs) 
            Thread.yield();
    }

    /**
     * Queues a rectangle for partial redraw. If a queued entry has exactly the same edges, only
     * its layer and depth limits are raised to the larger values, and needsRepaint is not set. For
     * example, adding (0,0,10,10) with layerLimit 3 after an identical entry with layerLimit 1 leaves one
     * entry whose limit is 3. New rectangles are ignored when 100 are already queued or when
     * locked is set.
     */
    public static final void addClipRegion(Bounds bounds, short layerLimit, short depthLimit) {
        if (clipRegions[0] >= MAX_CLIP_REGIONS || locked) 
            return;
        
        for (int i = 0; i < clipRegions[0]; i++) {
            int index = 1 + (i * CLIP_DATA_SIZE);
            
            if (clipRegions[index] == bounds.left &&
                clipRegions[index+1] == bounds.top &&
                clipRegions[index+2] == bounds.right &&
                clipRegions[index+3] == bounds.bottom) {
                
                if (clipRegions[index+4] < layerLimit) 
                    clipRegions[index+4] = layerLimit;
                if (clipRegions[index+5] < depthLimit) 
                    clipRegions[index+5] = depthLimit;
                return;
            }
        }
        
        // The new region goes into the slot right after the current count.
        int offset = 1 + (clipRegions[0] * CLIP_DATA_SIZE);
        clipRegions[offset] = (short)bounds.left;
        clipRegions[offset+1] = (short)bounds.top;
        clipRegions[offset+2] = (short)bounds.right;
        clipRegions[offset+3] = (short)bounds.bottom;
        clipRegions[offset+4] = layerLimit;
        clipRegions[offset+5] = depthLimit;
        
        // Only a new rectangle flags a repaint; the count is raised after all six values are
        // written.
        needsRepaint = true;
        clipRegions[0]++;
        if (clipRegions[0] > maxClipCount) 
            maxClipCount = clipRegions[0];
    }
	
	/**
	 * paint calls this at the end of every completed pass, so regions last for one frame.
	 */
	public static final void clearClipRegions() {
        clipRegions[0] = 0;
    }
	
	/**
	 * A sprite qualifies only if its layer is below the region's layer limit or its depth is below
	 * the depth limit, and its bounds also overlap the rectangle. For example, with a layer limit
	 * of 3, an overlapping sprite with layer 2 counts. A sprite with layer 3 whose depth is not
	 * below the depth limit never counts, however it overlaps.
	 */
	public static final boolean isSpriteVisibleIn(RandomSource sprite, int regionIndex) {
	    int offset = 1 + (regionIndex * CLIP_DATA_SIZE);
	    if (clipRegions[offset+4] > sprite.layer || 
	        clipRegions[offset+5] > sprite.depth) {
	        return sprite.bounds.intersects(
	            clipRegions[offset], 
	            clipRegions[offset+1], 
	            clipRegions[offset+2], 
	            clipRegions[offset+3]);
	    }
	    return false;
	}
	
	/**
	 * Builds a new Bounds on each call, so the rectangle handed to a sprite's paint is not tied to
	 * the shared table.
	 */
	public static final Bounds getClipRegion(int regionIndex) {
	    int offset = 1 + (regionIndex * CLIP_DATA_SIZE);
	    return new Bounds(
	        clipRegions[offset],
	        clipRegions[offset+1],
	        clipRegions[offset+2],
	        clipRegions[offset+3]);
	}
	
	/**
	 * Does not check against MAX_FLOATING, so callers must keep floatingCount below 40.
	 */
	public static final void addFloatingSprite(RandomSource sprite) {
        floatingSprites[floatingCount] = sprite;
        sprite.placeInLayer(floatingCount, -1);
        floatingCount++;
    }
    
    /**
     * Walks from the last sprite to the first, sending each notifyChanged(40) before dropping the
     * reference.
     */
    public static final void clearFloatingSprites() {
        if (floatingCount == 0) 
            return;
        
        for (int i = floatingCount - 1; i >= 0; i--) {
            floatingSprites[i].notifyChanged((byte) 40);
            floatingSprites[i] = null;
        }
        floatingCount = 0;
    }
    
    /**
     * Notifies and removes the non-null sprites at startIndex and above, then sets the layer's
     * count to startIndex; entries below startIndex are kept.
     */
    public static final void clearLayer(int startIndex, int layer) {
        for (int i = startIndex; i < layerSpriteCounts[layer]; i++) {
            if (layerSprites[layer][i] != null) {
                layerSprites[layer][i].notifyChanged((byte) 40);
                layerSprites[layer][i] = null;
            }
        }
        layerSpriteCounts[layer] = startIndex;
    }
    
    /**
     * Layer -1 selects the floating pool, where a negative index gives null; any other layer is
     * indexed directly.
     */
    public static final RandomSource getSprite(int layer, int index) {
        if (layer == -1) {
            return (index >= 0) ? floatingSprites[index] : null;
        }
        return layerSprites[layer][index];
    }
    
    /**
     * Returns the instance-th match, counting from zero, among the layer's sprites whose kind
     * is the one given. For example, kinds [5,2,5] with kind 5 and instance 1 give the third
     * sprite. Returns null if there are fewer matches.
     */
    public static final RandomSource findSpriteByType(int layer, byte kind, int instance) {
        int count = layerSpriteCounts[layer];
        RandomSource[] sprites = layerSprites[layer];
        int matchCount = 0;
        
        for (int i = 0; i < count; i++) {
            if (sprites[i].kind == kind) {
                if (instance == matchCount) 
                    return sprites[i];
                matchCount++;
            }
        }
        return null;
    }
    
    /**
     * Appends the sprite's layerIndex to the order list of its layer.
     */
    public static final void registerSpriteIndex(RandomSource sprite) {
        layerOrder[sprite.layer][layerOrderCounts[sprite.layer]] = sprite.layerIndex;
        layerOrderCounts[sprite.layer]++;
    }
    
    /**
     * The count is lowered first, so the shift covers only the entries that remain and j+1 can
     * still read the old last entry, which the search also covers. If the index is not found, the
     * count is put back. For example, order [4,7,9] with 7 removed becomes count 2 and [4,9].
     */
    public static final void unregisterSpriteIndex(RandomSource sprite) {
        boolean removed = false;
        byte layer = sprite.layer;
        byte targetIndex = sprite.layerIndex;
        
        layerOrderCounts[layer]--;
        for (int i = 0; i <= layerOrderCounts[layer]; i++) {
            if (layerOrder[layer][i] == targetIndex) {
                for (int j = i; j < layerOrderCounts[layer]; j++) {
                    layerOrder[layer][j] = layerOrder[layer][j+1];
                }
                removed = true;
                break;
            }
        }
        if (!removed) 
            layerOrderCounts[layer]++;
    }
    
    /**
     * Negative amounts are ignored.
     */
    public static final void reduceLayerCount(int layer, int amount) {
        if (amount < 0) 
            return;
        layerOrderCounts[layer] -= amount;
    }
    
    /**
     * GameData.findSlot maps the layer to a slot, and a negative slot gives null; index is a
     * position in that slot's order list, not a sprite index.
     */
    public static final RandomSource getSpriteFromLayer(int layer, int index) {
        int slot = GameData.findSlot(layer);
        if (slot < 0) 
            return null;
        return layerSprites[slot][layerOrder[slot][index]];
    }
    
    /**
     * Deep-copies only the valid part of each order list; restoreLayers later uses each array's
     * length as the restored count.
     */
    public static final void backupLayers() {
        layerOrderBackup = new byte[MAX_LAYERS][];
        
        for (int i = 0; i < MAX_LAYERS; i++) {
            if (layerOrderCounts[i] == 0) {
                layerOrderBackup[i] = null;
            } else {
                layerOrderBackup[i] = new byte[layerOrderCounts[i]];
                System.arraycopy(layerOrder[i], 0, layerOrderBackup[i], 0, layerOrderCounts[i]);
            }
        }
    }
    
    /**
     * Needs a prior backupLayers call; null rows restore as empty layers. The backup is dropped at
     * the end, so each backup can be restored only once.
     */
    public static final void restoreLayers() {
        for (int i = 0; i < MAX_LAYERS; i++) {
            if (layerOrderBackup[i] == null) {
                layerOrderCounts[i] = 0;
            } else {
                layerOrderCounts[i] = layerOrderBackup[i].length;
                System.arraycopy(layerOrderBackup[i], 0, layerOrder[i], 0, layerOrderCounts[i]);
            }
        }
        layerOrderBackup = null;
    }
    
    /**
     * Deep-copies each saved pair; when there are none, the backup is set to null, which
     * restoreRefs reads as zero refs.
     */
    public static final void saveRefs() {
        if (savedRefCount == 0) {
            savedRefsBackup = null;
            return;
        }
        
        savedRefsBackup = new byte[savedRefCount][];
        
        for (int i = 0; i < savedRefCount; i++) {
            savedRefsBackup[i] = new byte[savedRefs[i].length];
            System.arraycopy(savedRefs[i], 0, savedRefsBackup[i], 0, savedRefs[i].length);
        }
    }
    
    /**
     * Copies the pairs back into the existing savedRefs rows, then drops the backup so it is used
     * only once.
     */
    public static final void restoreRefs() {
        if (savedRefsBackup == null) {
            savedRefCount = 0;
            return;
        }
        
        savedRefCount = savedRefsBackup.length;
        for (int i = 0; i < savedRefCount; i++) {
            System.arraycopy(savedRefsBackup[i], 0, savedRefs[i], 0, savedRefs[i].length);
        }
        savedRefsBackup = null;
    }

    /**
     * Clears the floating pool, GameData, the layer slots and saved refs, and the timers, then
     * forces a repaint and unlocks input.
     */
    public static final void resetGameState() {
        clearFloatingSprites();
        GameData.clearAll();
        resetLayers();
        GameData.clearAllTimers();
        needsRepaint = true;
        inputLocked = false;
    }
    
    /**
     * floatingAfterLayer -1 makes paint draw floating sprites after all layers.
     */
    public static final void resetLayers() {
        GameData.clearSlots();
        savedRefCount = 0;
        floatingAfterLayer = -1;
    }
    
    /**
     * Stores where the sprite sits (layer, index), not the object, so later lookups go through
     * getSprite.
     */
    public static final void pushSavedRef(RandomSource sprite, Bounds bounds) {
        savedRefs[savedRefCount][0] = sprite.layer;
        savedRefs[savedRefCount++][1] = sprite.layerIndex;
        lastClip = bounds;
    }
    
    public static final void saveSpriteRef(RandomSource sprite) {
        savedRefs[savedRefCount][0] = sprite.layer;
        savedRefs[savedRefCount++][1] = sprite.layerIndex;
    }
    
    /**
     * An index outside the saved range gives null.
     */
    public static final RandomSource getSavedSprite(int index) {
        return (index >= 0 && index < savedRefCount) ? 
            getSprite(savedRefs[index][0], savedRefs[index][1]) : null;
    }
    
    /**
     * Each result of getSavedSprite is used directly, so every saved pair must still point at a
     * sprite.
     */
    public static final void moveSavedSprites(int x, int y) {
        for (int i = 0; i < savedRefCount; i++) {
            getSavedSprite(i).moveBy(x, y);
        }
    }
    
    public static final void resetHudSprite() {
        hudSprite.setBarState(-1, (byte)-1, -1, (byte)-1, -1, (byte)-1);
    }
    
    /**
     * Binds the soft keys first, then reads GameData's queue until it returns -1. For each code
     * it collects subscriberCounts[code] sprites into a local array before calling handleAction. The
     * set of sprites called is therefore fixed before any handler runs.
     */
    public static final void dispatchCommands() {
        bindSoftKeys();
        byte code;
        
        while ((code = (byte)GameData.dequeue()) != -1) {
            RandomSource[] sprites = new RandomSource[GameData.subscriberCounts[code]];
            for (int i = 0; i < GameData.subscriberCounts[code]; i++) {
                sprites[i] = GameData.getSubscriber(code, i);
            }
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null)
                    sprites[i].handleAction(code);
            }
        }
    }
    
    /**
     * Copies the HUD sprite's rightCommand, leftCommand and middleCommand into GameData flags 17,
     * 16 and 18.
     */
    public static final void bindSoftKeys() {
        GameData.bindSoftCommand(17, hudSprite.rightCommand);
        GameData.bindSoftCommand(16, hudSprite.leftCommand);
        GameData.bindSoftCommand(18, hudSprite.middleCommand);
    }
    
	/**
	 * Cancels timers, allocates every array, builds the HUD sprite, creates GameData with this
	 * canvas, and makes the canvas current. The loop thread starts last, so run sees fully set-up
	 * state.
	 */
	public GameEngine() {
        GameData.cancelAllTimers();
        
        layerSprites = new RandomSource[MAX_LAYERS][];
        layerSpriteCounts = new int[MAX_LAYERS];
        layerOrder = new byte[MAX_LAYERS][];
        layerOrderCounts = new int[MAX_LAYERS];
        
        for (int i = 0; i < MAX_LAYERS; i++) {
            layerSprites[i] = new RandomSource[MAX_SPRITES_PER_LAYER];
            layerOrder[i] = new byte[MAX_SPRITES_PER_LAYER];
            layerOrderCounts[i] = 0;
        }
        
        for (int i = 0; i < MAX_LAYERS; i++) {
            layerSpriteCounts[i] = 0;
        }
        
        floatingSprites = new RandomSource[MAX_FLOATING];
        floatingCount = 0;
        
        floatingAfterLayer = -1;
        savedRefCount = 0;
        savedRefs = new byte[MAX_FLOATING][2];
        hudSprite = new RandomSource((short)0, (short)147, (short)128, (short)13, (byte)0);
        hudSprite.setBarState(-1, (byte)-1, -1, (byte)-1, -1, (byte)-1);
        
        engine = new GameData(this);
        
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * leftCommand is passed as both the second and fourth argument and -1 as the third; the values are
     * also kept in lastLeftCommand, lastRightText and lastRightCommand.
     */
    public final void setHudState(int leftText, byte leftCommand, int rightText, byte rightCommand) {
        hudSprite.setBarState(leftText, leftCommand, -1, leftCommand, rightText, rightCommand);
        lastLeftCommand = leftCommand;
        lastRightText = rightText;
        lastRightCommand = rightCommand;
    }
    
    /**
     * The HUD sprite is made active exactly when input is not locked.
     */
    public static final void setInputLocked(boolean locked) {
        inputLocked = locked;
        hudSprite.setActive(!locked);
    }
    
    /**
     * Only covers the first GameData.usedSlots layers, and expects no null entries below each
     * layer's count.
     */
    public final void markAllDirty() {
        for (int i = 0; i < GameData.usedSlots; i++) {
            for (int j = 0; j < layerSpriteCounts[i]; j++) {
                layerSprites[i][j].dirty = true;
            }
        }
        for (int i = 0; i < floatingCount; i++) {
            floatingSprites[i].dirty = true;
        }
        needsRepaint = true;
    }
    
    /**
     * Each pass checks stopped, stamps the frame start, updates and repaints unless paused, and
     * waits out the 20 ms frame. It then collects garbage when free memory is under 10000 bytes.
     * Any exception ends the loop.
     */
    public final void run() {
        try {
            stopped = false;
            while (true) {
                if (stopped) {
                    CMIDlet.instance.destroyApp(true);
                    break;
                }
                
                Thread.yield();
                frameStartTime = System.currentTimeMillis();
                
                if (!paused) {
                    engine.update();
                    if (needsRepaint) {
                        frameReady = false;
                        repaint();
                        // serviceRepaints blocks until paint returns; the yield loop below then
                        // waits for frameReady.
                        serviceRepaints();
                    }
                    while (!frameReady) 
                        Thread.yield();
                }
                waitFrame(20);
                // Reclaim memory when running low
                if (Runtime.getRuntime().freeMemory() < 10000) {
                    Thread.yield();
                    System.gc();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        e.toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.toString();
        }
    }
	
	
	/**
	 * Draws in order: floating sprites first when floatingAfterLayer is 9999, then each active layer
	 * with the floating sprites right after the matching layer, or after all layers when it is -1.
	 * The HUD comes last unless the page is 2. Dirty sprites are painted in their own bounds;
	 * others are painted once for each queued clip region they overlap.
	 */
	public final void paint(Graphics g) {
        
        try {
            if (!needsRepaint) return;
            if (skipPaint) {
                frameReady = true;
                return;
            }
            
            // The very first pass only clears the full 128x160 screen and returns; needsRepaint
            // stays set, so sprites are drawn on a later pass, and frameReady lets the loop ask
            // for it.
            if (firstPaint) {
                g.setColor(16777215);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);
                firstPaint = false;
                frameReady = true;
                return;
            }
            
            frameReady = false;
            
            if (floatingAfterLayer == 9999 && floatingCount > 0) {
                for (int i = 0; i < floatingCount; i++) {
                    if (floatingSprites[i] != null) {
                        if (fullRepaint) floatingSprites[i].dirty = true;
                        if (floatingSprites[i].dirty) {
                            floatingSprites[i].paint(g, floatingSprites[i].bounds);
                            floatingSprites[i].dirty = false;
                        } else {
                            for (int j = 0; j < clipRegions[0]; j++) {
                                if (isSpriteVisibleIn(floatingSprites[i], j)) {
                                    floatingSprites[i].paint(g, getClipRegion(j));
                                }
                            }
                        }
                    }
                }
            }
            
            for (int layer = 0; layer < GameData.usedSlots; layer++) {
                // A layer for which GameData.isFrozen is true is skipped unless this is a full
                // repaint.
                if (fullRepaint || !GameData.isFrozen(layer)) {
                    // z runs from count-1 down to 0, and the inner loop paints sprites whose depth
                    // equals z, so higher depths go down first and lower depths are drawn over them.
                    // A sprite whose depth is negative or not below the count is never drawn. For
                    // example, with a count of 3, depths 2, 1 and 0 are drawn in that order.
                    for (int z = layerSpriteCounts[layer] - 1; z >= 0; z--) {
                        for (int i = 0; i< layerSpriteCounts[layer]; i++) {
                            if ((layerSprites[layer][i] != null) && (layerSprites[layer][i].depth == z)) {
                                if (fullRepaint) layerSprites[layer][i].dirty = true;
                                if (layerSprites[layer][i].dirty) {
                                    layerSprites[layer][i].paint(g, layerSprites[layer][i].bounds);
                                    layerSprites[layer][i].dirty = false;
                                } else {
                                    for (int k = 0; k < clipRegions[0]; k++) {
                                        if (isSpriteVisibleIn(layerSprites[layer][i], k)) {
                                            layerSprites[layer][i].paint(g, getClipRegion(k));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (floatingAfterLayer == layer) {
                    for (int i = 0; i < floatingCount; i++) {
                        if (floatingSprites[i] != null) {
                            if (fullRepaint) floatingSprites[i].dirty = true;
                            if (floatingSprites[i].dirty) {
                                floatingSprites[i].paint(g, floatingSprites[i].bounds);
                                floatingSprites[i].dirty = false;
                            } else {
                                for (int k = 0; k < clipRegions[0]; k++) {
                                    if (isSpriteVisibleIn(floatingSprites[i], k)) {
                                        floatingSprites[i].paint(g, getClipRegion(k));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            if (floatingAfterLayer == -1 && floatingCount > 0) {
                for (int i = 0; i < floatingCount; i++) {
                    if (floatingSprites[i] != null) {
                        if (fullRepaint) floatingSprites[i].dirty = true;
                        if (floatingSprites[i].dirty) {
                            floatingSprites[i].paint(g, floatingSprites[i].bounds);
                            floatingSprites[i].dirty = false;
                        } else {
                            for (int j = 0; j < clipRegions[0]; j++) {
                                if (isSpriteVisibleIn(floatingSprites[i], j)) {
                                    floatingSprites[i].paint(g, getClipRegion(j));
                                }
                            }
                        }
                    }
                }
            }
            
            if (engine.currentPage != GameData.PAGE_TITLE) {
                hudSprite.paint(g, hudSprite.bounds);
            }
            
            // These resets run only after a full pass; if an exception is thrown, the flags and
            // regions remain for the next paint, and only frameReady is set so the loop goes on.
            clearClipRegions();
            needsRepaint = false;
            fullRepaint = false;
            frameReady = true;
            
        } catch (Exception ex) {
            frameReady = true;
            ex.printStackTrace();
            ex.toString();
        }
    }
	

	
	
	/**
	 * Ignored once stopped; otherwise pauses the loop's updates and records when the canvas was
	 * hidden.
	 */
	public final void hideNotify() {
	// App minimized or hidden
        if (stopped) return;

        paused = true;
        hiddenSince = System.currentTimeMillis();

        if (engine == null) return;

	}
	
	
	
	
	/**
	 * If the hidden time is known and positive, the elapsed milliseconds go to
	 * GameData.hiddenMillis. A full synchronous repaint happens before resuming. On pages 52 or
	 * 53, or during a transition, refreshState is not called: page 53 or a transition instead
	 * marks the resume as handled and sets GameData.refreshPending, while page 52 alone does neither. Other
	 * pages mark it handled and call refreshState.
	 */
	public final void showNotify() {
	// Save time elapsed
        if (hiddenSince != 0) {
            hiddenSince = System.currentTimeMillis() - hiddenSince;
            if (hiddenSince > 0) 
                GameData.hiddenMillis = hiddenSince;
        }
        hiddenSince = 0;
        
        needsRepaint = true;
        fullRepaint = true;
        repaint();
        // showNotify may come before the canvas is current; the repaint then waits for it.
        if (isShown())
            serviceRepaints();

        if (paused && !GameData.resumeHandled) {
            if (engine.currentPage == 52 || engine.currentPage == GameData.PAGE_WAIT || GameData.inTransition) {
                if (engine.currentPage == GameData.PAGE_WAIT || GameData.inTransition) {
                    GameData.resumeHandled = true;
                    GameData.refreshPending = true;
                }
            } else {
                GameData.resumeHandled = true;
                engine.refreshState();
            }
        }
        paused = false;
	}
	
	
    /**
     * The repaint flags are set even when the press is then dropped. Presses within 200 ms of the
     * last accepted one are ignored, as are presses while input is locked, on page 53, or during a
     * transition. The mapped command is always queued, and any non-zero result, including -1, is
     * followed by 44, plus 68 when the key code is 42.
     */
    public final void keyPressed(int keyCode) {
        // Handle key input
        needsRepaint = true;
        fullRepaint = true;

        if (System.currentTimeMillis() - lastKeyTime < 200) return;
        lastKeyTime = System.currentTimeMillis();

        if (inputLocked || engine.currentPage == GameData.PAGE_WAIT || GameData.inTransition) return;

        int cmd = mapKeyCode(keyCode); // Translate key
        GameData.enqueue(cmd);
        if (cmd != 0) {
            GameData.enqueue(44);
            if (keyCode == 42) 
                GameData.enqueue(68); // Special handling for '*'
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Fixed codes are matched first, then the optional digit-key mapping, then digits map to 0 to
     * 9. Letters store their alphabet index in RandomSource.specialKey and return 85; anything
     * else gives -1. For example, 53 gives 16 with useAltKeyMap set and 5 without it, and 99
     * stores 2 and returns 85.
     */
    private static final int mapKeyCode(int keyCode) {
        // Map physical key to game action
        switch (keyCode) {
            case -1:  return 12;
            case -4:  return 15;
            case -2:  return 13;
            case -5:
            case 10:  return 18;
            case 35:  return 11;
            case 42:  return 10;
            case -7:  return 17;
            case -6:  return 16;
            case -9:  return 20;
            case -8:  return 19;
            case -3:
            case 8:   return 14;
            default:
                if (useAltKeyMap) {
                    switch (keyCode) {
                        case 50: return 12;
                        case 52: return 14;
                        case 53: return 16;
                        case 54: return 15;
                        case 56: return 13;
                        default: break;
                    }
                }
                
                if (keyCode >= 48 && keyCode <= 57) {
                    return keyCode - 48; // Digits 0-9
                }
                
                if ((keyCode >= 65 && keyCode <= 90) || 
                    (keyCode >= 97 && keyCode <= 122)) {
                    // Letter index within the alphabet
                    int letter = keyCode - ((keyCode - 97 < 0) ? 65 : 97);
                    RandomSource.specialKey = letter;
                    return 85;
                }
                
                return -1; // Unmapped
        }
    }

	
	
}
