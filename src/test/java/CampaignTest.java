/*
 * Drives whole stages through the harness with key presses and ticks, then checks the screen
 * state, the hero's tile (col and row), stage flags, lives and the saved record. The helpers build
 * on each other: hold keeps a key down until a condition holds or 600 ticks pass, and walkTo uses
 * hold for the long stretch and taps for the rest. newGame, continueFrom and pause each restart
 * the MIDlet through the main menu, so every test starts from a fresh program. StageOneTest reuses
 * these helpers and reads the same Thief statics.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The stage flow on the shipped stages (gen/stages/1.txt .. 4.txt), played by keys: '4' and '6'
 * walk, '5' is fire, '*' pauses (keyMap of /r0).
 */
public class CampaignTest
{
	/**
	 * actors[1] holds the hero's x with eight fraction bits; the shift keeps the whole column, so
	 * 0x0C80 gives 12.
	 */
	static int col()
	{
		return Thief.actors[1] >> 8;
	}

	/**
	 * Same for the y in actors[2]; the upper floor is row 5 and the hall floor row 10.
	 */
	static int row()
	{
		return Thief.actors[2] >> 8;
	}

	interface Until
	{
		boolean done();
	}

	/** Holds a key down until the condition holds (at most 600 ticks), then lets it go. */
	static void hold(int key, Until until)
	{
		ThiefMIDlet.thief.keyPressed(key);
		// The condition is tested before each tick, so one already true releases the key at once;
		// reaching 600 ticks ends the hold without failing and leaves it to the caller's asserts.
		for (int i = 0; i < 600 && !until.done(); i++)
		{
			GameHarness.tick(1);
		}
		ThiefMIDlet.thief.keyReleased(key);
		// Four more ticks give the game time to act on the release before the caller reads the
		// position.
		GameHarness.tick(4);
	}

	/** Walks to the column: runs to two columns before it, then steps (a tap walks half a tile). */
	static void walkTo(final int c)
	{
		// side is +1 to the right and -1 otherwise; when c is the current column it is -1, but the
		// distance is 0, so neither the run nor the taps happen.
		final int side = c > col() ? 1 : -1;
		if ((c - col()) * side > 2)
		{
			// Worked case: from column 2 to 8, side is 1 and the distance 6, so '6' is held until
			// column 6 and taps cover the last two columns.
			hold(side > 0 ? '6' : '4', new Until() { public boolean done() { return col() == c - 2 * side; } });
		}
		// Each tap recomputes the direction, so an overshoot is stepped back; 12 taps at half a
		// tile each cover about six columns.
		for (int i = 0; i < 12 && col() != c; i++)
		{
			GameHarness.press(c > col() ? '6' : '4');
			GameHarness.tick(4);
		}
		assertEquals(c, col());
	}

	/**
	 * Main menu, Play, New game: stage 1 opens on its briefing. Hints are off (option bit 0x10):
	 * the hint's cut scene in the hall would stop the walks of the other tests.
	 */
	static void newGame() throws Exception
	{
		newGame(0x10);
	}

	static void newGame(int options) throws Exception
	{
		GameHarness.mainMenu();
		// start() zeroes ThiefMIDlet.flags, so the options are set only once the main menu is up,
		// before New game reads them.
		ThiefMIDlet.flags = (byte)options;
		// The first choice opens Play; with no progress the play menu opens on index 1, so the
		// second choice takes that entry without moving.
		MenuTest.choose(0);
		MenuTest.choose(0);
		GameHarness.tick(2);
	}

	/** A saved record as screen 16 leaves it after a stage, then Play, Continue. */
	static void continueFrom(int level, int progress) throws Exception
	{
		GameHarness.mainMenu();
		ThiefMIDlet.level = (byte)level;
		ThiefMIDlet.progress = (byte)progress;
		// Level and progress are set before saveRecord so that the record holds them.
		Thief.midlet.saveRecord();
		MenuTest.choose(0);
		// '2' moves the selection up before fire picks the entry.
		GameHarness.press('2');
		MenuTest.choose(0);
		GameHarness.tick(2);
	}

