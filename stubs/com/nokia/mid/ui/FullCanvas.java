// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (device API, served by no registry):
// a plain MIDP Canvas switched to full-screen mode, so that the game draws on the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
