/*
 * Checks the menus by keys through the harness: choose moves down with '8' and fires with '5',
 * label reads a view's text, and record reads record 1 of the "Thief1" store so that saved bytes
 * can be compared. Each test restarts the MIDlet, then asserts screen states, the selected index,
 * labels and record bytes. The last test walks every menu screen reachable from the main menu.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	/** Moves the selection down n entries and chooses it; returns after the next screen has opened. */
	static void choose(int n)
	{
		for (int i = 0; i < n; i++)
		{
			GameHarness.press('8');
			// Two ticks after each move let the selection settle; the 16 after fire give the next
			// screen time to open.
			GameHarness.tick(2);
		}
		GameHarness.press('5');
		GameHarness.tick(16);
	}

	static String label(int view)
	{
		// Menu rows sit in views from index 2 upward, so row r of a menu is label(r + 2).
		return new String(ThiefMIDlet.views[view].chars);
	}

	static byte[] record() throws Exception
	{
		// The store is opened without being created, so a missing store throws rather than
		// yielding a record.
		RecordStore store = RecordStore.openRecordStore("Thief1", false);
		byte[] r = store.getRecord(1);
		store.closeRecordStore();
		return r;
	}

	@Test
	public void startUpShowsTheSplashesAndTitleAndReachesTheMainMenu() throws Exception
	{
		GameHarness.start();
		// The first pass of loadStrings has read strings 0 and 1 only.
		assertEquals("Loading...", label(0));
		// Offset 3 still being 0 shows the later strings are unread.
		assertEquals(0, ThiefMIDlet.stringOffsets[3]);
		List<Integer> screens = new ArrayList<Integer>();
		screens.add((int)ThiefMIDlet.screenState);
		for (int i = 0; i < 200 && ThiefMIDlet.screenState != 4; i++)
		{
			GameHarness.tick(1);
			// Only changes are appended, so each screen appears once however many ticks it lasts.
			if (ThiefMIDlet.screenState != screens.get(screens.size() - 1))
			{
				screens.add((int)ThiefMIDlet.screenState);
			}
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), screens);
		GameHarness.tick(8);
		assertEquals("Play", label(2));
		assertEquals("Exit", label(6));
		assertEquals(0, ThiefMIDlet.selectedIndex);
	}

	@Test
	public void movingDownAndSelectingOpensTheChosenScreen() throws Exception
	{
		GameHarness.mainMenu();
		GameHarness.press('8');
		GameHarness.tick(2);
		// '8' moves the selection down and '2' moves it back up.
		assertEquals(1, ThiefMIDlet.selectedIndex);
		GameHarness.press('2');
		GameHarness.tick(2);
		assertEquals(0, ThiefMIDlet.selectedIndex);
		choose(1);
		assertEquals(6, ThiefMIDlet.screenState);
		assertEquals("Sound: On", label(2));
	}

	@Test
	public void eachOptionToggleIsSavedAndReadBack() throws Exception
	{
		ThiefMIDlet midlet = GameHarness.mainMenu();
		choose(1);
		choose(0);
		// The sound entry sets two bits at once (3); hints add 0x10, and record byte 2 mirrors
		// flags after each change.
		assertEquals(3, ThiefMIDlet.flags);
		assertEquals("Sound: Off", label(2));
		assertEquals(3, record()[2]);
		choose(1);
		assertEquals(0x13, ThiefMIDlet.flags);
		assertEquals("Hints: Off", label(3));
		assertEquals(0x13, record()[2]);
		ThiefMIDlet.flags = 0;
		// loadRecord brings back 0x13 after flags is cleared, so the byte is read back from the
		// store.
		assertTrue(midlet.loadRecord());
		assertEquals(0x13, ThiefMIDlet.flags);
		// A second choice clears both sound bits together.
		GameHarness.press('2');
		choose(0);
		assertEquals(0x10, ThiefMIDlet.flags);
		assertEquals(0x10, record()[2]);
	}

	@Test
	public void resetSavedDataDeletesTheRecordOnlyWhenConfirmed() throws Exception
	{
		GameHarness.mainMenu();
		choose(1);
		choose(0);
		choose(2);
		// Options row 2 opens the reset confirmation, screen 24.
		assertEquals(24, ThiefMIDlet.screenState);
		// "No" is the default cell of the shared row: the record stays.
		choose(0);
		assertEquals(6, ThiefMIDlet.screenState);
		assertEquals(3, record()[2]);
		choose(2);
		// '4' moves to the other cell; confirming deletes the store, so listRecordStores returns
		// null and the options show their defaults.
		GameHarness.press('4');
		choose(0);
		assertEquals(6, ThiefMIDlet.screenState);
		assertNull(RecordStore.listRecordStores());
		assertEquals(0, ThiefMIDlet.flags);
		assertEquals("Sound: On", label(2));
	}

	@Test
	public void aboutShowsTheJadNameAndVendor() throws Exception
	{
		GameHarness.mainMenu();
		choose(3);
		assertEquals(8, ThiefMIDlet.screenState);
		assertEquals("Name: Thief", label(2));
		assertEquals("Vendor: Thief developers", label(3));
		assertEquals("Version: 1.3.1 30240 2005-08-04", label(4));
	}

	@Test
	public void exitAfterConfirmingEndsTheMidlet() throws Exception
	{
		ThiefMIDlet midlet = GameHarness.mainMenu();
		choose(4);
		// Screen 21 confirms the exit; confirming reaches 37, the resources are dropped and this
		// MIDlet is no longer the emulator's current one.
		assertEquals(21, ThiefMIDlet.screenState);
		GameHarness.press('4');
		choose(0);
		assertEquals(37, ThiefMIDlet.screenState);
		assertNull(ThiefMIDlet.resourceData);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void playMenuOffersContinueAndConfirmsANewGameOnlyOverSavedProgress() throws Exception
	{
		ThiefMIDlet midlet = GameHarness.mainMenu();
		choose(0);
		assertEquals(5, ThiefMIDlet.screenState);
		assertEquals(6, ThiefMIDlet.views[2].mode);
		// With no progress index 1 is selected; once progress is nonzero, reopening screen 5
		// selects 0, index 1 then asks for confirmation on screen 23, and the default cell goes
		// back to 5.
		assertEquals(1, ThiefMIDlet.selectedIndex);
		ThiefMIDlet.progress = 2;
		midlet.setScreen(5);
		GameHarness.tick(8);
		assertEquals(0, ThiefMIDlet.selectedIndex);
		choose(1);
		assertEquals(23, ThiefMIDlet.screenState);
		choose(0);
		assertEquals(5, ThiefMIDlet.screenState);
	}

	@Test
	public void levelSelectListsTheCompletedLevelsOnly() throws Exception
	{
		ThiefMIDlet midlet = GameHarness.mainMenu();
		choose(0);
		choose(2);
		assertEquals(22, ThiefMIDlet.screenState);
		assertEquals("No mission completed yet.", label(2));
		ThiefMIDlet.level = 2;
		// Reopening screen 22 after setting level rebuilds the list: one row per completed level,
		// then Back, and no view after it.
		midlet.setScreen(22);
		GameHarness.tick(8);
		assertEquals("Mission 1", label(2));
		assertEquals("Mission 2", label(3));
		assertEquals("Back", label(4));
		assertNull(ThiefMIDlet.views[5]);
	}

	@Test
	public void everyMenuScreenIsReachedFromTheMainMenuAndLeadsOnlyToBuiltScreens() throws Exception
	{
		// built lists the screens the game can open; tables lists those with menu rows whose
		// targets are followed.
		List<Integer> built = Arrays.asList(4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19, 20, 21, 22,
				23, 24, 25, 28, 29, 30, 32, 33, 36, 37, 38, 39, 40);
		List<Integer> tables = Arrays.asList(4, 5, 6, 8, 9, 10, 11, 21, 22, 23, 24, 28, 29, 30, 32);
		ThiefMIDlet midlet = GameHarness.mainMenu();
		ThiefMIDlet.progress = 2;
		ThiefMIDlet.level = 4;
		List<Integer> seen = new ArrayList<Integer>();
		List<Integer> todo = new ArrayList<Integer>(Arrays.asList(4));
		while (!todo.isEmpty())
		{
			int screen = todo.remove(0);
			seen.add(screen);
			midlet.setScreen(screen);
			GameHarness.tick(8);
			// menuItems holds three ints per row, the second of which is the target screen, or -1
			// for none.
			for (int row = 0; row * 3 < ThiefMIDlet.menuItems.length; row++)
			{
				assertTrue(label(row + 2).length() > 0);
				int target = ThiefMIDlet.menuItems[row * 3 + 1];
				assertTrue(screen + " row " + row, target == -1 || built.contains(target));
				// A target is queued only once, so the walk is breadth first and ends when no new
				// menu screen turns up.
				if (tables.contains(target) && !seen.contains(target) && !todo.contains(target))
				{
					todo.add(target);
				}
			}
		}
		// Progress 2 and level 4 make every entry appear, so every menu screen should be reached.
		assertTrue(seen.containsAll(tables));
	}
}
