/*
 * Entry point of the MIDlet. The constructor creates the splash screen and the login commands.
 * startApp starts the splash thread only on its first call, so resuming from a pause does not
 * restart it; the splash later stores the RaceCanvas in gameScreen. showLogin and commandAction
 * make up the score-submission dialog. They copy the entered phone number, and in upload mode 2
 * the password, into gameScreen.saveData before calling loadScreen(32).
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener
{
	RaceCanvas gameScreen;
	SplashCanvas splash;
	Display display;
	TextField phoneField;
	TextField passwordField;
	Command loginCommand;
	Command cancelCommand;
	boolean firstStart;
	
	public MainMidlet()
	{
		this.firstStart = true;
		this.display = Display.getDisplay(this);
		this.loginCommand = new Command("Login", Command.HELP, 1);
		this.cancelCommand = new Command("Cancel", Command.BACK, 1);
		this.splash = new SplashCanvas(this);
	}
	
	public final void startApp() throws MIDletStateChangeException {
		if (this.firstStart) {
			this.firstStart = false;
			this.splash.thread = new Thread(this.splash);
			this.splash.thread.start();
			this.display.setCurrent(this.splash);
        }
	}
	
	public final void pauseApp() {
		
	}
	
	/**
	 * gameScreen stays null until the splash thread creates it. Any exception from the cancel call
	 * is swallowed, so System.gc still runs.
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			this.gameScreen.timer.cancel();
		}
		catch (Exception ex) {}
		System.gc();
	}
	
	// asks for the phone number, and in upload mode 2 for the password sent by SMS
	public final void showLogin() {
		Form form = new Form("Submit Score");
		this.phoneField = new TextField("Phone number", this.gameScreen.saveData.phoneNumber, 20, TextField.PHONENUMBER);
		form.append(this.phoneField);
		if (this.gameScreen.uploadMode == 2) {
			this.passwordField = new TextField("Password", "", 20, TextField.PASSWORD);
			form.append(this.passwordField);
		}
		form.addCommand(this.loginCommand);
		form.addCommand(this.cancelCommand);
		form.setCommandListener(this);
		this.display.setCurrent(form);
	}
	
	/**
	 * Cancel returns to the game without saving anything. The password is read only in upload mode
	 * 2, because only then does showLogin add that field to the form.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.cancelCommand) {
			this.display.setCurrent(this.gameScreen);
		}
		else if (command == this.loginCommand) {
			this.gameScreen.saveData.phoneNumber = this.phoneField.getString();
			if (this.gameScreen.uploadMode == 2)
				this.gameScreen.saveData.password = this.passwordField.getString();
			this.gameScreen.loadScreen(32);
			this.display.setCurrent(this.gameScreen);
		}
	}
}
