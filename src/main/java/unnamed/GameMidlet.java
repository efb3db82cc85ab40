/*
 * Runs the game's main loop. Each pass takes at most one typed block from a single event queue and
 * routes it to the script engine, to repainting, to resource release or to a stage reset. The same
 * loop also watches screen orientation, turns pause, resume, exit and orientation requests into
 * system events, fires due timers and hands buffered keys to layers. Queues, layers, timers and
 * dirty regions live in static ring buffers, which pushState and popState swap out for nested
 * states. Painting merges the queued dirty regions and redraws each visible layer that meets them.
 * initialize must run before any other call, and once the statics are cleared post drops its
 * blocks.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All loop state is static. The single instance made by initialize marks the loop as live, and
 * post checks it before queuing.
 */
public final class GameMidlet extends PoolEntry {

    /**
     * Null before initialize and after clearStatics, and post uses it as the liveness test.
     */
    public static GameMidlet instance = null;
    private static GameScreen canvas;
    /**
     * Blocks waiting to be handled in FIFO order. A block can also sit in its owner's queue, so
     * handlers and drainQueue remove it from both.
     */
    private static RingBuffer eventQueue;
    /**
     * Script timers: active ones by ascending due time, inactive ones after them. insertTimer,
     * removeTimer and resortTimer keep this order, and the two built-in timers are not in it.
     */
    public static RingBuffer timers;
    /**
     * Layers sorted by ascending mode. Index 0 is painted first, so higher indexes lie on top and
     * get keys first.
     */
    private static RingBuffer layers;
    /**
     * Type 1 repaint blocks gathered by the loop and emptied by paint.
     */
    private static RingBuffer dirtyRegions;
    private static Container tickTimer;
    private static Container repeatTimer;
    /**
     * Scratch rectangle: it is the bounding box of the regions, then the layer-region intersection
     * while drawing.
     */
    private static Rect clipRect;
    private static Rect tempRect;
    private static Rect screenRect;
    public static boolean paused;
    private static boolean stopRequested;
    public static Registry overlay;
    public static TextInput focusLayer;
    private static boolean needsRedraw;
    public static SimpleCommand systemEvent;
    public static long startTime;
    public static boolean exited;
    /**
     * Stack of saved loop states, five deep. A sixth pushState without a popState overflows the
     * array.
     */
    private static Object[] savedStates;
    private static int stateDepth;
    /**
     * Lifecycle request bits. While any bit is set, no queued block is handled and no timer fires.
     */
    private static byte pendingFlags;
    private static boolean landscape;
    private static int pausedElapsed = 0;
    /**
     * Three ints per buffered key: code, repeat flag and repeat count. The array holds one entry.
     */
    private static int[] keyHistory = new int[3];
    private static int keyHistoryCount = 0;
    /**
     * Elapsed time of the last accepted key, used for the 50 ms debounce and the 1000 ms repeat
     * window.
     */
    private static int lastTick;
    private static int lastKey;
    public static int repeatCount;

    /**
     * Only sets the flag. A running loop sees it at its next iteration check and returns.
     */
    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * Both built-in timers stay outside the timers buffer and fireIfDue checks them each pass.
     * tickTimer posts type 4 blocks every 2000 ms, which run releaseResources, and repeatTimer
     * posts type 5 blocks every 200 ms. The screen starts in portrait at 240x320.
     */
    private GameMidlet() {
        super((byte) 10);
        eventQueue = new RingBuffer(16);
        layers = new RingBuffer(16);
        timers = new RingBuffer(8);
        dirtyRegions = new RingBuffer(4);
        tickTimer = new Container();
        tickTimer.block.type = 4;
        tickTimer.interval = tickTimer.period = 2000;
        tickTimer.active = tickTimer.repeating = true;
        tickTimer.lastFired = 0;
        repeatTimer = new Container();
        repeatTimer.block.type = 5;
        repeatTimer.interval = repeatTimer.period = 200;
        repeatTimer.active = repeatTimer.repeating = true;
        repeatTimer.lastFired = 0;
        stopRequested = false;
        paused = false;
        focusLayer = null;
        clipRect = new Rect(0, 0, 0, 0);
        tempRect = new Rect(0, 0, 0, 0);
        screenRect = new Rect(0, 0, 240, 320);
        needsRedraw = false;
        systemEvent = new SimpleCommand();
        startTime = System.currentTimeMillis();
        repeatCount = 0;
        lastKey = 0;
        lastTick = 0;
        exited = false;
        savedStates = new Object[5];
        stateDepth = 0;
        pendingFlags = 0;
        landscape = false;
    }

