/*
 * Shows a logo centred on white, then on its own thread swaps to a second logo after two seconds.
 * After two more seconds it creates the RaceCanvas, stores it in the owner's gameScreen and calls
 * switchScreen(11).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements Runnable
{
	MainMidlet owner;
	Thread thread;
	Image logo;
	
	public SplashCanvas(final MainMidlet owner)
	{
		this.owner = owner;
		try {
			this.logo = Image.createImage("/CompanyLogo.i");
		}
		catch (Exception e) {
			System.out.println("logo image not found\n" + e);
		}
		this.setFullScreenMode(true);
	}
	
	public final void paint(final Graphics graphics) {
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Anchoring BOTTOM at half height plus half the logo height centres the logo vertically.
		graphics.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2 + this.logo.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
	}
	
	public final void run() {
		try {
			Thread.sleep(2000L);
			this.logo = Image.createImage("/CompanyLogo1.i");
			this.repaint();
			Thread.sleep(2000L);
		}
		catch (Exception ex) {}
		this.repaint();
		this.serviceRepaints();
		(this.owner.gameScreen = new RaceCanvas(this.owner)).switchScreen(11);
		System.gc();
	}
}
