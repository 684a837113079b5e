/*
 * Drives the Xonix MIDlet through MicroEmulator's headless launcher with the M55 device file, then
 * checks each job by sending key codes straight to the running GameCanvas and polling its public
 * fields until the game loop has acted on them. start launches the MIDlet and returns the canvas
 * once its loop thread is alive, and playFrom builds on it to give a paused game with a chosen
 * player and enemy layout. Tests then steer with keyPressed and wait on Field, Lives, Level or
 * CurrentMode through waitFor, which fails the test after five seconds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One test a job of ../shared/JOBS.md, through the MIDlet as MicroEmulator starts it as an M55. */
public class JobsTest
{
  /**
   * Key codes passed to GameCanvas.keyPressed, the same values the tests expect the device to
   * deliver for the soft keys and arrows.
   */
  static final int LEFT_SOFT=-1, RIGHT_SOFT=-4, UP=-59, DOWN=-60, LEFT=-61, RIGHT=-62;

  static GameCanvas start()
  {
    // Clearing the field first keeps the wait below from accepting the MIDlet left from an earlier
    // test.
    Xonix.midlet=null;
    Headless.main(new String[] {"--usesystemclassloader", "-d", "org/microemu/device/default/m55.xml", "Xonix"});
    waitFor(() -> Xonix.midlet!=null && Display.getDisplay(Xonix.midlet).getCurrent() instanceof GameCanvas);
    GameCanvas canvas=(GameCanvas) Display.getDisplay(Xonix.midlet).getCurrent();
    // Returning only once primeRun is alive means every caller can count on the game loop running.
    waitFor(() -> canvas.primeRun.isAlive());
    return canvas;
  }

