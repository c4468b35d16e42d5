import java.util.TimerTask;

/**********************************************************************************************/
class ThiefTask extends TimerTask {
	/**********************************************************************************************/
	private ThiefMIDlet midlet;
	public int nextTick;

	public ThiefTask(ThiefMIDlet midlet) {
		this.midlet = midlet;
	}

	public synchronized void run() {
		// see if it's time to move on to the next tick
		int now = (int)System.currentTimeMillis();
		// A zero nextTick starts the clock; otherwise update runs once per elapsed 125 ms step,
		// catching up missed steps before a single redraw.
		while (nextTick == 0 || now - nextTick >= 125) {
			try {
				midlet.update();
			}
			catch (Exception e) {}
			if (nextTick == 0) nextTick = (int)System.currentTimeMillis();
			else              nextTick += 125;
		}
		ThiefMIDlet.thief.syncKeys();
	}
}
