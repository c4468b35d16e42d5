import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The game jobs on the shipped stage 1 (gen/stages/1.txt), played by keys: '4' and '6' walk, '2'
 * and '8' turn the wheel, '5' is fire, '0' crouches (keyMap of /r0). Most of them are in the
 * store rooms behind the door at column 1 of the hall, whose own door is at column 38.
 */
public class StageOneTest
{
	/** Record offsets of the sleepy guard (column 60) and of the walking guard (columns 80-87). */
	static final int SLEEPY = 2 * 18, WALKER = 3 * 18;

	static void until(BooleanSupplier done, int ticks)
	{
		for (int i = 0; i < ticks && !done.getAsBoolean(); i++)
		{
			GameHarness.tick(1);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A pixel of the screen as the last tick painted it. */
	static int rgb(int x, int y)
	{
		int[] pixel = new int[1];
		GameHarness.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	static String text()
	{
		return new String(Thief.messageBox.chars);
	}

	/** Fire until the open message box has closed. */
	static void closeBox()
	{
		for (int i = 0; i < 10 && Thief.messageBox != null; i++)
		{
			GameHarness.tick(3);
			GameHarness.press('5');
		}
	}

	/** Steps (three quarters of a tile a press) until the hero stands on column c. */
	static void walkTo(int c)
	{
		for (int i = 0; i < 200 && CampaignTest.col() != c; i++)
		{
			closeBox();
			GameHarness.press(CampaignTest.col() < c ? '6' : '4');
			GameHarness.tick(3);
		}
		assertEquals(c, CampaignTest.col());
	}

	/**
	 * Runs with the key (a second press while walking, then held) until done; when something
	 * stops him, he stops and starts running again.
	 */
	static void runUntil(char key, BooleanSupplier done)
	{
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
		{
			int state = Thief.actors[4] & 0xff;
			if (state == 0)
			{
				GameHarness.press(key);
				ThiefMIDlet.thief.keyPressed(key);
				GameHarness.tick(2);
			}
			else
			{
				if (state != 3)
				{
					ThiefMIDlet.thief.keyReleased(key);
				}
				GameHarness.tick(1);
			}
		}
		ThiefMIDlet.thief.keyReleased(key);
		assertTrue(done.getAsBoolean());
	}

	/** Turns the wheel up to slot n. */
	static void slot(int n)
	{
		for (int i = 0; i < 9 && (Thief.camera[2] & 0x1f) != n; i++)
		{
			GameHarness.press('2');
			GameHarness.tick(2);
		}
		assertEquals(n, Thief.camera[2] & 0x1f);
	}

	/** New game; fire ends the briefing of stage 1. */
	static void play() throws Exception
	{
		CampaignTest.newGame();
		GameHarness.press('5');
	}

	/** New game, then through the hall door to the store door. */
	static void store() throws Exception
	{
		play();
		walkTo(1);
		GameHarness.press('5');
		GameHarness.tick(2);
		GameHarness.press('5');
		GameHarness.tick(4);
		assertEquals(38, CampaignTest.col());
	}

	/** Steps up behind the sleepy guard until their hit boxes overlap. */
	static void behindSleepyGuard()
	{
		walkTo(58);
		for (int i = 0; i < 4 && (Thief.actors[SLEEPY] & 0x8000) == 0; i++)
		{
			GameHarness.press('6');
			GameHarness.tick(3);
		}
		assertEquals(0x8000, Thief.actors[SLEEPY] & 0x8000);
	}

	/** From column c, takes the tool of the slot, maybe hides, aims until ready and lets fly. */
	static void shoot(int c, int slot, boolean hidden, BooleanSupplier ready)
	{
		walkTo(c);
		slot(slot);
		if (hidden)
		{
			GameHarness.press('0');
			until(() -> (Thief.actors[0] & 2) != 0, 6);
		}
		GameHarness.press('5');
		until(ready, 30);
		GameHarness.press('5');
		assertEquals(0, Thief.counters[slot]);
	}

	/** Throws the bomb of the slot at the sleepy guard. */
	static void throwAtSleepyGuard(int slot, boolean hidden)
	{
		shoot(56, slot, hidden, () -> (Thief.actors[0] & 0x4000) != 0 && Thief.camera[14] >> 8 >= 59);
	}

	@Test
	public void itemsFillTheCountersAddALifeAndCountTowardTheStolenShare() throws Exception
	{
		store();
		slot(1);
		int count = rgb(102, 15);
		walkTo(36);
		until(() -> Thief.messageBox != null, 20);
		assertEquals(3, Thief.messageBox.mode);
		assertEquals(0x802, Thief.messageBox.icon);
		assertEquals("Found: extra life", text());
		assertEquals(4, Thief.actors[15] >> 4);
		assertEquals(4, Thief.bombCount);
		walkTo(33);
		until(() -> Thief.messageBox != null, 20);
		assertEquals(0x0001, Thief.messageBox.icon);
		closeBox();
		for (int i = 0; i < 4; i++)
		{
			assertEquals(1, Thief.items[i * 4] & 1);
		}
		assertEquals(2, Thief.counters[1]);
		assertEquals(1, Thief.counters[9]);
		assertEquals(25, Thief.statistics[1]);
		// Back on the water arrows, the HUD shows their new count.
		GameHarness.tick(1);
		assertEquals(1, Thief.camera[2] & 0x1f);
		assertNotEquals(count, rgb(102, 15));
	}

	@Test
	public void heldAtItsChestTheKeyShowsItsCountInTheHud() throws Exception
	{
		store();
		walkTo(42);
		int hidden = rgb(102, 15);
		walkTo(35);
		until(() -> (Thief.items[2 * 4] & 1) != 0, 20);
		walkTo(42);
		GameHarness.tick(1);
		assertEquals(9, Thief.camera[2] >> 16);
		assertNotEquals(hidden, rgb(102, 15));
	}

	@Test
	public void theLootTakenIsValuedWhenTheStageEndsAndSaved() throws Exception
	{
		store();
		walkTo(34);
		until(() -> (Thief.items[1 * 4] & 1) != 0, 20);
		walkTo(38);
		GameHarness.press('5');
		GameHarness.tick(2);
		GameHarness.press('5');
		GameHarness.tick(4);
		assertEquals(1, CampaignTest.col());
		CampaignTest.climbToUpperFloor();
		CampaignTest.hold('6', () -> Thief.flags[11] == 4);
		assertEquals(10, Thief.lootValue);
		GameHarness.press('5');
		assertEquals(10, MenuTest.record()[21]);
	}

	@Test
	public void theWheelTurnsBothWaysAndJumpsToTheActionOfferedWhileItLasts() throws Exception
	{
		play();
		assertEquals(8, Thief.camera[2] & 0x1f);
		slot(0);
		int icon = rgb(117, 10);
		GameHarness.press('8');
		GameHarness.tick(2);
		GameHarness.press('8');
		GameHarness.tick(2);
		assertEquals(7, Thief.camera[2] & 0x1f);
		assertEquals(7, Thief.camera[3]);
		assertNotEquals(icon, rgb(117, 10));
		walkTo(1);
		assertEquals(1, Thief.camera[2] >> 16);
		assertEquals(8, Thief.camera[2] & 0x1f);
		walkTo(2);
		assertEquals(0, Thief.camera[2] >> 16);
		assertEquals(7, Thief.camera[2] & 0x1f);
	}

	@Test
	public void chestsOpenByPickingTheirLockOrWithTheirKeyAndGiveTheirLoot() throws Exception
	{
		store();
		walkTo(42);
		assertEquals(6, Thief.camera[2] >> 16);
		GameHarness.press('5');
		assertEquals("You need the iron key.", text());
		walkTo(40);
		assertEquals(7, Thief.camera[2] >> 16);
		GameHarness.press('5');
		GameHarness.press('6');
		assertEquals(1, Thief.camera[25] >> 16);
		// A wrong pin (up) starts the input again; fire gives up.
		GameHarness.press('2');
		assertEquals(0, Thief.camera[25] >> 16);
		GameHarness.press('5');
		until(() -> (Thief.actors[0] & 0x20000) == 0, 10);
		assertEquals(1, Thief.doors[0] & 1);
		GameHarness.press('5');
		GameHarness.press('6');
		GameHarness.press('8');
		GameHarness.press('4');
		assertEquals(0, Thief.doors[0] & 1);
		assertEquals(1, Thief.items[4 * 4] & 1);
		assertEquals(1, Thief.statistics[2]);
		assertEquals(0x0402, Thief.messageBox.icon);
		walkTo(35);
		until(() -> (Thief.items[2 * 4] & 1) != 0, 20);
		walkTo(42);
		assertEquals(9, Thief.camera[2] >> 16);
		GameHarness.press('5');
		assertEquals(0, Thief.doors[5] & 1);
		assertEquals(1, Thief.items[5 * 4] & 1);
		assertEquals(0, Thief.counters[9]);
		assertEquals(50, Thief.statistics[1]);
	}

	@Test
	public void aKeyOpensAChestWithNothingInItAndShowsThatItIsEmpty() throws Exception
	{
		store();
		walkTo(35);
		until(() -> (Thief.items[2 * 4] & 1) != 0, 20);
		walkTo(42);
		// 255 for the item of chest 1 (record 5): nothing is behind it.
		Thief.doors[5 + 3] |= 0xff;
		GameHarness.press('5');
		assertEquals(0, Thief.doors[5] & 1);
		assertEquals(0, Thief.counters[9]);
		assertEquals("It is empty.", text());
	}

	@Test
	public void aDoorLeadsToTheOtherAnotherKeyLeavesItWhereEnteredAndABarredDoorShowsItsText() throws Exception
	{
		play();
		walkTo(1);
		assertEquals(1, Thief.camera[2] >> 16);
		GameHarness.press('5');
		GameHarness.tick(2);
		assertEquals(0x200000, Thief.actors[0] & 0x200000);
		// Inside, the camera shows the room behind the other door.
		assertTrue(Thief.camera[9] > 31 * 256);
		GameHarness.press('5');
		GameHarness.tick(4);
		assertEquals(38, CampaignTest.col());
		assertEquals(0, Thief.actors[0] & 0x200000);
		GameHarness.press('5');
		GameHarness.tick(2);
		GameHarness.press('6');
		GameHarness.tick(4);
		assertEquals(38, CampaignTest.col());
		assertEquals(0, Thief.actors[0] & 0x200000);
		walkTo(44);
		assertEquals(6, Thief.camera[2] >> 16);
		GameHarness.press('5');
		assertEquals(2, Thief.messageBox.mode);
		assertEquals("The door is barred from the other side.", text());
	}

	@Test
	public void theLampMakesTheHeroSeenTheDarkHidesHimAndHeCrouchesAndStandsUp() throws Exception
	{
		store();
		// The lamp's point groups in order: its first group (row 9) bright, its third (row 8) dim.
		for (int c = 51; c <= 53; c++)
		{
			assertEquals(-16, Thief.tileBytes[c + 9 * Thief.camera[11]]);
			assertEquals(-14, Thief.tileBytes[c + 8 * Thief.camera[11]]);
		}
		walkTo(52);
		until(() -> Thief.actors[14] == 0xC0C0, 14);
		assertSame(ThiefMIDlet.sounds[5], ThiefMIDlet.sound.data);
		// The HUD bars take the grey of the level; the eye below shows being seen.
		assertEquals(0xC0C0C0, rgb(30, 10));
		int eye = rgb(84, 120);
		walkTo(56);
		until(() -> Thief.actors[14] == 0, 14);
		GameHarness.tick(1);
		assertEquals(0, rgb(30, 10));
		assertNotEquals(eye, rgb(84, 120));
		GameHarness.press('0');
		until(() -> (Thief.actors[0] & 2) != 0, 6);
		assertEquals(13, Thief.actors[4] & 0xff);
		GameHarness.press('0');
		until(() -> (Thief.actors[4] & 0xff) == 0, 6);
		assertEquals(0, Thief.actors[0] & 2);
	}

	@Test
	public void theWalkingGuardKeepsHisBeatSeesTheHeroInTheLightStrikesAndGivesUp() throws Exception
	{
		store();
		boolean turned = false;
		for (int i = 0; i < 400; i++)
		{
			GameHarness.tick(1);
			int c = Thief.actors[WALKER + 1] >> 8;
			assertTrue(c >= 80 && c <= 87);
			turned |= (Thief.actors[WALKER + 4] & 0x100) == 0;
		}
		assertTrue(turned);
		// The cut scene on the way is closed by the steps' fire. Under the lamp the hero turns to
		// the way out and waits.
		walkTo(79);
		GameHarness.press('4');
		until(() -> Thief.actors[WALKER + 7] == 2, 400);
		assertSame(ThiefMIDlet.sounds[4], ThiefMIDlet.sound.data);
		assertEquals((ThiefMIDlet.tick & 31) == 0 ? 13 : 15, Thief.phase);
		until(() -> (Thief.actors[15] & 15) < 15, 200);
		// He runs away: the guard loses him and gives up.
		runUntil('4', () -> Thief.actors[WALKER + 7] == 5);
		// Hidden in the dark, the hero is not seen as the guard walks back to his beat.
		GameHarness.press('0');
		until(() -> Thief.actors[WALKER + 7] == 0, 480);
		int c = Thief.actors[WALKER + 1] >> 8;
		assertTrue(c == 80 || c == 87);
	}

	@Test
	public void theBlackjackIsDrawnThenKnocksOutTheGuardWhoDropsWhatHeCarried() throws Exception
	{
		store();
		behindSleepyGuard();
		slot(0);
		GameHarness.press('5');
		assertEquals(8, Thief.actors[0] & 8);
		assertEquals(10, Thief.actors[4] & 0xff);
		GameHarness.press('5');
		until(() -> (Thief.actors[SLEEPY] & 0x40) != 0, 10);
		assertEquals(1, Thief.statistics[6]);
		GameHarness.tick(1);
		assertEquals(0, Thief.items[6 * 4] & 3);
		assertEquals(Thief.actors[SLEEPY + 1], Thief.items[6 * 4 + 1]);
	}

	@Test
	public void aWaterArrowPutsTheLampAndItsFlameOut() throws Exception
	{
		store();
		shoot(47, 1, false, () -> Thief.camera[13] != -1);
		assertEquals(1, Thief.camera[13] & 0xffff);
		until(() -> (Thief.enemies[1][0] & 1) == 0, 20);
		assertEquals(0, Thief.tileBytes[52 + 9 * Thief.camera[11]]);
		assertEquals(1, Thief.animations[0] & 1);
		assertEquals(1, Thief.statistics[3]);
	}

	@Test
	public void aNoiseArrowDrawsTheGuardWhoGivesUpAndReturnsToHisPost() throws Exception
	{
		store();
		shoot(55, 2, false, () -> (Thief.actors[0] & 0x800000) != 0 && Thief.camera[20] >> 8 >= 61);
		until(() -> Thief.actors[SLEEPY + 7] == 1, 20);
		assertEquals(16, Thief.phase);
		assertSame(ThiefMIDlet.sounds[6], ThiefMIDlet.sound.data);
		until(() -> Thief.actors[SLEEPY + 7] == 5, 200);
		until(() -> Thief.actors[SLEEPY + 7] == 0, 200);
		assertEquals(64, Thief.actors[SLEEPY + 1] >> 8);
	}

	@Test
	public void aBroadheadArrowKnocksOutTheGuardItIsAimedAt() throws Exception
	{
		store();
		shoot(55, 3, false, () -> Thief.camera[13] != -1);
		assertEquals(SLEEPY, Thief.camera[13] & 0xffff);
		until(() -> (Thief.actors[SLEEPY] & 0x40) != 0, 20);
		assertEquals(1, Thief.statistics[8]);
	}

	@Test
	public void theSquareRootThatMeasuresAShotRoundsDown()
	{
		assertEquals(2, Thief.isqrt(8));
		assertEquals(3, Thief.isqrt(9));
	}

	@Test
	public void aFlashBombThrownFromHidingBlindsTheGuardForAWhile() throws Exception
	{
		store();
		throwAtSleepyGuard(5, true);
		assertEquals(1, Thief.counters[6]);
		until(() -> Thief.actors[SLEEPY + 7] == 7, 40);
		assertEquals(1, Thief.statistics[9]);
		assertEquals(0, Thief.actors[SLEEPY] & 0x40);
		until(() -> Thief.actors[SLEEPY + 7] == 5, 80);
	}

	@Test
	public void aGasBombKnocksOutTheGuardWhoIsGoneAfterAWhile() throws Exception
	{
		store();
		throwAtSleepyGuard(6, false);
		until(() -> (Thief.actors[SLEEPY] & 0x40) != 0, 40);
		assertEquals(9, Thief.actors[SLEEPY + 4] & 0xff);
		assertEquals(1, Thief.statistics[7]);
		// A knocked-out guard lies still, and after 40 ticks he is gone.
		until(() -> (Thief.actors[SLEEPY] & 0x10000000) != 0, 50);
		assertEquals(1, Thief.statistics[10]);
	}

	@Test
	public void aHealthPotionRestoresTheHealthAGuardsHitTook() throws Exception
	{
		store();
		walkTo(75);
		slot(4);
		walkTo(79);
		until(() -> (Thief.actors[15] & 15) < 15, 600);
		for (int i = 0; i < 20 && Thief.counters[4] != 0; i++)
		{
			ThiefMIDlet.thief.keyPressed('5');
			GameHarness.tick(1);
			ThiefMIDlet.thief.keyReleased('5');
		}
		assertEquals(0, Thief.counters[4]);
		assertEquals(15, Thief.actors[15] & 15);
	}

	@Test
	public void scoutingMovesTheViewAndFireBringsItBack() throws Exception
	{
		play();
		int camera = Thief.camera[9];
		GameHarness.press('8');
		GameHarness.tick(2);
		GameHarness.press('5');
		assertEquals(0x800, Thief.actors[0] & 0x800);
		int view = Thief.camera[14];
		ThiefMIDlet.thief.keyPressed('6');
		GameHarness.tick(8);
		ThiefMIDlet.thief.keyReleased('6');
		GameHarness.tick(4);
		assertEquals(view + 8 * 128, Thief.camera[14]);
		assertTrue(Thief.camera[9] > camera + 512);
		assertEquals(2, CampaignTest.col());
		GameHarness.press('5');
		GameHarness.tick(8);
		assertEquals(0, Thief.actors[0] & 0x800);
		assertTrue(Thief.camera[9] < camera + 32);
	}

	@Test
	public void hiddenBehindTheIdleGuardTheHeroPicksHisPocket() throws Exception
	{
		store();
		behindSleepyGuard();
		GameHarness.press('0');
		until(() -> Thief.camera[2] >> 16 == 5, 6);
		GameHarness.press('5');
		until(() -> (Thief.items[6 * 4] & 1) != 0, 40);
		assertEquals(-1, Thief.actors[SLEEPY + 6]);
		assertEquals(Thief.actors[SLEEPY + 1], Thief.items[6 * 4 + 1]);
		assertEquals(1, Thief.statistics[5]);
		assertEquals(0x0604, Thief.messageBox.icon);
	}

	@Test
	public void theTimerFlickersTheFlameEveryThirtyTwoTicks() throws Exception
	{
		play();
		for (int round = 0; round < 2; round++)
		{
			assertEquals(0, Thief.animations[3] & 0xff);
			until(() -> (Thief.timers[0] & 4) != 0, 33);
			assertEquals(1, Thief.animations[3] & 0xff);
			GameHarness.tick(1);
			assertEquals(2, Thief.animations[3] & 0xff);
			GameHarness.tick(2);
		}
		assertEquals(3, Thief.timers[0] & 3);
	}

	@Test
	public void theCutSceneFollowsTheGuardWithItsLinesAndMarksTheObjectiveDone() throws Exception
	{
		store();
		walkTo(69);
		assertEquals(0, Thief.optionPairs[2] & 2);
		GameHarness.press('6');
		until(() -> Thief.actorState != null, 10);
		assertEquals(8, Thief.flags[0] & 8);
		assertEquals(2, Thief.optionPairs[2] & 2);
		until(() -> Thief.messageBox != null, 4);
		assertEquals("A guard walks his beat under the lamp ahead.", text());
		GameHarness.tick(6);
		assertTrue(Math.abs(Thief.camera[9] + 1365 - Thief.actors[WALKER + 1]) < 1024);
		int x = Thief.actors[1];
		GameHarness.press('6');
		assertEquals(x, Thief.actors[1]);
		GameHarness.press('5');
		until(() -> Thief.messageBox != null, 4);
		assertEquals("Keep to the shadows and wait until he turns his back.", text());
		GameHarness.tick(4);
		GameHarness.press('5');
		until(() -> Thief.actorState == null, 20);
		assertEquals(0, Thief.flags[0] & 8);
		// The trigger fires once: back on its tile, nothing starts again.
		walkTo(69);
		walkTo(70);
		GameHarness.tick(2);
		assertNull(Thief.actorState);
	}

	@Test(timeout = 30000)
	public void aTriggerWhoseConditionNestsAnOperatorOnTheRightFires() throws Exception
	{
		play();
		// flags[4] == 110 and (flags[4] == 0 or flags[4] == 110), in postfix: A B C or and.
		ByteArrayOutputStream trigger = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(trigger);
		out.writeInt(2);
		out.writeInt(0);
		out.writeInt(5);
		for (int value : new int[] {110, 0, 110})
		{
			out.write(new byte[] {2, 0, 0, 4});
			out.writeInt(value);
		}
		out.write(new byte[] {(byte)0x81, (byte)0x80});
		Thief.triggerData = trigger.toByteArray();
		// Its one action sets bit 2 (done) of objective 0.
		Thief.actionData = new byte[] {1, 0, 8, 0, 0, 0, 0, 2, 0, 0, 0, 0};
		GameHarness.tick(1);
		assertEquals(2, Thief.optionPairs[0] & 2);
	}

	@Test
	public void withHintsOnColumnFiveOfTheHallShowsTheLightHintAndWithHintsOffNothing() throws Exception
	{
		for (int options : new int[] {0, 0x10})
		{
			CampaignTest.newGame(options);
			GameHarness.press('5');
			CampaignTest.walkTo(5);
			GameHarness.tick(4);
			if (options == 0)
			{
				assertNotNull(Thief.actorState);
				assertTrue(text().startsWith("Guards see you in the light."));
			}
			else
			{
				assertNull(Thief.actorState);
				assertNull(Thief.messageBox);
			}
		}
	}

	@Test
	public void bytes64And65AboveTheWayTurnTheSlowCameraOnAndOff() throws Exception
	{
		store();
		assertEquals(0, Thief.flags[0] & 0x400);
		walkTo(46);
		assertEquals(0x400, Thief.flags[0] & 0x400);
		walkTo(57);
		assertEquals(0, Thief.flags[0] & 0x400);
	}
}
