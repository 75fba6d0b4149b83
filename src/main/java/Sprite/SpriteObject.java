/*
 * Holds one drawable sprite: its frame images, the index of the frame to show, a top-left screen
 * position and a sortKey for depth ordering. setFrames must run before draw, since draw indexes
 * frames[frameIndex].
 */
package Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteObject
{
	// animated sprite
	/** sprite frames */
	public Image[] frames;
	public int frameIndex;
	public int screenX;
	public int screenY;
	public int offset;
	/** width of the first frame */
	public int width;
	public int sortKey;
	public boolean hidden = false;
	public SpriteObject() {
	}
	/**
	 * Only the frame index, position and depth are kept; the other arguments are ignored.
	 */
	public SpriteObject(
			int frameIndex,
			int offsety,
			int eventarea,
			int modulusarea,
			int screenXposition,
			int screenYposition,
			int maxx,
			int i,
			int depth,
			int index,
			int tslc,
			int pcf) {
		screenX = screenXposition;
		screenY = screenYposition;
		this.frameIndex = frameIndex;
		sortKey = depth;
	}
	public final void setFrames(Image[] frames) {
		this.frames = frames;
		width = frames[0].getWidth();
	}
	public int getState() {
		return 0; // subclasses report their own state
	}
	public final void draw(Graphics graphics) {
		if (!hidden) {
			graphics.drawImage(frames[frameIndex], screenX, screenY,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
