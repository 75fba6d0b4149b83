import Sprite.SpriteList;
import Sprite.SpriteObject;

public final class SpriteManager extends SpriteList {
	public final void update() {
		for (int i = 0; i < this.size();) {
			try {
				SpriteObject sprite = (SpriteObject) this.elementAt(i);
				int state = sprite.getState();
				// Frames 0-4 add 35, 5-9 add 20, others 8; e.g. screenY 100 at frame 3 gives
				// sortKey 135.
				if (sprite.frameIndex <= 4)
					sprite.offset = 35;
				else if (sprite.frameIndex <= 9)
					sprite.offset = 20;
				else
					sprite.offset = 8;
				sprite.sortKey = (sprite.screenY + sprite.offset);
				// i advances only when nothing was removed, since removal shifts the next sprite
				// into slot i.
				if ((state & 1) == 1) //lowest state bit set: drop the sprite
					this.removeElementAt(i);
				else
					i++;
			} catch (Exception ex) {
				// Skipping a failing element keeps the loop from retrying it forever.
				i++;
			}
		}
		sortByDepth();
	}
	/** insertion sort by ascending sortKey */
	public final void sortByDepth() {
		int first = 0;
		int last = this.size();
		for (int currentObject = first + 1; currentObject < last; currentObject++) { // first object automatically sorted
			int Vprev = (((SpriteObject) elementAt(currentObject - 1))).sortKey;
			int V = (((SpriteObject) elementAt(currentObject))).sortKey;
			// Shifting only strictly greater keys keeps equal keys in their existing order.
			if (V <= Vprev) { // particular object needs to be sorted into position
				SpriteObject Vobject = ((SpriteObject) elementAt(currentObject));
				int j;
				for (j = currentObject - 1; j >= first
						&& (((SpriteObject) elementAt(j))).sortKey > V; j--) {
					// copy over object to the right
					setElementAt(elementAt(j), j + 1);
				}
				// insert new object where the gap is
				setElementAt(Vobject, j + 1);
			}
		}
	}
}
