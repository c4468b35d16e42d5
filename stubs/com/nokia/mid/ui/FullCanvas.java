package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** Stand-in for the Nokia UI API's FullCanvas: a MIDP Canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
