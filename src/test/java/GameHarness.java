import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game as the program itself is started, in MicroEmulator's headless mode, and drives
 * it tick by tick from the test thread: the MIDlet's own timer is cancelled.
 */
public class GameHarness
{
	static Image screen;

	/**
	 * Starts a new ThiefMIDlet (the one running before is destroyed) with an empty record store
	 * and zero option flags, level and progress, and waits until it is shown on screen 0.
	 */
	public static ThiefMIDlet start() throws Exception
	{
		ThiefMIDlet.flags = 0;
		ThiefMIDlet.level = 0;
		ThiefMIDlet.progress = 0;
		ThiefMIDlet.replaying = false;
		// The tick count is static too: left over, it would let the new timer's first run leave screen 0.
		ThiefMIDlet.tick = 0;
		// Headless.main returns once the MIDlet is constructed; startApp follows on another thread.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ThiefMIDlet",
				"--propertiesjad", "Thief.jad"});
		ThiefMIDlet.timer.cancel();
		// Waits for a run of the task that may be under way.
		synchronized (ThiefMIDlet.task)
		{
		}
		for (int i = 0; i < 500 && !ThiefMIDlet.thief.isShown(); i++)
		{
			Thread.sleep(10);
		}
		if (screen == null)
		{
			screen = Image.createImage(128, 128);
		}
		return Thief.midlet;
	}

	/** Starts a new MIDlet and ticks until its main menu has opened and taken its place. */
	public static ThiefMIDlet mainMenu() throws Exception
	{
		ThiefMIDlet midlet = start();
		for (int i = 0; i < 200 && ThiefMIDlet.screenState != 4; i++)
		{
			tick(1);
		}
		tick(8);
		return midlet;
	}

	/**
	 * Runs n ticks as ThiefTask does: update(), then Thief.syncKeys() (which latches the keys and
	 * repaints on the emulator's event thread); the screen is also painted here, so that a fault in
	 * paint fails the test. Stops after the tick that destroys the MIDlet (on screen 37).
	 */
	public static void tick(int n)
	{
		for (int i = 0; i < n; i++)
		{
			boolean exiting = ThiefMIDlet.screenState == 37;
			Thief.midlet.update();
			if (exiting)
			{
				return;
			}
			ThiefMIDlet.thief.syncKeys();
			Thief.midlet.paint(screen.getGraphics());
		}
	}

	/**
	 * Presses and releases a key (a key code as the phone gives it: '0'..'9', '*', '#', -6, -7)
	 * over two ticks; the second tick's update() is the one that sees the key.
	 */
	public static void press(int keyCode)
	{
		ThiefMIDlet.thief.keyPressed(keyCode);
		tick(1);
		ThiefMIDlet.thief.keyReleased(keyCode);
		tick(1);
	}
}
