/*
 * A Processing sketch game: the applet moves through three modes (BEFORE, DURING, AFTER), and each
 * frame draw renders the scene, moves an invisible wandering attractor and steers every live
 * sugarplum toward it. It also moves the keyboard-driven tank and its bullets, and lets hit plums
 * fall off screen. All objects live in HashSets owned by the applet. Removals are collected into
 * separate sets and applied at the end of draw, so no set is changed while it is being iterated.
 * Key events fill keysDown, which Tank.move polls each frame.
 */
import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;

public class plumvaders extends PApplet {

  /**
   * Sugarplum.move returns at once while this is true, freezing steering and flapping.
   */
  boolean stopAll = false;

  /**
   * A hit plum is added to deadPlums and stays in sugarplums only until the end of that frame's
   * draw.
   */
  HashSet    sugarplums = new HashSet();
  HashSet    bullets    = new HashSet();
  HashSet    deadPlums  = new HashSet();
  HashSet    wings      = new HashSet();

  /**
   * MODE starts at BEFORE; space switches to DURING, an empty sugarplums set switches to AFTER,
   * and Enter in AFTER goes back to DURING.
   */
  int        BEFORE     = 1;
  int        DURING     = 2;
  int        AFTER      = 3;
  int        MODE       = BEFORE;

  Tank       tank       = new Tank();
  Attractor attractor = new Attractor();

  /**
   * gotime is set when a round starts and stoptime when the last plum leaves sugarplums; their
   * difference is the score shown.
   */
  int        gotime, stoptime;

  public void setup() {
    smooth();
    size( 500, 500 );
    frameRate( 30 );
    textFont( createFont( "", 20 ) );
  }

  public void addSugarplum()
  {
  	sugarplums.add( new Sugarplum() ); 
  }

  /**
   * Adds 40 plums and restarts the clock; plums spawn above the top edge at y = -50, so they fly
   * in.
   */
  public void resetgame() {
    MODE = DURING;
    // create the sugarplums
    for( int i = 0; i < 40; i ++ ) {
      addSugarplum();
    }
    gotime = millis();
  }
  
  public void showPre() {
    fill( 255 );
    textAlign( CENTER );
    text( 
    "SUGARPLUM INVADERS\n\n" + 
    "visions of sugarplums danced --\n" + 
    "AND IT'S PAYBACK TIME!\n\n" + 
    "Use the Dreamcatcher 3000 tank to keep the slumbering tot safe " + 
    "from the machinations of the evil sugarplum fairy zombies!\n\n" + 
    "(arrow keys move spacebar fires)", 20,20, 480, 480
    );
  }
  
  
  public void showPost() {
    fill( 255 );
    textAlign( CENTER );
    text( 
      "Well Done! You staved off nightmares innumerable in only " + 
      showTime( (stoptime-gotime) ) + 
      " seconds!\n\n" + 
      "HAPPY HOLIDAYS!\n\n" + 
        "I love all you trainwrecking folk!\n\n" + 
        "-Sam\n\n" + 
        "hit enter to restart\n\n" 
        , 20, 20, 480, 480
    );
  }
  
  public String showTime( int milltime ) {
    // Integer division drops the last two digits before dividing by 10, e.g. 12345 ms -> 123 ->
    // 12.3 seconds.
    return "" + ( round( milltime / 100 ) / 10.0f );
  }

