/*
 * Integer rectangle, pooled as type 0x5, that can be moved, centered and copied in place. Static
 * helpers test containment and write an intersection or a union into a result rectangle r.
 */
package unnamed;

public final class Rect extends PoolEntry {
    /*
        基础形状 - 矩形
     */


    public int x;

    public int y;

    // 宽度, 沿x正方向为正
    public int width;

    // 高度, 沿y正方向为正
    public int height;

    public Rect(int x, int y, int width, int height) {
        super((byte) 0x5);

        // 更新值
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }


    public final void move(int x, int y) {
        if (x!= 0) this.x += x;
        if (y!= 0) this.y += y;
    }

    // 在 p 内水平居中; parent 为真时使用相对 p 的坐标
    public final void alignHorizontal(Rect p, boolean parent) {
        // Shifting binds more loosely than subtraction, so this is (p.width - width) >> 1: widths
        // of 100 and 40 give an offset of 30, and a difference of -5 gives -3.
        this.x = (parent ? 0 : p.x) + (p.width - this.width >> 1);
    }

    // 在 p 内垂直居中; parent 为真时使用相对 p 的坐标
    public final void alignVertical(Rect p, boolean parent) {
        this.y = (parent ? 0 : p.y) + (p.height - this.height >> 1);
    }

    // 整体覆盖定义四字段
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // 复制矩形数据
    public final void copyFrom(Rect r) {
        this.x = r.x;
        this.y = r.y;
        this.width = r.width;
        this.height = r.height;
    }

    // 判断 p 是否完全位于 q 内
    public static boolean contains(Rect p, Rect q) {
        // Edges are inclusive, so an equal rectangle counts as contained.
        if (!(q.x <= p.x && q.y <= p.y && q.x + q.width >= p.x + p.width && q.y + q.height >= p.y + p.height)) {
            return false;
        }

        return true;
    }

    // 检测矩形的交集
    public static boolean intersect(Rect r, Rect p, Rect q) {
        // 计算交集区域的宽度
        int width = Math.min(Math.min(p.x + p.width - q.x, q.x + q.width - p.x), Math.min(p.width, q.width));
        // With p at x 0 width 10 and q at x 6 width 10, the terms are 4, 16 and 10, so the width
        // is 4 and x is 6.
        r.width = (width > 0 ? width : 0);

        // 计算交集区域的高度
        int height = Math.min(Math.min(p.y + p.height - q.y, q.y + q.height - p.y), Math.min(p.height, q.height));
        r.height = (height > 0 ? height : 0);

        // 判断计算区域的长宽
        if (r.width == 0 || r.height == 0) {
            // r.x and r.y are left unchanged when the overlap is empty, and its width or height
            // has already been set to 0.
            return false;
        }

        // 交区域的(锚点)坐标
        r.x = (p.x > q.x ? p.x : q.x);
        r.y = (p.y > q.y ? p.y : q.y);

        return true;
    }

    // 合并两个矩形框
    public static void union(Rect r, Rect p, Rect q) {
        // The right and bottom edges are stored first and the left and top are subtracted after: p
        // (0,0,10,10) and q (5,5,10,10) give width 15 and height 15.
        int width = Math.max(p.x + p.width, q.x + q.width);
        r.width = (width >= p.x + p.width ? width : p.x + p.width);
        int height = Math.max(p.y + p.height, q.y + q.height);
        r.height = (height >= p.y + p.height ? height : p.y + p.height);

        r.x = (p.x <= q.x ? p.x : q.x);
        r.y = (p.y <= q.y ? p.y : q.y);
        r.width -= r.x;
        r.height -= r.y;
    }
}