    /**
     * GameScreen.instance must exist first, because canvas is taken from it here and used for
     * dispatching and painting.
     */
    public static void initialize() {
        canvas = GameScreen.instance;
        instance = new GameMidlet();
    }

    /**
     * Moves each type 4 tick block from one buffer to the other in their order, so pending release
     * ticks survive a state swap. i advances only past blocks that stay.
     */
    private static void transferCompleted(RingBuffer from,
            RingBuffer to) {
        int i = 0;
        while (i < from.size) {
            Block block;
            if ((block = (Block) from.peek(i)).type == 4) {
                from.remove(block);
                to.enqueue(block);
            } else {
                i++;
            }
        }
    }

    /**
     * Saves the elapsed time and the four buffers as a five-slot record and gives the loop fresh
     * empty buffers. Tick blocks are carried over from the saved queue, so releaseResources keeps
     * running in the nested state. popState undoes this, so calls must nest.
     */
    public static void pushState() {
        Object[] state;
        (state = new Object[5])[0] = new Integer((int)
                (System.currentTimeMillis() - startTime));
        state[1] = eventQueue;
        state[2] = layers;
        state[3] = timers;
        state[4] = dirtyRegions;
        savedStates[stateDepth++] = state;
        eventQueue  = new RingBuffer(16);
        layers      = new RingBuffer(16);
        timers      = new RingBuffer(8);
        dirtyRegions = new RingBuffer(4);
        transferCompleted((RingBuffer) state[1], eventQueue);
    }

    /**
     * Restores the latest record and takes the time spent in the nested state off the clock.
     * Example: pushed at 5000 ms elapsed and popped 3000 ms later, skipped is 3000. startTime
     * moves ahead 3000 so elapsed reads 5000 again, and a tickTimer.lastFired of 7000 recorded
     * meanwhile becomes 4000, keeping its 1000 ms distance to now.
     */
    public static void popState() {
        Object[] state = (Object[]) savedStates[--stateDepth];
        // The slot is cleared so the stack does not keep the record.
        savedStates[stateDepth] = null;
        int skipped = (int) (System.currentTimeMillis() - startTime
                - ((Integer) state[0]).intValue());
        startTime += skipped;
        lastTick -= skipped;
        tickTimer.lastFired -= skipped;
        repeatTimer.lastFired -= skipped;
        RingBuffer previous = eventQueue;
        eventQueue = (RingBuffer) state[1];
        layers = (RingBuffer) state[2];
        timers = (RingBuffer) state[3];
        dirtyRegions = (RingBuffer) state[4];
        // Tick blocks queued during the nested state move back into the restored queue.
        transferCompleted(previous, eventQueue);
    }

    /**
     * Blocks posted before initialize or after clearStatics are dropped.
     */
    public static void post(Block block) {
        if (instance != null) {
            eventQueue.enqueue(block);
        }
    }

