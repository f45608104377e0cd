/*
 * Drives the running sketch from JUnit. Each test opens the sketch in its own window and stops its
 * draw loop. It then advances the sketch one frame at a time through redraw, while posting key
 * events and adding plums and bullets straight into the sketch's live collections. The draw runs
 * on the sketch's own thread, so every helper waits on frameCount rather than assuming a call
 * takes effect at once.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

public class plumvadersTest {

  plumvaders p;

  @Before
  public void start() throws Exception {
    p = new plumvaders();
    // runSketch starts the animation thread. The loop waits until two frames have drawn, so setup
    // and a first draw are done before noLoop.
    PApplet.runSketch( new String[] { "plumvaders" }, p );
    while ( p.frameCount < 2 ) {
      Thread.sleep( 10 );
    }
    p.noLoop();
    // let a frame already under way finish
    int f;
    // Polls every 100 ms until frameCount stays the same across one wait, so a frame already under
    // way cannot change state during the test.
    do {
      f = p.frameCount;
      Thread.sleep( 100 );
    } while ( f != p.frameCount );
  }

  @After
  public void stop() {
    p.dispose();
    p.frame.dispose();
  }

  /**
   * Each redraw is followed by a wait until frameCount moves past the value read before it, so on
   * return exactly n more frames have drawn.
   */
  void step( int n ) throws Exception {
    for ( int i = 0; i < n; i++ ) {
      int f = p.frameCount;
      p.redraw();
      while ( p.frameCount == f ) {
        Thread.sleep( 1 );
      }
    }
  }

  void key( int action, int kc ) {
    // There is no native source, and time and modifiers are zero. The same value serves as both
    // key char and key code; the tests use 32 for Space and 10 for Enter.
    p.postEvent( new KeyEvent( null, 0, action, 0, (char) kc, kc ) );
  }

  plumvaders.Sugarplum plum( float x, float y, float angle ) {
    // The plum is added to the sketch's live list, so the next frame moves and hit-tests it like
    // any other.
    plumvaders.Sugarplum s = p.new Sugarplum();
    s.x = x;
    s.y = y;
    s.angle = angle;
    p.sugarplums.add( s );
    return s;
  }

  plumvaders.Bullet bulletAt( float x, float y ) {
    plumvaders.Bullet b = p.new Bullet( p.tank );
    b.x = x;
    b.y = y;
    p.bullets.add( b );
    return b;
  }

  // starts a round through Space and leaves no plum in it
  void emptyRound() {
    key( KeyEvent.PRESS, 32 );
    key( KeyEvent.RELEASE, 32 );
    p.sugarplums.clear();
  }

  @Test
  public void startsOnTitleScreen() throws Exception {
    assertEquals( 500, p.width );
    assertEquals( 500, p.height );
    step( 1 );
    assertEquals( p.BEFORE, p.MODE );
    assertEquals( 0, p.sugarplums.size() );
  }

  @Test
  public void spaceStartsRound() throws Exception {
    int t = p.millis();
    key( KeyEvent.PRESS, 32 );
    assertEquals( p.DURING, p.MODE );
    assertEquals( 40, p.sugarplums.size() );
    assertTrue( p.gotime >= t && p.gotime <= p.millis() );
  }

  @Test
  public void arrowsMoveTank() throws Exception {
    float x = p.tank.x;
    key( KeyEvent.PRESS, PApplet.LEFT );
    step( 2 );
    // Two frames with LEFT held move the tank 10 pixels, which is 5 per frame.
    assertEquals( x - 10, p.tank.x, 0 );
    key( KeyEvent.RELEASE, PApplet.LEFT );
    key( KeyEvent.PRESS, PApplet.RIGHT );
    step( 1 );
    // One frame of RIGHT takes the tank from x - 10 back to x - 5. The next frame, with no key
    // held, leaves it there.
    assertEquals( x - 5, p.tank.x, 0 );
    key( KeyEvent.RELEASE, PApplet.RIGHT );
    step( 1 );
    assertEquals( x - 5, p.tank.x, 0 );
  }

  @Test
  public void spaceFires() throws Exception {
    key( KeyEvent.PRESS, 32 );
    p.sugarplums.clear();
    step( 1 );
    // Holding Space fires on the first frame and again on the seventh. The bullet moves 10 per
    // frame, from tank.y - 10 to tank.y - 70 over six frames.
    assertEquals( 1, p.bullets.size() );
    plumvaders.Bullet b = (plumvaders.Bullet) p.bullets.iterator().next();
    assertEquals( p.tank.x + p.tank.WIDTH / 2, b.x, 0 );
    assertEquals( p.tank.y - 10, b.y, 0 );
    step( 5 );
    assertEquals( 1, p.bullets.size() );
    step( 1 );
    assertEquals( 2, p.bullets.size() );
    assertEquals( p.tank.y - 70, b.y, 0 );
    key( KeyEvent.RELEASE, 32 );
    while ( b.y > -10 ) {
      step( 1 );
    }
    // The bullet is removed only on the frame after its y reaches -10 or less.
    assertTrue( p.bullets.contains( b ) );
    step( 1 );
    assertFalse( p.bullets.contains( b ) );
  }

  @Test
  public void hitPlumDiesAndFalls() throws Exception {
    plumvaders.Sugarplum s = plum( 100, 100, 0 );
    plumvaders.Sugarplum o = plum( 400, 100, 0 );
    plumvaders.Bullet b = bulletAt( 100, 110 );
    step( 1 );
    assertTrue( s.dead );
    assertFalse( o.dead );
    assertFalse( p.bullets.contains( b ) );
    assertFalse( p.sugarplums.contains( s ) );
    assertTrue( p.sugarplums.contains( o ) );
    float y = s.y, ys = s.ys;
    step( 1 );
    // Gravity adds 0.1 to the fall speed each frame, and the new speed is then added to y.
    assertEquals( ys + 0.1f, s.ys, 1e-4 );
    assertEquals( y + s.ys, s.y, 1e-4 );
    s.y = p.height;
    while ( p.deadPlums.contains( s ) ) {
      assertTrue( s.y <= p.height + s.SIZE );
      step( 1 );
    }
    assertTrue( s.y > p.height + s.SIZE );
  }

  @Test
  public void plumsSteerAndAttractorBounces() throws Exception {
    p.attractor.x = 250;
    p.attractor.y = 250;
    p.attractor.xs = 0;
    p.attractor.ys = 0;
    // below it turns up, above it turns down; heading near PI turns on through PI, the shorter way,
    // also after two full turns round the attractor
    plumvaders.Sugarplum[] s = { plum( 250, 350, 0 ), plum( 250, 150, 0 ), plum( 250, 350, 3 ),
      plum( 250, 350, 3 + 4 * PApplet.PI ) };
    // Sign of the expected one-frame turn for each plum. The plum heading 3, just under PI, turns
    // up through PI, as does the one with two extra full turns added.
    float[] turn = { -1, 1, 1, 1 };
    float[] x = new float[4], y = new float[4], a = new float[4];
    for ( int i = 0; i < 4; i++ ) {
      x[i] = s[i].x;
      y[i] = s[i].y;
      a[i] = s[i].angle + turn[i] * s[i].TURNSPEED;
    }
    step( 1 );
    for ( int i = 0; i < 4; i++ ) {
      assertEquals( a[i], s[i].angle, 1e-4 );
      assertEquals( x[i] + Math.cos( a[i] ) * s[i].SPEED, s[i].x, 1e-3 );
      assertEquals( y[i] + Math.sin( a[i] ) * s[i].SPEED, s[i].y, 1e-3 );
    }

    // it reaches each edge of its box and turns back only past it
    p.attractor.x = 498;
    p.attractor.y = 348;
    p.attractor.xs = 2;
    p.attractor.ys = 2;
    for ( int sign : new int[] { 1, -1 } ) {
      step( 1 );
      // From 498 at speed 2 the attractor first reaches the edge at 500 still moving out, and
      // reverses only on the following frame. The same holds from 2 down to 0.
      assertEquals( 2 * sign, p.attractor.xs, 0 );
      assertEquals( 2 * sign, p.attractor.ys, 0 );
      step( 1 );
      assertEquals( -2 * sign, p.attractor.xs, 0 );
      assertEquals( -2 * sign, p.attractor.ys, 0 );
      p.attractor.x = 2;
      p.attractor.y = 2;
    }
  }

  @Test
  public void lastPlumShotEndsGame() throws Exception {
    emptyRound();
    int go = p.gotime;
    plumvaders.Sugarplum s = plum( 100, 100, 0 );
    bulletAt( 100, 110 );
    step( 2 );
    assertEquals( p.AFTER, p.MODE );
    // the game ends while the dead plum is still falling
    assertTrue( p.deadPlums.contains( s ) );
    int stop = p.stoptime;
    assertTrue( stop >= go && stop <= p.millis() );
    // Waiting lets millis advance, so unchanged stoptime and gotime show both are frozen once the
    // game is over.
    Thread.sleep( 20 );
    step( 1 );
    assertEquals( stop, p.stoptime );
    assertEquals( go, p.gotime );
    // 12345 ms shows as seconds with one decimal, "12.3".
    assertEquals( "12.3", p.showTime( 12345 ) );
  }

  @Test
  public void enterRestartsOnlyFromEndScreen() throws Exception {
    key( KeyEvent.PRESS, 10 );
    assertEquals( p.BEFORE, p.MODE );
    assertEquals( 0, p.sugarplums.size() );
    emptyRound();
    int go = p.gotime;
    // Enter during a round neither restarts nor refills. The next frame with no plums left ends
    // the round.
    key( KeyEvent.PRESS, 10 );
    assertEquals( 0, p.sugarplums.size() );
    assertEquals( go, p.gotime );
    step( 1 );
    assertEquals( p.AFTER, p.MODE );
    Thread.sleep( 20 );
    key( KeyEvent.PRESS, 10 );
    assertEquals( p.DURING, p.MODE );
    assertEquals( 40, p.sugarplums.size() );
    assertTrue( p.gotime > go );
  }
}