  public void draw() {
    // background
    background( 0, 0, 100 );

    if ( MODE == BEFORE ) {
      showPre();
    }

    if ( MODE == AFTER ) {
      showPost();
    }

    if ( MODE == DURING || MODE == AFTER ) {
      textAlign( LEFT );
      fill( 255 );
      String s = showTime( (millis()-gotime) );
      // In AFTER the timer shows the frozen score instead of the running clock.
      if ( MODE == AFTER ) {
        s = showTime( (stoptime-gotime) );
      }
      text( "time:" + s, 10, 480 );
    }

    kid();
    z();

    // make sure everything moves, object oriented programming style
    // eg:      someobject.move();

    attractor.move();
    attractor.draw();

    // The check needs DURING, so the empty set before the first round does not end anything. A
    // plum leaves sugarplums in the same frame it is hit, so the round ends while the last plum
    // may still be falling.
    if ( MODE == DURING && sugarplums.size() == 0 ) {
      MODE = AFTER;
      stoptime = millis();
    }

    Iterator i = sugarplums.iterator();
	while ( i.hasNext() ) 
	{
      Sugarplum s = (Sugarplum)( i.next() );
      s.move();
      s.draw();
    }

    tank.move();
    tank.draw();

    /// iiterate throught fired bullets, look for hits
    i = bullets.iterator();
    // A bullet that leaves the top is still tested and drawn this frame, then dropped at the end.
    HashSet bulletsToRemove = new HashSet();
    while ( i.hasNext() ) {
      Bullet b = (Bullet)( i.next() );
      if ( !b.move() ) {
      	bulletsToRemove.add( b );
      }
      Iterator j = sugarplums.iterator();
      while ( j.hasNext() ) {
        Sugarplum s = (Sugarplum)( j.next() );
        // One bullet can hit several overlapping plums in one frame. A plum hit by two bullets in
        // the same frame gets Sugarplum.hit twice, taking its already-dead branch the second time.
        if ( b.hit( s ) ) {
          bulletsToRemove.add( b );
          deadPlums.add( s );
          s.hit( b );
        }
      }
      b.draw();
    }

    // dead plums fall until they drop off the screen

    i = deadPlums.iterator();
    HashSet plumsToRemove = new HashSet();
    while ( i.hasNext() ) {
      Sugarplum s = (Sugarplum)( i.next() );
      // fall returns false once the plum is below height + SIZE, and the plum is then dropped from
      // both sets.
      if ( !s.fall() ) {
        plumsToRemove.add( s );
      }
      s.draw();
    }
    
    // Finished fallers leave deadPlums first; then every plum hit this frame leaves sugarplums.
    deadPlums.removeAll( plumsToRemove );    
    sugarplums.removeAll( deadPlums );
    // clear the missles created wiuth bullet hits
    sugarplums.removeAll( plumsToRemove );
    // clear the bullets fired during this cycle
    bullets.removeAll( bulletsToRemove );
  }

  /**
   * Sugarplum.move reassigns tx and ty from the attractor on each call, so these values are
   * replaced on the next frame.
   */
  public void mouseMoved() {
    /// okay, just for niceness, replace tracking plums to mouse
    Iterator i = sugarplums.iterator();
    while ( i.hasNext() ) {
      Sugarplum s = (Sugarplum)( i.next() );
      s.tx = mouseX;
      s.ty = mouseY;
    }
  }

  class Bullet {

    float x, y;

    /**
     * Starts at the horizontal middle of the tank's top edge, e.g. x + 25 for a tank 50 wide.
     */
    Bullet( Tank t ) {
      x = t.x + t.WIDTH/2;
      y = t.y;
    }

    float SIZE = 5.0f;

    public void draw() {
      stroke( 0 );
      strokeWeight( 2 );
      fill( 255 );
      ellipse( x, y, SIZE, SIZE );
    }

    /**
     * Rises 10 px per frame; from y = 380 it needs 40 moves to pass -10 and report false.
     */
    public boolean move() {
      y -= 10;
      if ( y < -10 ) {
        return false;
      }
      return true;
    }

    public boolean hit( Sugarplum s ) {
      // Circles overlap when the centre distance is below the sum of the radii, e.g. (5 + 20) / 2
      // = 12.5.
      if ( dist( x, y, s.x, s.y ) < ( SIZE + s.SIZE ) / 2.0f ) {
        return true;
      }
      return false;
    }

  }

  /**
   * The invisible target every live plum chases; it bounces inside x 0..500 and y 0..350.
   */
  class Attractor {

    float x;
    float y;
    float xs;
    float ys;

    Attractor() {
      xs = random( -2, 2 );
      // random(2) lies in [0, 2), so the first vertical motion is upward or none.
      ys = -random( 2 );
      x = 250;
      y = 250;
    }

    public void draw() {
    }

    public void move() {

      x += xs;
      y += ys;

      // abs rather than negation keeps the velocity pointing inward even if the point is still
      // outside on the next frame.
      if ( y < 0 ) {
        ys = abs( ys );
      }
      if ( y > 350 ) {
        ys = -abs( ys );
      }

      if ( x < 0 ) {
        xs = abs( xs );
      }
      if ( x > 500 ) {
        xs = -abs( xs );
      }
    }
  }


  public void kid() {
    // child lying in bed
    stroke( 0 );
    strokeWeight( 2 );
    fill( 200, 0, 0 );
    rect( 200, 450, 140, 30 );  // bed
    fill( 128, 128, 0 );
    rect( 200, 410, 10, 90 );   // headboard
    rect( 340, 430, 10, 70 );   // footboard
    fill( 200, 0, 0 );
    arc( 280, 451, 100, 40, -PI, 0 );  // sheet
    fill( 200, 150, 150 );
    ellipse( 230, 440, 20, 20 );
    fill( 64, 64, 0 );
    arc( 230, 440, 20, 20, TWO_PI/3, 5*TWO_PI/6 );
  }

