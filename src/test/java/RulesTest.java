/*
 * Checks the game rules by calling GameCanvas's FillField, EnemyPoint.Move and DecLives directly
 * on a game set up by JobsTest.playFrom, then asserting on the field, enemy places and directions,
 * lives, level and mode. Each test arranges cells and enemies by hand so that a single call shows
 * one rule.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on, tried on a running game that is paused, so its loop leaves them be. */
public class RulesTest
{
  /**
   * Each assertion names the field it checks, so a failure tells which of position or direction
   * was wrong.
   */
  static void assertAt(GameCanvas.EnemyPoint e, int x, int y, int sx, int sy)
  {
    assertEquals("x", x, e.x);
    assertEquals("y", y, e.y);
    assertEquals("sx", sx, e.sx);
    assertEquals("sy", sy, e.sy);
  }

  @Test
  public void fillLeavesTheEnemysRegionAndFillsTheNextOne()
  {
    // The sea enemy's region is met first, so a mark left over from it would keep the free side sea.
    GameCanvas c=JobsTest.playFrom(25, 4, 33, 5, 10);
    // Column 10 becomes a line of 2s, leaving the enemy at (5, 10) on the left side.
    for(int y=3; y < 32; y++)
      c.Field[10][y]=2;
    c.FillField();
    for(int x=3; x < 47; x++)
      for(int y=3; y < 32; y++)
        assertEquals(x < 10 ? 0 : 1, c.Field[x][y]);
    // Columns 10 to 46 over 29 rows become land, so 37 * 29 * 100 / 1276 = 84 by integer division.
    assertEquals(37*29*100/1276, c.FillProcent);
  }

  @Test
  public void aSeaEnemyTurnsAtAWallAndInACornerAndNeverStepsOntoLand()
  {
    GameCanvas c=JobsTest.playFrom(25, 4, 33, 45, 20);
    GameCanvas.EnemyPoint e=c.EnemyPoints[1];
    // From (45, 20) moving right and down, the enemy reaches (46, 21) and reverses sx, since the
    // next column is not sea.
    e.Move();
    assertAt(e, 46, 21, -1, 1);
    e.x=45; e.y=30; e.sx=1; e.sy=1;
    e.Move();
    assertAt(e, 46, 31, -1, -1);
    // A line closed in front of the enemy has turned its next cell into land.
    for(int x=3; x < 47; x++)
      c.Field[x][11]=1;
    // Moving down into land row 11, the enemy stays at (20, 10) and reverses only sy.
    e.x=20; e.y=10; e.sx=1; e.sy=1;
    e.Move();
    assertAt(e, 20, 10, 1, -1);
  }

  @Test
  public void aLandEnemyTurnsAtTheEdgeAndAtTheSea()
  {
    GameCanvas c=JobsTest.playFrom(25, 1, 10, 30, 20);
    GameCanvas.EnemyPoint e=c.EnemyPoints[0];
    e.sx=-1;
    // From (1, 10) moving left and down, it reaches column 0 and reverses sx to 1.
    e.Move();
    assertAt(e, 0, 11, 1, 1);
    e.x=10; e.y=1;
    e.Move();
    // From (10, 1) it steps to (11, 2) and reverses sy, since row 3 is sea.
    assertAt(e, 11, 2, 1, -1);
  }

  @Test
  public void anEnemyOnThePlayerOrASeaEnemyOnTheLineCostsALife()
  {
    GameCanvas c=JobsTest.playFrom(25, 24, 1, 30, 10);
    c.GamerY=0;
    c.EnemyPoints[0].sy=-1;
    // The enemy moves from (24, 1) by (1, -1) onto the player at (25, 0), costing a life.
    c.EnemyPoints[0].Move();
    assertEquals(2, c.Lives);
    for(int y=3; y < 20; y++)
      c.Field[31][y]=2;
    // The step from (30, 10) would enter line cell (31, 11); the enemy stays put with its
    // direction, a life is lost and the line is cleared.
    c.EnemyPoints[1].Move();
    assertEquals(1, c.Lives);
    assertAt(c.EnemyPoints[1], 30, 10, 1, 1);
    for(int y=3; y < 20; y++)
      assertEquals(0, c.Field[31][y]);
  }

  @Test
  public void losingTheLastLifeEndsTheGameAndTheRightSoftKeyStartsAnother()
  {
    GameCanvas c=JobsTest.playFrom(25);
    c.Lives=0;
    c.DecLives();
    assertEquals(GameCanvas.GameOver, c.CurrentMode);
    c.Level=5;
    // On the game over screen the right soft key starts a new game, resetting level and lives
    // whatever level was reached.
    c.keyPressed(JobsTest.RIGHT_SOFT);
    JobsTest.waitForMode(c, GameCanvas.GamePlay);
    assertEquals(1, c.Level);
    assertEquals(3, c.Lives);
  }

  @Test
  public void eachLevelBringsItsLandAndSeaEnemies()
  {
    // Expected land and sea enemy counts for levels 1 to 12, in that order.
    int[][] enemies={{1, 1}, {1, 2}, {2, 2}, {2, 3}, {2, 4}, {3, 5}, {4, 6}, {4, 7}, {4, 8}, {5, 9}, {5, 10}, {20, 20}};
    GameCanvas c=JobsTest.playFrom(25);
    for(int level=1; level <= enemies.length; level++)
    {
      c.Level=level;
      // Setting this mode makes the loop set up the level, and the right soft key then pauses so
      // the enemies are counted while still.
      c.CurrentMode=GameCanvas.GamePlayLevelInit;
      JobsTest.waitFor(() -> c.CurrentMode==GameCanvas.GamePlay);
      c.keyPressed(JobsTest.RIGHT_SOFT);
      int land=0;
      for(int e=0; e < c.EnemyPointsCount; e++)
        if(c.EnemyPoints[e].type==2) land++;
      assertEquals("land enemies of level "+level, enemies[level-1][0], land);
      assertEquals("sea enemies of level "+level, enemies[level-1][1], c.EnemyPointsCount-land);
    }
  }
}
