/*
 * Pooled timer (type 0xf) whose times are in milliseconds counted from GameLoop.startTime. start
 * and restart add it to GameLoop.timers and call GameLoop.insertTimer. pause takes the elapsed
 * time off remaining and cancels it, resume stamps a new startTime and inserts it again, and
 * extend adds time. getDeadline gives startTime + remaining, the time at which it is due.
 */
package unnamed;

public final class Timer extends PoolEntry {
    /*
        定时器的状态
     */
    public int duration; // 定时时长
    public boolean scheduled; // 是否调度
    public boolean repeating;
    public boolean running;
    public int startTime;
    /**
     * Time left from startTime; pause and extend change it.
     */
    public int remaining;
    
    public LinkedElement timerNode;
    public ObjectQueue timerList;

    public Timer() {
        super((byte) 0xf);

        // 初始化定时器
        duration = 0;
        scheduled = false;

        // 申请定时器节点
        timerNode = new LinkedElement(this);

        // 申请定时器列表
        timerList = new ObjectQueue(4);
    }

    public Timer(int duration, boolean repeating) {
        super((byte) 0xf);

        // 初始化定时器
        this.duration = (duration <= 0 ? 1 : duration);
        this.remaining = this.duration;
        this.repeating = repeating;
        this.scheduled = false;

        // 申请定时器节点
        this.timerNode = new LinkedElement(this);

        // 申请定时器列表
        this.timerList = new ObjectQueue(4);
    }

    // 调度定时器
    public final void start(int ms, boolean repeat) {
        if (timerNode == null) return;

        // 停止已经调度的定时器
        if (scheduled)
            GameLoop.timers.remove(this);

        // 定时器状态
        duration = (ms <= 0 ? 1 : ms);
        remaining = duration;
        repeating = repeat;

        startTime = (int) (System.currentTimeMillis() - GameLoop.startTime);
        scheduled = true;

        // 加入调度列表
        GameLoop.timers.add(this);

        // 定时器
        running = true;

        GameLoop.insertTimer(this);
    }

    // 重置定时器
    public final void restart() {
        if (timerNode == null) {
            return;
        }

        if (scheduled) {
            // 重置定时器
            GameLoop.timers.remove(this);
        } else if (duration == 0) {
            return;
        }

        // 重置定时器状态
        remaining = duration;

        startTime = (int) (System.currentTimeMillis() - GameLoop.startTime);
        scheduled = true;

        // 加入调度列表
        GameLoop.timers.add(this);

        // 定时器
        running = true;

        GameLoop.insertTimer(this);
    }

    // 暂停定时器
    public final void pause() {

        if (scheduled && running) {
            // 刷新剩余时间
            remaining -= (int) (System.currentTimeMillis() - GameLoop.startTime - startTime);
            running = false;

            // 移除当前定时器
            GameLoop.cancelTimer(this);
        }
    }

    // 延长定时器
    public final void extend(int ms) {
        if (scheduled && ms > 0) {
            remaining += ms;

            // A paused timer keeps the added time until resume inserts it again.
            if (running) {
                GameLoop.rescheduleTimer(this);
            }
        }
    }

    // 重启暂停的定时器
    public final void resume() {
        if (scheduled && !running) {
            // With a new startTime the deadline becomes now plus the remaining time that pause
            // kept.
            startTime = (int) (System.currentTimeMillis() - GameLoop.startTime);
            running = true;
            GameLoop.insertTimer(this);
        }
    }

    protected final long getDeadline() {
        return startTime + remaining;
    }
}
