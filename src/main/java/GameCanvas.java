/*
 * Runs a line-drawing capture game on a MIDP canvas, with the field held as a 50x35 grid of cells
 * drawn two pixels square. keyPressed only changes CurrentMode, Napr and the wait flag. The
 * PrimeRun thread does the work: it is started from the first paint, acts on CurrentMode in a loop
 * with a GameSpeed pause, and draws straight onto the Graphics kept from that paint. DrawField
 * renders the grid into a 100x70 back buffer, which each frame copies to the screen before drawing
 * the player, enemies and status bar over it. When a line closes on land, FillField uses fill to
 * turn every enclosed region that holds no enemy into land. EnemyPoint instances move diagonally
 * and bounce off cells their type cannot enter.
 */
import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas
{

  /**
   * Mode of the state machine. The loop tests it on every pass, and both keyPressed and the loop
   * change it.
   */
  int CurrentMode=TitulScreen;

  static final int TitulScreen=1;        // Title screen
  static final int GamePlayInit=2;       // Game initialization
  static final int GamePlayLevelInit=3;  // Level initialization
  static final int GamePlay=4;           // Game step
  static final int GamePause=5;          // Pause
  static final int GameShowPicture=6;    // Picture between levels
  static final int GameOver=7;

  /**
   * Milliseconds the loop sleeps after each pass.
   */
  static final int GameSpeed=10;         // Speed
               
  /**
   * Created with the canvas but only started by the first paint, once the images and back buffer
   * exist.
   */
  PrimeRun primeRun = new PrimeRun(this);

  /**
   * The Graphics passed to the first paint call. The loop thread draws on it directly on every
   * pass.
   */
  Graphics Screen;         // Game screen
  Graphics BackBufGraph;
  /**
   * 100x70 pixels, two per cell. DrawField repaints it, and the loop adds the magenta line cells.
   */
  Image BackBuf;           // Back buffer
  Image TitulImage;        // Splash image

  Image WaitImage;         // Image shown while waiting
  Image BackImage;         // Background image
  /**
   * Starts at 0, so the first DrawField for level 1 loads a picture. DrawField sets it to Level
   * even when loading fails, so a failed load is not retried for the same level.
   */
  int CurrentBackImage=0;  // Level whose background image is loaded

  /**
   * Grid size in cells. At two pixels per cell the field is 100x70, so XMax,YMax is also the pixel
   * centre used for centred text.
   */
  static final int XMax=50;
  static final int YMax=35;

  /**
   * Indexed [x][y]. Values: 0 sea, 1 land or frame, 2 line being drawn, 3 a region being marked by
   * fill, 4 a region found to hold an enemy. Values 3 and 4 exist only while FillField runs.
   */
  int Field[][];
  /**
   * Depth of the land frame. Interior loops run from FrameSize to Max-FrameSize-1, and the frame
   * keeps every ±1 neighbour lookup inside the array.
   */
  static final int FrameSize=3; // Frame width in cells

  int GamerX;     // Player coordinates
  int GamerY;
  int Napr;       // Movement direction: 0 - none, 1 - up, 2 - down, 3 - left, 4 - right
  Image GamerImage;

  int Level;
  /**
   * Spare lives. DecLives ends the game only when this drops below zero, so starting from 3 the
   * fourth loss ends the game.
   */
  int Lives;
  Image LiveImage;

  int EnemyPointsCount;
  EnemyPoint EnemyPoints[];
  Image EnemyPointsImage[];

  /**
   * While false, the first step from land into sea is cancelled. Setting it lets the next step
   * enter the sea, and walking on land clears it again.
   */
  boolean GoLine=false;  // Moving along a line

  GameCanvas()
  {

  }

  Random rnd;
  boolean FirstInit=true;	// Resources not loaded yet
  /**
   * Set when a sea cell under the player becomes a line cell. Cleared once the player reaches land
   * and the fill has run.
   */
  boolean GamerDrawLine; // Player is drawing a line

  /**
   * Integer percent of interior cells that are not sea. Because the buffer is 100 pixels wide, it
   * is also the width of the yellow bar in pixels.
   */
  int FillProcent;  // Field fill percentage
  int NeedFillProcent=85;  // Fill percentage required to finish the level

  String message;
  Font font;

  /**
   * Set before repaint/serviceRepaints so the message is on screen before a slow step. paint draws
   * it once and clears it.
   */
  boolean ShowWaitMessage=false;  // "Wait..."
  /**
   * Number of GamePlay frames that still show the "Level N" caption. It is set to 30 at level
   * start and after a lost life.
   */
  int DisplayLevel=0;  // "Level"

  static final int VibroDelay=100;
  int n=1;
  /**
   * Written by fill and read by FillField after each flood fill. True when some enemy stood in the
   * region just marked.
   */
  boolean exitfill;

  /**
   * Runs on the event thread. The PrimeRun loop picks up the new CurrentMode and Napr on its next
   * pass.
   */
  protected void keyPressed(int keyCode) 
  {                          
  	
  	// - exit
    if(keyCode == -1)
    {
      // Key code -1: the title screen exits, pause resumes, the picture screen goes to the next
      // level's setup, and any other mode returns to the title.
      switch(CurrentMode)
      {
      case TitulScreen: Xonix.exit(); break;
      case GamePause: CurrentMode=GamePlay; break;
      case GameShowPicture: CurrentMode=GamePlayLevelInit; break;
      default:  CurrentMode=TitulScreen;
      }
    }

    if(keyCode == -4)
    {
      switch(CurrentMode)  
      {
      // The wait message is painted synchronously before the mode changes, so it shows while the
      // loop builds the field and enemies.
      case TitulScreen: { ShowWaitMessage=true; repaint(); serviceRepaints(); CurrentMode=GamePlayInit; } break;
      case GameOver: { ShowWaitMessage=true; repaint(); serviceRepaints(); CurrentMode=GamePlayInit; } break;
      case GamePlay: CurrentMode=GamePause; break;
      case GamePause: CurrentMode=GamePlay; break;
      case GameShowPicture: { ShowWaitMessage=true; repaint(); serviceRepaints(); CurrentMode=GamePlayLevelInit; } break;
      }
      repaint(); serviceRepaints(); 
    }
    // Every key, -1 and -4 included, also goes through getGameAction. That returns 0 for a key
    // with no game action, and case 0 calls Xonix.exit(). Directions set Napr in any mode and stay
    // set until something resets it.
    switch(getGameAction(keyCode)) // Cursor control
    {
    case UP: Napr=1;   break;
    case DOWN: Napr=2;   break;
    case LEFT: Napr=3;   break;
    case RIGHT: Napr=4;   break;
    case 0: Xonix.exit();  break; // - exit
    }
  }

  public void paint(Graphics g)
  {
    // First call only. Each image has its own try, so a missing one stays null and the drawing
    // code falls back to plain shapes. The eight enemy images share one try, so a failure leaves
    // that image and all later ones null.
    if(FirstInit)
    {
      Screen=g;
      BackBuf=Image.createImage(100,70);
      // try to create the images
      try
      {
        TitulImage=Image.createImage("res/0.dat");
      }
      catch(Exception e)
      {
        System.out.println("Exception: "+e);
      }
      try
      {
        WaitImage=Image.createImage("res/w.dat");
      }
      catch(Exception e)
      {
        System.out.println("Exception: "+e);
      }
      // Graphics for drawing into the back buffer, used by DrawField and by the loop's trail
      // painting.
      BackBufGraph=BackBuf.getGraphics();  
      try
      {
        GamerImage=Image.createImage("res/g.dat");
      }
      catch(Exception e)
      {
        System.out.println("Exception: "+e);
      }
      EnemyPointsImage=new Image[8];
      try
      {
        EnemyPointsImage[0]=Image.createImage("res/p11.dat");
        EnemyPointsImage[1]=Image.createImage("res/p12.dat");
        EnemyPointsImage[2]=Image.createImage("res/p13.dat");
        EnemyPointsImage[3]=Image.createImage("res/p14.dat");
        EnemyPointsImage[4]=Image.createImage("res/p21.dat");
        EnemyPointsImage[5]=Image.createImage("res/p22.dat");
        EnemyPointsImage[6]=Image.createImage("res/p23.dat");
        EnemyPointsImage[7]=Image.createImage("res/p24.dat");
      }
      catch(Exception e)
      {
        System.out.println("Exception: "+e);
      }
      try
      {
        LiveImage=Image.createImage("res/l.dat");
      }
      catch(Exception e)
      {
        System.out.println("Exception: "+e);
      }
      FirstInit=false;
    // Started after all loads so the loop sees the final image fields.
    primeRun.start();
    }
    
    // paint draws only the wait message. All game drawing happens in the loop.
    if(ShowWaitMessage)
    {
      if(WaitImage!=null)
      {
        // Placed at the top right with a one-pixel margin against the 100-pixel width.
        g.drawImage(WaitImage, 100-WaitImage.getWidth()-1, 1, Graphics.TOP | Graphics.LEFT);
      } else
      {
        // Text fallback: drawn in black at six one-pixel offsets, then in white at the centre,
        // which gives outlined text.
        message="Please, wait...";
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0,0,0);
        g.drawString(message,getWidth()/2-1,getHeight()/2, g.HCENTER | g.BASELINE );
        g.drawString(message,getWidth()/2+1,getHeight()/2, g.HCENTER | g.BASELINE );
        g.drawString(message,getWidth()/2,getHeight()/2-1, g.HCENTER | g.BASELINE );
        g.drawString(message,getWidth()/2,getHeight()/2+1, g.HCENTER | g.BASELINE );

        g.drawString(message,getWidth()/2-1,getHeight()/2+1, g.HCENTER | g.BASELINE );
        g.drawString(message,getWidth()/2+1,getHeight()/2-1, g.HCENTER | g.BASELINE );
        g.setColor(255,255,255); 
        g.drawString(message,getWidth()/2,getHeight()/2, g.HCENTER | g.BASELINE );
      }
      // Cleared so the message appears only on the paint that follows the request.
      ShowWaitMessage=false;  
    }
  }

  // Creates the enemies
  public void InitEnemyPoints(int landEnemies,int seaEnemies)
  {
    // Land enemies (type 2) take the first landEnemies slots and sea enemies (type 1) the rest.
    // EnemyPointsCount bounds every enemy loop. rnd must be set here before the constructors read
    // it, and Field must already hold the level's frame because spawn cells are tested against it.
    EnemyPointsCount=landEnemies+seaEnemies;
    EnemyPoints=new EnemyPoint[EnemyPointsCount];
    rnd=new Random();
    for(int x=0; x < landEnemies; x++)
    {
      EnemyPoints[x]=new EnemyPoint(2);
    }
    for(int x=0; x < seaEnemies; x++)
    {
      EnemyPoints[landEnemies+x]=new EnemyPoint(1);
    }
  }

  // Draws the background picture and the sea into the back buffer
  public void DrawField()
  {
    // True when there is no picture. In that case the whole buffer is filled cyan and land cells
    // are also painted cyan.
    boolean DrawBackImage=false;
    try  // Load the background picture for this level
    {
      // Loads only when the level has changed; otherwise the BackImage already held is reused.
      if(CurrentBackImage!=Level)
        BackImage=Image.createImage("res/"+Integer.toString(Level)+".dat");
    }
    catch(Exception e)
    {
      System.out.println("Exception: "+e);
      System.out.println("Error opening file 'res/"+Integer.toString(Level)+".dat'");
      DrawBackImage=true;
      BackImage=null;
    }
    if(BackImage!=null)
    {
      // The picture covers the whole buffer first, so only sea needs painting over it and captured
      // land shows the picture.
      BackBufGraph.drawImage(BackImage, 0, 0, Graphics.TOP | Graphics.LEFT); 
    } else
      DrawBackImage=true;

    CurrentBackImage=Level;

    if(DrawBackImage)
    {
      BackBufGraph.setColor(0,255,255);
      BackBufGraph.fillRect(0,0,2*XMax,2*YMax);
    }
    // Covers interior cells only. Sea becomes a blue 2x2 square; for example cell (10,5) fills the
    // rect at (20,10). Line cells (2) are left alone because the loop paints them magenta.
    for(int x=FrameSize; x < XMax-FrameSize; x++)   // Draw the field
    {
      for(int y=FrameSize; y < YMax-FrameSize; y++)
      {
        if(Field[x][y]==0)
        {
          BackBufGraph.setColor(0,0,255);
          BackBufGraph.fillRect(x*2,y*2,2,2);
        } else
        {
          if(Field[x][y]==1 & DrawBackImage)
          {
            BackBufGraph.setColor(0,255,255);
            BackBufGraph.fillRect(x*2,y*2,2,2);
          }
        }
      }
    }
  }

  // Takes a life away
  public void DecLives()
  {
    // Example: Lives 0 becomes -1 and the game is over. Lives 2 becomes 1 and the player returns,
    // stopped, to (25,0) on the top frame row. Callers erase the line cells before calling this.
    Lives--;
    if(Lives < 0)
    {
      CurrentMode=GameOver;
    }  
    else
    {
      GamerX=XMax/2;
      GamerY=0;
      Napr=0;
      DisplayLevel=30;
    }
  }

  // Fills the areas closed off by the player's line
  public void FillField()
  {
    // For each sea cell next to a line cell, fill marks its whole region 3 and sets exitfill if an
    // enemy is inside. The region then becomes land (1) if empty or 4 if not. Using 4 instead of 0
    // stops the scan from flooding the same region again.
    for(int x=FrameSize; x < XMax-FrameSize; x++)
    {
      for(int y=FrameSize; y < YMax-FrameSize; y++)
      {
        if(Field[x][y]==0 )
        {
          if(Field[x+1][y]==2 | Field[x-1][y]==2 | Field[x][y+1]==2 | Field[x][y-1]==2)
          {
            exitfill = false;
            fill(x, y);	

            for(int cx=FrameSize; cx < XMax-FrameSize; cx++)
            {
              for(int cy=FrameSize; cy < YMax-FrameSize; cy++)
              {
                if(Field[cx][cy]==3) // Marked
                {
                  if(!exitfill) { Field[cx][cy]=1;}
                  else Field[cx][cy]=4;

                }
              }
            }
          }
        }
      }
    }
    int filled,total;
    filled=0; total=0; // Counting how much of the field is filled
    // 4 returns to sea, and line cells are counted before they become land. The interior is 44x29
    // = 1276 cells, so 85 percent needs 1085: 108500/1276 gives 85, while 1084 gives 84.
    for(int x=FrameSize; x < XMax-FrameSize; x++)
    {
      for(int y=FrameSize; y < YMax-FrameSize; y++)
      {
        if (Field[x][y]==4) Field[x][y]=0;
        if(Field[x][y]!=0) filled=filled+1;
        if(Field[x][y]==2) Field[x][y]=1;
        total=total+1;
      }
    }
    FillProcent=((filled*100)/total); 
  }



  /**
   * Recursive four-way flood over sea cells. Each cell is marked 3 before the calls, so no cell is
   * entered twice. The all-land frame stops the recursion before the array edge. Nesting depth
   * grows with the size of the region.
   */
  public void fill(int x, int y)
  {
    // The break only ends the enemy search; the cell is still marked and the flood goes on.
    for(int q=0; q < EnemyPointsCount; q++) 
    {
      if(EnemyPoints[q].x == x  &  EnemyPoints[q].y == y)
      {
        exitfill = true;
        break;
      }
    }
    Field[x][y]=3; // Marked
    if(Field[x+1][y]==0) fill(x+1, y);
    if(Field[x-1][y]==0) fill(x-1, y);
    if(Field[x][y+1]==0) fill(x, y+1);
    if(Field[x][y-1]==0) fill(x, y-1);
  }


  static class PrimeThread extends Thread
  {
  	long minPrime;
    private final GameCanvas canvas;    
    PrimeThread(GameCanvas canvas, long minPrime)
    {
    	this.canvas = canvas;
      this.minPrime = minPrime;
    }

    public void run()
    {
      System.out.print("Test!");
    }
  }


  /**
   * An enemy with a cell position x,y and a diagonal step sx,sy, each -1 or 1. Type 1 moves
   * through sea (0) and type 2 through land (1). As an inner class it reads Field, rnd and the
   * player position directly.
   */
  class EnemyPoint 
  {
    int x;
    int y;
    int sx;
    int sy;
    int type;

    public EnemyPoint(int t)
    {
      int passable;
      type=t;
      if(this.type==1)
      {
        passable=0;
      }
      else
      {
        passable=1;
      }
      do
      {
        // % is applied before abs, so x lands in 1..48 and y in 1..33, which keeps the diagonal
        // lookups in range. The loop ends only when a drawn cell and its four diagonal neighbours
        // all hold the passable value.
        x=Math.abs(rnd.nextInt() % (XMax-2))+1;
        y=Math.abs(rnd.nextInt() % (YMax-2))+1;
      }
      while (!(
      Field[x][y]==passable & 
      Field[x+1][y+1]==passable & 
      Field[x-1][y+1]==passable & 
      Field[x+1][y-1]==passable & 
      Field[x-1][y-1]==passable
      ));

      // abs(nextInt()%2) is 0 or 1; doubling it and subtracting 1 gives -1 or 1.
      sx=(Math.abs(rnd.nextInt() % 2)*2-1);
      sy=(Math.abs(rnd.nextInt() % 2)*2-1);
    }

    /**
     * One step per frame: advance, check for hits, then pick the direction for the next step.
     */
    public void Move()
    {
      int passable;
      if(type==1) passable=0; else passable=1;

      // The enemy steps only when the diagonal target is passable for this type or is a line cell.
      if(Field[x+sx][y+sy]==passable | Field[x+sx][y+sy]==2) { x=x+sx; y=y+sy; }

      // An enemy of either type on the player's cell costs a life: vibrate, show the wait message,
      // erase the line, redraw.
      if(x==GamerX & y==GamerY)
      {
        Vibrator.startVibrator();
        try { Thread.sleep(VibroDelay); } catch(InterruptedException ex) { }
        Vibrator.stopVibrator();

        ShowWaitMessage=true; repaint(); serviceRepaints();

        for(int cx=FrameSize; cx < XMax-FrameSize; cx++)
        {
          for(int cy=FrameSize; cy < YMax-FrameSize; cy++)
          {
            if(Field[cx][cy]==2) 
              Field[cx][cy]=0;
          }
        }
        DecLives();  
        DrawField();
        GoLine=false;
      }

      // A sea enemy that steps onto a line cell also costs a life. It is moved back to its
      // previous cell first.
      if(type==1 & Field[x][y]==2)
      {
        Vibrator.startVibrator();
        try { Thread.sleep(VibroDelay); } catch(InterruptedException ex) { }
        Vibrator.stopVibrator();

        ShowWaitMessage=true; repaint(); serviceRepaints();

        x=x-sx; y=y-sy;  // Move the enemy back to its previous cell

        for(int cx=FrameSize; cx < XMax-FrameSize; cx++)
        {
          for(int cy=FrameSize; cy < YMax-FrameSize; cy++)
          {
            if(Field[cx][cy]==2) 
              Field[cx][cy]=0;
          }
        }
        DecLives();  
        DrawField();
        GoLine=false;
      }

      boolean bounced=false;
      // On the outermost row or column, the step on that axis is reversed.
      if(x==0 | x==XMax-1){sx=-sx; bounced=true;}
      if(y==0 | y==YMax-1){sy=-sy; bounced=true;}

      // The next cell is blocked. If both orthogonal neighbours hold the same value, as at a
      // corner or a lone diagonal tip, both axes are reversed. Otherwise the tests below pick a
      // single axis, and reversing both is the last resort.
      if(bounced==false && Field[x+sx][y+sy]!=passable && Field[x+sx][y+sy]!=2)
      {
        if(Field[x+sx][y]==Field[x][y+sy])
        {
          sx=-sx;
          sy=-sy; bounced=true;
        }
        else
        {
          if(bounced==false && Field[x+sx-1][y+sy]!=passable && Field[x+sx+1][y+sy]!=passable &&  Field[x+sx][y-sy]==passable)
          {
            sy=-sy;
            bounced=true;
          }
          // Example: a sea enemy at (10,10) with sx=sy=1 faces a land column at x=11. (11,10) is 1
          // and (10,11) is 0, so they differ. The first test fails because (10,11) is open. This
          // test finds (11,10) and (11,12) blocked and (9,11) open, so sx becomes -1.
          if(bounced==false && Field[x+sx][y+sy-1]!=passable && Field[x+sx][y+sy+1]!=passable && Field[x-sx][y+sy]==passable)
          {
            sx=-sx;
            bounced=true;
          }
          if(bounced==false && Field[x+sx+sx][y+sy]!=passable && Field[x-sx][y+sy]==passable)
          {
            sx=-sx;
            bounced=true;
          }
          if(bounced==false && Field[x+sx][y+sy+sy]!=passable && Field[x+sx][y-sy]==passable)
          {
            sy=-sy;
            bounced=true;
          }
          if(bounced==false && Field[x+sx][y]!=passable)
          {
            sx=-sx;
            bounced=true;
          }
          if(bounced==false && Field[x][y+sy]!=passable)
          {
            sy=-sy;
            bounced=true;
          }
          if(bounced==false) 
          {
            sx=-sx;
            sy=-sy;
          }
        }
      }
    }
  }

  /**
   * The game loop thread. Modes are tested in this order within one pass, so a mode set by an
   * earlier block runs in the same pass: GamePlayInit falls into level setup and then the first
   * GamePlay step.
   */
  static class PrimeRun extends Thread
  {
    private final GameCanvas canvas;
    PrimeRun(GameCanvas canvas)
    {    
      this.canvas = canvas;
    }
    
    public void run()
    {
      while (true) 
      {
        // Draw the game screen
        if(canvas.CurrentMode==TitulScreen)   //ReadytoStart
        {
          if(canvas.TitulImage!=null)
          {
            canvas.Screen.drawImage(canvas.TitulImage, 0, 0, Graphics.TOP | Graphics.LEFT); 
          } else
          {
            canvas.Screen.setColor(0,0,0);
            canvas.Screen.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
          }
        }

        if(canvas.CurrentMode==GamePlayInit)  
        {
          // A new grid starts all zeros, with Level 1 and 3 lives.
          canvas.Field=new int[XMax][YMax];
          canvas.CurrentMode=GamePlayLevelInit;
          canvas.Level=1;
          canvas.Lives=3;
        }
        if(canvas.CurrentMode==GamePlayLevelInit)
        {
          // The interior is cleared and the frame rebuilt, so the grid from the previous level
          // starts clean.
          for(int x=FrameSize; x < XMax-FrameSize; x++) 
          {
            for(int y=FrameSize; y < YMax-FrameSize; y++)
            {
              canvas.Field[x][y]=0;
            }
          }
          // Build the frame
          for(int layer=0; layer < FrameSize; layer++)  
          {
            // Rows 0..2 and 32..34, and columns 0..2 and 47..49, become land.
            for(int k=0; k < XMax; k++)
            {
              canvas.Field[k][layer]=1;
              canvas.Field[k][YMax-1-layer]=1;
            }
            for(int k=0; k < YMax; k++)
            {
              canvas.Field[layer][k]=1;
              canvas.Field[XMax-1-layer][k]=1;
            }
          }
          // Put the player at the start position
          canvas.GamerX=XMax/2;
          canvas.GamerY=0;
          canvas.Napr=0;
          // Also loads the level's picture. The enemies are created only after this, against the
          // rebuilt grid.
          canvas.DrawField();
          // Create the enemies for this level
          switch(canvas.Level)
          {
          case 1: canvas.InitEnemyPoints(1,1); break;
          case 2: canvas.InitEnemyPoints(1,2); break;
          case 3: canvas.InitEnemyPoints(2,2); break;
          case 4: canvas.InitEnemyPoints(2,3); break;
          case 5: canvas.InitEnemyPoints(2,4); break;
          case 6: canvas.InitEnemyPoints(3,5); break;
          case 7: canvas.InitEnemyPoints(4,6); break;
          case 8: canvas.InitEnemyPoints(4,7); break;
          case 9: canvas.InitEnemyPoints(4,8); break;
          case 10: canvas.InitEnemyPoints(5,9); break;
          case 11: canvas.InitEnemyPoints(5,10); break;
          case 12: canvas.InitEnemyPoints(20,20); break;
          }
          canvas.FillProcent=0;
          canvas.DisplayLevel=30;
          canvas.CurrentMode=GamePlay;
          
        }

        // if GameOver, Then "Game Over"  
        if(canvas.CurrentMode==GameOver)
        {
          // The box is redrawn on every pass over the last frame, with the text centred at (50,35)
          // and a shadow offset by two pixels.
          canvas.message="Game Over";
          canvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
          canvas.Screen.setFont(canvas.font);
          canvas.Screen.setColor(0,0,0);       
          canvas.Screen.fillRect(15,24,70,14);

          canvas.Screen.setColor(255,255,0);        
          canvas.Screen.drawRect(15,24,70,14);

          canvas.Screen.setColor(0,0,190);
          canvas.Screen.drawString(canvas.message,XMax+2,YMax+2,  Graphics.HCENTER | Graphics.BASELINE );
          canvas.Screen.setColor(255,127,127); 
          canvas.Screen.drawString(canvas.message,XMax,YMax, Graphics.HCENTER | Graphics.BASELINE );
        }

        if(canvas.CurrentMode==GamePause)
        {
          canvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
          canvas.Screen.setFont(canvas.font);

          canvas.Screen.setColor(63,63,95);       
          canvas.Screen.fillRect(25+4,24+4,50,14);


          canvas.Screen.setColor(0,0,0);       
          canvas.Screen.fillRect(25,24,50,14);

          canvas.Screen.setColor(255,255,0);        
          canvas.Screen.drawRect(25,24,50,14);
          canvas.Screen.drawString("PAUSE",XMax,YMax,  Graphics.HCENTER | Graphics.BASELINE );

          canvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          canvas.Screen.setFont(canvas.font);
        }

        // Picture between levels
        if(canvas.CurrentMode==GameShowPicture)   // Wait for a key press
        {
          // Still the picture of the level just completed, because Level is raised only after its
          // DrawField call.
          if(canvas.BackImage!=null)
          {
            canvas.Screen.drawImage(canvas.BackImage, 0, 0, Graphics.TOP | Graphics.LEFT); 
          }
        }

        // Main Game Loop
        if(canvas.CurrentMode==GamePlay)  
        {
          // Before the player moves, a line cell under them is painted magenta into the back
          // buffer, which leaves the trail.
          if(canvas.Field[canvas.GamerX][canvas.GamerY]==2) 
          {
            canvas.BackBufGraph.setColor(255,0,255);  // Colour the line under the player
            canvas.BackBufGraph.fillRect(canvas.GamerX*2,canvas.GamerY*2,2,2);
          }
          int x;
          int y;
          x=0; y=0;            
          if(canvas.Napr==1) y=-1; // Step for the current direction
          if(canvas.Napr==2) y=1;
          if(canvas.Napr==3) x=-1;
          if(canvas.Napr==4) x=1;
          canvas.GamerX=canvas.GamerX+x; canvas.GamerY=canvas.GamerY+y;
          
          
          if(canvas.GamerX <0){canvas.GamerX= 0; canvas.Napr= 0;}   // Keep the player inside the field
          if(canvas.GamerY <0){canvas.GamerY= 0; canvas.Napr= 0;}  
          if(canvas.GamerX >=XMax) {canvas.GamerX=XMax-1;canvas.Napr= 0;}
          if(canvas.GamerY >=YMax) {canvas.GamerY=YMax-1;canvas.Napr= 0;}
          
          if(canvas.Field[canvas.GamerX][canvas.GamerY] == 0 & canvas.GoLine == false)
          {
            canvas.GamerX=canvas.GamerX-x; canvas.GamerY=canvas.GamerY-y; canvas.Napr=0;
            canvas.GoLine=true;
          }
          if(canvas.Field[canvas.GamerX][canvas.GamerY] == 1 & canvas.Napr != 0){canvas.GoLine=false;}  
          
          
          // Stepping on your own line erases every line cell in the grid and costs a life.
          if(canvas.Field[canvas.GamerX][canvas.GamerY] == 2)   // Player ran into the own line
          {           
            Vibrator.startVibrator();
            try { Thread.sleep(VibroDelay); } catch(InterruptedException ex) { }
            Vibrator.stopVibrator();

            canvas.ShowWaitMessage=true;  canvas.repaint(); canvas.serviceRepaints();

            for(int x1=0; x1 < XMax; x1++)
            {
              for(int y1=0; y1 < YMax; y1++)
              {
                if(canvas.Field[x1][y1]==2) canvas.Field[x1][y1]=0;
              }
            }
            canvas.DecLives();   
            canvas.GoLine=false;
            canvas.DrawField();
          }
          
          if(canvas.Field [canvas.GamerX] [canvas.GamerY] ==0) 
          {
            canvas.Field[canvas.GamerX][canvas.GamerY]=2;
            canvas.GamerDrawLine=true;
          }
          
          // Reaching land while drawing closes the line.
          if( canvas.GamerDrawLine) 
          {
            if(canvas.Field [canvas.GamerX] [canvas.GamerY] ==1)   
            {         
              canvas.ShowWaitMessage=true; canvas.repaint(); canvas.serviceRepaints();

              if(canvas.Field[canvas.GamerX][canvas.GamerY]==0) canvas.Field[canvas.GamerX][canvas.GamerY]=2;
              // The scan only checks that some line cell exists. FillField turns every line cell
              // into land, so FillField runs at most once; the break ends only the inner loop.
              for(int x1=FrameSize; x1 < XMax-FrameSize; x1++)
              {
                for(int y1=FrameSize; y1 < YMax-FrameSize; y1++)
                {
                  if(canvas.Field[x1][y1]==2)   // The player has drawn a line
                  {
                    canvas.FillField();
                    canvas.DrawField();
                    // Completing a level grants a life, capped at 10.
                    if(canvas.FillProcent>=canvas.NeedFillProcent)   // Required part of the field is filled: next level
                    {
                      canvas.Level++;
                      if(canvas.Lives<10) canvas.Lives++;   // One more life per level, at most 10

                      canvas.CurrentMode=GameShowPicture;  
                    }
                    break;
                  }
                }
              }
              canvas.GamerDrawLine=false; canvas.Napr=0;  canvas.GoLine=false; 
            }
          }
          
          // Enemies move after the player, so a hit reset by DecLives takes effect before drawing.
          for(int e=0; e < canvas.EnemyPointsCount; e++) 
          {
            canvas.EnemyPoints[e].Move();
          }

          // Every frame is rebuilt: clear, copy the back buffer, then draw the sprites.
          canvas.Screen.setColor(0,0,0); 
          canvas.Screen.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

          // Draw everything except the score
          canvas.Screen.drawImage(canvas.BackBuf, 0, 0, Graphics.TOP | Graphics.LEFT); 
          if(canvas.GamerImage!=null)
          {
            // Cell x covers pixels x*2 and x*2+1, so the image is centred on x*2+1.
            canvas.Screen.drawImage(canvas.GamerImage, canvas.GamerX*2-canvas.GamerImage.getWidth()/2+1, canvas.GamerY*2-canvas.GamerImage.getHeight()/2+1, Graphics.TOP | Graphics.LEFT); 
          }
          
          else
          {
            canvas.Screen.setColor(0,0,0);
            canvas.Screen.drawRect(canvas.GamerX*2-1, canvas.GamerY*2-1, 3, 3);
            canvas.Screen.setColor(255,255,255);
            canvas.Screen.fillRect(canvas.GamerX*2, canvas.GamerY*2, 2, 2);
            
          }
          for(int e=0; e < canvas.EnemyPointsCount; e++) 
          {
            // Direction index: 0 for (-1,-1), 1 for (1,-1), 2 for (1,1), 3 for (-1,1), plus 4 for
            // land. For example, a land enemy at (-1,1) uses EnemyPointsImage[7].
            int imgnum=0;
            if(canvas.EnemyPoints[e].type==2) imgnum+=4; // Pick the image by type and direction
            if(canvas.EnemyPoints[e].sx==1 &  canvas.EnemyPoints[e].sy==-1) imgnum+=1;
            if(canvas.EnemyPoints[e].sx==1 &  canvas.EnemyPoints[e].sy==1) imgnum+=2;
            if(canvas.EnemyPoints[e].sx==-1 &  canvas.EnemyPoints[e].sy==1) imgnum+=3;
            if(canvas.EnemyPointsImage[imgnum]!=null)
            {
              canvas.Screen.drawImage(canvas.EnemyPointsImage[imgnum],canvas.EnemyPoints[e].x*2-canvas.EnemyPointsImage[imgnum].getWidth()/2+1,canvas.EnemyPoints[e].y*2-canvas.EnemyPointsImage[imgnum].getHeight()/2+1,Graphics.TOP | Graphics.LEFT);
            } 

            else {
              // Fallback: a black 4x4 square, then three of the four inner pixels in yellow (sea)
              // or red (land), leaving out the corner the enemy moves away from.
              canvas.Screen.setColor(0,0,0);
              canvas.Screen.fillRect(canvas.EnemyPoints[e].x*2-1,canvas.EnemyPoints[e].y*2-1,4,4);
              if(canvas.EnemyPoints[e].type==1) 
                canvas.Screen.setColor(255,255,0);
              else
                canvas.Screen.setColor(255,0,0);
              if(!(canvas.EnemyPoints[e].sx==1 &  canvas.EnemyPoints[e].sy==1))   
                canvas.Screen.fillRect(canvas.EnemyPoints[e].x*2,canvas.EnemyPoints[e].y*2,1,1);
              if(!(canvas.EnemyPoints[e].sx==1 &  canvas.EnemyPoints[e].sy==-1)) 
                canvas.Screen.fillRect(canvas.EnemyPoints[e].x*2,canvas.EnemyPoints[e].y*2+1,1,1);
              if(!(canvas.EnemyPoints[e].sx==-1 &  canvas.EnemyPoints[e].sy==1)) 
                canvas.Screen.fillRect(canvas.EnemyPoints[e].x*2+1,canvas.EnemyPoints[e].y*2,1,1);
              if(!(canvas.EnemyPoints[e].sx==-1 &  canvas.EnemyPoints[e].sy==-1)) 
                canvas.Screen.fillRect(canvas.EnemyPoints[e].x*2+1,canvas.EnemyPoints[e].y*2+1,1,1);
            }
          }
          
          // The bar sits at y=71, below the buffer. With a 100-pixel buffer, percent*width/100
          // equals the percent, so the target mark is 85 pixels and the yellow fill is FillProcent
          // pixels.
          canvas.Screen.setColor(255,0,127);    // - pink
          canvas.Screen.drawRect(0, canvas.BackBuf.getHeight()+1, 99*canvas.BackBuf.getWidth()/100, 3);
          canvas.Screen.setColor(95,95,0);      // - Dark yellow  
          canvas.Screen.fillRect(1, canvas.BackBuf.getHeight()+2, canvas.NeedFillProcent*canvas.BackBuf.getWidth()/100, 2);
          canvas.Screen.setColor(255,255,0);      // - yellow
          canvas.Screen.fillRect(1, canvas.BackBuf.getHeight()+2, canvas.FillProcent*canvas.BackBuf.getWidth()/100, 2);
          if(canvas.LiveImage!=null)
          {
            // One icon per spare life along the bottom edge.
            for(int i = 0; i < canvas.Lives; i++)
            {
              canvas.Screen.drawImage(canvas.LiveImage,i*(canvas.LiveImage.getWidth()+1),canvas.getHeight()-canvas.LiveImage.getHeight(),Graphics.TOP | Graphics.LEFT); 
            }
          } else
          {
            canvas.Screen.setColor(255,0,255);       
            for(int i = 0; i < canvas.Lives; i++)
            {
              canvas.Screen.drawRect(i*4, canvas.BackBuf.getHeight()+6, 2, 2);
            }
          }

          // "Level N" caption near the centre of the screen
          if(canvas.DisplayLevel>0)
          {
            canvas.message="Level "+Integer.toString(canvas.Level);
            canvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            canvas.Screen.setFont(canvas.font);
            canvas.Screen.setColor(63,63,95);      // - shadow
            canvas.Screen.drawString(canvas.message,XMax+2,YMax+2,  Graphics.HCENTER | Graphics.BASELINE );
            canvas.Screen.setColor(255,255,0);      // - yellow
            canvas.Screen.drawString(canvas.message,XMax,YMax, Graphics.HCENTER | Graphics.BASELINE );
            canvas.DisplayLevel--;
          }
        }      
        // Gives paint a chance to show a requested wait message.
        canvas.repaint(); canvas.serviceRepaints();
        try {Thread.currentThread().sleep(GameSpeed); } catch(InterruptedException ex) { }
      }
    }
  }
}
