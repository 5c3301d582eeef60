/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is not the
 * Nokia class: it is a plain MIDP Canvas that asks for full-screen mode as it is made, so that
 * getWidth and getHeight give the whole screen from the start. Nothing more is done here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
