/*
 * Runs a 128x128 game MIDlet as a state machine keyed on screenState. The constructor loads the
 * first two text strings and the /r0 blob, shows screen 0 and starts a Timer with a 125 ms period.
 * update advances the current screen one tick and paint draws it; setScreen empties views and
 * builds the next screen, mostly a menu of triples read from resourceData. handleInput animates
 * and scrolls that menu, and a finished close slide calls setScreen with the chosen entry's
 * target. Progress is kept in one RecordStore record, and helpers cut bytes, ints and images from
 * resourceData or build PNG bytes in memory.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ThiefMIDlet extends MIDlet
{
	static Thief thief;
	static ThiefTask task;
	Image[] images = new Image[6];
	static Timer timer;
	static TextView[] views = new TextView[16];
	static Display display;
	/**
	 * Stays true until startApp runs; while it is set, paint draws nothing and update only checks
	 * visibility.
	 */
	static boolean paused = true;
	/**
	 * One slot per key code, 19 in all; pollKey clears every slot, so each press is consumed once.
	 */
	static boolean[] keyStates;
	/**
	 * Starts at -1, so the first setScreen sees no previous screen.
	 */
	static byte screenState = -1;
	static Font font;
	/**
	 * The loaded blob that readBytes, readInts and loadImage index into; loadResource replaces it,
	 * and every later offset then refers to the new blob.
	 */
	static byte[] resourceData;
	static byte[][] sounds;
	static byte flags;	// option bits, stored with the saved record; bit 0 mutes sound
	static boolean replaying;
	static byte level;
	static byte progress;
	/**
	 * String i occupies stringData from stringOffsets[i] up to stringOffsets[i + 1], so the array
	 * holds one more entry than there are strings.
	 */
	static short[] stringOffsets;
	static byte[] stringData;
	static int frameCounter;
	static int tick;
	/**
	 * Menu entries as triples of text index, target screen (-1 means handleInput returns the entry
	 * index) and layout flags.
	 */
	static byte[] menuItems = new byte[0];
	/**
	 * Total pixel height of the menu entries, 4 plus each visible row's height and 4 of spacing.
	 */
	static int contentHeight;
	/**
	 * Counts down from 16 by 2 while a menu opens; closeSlide counts up from 2 to 16 while it
	 * closes.
	 */
	static int openSlide;
	static int closeSlide;
	/**
	 * 0 or 1, set by the keys at keyMap[3] and keyMap[2]; it decides which half of a side-by-side
	 * pair can be selected.
	 */
	static int selectMode;
	/**
	 * Moves towards targetScroll by at most 12 pixels per handleInput call.
	 */
	static int scrollPos;
	static int selectedIndex;
	static int targetScroll;
	static int selectedY;
	static int animTicks;
	/**
	 * Key codes indexed by role: 0 up, 1 down, 2 and 3 the side choice, 4 select; each value
	 * indexes keyStates.
	 */
	static byte[] keyMap = new byte[11];
	/**
	 * expandKeyTags turns a keyMap value into the character at that position here.
	 */
	String keyChars = "0123456789#*";
	static Sound sound;
	
	public ThiefMIDlet()
	{
		// The text table is read before the large blob, and setScreen(0) runs before the Timer
		// starts, so screenState is set before the first tick.
		System.gc();
		keyStates = new boolean[19];
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		thief = new Thief(this);
		display = Display.getDisplay(this);
		task = new ThiefTask(this);
		// Only the first two strings are loaded now; update on screen 0 calls reloadStrings(true)
		// for the rest.
		reloadStrings(false);
		System.gc();
		loadResource("/r0", 16852);
		setScreen(0);
		timer = new Timer();
		timer.schedule(task, 0L, 125L);
		return;
	}

	public void readFully(InputStream in, byte[] array) throws IOException
	{
		// Reads until the array is full or read reports the end of the stream.
		int c = 0, p = 0;
		do
		{
			if (p == array.length || c == -1)
				break;
			p += (c = in.read(array, p, array.length - p));
		} while (true);
		return;
	}

	public void reloadStrings(boolean loadAll)
	{
		System.gc();
		loadStrings(loadAll, true);
		System.gc();
		return;
	}

	/**
	 * The text resource holds a total byte size, a string count, then the strings in readUTF form.
	 * Each char is cast to a byte, keeping only its low 8 bits. Offsets are cumulative: strings of
	 * 3 and 5 chars give offsets 0, 3 and 8. Any exception is swallowed and leaves whatever was
	 * read so far.
	 */
	public void loadStrings(boolean loadAll, boolean setDefaultCountry)
	{
		try
		{
			InputStream resource = getClass().getResourceAsStream("/text");
			DataInputStream stream = new DataInputStream(resource);
			int baseSize = stream.readInt();
			int stringCount = stream.readInt();
			if (!loadAll)
			{
				stringData = new byte[baseSize];
				// The arrays are sized only on the call with loadAll false; a later call
				// with true fills them in place, so the false call must come first.
				stringOffsets = new short[stringCount + 1];
			}
			// A full load rereads from the first string, so the first two strings are written
			// again with the same bytes at the same offsets.
			int limit = loadAll ? stringCount : 2;
			for (int i = 0; i < limit; i++)
			{
				char[] chars = stream.readUTF().toCharArray();
				for (int c = 0; c < chars.length; c++)
				{
					stringData[stringOffsets[i] + c] = (byte)chars[c];
				}
				stringOffsets[i + 1] = (short)(stringOffsets[i] + chars.length);
			}
			resource.close();
		}
		catch (Exception e)
		{
		}
		return;
	}

	/**
	 * Dropping the old array before allocating the new one lets the collector reclaim it first.
	 * The size comes from the caller; if the file is shorter, the tail stays zero, and read errors
	 * are swallowed.
	 */
	public void loadResource(String name, int size)
	{
		resourceData = null;
		System.gc();
		resourceData = new byte[size];
		try
		{
			System.gc();
			InputStream r = getClass().getResourceAsStream(name);
			readFully(r, resourceData);
			r.close();
			System.gc();
		}
		catch (Exception e)
		{
		}
		return;
	}

	/**
	 * Runs at most once, since sounds stays non-null afterwards.
	 */
	public void loadSounds()
	{
		if (sounds != null)
		{
			return;
		}
		sounds = new byte[10][];
		// 80 bytes give 20 big-endian ints, read as 10 pairs of offset and length into
		// resourceData.
		int[] table = readInts(15237, 80);
		for (int i = 0;i < 10; i++)
		{
			// A pair whose length is zero leaves its sound slot null, and playSound then ignores
			// that index.
			if (table[(i << 1) + 1] != 0)
			{
				sounds[i] = readBytes(table[(i << 1)], table[(i << 1) + 1]);
			}
		}
		return;
	}

	public void playSound(int index)
	{
		// Flag bit 0 mutes all playback; index -1 is let through only to stop the current sound.
		if ((flags & 1) == 0 && ((index == -1 || sounds[index] != null)))
		{
			if (sound != null)
			{
				sound.stop();
				sound = null;
			}
			if (index == -1)
			{
				return;
			}
			sound = new Sound(sounds[index], index < 0 ? 5 : 1);
			sound.init(sounds[index], index < 0 ? 5 : 1);
			sound.play(1);
		}
		return;
	}

	/**
	 * Returns true only when record 1 of the store exists and starts with version byte 1. If the
	 * store cannot be opened, false is returned and the fields keep their values.
	 */
	public boolean loadRecord()
	{
		boolean flag = false;
		try
		{
			RecordStore store = RecordStore.openRecordStore("Thief1", false);
			ByteArrayInputStream buf;
			try
			{
				buf = new ByteArrayInputStream(store.getRecord(1));
			}
			finally
			{
				// Closed when record 1 is missing too, so that the store can still be deleted.
				store.closeRecordStore();
			}
			if (buf.read() == 1)
			{
				buf.read();
				flags = (byte)buf.read();
				level = (byte)buf.read();
				progress = (byte)buf.read();
				buf.read(Thief.counters);
				// The high byte comes first: bytes 1 and 44 give (1 << 8) + 44 = 300.
				Thief.lootValue = (buf.read() << 8) + buf.read();
				Thief.scoreValue = (buf.read() << 8) + buf.read();
				Thief.bombCount = buf.read();
				flag = true;
			}
			buf.close();
		}
		catch (Exception e)
		{
			return flag;
		}
		return flag;
	}

	public void saveRecord()
	{
		// Writes only when thief exists and keyMap[0] differs from keyMap[1].
		if (thief != null && keyMap[0] != keyMap[1])
		{
			System.gc();
			try
			{
				// This layout must stay in step with loadRecord: version 1, a spare byte, flags,
				// level, progress, counters, then lootValue and scoreValue as 16-bit big-endian,
				// then bombCount.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				buf.write(1);
				buf.write(0);
				buf.write(flags);
				buf.write(level);
				buf.write(progress);
				buf.write(Thief.counters, 0, Thief.counters.length);
				// Only 16 bits are kept, so a lootValue or scoreValue above 65535 comes back
				// truncated.
				buf.write((Thief.lootValue >> 8) & 255);
				buf.write(Thief.lootValue & 255);
				buf.write((Thief.scoreValue >> 8) & 255);
				buf.write(Thief.scoreValue & 255);
				buf.write(Thief.bombCount & 255);
				buf.close();
				byte[] rec = buf.toByteArray();
				RecordStore store = RecordStore.openRecordStore("Thief1", true);
				try
				{
					// Record 1, the one loadRecord reads, is written over in place: a write that
					// fails keeps the old save.
					if (store.getNumRecords() == 0)
						store.addRecord(rec, 0, rec.length);
					else
						store.setRecord(1, rec, 0, rec.length);
				}
				finally
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e)
			{
			}
			task.lastTick = 0;
		}
		return;
	}

	/**
	 * Returns the highest pressed key index, or -1 when none is set. setScreen also calls it just
	 * to discard presses left over from the previous screen.
	 */
	public int pollKey()
	{
		int f = -1;
		for (int i = 0;i < 19; i++)
		{
			if (keyStates[i])
			{
				f = i;
			}
			keyStates[i] = false;
		}
		return f;
	}

	public void startApp()
	{
		display.setCurrent(thief);
		paused = false;
		return;
	}

	public void pauseApp()
	{
		paused = true;
		// Pausing during play while thief reports it is idle switches to the pause menu, screen
		// 14.
		if (screenState == 12 && thief != null && thief.isIdle())
		{
			returnToMenu();
		}
		return;
	}

	public void returnToMenu()
	{
		setScreen(14);
		return;
	}

	public void destroyApp(boolean unconditional)
	{
		pauseApp();
		timer.cancel();
		notifyDestroyed();
		return;
	}

	/**
	 * Several cases reassign screen, so screenState can end up different from the argument: 13
	 * ends on 38, whose next update calls setScreen(12). Cases that call setScreen recursively
	 * reassign screen afterwards, because the outer call writes screenState last and would
	 * otherwise undo the inner one.
	 */
	public void setScreen(int screen)
	{
		// Kept so that case 4 can tell whether it was entered from the intro screen 3.
		byte prevScreen = screenState;
		// Every view is dropped, so each case rebuilds all the views its screen paints.
		for (int i = 0; i < 16; i++)
		{
			views[i] = null;
		}
		System.gc();
		pollKey();
		switch (screen)
		{
			case 0:
			{
				views[0] = new TextView(this);
				views[0].setMessage(0, 1, 0, 128);
				views[0].color = 0xffffff;
				break;
			}
			case 1:
			{
				tick = 0;
				task.lastTick = 0;
				views[0] = new TextView(this);
				views[0].setImage(loadImage(0, 308));
				break;
			}
			case 2:
			{
				tick = 0;
				task.lastTick = 0;
				views[0] = new TextView(this);
				views[0].setImage(loadImage(308, 808));
				break;
			}
			case 3:
			{
				tick = 0;
				task.lastTick = 0;
				views[1] = new TextView(this);
				// The %N in strings 160 and 155 is replaced with "1" before display.
				views[1].setText(replaceAll(getString(160), "%N", "1"), 1, 0, 128);
				views[1].color = 0xffffff;
				views[2] = new TextView(this);
				views[2].setText(replaceAll(getString(155), "%N", "1"), 1, 0, 128);
				views[2].color = 0xffffff;
				try
				{
					images[0] = Image.createImage("/s0");
				}
				catch (Exception e)
				{
				}
				images[1] = Thief.images[0][19];
				images[4] = loadImage(1563, 236);
				break;
			}
			
			
			case 4:
			{
				if (prevScreen == 3)
				{
					// Coming from the intro replaces /r0 with the 208-byte /a0. All the menu
					// offsets read below fall within those 208 bytes.
					loadResource("/a0", 208);
				}
				if (thief != null)
				{
					thief.clearData();
				}
				if (images[5] != null)
				{
					images[5] = null;
				}
				if (images[0] == null)
				{
					try
					{
						images[0] = Image.createImage("/s0");
					}
					catch (Exception e)
					{
					}
				}
				// This and every later case read menu triples from /a0, so they rely on case 4
				// having loaded it.
				menuItems = readBytes(0, 15);
				buildMenu();
				break;
			}
			case 5:
			{
				menuItems = readBytes(123, 12);
				if (progress != 0)
				{
					// With saved progress, entry 1 leads to screen 23 and entry 0 becomes
					// selectable (layout 5).
					menuItems[4] = 23;
					menuItems[2] = 5;
				}
				buildMenu();
				break;
			}
			case 6:
			{
				menuItems = readBytes(15, 12);
				// Flag bit 0 picks string 40 or 39, which is put in place of %N in string 21; bit
				// 0x10 does the same for string 23 below.
				int i = (flags & 1) != 0 ? 40 : 39;
				byte[] textData = new byte[stringOffsets[i + 1] - stringOffsets[i]];
				System.arraycopy(stringData, stringOffsets[i], textData, 0, textData.length);
				byte[] text = replaceArgs(stringData, stringOffsets[21], stringOffsets[22], textData);
				views[2] = new TextView(this);
				views[2].setText(new String(text, 0, text.length), 1, 5, 107);
				views[2].image = images[1];
				i = (flags & 0x10) != 0 ? 40 : 39;
				textData = new byte[stringOffsets[i + 1] - stringOffsets[i]];
				System.arraycopy(stringData, stringOffsets[i], textData, 0, textData.length);
				text = replaceArgs(stringData, stringOffsets[23], stringOffsets[24], textData);
				views[3] = new TextView(this);
				views[3].setText(new String(text, 0, text.length), 1, 5, 107);
				views[3].image = images[1];
				buildMenu();
				break;
			}
			case 8:
			{
				menuItems = readBytes(27, 15);
				// The application name and vendor properties fill the %N slots of strings 59 and
				// 60.
				byte[] value = getAppProperty("MIDlet-Name").getBytes();
				byte[] text = replaceArgs(stringData, stringOffsets[59], stringOffsets[60], value);
				views[2] = new TextView(this);
				views[2].setText(new String(text, 0, text.length), 1, 4, 107);
				value = getAppProperty("MIDlet-Vendor").getBytes();
				text = replaceArgs(stringData, stringOffsets[60], stringOffsets[61], value);
				views[3] = new TextView(this);
				views[3].setText(new String(text, 0, text.length), 1, 4, 107);
				value = "1.3.1 30240 2005-08-04".getBytes();
				text = replaceArgs(stringData, stringOffsets[61], stringOffsets[62], value);
				views[4] = new TextView(this);
				views[4].setText(new String(text, 0, text.length), 1, 4, 107);
				buildMenu();
				break;
			}
			case 9:
			{
				menuItems = readBytes(51, 9);
				buildMenu();
				break;
			}
			case 10:
			{
				menuItems = readBytes(60, 9);
				buildMenu();
				break;
			}
			case 11:
			{
				menuItems = readBytes(69, 9);
				buildMenu();
				break;
			}
			
			
			case 12:
			{
				images[0] = null;
				thief.startLevel(progress);
				thief.updateCamera();
				break;
			}
			case 13:
			{
				progress = 0;
				replaying = false;
				resetProgress();
				saveRecord();
				screen = 38;
				break;
			}
			case 14:
			{
				if (thief != null)
				{
					menuItems = readBytes(150, 12);
					// Changes entry 1's layout to 6, which buildMenu draws but which is never
					// selectable.
					if (thief.isStateFlagSet())
					{
						menuItems[5] = 6;
					}
					buildMenu();
					openSlide = 0;
				}
				break;
			}
			case 15:
			{
				thief.refreshMenu();
				screen = 12;
				break;
			}
			case 16:
			{
				// A replayed level does not advance saved progress; the saved record is loaded
				// back and the main menu is shown.
				if (replaying)
				{
					replaying = false;
					loadRecord();
					setScreen(4);
					screen = 4;
					break;
				}
				// Progress rises by 2 per level, so progress 6 means the fourth level was just
				// finished: the finale screen 25 is shown and level becomes (6 >> 1) + 1 = 4,
				// computed before progress is cleared.
				if (progress + 1 + 1 == 4 * 2)
				{
					setScreen(25);
					resetProgress();
					level = (byte)((progress >> 1) + 1);
					progress = 0;
					screen = 25;
				}
				else
				{
					// From progress 2, reachedLevel is 2; progress then becomes 4, and since that
					// is 3 or more, flag 0x10 is set.
					byte reachedLevel = (byte)((progress >> 1) + 1);
					if (reachedLevel > level)
					{
						level = reachedLevel;
					}
					progress += 2;
					if (progress >= 3)
					{
						flags |= 0x10;
					}
					setScreen(12);
					screen = 12;
				}
				saveRecord();
				break;
			}
			case 18:
			{
				thief.showObjectives();
				screen = 12;
				break;
			}
			case 33:
			case 19:
			{
				screen = 38;
				if (replaying)
				{
					resetProgress();
					break;
				}
				loadRecord();
				break;
			}
			case 20:
			{
				setScreen(4);
				if (replaying)
				{
					loadRecord();
					replaying = false;
				}
				screen = 4;
				break;
			}
			case 21:
			{
				menuItems = readBytes(192, 12);
				buildMenu();
				break;
			}
			case 22:
			{
				if (level == 0)
				{
					menuItems = readBytes(135, 6);
				}
				else
				{
					byte[] levelNames = readBytes(204, 4);
					// Builds one triple per unlocked level with target -1, so update can turn the
					// returned index into a progress value, plus a last entry with text 18 that
					// leads to screen 5. With level 2 that is three entries, six bytes of levels
					// and three of back entry.
					menuItems = new byte[(level + 1) * 3];
					for (int i = 0; i < level; i++)
					{
						menuItems[i * 3] = levelNames[i];
						menuItems[i * 3 + 1] = -1;
						menuItems[i * 3 + 2] = 5;
					}
					menuItems[level * 3] = 18;
					menuItems[level * 3 + 1] = 5;
					menuItems[level * 3 + 2] = 5;
				}
				buildMenu();
				break;
			}
			case 23:
			{
				// With no progress there is nothing to continue or restart, so play starts at
				// once.
				if (progress == 0)
				{
					replaying = false;
					setScreen(12);
					screen = 12;
					break;
				}
				menuItems = readBytes(141, 9);
				buildMenu();
				break;
			}
			case 24:
			{
				menuItems = readBytes(171, 9);
				buildMenu();
				break;
			}
			case 25:
			{
				if (images[0] == null)
				{
					try
					{
						images[0] = Image.createImage("/s0");
					}
					catch (Exception e)
					{
					}
				}
				images[5] = images[0];
				menuItems = readBytes(180, 6);
				buildMenu();
				break;
			}
			
			case 28:
			{
				menuItems = readBytes(42, 9);
				buildMenu();
				break;
			}
			case 29:
			{
				menuItems = readBytes(78, 27);
				buildMenu();
				break;
			}
			case 30:
			{
				menuItems = readBytes(105, 9);
				buildMenu();
				break;
			}
			
			case 32:
			{
				menuItems = readBytes(114, 9);
				buildMenu();
				break;
			}
			
			case 36:
			{
				menuItems = readBytes(186, 6);
				// Entry 0's text index is replaced with string 0x9e.
				menuItems[0] = (byte)0x9e;
				buildMenu();
				break;
			}
			
			case 39:
			{
				menuItems = readBytes(162, 9);
				menuItems[4] = 19;
				buildMenu();
				break;
			}
			
			case 40:
			{
				menuItems = readBytes(162, 9);
				menuItems[4] = 20;
				buildMenu();
				break;
			}
			
		}
		screenState = (byte)screen;
		return;
	}

	public void resetProgress()
	{
		Thief.bombCount = 3;
		for (int i = 0; i < Thief.counters.length; i++)
		{
			Thief.counters[i] = 0;
		}
		Thief.lootValue = 0;
		Thief.scoreValue = 0;
		return;
	}

	// Menu entries are triples: text index, target screen, layout flags.
	public void buildMenu()
	{
		// Entries use views from index 2 up, because 0 and 1 hold the scroll bar track and
		// thumb, so at most 14 entries fit.
		int sp = 0;
		for (int menuOffset = 0; menuOffset < menuItems.length; menuOffset += 3, sp++)
		{
			if (views[sp + 2] == null)
			{
				views[sp + 2] = new TextView(this);
				views[sp + 2].image = images[1];
			}
			switch (menuItems[menuOffset + 2] & 15)
			{
				case 4:
				{
					if (menuItems[menuOffset] != -1)
					{
						views[sp + 2].setMessage(menuItems[menuOffset] & 255, 1, menuItems[menuOffset + 2] & 15, 111);
					}
					break;
				}
				case 5:
				{
					if (menuItems[menuOffset] != -1)
					{
						views[sp + 2].setMessage(menuItems[menuOffset] & 255, 1, menuItems[menuOffset + 2] & 15, 
														((menuItems[menuOffset + 2] & 0xf0) == 0 ? 111 : 53) - 4);
					}
					break;
				}
				case 6:
				{
					if (menuItems[menuOffset] != -1)
					{
						views[sp + 2].setMessage(menuItems[menuOffset] & 255, 1, menuItems[menuOffset + 2] & 15, 107);
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		contentHeight = 4;
		int j = 0;
		for (int menuOffset = 0; menuOffset < menuItems.length; menuOffset += 3, j++)
		{
			// Entries with high nibble 16 share the next entry's row, so they add no height.
			if ((menuItems[menuOffset + 2] & 0xf0) != 16)
			{
				contentHeight += views[j + 2].getHeight() + 4;
			}
		}
		// 86 is the height of the menu area, from y 42 to the bottom. Past it a scroll bar track
		// (mode 7) and thumb (mode 8) are made. With contentHeight 172, the thumb is ((4902 / 172)
		// * 3 >> 2) + 5 = (28 * 3 >> 2) + 5 = 26 pixels.
		if (contentHeight > 86)
		{
			views[0] = new TextView(this);
			views[0].mode = 7;
			views[0].height = 86;
			views[1] = new TextView(this);
			views[1].mode = 8;
			views[1].height = ((4902 / contentHeight) * 3 >> 2) + 5;
		}
		// A rebuilt menu starts at the top with nothing selected; paint chooses the selection on
		// its next pass.
		scrollPos = 0;
		targetScroll = 0;
		selectedIndex = -1;
		selectMode = 0;
		// Opening slide: handleInput lowers openSlide by 2 each tick, so entries settle after 8
		// ticks.
		openSlide = 16;
		closeSlide = 0;
		return;
	}


	public void paint(Graphics g)
	{
		if (paused)
		{
			return;
		}
		g.setClip(0, 0, 128, 128);
		Thief.randomBelow(2);
		switch (screenState)
		{
			case 12:
			{
				thief.render(g);
				break;
			}
			case 0:
			case 1:
			case 2:
			case 3:
			{
				// Screen 2 gets white, screen 1 purple and screens 0 and 3 black.
				g.setColor(screenState == 2 ? 0xffffff : (screenState == 1 ? 0x663388 : 0));
				g.fillRect(0, 0, 128, 128);
				if (views[0] != null)
				{
					int y = (128 - views[0].getHeight()) >> 1;
					views[0].paint(g, (128 - views[0].width) >> 1, y);
				}
				if (images[0] != null)
				{
					g.drawImage(images[0], (128 - images[0].getWidth()) >> 1, 3, Graphics.TOP | Graphics.LEFT);
				}
				if (screenState == 3)
				{
					g.drawImage(Thief.images[0][13], (128 - Thief.images[0][13].getWidth()) >> 1, (128 - Thief.images[0][13].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
					views[2].paint(g, (128 - views[2].width) >> 1, 128 - views[2].getHeight());
					views[1].paint(g, (128 - views[1].width) >> 1, 128 - (views[2].getHeight() << 1) - 2);
				}
				break;
			}
			case 37:
			{
				
				break;
			}
			case 38:
			{
				
				break;
			}
			default:
			{
				if (screenState == 14 || screenState == 39 || screenState == 40)
				{
					g.setColor(4437);
					g.fillRect(0, 0, 128, 128);
					thief.paintScene(g);
				}
				else
				{
					g.setColor(0x101018);
					g.fillRect(0, 0, 128, 128);
					if (images[0] != null)
					{
						g.drawImage(images[0], (128 - images[0].getWidth()) >> 1, 3, Graphics.TOP | Graphics.LEFT);
					}
				}
				// Without a scroll bar the entries move 4 pixels right.
				int entryX = 4 + (views[0] == null ? 4 : 0);
				if (scrollPos < 0)
				{
					scrollPos = 0;
				}
				else if (scrollPos >= contentHeight)
				{
					scrollPos = contentHeight - 1;
				}
				int scrollY;
				if (contentHeight > 86)
				{
					// Maps scrollPos onto the content offset, capped so the last rows stop at the
					// bottom of the area. Short menus are centred instead: contentHeight 50 gives
					// scrollY 42 + 18 = 60.
					scrollY = (contentHeight - 86) * scrollPos / (contentHeight - views[(menuItems.length / 3) + 1].getHeight() - 11);
					if (scrollY > contentHeight - 86)
					{
						scrollY = contentHeight - 86;
					}
					scrollY = 42 - scrollY;
				}
				else
				{
					scrollY = 42 + ((86 - contentHeight) >> 1);
				}
				g.setClip(0, 42, 128, 86);
				int dir = -1;
				selectedIndex = -1;
				int entryIndex = 0;
				int entryY = 4;
				for (int menuIndex = 0; menuIndex < menuItems.length; menuIndex += 3)
				{
					// entries slide in from alternating sides while the menu opens or closes
					int xOffset = 0;
					if (openSlide != 0)
					{
						// The offset grows with the row's distance down the area and shrinks as
						// the slide advances. A row 43 pixels down with openSlide 16 gets 43 * 128
						// / 86 + 128 = 192, fully off screen; at openSlide 0 this branch no longer
						// runs.
						xOffset = (((entryY + scrollY - 42) * 128) / 86) - (((8 - openSlide) * 128) >> 3);
					}
					else if (closeSlide != 0)
					{
						xOffset = (((128 - entryY - scrollY) * 128) / 86) - (((8 - closeSlide) * 128) >> 3);
					}
					if (xOffset < 0)
					{
						xOffset = 0;
					}
					// Each full row flips the side it slides from; the first half of a pair keeps
					// the same side as its partner.
					xOffset = dir * xOffset;
					if ((menuItems[menuIndex + 2] & 0xf0) != 16)
					{
						dir = -dir;
					}
					if ((menuItems[menuIndex + 2] & 0xf0) == 32)
					{
						xOffset += 61;
					}
					views[entryIndex + 2].paint(g, entryX + xOffset + ((views[entryIndex + 2].mode == 1 ? (107 - views[entryIndex + 2].width) >> 1 : 0)), entryY + scrollY);
					// The last selectable entry whose top is at or above scrollPos becomes the
					// selection, falling back to the first selectable entry. The selection
					// therefore follows the scroll position, not a stored choice.
					if ((scrollPos >= entryY || selectedIndex == -1) && (menuItems[menuIndex + 2] & 15) == 5)
					{
						int layout = menuItems[menuIndex + 2] & 0xf0;
						// selectMode 1 excludes the right half of a pair (32) and mode 0 the left
						// half (16).
						if (selectMode == 1 && layout != 32 || selectMode == 0 && layout != 16)
						{
							selectedIndex = entryIndex;
							selectedY = entryY;
						}
					}
					if ((menuItems[menuIndex + 2] & 0xf0) != 16)
					{
						entryY += views[entryIndex + 2].getHeight() + 4;
					}
					entryIndex++;
				}
				int sp = 0;
				for (int menuIndex = 0; menuIndex < menuItems.length; menuIndex += 3)
				{
					views[sp + 2].flagged = selectedIndex == sp;
					sp++;
				}
				if (views[0] != null)
				{
					// The scroll bar slides out to the right by the same animation counters.
					int xOffset = ((openSlide + closeSlide) * 9) >> 4;
					views[0].paint(g, 104 + 15 + xOffset, 42);
					scrollY = 86 - 24 - views[1].getHeight();
					// Places the thumb in proportion to scrollPos inside the track, leaving 12
					// pixels at each end.
					scrollY = scrollPos * scrollY / (contentHeight - views[(menuItems.length / 3) + 1].getHeight() - 8 - 3);
					if (scrollY > 86 - 24 - views[1].getHeight())
					{
						scrollY = 86 - 24 - views[1].getHeight();
					}
					views[1].paint(g, 104 + 15 + xOffset, 42 + 12 + scrollY);
				}
				break;
			}
		}
		return;
	}

	public void update()
	{
		// The Canvas visibility drives pause and resume, which covers the case where the platform
		// calls neither.
		if (!paused)
		{
			if (!thief.isShown())
			{
				pauseApp();
			}
		}
		else if (thief.isShown())
		{
			startApp();
		}
		if (paused)
		{
			return;
		}
		// Every 128 ticks the display backlight is set to full again.
		if ((frameCounter++ & 0x7f) == 0)
		{
			DeviceControl.setLights(0, 100);
		}
		tick++;
		switch (screenState)
		{
			case 12:
			{
				thief.handleInput();
				break;
			}
			case 0:
			{
				// Waiting two ticks lets the loading screen be painted before the slow loads run.
				// keyMap and the sound table are read from /r0 before case 4 swaps in /a0.
				if (tick >= 2)
				{
					keyMap = readBytes(15317, 11);
					System.gc();
					thief.loadAssets();
					System.gc();
					loadRecord();
					task.lastTick = 0;
					reloadStrings(true);
					loadSounds();
					System.gc();
					setScreen(1);
				}
				break;
			}
			case 24:
			{
				int k;
				if ((k = handleInput()) != -1)
				{
					// Entry 1 confirms the reset: the record store is deleted and every saved
					// field is cleared.
					if (k == 1)
					{
						try
						{
							RecordStore.deleteRecordStore("Thief1");
						}
						catch (Exception e)
						{
						}
						flags = 0;
						level = 0;
						progress = 0;
						resetProgress();
					}
					setScreen(6);
				}
				break;
			}
			case 22:
			{
				int k;
				if ((k = handleInput()) != -1)
				{
					// Entry k starts level k + 1 as a replay: k = 1 gives progress 2.
					progress = (byte)(((k + 1) * 2) - 2);
					replaying = true;
					resetProgress();
					setScreen(12);
				}
				break;
			}
			case 14:
			{
				// handleInput returns 0 only when entry 0 has target -1; play then resumes
				// directly, without setScreen rebuilding the level.
				if (handleInput() == 0)
				{
					screenState = 12;
					pollKey();
				}
				break;
			}
			case 6:
			{
				int k;
				if ((k = handleInput()) != -1)
				{
					int sp = 0;
					// sp++ numbers the toggle entries in order: entry 0 is sound and entry 1 is
					// the 0x10 option.
					if (k == sp++)
					{
						if ((flags & 1) != 0)
						{
							// Bits 0 and 1 are always switched together.
							flags &= ~2;
							flags &= ~1;
						}
						else
						{
							flags |= 2;
							flags |= 1;
						}
						// Pointing the entry at screen 6 and starting the close slide rebuilds
						// this menu, so the label shows the new state.
						menuItems[(k * 3) + 1] = 6;
						closeSlide = 2;
						saveRecord();
					}
					if (k == sp++)
					{
						if ((flags & 0x10) != 0)
						{
							flags &= ~0x10;
						}
						else
						{
							flags |= 0x10;
						}
						menuItems[(k * 3) + 1] = 6;
						closeSlide = 2;
						saveRecord();
					}
				}
				break;
			}
			case 25:
			{
				handleInput();
				if (screenState != 25)
				{
					// Leaving the finale screen sets flag 0x20.
					flags |= 0x20;
				}
				break;
			}
			
			
			case 37:
			{
				resourceData = null;
				System.gc();
				destroyApp(true);
				return;
			}
			case 38:
			{
				setScreen(12);
				break;
			}
			case 1:
			case 2:
			case 3:
			{
				// Intro screens move on after 24 ticks or on any key, and the key press is
				// consumed by pollKey.
				if (tick > 24 || pollKey() != -1)
				{
					setScreen(screenState + 1);
				}
				break;
			}
			default:
			{
				handleInput();
				break;
			}
		}
		return;
	}

	/**
	 * Returns the index of a selected entry only when its target is -1 and select is pressed; in
	 * every other case it returns -1. An entry with a target starts the close slide instead, and
	 * seven ticks later, when closeSlide reaches 16, setScreen moves to that target. No keys are
	 * read while a slide runs.
	 */
	public int handleInput()
	{
		int result = -1;
		animTicks += 2;
		if (openSlide != 0)
		{
			openSlide -= 2;
		}
		else if (closeSlide != 0)
		{
			closeSlide += 2;
			if (closeSlide == 16)
			{
				setScreen(menuItems[(selectedIndex * 3) + 1]);
			}
		}
		else
		{
			// Select keys are the mapped key plus codes 16 and 18; the sound plays whether or not
			// an entry has a target.
			if ((keyStates[keyMap[4]] || keyStates[16] || keyStates[18]) && selectedIndex != -1)
			{
				if (menuItems[(selectedIndex * 3) + 1] != -1)
				{
					closeSlide = 2;
				}
				else
				{
					result = selectedIndex;
				}
				playSound(9);
				return result;
			}
			int step = 0;
			if (keyStates[keyMap[0]] || keyStates[12])
			{
				step--;
			}
			if (keyStates[keyMap[1]] || keyStates[13])
			{
				step++;
			}
			if (step != 0)
			{
				boolean navigated = false;
				// Jumping between entries is tried only while the view is near the selection, from
				// 16 pixels above it to 20 below its bottom.
				if (selectedIndex != -1 && scrollPos >= selectedY - 16 && scrollPos <= selectedY + views[selectedIndex + 2].getHeight() + 20)
				{
					// look for the next selectable entry within reach
					int y = selectedY;
					int j = selectedIndex;
					// Walks entry by entry in the step direction for up to 64 pixels, stopping at
					// the first selectable entry at a new y.
					while (j >= 0 && j < menuItems.length / 3 && navigated == false && y > selectedY - 64 && y < selectedY + 64)
					{
						if (step == -1)
						{
							if ((menuItems[(j * 3) + 2] & 0xf0) != 32)
							{
								y -= views[j + 2].getHeight() + 4;
							}
						}
						else if ((menuItems[(j * 3) + 2] & 0xf0) != 16)
						{
							y += views[j + 2].getHeight() + 4;
						}
						
						j += step;
						if (j >= 0 && j < menuItems.length / 3 && navigated == false && y > selectedY - 64 && y < selectedY + 64)
						{
							navigated = (menuItems[(j * 3) + 2] & 15) == 5 && y != selectedY;
						}
					}
					if (navigated)
					{
						targetScroll = y;
						playSound(8);
					}
				}
				if (!navigated)
				{
					// With no selectable entry within reach, the view scrolls 12 pixels instead.
					targetScroll = scrollPos + step * 12;
				}
			}
			// Moves at most 12 pixels per tick: from 0 towards 30, scrollPos goes 12, 24, then 30.
			if (targetScroll > scrollPos)
			{
				if (targetScroll > scrollPos + 12)
				{
					scrollPos += 12;
				}
				else
				{
					scrollPos = targetScroll;
				}
			}
			else if (targetScroll < scrollPos)
			{
				if (targetScroll < scrollPos - 12)
				{
					scrollPos -= 12;
				}
				else
				{
					scrollPos = targetScroll;
				}
			}
			if (keyStates[keyMap[2]] || keyStates[14])
			{
				selectMode = 1;
			}
			if (keyStates[keyMap[3]] || keyStates[15])
			{
				selectMode = 0;
			}
		}
		return -1;
	}

	public Image loadImage(int offset, int size)
	{
		return Image.createImage(readBytes(offset, size), 0, size);
	}

	public byte[] readBytes(int offset, int size)
	{
		byte[] r = new byte[size];
		// Offsets index the current resourceData, so they depend on which blob loadResource last
		// loaded.
		System.arraycopy(resourceData, offset, r, 0, r.length);
		return r;
	}

	public int[] readInts(int offset, int size)
	{
		byte[] bytes = readBytes(offset, size);
		// Four bytes per value in big-endian order; extra bytes past a multiple of four are
		// dropped.
		int[] r = new int[bytes.length >> 2];
		for (int i = 0; i < bytes.length; i += 4)
		{
			r[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
		}
		return r;
	}

	public byte[][] readByteArrays(int offset, int size)
	{
		int p = offset;
		// A count byte is followed by that many entries, each a length byte and its bytes; the
		// size argument is not used.
		byte[][] r = new byte[resourceData[p++]][];
		for (int i = 0; i < r.length; i++)
		{
			int l = resourceData[p++];
			r[i] = readBytes(p, l);
			p += l;
		}
		return r;
	}

	public Image imageFrom(byte[] data, int ofs, int size)
	{
		Image image = Image.createImage(data, ofs, size);
		System.gc();
		return image;
	}

	public String getString(int index)
	{
		byte[] bytes = new byte[stringOffsets[index + 1] - stringOffsets[index]];
		System.arraycopy(stringData, stringOffsets[index], bytes, 0, bytes.length);
		return new String(bytes, 0, bytes.length);
	}

	/**
	 * Copies source from sourceOffset up to sourceSize, which is an end offset rather than a
	 * length, replacing %N with args. The result size assumes exactly one %N: "A%NB" with args
	 * "on" gives 4 - 2 + 2 = 4 bytes, "AonB".
	 */
	public byte[] replaceArgs(byte[] source, int sourceOffset, int sourceSize, byte[] args)
	{
		int size = sourceSize - sourceOffset;
		byte[] result = new byte[(size - 2) + args.length];
		int pos = 0;
		for (int i = 0; i < size; i++)
		{
			// A % in the last byte has no N after it and is copied as is.
			if (i != size - 1)
			{
				if (source[sourceOffset + i] == '%' && source[sourceOffset + i + 1] == 'N')
				{
					System.arraycopy(args, 0, result, pos, args.length);
					pos += args.length;
					i++;
					continue;
				}
			}
			result[pos++] = source[sourceOffset + i];
		}
		return result;
	}

	/**
	 * Searches again from the start after each replacement, until no match is left: replacing "%N"
	 * with "1" in "%N of %N" gives "1 of 1".
	 */
	public static String replaceAll(String text, String find, String replace)
	{
		int p;
		do
		{
			p = text.indexOf(find);
			if (p >= 0)
			{
				text = new StringBuffer()
						.append(text.substring(0, p))
						.append(replace)
						.append(text.substring(p + find.length()))
						.toString();
			}
		} while (p >= 0);
		return text;
	}

	public char[] expandKeyTags(char[] text)
	{
		int i;
		char[] result = text;
		for (i = 0; i < result.length; i++)
		{
			// The tag %K followed by a digit d becomes the single character keyChars[keyMap[d]],
			// so each tag shortens the text by 2. The i < length - 2 check makes sure the digit
			// exists. With keyMap[4] = 5, "%K4" becomes "5".
			if (i < result.length - 2 && result[i] == '%' && result[i + 1] == 'K')
			{
				char[] newResult = new char[result.length - 2];
				if (i != 0)
				{
					System.arraycopy(result, 0, newResult, 0, i);
				}
				newResult[i] = keyChars.charAt(keyMap[result[i + 2] - '0']);
				if (i != result.length - 3)
				{
					System.arraycopy(result, i + 3, newResult, i + 1, (result.length - i) - 3);
				}
				result = newResult;
			}
		}
		return result;
	}

	static final byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
	static final byte[] pngEnd = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	static final byte[] pngTrns = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };

	// Builds an indexed-colour PNG in memory; pixel rows go into an uncompressed deflate block unless raw.
	public static byte[] encodePng(int width, int height, int bpp, byte[] data, int pos, int dataSize, byte[] palette, boolean transparent, boolean raw)
	{
		// Bytes per row, rounded up: width 10 at 4 bits per pixel gives (40 + 7) >> 3 = 5, and
		// each row gets one extra filter byte.
		int lineWidth = ((width * bpp) + 7) >> 3;
		int imgSize = (lineWidth + 1) * height;
		// The fixed parts of the file take 69 bytes; palette, pixel data and the optional 13-byte
		// transparency chunk are added to that.
		byte[] result = new byte[((69 + (raw ? dataSize : imgSize + 11)) + palette.length) + (transparent ? 13 : 0)];
		System.arraycopy(pngHeader, 0, result, 0, 29);
		// Width and height go into the header chunk as big-endian values; only their low 16 bits
		// are written.
		result[18] = (byte)(width >> 8);
		result[19] = (byte)width;
		result[22] = (byte)(height >> 8);
		result[23] = (byte)height;
		result[24] = (byte)bpp;
		int i = 29;
		// crc32 covers the bytes before its position, here the 17 bytes of header chunk type and
		// data.
		i = writeInt(result, i, crc32(result, i, 17));
		i = writeInt(result, i, palette.length);
		i = writeInt(result, i, 1347179589);
		System.arraycopy(palette, 0, result, i, palette.length);
		i += palette.length;
		i = writeInt(result, i, crc32(result, i, 4 + palette.length));
		if (transparent)
		{
			System.arraycopy(pngTrns, 0, result, i, 13);
			i += 13;
		}
		if (raw)
		{
			System.arraycopy(data, pos, result, i, dataSize);
			i += dataSize;
		}
		else
		{
			// The data length is the two-byte stream header, 5 bytes of block header, imgSize
			// bytes of rows and a 4-byte checksum.
			int len = imgSize + 11;
			i = writeInt(result, i, len);
			i = writeInt(result, i, 1229209940);
			result[i++] = (byte)120;
			result[i++] = (byte)218;
			// A single stored block with its length and the one's complement of it, low byte
			// first, so imgSize has to fit in 16 bits.
			result[i++] = 1;
			result[i++] = (byte)imgSize;
			result[i++] = (byte)(imgSize >> 8);
			result[i++] = (byte)(~imgSize);
			result[i++] = (byte)(~imgSize >> 8);
			for (int j = 0;j < height; j++)
			{
				// Filter type 0 before each row leaves the pixel bytes unchanged.
				result[i++] = 0;
				System.arraycopy(data, pos + j * lineWidth, result, i, lineWidth);
				i += lineWidth;
			}
			// The checksum covers the row bytes just written; the chunk CRC then covers the type
			// and data, len + 4 bytes.
			i = writeInt(result, i, adler32(result, i, imgSize));
			i = writeInt(result, i, crc32(result, i, len + 4));
		}
		System.arraycopy(pngEnd, 0, result, i, 12);
		return result;
	}

	/**
	 * Writes v big-endian at i and returns the index just past it, so writes can be chained.
	 */
	public static int writeInt(byte[] data, int i, int v)
	{
		data[i++] = (byte)(v >> 24);
		data[i++] = (byte)(v >> 16);
		data[i++] = (byte)(v >> 8);
		data[i++] = (byte)v;
		return i;
	}

	/**
	 * Bitwise CRC over the len bytes that end just before pos, processing each byte eight bits at
	 * a time without a lookup table. The register starts at all ones and is inverted at the end.
	 */
	public static int crc32(byte[] buf, int pos, int len)
	{
		int c = -1;
		for (int i = pos - len; i < pos; i++)
		{
			int t = (c ^ buf[i]) & 255;
			for (int j = 0;j < 8; j++)
			{
				if ((t & 1) == 1)
				{
					t = ((t >>> 1) ^ -306674912);
				}
				else
				{
					t >>>= 1;
				}
			}
			c = t ^ (c >>> 8);
		}
		return ~c;
	}

	/**
	 * Running sums over the len bytes that end before pos, both modulo 65521: a starts at 1 and
	 * adds each byte, b adds each new a. The result packs b in the high 16 bits and a in the low.
	 */
	public static int adler32(byte[] buf, int pos, int len)
	{
		int a = 1;
		int b = 0;
		for (int i = pos - len; i < pos; i++)
		{
			a = (a + (buf[i] & 255)) % 65521;
			b = (b + a) % 65521;
		}
		return a + (b << 16);
	}
}