    /**
     * Runs until requestStop, shutdown or the exit flag sets stopRequested. Interpreter.pc is
     * saved on entry and restored on exit, so a change handlers make to it during the loop is
     * undone for the caller.
     */
    public static void runLoop() {
        if (overlay == null) {
            overlay = new Registry();
        }
        int spin = 0;
        int savedPc = Interpreter.pc;
        // Clears a stop left over from an earlier loop, so a requestStop made before this call has
        // no effect.
        stopRequested = false;

        while (!stopRequested) {
            // Blocks wait while paused or while a flag is pending, so lifecycle events reach the
            // engine first.
            if (!paused && pendingFlags == 0 && eventQueue.size > 0) {
                Block block;
                if ((block = (Block) eventQueue.dequeue()) == null) {
                    continue;
                } else {
                    switch (block.type) {
                        // Type 0 blocks are dispatched to the engine right away.
                        case 0: {
                            canvas.engine.dispatch(block);
                            break;
                        }

                        // Repaint request. It and every type 1 block directly behind it leave
                        // their owners' queues and go to dirtyRegions, so one paint covers a
                        // burst; any other type ends the merge.
                        case 1: {
                            InputCommand cmd;
                            InputCommand cmd2;
                            (cmd = (InputCommand) block).owner.queue.remove(cmd);
                            dirtyRegions.enqueue(block);

                            Block next;
                            while (eventQueue.size > 0) {
                                if ((next = (Block) eventQueue.peek(0)).type == 1) {
                                    (cmd2 = (InputCommand) next).owner.queue
                                            .remove(cmd2);
                                    dirtyRegions.enqueue(eventQueue.dequeue());
                                } else {
                                    break;
                                }
                            }

                            // Consuming isNokia makes the next paint also redraw
                            // IoUtil.statusBounds.
                            if (GameScreen.isNokia) {
                                GameScreen.isNokia = false;
                                needsRedraw = true;
                            }

                            // drawReady is cleared before painting, and the loop yields until
                            // other code sets it, so no further block is handled while the frame
                            // is pending.
                            GameScreen.drawReady = false;
                            canvas.paint(null);
                            ((GameCanvas) canvas).flushGraphics();
                            while (!GameScreen.drawReady) {
                                Thread.yield();
                            }
                            break;
                        }

                        // Dispatched only while input is enabled, but taken off its owner's queue
                        // in both cases.
                        case 2: {
                            BoxedCopy copy = (BoxedCopy) block;
                            if (IoUtil.inputEnabled) {
                                canvas.engine.dispatch(copy);
                            }
                            copy.owner.queue.remove(copy);
                            break;
                        }

                        case 3: {
                            BlockCopy blockCopy = (BlockCopy) block;
                            canvas.engine.dispatch(blockCopy);
                            blockCopy.owner.pending.remove(blockCopy);
                            break;
                        }

                        // Tick from tickTimer: runs the collector, then drops the block from the
                        // timer's pending list.
                        case 4: {
                            releaseResources();
                            tickTimer.pending.remove(block);
                            break;
                        }

                        // Stage reset happens only at the outermost level, when no state is saved.
                        case 5: {
                            if (stateDepth == 0) {
                                MidiPlayer.resetStage();
                            }
                            repeatTimer.pending.remove(block);
                            break;
                        }

                        default:
                            System.out.println("something is dubious");
                            break;
                    }
                }
            }

            // Switches to landscape when the canvas gets wider than tall, and back to portrait
            // only once height exceeds width. A square canvas keeps the current mode, and each
            // switch replaces screenRect and sets flag 8 or 16.
            if (landscape || ((Displayable) canvas).getHeight()
                                 >= ((Displayable) canvas).getWidth()) {
                if (landscape && ((Displayable) canvas).getHeight()
                                     > ((Displayable) canvas).getWidth()) {
                    screenRect = new Rect(0, 0, 240, 320);
                    pendingFlags |= 16;
                    landscape = false;
                }
            } else {
                screenRect = new Rect(0, 0, 320, 240);
                pendingFlags |= 8;
                landscape = true;
            }

            // Every fourth pass yields the processor, first sleeping 20 ms when
            // MidiPlayer.useExpCurve is set.
            if (++spin > 3) {
                spin = 0;

                if (MidiPlayer.useExpCurve) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ex) {
                    }
                }

                Thread.yield();
            }

            // 1: paused, 2: resumed, 4: exit, 8: landscape, 16: portrait
            if (pendingFlags != 0) {
                // Each flag is cleared before its event is dispatched. Event codes: 1 pause, 2
                // resume, 3 exit, 4 landscape, 5 portrait.
                if ((pendingFlags & 1) != 0) {
                    pendingFlags = (byte) (pendingFlags & -2);
                    postIntEvent(1);
                }

                if ((pendingFlags & 2) != 0) {
                    pendingFlags = (byte) (pendingFlags & -3);
                    postIntEvent(2);
                }

                // The exit flag is not cleared. Statics are nulled here, so the check below breaks
                // out before the loop touches the buffers.
                if ((pendingFlags & 4) != 0) {
                    postIntEvent(3);
                    clearStatics();
                    exited = true;
                    stopRequested = true;
                }

                if ((pendingFlags & 8) != 0) {
                    pendingFlags = (byte) (pendingFlags & -9);
                    postIntEvent(4);
                }

                if ((pendingFlags & 16) != 0) {
                    pendingFlags = (byte) (pendingFlags & -17);
                    postIntEvent(5);
                }

                if (stopRequested) {
                    break;
                }
            }

