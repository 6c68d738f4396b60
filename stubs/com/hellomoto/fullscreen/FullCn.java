// Stand-in for the phone maker's full-screen canvas, which no registry serves. The game calls only
// setFullScreenMode, repaint and serviceRepaints on it, all of which MIDP's Canvas has.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