	static void climbToUpperFloor()
	{
		walkTo(8);
		GameHarness.press('5');
		// Fire at column 8 sets bit 0 of actors[0]; the hold then waits for row 5 with that bit
		// clear again.
		assertEquals(1, Thief.actors[0] & 1);
		hold('6', new Until() { public boolean done() { return row() == 5 && (Thief.actors[0] & 1) == 0; } });
	}

	@Test
	public void newGameOpensStageOneOnItsBriefingAndFireStartsPlay() throws Exception
	{
		newGame();
		// Screen 12 is play; flags[4] 110 marks stage 1 and flags[11] 3 the briefing, which fire
		// clears to 0.
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(0, ThiefMIDlet.progress);
		assertEquals(110, Thief.flags[4]);
		assertEquals(3, Thief.flags[11]);
		GameHarness.press('5');
		assertEquals(0, Thief.flags[11]);
		assertEquals(2, col());
		assertEquals(10, row());
	}

	@Test
	public void walkingTurningAndRunningMoveTheHeroAndTheCameraUntilAWallStopsHim() throws Exception
	{
		newGame();
		GameHarness.press('5');
		int camera = Thief.camera[9];
		hold('6', new Until() { public boolean done() { return col() == 12; } });
		assertTrue(Thief.camera[9] > camera);
		// The walk ends its last step.
		StageOneTest.until(() -> (Thief.actors[4] & 0xff) == 0, 8);
		// A press toward the other side sets state 2 and, two ticks later, bit 0x100 of actors[4];
		// x is kept to check that the turn does not move him.
		int x = Thief.actors[1];
		GameHarness.press('4');
		assertEquals(2, Thief.actors[4] & 0xff);
		GameHarness.tick(2);
		assertEquals(0x100, Thief.actors[4] & 0x100);
		assertEquals(x, Thief.actors[1]);
		// A step and a second press at once: the hero runs.
		GameHarness.press('4');
		ThiefMIDlet.thief.keyPressed('4');
		boolean ran = false;
		// State 3 (running) may end before the loop does, so any tick that shows it counts; the
		// wall stops him at column 1.
		for (int i = 0; i < 100; i++)
		{
			GameHarness.tick(1);
			ran |= (Thief.actors[4] & 0xff) == 3;
		}
		ThiefMIDlet.thief.keyReleased('4');
		GameHarness.tick(4);
		assertTrue(ran);
		assertEquals(1, col());
		assertEquals(0, Thief.actors[4] & 0xff);
	}

	@Test
	public void theFirstPressInANewProgramWalks() throws Exception
	{
		// A new program's static camera[5] is 0, not the -1 that ends a walk.
		Thief.camera[5] = 0;
		newGame();
		GameHarness.press('5');
		GameHarness.press('6');
		assertEquals(1, Thief.actors[4] & 0xff);
	}

	@Test
	public void stairsTakeTheHeroUpToTheUpperFloorAndBackDown() throws Exception
	{
		newGame();
		GameHarness.press('5');
		climbToUpperFloor();
		assertEquals(5, row());
		walkTo(13);
		// camera[10] follows the hero's y, so going down to row 10 must raise it.
		int cameraY = Thief.camera[10];
		GameHarness.press('5');
		GameHarness.tick(6);
		assertEquals(1, Thief.actors[0] & 1);
		hold('4', new Until() { public boolean done() { return (Thief.actors[0] & 1) == 0; } });
		assertEquals(10, row());
		assertTrue(col() <= 8);
		assertTrue(Thief.camera[10] > cameraY);
	}