            // now is milliseconds since startTime, which pause, resume and popState shift.
            if (!paused && pendingFlags == 0) {
                int now = (int) (System.currentTimeMillis() - startTime);

                fireIfDue(tickTimer, now);
                fireIfDue(repeatTimer, now);

                // timers are kept sorted by due time, inactive ones at the end
                while (timers.size > 0) {
                    Container timer = (Container) timers.peek(0);
                    // The head is the earliest active timer, so once it is inactive or not yet
                    // due, no other timer is due.
                    if (!timer.active || timer.nextDue() > now) {
                        break;
                    }

                    // The timer's template is instantiated with the timer's pool index as its only
                    // argument. The new block is queued and handled on a later pass.
                    Block template = timer.block;
                    int[] args;
                    (args = new int[1])[0] = ((PoolEntry) timer).poolIndex;
                    Block fired = template.instantiate(args);
                    eventQueue.enqueue(fired);

                    // A one-shot timer moves to the end of the buffer, marked inactive, joining
                    // the inactive tail.
                    if (!timer.repeating) {
                        timers.remove(timer);
                        timer.active = false;
                        timers.enqueue(timer);
                    } else {
                        // A repeating timer restarts from now with its full period, then slides
                        // forward past active timers due earlier. Example: dues [fired, 300, 500,
                        // 900] with a new due of 600 become [300, 500, 600, 900].
                        timer.lastFired = now;
                        timer.interval = timer.period;
                        long due = timer.nextDue();

                        int pos = 0;
                        while (++pos < timers.size) {
                            Container other = (Container) timers.peek(pos);
                            if (!other.active || other.nextDue() >= due) {
                                break;
                            }

                            timers.setAt(pos - 1, other);
                        }

                        timers.setAt(pos - 1, timer);
                    }
                }

                // Buffered keys are delivered only when IoUtil.inputEnabled is set. Without a focus
                // layer they go to every visible key-accepting layer from top to bottom. The
                // buffer is cleared either way.
                if (keyHistoryCount > 0) {
                    if (IoUtil.inputEnabled) {
                        for (int entry = 0; entry < keyHistoryCount; ++entry) {
                            int base = entry * 3;
                            if (focusLayer == null) {
                                for (int j = layers.size; --j >= 0;) {
                                    TextInput layer;
                                    if ((layer = (TextInput) layers.peek(j)).acceptsKeys
                                            && layer.pending) {
                                        layer.handleKey(keyHistory[base],
                                                keyHistory[base + 1] != 0,
                                                keyHistory[base + 2]);
                                    }
                                }
                            } else {
                                // The focus layer gets the keys alone, whatever its acceptsKeys or
                                // pending state.
                                focusLayer.handleKey(keyHistory[base],
                                        keyHistory[base + 1] != 0,
                                        keyHistory[base + 2]);
                            }
                        }
                    }

                    keyHistoryCount = 0;
                }
            }
        }

        Interpreter.pc = savedPc;
    }

    /**
     * Runs on each tick block. When the VM has gcPending set, it releases what is reached from
     * script chunks, exports, the script's own operands (only before the script is initialized),
     * the registry, layers, timers, queued blocks and all saved states. It then sweeps the VM's
     * name, value and ref slot lists. Afterwards it calls System.gc when nothing urgent waits, and
     * it always yields.
     */
    static void releaseResources() {
        Vm vm;
        if ((vm = canvas.engine.vm).gcPending) {
            Chunk[] chunks;
            // Chunks are walked from the last down to index 1, and each chunk's ops from the end.
            for (int i = (chunks = vm.script.chunks).length - 1; i != 0; --i) {
                for (int j = chunks[i].count - 1; j >= 0; --j) {
                    byte op = chunks[i].ops[j];
                    int operand = chunks[i].operands[j];
                    if (op == 16) {
                        vm.freeName(operand);
                    } else {
                        if (op == 48) {
                            Interpreter.release(vm.values[operand]);
                        } else if (op == 64) {
                            vm.freeRef(operand);
                        }
                    }
                }
            }

            // Exports whose kinds or operands are null are skipped.
            for (int i = vm.script.exportCount - 1; i >= 0; --i) {
                byte[] kinds = vm.script.exports[i].kinds;
                int[] operands = vm.script.exports[i].operands;
                if (kinds != null && operands != null) {
                    for (int j = 0; j < kinds.length; ++j) {
                        if (kinds[j] == 16) {
                            vm.freeName(operands[j]);
                        } else if (kinds[j] == 64) {
                            vm.freeRef(operands[j]);
                        } else if (kinds[j] == 48) {
                            Interpreter.release(vm.values[operands[j]]);
                        }
                    }
                }
            }

            if (!vm.script.initialized) {
                for (int i = 0; i < vm.script.kinds.length; ++i) {
                    if (vm.script.kinds[i] == 16) {
                        vm.freeName(vm.script.operands[i]);
                    } else if (vm.script.kinds[i] == 64) {
                        vm.freeRef(vm.script.operands[i]);
                    } else if (vm.script.kinds[i] == 48) {
                        Interpreter.release(vm.values[vm.script.operands[i]]);
                    }
                }
            }

            // These roots exist only while the statics are live. After clearStatics only script
            // references are walked.
            if (instance != null) {
                if (overlay != null && Registry.entries != null) {
                    for (int i = 0; i < Registry.entries.length; ++i) {
                        Interpreter.release(Registry.entries[i]);
                    }
                }

                for (int i = layers.size; --i >= 0;) {
                    Interpreter.release((TextInput) layers.peek(i));
                }

                for (int i = timers.size; --i >= 0;) {
                    Interpreter.release(timers.peek(i));
                }

                for (int i = 0; i < eventQueue.size; ++i) {
                    Block block;
                    (block = (Block) eventQueue.peek(i)).release();
                    Interpreter.release(block);
                }

                // Slot 1 of each record is the saved event queue, so only its items get
                // Block.release before Interpreter.release.
                for (int i = 0; i < stateDepth; ++i) {
                    for (int j = 1; j < 5; ++j) {
                        RingBuffer saved = (RingBuffer) ((Object[])
                                savedStates[i])[j];

                        for (int k = 0; k < saved.size; ++k) {
                            if (j == 1) {
                                ((Block) saved.peek(k)).release();
                            }

                            Interpreter.release(saved.peek(k));
                        }
                    }
                }
            }

            // sweep: unmarked entries go back to the free lists, marked ones are kept and unmarked
            int nameChain = 0;
            int valueChain = 0;
            int refChain = 0;
            // The pass loop runs once, for list 0. Kept slots are linked into new chains that
            // replace the heads afterwards. Walks stop at the first slot whose entry is null.
            for (int pass = 0; pass <= 0; ++pass) {
                int nextName;
                for (int slot = vm.nameHeads[pass];
                        vm.nameBytes[slot] != null;
                        slot = nextName) {
                    nextName = vm.nameLinks[slot].next;
                    // A slot survives only when its mark is -1; any other mark frees it.
                    if (vm.nameLinks[slot].mark != -1) {
                        int length;
                        // Name arrays of up to 32 bytes stay in place and their slot goes on
                        // nameFreeByLen for that exact length. Longer ones are dropped and the
                        // slot goes on nameFree. Example: a 12-byte name lands on
                        // nameFreeByLen[12], a 40-byte one on nameFree.
                        if ((length = vm.nameBytes[slot].length) > 32) {
                            vm.nameBytes[slot] = null;
                            vm.nameLinks[slot].next = vm.nameFree;
                            vm.nameFree = slot;
                        } else {
                            vm.nameLinks[slot].next = vm.nameFreeByLen[length];
                            vm.nameFreeByLen[length] = slot;
                        }
                    } else {
                        vm.nameLinks[slot].mark = 0;
                        vm.nameLinks[slot].next = nameChain;
                        nameChain = slot;
                    }
                }

                vm.nameHeads[pass] = 0;

                int nextValue;
                for (int slot = vm.valueHeads[pass];
                        vm.values[slot] != null;
                        slot = nextValue) {
                    nextValue = vm.valueLinks[slot].next;
                    if (vm.valueLinks[slot].mark != -1) {
                        ((PoolEntry) vm.values[slot]).poolIndex = 0;
                        vm.values[slot] = null;
                        vm.valueLinks[slot].next = vm.valueFree;
                        vm.valueFree = slot;
                    } else {
                        vm.valueLinks[slot].mark = 0;
                        vm.valueLinks[slot].next = valueChain;
                        valueChain = slot;
                    }
                }

                vm.valueHeads[pass] = 0;

                int nextRef;
                for (int slot = vm.refHeads[pass];
                        vm.refs[slot] != null;
                        slot = nextRef) {
                    nextRef = vm.refLinks[slot].next;
                    if (vm.refLinks[slot].mark != -1) {
                        vm.refs[slot] = null;
                        vm.refLinks[slot].next = vm.refFree;
                        vm.refFree = slot;
                    } else {
                        vm.refLinks[slot].mark = 0;
                        vm.refLinks[slot].next = refChain;
                        refChain = slot;
                    }
                }

                vm.refHeads[pass] = 0;
            }

            // Survivor chains become the heads. Clearing gcPending makes later ticks skip the
            // release and sweep until it is set again.
            vm.nameHeads[0] = nameChain;
            vm.valueHeads[0] = valueChain;
            vm.refHeads[0] = refChain;
            vm.dirtyCount = 0;
            vm.gcPending = false;
        }

        // Idle means every queued block is type 4 or 5 and the head timer is inactive or due at
        // least 1000 ms away. Example: head due 1500 ms away runs gc; 800 ms away does not.
        boolean idle = true;

        for (int i = 0; i < eventQueue.size; ++i) {
            if (((Block) eventQueue.peek(i)).type != 4
                    && ((Block) eventQueue.peek(i)).type != 5) {
                idle = false;
                break;
            }
        }

        if (idle) {
            int now = (int) (System.currentTimeMillis() - startTime);
            if (timers.size > 0) {
                Container timer = (Container) timers.peek(0);
                if (timer.active && timer.nextDue() - now < 1000L) {
                    idle = false;
                }
            }
        }

        if (idle) {
            System.gc();
        }

        Thread.yield();
    }

    /**
     * Draws the queued repaint regions into graphics and empties dirtyRegions. Regions clipped to
     * the screen are merged into a bounding box and into a list where nested rectangles collapse.
     * Each visible layer then gets its surface flushed for each region it meets. redrawRequested
     * is set even when nothing is queued.
     */
    public static void paint(Graphics graphics) {
        canvas.engine.redrawRequested = true;
        if (dirtyRegions.size == 0) {
            return;
        }

        Rect first = ((InputCommand) dirtyRegions.peek(0)).screen;
        clipRect.copyFrom(first);
        RingBuffer regions = new RingBuffer(dirtyRegions.size);
        // Status bounds join the regions once after isNokia was consumed.
        if (needsRedraw) {
            Rect.unionInto(clipRect, clipRect, IoUtil.statusBounds);
            regions.enqueue(IoUtil.statusBounds);
            needsRedraw = false;
        }

        InputCommand cmd;
        while ((cmd = (InputCommand) dirtyRegions.dequeue()) != null) {
            // Each region is clipped to screenRect, and one outside the screen is dropped. Its
            // layer surface is marked not dirty, so the draw pass rebuilds it.
            if (Rect.intersect(cmd.screen, cmd.screen,
                    screenRect)) {
                cmd.owner.surface.dirty = false;
                Rect.unionInto(clipRect, clipRect, cmd.screen);
                boolean add = true;

                // Depending on the two containment tests, the new region is skipped or a kept one
                // is removed, so nested rectangles are drawn once. j steps back after a removal.
                for (int j = 0; j < regions.size; ++j) {
                    Rect rect = (Rect) regions.peek(j);
                    if (Rect.contains(cmd.screen, rect)) {
                        add = false;
                        break;
                    }

                    if (Rect.contains(rect, cmd.screen)) {
                        regions.remove(rect);
                        --j;
                    }
                }

                if (add) {
                    regions.enqueue(cmd.screen);
                }
            }
        }

        // total is the bounding box area, covered the summed region areas and overlap the summed
        // pairwise intersections.
        int total = clipRect.width * clipRect.height;
        int covered = 0;
        int overlap = 0;

        for (int j = 0; j < regions.size; ++j) {
            Rect rect = (Rect) regions.peek(j);
            covered += rect.width * rect.height;

            for (int k = j + 1; k < regions.size; ++k) {
                if (Rect.intersect(tempRect, rect,
                        (Rect) regions.peek(k))) {
                    overlap += tempRect.width * tempRect.height;
                }
            }
        }

        // use the single bounding rectangle when the separate regions save little or overlap a lot
        if (total < covered * 120 / 100 || overlap > covered * 30 / 100) {
            // Example: two 50x100 regions side by side in a 100x100 box give total 10000 < 12000,
            // so the box is used. Two 20x20 corners of that box give covered 800 and no overlap,
            // so both are kept.
            tempRect.copyFrom(clipRect);

            RingBuffer cleared = regions;
            // regions is emptied in place, and its indices reset, so it holds only the box copied
            // into tempRect.
            while (cleared.size > 0) {
                cleared.items.setElementAt(null, cleared.tail);
                cleared.tail = (cleared.tail + 1) % cleared.capacity;
                --cleared.size;
            }

            cleared.tail = 0;
            cleared.head = 0;
            regions.enqueue(tempRect);
        }

        int index = 0;
        while (index < layers.size) {
            TextInput layer = (TextInput) layers.peek(index);
            index++;
            if (layer.pending) {
                Rect screen = layer.screen;
                DisplayList surface = layer.surface;

                for (int j = 0; j != regions.size; ++j) {
                    Rect rect = (Rect) regions.peek(j);
                    // clipRect now holds this layer's part of the region, since the bounding box
                    // is no longer needed.
                    if (Rect.intersect(clipRect, screen, rect)) {
                        // The surface is rebuilt when it was marked not dirty above or fails the
                        // containment test against baseClip. It is reset and given a copy of the
                        // clip. The layer's mode command is then instantiated with the pool
                        // indexes of layer, surface and clip, dispatched at once and taken off the
                        // layer queue.
                        if (!surface.dirty || !Rect.contains(clipRect, surface
                                .baseClip)) {
                            surface.reset();
                            surface.baseClip = new Rect(clipRect);
                            int[] args;
                            (args = new int[3])[0] = ((PoolEntry) layer).poolIndex;
                            args[1] = ((PoolEntry) surface).poolIndex;
                            args[2] = ((PoolEntry) surface.baseClip).poolIndex;
                            Block block = layer.modeCommand.instantiate(args);
                            canvas.engine.dispatch(block);
                            layer.queue.remove(block);
                            surface.dirty = true;
                        }

                        graphics.setClip(clipRect.x,
                                clipRect.y,
                                clipRect.width,
                                clipRect.height);
                        // The surface draws in layer-local coordinates. graphics and clipRect are
                        // shifted back afterwards, so the next region is in screen coordinates.
                        graphics.translate(screen.x, screen.y);
                        clipRect.translate(-screen.x, -screen.y);
                        surface.flush(graphics, clipRect);
                        clipRect.translate(screen.x, screen.y);
                        graphics.translate(-screen.x, -screen.y);
                    }
                }
            }
        }
    }

    public static TextInput createLayer(Rect rect) {
        TextInput layer;
        insertLayer(layer = new TextInput(rect));
        return layer;
    }

    /**
     * Appends, then shifts toward the end every layer whose mode is at least the new one's, so the
     * new layer goes before all equal or higher modes. Example: modes [1,2,3] plus a 2 give
     * [1,2(new),2,3].
     */
    protected static void insertLayer(TextInput layer) {
        layers.enqueue(layer);
        int i = layers.size - 1;

        TextInput other;
        while (--i >= 0
                && (other = (TextInput) layers.peek(i)).mode
                        >= layer.mode) {
            layers.setAt(i + 1, other);
        }

        layers.setAt(i + 1, layer);
    }

    /**
     * Blocks left in the layer's queue are also removed from the event queue, so they are never
     * handled.
     */
    public static void removeLayer(TextInput layer) {
        layers.remove(layer);
        drainQueue(layer.queue);
    }

    /**
     * pending gates both painting and key delivery for each layer.
     */
    public static void setLayersVisible(boolean flag) {
        for (int i = 0; i < layers.size; ++i) {
            ((TextInput) layers.peek(i)).pending = flag;
        }
    }

    /**
     * Fires at most once per call and restarts from now, so missed periods are not caught up.
     */
    private static void fireIfDue(Container timer,
            int now) {
        if (timer.nextDue() <= now) {
            int[] args;
            (args = new int[1])[0] = ((PoolEntry) timer).poolIndex;
            eventQueue.enqueue(timer.block.instantiate(args));
            timer.lastFired = now;
            timer.interval = timer.period;
        }
    }

    /**
     * For a timer already in the buffer whose due time moved earlier. It slides toward the front
     * past inactive or later entries and stops behind the first active one due no later. Example:
     * dues [50,200,300,100] become [50,100,200,300]. An absent timer is ignored.
     */
    protected static void insertTimer(Container timer) {
        int i = timers.size;
        while (--i >= 0) {
            if (timer == timers.peek(i)) {
                break;
            }
        }

        if (i < 0) {
            return;
        }

        long due = timer.nextDue();
        while (--i >= 0) {
            Container other = (Container) timers.peek(i);
            if (other.active && other.nextDue() <= due) {
                break;
            }

            timers.setAt(i + 1, other);
        }

        timers.setAt(i + 1, timer);
    }

    /**
     * Keeps the timer in the buffer but moves it to the end of the active run, just before the
     * first inactive entry. It changes neither its active flag nor its times, and an absent timer
     * is ignored.
     */
    protected static void removeTimer(Container timer) {
        int i = -1;

        do {
            ++i;
            if (i >= timers.size) {
                break;
            }
        } while (timer != timers.peek(i));

        if (i == timers.size) {
            return;
        }

        while (++i < timers.size) {
            Container other = (Container) timers.peek(i);
            if (!other.active) {
                break;
            }

            timers.setAt(i - 1, other);
        }

        timers.setAt(i - 1, timer);
    }

    /**
     * For a timer whose due time moved later. It slides toward the end past active entries due
     * strictly earlier, landing before equal ones.
     */
    protected static void resortTimer(Container timer) {
        int i = -1;

        do {
            ++i;
            if (i >= timers.size) {
                break;
            }
        } while (timer != timers.peek(i));

        if (i == timers.size) {
            return;
        }

        long due = timer.nextDue();

        while (++i < timers.size) {
            Container other = (Container) timers.peek(i);
            if (!other.active || other.nextDue() >= due) {
                break;
            }

            timers.setAt(i - 1, other);
        }

        timers.setAt(i - 1, timer);
    }

    /**
     * Dispatched at once rather than queued, so it reaches the engine even while pending flags
     * hold back the queue.
     */
    private static void postIntEvent(int i) {
        int[] args;
        (args = new int[1])[0] = i;
        Block block = systemEvent
                .duplicate(args);
        canvas.engine.dispatch(block);
    }

    /**
     * Records elapsed time so the clock stops, and pauses MidiPlayer. It sets flag 1, replacing
     * any other pending flags, unless exit is pending. A second call does nothing.
     */
    public static void pause() {
        if (paused) {
            return;
        }

        paused = true;
        pausedElapsed = (int) (System.currentTimeMillis()
                - startTime);
        MidiPlayer.pause();
        if ((pendingFlags & 4) == 0) {
            pendingFlags = (byte) 1;
        }
    }

    /**
     * Example: paused at 9000 ms elapsed, startTime becomes now minus 9000, so elapsed continues
     * from 9000.
     */
    public static void resume() {
        if (!paused) {
            return;
        }

        paused = false;
        startTime = System.currentTimeMillis() - pausedElapsed;
        if ((pendingFlags & 4) == 0) {
            pendingFlags |= 2;
        }
    }

    /**
     * A nonzero engine exit code tears down at once. A loop already stopping first sends exit
     * event 3. Otherwise flag 4 replaces other flags, and the loop sends the event and tears down
     * on its next pass.
     */
    public static void shutdown() {
        if (canvas.engine.exitCode != 0) {
            clearStatics();
            exited = true;
            stopRequested = true;
        } else if (stopRequested) {
            postIntEvent(3);
            clearStatics();
            exited = true;
        } else {
            pendingFlags = (byte) 4;
        }
    }

    private static void clearStatics() {
        instance = null;
        canvas = null;
        eventQueue = null;
        timers = null;
        layers = null;
        dirtyRegions = null;
        tickTimer = null;
        repeatTimer = null;
        clipRect = null;
        tempRect = null;
        screenRect = null;
        focusLayer = null;
        systemEvent = null;
        savedStates = null;
        Registry.clear();
        overlay = null;
    }

    /**
     * Example: key 5 at 1000 ms, then key 5 at 1600 ms counts as a repeat with count 1. Another
     * press at 1620 ms is dropped by the 50 ms debounce.
     */
    public static void recordKey(int key) {
        if (!IoUtil.inputEnabled) {
            return;
        }

        int now;
        if ((now = (int) (System.currentTimeMillis()
                - startTime)) - lastTick < 50) {
            return;
        }

        boolean repeated;
        if (now - lastTick < 1000 && lastKey == key) {
            ++repeatCount;
            repeated = true;
        } else {
            repeatCount = 0;
            repeated = false;
        }

        lastKey = key;
        lastTick = now;

        // the history holds a single entry, so a pending one is replaced
        if (keyHistoryCount == 1) {
            for (int i = 0; i < keyHistory.length - 3; ++i) {
                keyHistory[i] = keyHistory[i + 3];
            }

            --keyHistoryCount;
        }

        int pos = keyHistoryCount * 3;
        keyHistory[pos++] = key;
        keyHistory[pos++] = repeated ? 1 : 0;
        keyHistory[pos] = repeatCount;
        ++keyHistoryCount;
    }

    /**
     * Empties the given queue and removes each item from eventQueue, cancelling blocks not yet
     * handled.
     */
    public static void drainQueue(RingBuffer queue) {
        Object item;
        while ((item = queue.dequeue()) != null) {
            eventQueue.remove(item);
        }
    }
}
