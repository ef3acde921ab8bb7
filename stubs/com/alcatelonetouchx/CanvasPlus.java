/*
 * Stand-in for a handset vendor's canvas class. The game uses only what MIDP's Canvas offers
 * through it, so here it is a plain Canvas.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
