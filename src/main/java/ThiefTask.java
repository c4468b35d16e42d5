import java.util.TimerTask;

/**********************************************************************************************/
class ThiefTask extends TimerTask {
	/**********************************************************************************************/
	private ThiefMIDlet midlet;
	public int lastTick;

	public ThiefTask(ThiefMIDlet midlet) {
		this.midlet = midlet;
	}

	public synchronized void run() {
		// see if it's time to move on to the next tick
		int now = (int)System.currentTimeMillis();
		// A zero lastTick starts the clock; otherwise update runs once per elapsed 125 ms step,
		// catching up missed steps before a single redraw.
		while (lastTick == 0 || now - lastTick >= 125) {
			try {
				midlet.update();
			}
			catch (Exception e) {}
			if (lastTick == 0) lastTick = (int)System.currentTimeMillis();
			else              lastTick += 125;
		}
		ThiefMIDlet.thief.syncKeys();
	}
}
