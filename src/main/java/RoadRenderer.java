import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RoadRenderer
{
	// the road runs from the horizon down to the meter at y 190, one line a screen line, counted from the bottom
	static final int HORIZON = 70;
	static final int LINES = 120;
	// each track: the length of a stretch in units, then its curve (-3 sharp left to 3 sharp right)
	static final int[][] TRACKS = {
		{ 4000, 0, 3000, 1, 4000, 0, 3000, -1, 5000, 0, 3000, 2, 4000, 0 },
		{ 3000, 0, 3000, 2, 2000, -2, 3000, 0, 3000, 3, 2000, 0, 3000, -3, 4000, 0, 4000, 1 },
		{ 5000, 0, 4000, -1, 3000, 1, 5000, 0, 4000, -2, 6000, 0 },
		{ 3000, 0, 2000, 2, 2000, 0, 2000, -2, 3000, 0, 4000, 1, 3000, -1, 5000, 0, 4000, 2 },
		{ 3000, 0, 2000, 3, 2000, 0, 2000, -3, 2000, 0, 3000, 2, 3000, -2, 4000, 0, 3000, 3, 5000, 0 }
	};
	static Image[] carImages;
	static Image[][] segmentImages;
	static int baseSpeedLimit;
	// the player's row: baseX the screen's centre, baseY the shift of the player's place, skew the curve's bend
	static int baseX;
	static int baseY;
	static int skew;
	/**
	 * Lines share a road strip in bands of 1 << stepShift, 4 lines each, so 120 lines need 30
	 * bands.
	 */
	static int stepShift = 2;
	/**
	 * Stripes switch every 1 << texShift units: positions 0 to 127 take one shade and 128 to 255
	 * the other.
	 */
	static int texShift = 7;
	static int texPos;
	// the far row (cars 800 to 1400 units ahead) and the middle row (100 to 800)
	static int markerAX;
	static int markerAWidth;
	static int markerBX;
	static int markerBWidth;
	long distance;
	int speed;
	int accel;
	int steerRate;
	boolean steerLeft;
	boolean steerRight;
	boolean finishInSight;
	int finishLineY;
	int[] lastLine;
	int[] lineDrift;
	int[] track;
	int trackLength;
	int posX;
	int bgX;
	int steerTime;
	
	public RoadRenderer() {
		this.lastLine = new int[LINES];
		this.lineDrift = new int[LINES];
	}
	
	/**
	 * This is a 16.16 fixed-point product, widened to long so the 32-bit multiply cannot overflow.
	 * For example, 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
	 */
	static final int fixedMul(final int a, final int b) {
		return (int)((long)a * b >> 16);
	}
	
	static final int lineWidth(final int line) {
		return 172 - line * 170 / LINES;
	}
	
	public final void loadTextures(final int track) {
		RoadRenderer.segmentImages = new Image[LINES >> RoadRenderer.stepShift][2];
		// Each band gets two strips of different shades, picked by phase as the road moves.
		for (int band = 0; band < RoadRenderer.segmentImages.length; ++band) {
			// A band's strip is as wide as the road at the band's middle line, band * 4 + 2.
			final int width = lineWidth((band << RoadRenderer.stepShift) + (1 << RoadRenderer.stepShift >> 1));
			for (int phase = 0; phase <= 1; ++phase) {
				final Image strip = Image.createImage(width, 1);
				final Graphics graphics = strip.getGraphics();
				graphics.setColor(phase == 0 ? 0x60606c : 0x54545e);
				graphics.fillRect(0, 0, width, 1);
				// kerbs on both edges, a dashed line in the middle
				graphics.setColor(phase == 0 ? 0xe02020 : 0xf0f0f0);
				graphics.fillRect(0, 0, width / 12 + 1, 1);
				graphics.fillRect(width - width / 12 - 1, 0, width / 12 + 1, 1);
				if (phase == 0) {
					graphics.setColor(0xf0f0f0);
					graphics.fillRect(width / 2 - width / 60, 0, width / 30 + 1, 1);
				}
				RoadRenderer.segmentImages[band][phase] = strip;
			}
		}
	}
	
	public final void reset(final int track) {
		// Tracks are numbered from 1. The length sums the even entries, so the first track is
		// 26000 units long.
		this.track = RoadRenderer.TRACKS[track - 1];
		this.trackLength = 0;
		for (int i = 0; i < this.track.length; i += 2) {
			this.trackLength += this.track[i];
		}
		this.distance = 0L;
		this.speed = 0;
		this.posX = 0;
		this.bgX = 0;
		this.steerTime = 0;
		this.steerLeft = false;
		this.steerRight = false;
		this.finishInSight = false;
		this.finishLineY = 0;
	}
	
	/**
	 * Walks down to the stretch holding the given unit; past the track's end the road is straight.
	 */
	final int curveAt(long units) {
		for (int i = 0; i < this.track.length; i += 2) {
			if (units < this.track[i]) {
				return this.track[i + 1];
			}
			units -= this.track[i];
		}
		return 0;
	}
	
	public final void render(final Graphics graphics) {
		graphics.setColor(0x101028);
		graphics.fillRect(0, 0, 176, HORIZON - 60);
		// the track's background slides sideways in curves
		int x = -(this.bgX >> 16) % 176;
		// Java's % keeps the sign, so x is moved into -175..0. The tile drawn there and the one
		// 176 pixels on then cover the screen.
		if (x > 0) {
			x -= 176;
		}
		for (; x < 176; x += 176) {
			graphics.drawImage(RaceCanvas.backgrounds[RaceCanvas.trackIndex - 1], x, HORIZON - 60, 0);
		}
		final long units = this.distance >> 16;
		int bend = 0;
		int bendStep = 0;
		for (int line = 0; line < LINES; ++line) {
			final int y = HORIZON + LINES - 1 - line;
			// The distance ahead, in units, shown on this line: 546 at the bottom line and 65536
			// at the top.
			final int depth = 65536 / (LINES - line);
			// the curve ahead bends the road, each line easing into its new place
			bendStep += this.curveAt(units + depth) * 216;
			// The curve feeds a step that feeds the bend, so a steady curve bends the far lines
			// more and more.
			bend += bendStep;
			// Each frame closes a quarter of the gap to the new bend, so the start of a curve
			// eases in rather than jumping.
			this.lineDrift[line] += bend - this.lineDrift[line] >> 2;
			final int shift = (int)((long)this.posX * lineWidth(line) / lineWidth(15));
			// The road position is wrapped to 0..255 and kept in 16.16. The phase is 0 below 128
			// and 1 from 128 on.
			final int tex = (int)(units + depth & (2 << RoadRenderer.texShift) - 1) << 16;
			final int phase = tex >> RoadRenderer.texShift >> 16;
			final int centre = (88 << 16) - shift + this.lineDrift[line];
			graphics.setColor(phase == 0 ? 0x246a24 : 0x1c581c);
			graphics.fillRect(0, y, 176, 1);
			graphics.drawImage(RoadRenderer.segmentImages[line >> RoadRenderer.stepShift][phase], centre >> 16, y, Graphics.HCENTER | Graphics.TOP);
			this.lastLine[line] = centre >> 16;
			if (line == 15) {
				RoadRenderer.baseX = 88 << 16;
				RoadRenderer.baseY = -shift;
				RoadRenderer.skew = this.lineDrift[line];
				RoadRenderer.texPos = tex;
			}
		}
		RoadRenderer.markerAX = this.lastLine[49];
		RoadRenderer.markerAWidth = lineWidth(49);
		RoadRenderer.markerBX = this.lastLine[29];
		RoadRenderer.markerBWidth = lineWidth(29);
	}
	
	public final void renderCar(final Graphics graphics) {
		// Frame 0 is straight, 1 and 2 are mild and hard left, 3 and 4 the same to the right.
		// Steering for more than 3 steps counts as hard.
		int frame = 0;
		if (this.steerTime > 0) {
			frame = this.steerTime > 3 ? 2 : 1;
			if (this.steerRight) {
				frame += 2;
			}
		}
		graphics.drawImage(RoadRenderer.carImages[frame], 88, 150, Graphics.HCENTER | Graphics.TOP);
		if (RaceCanvas.nitroOn) {
			graphics.drawImage(RaceCanvas.boosterImages[frame == 0 ? 0 : 1], frame == 0 ? 88 : 70, 172, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	public final void stepPhysics(final int ms) {
		final int curve = this.curveAt(this.distance >> 16);
		// Half the road's width at the player's row, in 16.16: 151 << 15 is 75.5 pixels.
		final int halfWidth = lineWidth(15) << 15;
		int limit = RoadRenderer.baseSpeedLimit;
		if (RaceCanvas.nitroOn) {
			// nitro passes the limit while the meter drains
			limit += 24 << 20;
			// The meter drops 2 each step whatever ms is, and nitro switches off at 0.
			RaceCanvas.nitroBar -= 2;
			if (RaceCanvas.nitroBar <= 0) {
				RaceCanvas.nitroBar = 0;
				RaceCanvas.nitroOn = false;
			}
		}
		// The halving comes after the nitro bonus, so off the road that bonus is halved too.
		if (this.posX > halfWidth || this.posX < -halfWidth) {
			limit >>= 1; // off the road
		}
		if (RaceCanvas.brakeHeld) {
			// Braking takes three times the acceleration and may go below zero until the clamp
			// further on.
			this.speed -= fixedMul(this.accel, ms) * 3;
		}
		else if (this.speed < limit) {
			// Speed moves toward the limit from either side without passing it.
			this.speed = Math.min(this.speed + fixedMul(this.accel, ms), limit);
		}
		else {
			this.speed = Math.max(this.speed - fixedMul(this.accel, ms), limit);
		}
		for (int i = 0; i <= 3; ++i) {
			if (!RaceCanvas.opponents[i].hidden) {
				// Every car in sight is tested, so each car hit in this step costs another eighth
				// of the speed.
				RaceCanvas.opponents[i].collide(0);
				if (RaceCanvas.carHit) {
					// a hit costs speed and pushes the other car aside
					this.speed -= this.speed >> 3;
					RaceCanvas.opponents[i].collide(1);
				}
			}
		}
		if (this.speed < 0) {
			this.speed = 0;
		}
		// steering moves the car across the road, the curve pushes it outward
		final int lastX = this.posX >> 16;
		if (this.steerLeft || this.steerRight) {
			++this.steerTime;
			// The sideways step grows with speed and steerRate. steerTime counts the held steps
			// that pick the car's frame.
			this.posX += (this.steerLeft ? -1 : 1) * (this.speed >> 10) * (this.steerRate + 3);
		}
		else {
			this.steerTime = 0;
		}
		this.posX -= curve * (this.speed >> 11);
		// The car may leave the road by at most 30 pixels on either side.
		this.posX = Math.max(-halfWidth - (30 << 16), Math.min(this.posX, halfWidth + (30 << 16)));
		// the cars beside the player move with the road
		for (int i = 0; i <= 3; ++i) {
			// Only cars with frameIndex under 5 move, by the player's pixel shift in this step.
			// posFixed is kept equal to screenX in 16.16.
			if (RaceCanvas.opponents[i].frameIndex < 5) {
				RaceCanvas.opponents[i].screenX -= (this.posX >> 16) - lastX;
				RaceCanvas.opponents[i].posFixed = RaceCanvas.opponents[i].screenX << 16;
			}
		}
		this.bgX += curve * (this.speed >> 10);
		// The product of speed and ms, times 64, is added to distance, which counts units in
		// 16.16.
		this.distance += fixedMul(this.speed, ms) << 6;
		// the finish line comes into sight and moves down the screen
		final long remaining = this.trackLength - (this.distance >> 16);
		// The line comes into sight 1400 units before the end.
		if (!this.finishInSight && this.finishLineY == 0 && remaining < 1400L) {
			this.finishInSight = true;
		}
		if (this.finishInSight) {
			// The line drops as the end nears: 1400 units left puts it at y 116, and 300 left
			// gives 288, capped to 220. At or past the end it sits at 220.
			this.finishLineY = remaining > 0L ? (int)Math.min(HORIZON + 65536L / remaining, 220L) : 220;
		}
	}
}