	@Test
	public void theExitTriggerLeadsThroughTheDebriefingToStageTwoAndSavesProgress() throws Exception
	{
		newGame();
		GameHarness.press('5');
		climbToUpperFloor();
		// flags[11] 4 is the debriefing; bit 2 of flags[0] and of optionPairs[0] are expected set
		// once the exit is reached.
		hold('6', new Until() { public boolean done() { return Thief.flags[11] == 4; } });
		assertEquals(2, Thief.flags[0] & 2);
		assertEquals(2, Thief.optionPairs[0] & 2);
		GameHarness.press('5');
		assertEquals(12, ThiefMIDlet.screenState);
		// Fire opens stage 2's briefing: progress steps by 2 and flags[4] becomes 111, and the
		// record keeps progress in byte 4 and 1 in byte 3.
		assertEquals(2, ThiefMIDlet.progress);
		assertEquals(111, Thief.flags[4]);
		assertEquals(3, Thief.flags[11]);
		assertEquals(2, MenuTest.record()[4]);
		assertEquals(1, MenuTest.record()[3]);
	}

	@Test
	public void continueStartsTheSavedStage() throws Exception
	{
		// Stages follow flags[4] = 110 + progress / 2: progress 4 gives 112, and that stage starts
		// on row 14.
		continueFrom(2, 4);
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(4, ThiefMIDlet.progress);
		assertEquals(112, Thief.flags[4]);
		assertEquals(14, row());
	}

	@Test
	public void finishingTheFourthStageShowsTheGameCompleteScreenAndThenTheMainMenu() throws Exception
	{
		continueFrom(3, 6);
		assertEquals(113, Thief.flags[4]);
		GameHarness.press('5');
		// Walking right takes the stairs down by themselves and leads to the exit.
		hold('6', new Until() { public boolean done() { return Thief.flags[11] == 4; } });
		assertEquals(31, col());
		GameHarness.press('5');
		GameHarness.tick(10);
		// Screen 25 is the game-complete screen; level reaches 4 and the record's progress byte is
		// back to 0.
		assertEquals(25, ThiefMIDlet.screenState);
		assertEquals(4, ThiefMIDlet.level);
		assertEquals(0, MenuTest.record()[4]);
		MenuTest.choose(0);
		assertEquals(4, ThiefMIDlet.screenState);
	}

	@Test
	public void selectLevelReplaysAFinishedStageAndThenRestoresTheSavedRecord() throws Exception
	{
		GameHarness.mainMenu();
		ThiefMIDlet.level = 2;
		ThiefMIDlet.progress = 4;
		Thief.midlet.saveRecord();
		MenuTest.choose(0);
		// Play, then down two entries to level select (screen 22); with level 2 it lists two
		// missions, and choose(1) takes the second, which loads progress 2.
		MenuTest.choose(2);
		assertEquals(22, ThiefMIDlet.screenState);
		MenuTest.choose(1);
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(2, ThiefMIDlet.progress);
		assertEquals(111, Thief.flags[4]);
		GameHarness.press('5');
		// Walking right climbs the stairs of stage 2 by themselves and leads to the exit.
		hold('6', new Until() { public boolean done() { return Thief.flags[11] == 4; } });
		GameHarness.press('5');
		GameHarness.tick(10);
		// A finished replay returns to the main menu with the saved progress 4 and level 2 back
		// and replaying cleared, not to the next stage.
		assertEquals(4, ThiefMIDlet.screenState);
		assertEquals(4, ThiefMIDlet.progress);
		assertEquals(2, ThiefMIDlet.level);
		assertFalse(ThiefMIDlet.replaying);
	}

	/** Stage 1 in play, a few steps, then '*': the pause menu. */
	static void pause() throws Exception
	{
		newGame();
		GameHarness.press('5');
		walkTo(6);
		GameHarness.press('*');
		GameHarness.tick(10);
		assertEquals(14, ThiefMIDlet.screenState);
	}

