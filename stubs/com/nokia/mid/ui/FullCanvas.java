// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Written only with the members GameCanvas calls; not for packaging onto a Nokia device.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
