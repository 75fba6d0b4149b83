/*
 * Drives one opponent car on the road. loadCar picks a random model and palette pair that differs
 * from RaceCanvas's current carType/paletteIndex pair, and builds that car's frames through
 * PngEncoder. Each frame, getState advances the car and turns its distance ahead of
 * RaceCanvas.roadRenderer into a near, far or farthest frame and a screen x. collide then tests a
 * hit box sized for the current frame against a fixed screen strip, and either reports a hit
 * through RaceCanvas.carHit and the lane flags or pushes the car sideways. The images, palette and
 * frame data are static and shared by all instances, so loadCar has to run before the positional
 * constructor for it to receive loaded frames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class CarSprite extends Sprite.SpriteObject
{
	int speed;
	int step;
	/**
	 * Slots 0–4 hold near frames, 5–9 far frames and 10 the farthest frame. loadCar fills only
	 * slots 0, 2, 4, 5, 7, 9 and 10; the other slots stay null.
	 */
	public static Image[] images;
	static byte[] paletteData;
	/**
	 * Scratch buffer that loadCar reuses, holding the near, then the far, then the farthest frame
	 * data in turn.
	 */
	static byte[] frameData;
	int accel;
	int maxSpeed;
	int posFixed;
	/**
	 * Compared with RaceCanvas.roadRenderer.distance in getState, where the gap is shifted right
	 * by 16 to get whole units.
	 */
	long distance;
	int hitX;
	int hitWidth;
	int hitHeight;
	boolean stopped;
	boolean leftLaneHit;
	boolean rightLaneHit;
	boolean moved;
	int roadWidth;
	int roadCentre;
	int spacing;
	/**
	 * carIndex runs from 0 to 14. carRow = carIndex / 5 selects the model resources and carCol =
	 * carIndex % 5 selects the palette. For example, 13 gives row 2 and column 3, which loads
	 * "/Car3Pal4.p".
	 */
	static int carIndex;
	static int carRow;
	static int carCol;
	static int lastCarIndex;
	
	public CarSprite() {
		this.speed = 0;
		this.step = 0;
		this.accel = 0;
		this.maxSpeed = 18874368;
		this.distance = 0L;
		this.moved = false;
	}
	
	public CarSprite(final int screenX, final int screenY, final int x, final int y, final int z) {
		super(0, 1, 5, z, screenX, screenY, 0, 0, 12, x, y, 0);
		this.speed = 0;
		this.step = 0;
		this.accel = 0;
		this.maxSpeed = 18874368;
		this.distance = 0L;
		this.moved = false;
		// Passes the static images array as it stands at construction time.
		this.setFrames(CarSprite.images);
	}
	
	public static final void loadCar() throws IOException {
		// The excluded index is built the same way as carIndex, so carType plays the role of the
		// row and paletteIndex the column. The loop redraws until it gets another of the 15
		// values.
		CarSprite.lastCarIndex = RaceCanvas.carType * 5 + RaceCanvas.paletteIndex;
		do {
			// Math.abs of the remainder by 15 keeps the result in 0..14, even when nextInt is
			// negative.
			CarSprite.carIndex = Math.abs(RaceCanvas.random.nextInt() % 15);
		} while (CarSprite.carIndex == CarSprite.lastCarIndex);
		CarSprite.carRow = CarSprite.carIndex / 5;
		CarSprite.carCol = CarSprite.carIndex % 5;
		
		CarSprite.paletteData = PngEncoder.readResource("/Car" + (CarSprite.carRow + 1) + "Pal" + (CarSprite.carCol + 1) + ".p");
		CarSprite.frameData = PngEncoder.readResource("/Car" + (CarSprite.carRow + 1) + "Near.d");
		// Number of palette entries for each model row: 18 for row 0, 16 for row 1 and 20 for row
		// 2. The value is passed to every encodeImage call below.
		if (CarSprite.carRow == 0) {
			RaceCanvas.paletteSize = 18;
		}
		else if (CarSprite.carRow == 1) {
			RaceCanvas.paletteSize = 16;
		}
		else {
			RaceCanvas.paletteSize = 20;
		}
		CarSprite.images = new Image[11];
		// Near frames are 61x35. Slots 0 and 2 take stored frames 0 and 2 unchanged. Slot 4 takes
		// frame 2 through transform 4, which reverses every row to give a left-right mirror. A
		// transparent count of 0 makes palette index 0 transparent.
		for (int i = 0; i <= 4; ++i) {
			if (i == 0 || i == 2) {
				CarSprite.images[i] = PngEncoder.encodeImage(61, 35, RaceCanvas.paletteSize, CarSprite.frameData, CarSprite.paletteData, 0, 0, i, 0);
			}
			else if (i == 4) {
				CarSprite.images[i] = PngEncoder.encodeImage(61, 35, RaceCanvas.paletteSize, CarSprite.frameData, CarSprite.paletteData, 0, 4, i - 2, 0);
			}
		}
		CarSprite.frameData = PngEncoder.readResource("/Car" + (CarSprite.carRow + 1) + "Far.d");
		// Far frames are 35x20 and follow the same pattern: slot 5 is frame 0, slot 7 is frame 2,
		// and slot 9 is frame 2 mirrored (i - 7 = 2).
		for (int i = 5; i <= 9; ++i) {
			if (i == 5 || i == 7) {
				CarSprite.images[i] = PngEncoder.encodeImage(35, 20, RaceCanvas.paletteSize, CarSprite.frameData, CarSprite.paletteData, 0, 0, i - 5, 0);
			}
			else if (i == 9) {
				CarSprite.images[i] = PngEncoder.encodeImage(35, 20, RaceCanvas.paletteSize, CarSprite.frameData, CarSprite.paletteData, 0, 4, i - 7, 0);
			}
		}
		CarSprite.frameData = PngEncoder.readResource("/Car" + (CarSprite.carRow + 1) + "Farthest.d");
		CarSprite.images[10] = PngEncoder.encodeImage(12, 8, RaceCanvas.paletteSize, CarSprite.frameData, CarSprite.paletteData, 0, 0, 0, 0);
	}
	
	/**
	 * Does not clear distance. posFixed is recomputed from the current screenX.
	 */
	public final void reset() {
		this.speed = 0;
		this.step = 0;
		this.accel = 0;
		this.posFixed = this.screenX << 16;
		this.frameIndex = 0;
		this.hidden = false;
	}
	
	public final int getState() {
		// The car stands still for the first 30 frames. From frame 61 on, every 12th frame picks
		// one of three accelerations, but only while speed is at or below maxSpeed and the car
		// isn't stopped; otherwise accel turns negative so speed falls.
		if (RaceCanvas.frame > 30) {
			if (this.speed <= this.maxSpeed && !this.stopped) {
				if (RaceCanvas.frame % 12 == 0 && RaceCanvas.frame > 60) {
					final int abs = Math.abs(RaceCanvas.random.nextInt() % 3);
					if (abs == 0) {
						this.accel = 268435456;
					}
					else if (abs == 1) {
						this.accel = 536870912;
					}
					else {
						this.accel = 805306368;
					}
				}
			}
			else {
				this.accel = -536870912;
			}
			// Speed changes only every fifth frame. step is recomputed every frame and added to
			// distance; the clamp keeps speed from going below zero.
			if (RaceCanvas.frame % 5 == 0) {
				this.speed += RoadRenderer.fixedMul(this.accel, 83);
			}
			if (this.speed < 0) {
				this.speed = 0;
			}
			this.step = RoadRenderer.fixedMul(this.speed, 83) << 6;
			this.distance += this.step;
		}
		this.hidden = false;
		// Subtraction binds tighter than >>, so each band test works on (distance - road distance)
		// >> 16. A negative gap, with the car behind, also falls into this near band.
		if (this.distance - RaceCanvas.roadRenderer.distance >> 16 <= 100L) {
			// On arrival from a far frame (5–9), subtracting 5 keeps the pose. The car is then
			// placed a quarter of the road width left or right of the road centre, depending on
			// which side of the centre screenX + 21 lay.
			if (this.frameIndex > 4 && this.frameIndex < 10) {
				this.frameIndex -= 5;
				this.roadWidth = RoadRenderer.segmentImages[15 >> RoadRenderer.stepShift][RoadRenderer.texPos >> RoadRenderer.texShift >> 16].getWidth();
				this.roadCentre = RoadRenderer.baseX + RoadRenderer.baseY + RoadRenderer.skew >> 16;
				if (this.screenX + 21 < this.roadCentre) {
					this.screenX = this.roadCentre - this.roadWidth / 4;
				}
				else {
					this.screenX = this.roadCentre + this.roadWidth / 4;
				}
				// If that spot overlaps the strip that collide tests, the car is moved clear. A
				// car straddling x = 66 goes to 44, and one strictly between 66 and 110 goes to
				// 132.
				if (this.screenX < 66 && this.screenX + 38 > 66) {
					this.screenX = 44;
				}
				else if (this.screenX < 110 && this.screenX > 66) {
					this.screenX = 132;
				}
			}
		}
		else if (this.distance - RaceCanvas.roadRenderer.distance >> 16 <= 800L && this.distance - RaceCanvas.roadRenderer.distance >> 16 > 100L) {
			if (this.frameIndex < 5) {
				this.frameIndex += 5;
				if (this.screenX + 17 < RoadRenderer.markerBX) {
					this.screenX = RoadRenderer.markerBX - RoadRenderer.markerBWidth / 4 + (Math.abs(RaceCanvas.random.nextInt() % 7) - 3);
				}
				else {
					this.screenX = RoadRenderer.markerBX + 4 + (Math.abs(RaceCanvas.random.nextInt() % 7) - 3);
				}
				this.posFixed = this.screenX << 16;
				this.moved = true;
			}
			else if (this.frameIndex == 10) {
				this.frameIndex = 5;
			}
		}
		else if (this.distance - RaceCanvas.roadRenderer.distance >> 16 < 1400L && this.distance - RaceCanvas.roadRenderer.distance >> 16 > 800L) {
			this.frameIndex = 10;
			this.screenX = RoadRenderer.markerAX - RoadRenderer.markerAWidth / 4;
			this.posFixed = this.screenX << 16;
			this.moved = true;
		}
		else {
			this.hidden = true;
			if (this.distance - RaceCanvas.roadRenderer.distance >> 16 < 1400L) {
				this.screenY = 118;
			}
		}
		// These pins run on every call after the band logic, so far and farthest cars keep
		// following the markers. For far frames, the marker-B side is chosen again from the
		// current x, with no jitter.
		if (this.frameIndex == 10) {
			this.screenX = RoadRenderer.markerAX - RoadRenderer.markerAWidth / 4;
			this.posFixed = this.screenX << 16;
		}
		else if (this.frameIndex >= 5 && this.frameIndex <= 9) {
			if (this.screenX + 17 < RoadRenderer.markerBX) {
				this.screenX = RoadRenderer.markerBX - RoadRenderer.markerBWidth / 4;
			}
			else {
				this.screenX = RoadRenderer.markerBX + 4;
			}
			this.posFixed = this.screenX << 16;
		}
		// The return value is always 0.
		return 0;
	}
	
	/**
	 * Near frame 0 uses a box inset 11 px and 38 wide. Frames 1 and 2 use an inset of 4 and a
	 * width of 51. All others use the full sprite width. Height is 33 for near frames, 18 for far
	 * and 6 for farthest.
	 */
	public final void collide(final int mode) {
		this.hitX = this.screenX;
		this.hitWidth = this.width;
		if (this.frameIndex == 0) {
			this.hitX = this.screenX + 11;
			this.hitWidth = 38;
		}
		else if (this.frameIndex == 1 || this.frameIndex == 2) {
			this.hitX = this.screenX + 4;
			this.hitWidth = 51;
		}
		if (this.frameIndex >= 0 && this.frameIndex <= 4) {
			this.hitHeight = 33;
		}
		else if (this.frameIndex >= 5 && this.frameIndex <= 9) {
			this.hitHeight = 18;
		}
		else {
			this.hitHeight = 6;
		}
		// Mode 0 only reports, and only near frames can register a hit. carHit is overwritten on
		// every mode-0 call, whether or not there is a hit.
		if (mode == 0) {
			if (this.frameIndex < 5) {
				// A hit needs the box to straddle x = 66 or to start strictly between 66 and 110.
				// Vertically, its bottom must lie in 151..183, or the box must span y = 184. For
				// example, screenY 140 with height 33 puts the bottom at 173, which counts.
				if ((this.hitX < 66 && this.hitX + this.hitWidth > 66 && ((this.screenY + this.hitHeight > 150 && this.screenY + this.hitHeight < 184) || (this.screenY < 184 && this.screenY + this.hitHeight > 184))) || (this.hitX < 110 && this.hitX > 66 && ((this.screenY + this.hitHeight > 150 && this.screenY + this.hitHeight < 184) || (this.screenY < 184 && this.screenY + this.hitHeight > 184)))) {
					if (this.hitX < 66) {
						this.leftLaneHit = true;
						this.rightLaneHit = false;
					}
					else {
						this.rightLaneHit = true;
						this.leftLaneHit = false;
					}
					RaceCanvas.carHit = true;
				}
				else {
					this.rightLaneHit = false;
					this.leftLaneHit = false;
					RaceCanvas.carHit = false;
				}
			}
			else {
				this.rightLaneHit = false;
				this.leftLaneHit = false;
				RaceCanvas.carHit = false;
			}
			return;
		}
		// Any other mode moves instead of reporting. On overlap the car shifts 3 px, left when
		// hitX < 66 and right otherwise, and posFixed is updated to match.
		if ((this.hitX < 66 && this.hitX + this.hitWidth > 66 && ((this.screenY + this.hitHeight > 150 && this.screenY + this.hitHeight < 184) || (this.screenY < 184 && this.screenY + this.hitHeight > 184))) || (this.hitX < 110 && this.hitX > 66 && ((this.screenY + this.hitHeight > 150 && this.screenY + this.hitHeight < 184) || (this.screenY < 184 && this.screenY + this.hitHeight > 184)))) {
			if (this.hitX < 66) {
				this.screenX -= 3;
				this.posFixed = this.screenX << 16;
			}
			else {
				this.screenX += 3;
				this.posFixed = this.screenX << 16;
			}
		}
	}
}
