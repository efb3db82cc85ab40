/*
 * Runs a single-threaded event and timer loop for the game canvas, with all state kept in static
 * fields. initialize builds the queues. runLoop then takes one event from pendingEvents per pass
 * and dispatches it by type code to the game, the repaint path or housekeeping; it also fires due
 * timers and delivers buffered keys to layers. Repaint markers travel from type-1 events into
 * dirtyRegions, and paint merges them into rectangles and has each visible layer's board redraw
 * them. pushState and popState stack the queues and clock for nested contexts, while pause, resume
 * and stop reach the loop through pendingFlags bits that it turns into system commands posted to
 * the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameLoop extends PoolEntry {

    /**
     * Serves both as the number of slots in one saved frame (clock plus four queues) and as the
     * depth of savedStates, so at most five pushState calls can be outstanding.
     */
    private static final int STATE_SIZE = 5;

    /**
     * Set by initialize and nulled by releaseAll; post drops events while it is null.
     */
    public static GameLoop instance = null;
    private static GameCanvas display;

    /**
     * Events waiting for runLoop, which takes one per pass from the front; fired timers,
     * moveCompleted and callers of post append here.
     */
    private static ObjectQueue pendingEvents;
    /**
     * Kept with running timers first, in ascending getDeadline order, and stopped timers after
     * them; runLoop only examines the front, so insertTimer, cancelTimer and rescheduleTimer are
     * what keep this order when a timer changes.
     */
    public static ObjectQueue timers;
    /**
     * Ordered by ascending zOrder through insertLayer, so paint draws from the lowest layer up and
     * key delivery walks from the highest down.
     */
    private static ObjectQueue layers;
    /**
     * MarkerOps gathered by a type-1 event and consumed by paint.
     */
    private static ObjectQueue dirtyRegions;

    /**
     * Neither built-in timer is in the timers queue: runLoop ticks both directly with tickTimer,
     * the slow one leading to releaseResources and the fast one to the MIDI update.
     */
    private static Timer slowTimer;
    private static Timer fastTimer;

    /**
     * Reused by every paint call; their contents are meaningful only within one call.
     */
    private static Rect clipRect;
    private static Rect scratchRect;
    private static Rect viewport;

    /**
     * While set, runLoop neither dispatches events, fires timers nor delivers keys, but
     * pendingFlags are still serviced.
     */
    public static boolean paused;
    private static boolean exitRequested;

    public static RenderState renderState;
    public static TextInput activeLayer;

    /**
     * Set when a type-1 event clears GameCanvas.showingInfo, so the next paint also redraws the
     * status bounds.
     */
    private static boolean repaintPending;
    /**
     * Template that sendCommand copies with the command number as its only argument.
     */
    public static SimpleInstruction systemEvent;

    /**
     * Base of the loop clock: every "now" is milliseconds since startTime, held as an int, and
     * resume and popState shift it so time spent paused or in a nested context is not counted.
     */
    public static long startTime;
    public static boolean finished;

    /**
     * Stack of saved frames, stateDepth entries deep; each frame holds the Integer elapsed time,
     * then pendingEvents, layers, timers and dirtyRegions.
     */
    private static Object[] savedStates;
    private static int stateDepth;

    /**
     * Bit 1 asks runLoop to send command 1, bit 2 command 2, bit 4 command 3 followed by shutdown;
     * while any bit is set, events, timers and keys wait.
     */
    private static byte pendingFlags;
    /**
     * Clock reading taken by pause and restored by resume.
     */
    private static int pausedElapsed = 0;
    
    /**
     * Room for exactly one key record of three ints: key code, 1 if it repeats the previous key,
     * and the repeat count.
     */
    private static int[] pendingKeys = new int[3];
    private static int pendingKeyCount = 0;
    /**
     * Measured on the loop clock, so popState moves it together with startTime.
     */
    private static int lastKeyTime;
    private static int lastKey;
    private static int repeatCount;

    /**
     * Takes effect only at the loop's next condition check; runLoop clears the flag on entry, so a
     * request made before the loop starts is lost.
     */
    public static void requestExit() {
        exitRequested = true;
    }

    /**
     * Resets every static field, so a second initialize discards all queues, timers and saved
     * states.
     */
    private GameLoop() {
        super((byte) 10);
        pendingEvents = new ObjectQueue(16);
        layers = new ObjectQueue(16);
        timers = new ObjectQueue(8);
        dirtyRegions = new ObjectQueue(4);

        // Slow timer: type 4, every 2000 ms, repeating; a startTime of 0 makes its first deadline
        // count from clock zero.
        slowTimer = new Timer();
        slowTimer.timerNode.type = 4;
        slowTimer.duration = slowTimer.remaining = 2000;
        slowTimer.running = slowTimer.repeating = true;
        slowTimer.startTime = 0;

        // Fast timer: type 5, every 200 ms, repeating, also counted from clock zero.
        fastTimer = new Timer();
        fastTimer.timerNode.type = 5;
        fastTimer.duration = fastTimer.remaining = 200;
        fastTimer.running = fastTimer.repeating = true;
        fastTimer.startTime = 0;

        exitRequested = false;
        paused = false;
        activeLayer = null;
        clipRect = new Rect(0, 0, 0, 0);
        scratchRect = new Rect(0, 0, 0, 0);
        // paint clips every dirty area to this square before drawing.
        viewport = new Rect(0, 0, 208, 208);
        repaintPending = false;
        systemEvent = new SimpleInstruction();

        startTime = System.currentTimeMillis();
        repeatCount = 0;
        lastKey = 0;
        lastKeyTime = 0;
        finished = false;
        savedStates = new Object[STATE_SIZE];
        stateDepth = 0;
        pendingFlags = 0;
    }

    /**
     * GameCanvas.instance must exist first, because display is read before the constructor runs
     * and runLoop, paint and sendCommand all go through it.
     */
    public static void initialize() {
        display = GameCanvas.instance;
        instance = new GameLoop();
    }

    /**
     * Moves each type-4 element from one queue to the other, appending them in the order found;
     * the index only advances when nothing was removed, so the element that takes a removed one's
     * place is still checked. Type 4 is the slow timer's event, so a pending heap sweep follows
     * the loop across push and pop.
     */
    private static void moveCompleted(ObjectQueue from, ObjectQueue to) {
        int i = 0;
        while (i < from.size) {
            Element evt = (Element) from.get(i);
            if (evt.type == 4) {
                from.remove(evt);
                to.add(evt);
            } else {
                i++;
            }
        }
    }

    /**
     * Starts a nested context: records the clock and the four current queues, installs empty
     * queues, and carries any pending type-4 events into the new pendingEvents.
     */
    public static void pushState() {
        Object[] saved = new Object[STATE_SIZE];

        saved[0] = new Integer((int) (System.currentTimeMillis() - startTime));
        saved[1] = pendingEvents;
        saved[2] = layers;
        saved[3] = timers;
        saved[4] = dirtyRegions;

        savedStates[stateDepth++] = saved;

        pendingEvents = new ObjectQueue(16);
        layers = new ObjectQueue(16);
        timers = new ObjectQueue(8);
        dirtyRegions = new ObjectQueue(4);

        moveCompleted((ObjectQueue) saved[1], pendingEvents);
    }

    /**
     * Must pair with an earlier pushState. The clock moves forward by the time spent nested, so
     * the restored queues see it where they left it: pushing at elapsed 10000 and popping at 13000
     * gives a delta of 3000, and the clock reads 10000 again. Values recorded on the nested clock
     * (the last key time and both built-in timers' start times) are moved back by the same delta
     * to keep their absolute moment, while timers in the restored queue resume unchanged.
     */
    public static void popState() {
        Object[] saved = (Object[]) savedStates[--stateDepth];
        savedStates[stateDepth] = null;

        int elapsed = (int) (System.currentTimeMillis() - startTime);
        int baseElapsed = ((Integer) saved[0]).intValue();
        int delta = elapsed - baseElapsed;

        startTime += delta;
        lastKeyTime -= delta;
        slowTimer.startTime -= delta;
        fastTimer.startTime -= delta;

        ObjectQueue oldEvents = pendingEvents;

        pendingEvents = (ObjectQueue) saved[1];
        layers = (ObjectQueue) saved[2];
        timers = (ObjectQueue) saved[3];
        dirtyRegions = (ObjectQueue) saved[4];

        // Type-4 events raised while nested are carried back so the heap sweep still runs.
        moveCompleted(oldEvents, pendingEvents);
    }

    /**
     * Silently drops the event before initialize or after releaseAll.
     */
    public static void post(Element evt) {
        if (instance != null) {
            pendingEvents.add(evt);
        }
    }

    /**
     * Blocks the caller until requestExit, stop or a pending stop flag ends it. Each pass
     * dispatches at most one event, then services pendingFlags, then fires due timers and delivers
     * buffered keys. ScriptVm.pc is put back on return to its value at entry.
     */
    public static void runLoop() {
        if (renderState == null) {
            renderState = new RenderState();
        }

        int idleCount = 0;
        int savedPc = ScriptVm.pc;
        exitRequested = false;

        while (!exitRequested) {

            // Events wait while the canvas is hidden, the loop is paused, or a pause, resume or
            // stop flag is pending.
            if (display.isShown() && !paused && pendingFlags == 0 && pendingEvents.size > 0) {
              Element evt= (Element) pendingEvents.poll();

                // A null poll skips the rest of the pass, including the sleep counter and the
                // timers.
                if (evt == null) {
                    continue;
                }

                switch (evt.type) {

                    case 0: {
                        GameLoop.display.game.post(evt);
                    }
                    break;

                    // Type 1 is a repaint marker: every type-1 marker still pending is taken at
                    // once, removed from its owner's history and handed to paint through
                    // dirtyRegions, so several requests cost one repaint.
                    case 1: {
                      MarkerOp render=(MarkerOp) evt;
                        render.owner.history.remove(render);
                        dirtyRegions.add(evt);

                        int i = 0;
                        while (i < pendingEvents.size) {
                          Element ev = (Element) pendingEvents.get(i);
                            if (ev.type == 1) {
                              MarkerOp next = (MarkerOp) ev;
                                next.owner.history.remove(next);
                                dirtyRegions.add(ev);
                                pendingEvents.remove(ev);
                            } else {
                                i++;
                            }
                        }

                        if (GameCanvas.showingInfo) {
                            GameCanvas.showingInfo = false;
                            repaintPending = true;
                        }

                        // ready is cleared before asking for the repaint so the wait below cannot
                        // see a value left from an earlier paint.
                        GameCanvas.ready = false;
                        GameLoop.display.repaint();
                        GameLoop.display.serviceRepaints();

                        // wait until the canvas has finished painting
                        while (!GameCanvas.ready) {
                            Thread.yield();
                        }
                    }
                    break;

                    // Forwarded only while input is enabled, but removed from the target's history
                    // either way.
                    case 2: {
                      CopyOp copy=(CopyOp) evt;
                        if (PlatformUtil.inputEnabled) {
                            GameLoop.display.game.post(copy);
                        }
                        copy.target.history.remove(copy);
                    }
                    break;

                    case 3: {
                      LinkedElement timerEvent=(LinkedElement) evt;
                        GameLoop.display.game.post(timerEvent);
                        timerEvent.context.timerList.remove(timerEvent);
                    }
                    break;

                    // Type 4 runs the heap sweep; type 5 updates the MIDI player only in the
                    // outermost context, with stateDepth 0 meaning no pushState is outstanding.
                    case 4: {
                        releaseResources();
                        slowTimer.timerList.remove(evt);
                    }
                    break;

                    case 5: {
                        if (stateDepth == 0) {
                            MidiPlayer.updatePlayer();
                        }
                        fastTimer.timerList.remove(evt);
                    }
                    break;

                    default:
                        System.out.println("something is dubious");

                }
            }

            // Every fourth pass, busy or not, sleeps 10 ms and yields so the loop does not spin
            // the CPU at full rate.
            idleCount++;

            if (idleCount > 3) {
                try {
                    idleCount = 0;
                    Thread.sleep(10);
                    Thread.yield();
                } catch (InterruptedException ignored) {

                }
            }

            // Bits are handled in the order 1, 2, 4 within one pass, so a pause followed by a
            // resume reaches the game as command 1 then 2. Bit 4 is never cleared, and the break
            // leaves the loop at once, because releaseAll has nulled the queues used below.
            if (pendingFlags != 0) {
                if ((pendingFlags & 1) != 0) {
                    pendingFlags &= ~(1);
                    sendCommand(1);
                }
                if ((pendingFlags & 2) != 0) {
                    pendingFlags &= ~(2);
                    sendCommand(2);
                }
                if ((pendingFlags & 4) != 0) {
                    // The command must be sent before releaseAll, which nulls display, the object
                    // sendCommand posts through.
                    sendCommand(3);
                    releaseAll();
                    finished = true;
                    exitRequested = true;
                }
                if (exitRequested) {
                    break;
                }
            }

            if (!paused && pendingFlags == 0) {
              // The clock is read once per pass, and both built-in timers and the queue are judged
              // against this same value.
              int now = (int) (System.currentTimeMillis() - startTime);

                tickTimer(slowTimer, now);
                tickTimer(fastTimer, now);

                // timers are kept sorted by deadline, running ones first
                while (timers.size > 0) {
                    // Stops at the first stopped timer or the first running one not yet due; since
                    // the queue is ordered, nothing after it is due either.
                    Timer top = (Timer) timers.get(0);
                    if (!top.running) {
                        break;
                    }
                    long deadline = top.getDeadline();
                    if (deadline > now) {
                        break;
                    }

                    // The fired event is a copy of the timer's node carrying the timer's index as
                    // its only argument.
                    Element timerNode = top.timerNode;
                    int[] args = new int[1];
                    args[0] = top.index;

                  Element timerEvt = timerNode.copy(args);
                    pendingEvents.add(timerEvt);

                    // A one-shot timer is marked stopped and moved to the back among the other
                    // stopped timers, and the loop then looks at the new front.
                    if (!top.repeating) {
                        timers.remove(top);
                        top.running = false;
                        timers.add(top);
                        continue;
                    }

                    // A repeating timer restarts from now rather than from its missed deadline, so
                    // lateness is not made up; it then sinks past each running timer due sooner.
                    // Example: with A's new deadline 500 in front of B at 300 and C at 700, B
                    // shifts into slot 0, the scan stops at C, and A lands in slot 1.
                    top.startTime = now;
                    top.remaining = top.duration;
                    long newDeadline = top.getDeadline();

                    int pos = 0;
                    for (int i = 1; i < timers.size; i++) {
                      Timer next = (Timer) timers.get(i);
                        if (!next.running) {
                            break;
                        }
                        long nextDeadline = next.getDeadline();
                        if (nextDeadline >= newDeadline) {
                            break;
                        }
                        timers.set(i - 1, next);
                        pos = i;
                    }
                    timers.set(pos, top);
                }

                // Keys are delivered only when input is enabled; otherwise they are discarded,
                // since the count is reset either way.
                if (pendingKeyCount > 0) {
                    if (PlatformUtil.inputEnabled) {
                        for (int c = 0; c < pendingKeyCount; c++) {
                          int ci = c * 3;
                            // With no active layer, every enabled and visible layer receives the
                            // key, from the highest zOrder down; an active layer receives keys
                            // exclusively, whatever its flags.
                            if (activeLayer == null) {
                                for (int i = layers.size - 1; i >= 0; i--) {
                                  TextInput layer = (TextInput) layers.get(i);
                                    if (layer.enabled && layer.visible) {
                                        layer.handleKey(
                                           pendingKeys[ci],
                                           pendingKeys[ci + 1] != 0,
                                           pendingKeys[ci + 2]);
                                    }
                                }
                            } else {
                                activeLayer.handleKey(
                                  pendingKeys[ci], 
                                  pendingKeys[ci + 1] != 0, 
                                  pendingKeys[ci + 2]);
                            }
                        }
                    }
                    pendingKeyCount = 0;
                }
            }
        }

        ScriptVm.pc = savedPc;
    }

    /**
     * Triggered by the slow timer. When the heap is marked dirty, it first walks the roots by type
     * codes 16, 48 and 64: class static fields, frame slots, top-level slots when the owner is not
     * running, and the loop's own objects. It then sweeps the three chains. Afterwards it calls
     * System.gc only when nothing but type 4 and 5 events is pending and no running timer is due
     * within a second.
     */
    static void releaseResources() {
      RefTable refs = display.game.heap;

        // Held on the heap, whose adds a reply's thread makes too, from the marking to the freeing.
        if (refs.dirty) synchronized (refs) {
            TableData[] tables = refs.owner.classes;

            // The loop stops before index 0, so table 0's statics are never walked.
            for (int i = tables.length - 1; i != 0; i--) {
                for (int j = tables[i].staticFieldCount - 1; j >= 0; j--) {
                  byte type = tables[i].staticFieldTypes[j];
                  int operand = tables[i].staticFieldValues[j];
                    if (type == 16) {
                        refs.freeEntry(operand);
                    } else if (type == 48) {
                        ScriptVm.release(refs.pool[operand]);
                    } else if (type == 64) {
                        refs.freeObject(operand);
                    }
                }
            }

            // Frames are walked from the deepest active one down; each frame's kind and operand
            // arrays use the same type codes as static fields, and a frame lacking either array is
            // skipped.
            for (int i = refs.owner.frameDepth - 1; i >= 0; i--) {
              byte[] kinds = refs.owner.frames[i].pixels;
              int[] operands = refs.owner.frames[i].palette;
                if (kinds != null && operands != null) {
                    for (int j = 0; j < kinds.length; j++) {
                        if (kinds[j] == 16) {
                            refs.freeEntry(operands[j]);
                        } else if (kinds[j] == 64) {
                            refs.freeObject(operands[j]);
                        } else if (kinds[j] == 48) {
                            ScriptVm.release(refs.pool[operands[j]]);
                        }
                    }
                }
            }

            // Top-level slots are walked only while the owner is not running.
            if (!refs.owner.running) {
                for (int i = 0; i < refs.owner.slotTypes.length; i++) {
                    if (refs.owner.slotTypes[i] == 16) {
                        refs.freeEntry(refs.owner.slots[i]);
                    } else if (refs.owner.slotTypes[i] == 64) {
                        refs.freeObject(refs.owner.slots[i]);
                    } else if (refs.owner.slotTypes[i] == 48) {
                        ScriptVm.release(refs.pool[refs.owner.slots[i]]);
                    }
                }
            }

            // Engine-held objects are walked only while the loop is initialized; pending events
            // also get release() called on themselves before being passed to ScriptVm.
            if (instance != null) {
                if (renderState != null) {
                    if (RenderState.objects != null) {
                        for (int i = 0; i < RenderState.objects.length; i++) {
                            ScriptVm.release(RenderState.objects[i]);
                        }
                    }
                }

                ScriptVm.release(instance);
                ScriptVm.release(renderState);
                ScriptVm.release(activeLayer);
                ScriptVm.release(systemEvent);
                ScriptVm.release(slowTimer);
                ScriptVm.release(fastTimer);
                ScriptVm.release(PlatformUtil.statusBounds);
                ScriptVm.release(PlatformUtil.statusText);
                ScriptVm.release(PlatformUtil.currentFont);
                for (int i = layers.size - 1; i >= 0; i--) {
                    ScriptVm.release((TextInput) layers.get(i));
                }
                for (int i = timers.size - 1; i >= 0; i--) {
                    ScriptVm.release(timers.get(i));
                }
                for (int i = 0; i < pendingEvents.size; i++) {
                  Element pEvt = (Element) pendingEvents.get(i);
                    pEvt.release();
                    ScriptVm.release(pEvt);
                }
                // Saved frames are read from slot 1, skipping the Integer clock in slot 0; only
                // slot 1, the saved pendingEvents, holds Elements that need release().
                for (int s = 0; s < stateDepth; s++) {
                    for (int k = 1; k < STATE_SIZE; k++) {
                      ObjectQueue q = (ObjectQueue) ((Object[]) savedStates[s])[k];
                        for (int i = 0; i < q.size; i++) {
                            if (k == 1) {
                                ((Element) q.get(i)).release();
                            }
                            ScriptVm.release(q.get(i));
                        }
                    }
                }
            }

            int newLinkedHead = 0;
            int newSlotHead = 0;
            int newObjectHead = 0;

            // unreferenced entries go back to the free lists, kept ones form the new chains
            for (int g = 0; g <= 0; g++) {
              int head = refs.heads[g];
                while (refs.links[head] != null) {
                  int next = refs.entries[head].index;

                    // A freed link array wider than 32 is dropped and its slot goes on the
                    // nextSlot list; a narrower one stays allocated on the freeBySize list for its
                    // width, for example width 8 goes on freeBySize[8].
                    if (refs.entries[head].flags != -1) {
                      int width = refs.links[head].length;
                        if (width > 32) {
                            refs.links[head] = null;
                            refs.entries[head].index = refs.nextSlot;
                            refs.nextSlot = head;
                        } else {
                            refs.entries[head].index = refs.freeBySize[width];
                            refs.freeBySize[width] = head;
                        }
                    } else {
                        refs.entries[head].flags = 0;
                        refs.entries[head].index = newLinkedHead;
                        newLinkedHead = head;
                    }
                    head = next;
                }
                refs.heads[g] = 0;

                head = refs.poolBins[g];
                while (refs.pool[head] != null) {
                  int next = refs.poolSlots[head].index;
                    if (refs.poolSlots[head].flags != -1) {
                        ((PoolEntry) refs.pool[head]).index = 0;
                        refs.pool[head] = null;
                        refs.poolSlots[head].index = refs.freeHead;
                        refs.freeHead = head;
                    } else {
                        refs.poolSlots[head].flags = 0;
                        refs.poolSlots[head].index = newObjectHead;
                        newObjectHead = head;
                    }
                    head = next;
                }
                refs.poolBins[g] = 0;

                head = refs.objectBins[g];
                while (refs.objects[head] != null) {
                  int next = refs.objectSlots[head].index;
                    if (refs.objectSlots[head].flags != -1) {
                        refs.objects[head] = null;
                        refs.objectSlots[head].index = refs.freeSlot;
                        refs.freeSlot = head;
                    } else {
                        refs.objectSlots[head].flags = 0;
                        refs.objectSlots[head].index = newSlotHead;
                        newSlotHead = head;
                    }
                    head = next;
                }
                refs.objectBins[g] = 0;
            }

            // The rebuilt chains replace the old heads; depth is reset and dirty cleared, so the
            // next sweep waits until the heap is marked again.
            refs.heads[0] = newLinkedHead;
            refs.poolBins[0] = newObjectHead;
            refs.objectBins[0] = newSlotHead;
            refs.depth = 0;
            refs.dirty = false;
        }

        // Example: if the front running timer is due in 800 ms, the collector is skipped; with an
        // empty timers queue, only the event check applies.
        boolean idle = true;

        for (int i = 0; i < pendingEvents.size; i++) {
            if (((Element) pendingEvents.get(i)).type != 4 
               && ((Element) pendingEvents.get(i)).type != 5) {
                idle = false;
                break;
            }
        }

        if (idle) {
          int now = (int) (System.currentTimeMillis() - startTime);
            if (timers.size > 0) {
              Timer top = (Timer) timers.get(0);
              if (top.running) {
                if (top.getDeadline() - now < 1000) {
                        idle = false;
                    }
                }
            }
        }

        if (idle) {
            System.gc();
        }

        Thread.yield();
    }

    /**
     * Draws the areas collected in dirtyRegions. It clips each area to the viewport, drops one of
     * any pair where one covers the other, and then keeps the rest or falls back to their bounding
     * box. For every visible layer and every remaining rectangle overlapping it, it clips and
     * translates the Graphics to the layer, asks the game to repaint the layer's board when its
     * recorded content cannot be reused, and flushes the board.
     */
    public static void paint(Graphics g) {
        // Set even when nothing is dirty.
        display.game.repaintRequested = true;

        if (dirtyRegions.size == 0) {
            return;
        }

      // The bounding rectangle starts from the first area before that area is clipped to the
      // viewport.
      Rect firstArea = ((MarkerOp) dirtyRegions.get(0)).area;
        clipRect.copyFrom(firstArea);

      ObjectQueue dirtyRects = new ObjectQueue(dirtyRegions.size);

        // The status bounds join both the bounding rectangle and the list of rectangles to draw.
        if (repaintPending) {
            Rect.union(clipRect, clipRect, PlatformUtil.statusBounds);
            dirtyRects.add(PlatformUtil.statusBounds);
            repaintPending = false;
        }

        for (;;) {
          MarkerOp render = (MarkerOp) dirtyRegions.poll();
            if (render == null) {
                break;
            }
            // intersect writes into render.area, so the marker's area is clipped to the viewport
            // in place; an area fully outside is dropped.
            if (!Rect.intersect(render.area, render.area, viewport)) {
                continue;
            }

            render.owner.board.dirty = false;
            Rect.union(clipRect, clipRect, render.area);

          boolean merged = true;
            // Each new area is tested both ways against the kept rectangles: in one order the new
            // area is not added, in the other the kept one is removed and i steps back so the slot
            // is checked again.
            for (int i = 0; i < dirtyRects.size; i++) {
              Rect existing = (Rect) dirtyRects.get(i);
                if (Rect.contains(render.area, existing)) {
                    merged = false;
                    break;
                }
                if (Rect.contains(existing, render.area)) {
                    dirtyRects.remove(existing);
                    i--;
                }
            }
            if (merged) {
                dirtyRects.add(render.area);
            }
        }

      // Example for the test below: two 10x10 areas at x 0 and x 90 give a 100x10 box of area
      // 1000, a dirty area of 200 and no overlap, so both are kept; at x 0 and x 5 the box is
      // 15x10, 150 is below 240, so the single box is used.
      int viewArea = clipRect.height * clipRect.width;
      int dirtyArea = 0;
      int overlapArea = 0;

        for (int i = 0; i < dirtyRects.size; i++) {
          Rect r1 = (Rect) dirtyRects.get(i);
            dirtyArea += r1.width * r1.height;
            for (int j = i + 1; j < dirtyRects.size; j++) {
              Rect r2 = (Rect) dirtyRects.get(j);
                if (Rect.intersect(scratchRect, r1, r2)) {
                    overlapArea += scratchRect.width * scratchRect.height;
                }
            }
        }

        // fall back to one bounding rectangle when the dirty rects barely save area or overlap much
        if (viewArea < dirtyArea * 120 / 100 || overlapArea > dirtyArea * 30 / 100) {
            // The box is copied into scratchRect because clipRect is overwritten below by each
            // layer intersection; the queue is emptied in place by resetting its fields rather
            // than by allocating a new one.
            scratchRect.copyFrom(clipRect);
            while (dirtyRects.size > 0) {
              dirtyRects.items.setElementAt(null, dirtyRects.tail);
                dirtyRects.tail = (dirtyRects.tail + 1) % dirtyRects.capacity;
                dirtyRects.size--;
            }
            dirtyRects.head = 0;
            dirtyRects.tail = 0;
            dirtyRects.add(scratchRect);
        }

        for (int i = 0; i < layers.size; i++) {
          TextInput layer = (TextInput) layers.get(i);
            if (!layer.visible) {
                continue;
            }

          // Drawing is translated to the layer's origin and clipRect is moved into layer
          // coordinates for the board; both are undone afterwards so the next rectangle starts
          // from screen coordinates again.
          Rect layerClip = layer.bounds;
          CommandBuffer board = layer.board;

            for (int j = 0; j != dirtyRects.size; j++) {
              Rect dirty = (Rect) dirtyRects.get(j);
                // clipRect becomes the overlap of layer and dirty rectangle, in screen
                // coordinates, and is set as the Graphics clip.
                if (!Rect.intersect(clipRect, layerClip, dirty)) {
                    continue;
                }

                g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                g.translate(layerClip.x, layerClip.y);
                clipRect.move(-layerClip.x, -layerClip.y);

                // When the board's dirty flag is clear or the clip fails the contains test against
                // its recorded bounds, the board is reset and given a copy of the clip, and a
                // paint request is posted to the game carrying the layer, board and bounds
                // indices. Clearing board.dirty for each marker's owner earlier forces this
                // refill.
                if (!board.dirty || !Rect.contains(clipRect, board.bounds)) {
                    board.reset();
                    board.bounds = new Rect(clipRect);
                  int[] paintArgs = new int[3];
                    paintArgs[0] = layer.index;
                    paintArgs[1] = board.index;
                    paintArgs[2] = board.bounds.index;
                  Element paintRequest = layer.paintEvent.copy(paintArgs);
                    display.game.post(paintRequest);

                    layer.history.remove(paintRequest);
                    board.dirty = true;
                }

                board.flush(g, clipRect);
                clipRect.move(layerClip.x, layerClip.y);
                g.translate(-layerClip.x, -layerClip.y);
            }
        }
    }

    /**
     * Creates a layer for the rectangle and inserts it by zOrder.
     */
    public static TextInput createLayer(Rect clip) {
      TextInput layer = new TextInput(clip);
        insertLayer(layer);
        return layer;
    }

    /**
     * Insertion-sort step: the layer is appended, then shifted down past every layer whose zOrder
     * is not lower, so it lands below existing layers of equal zOrder. Example: with zOrders 1, 3,
     * 3, a new 3 lands in slot 1; it is drawn before its equals and offered keys after them.
     */
    protected static void insertLayer(TextInput layer) {
        layers.add(layer);
        int i = layers.size - 2;
        for (; i >= 0; i--) {
          TextInput other = (TextInput) layers.get(i);
            if (other.zOrder < layer.zOrder) {
                break;
            }
            layers.set(i + 1, other);
        }
        layers.set(i + 1, layer);
    }

    /**
     * drainQueue empties the layer's history and removes each of those events from pendingEvents,
     * so none is dispatched after the layer is gone.
     */
    public static void removeLayer(TextInput layer) {
        layers.remove(layer);
        drainQueue(layer.history);
    }

    /**
     * Only visibility changes; hidden layers are neither painted nor offered keys, whatever their
     * enabled flag.
     */
    public static void setLayersActive(boolean active) {
        for (int i = 0; i < layers.size; i++) {
            TextInput layer = (TextInput) layers.get(i);
            layer.visible = active;
        }
    }

    /**
     * Fires at most once per call even if several periods have passed, and restarts the period
     * from now.
     */
    private static void tickTimer(Timer timer, int now) {
      long deadline = timer.getDeadline();
        if (deadline <= now) {
          int[] args = new int[1];
            args[0] = timer.index;

          Element evt = timer.timerNode.copy(args);
            pendingEvents.add(evt);

            timer.startTime = now;
            timer.remaining = timer.duration;
        }
    }

    /**
     * The timer must already be in the queue, found by searching from the back; if absent, it is
     * not added. It only moves toward the front: each earlier timer that is stopped or due later
     * shifts back one slot, and it stops behind the first running timer due no later. Example: A
     * at 100, B at 400, T at 200 become A, T, B.
     */
    protected static void insertTimer(Timer timer) {
      int idx = timers.size;
        while (--idx >= 0 && timer != timers.get(idx)) {
        }
        if (idx < 0) {
            return;
        }

      long deadline = timer.getDeadline();
        while (--idx >= 0) {
          Timer other = (Timer) timers.get(idx);
            if (other.running && other.getDeadline() <= deadline) {
                break;
            }
            timers.set(idx + 1, other);
        }
        timers.set(idx + 1, timer);
    }

    /**
     * Moves the timer from its slot to just after the running timers that followed it, where the
     * stopped timers begin; its running flag is not changed here.
     */
    protected static void cancelTimer(Timer timer) {
      int idx = -1;
        do {
            idx++;
        } while (idx < timers.size && timer != timers.get(idx));
        if (idx == timers.size) {
            return;
        }

        while (++idx < timers.size) {
          Timer other = (Timer) timers.get(idx);
            if (!other.running) {
                break;
            }
            timers.set(idx - 1, other);
        }
        timers.set(idx - 1, timer);
    }

    /**
     * Moves a timer only toward the back, past following running timers due strictly earlier than
     * its deadline, so it suits a deadline that moved later.
     */
    protected static void rescheduleTimer(Timer timer) {
      int idx = -1;
        do {
            idx++;
        } while (idx < timers.size && timer != timers.get(idx));
        if (idx == timers.size) {
            return;
        }

      long deadline = timer.getDeadline();
        while (++idx < timers.size) {
          Timer other = (Timer) timers.get(idx);
            if (!other.running || other.getDeadline() >= deadline) {
                break;
            }
            timers.set(idx - 1, other);
        }
        timers.set(idx - 1, timer);
    }

    /**
     * Posts straight to the game, bypassing pendingEvents, so it works even while events are held
     * back by pendingFlags.
     */
    private static void sendCommand(int cmd) {
      int[] args = new int[1];
        args[0] = cmd;

      Element evt = systemEvent.copy(args);
        display.game.post(evt);
    }

    /**
     * Repeat calls are ignored. Assigning 1 instead of or-ing discards a resume not yet sent, so
     * the game sees only the pause; a pending stop is left alone.
     */
    public static void pause() {
        if (paused) {
            return;
        }
        paused = true;
        pausedElapsed = (int) (System.currentTimeMillis() - startTime);
        MidiPlayer.log = new StringBuffer("");
        MidiPlayer.halt();
        if ((pendingFlags & 4) == 0) {
            pendingFlags = 1;
        }
    }

    /**
     * The clock is restored so paused time is skipped: paused at elapsed 5000 and resumed two
     * seconds later, startTime becomes now minus 5000 and the clock reads 5000. Or-ing keeps an
     * unsent pause, so the loop sends 1 then 2.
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
     * With a nonzero error code, teardown is immediate and no stop command is sent. If an exit was
     * already requested, the command is sent and teardown done here. Otherwise the stop is left to
     * runLoop through bit 4, which replaces any pending pause or resume bit.
     */
    public static void stop() {
        if (display.game.errorCode != 0) {
            releaseAll();
            finished = true;
            exitRequested = true;
            return;
        }
        if (exitRequested) {
            sendCommand(3);
            releaseAll();
            finished = true;
            return;
        }
        pendingFlags = 4;
    }

    /**
     * Afterwards post drops events and the static queues are null, so initialize must run again
     * before runLoop, paint or the queue methods are used.
     */
    private static void releaseAll() {
        instance = null;
        display = null;
        pendingEvents = null;
        timers = null;
        layers = null;
        dirtyRegions = null;
        slowTimer = null;
        fastTimer = null;
        clipRect = null;
        scratchRect = null;
        viewport = null;
        activeLayer = null;
        systemEvent = null;
        savedStates = null;

        RenderState.clearAll();
        renderState = null;
    }

    /**
     * Keys within 50 ms of the last recorded one are dropped; the same key within 1000 ms counts
     * as a repeat. Example: key 5 at 1000 and again at 1300 gives repeat count 1, at 1320 it is
     * dropped, and at 2400 the count returns to 0.
     */
    public static void recordEvent(int keyCode) {
        if (!PlatformUtil.inputEnabled) {
            return;
        }

      int nowTime = (int) (System.currentTimeMillis() - startTime);

        if (nowTime - lastKeyTime < 50) {
            return;
        }

      boolean sameAsLast = nowTime - lastKeyTime < 1000 && lastKey == keyCode;

        if (sameAsLast) {
            repeatCount++;
        } else {
            repeatCount = 0;
        }

        lastKey = keyCode;
        lastKeyTime = nowTime;

        // The buffer holds a single record, so the copy loop has no iterations and a key not yet
        // delivered is overwritten by the newer one.
        if (pendingKeyCount == 1) {
            for (int i = 0; i < pendingKeys.length - 3; i++) {
                pendingKeys[i] = pendingKeys[i + 3];
            }
            pendingKeyCount--;
        }

      int base = pendingKeyCount * 3;
        pendingKeys[base++] = keyCode;
        pendingKeys[base++] = sameAsLast ? 1 : 0;
        pendingKeys[base] = repeatCount;
        pendingKeyCount++;
    }

    /**
     * Empties the given queue, removing each polled element from pendingEvents; an element not
     * found there is simply discarded from the queue.
     */
    public static void drainQueue(ObjectQueue queue) {
      Object evt;
        while ((evt = queue.poll()) != null) {
            pendingEvents.remove(evt);
        }
    }
}