  int start = 0;
  /**
   * start is incremented before drawing and wrapped afterwards, so offsets run 1..20. Twenty
   * pixels is the letter spacing, so the row scrolls right without a visible jump.
   */
  public void z() {
    // zzzzzz
    fill( 200, 0, 200 );
    start++;
    for ( int i = 0; i < 20; i++ ) {
      text( "Z", start+230+i*20, 420 + 2*sin( i+start ) );
    }
    start %= 20;
  }

  class Sugarplum {

    float x, y, angle;
    float SIZE;

    // same as projectile, only we're going to have it seek the attractor 
    // at a fixed rate of turning

    float  tx, ty;
    float SPEED;
    float TURNSPEED;

    float startx, starty;
    float xs, ys;

    float flap;

    // dead and plumColor
    int plumColor;
    boolean dead;

    /**
     * Must run after size(), since SIZE and SPEED derive from width with integer division. For
     * width 500, SIZE is in 16..25 and SPEED in 2..6.
     */
    Sugarplum() {
      plumColor = color( 0, 250, 0 );
      dead = false;
      angle = 0;
      flap = 0.1f;
      SIZE = 20;
      x = random( 100, 400 );
      y = -50;
      tx = x;
      ty = y;

      plumColor = color( 
        random( 130, 255 )/2.0f, 
        random( 100, 187 )/2.0f, 
        random( 135, 255 )/2.0f 
        
      );

      SIZE = random( width/30, width/20 );
      
      SPEED = random( width/200, width/75 );
      TURNSPEED = random( 0.05f, 0.1f );

      startx = x;
      starty = y;
    }

    /**
     * Gravity adds 0.1 per frame to ys; xs and the starting ys come from hit.
     */
    public boolean fall() {
      ys += 0.1f;
      y += ys;
      x += xs;

      if ( y > ( height + SIZE ) ) {
        return false;
      }
      else {
        return true;
      }
    }

    /**
     * Draws in a frame rotated to the heading: two grey wings swung by sin(flap), a body stretched
     * 1.2 times along the heading, then dot eyes and brows when alive or crossed eyes when dead.
     */
    public void draw() {
      noStroke();

      pushMatrix();

      translate( x, y );
      rotate( angle );

      fill( 180 );

      pushMatrix();

      float spread = 2.0f;
      rotate( -PI/2 - spread - sin( flap ) );
      ellipse( 0, SIZE/2, SIZE*3/4, SIZE *3 /4 );

      popMatrix();

      pushMatrix();
      rotate( -PI/2 + spread + sin( flap ) );
      ellipse( 0, SIZE/2, SIZE*3/4, SIZE *3 /4 );

      popMatrix();

      if ( ! dead ) {
        fill( plumColor );
      }
      else {
        fill( 40 );
      }

      ellipse( 0, 0, SIZE*1.2f, SIZE );

      if ( ! dead ) {
        float s = SIZE / 8.0f;

        fill( 0 );
        pushMatrix();
        translate( 0, -SIZE/4 );
        ellipse( 0, 0, s, s );
        popMatrix();

        pushMatrix();
        translate( 0, SIZE/4 );
        ellipse( 0, 0, s, s );
        popMatrix();

        noFill();
        stroke( 0 );

        strokeWeight( 2 );

        line( SIZE/4, -SIZE/4, SIZE/8, -SIZE/8 );
        line( SIZE/4, SIZE/4, SIZE/8, SIZE/8 );
      }
      else {
        fill( 0 );
        stroke( 0 );
        strokeWeight( 2 );

        pushMatrix();

        translate( -SIZE/8, -SIZE/4 );
        line( -SIZE/8, -SIZE/8, SIZE/8, SIZE/8 );
        line( -SIZE/8, SIZE/8, SIZE/8, -SIZE/8 );

        popMatrix();

        pushMatrix();
        translate( -SIZE/8, SIZE/4 );
        line( -SIZE/8, -SIZE/8, SIZE/8, SIZE/8 );
        line( -SIZE/8, SIZE/8, SIZE/8, -SIZE/8 );

        popMatrix();
      }

      popMatrix();
    }