	@Test
	public void hidingTheCanvasOpensThePauseMenuAndResumeReturnsToPlay() throws Exception
	{
		newGame();
		GameHarness.press('5');
		walkTo(6);
		Display display = Display.getDisplay(Thief.midlet);
		// Showing another displayable hides the canvas, which should open the pause menu, screen
		// 14, on the next tick.
		display.setCurrent(new Form(""));
		// isShown is polled up to 100 times, 10 ms apart, before any tick.
		for (int i = 0; i < 100 && ThiefMIDlet.thief.isShown(); i++)
		{
			Thread.sleep(10);
		}
		GameHarness.tick(1);
		assertEquals(14, ThiefMIDlet.screenState);
		display.setCurrent(ThiefMIDlet.thief);
		for (int i = 0; i < 100 && !ThiefMIDlet.thief.isShown(); i++)
		{
			Thread.sleep(10);
		}
		GameHarness.tick(2);
		// Resume is entry 0; the hero stays on column 6 and a tap walks at once.
		MenuTest.choose(0);
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(6, col());
		GameHarness.press('6');
		assertEquals(1, Thief.actors[4] & 0xff);
	}

	@Test
	public void theObjectivesEntryShowsTheObjectivesUntilFire() throws Exception
	{
		pause();
		// Entry 1 returns to play with flags[11] 2, the objectives view, until fire clears it.
		MenuTest.choose(1);
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(2, Thief.flags[11]);
		GameHarness.press('5');
		assertEquals(0, Thief.flags[11]);
	}

	@Test
	public void restartingTheStageAfterConfirmingStartsItAgain() throws Exception
	{
		pause();
		MenuTest.choose(2);
		// Screen 39 is the restart confirmation; '4' moves off the default cell before confirming.
		assertEquals(39, ThiefMIDlet.screenState);
		GameHarness.press('4');
		MenuTest.choose(0);
		GameHarness.tick(2);
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(3, Thief.flags[11]);
		assertEquals(2, col());
	}

	@Test
	public void quittingAfterConfirmingReturnsToTheMainMenu() throws Exception
	{
		pause();
		MenuTest.choose(3);
		assertEquals(40, ThiefMIDlet.screenState);
		GameHarness.press('4');
		MenuTest.choose(0);
		assertEquals(4, ThiefMIDlet.screenState);
	}

	@Test
	public void aGuardsHitsCostLivesAndTheHeroComesBackAtTheCheckpointUntilGameOver() throws Exception
	{
		newGame();
		GameHarness.press('5');
		// bombCount counts the lives: 3 at the start and one less for each hit, so the loop
		// expects 2, 1, then 0.
		for (int lives = 2; lives >= 0; lives--)
		{
			hold('6', new Until() { public boolean done() { return col() >= 16; } });
			// The hero's state 9 marks the hit; up to 2000 ticks are allowed for the guard to
			// reach him.
			for (int i = 0; i < 2000 && (Thief.actors[4] & 0xff) != 9; i++)
			{
				GameHarness.tick(1);
			}
			assertEquals(lives, Thief.bombCount);
			// Waits for the respawn at column 2, or for the screen to leave play after the last
			// life.
			for (int i = 0; i < 100 && ThiefMIDlet.screenState == 12 && col() != 2; i++)
			{
				GameHarness.tick(1);
			}
			if (lives > 0)
			{
				// levels[1] and levels[2] hold the checkpoint x and y that the hero returns to.
				assertEquals(Thief.levels[1], Thief.actors[1]);
				assertEquals(Thief.levels[2], Thief.actors[2]);
			}
		}
		GameHarness.tick(10);
		// Screen 36 follows the last life; its first entry restarts the stage with three lives.
		assertEquals(36, ThiefMIDlet.screenState);
		MenuTest.choose(0);
		GameHarness.tick(2);
		assertEquals(12, ThiefMIDlet.screenState);
		assertEquals(3, Thief.bombCount);
		assertEquals(2, col());
	}
}