  /**
   * Polls the condition every millisecond, returning at once if it already holds, and fails with
   * "timed out" once five seconds have passed.
   */
  static void waitFor(BooleanSupplier condition)
  {
    long end=System.currentTimeMillis()+5000;
    while(!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(1); } catch(InterruptedException e) { }
    }
  }

  static void waitForMode(GameCanvas c, int mode)
  {
    waitFor(() -> c.CurrentMode==mode);
    try { Thread.sleep(50); } catch(InterruptedException e) { }  // lets the loop finish its pass
  }

  /** A new game, paused with the player at (x, 2) on land and the enemies at the given cells. */
  static GameCanvas playFrom(int x, int... enemyCells)
  {
    GameCanvas c=start();
    // From the title the first right soft key starts a game, and the second pauses it so the
    // fields below can be set without the loop moving anything.
    c.keyPressed(RIGHT_SOFT);
    waitForMode(c, GameCanvas.GamePlay);
    c.keyPressed(RIGHT_SOFT);
    waitForMode(c, GameCanvas.GamePause);
    c.GamerX=x; c.GamerY=2; c.Napr=0; c.GoLine=false;
    // Values are read in x, y pairs, so an odd trailing value is ignored and enemies with no pair
    // keep the places the level gave them.
    for(int e=0; e < enemyCells.length/2; e++)
    {
      c.EnemyPoints[e].x=enemyCells[2*e]; c.EnemyPoints[e].y=enemyCells[2*e+1];
      c.EnemyPoints[e].sx=1; c.EnemyPoints[e].sy=1;
    }
    return c;
  }

  /**
   * Resumes play and steers the player from land into the sea: the first press stops at the shore.
   * The left soft key resumes steering up, so the player keeps its column.
   */
  static void cutDown(GameCanvas c)
  {
    c.keyPressed(LEFT_SOFT);
    c.keyPressed(DOWN);
    // The first press only stops the player on the last land cell with GoLine set, so the second
    // press is sent after that state is seen.
    waitFor(() -> c.GoLine && c.Napr==0);
    c.keyPressed(DOWN);
  }

  @Test
  public void launchShowsTheTitleAndStartsTheLoop() throws Exception
  {
    GameCanvas c=start();
    assertEquals(GameCanvas.TitulScreen, c.CurrentMode);
    assertNotNull(c.Screen);
    assertEquals(101, c.getWidth());
    assertEquals(80, c.getHeight());
    // The host pausing and resuming the MIDlet, as for a call, keeps the game that is running.
    MIDletAccess host=MIDletBridge.getMIDletAccess(Xonix.midlet);
    host.pauseApp();
    host.startApp();
    boolean[] shown={false};
    // The runnable is queued behind the display's pending work, so once it has run the resume has
    // been handled and the current screen can be checked.
    Display.getDisplay(Xonix.midlet).callSerially(() -> shown[0]=true);
    waitFor(() -> shown[0]);
    assertSame(c, Display.getDisplay(Xonix.midlet).getCurrent());
  }

  @Test
  public void newGameStartsLevelOneWithThreeLives()
  {
    GameCanvas c=start();
    c.keyPressed(RIGHT_SOFT);
    waitForMode(c, GameCanvas.GamePlay);
    assertEquals(1, c.Level);
    assertEquals(3, c.Lives);
    assertEquals(2, c.EnemyPointsCount);
    assertEquals(2, c.EnemyPoints[0].type);
    assertEquals(1, c.EnemyPoints[1].type);
    assertEquals(0, c.FillProcent);
  }

  @Test
  public void steeringStopsAtTheShoreThenDrawsALine()
  {
    GameCanvas c=playFrom(25, 4, 33, 40, 20);
    c.keyPressed(RIGHT_SOFT);
    c.keyPressed(LEFT);
    // With Napr back at 0 the player has stopped, here at the left edge, and then the top edge,
    // before heading right along row 0.
    waitFor(() -> c.GamerX==0 && c.Napr==0);
    c.keyPressed(UP);
    waitFor(() -> c.GamerY==0 && c.Napr==0);
    c.keyPressed(RIGHT);
    waitFor(() -> c.GamerX > 5);
    c.keyPressed(DOWN);
    waitFor(() -> c.GoLine && c.Napr==0);
    int x=c.GamerX;
    assertEquals(2, c.GamerY);
    // While the player waits at the shore the sea cell below it is still 0; once it moves on it
    // becomes 2, the mark of the line being drawn.
    assertEquals(0, c.Field[x][3]);
    c.keyPressed(DOWN);
    waitFor(() -> c.GamerY > 5);
    assertEquals(2, c.Field[x][3]);
  }

  @Test
  public void aClosedLineFillsTheEnemyFreeSide()
  {
    GameCanvas c=playFrom(4, 45, 33, 40, 20);
    cutDown(c);
    waitFor(() -> c.FillProcent > 0);
    for(int y=3; y < 32; y++)
    {
      assertEquals(1, c.Field[3][y]);
      assertEquals(1, c.Field[4][y]);
      assertEquals(0, c.Field[5][y]);
    }
    // Columns 3 and 4 over rows 3 to 31 are 58 cells of the 44 by 29 = 1276 sea cells, so the
    // expected figure is 5800 / 1276 = 4 by integer division.
    assertEquals(58*100/1276, c.FillProcent);
    assertEquals(85, c.NeedFillProcent);
  }

  @Test
  public void fillingEnoughGoesToTheNextLevel()
  {
    GameCanvas c=playFrom(4);
    // With no enemies, no region is kept as sea, so the cut at column 4 joins the land filled in
    // columns 5 to 46 and reaches 100.
    c.EnemyPointsCount=0;
    for(int x=5; x < 47; x++)
      for(int y=3; y < 32; y++)
        c.Field[x][y]=1;
    cutDown(c);
    waitForMode(c, GameCanvas.GameShowPicture);
    assertEquals(2, c.Level);
    // Finishing a level adds a life, so the three lives of level one become four.
    assertEquals(4, c.Lives);
    assertEquals(100, c.FillProcent);
    c.keyPressed(RIGHT_SOFT);
    waitForMode(c, GameCanvas.GamePlay);
    assertEquals(3, c.EnemyPointsCount);
    assertEquals(0, c.FillProcent);
    assertEquals(0, c.Field[20][20]);
  }

  @Test
  public void runningIntoTheOwnLineCostsALife()
  {
    GameCanvas c=playFrom(25, 4, 33, 44, 20);
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    PrintStream console=System.out;
    // The vibrator writes to standard output, so it is captured here and restored in finally even
    // if a wait times out.
    System.setOut(new PrintStream(out, true));
    try
    {
      cutDown(c);
      waitFor(() -> c.GamerY > 6);
      // Turning back up while drawing down sends the player onto its own line.
      c.keyPressed(UP);
      waitFor(() -> c.Lives==2);
    }
    finally
    {
      System.setOut(console);
    }
    assertTrue(out.toString().contains("Vibrator: on"));
    // After the lost life the player is back at the top of its column and the line's cells are sea
    // again.
    assertEquals(25, c.GamerX);
    assertEquals(0, c.GamerY);
    for(int y=3; y < 32; y++)
      assertEquals(0, c.Field[25][y]);
  }

  @Test
  public void rightSoftKeyPausesAndEitherSoftKeyResumes()
  {
    GameCanvas c=playFrom(25, 4, 33, 44, 20);
    int x=c.EnemyPoints[1].x;
    // The game is paused, so an enemy's x is unchanged after 100 ms.
    try { Thread.sleep(100); } catch(InterruptedException e) { }
    assertEquals(x, c.EnemyPoints[1].x);
    c.keyPressed(RIGHT_SOFT);
    waitFor(() -> c.CurrentMode==GameCanvas.GamePlay && c.GamerX > 25);
    c.keyPressed(RIGHT_SOFT);
    // keyPressed changes the mode on the calling thread, so the pause and resume are checked
    // without waiting.
    assertEquals(GameCanvas.GamePause, c.CurrentMode);
    c.keyPressed(LEFT_SOFT);
    assertEquals(GameCanvas.GamePlay, c.CurrentMode);
  }

  @Test
  public void leftSoftKeyGoesBackToTheTitleAndThereEndsTheMidlet()
  {
    GameCanvas c=playFrom(25);
    // Forcing the picture screen shows that the left soft key there continues play rather than
    // leaving.
    c.CurrentMode=GameCanvas.GameShowPicture;
    c.keyPressed(LEFT_SOFT);
    waitForMode(c, GameCanvas.GamePlay);
    c.keyPressed(LEFT_SOFT);
    assertEquals(GameCanvas.TitulScreen, c.CurrentMode);
    c.CurrentMode=GameCanvas.GameOver;
    c.keyPressed(LEFT_SOFT);
    assertEquals(GameCanvas.TitulScreen, c.CurrentMode);
    assertSame(Xonix.midlet, MIDletBridge.getCurrentMIDlet());
    // The left soft key on the title ends the MIDlet, so the bridge no longer reports it as
    // current.
    c.keyPressed(LEFT_SOFT);
    assertNotSame(Xonix.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void aKeyWithNoGameActionOrTheHostEndsTheMidlet()
  {
    GameCanvas c=start();
    // On the title, a key with no game action ends the MIDlet just as the host's destroyApp does
    // below.
    c.keyPressed(GameCanvas.KEY_NUM0);
    assertNotSame(Xonix.midlet, MIDletBridge.getCurrentMIDlet());
    start();
    ((Xonix) Xonix.midlet).destroyApp(true);
    assertNotSame(Xonix.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