    public void move() {

      if ( stopAll ) {
        return;
      }

      if ( ! dead ) {
        flap += SPEED/3;
      }

      /// our target
      tx = attractor.x;
      ty = attractor.y;

      // calculate the direction to target
      float newangle = atan2( ty - y, tx - x );

      // The heading error is scaled to half turns; outside -1..+1 it wraps by 2 (a full turn)
      // as often as needed, so the plum turns the shorter way however far angle has grown.
      float ad = ( angle - newangle ) / PI;

      // should be in a range of -1 .. +1

      if ( dead ) {
        // Dead plums neither steer nor flap here; fall moves them.
        return;
      }

      while ( ad > 1 ) {
        ad = ad - 2;
      }
      while ( ad < -1 ) {
        ad = ad + 2;
      }

      // now TURN

      if ( ad > 0 ) {
        // decrease the angle
        angle -= TURNSPEED;
      }
      else {
        angle += TURNSPEED;
      }

      // now go forward in this direction

      float dx = cos( angle );
      float dy = sin( angle );

      x += dx * SPEED;
      y += dy * SPEED;
    }

    public void hit( Bullet b ) {
      if ( ! dead ) {
        // The first hit throws the plum along its heading and adds an upward kick of 1. A repeat
        // hit lifts it 1 more and pushes it away from the bullet, e.g. 16 px to the right adds 2
        // to xs.
        xs = SPEED * cos( angle );
        ys = sin( angle ) - 1.0f;
        dead = true;
      }
      else {
        ys -= 1.0f;
        xs += ( x - b.x ) / 8;    // push it aside
      }
    }
  }

  class Tank {    // Dreamcatcher 3000

    float x, y;

    Tank() {
      x = 250;
      y = 380;
    }

    /**
     * guncharge starts above CHARGENEEDED, so the first press fires at once. A shot resets it to 0
     * and the next needs 6 more frames, at most 5 shots a second at 30 fps.
     */
    int guncharge = 10;
    int CHARGENEEDED = 5;

    public void draw() {
      stroke( 0 );
      strokeWeight( 2 );

      fill( 255, 128, 0 );

      // The barrel is drawn before the body; the strokeless inner rectangle hides the outline
      // where they meet.
      rect( x + 20, y - 10, 10, 30 );
      rect( x, y, WIDTH, HEIGHT );

      noStroke();
      rect( x + 22, y - 8, 7, 24 );
    }

    float MOVE = 5;
    float WIDTH = 50;
    float HEIGHT = 20;

    public void move() {
      guncharge++;
      // Key code 32 is the space bar, read from keysDown on every frame while held.
      if ( isKeyDown( 32 ) && guncharge > CHARGENEEDED ) {
        guncharge = 0;
        bullets.add( new Bullet( this ) );
      }
      if ( isKeyDown( LEFT ) ) {
        x = x - MOVE;
      }
      if ( isKeyDown( RIGHT ) ) {
        x = x + MOVE;
      }
    }
  }

  class Wing {

    float SIZE;
    float x, y;
    float xs, ys;

    /**
     * Takes its size and position from a plum and flies off with a random velocity in -3..3 on
     * each axis.
     */
    Wing( Sugarplum s ) {
      SIZE = s.SIZE;
      x = s.x;
      y = s.y;
      xs = random( -3, 3 );
      ys = random( -3, 3 );
    }

    public void draw() {
      fill( 180 );
      noStroke();
      ellipse( x, y, SIZE*3/4, SIZE *3 /4 );
    }

    public boolean move() {
      ys += 0.1f;
      x += xs;
      y += ys;
      // Reports false once below 520, past the bottom of the 500-pixel window.
      if ( y > 520 ) {
        return false;
      }
      return true;
    }
  }

	// keeps track of what keys are down and up

	HashSet keysDown = new HashSet();

	public void keyPressed()
	{
		// The space press that starts a round is also recorded below, so the tank can fire on the
		// first frame.
		if ( keyCode == 32 && MODE == BEFORE ) {
	  	resetgame();
		}
		if ( keyCode == ENTER && MODE == AFTER ) {
	  	resetgame();
		}
		keysDown.add( new Integer( keyEvent.getKeyCode() ) );
	}

	public void keyReleased()
	{
		keysDown.remove( new Integer( keyEvent.getKeyCode() ) );
	}

	/** Function to determine if a supplied key code is currently being 
		pressed. 
		@param kc @return true if kc is currently down, else returns false. 
	*/ 
	public boolean isKeyDown( int kc ) { 
		// HashSet compares with equals, so a fresh Integer matches the one stored by keyPressed.
		if ( keysDown.contains( new Integer( kc ) ) ) { 
			return true; 
		} 
		return false; 
	}




   static public void main(String args[]) {
      // Launches the sketch by its class name, with the given colour around the window.
      PApplet.main(new String[] { "--bgcolor=#F0F0F0", "plumvaders" });
   }



}
