package Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vector of SpriteObject with room for 20 that grows by 5.
 */
public class SpriteList extends Vector {
	public SpriteList(){
		super(20, 5);
	}
	int drawnCount = 0;
	/**
	 * Counts the sprites drawn here; drawRemaining starts at that count, so visible sprites must
	 * be the leading entries and the two calls must come in pairs.
	 */
	public final void drawVisible(Graphics graphics) {
		for (int i = 0; i < size(); ++i) {
			try {
				// cast the sprite Object to our sprite data type
				if (((SpriteObject) elementAt(i)).screenY <= 150) {
					((SpriteObject) elementAt(i)).draw(graphics);
					// count drawn sprites
					drawnCount++;
				}
			} catch (Exception e) {
			}
		}
	}
	public final void drawRemaining(Graphics graphics) {
		for (int i = drawnCount; i < size(); ++i) {
			try {
				// cast the sprite Object to our sprite data type
				((SpriteObject) elementAt(i)).draw(graphics);
			} catch (Exception e) {
			}
		}
		// reset after done
		drawnCount = 0;
	}
	/**
	 * 
	 * @param sprite
	 *            Sprite to insert
	 * @return index at which the Sprite was inserted
	 */
	public final int insertSorted(SpriteObject sprite) {
		int first = 0;
		int last = size();
		int secondCheckIndex = 0;
		int newDepth = sprite.sortKey;
		// Starting above newDepth makes an empty list insert at index 0.
		int existingDepth = newDepth + 1;
		// repeat search while more than one spot to check
		while (last > first) {
			secondCheckIndex = (first + last) / 2;
			existingDepth = (((SpriteObject) elementAt(secondCheckIndex))).sortKey;
			if (newDepth < existingDepth)
				last = secondCheckIndex;
			else
				first = secondCheckIndex + 1;
			// we're done, an entry already exists
			if (newDepth == existingDepth)
				break;
		}
		// insert the counter to get on the right side based on the last check
		if (newDepth >= existingDepth)
			secondCheckIndex++;
		// E.g. keys 10, 20, 30 and new key 25: checks 20, then 30, inserts at 2. An equal key goes
		// right after the match found.
		insertElementAt(sprite, secondCheckIndex);
		return secondCheckIndex;
	}
}
