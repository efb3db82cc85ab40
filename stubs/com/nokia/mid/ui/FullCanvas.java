// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves: a MIDP Canvas
// that takes the whole screen, with no command area.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
