/*
 * Provides one MIDP Canvas that holds the game's platform services. These are an off-screen back
 * buffer that paint copies to the display (rotated or shaken when asked), key and game-action
 * state, pause-aware timing, bitmap and system fonts, MMAPI sound slots, a record store, a packed
 * resource archive with a buffered line reader, PNG palette swapping and a two-pass M3G scene.
 * Set-up runs as constructor, then initScreen to size the buffer and store the game callback, then
 * loaders such as loadResourceIndex, loadFontList and initScene. Drawing calls write to
 * backGraphics, and repaintRegion sets repaintPending, narrows the clip and forces paint to copy
 * the buffer out. The text reader keeps its position in shared fields (readBuffer, readPos,
 * readEnd, bufferBase), so only one text resource can be read at a time.
 */
package unnamed;

import Zenneno.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen
  extends Canvas
{
  /**
   * Sound slots share one index across volumes, players and playerStreams. loadSound fills all
   * three for a slot and releaseSound empties them, and playing or stopping a slot whose player is
   * null returns at once.
   */
  public VolumeControl volumes[] = new VolumeControl[ 10 ];
  public Player players[] = new Player[ 10 ];
  public InputStream playerStreams[] = new InputStream[ 10 ];
  /**
   * Slot of the last sound started; stopPlayer and a failed startPlayer set it back to 0.
   */
  public int currentSound = 0;
  public static boolean soundLoaded = false;
  public Random random = new Random();
  /**
   * Holds 361 entries so that indices 0..360 exist for the interpolation in initSinTable, although
   * sinLookup only reads 0..359.
   */
  public int[] sinTable = new int[ 361 ];
  public RecordStore recordStore;
  public Graphics backGraphics;
  public Image backBuffer;
  public Sprite bufferSprite;
  /**
   * After initScreen these hold the back buffer's size, with width and height swapped from the
   * display's when rotated is set.
   */
  public int width;
  public int height;
  public int halfWidth;
  public int halfHeight;
  /**
   * The stored clip rectangle is inclusive on every side, so applyClip adds 1 to each span.
   */
  public int clipLeft;
  public int clipTop;
  public int clipRight;
  public int clipBottom;
  /**
   * Positive key codes index keysPressed and negative ones index negKeysPressed by magnitude;
   * codes with magnitude 300 or more are ignored by the accessors.
   */
  private boolean keysPressed[] = new boolean[ 300 ];
  private boolean negKeysPressed[] = new boolean[ 300 ];
  /**
   * Indexed by the value getGameAction returns, and set or cleared together with the raw key
   * state.
   */
  public boolean gameActionHeld[] = new boolean[ 20 ];
  public Image bobs[] = new Image[ 100 ];
  public static boolean smallScreen = false;
  /**
   * Set by repaintRegion and cleared by paint, so paint copies the back buffer only when a repaint
   * was asked for.
   */
  public static boolean repaintPending;
  /**
   * Must be set before initScreen, which swaps the dimensions and builds the rotating sprite only
   * when it is true.
   */
  public static boolean rotated = false;
  public boolean paused;
  public boolean pauseScreenReady;
  public boolean menuEnabled;
  /**
   * Both are in milliseconds; pauseStart is an elapsedMillis value and startTime is a system clock
   * value that resumeGame moves forward.
   */
  public long pauseStart;
  public long startTime;
  public Class resourceClass = getClass();
  public MainPRG game;
  /**
   * A null fonts entry marks a slot as a bitmap font drawn from fontImages with charWidths and
   * charOffsets; a non-null entry is a system Font.
   */
  private Font fonts[] = new Font[ 7 ];
  private Image fontImages[] = new Image[ 7 ];
  /**
   * Each bitmap font gets 112 entries, one per glyph slot starting at character 32; charOffsets is
   * the glyph's x position within its row of the font image.
   */
  public short charWidths[][] = new short[ 7 ][];
  public short charOffsets[][] = new short[ 7 ][];
  public short fontHeights[] = new short[ 7 ];
  public int currentFont = 0;
  public int lineHeight;
  public int halfLineHeight;
  /**
   * State of the buffered text reader: readPos counts bytes consumed, readEnd counts bytes loaded
   * so far, and bufferBase lets readByte map readPos into readBuffer.
   */
  public byte[] readBuffer = null;
  public int bufferSize = 1024;
  public InputStream resourceStream;
  public boolean endOfStream = false;
  public String encoding;
  public int readPos = 0;
  public int resourceLength = 0;
  public int readEnd = 0;
  public int bufferBase = 0;
  /**
   * Steps 0..3 during a shake to pick the direction of the offset in paint.
   */
  private int frameCounter = 0;
  private long shakeStart;
  private int shakeDuration;
  private int shakeSize;
  /**
   * CRC-32 lookup table, filled on first use by initCrcTable.
   */
  private static long crcTable[] = new long[ 256 ];
  private boolean crcReady = false;
  public Graphics3D graphics3D;
  public Mesh meshes[] = new Mesh[ 100 ];
  public Image2D images2D[] = new Image2D[ 50 ];
  public float aspect;
  public static short[] quadOffsets = { 0, 0, 0, 1, 1, 0, 1, 1 };
  public Camera camera;
  public Camera parallelCamera;
  public World world;
  public Group spriteGroup;
  public Group overlayGroup;
  /**
   * paint's first 3D pass uses clearBackground and the second uses noClearBackground; both are
   * made by initScene.
   */
  public Background clearBackground = null;
  public Background noClearBackground = null;
  public String resourceName;
  /**
   * Parallel arrays filled by loadResourceIndex, one entry per file in the archive named by
   * resourceName.
   */
  public String[] resourceNames;
  public int[] resourceSizes;
  public int[] resourceOffsets;

  /**
   * Creating a Transform here makes the M3G Transform class load and initialise along with this
   * class.
   */
  static
  {
    new Transform();
  }

  /**
   * The game argument is not kept here; initScreen stores it, and it must run before pauseGame or
   * drawMenu call into the game.
   */
  public GameScreen( MainPRG game )
  {
    this.paused = false;
    this.menuEnabled = true;
    this.startTime = System.currentTimeMillis();
    this.backBuffer = null;
    this.backGraphics = null;
  }

  /**
   * Sets the logical screen size, creates the back buffer and its Graphics, clears it to black,
   * and resets the stored clip to the full screen when resetClip is true.
   */
  public final void initScreen( boolean resetClip, MainPRG game )
  {
    this.game = game;
    this.width = getWidth();
    this.height = getHeight();
    // A reported height of 146 is used as 160 and sets smallScreen, so the back buffer is taller
    // than the canvas in that case.
    if( this.height == 146 )
    {
      this.height = 160;
      smallScreen = true;
    }
    if( rotated )
    {
      int swap = this.width;
      this.width = this.height;
      this.height = swap;
    }
    this.halfWidth = this.width / 2;
    this.halfHeight = this.height / 2;
    System.out.println( this.width + ", " + this.height );
    // The back buffer is created only once, so a later initScreen keeps the first size.
    if( this.backBuffer == null )
    {
      this.backBuffer = Image.createImage( this.width, this.height );
    }
    if( rotated )
    {
      this.bufferSprite = new Sprite( this.backBuffer, this.width, this.height );
      // The reference pixel at (0, width - 1) in buffer coordinates is what paint later moves, so
      // with TRANS_ROT270 the buffer's bottom-left corner lands at the display's top-left.
      this.bufferSprite.setRefPixelPosition( 0, this.width - 1 );
      // The rotation draws the landscape buffer onto the portrait display.
      this.bufferSprite.setTransform( Sprite.TRANS_ROT270 );
    }
    this.backGraphics = null;
    this.backGraphics = this.backBuffer.getGraphics();
    // Clears the new buffer to black before any drawing.
    fillRectRgb( 0, 0, this.width, this.height, 0, 0, 0 );
    // With resetClip false the previous clipLeft..clipBottom values are kept.
    if( !resetClip )
    {
      return;
    }
    clipLeft = 0;
    clipTop = 0;
    clipRight = this.width;
    clipBottom = this.height;
  }

  /**
   * Runs the table-driven CRC-32 over buffer[offset] up to buffer[length - 1], so length is an end
   * index, not a count. It builds the table on first use and returns the raw register, without the
   * final inversion that computeCrc applies.
   */
  private long updateCrc( long crc, byte[] buffer, int offset, int length )
  {
    long c = crc;
    if( !this.crcReady )
    {
      this.initCrcTable();
    }

    for( int n = offset; n < length; n++ )
    {
      int index = (int)((c ^ buffer[ n ]) & 0xFF);
      c = crcTable[ index ] ^ (c >> 8);
    }

    return c;
  }


  /**
   * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, the form PNG chunk
   * checksums use. Each entry is the byte value shifted right eight times, XORing in the
   * polynomial whenever the bit shifted out is 1.
   */
  private void initCrcTable()
  {
    long crc;

    for( int i = 0; i < 256; i++ )
    {
      crc = i;
      for( int j = 0; j < 8; j++ )
      {
        if( (crc & 1L) != 0L )
        {
          crc = 0xEDB88320L ^ (crc >> 1);
        } else
        {
          crc = crc >> 1;
        }
      }

      crcTable[ i ] = crc;
    }
    this.crcReady = true;
  }

  /**
   * Starts the register at all ones and inverts the result, which gives the usual CRC-32 value for
   * the bytes from offset up to the end index length.
   */
  private long computeCrc( byte[] buffer, int offset, int length )
  {
    return this.updateCrc( 0xFFFFFFFFL, buffer, offset, length ) ^ 0xFFFFFFFFL;
  }

  public final int min( int a, int b )
  {
    return a < b ? a : b;
  }

  public final void clearScreen()
  {
    backGraphics.setColor( 0, 0, 0 );
    backGraphics.fillRect( 0, 0, width, height );
  }

  public final void startShake( int duration, int size )
  {
    shakeStart = elapsedMillis();
    shakeDuration = duration;
    shakeSize = size;
  }


  /**
   * Copies the back buffer to the display when a repaint is pending, offset by the current shake,
   * and draws the pause menu on top while paused.
   */
  public final void paint( Graphics g )
  {
    int offset = 0;
    int direction;
    int currentTime = (int)(elapsedMillis() - shakeStart);
    // Shake timing uses elapsedMillis, so paused time does not count toward shakeDuration.
    if( currentTime > shakeDuration )
    {
      offset = 0;
    } else
    {
      frameCounter++;
      frameCounter %= 4;
      direction = frameCounter == 0 ? -1 : (frameCounter == 2 ? 1 : 0);
      // Shake offset: the direction cycles -1, 0, 1, 0 per frame and the size decays linearly.
      // With size 8, duration 400 and 100 ms elapsed: 8 * 300 / 400 = 6 pixels.
      offset = direction * (shakeSize * (shakeDuration - currentTime)) / shakeDuration;
    }
    // Without a pending repaint nothing from the back buffer is copied, so a system-triggered
    // repaint draws only the pause menu, if any.
    if( repaintPending )
    {
      if( backGraphics != null )
      {
        if( rotated )
        {
          g.setClip( 0, 0, height, width );
          this.bufferSprite.setImage( this.backBuffer, width, height );
          // The buffer's y axis runs along the display's x axis, so the shake moves it sideways.
          this.bufferSprite.setRefPixelPosition( offset, width - 1 );
          this.bufferSprite.paint( g );
        } else
        {
          g.drawImage( backBuffer, 0, offset, Graphics.TOP | Graphics.LEFT );
        }
      }
      repaintPending = false;
    }
    // pauseScreenReady must also be set before the menu appears, which lets the game delay it
    // after pauseGame.
    if( paused && pauseScreenReady )
    {
      drawMenu( g );
    }
  }

  public final void showNotify()
  {
    System.out.println( "showNotify" );
  }

  /**
   * Losing visibility pauses the game; showNotify does not resume it, so resumeGame must be called
   * explicitly.
   */
  public final void hideNotify()
  {
    System.out.println( "hideNotify" );
    pauseGame();
  }

  /**
   * Returns false for codes with magnitude 300 or more. A key code of 0 reads keysPressed[0]'s
   * counterpart negKeysPressed[0], which setKeyState also writes for 0.
   */
  public final boolean getKeyState( int key )
  {
    if( abs( key ) >= 300 )
    {
      return false;
    }
    if( key > 0 )
    {
      return this.keysPressed[ key ];
    }
    return this.negKeysPressed[ -key ];
  }


  /**
   * Reads and clears a key in one step so a held key reports true only once until it is pressed
   * again; key 0 always gives false.
   */
  public final boolean consumeKey( int key )
  {
    if( key == 0 )
    {
      return false;
    }
    boolean value = getKeyState( key );
    setKeyState( key, false );
    return value;
  }

  public final void setKeyState( int key, boolean value )
  {
    if( abs( key ) >= 300 )
    {
      return;
    }
    if( key > 0 )
    {
      this.keysPressed[ key ] = value;
    } else
    {
      this.negKeysPressed[ -key ] = value;
    }
  }

  /**
   * The raw key state is recorded first, so an invalid key code that makes getGameAction throw
   * still leaves the key marked as held before the catch returns.
   */
  public final void keyPressed( int key )
  {
    try
    {
      setKeyState( key, true );
      int action = getGameAction( key );
      this.gameActionHeld[ action ] = true;
    } catch( Exception _ex )
    {
      return;
    }
  }

  public final void keyReleased( int key )
  {
    try
    {
      setKeyState( key, false );
      int action = getGameAction( key );
      this.gameActionHeld[ action ] = false;
    } catch( Exception _ex )
    {
    }
  }


  /**
   * Clears all three tables, for example so keys held across a pause do not stay stuck.
   */
  public final void clearKeys()
  {
    int idx = 0;
    while( idx < gameActionHeld.length )
    {
      this.gameActionHeld[ idx ] = false;
      idx++;
    }
    idx = 0;
    while( idx < keysPressed.length )
    {
      this.keysPressed[ idx ] = false;
      idx++;
    }
    idx = 0;
    while( idx < negKeysPressed.length )
    {
      this.negKeysPressed[ idx ] = false;
      idx++;
    }
  }

  public final int nextRandom( int bound )
  {
    int random = this.random.nextInt();
    if( random < 0 )
      random = -random;

    // Gives 0..bound-1. A bound of 0 throws ArithmeticException.
    return random % bound;
  }

  public final long elapsedMillis()
  {
    return System.currentTimeMillis() - this.startTime;
  }

  /**
   * Records when the pause began and tells the game once; repeated calls while paused do nothing.
   */
  public final void pauseGame()
  {
    if( !this.paused )
    {
      this.paused = true;
      this.pauseStart = elapsedMillis();
      this.game.CheckPause_ActivatePause();
    }
  }

  /**
   * Shifts startTime forward by the paused span so elapsedMillis skips it. If pauseGame ran at an
   * elapsed time of 5000 and this runs when elapsedMillis reads 8000, startTime grows by 3000 and
   * elapsedMillis reads 5000 again.
   */
  public final void resumeGame()
  {
    if( this.paused )
    {
      this.paused = false;
      this.startTime += elapsedMillis() - this.pauseStart;
      this.game.CheckPause_DeActivatePause();
    }

  }

  /**
   * Marks a repaint as pending, limits back-buffer drawing to the given inclusive rectangle and
   * asks the canvas to repaint. serviceRepaints then blocks until paint has run, so the flag is
   * consumed before this returns.
   */
  public final void repaintRegion( int left, int top, int right, int bottom )
  {
    repaintPending = true;
    if( rotated )
    {
      if( this.backGraphics != null )
      {
        // In rotated mode the buffer is addressed with x and y exchanged, so top and left swap
        // roles in both the clip and the repaint request.
        this.backGraphics.setClip( top, left, bottom - top + 1, right - left + 1 );
      }
      repaint( top, left, bottom, right );
    } else
    {
      if( this.backGraphics != null )
      {
        this.backGraphics.setClip( left, top, right - left + 1, bottom - top + 1 );
      }
      repaint( left, top, right, bottom );
    }
    serviceRepaints();
    // Only in rotated mode is the back-buffer clip widened to the full buffer again afterwards.
    if( rotated )
    {
      resetClip();
    }
  }

  public final void fillRectRgb( int x, int y, int width, int height, int r, int g, int b )
  {
    backGraphics.setColor( r, g, b );
    backGraphics.fillRect( x, y, width, height );
  }

  public final void fillRectGrey( int x, int y, int width, int height, int tone )
  {
    fillRectRgb( x, y, width, height, tone, tone, tone );
  }

  /**
   * Loads a paletted PNG and replaces its PLTE entries with the RGB triplets in palette, then
   * rewrites the chunk's CRC so the decoder accepts the changed bytes. It returns null when the
   * file cannot be read or decoded.
   */
  public final Image loadPaletteImage( String filename, byte[] palette )
  {
    int length;
    byte[] fileData;
    Image image;
    // A file not found as a standalone resource is looked up in the archive, which needs
    // loadResourceIndex to have run first.
    if( !resourceExists( filename ) )
    {
      fileData = readResource( filename );
      if( fileData != null )
      {
        length = fileData.length;
      } else
      {
        return null;
      }
    } else
    {
      // The stream gives no length, so resourceSize reads the whole resource once to count its
      // bytes before it is read again into the array.
      length = resourceSize( filename );
      if( length == -1 )
      {
        return null;
      }
      DataInputStream dis = new DataInputStream( this.resourceClass.getResourceAsStream( filename ) );
      fileData = new byte[ length ];
      try
      {
        dis.readFully( fileData );
        dis.close();
      } catch( Exception e )
      {
        try
        {
          dis.close();
        } catch( Exception _ex )
        {
        }
        System.out.println( "Error Creating Image1" );
        System.out.println( e.getMessage() );
        return null;
      }
    }

    // Search for the PLTE chunk tag; the two bytes before it give the chunk length
    int found = 0;
    int paletteLength = 0;
    int index;
    // When the P of the tag sits at index p, paletteLength has just been taken from bytes p-2 and
    // p-1, the low half of the big-endian chunk length. For a 16-colour palette of 48 bytes that
    // gives 16. The inner steps move index to p+3, and the loop's own increment leaves it at p+4,
    // the first palette byte.
    for( index = 0; index < fileData.length && found < 4; index++ )
    {
      if( index > 1 )
      {
        // number of palette entries, 3 bytes each
        paletteLength = ((fileData[ index - 1 ] & 0xFF) + ((fileData[ index - 2 ] & 0xFF) << 8)) / 3;
      }
      // Find Palette Tag
      if( fileData[ index ] == 80 )
      {
        found++;
        index++;
        if( fileData[ index ] == 76 )
        {
          found++;
          index++;
          if( fileData[ index ] == 84 )
          {
            found++;
            index++;
            if( fileData[ index ] == 69 )
            {
              found++;
            }
          }
        }
      }
    }
    // headerLength marks the first byte of palette data; the four tag bytes sit just before it.
    int headerLength = index;
    if( found < 4 )
    {
      System.out.println( "Error, file " + filename + " doesn't contain a palette!" );
    } else
    {
      //copy palette info over palette in image array
      for( int i = 0; i < palette.length && i / 3 < paletteLength; i += 3 )
      {
        // Each pass overwrites one RGB entry. Copying stops at the shorter of the supplied palette
        // and the file's palette, so extra file entries keep their colours.
        fileData[ index ] = palette[ i ];
        index++;
        fileData[ index ] = palette[ i + 1 ];
        index++;
        fileData[ index ] = palette[ i + 2 ];
        index++;
      }

      // recalculate CRC over chunk type and palette data
      long crc;
      // Covers the four tag bytes and paletteLength * 3 data bytes; the second argument is the
      // exclusive end index.
      crc = computeCrc( fileData, headerLength - 4, headerLength + paletteLength * 3 );
      int crcPos = headerLength + paletteLength * 3;
      // The CRC goes right after the palette data, most significant byte first, as PNG stores it.
      fileData[ crcPos ] = (byte)((crc & 0xFF000000) >> 24);
      fileData[ crcPos + 1 ] = (byte)((crc & 0xFF0000) >> 16);
      fileData[ crcPos + 2 ] = (byte)((crc & 0xFF00) >> 8);
      fileData[ crcPos + 3 ] = (byte)(crc & 0xFF);
    }

    try
    {
      // length comes from the source, so the patched array is decoded at its original size.
      image = Image.createImage( fileData, 0, length );
    } catch( Exception e )
    {
      return null;
    }
    System.gc();
    return image;
  }

  /**
   * Sets the clip to the whole buffer plus one pixel on each far side, undoing repaintRegion and
   * applyClip narrowing.
   */
  public final void resetClip()
  {
    backGraphics.setClip( 0, 0, width + 1, height + 1 );
  }

  /**
   * Intersects the current clip with the stored inclusive rectangle, so it can only shrink
   * whatever clip is already set.
   */
  public final void applyClip()
  {
    backGraphics.clipRect( clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1 );
  }

  /**
   * Draws a strip tileCount pixels wide at startX, showing image columns from tileCount * tileW
   * onward. Flag bit 1 also intersects the stored clip, and bit 2 draws the strip mirrored. With
   * tileW 10 and tileCount 4 the strip shows image columns 40..43 in order, or 43..40 when
   * mirrored.
   */
  public final void drawBobTiled( int index, int startX, int startY, int tileW, int tileCount, int flags )
  {
    int outX = startX - tileCount * tileW;
    if( (flags & 0x2) == 0 )
    {
      // The clip spans the full height, so only the horizontal strip limits what is drawn.
      backGraphics.setClip( startX, 0, tileCount, height + 1 );
      if( (flags & 0x1) != 0 )
      {
        applyClip();
      }
      backGraphics.drawImage( this.bobs[ index ], outX, startY, Graphics.TOP | Graphics.LEFT );
      return;
    }
    // draw one pixel column at a time, mirrored
    for( int idx = 0; idx < tileCount; idx++ )
    {
      // Each pass shows one column. Screen column startX + idx shows image column tileCount *
      // tileW + tileCount - 1 - idx, which with tileW 10 and tileCount 4 gives 43, 42, 41, 40.
      backGraphics.setClip( startX + idx, 0, 1, height + 1 );
      if( (flags & 0x1) != 0 )
      {
        applyClip();
      }
      backGraphics.drawImage( this.bobs[ index ], outX + (idx * 2 - (tileCount - 1)), startY, Graphics.TOP | Graphics.LEFT );
    }
  }

  /**
   * Returns -1 for text that is not an integer, so -1 cannot be told apart from a parsed "-1".
   */
  public final int parseIntSafe( String str )
  {
    try
    {
      return Integer.parseInt( str );
    } catch( NumberFormatException e )
    {
    }
    return -1;
  }

  /**
   * Draws with the current system font centred on xPos, with its top at yPos shifted by
   * MainPRG.pendingAction.
   */
  public final void drawFontText( int segment, int xPos, int yPos, String text )
  {
    backGraphics.drawString( text, xPos, yPos + MainPRG.pendingAction, Graphics.TOP | Graphics.HCENTER );
  }

  /**
   * Loads an image into bobs[index], first as a standalone resource and then from the archive.
   * When alphaLevel is at most 255, every pixel that is not fully transparent gets that alpha. A
   * failed load leaves the slot as it was.
   */
  public final void loadBobWithAlpha( int index, String imageName, int alphaLevel )
  {
    Image image = null;
    try
    {
      image = Image.createImage( imageName );
      System.out.println( "LoadBob Successful: " + imageName );
    } catch( IOException e )
    {
      byte[] data = readResource( imageName );
      if( data != null )
      {
        try
        {
          image = Image.createImage( data, 0, data.length );
          System.out.println( "LoadBob Successful From Res: " + imageName );
        } catch( Exception _ex )
        {
          System.out.println( "LoadBob Failed From Res: " + imageName );
        }
      } else
      {
        System.out.println( "LoadBob Failed From Res: " + imageName );
      }
    }
    if( image == null )
    {
      return;
    }
    this.bobs[ index ] = image;

    // With alphaLevel 128 the mask becomes 0x80000000, so an opaque red 0xFFFF0000 turns into
    // 0x80FF0000 while fully transparent pixels stay 0. A value above 255 keeps the decoded image
    // unchanged.
    if( alphaLevel <= 255 )
    {
      this.bobs[ index ] = null;
      int w = image.getWidth();
      int h = image.getHeight();
      int[] rgb = new int[ w * h ];
      image.getRGB( rgb, 0, w, 0, 0, w, h );
      alphaLevel <<= 24;
      for( int counter = 0; counter < rgb.length; counter++ )
      {
        if( (rgb[ counter ] & 0xFF000000) != 0 )
        {
          rgb[ counter ] &= 0xFFFFFF;
          rgb[ counter ] |= alphaLevel;
        }
      }
      this.bobs[ index ] = Image.createRGBImage( rgb, w, h, true );
    }
  }

  public final void loadBob( int index, String path )
  {
    loadBobWithAlpha( index, path, 255 );
  }

  public final void freeBob( int index )
  {
    this.bobs[ index ] = null;
  }

  public final void playSound( int resourceId, int loops, int volume )
  {
    startPlayer( resourceId, loops, volume );

  }

  public final void stopSound( int resourceId )
  {
    stopPlayer( resourceId );

  }

  /**
   * Checks for a standalone resource by opening and closing it; archive entries are not seen here.
   */
  public final boolean resourceExists( String path )
  {
    InputStream is = getClass().getResourceAsStream( path );
    if( is == null )
    {
      return false;
    }
    try
    {
      is.close();
    } catch( IOException exc )
    {
    }
    return true;
  }

  /**
   * Flag bit 1 narrows the clip with applyClip, and that clip stays on backGraphics for later
   * draws until resetClip or another setClip. A missing bob is reported and skipped.
   */
  public final void drawBob( int index, int x, int y, int flags )
  {
    if( (flags & 0x1) != 0 )
    {
      applyClip();
    }
    try
    {
      backGraphics.drawImage( this.bobs[ index ], x, y, Graphics.TOP | Graphics.LEFT );
    } catch( NullPointerException e )
    {
      System.out.println( "Error putting bob " + index );
    }
  }

  public final int redOf( int color )
  {
    return (color & 0xFF0000) >> 16;
  }

  public final int greenOf( int color )
  {
    return (color & 0xFF00) >> 8;
  }

  public final int blueOf( int color )
  {
    return color & 0xFF;
  }

  public final int argb( int a, int r, int g, int b )
  {
    return a << 24 | r << 16 | g << 8 | b;
  }

  public final void setGrey( int intensity )
  {
    backGraphics.setColor( intensity, intensity, intensity );
  }

  /**
   * Fills MainPRG.hudLines with the pause text, sets MainPRG.hudLineCount and has the game draw
   * the box.
   */
  private void drawMenu( Graphics g )
  {
    LineResource res = MainPRG.languageStrings;
    String[] display = MainPRG.hudLines;
    String pending = (MainPRG.languageStrings != null ? MainPRG.languageStrings.getLine( 43 ) : "NULL");
    // The numbered option list appears only once language strings are loaded and menuEnabled is
    // false; otherwise a single title line is shown, falling back to a fixed prompt when no
    // strings are loaded.
    if( !pending.equals( "NULL" ) && !this.menuEnabled )
    {
      int lines = 0;
      display[ 0 ] = res.getLine( 43 );
      lines++;
      display[ 1 ] = "1 - " + res.getLine( 9 );
      lines++;
      if( soundLoaded )
      {
        display[ 2 ] = "2 - " + res.getLine( 7 ) + " " + res.getLine( MainPRG.soundEnabled ? 28 : 29 ); // Turns sound On/Off
        lines++;
      }
      // Placed at index 2 when the sound line was added and at index 1 otherwise, so the line
      // count is 2 or 3.
      display[ lines ] = "3 - " + res.getLine( 11 );
      lines++;
      MainPRG.hudLineCount = lines;
    } else
    {
      if( pending.equals( "NULL" ) )
      {
        pending = "Pause - Press *";
      }
      display[ 0 ] = pending;
      MainPRG.hudLineCount = 1;
    }
    this.game.drawHudBox( g );
  }

  /**
   * Removes every descendant depth-first. It always takes child 0, so the loop ends as the count
   * drops, and nested groups are emptied before they are detached.
   */
  public final void clearGroup( Group group )
  {
    if( group == null )
    {
      return;
    }
    while( group.getChildCount() != 0 )
    {
      Node child;
      if( (child = group.getChild( 0 )) instanceof Group )
      {
        clearGroup( (Group)child );
      }
      group.removeChild( child );
    }
  }

  public final void renderScene( Graphics g )
  {
    // Every bindTarget is paired with the releaseTarget at the end. renderScene needs initScene to
    // have run, including after resetView has dropped graphics3D.
    this.graphics3D.bindTarget( g );

    this.world.setBackground( this.clearBackground );
    this.spriteGroup.setRenderingEnable( true );
    this.overlayGroup.setRenderingEnable( false );

    // The first pass clears the colour buffer and draws only spriteGroup.
    this.graphics3D.render( this.world );

    this.world.setBackground( this.noClearBackground );
    this.spriteGroup.setRenderingEnable( false );
    this.overlayGroup.setRenderingEnable( true );
    // The second pass clears neither colour nor depth. overlayGroup draws over the first pass but
    // is still depth-tested against it, and nodes outside both groups render in both passes.
    this.graphics3D.render( this.world );

    this.graphics3D.releaseTarget();
  }

  /**
   * Anchor values follow cos(angle) * 100 every 22 or 23 degrees, for example 100 at 0 and 0 at
   * 90. fillSinTable then fills the gaps linearly.
   */
  public final void initSinTable()
  {
    sinTable[ 0 ] = 100;
    sinTable[ 22 ] = 92;
    sinTable[ 45 ] = 70;
    sinTable[ 68 ] = 37;
    sinTable[ 90 ] = 0;
    sinTable[ 112 ] = -37;
    sinTable[ 135 ] = -70;
    sinTable[ 158 ] = -92;
    sinTable[ 180 ] = -100;
    sinTable[ 202 ] = -92;
    sinTable[ 225 ] = -70;
    sinTable[ 248 ] = -37;
    sinTable[ 270 ] = 0;
    sinTable[ 292 ] = 37;
    sinTable[ 315 ] = 70;
    sinTable[ 338 ] = 92;
    sinTable[ 360 ] = 100;

    fillSinTable( 0, 22 );
    fillSinTable( 22, 45 );
    fillSinTable( 45, 68 );
    fillSinTable( 68, 90 );

    fillSinTable( 90, 112 );
    fillSinTable( 112, 135 );
    fillSinTable( 135, 158 );
    fillSinTable( 158, 180 );

    fillSinTable( 180, 202 );
    fillSinTable( 202, 225 );
    fillSinTable( 225, 248 );
    fillSinTable( 248, 270 );

    fillSinTable( 270, 292 );
    fillSinTable( 292, 315 );
    fillSinTable( 315, 338 );
    fillSinTable( 338, 360 );
  }

  /**
   * Interpolates between the two anchors with integer division that rounds toward zero. For the
   * span 0..22 with anchors 100 and 92, index 11 gets 100 + (-8 * 11) / 22 = 96.
   */
  private void fillSinTable( int start, int end )
  {

    int idx = 0;

    int startVal = this.sinTable[ start ];
    int endVal = this.sinTable[ end ];
    int span = end - start;
    for( idx = start + 1; idx < end; idx++ )
    {
      this.sinTable[ idx ] = startVal + ((endVal - startVal) * (idx - start) / span);
    }
  }

  /**
   * Angles outside 0..359 return 0 instead of wrapping, so callers must normalise first.
   */
  public final int sinLookup( int angle )
  {
    if( angle < 360 && angle >= 0 )
    {
      return this.sinTable[ angle ];
    }
    return 0;
  }

  public final int abs( int ab )
  {
    if( ab >= 0 )
    {
      return ab;
    }
    return -ab;
  }

  public final float manhattan( float a, float b )
  {
    return Math.abs( a ) + Math.abs( b );
  }

  /**
   * Inverts tan with 16 bisection steps over a range of pi / 2, which narrows to about 2.4e-5
   * radians. Results lie in -pi/2..pi/2, with values beyond +/-100000 returned as +/-pi/2 and
   * values near 0 returned as 0.
   */
  public final float arcTan( float tan )
  {
    float theta;
    float high;
    float low;
    theta = 0f;
    if( tan > 100000f )
    {
      return (float)Math.PI / 2f;
    }
    else if( tan < -100000f )
    {
      return -(float)Math.PI / 2f;
    }
    else if( Math.abs( tan ) < 0.001f )
    {
      return 0f;
    }
    if( tan > 0.0f )
    {
      high = (float)Math.PI / 2f;
      low = 0f;
    }
    else
    {
      high = 0f;
      low = -(float)Math.PI / 2f;
    }
    // bisection search for the angle
    for( int iterations = 0; iterations < 16; iterations++ )
    {
      theta = (high + low) / 2.0f;
      if( tan < Math.tan( theta ) )
      {
        high = theta;
      }
      else
      {
        low = theta;
      }
    }
    return theta;
  }

  /**
   * For x < 0 it subtracts pi, so y 1, x -1 gives -pi/4 - pi = -5pi/4, the same direction as
   * 3pi/4. wrapAngle maps such results into 0..2pi. When x is 0 the result is +/-pi/2, or 0 when y
   * is also 0.
   */
  public final float atan2( float y, float x )
  {
    if( x == 0.0f )
    {
      return (float)Math.PI / 2f * sign( y );
    }
    else if( x < 0 )
    {
      return arcTan( y / x ) - (float)Math.PI;
    }
    else
    {
      return arcTan( y / x );
    }
  }

  public final float sign( float value )
  {
    if( value > 0 )
    {
      return 1.0f;
    }
    else if( value < 0 )
    {
      return -1.0f;
    }
    else
    {
      return 0.0f;
    }
  }

  /**
   * Adds or subtracts 2pi until the angle lies in 0..2pi, both ends included.
   */
  public final float wrapAngle( float angle )
  {
    while( angle < 0 )
    {
      angle += 6.2831855f;
    }
    while( angle > 6.2831855f )
    {
      angle -= 6.2831855f;
    }
    return angle;
  }

  /**
   * Returns the signed difference a - b reduced to the shorter way round. With a 0.1 and b 6.2 the
   * raw -6.1 exceeds pi, so 2pi is added, giving about 0.183.
   */
  public final float angleDiff( float a, float b )
  {
    float c = wrapAngle( a ) - wrapAngle( b );
    if( Math.abs( c ) > 3.1415927f )
    {
      c -= sign( c ) * 3.1415927f * 2.0f;
    }
    return c;
  }

  /**
   * Blends with weight t on v0, so t = 1 gives v0 and t = 0 gives v1. Before blending, 2pi is
   * added to whichever angle is more than pi below the other. For v0 0.1, v1 6.2 and t 0.5, v0
   * becomes about 6.383 and the blend 6.292 wraps to about 0.008.
   */
  public final float lerpAngle( float v0, float v1, float t )
  {
    if( v0 - v1 > 3.1415927f )
    {
      v1 = v1 + 6.2831855f;
    }
    if( v1 - v0 > 3.1415927f )
    {
      v0 = v0 + 6.2831855f;
    }
    return wrapAngle( v0 * t + v1 * (1 - t) );
  }

  /**
   * Opens the store, creating it if missing, and reports failure as false instead of throwing.
   */
  public final boolean openRecordStore( String storeName )
  {
    try
    {
      recordStore = RecordStore.openRecordStore( storeName, true );
      return true;
    } catch( Exception e )
    {
      return false;
    }
  }

  /**
   * Returns -1 when no store is open or the count cannot be read.
   */
  public final int recordCount()
  {
    int i = -1;
    try
    {
      i = recordStore.getNumRecords();
    } catch( Exception e )
    {
    }
    return i;
  }

  /**
   * Appends data encoded with the platform's default charset. Failures are silently ignored.
   */
  public final void addRecord( String name, String data )
  {
    byte[] b = data.getBytes();

    try
    {
      recordStore.addRecord( b, 0, b.length );
    } catch( Exception e )
    {
    }
  }

  /**
   * Record ids in a RecordStore start at 1. Each byte becomes one character, as ISO-8859-1 would
   * decode it, and a failed read returns an empty string.
   */
  public final String readRecord( int i )
  {
    String data = "";
    byte[] b = null;
    int l;

    try
    {
      b = recordStore.getRecord( i );
      for( l = 0; l < b.length; l++ )
      {
        data += (char)(b[ l ] & 0xFF);
      }
    } catch( Exception e )
    {
    }
    return data;
  }

  /**
   * Stopping leaves the player loaded, so it can start again without reloading; a player that is
   * not playing is left alone.
   */
  private void stopPlayer( int soundIndex )
  {
    if( this.players[ soundIndex ] == null )
    {
      return;
    }
    if( this.currentSound == soundIndex )
    {
      this.currentSound = 0;
    }
    try
    {
      // Only a playing player is stopped.
      if( this.players[ soundIndex ].getState() == Player.STARTED )
      {
        this.players[ soundIndex ].stop();
        this.players[ soundIndex ].realize();
      }
    } catch( MediaException e )
    {
    }
  }

  /**
   * Applies the volume when the player has a VolumeControl, whose levels run 0..100, sets the loop
   * count (-1 loops forever under MMAPI) and starts playback. It returns false for an empty slot
   * or a failed start.
   */
  private boolean startPlayer( int index, int loopCount, int volume )
  {
    if( players[ index ] == null )
    {
      return false;
    }
    try
    {
      if( this.volumes[ index ] != null )
      {
        this.volumes[ index ].setLevel( volume );
      }
      this.players[ index ].setLoopCount( loopCount );
      this.players[ index ].start();
      this.currentSound = index;
      return true;
    } catch( Exception e )
    {
      this.currentSound = 0;
    }
    return false;
  }

  /**
   * Picks audio/amr when the file's bytes 3..5 match the AMR marker and audio/midi otherwise, then
   * creates, realizes and prefetches a player for the slot. Any failure leaves a log line and
   * keeps soundLoaded unchanged.
   */
  private void loadSound( int index, String file )
  {
    InputStream is = null;
    String type = "audio/midi";
    try
    {
      is = this.resourceClass.getResourceAsStream( file.toLowerCase() );
      is.read();
      is.read();
      if( is.read() == 65 && is.read() == 77 && is.read() == 82 )
      {
        type = "audio/amr"; // "AMR" header
      }
      is.close();
      // The sniffing read consumed the first stream, so a fresh stream is opened for the player,
      // and it is kept in playerStreams until releaseSound closes it.
      this.playerStreams[ index ] = this.resourceClass.getResourceAsStream( file.toLowerCase() );
      try
      {
        this.players[ index ] = Manager.createPlayer( playerStreams[ index ], type );
        this.players[ index ].realize();
      } catch( Exception e )
      {
      }
      this.volumes[ index ] = null;
      try
      {
        this.volumes[ index ] = (VolumeControl)this.players[ index ].getControl( "VolumeControl" );
      } catch( Exception e )
      {
      }
      // If createPlayer failed the slot is still null here, and the resulting exception lands in
      // the outer catch, so soundLoaded is set only after a successful prefetch.
      this.players[ index ].prefetch();
      soundLoaded = true;
    } catch( Exception e )
    {
      System.out.println( "NoSound " + file + " " + e.toString() );
    }
  }

  /**
   * Stops, frees and closes the player and its stream, leaving the slot null so that playSound and
   * stopSound ignore it until it is reloaded.
   */
  public final void releaseSound( int index )
  {
    if( this.players[ index ] == null )
    {
      return;
    }
    try
    {
      stopSound( index );
      this.players[ index ].deallocate();
      this.players[ index ].close();
      this.players[ index ] = null;
      this.playerStreams[ index ].close();
      this.playerStreams[ index ] = null;
      System.gc();
    } catch( Exception e )
    {
    }

  }

  /**
   * Releasing first frees the slot's old player and stream before the new file takes the same
   * index.
   */
  public final void replaceSound( int index, String fileName )
  {
    releaseSound( index );
    loadSound( index, fileName );
  }

  /**
   * Draws with the current bitmap font. Glyph slot c (character code - 32) sits in row c >> 3 of
   * the font image, at x offset charOffsets[c] within that row, and is cut out by a clip
   * charWidths[c] wide and one line tall. Accented letters draw their base glyph plus an accent
   * glyph half a line higher.
   */
  public final void drawFontString( String text, int x, int y, int anchor )
  {
    short h = fontHeights[ currentFont ];
    int textLen = text.length();
    // For BASELINE, y moves up by the value stored for glyph slot 111; for BOTTOM it moves up by
    // one line height.
    if( (anchor & Graphics.BASELINE) != 0x0 )
    {
      y -= this.charWidths[ currentFont ][ 111 ];
    } else if( (anchor & Graphics.BOTTOM) != 0x0 )
    {
      y -= h;
    }
    if( (anchor & Graphics.HCENTER) != 0x0 )
    {
      x -= stringWidth( text ) >> 1;
    }
    // Anchored right, glyphs are placed from the right edge leftwards, walking the string backwards.
    if( (anchor & Graphics.RIGHT) != 0x0 )
    {
      for( int i = textLen - 1; i >= 0; i-- )
      {
        int c = text.charAt( i );
        // Characters above 128 are split into a base glyph from stripAccent and an accent slot
        // from accentIndex. A result of 0 from accentIndex gives -32, so no accent is drawn.
        if( c > 128 )
        {
          int acc = accentIndex( c ) - 32;
          c = stripAccent( c ) - 32;
          x -= charWidths[ currentFont ][ c ];
          if( acc > 0 )
          {
            // The accent clip starts half a line above the glyph and is two lines tall, so a mark
            // drawn above the letter is not cut off.
            backGraphics.setClip( x, y - (h >> 1), charWidths[ currentFont ][ acc ], h << 1 );
            backGraphics.drawImage( fontImages[ currentFont ], x - charOffsets[ currentFont ][ acc ], y - (acc >> 3) * h - (h >> 1), Graphics.TOP | Graphics.LEFT );
          }
        } else
        {
          c -= 32;
          x -= charWidths[ currentFont ][ c ];
        }
        backGraphics.setClip( x, y, charWidths[ currentFont ][ c ], h );
        // For 'A' (65) the slot is 33, in row 4, so the image is drawn 4 lines above y and shifted
        // left by charOffsets[33], leaving the glyph exactly at (x, y).
        backGraphics.drawImage( fontImages[ currentFont ], x - charOffsets[ currentFont ][ c ], y - (c >> 3) * h, Graphics.TOP | Graphics.LEFT );
      }
    } else
    {
      for( int i = 0; i < textLen; i++ )
      {
        int c = text.charAt( i );
        if( c > 128 )
        {
          int acc = accentIndex( c ) - 32;
          c = stripAccent( c );
          if( acc > 0 )
          {
            backGraphics.setClip( x, y - (h >> 1), charWidths[ currentFont ][ acc ], h << 1 );
            backGraphics.drawImage( fontImages[ currentFont ], x - charOffsets[ currentFont ][ acc ], y - (acc >> 3) * h - (h >> 1), Graphics.TOP | Graphics.LEFT );
          }
        }
        c -= 32;
        backGraphics.setClip( x, y, charWidths[ currentFont ][ c ], h );
        backGraphics.drawImage( fontImages[ currentFont ], x - charOffsets[ currentFont ][ c ], y - (c >> 3) * h, Graphics.TOP | Graphics.LEFT );
        x += charWidths[ currentFont ][ c ];
      }
    }
  }

  /**
   * Text drawing in MIDP does not accept VCENTER, so it is replaced by TOP with y raised by half a
   * line before drawing with either font type.
   */
  public final void drawText( String text, int x, int y, int anchor )
  {
    if( (anchor & Graphics.VCENTER) != 0x0 )
    {
      anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
      y -= halfLineHeight;
    }
    if( fonts[ currentFont ] == null )
    {
      drawFontString( text, x, y, anchor );
    } else
    {
      backGraphics.drawString( text, x, y, anchor );
    }
  }

  /**
   * For bitmap fonts the width is the sum of base-glyph widths after stripAccent; accent glyphs
   * add nothing, matching how drawFontString advances x.
   */
  public final int stringWidth( String text )
  {
    if( fonts[ currentFont ] == null )
    {
      int c = 0;
      int x = 0;
      int indx = 0;
      int len = text.length();
      for( indx = 0; indx < len; indx++ )
      {
        c = text.charAt( indx );
        c = stripAccent( c );
        c -= 32;
        x += charWidths[ currentFont ][ c ];
      }
      return x;
    } else
    {
      return fonts[ currentFont ].stringWidth( text );
    }
  }

  /**
   * Maps Latin-1 accented letters to their base letter and a few symbols to glyph slots 128..133.
   * Any other character above 143, past the 112 glyphs, becomes a space. The rest come back
   * unchanged.
   */
  public final int stripAccent( int chr )
  {
    char c = (char)chr;
    if( chr >= 192 & chr <= 197 ) //A
    {
      c = 65;
    } else if( chr >= 199 & chr <= 199 ) //C
    {
      c = 67;
    } else if( chr >= 200 & chr <= 203 ) //E
    {
      c = 69;
    } else if( chr >= 204 & chr <= 207 ) //I
    {
      c = 73;
    } else if( chr >= 209 & chr <= 209 ) //N
    {
      c = 78;
    } else if( chr >= 210 & chr <= 214 ) //O
    {
      c = 79;
    } else if( chr >= 217 & chr <= 220 ) //U
    {
      c = 85;
    } else if( chr >= 221 & chr <= 221 ) //Y
    {
      c = 89;
    } else if( chr >= 224 & chr <= 229 ) //a
    {
      c = 97;
    } else if( chr >= 231 & chr <= 231 ) //c
    {
      c = 99;
    } else if( chr >= 232 & chr <= 235 ) //e
    {
      c = 101;
    } else if( chr >= 236 & chr <= 239 ) //i
    {
      c = 105;
    } else if( chr >= 241 & chr <= 241 ) //n
    {
      c = 110;
    } else if( chr >= 242 & chr <= 246 ) //o
    {
      c = 111;
    } else if( chr >= 249 & chr <= 252 ) //u
    {
      c = 117;
    } else if( chr >= 253 & chr <= 255 ) //y
    {
      c = 121;
    } else if( chr == 161 ) //inverted !
    {
      c = 128;
    } else if( chr == 181 ) //micro sign
    {
      c = 129;
    } else if( chr == 198 ) //AE
    {
      c = 130;
    } else if( chr == 230 ) //ae
    {
      c = 131;
    } else if( chr == 191 ) //inverted ?
    {
      c = 132;
    } else if( chr == 223 ) //sharp s
    {
      c = 133;
    } else if( chr > 143 ) //no glyph past slot 111
    {
      c = 32;
    }
    return c;
  }

  /**
   * Returns the glyph slot of the diacritic for a Latin-1 letter (136 grave through 142 tilde) or
   * 0 for none. When a code appears in more than one group, the first matching group is used.
   */
  public final int accentIndex( int chr )
  {
    int index = 0;
    if( chr == 192 | chr == 200 | chr == 204 | chr == 210 | chr == 217 | chr == 224 | chr == 232 | chr == 236 | chr == 242 | chr == 249 ) //grave
    {
      index = 136;
    } else if( chr == 193 | chr == 201 | chr == 205 | chr == 211 | chr == 218 | chr == 221 | chr == 225 | chr == 233 | chr == 237 | chr == 243 | chr == 250 | chr == 253 ) //acute accent
    {
      index = 137;
    } else if( chr == 194 | chr == 202 | chr == 206 | chr == 212 | chr == 219 | chr == 226 | chr == 234 | chr == 238 | chr == 244 | chr == 251 ) //hat
    {
      index = 138;
    } else if( chr == 199 | chr == 231 ) //cedilla
    {
      index = 139;
    } else if( chr == 196 | chr == 203 | chr == 207 | chr == 214 | chr == 220 | chr == 228 | chr == 235 | chr == 239 | chr == 246 | chr == 252 | chr == 255 ) //dieresis
    {
      index = 140;
    } else if( chr == 197 | chr == 229 ) //ring
    {
      index = 141;
    } else if( chr == 195 | chr == 209 | chr == 213 | chr == 227 | chr == 241 | chr == 245 | chr == 234 | chr == 238 | chr == 244 | chr == 251 ) //tilde
    {
      index = 142;
    }
    return index;
  }

  /**
   * Reads up to 7 non-empty lines from /fontlist and fills font slot i from line i, as a bitmap
   * font for lines starting GFX and as a system font for lines starting SYS.
   */
  public final void loadFontList()
  {
    int lineCount = 0;
    String st = null;
    String word1 = null;
    String[] fontFiles = new String[ 7 ];
    openTextResource( "/fontlist" );
    while( !endOfStream )
    {
      st = readLine();
      // Empty lines, such as the one after a final line break, are skipped, and only the first 7
      // lines, the size of fontFiles, are kept.
      if( st.length() > 0 && lineCount < fontFiles.length )
      {
        fontFiles[ lineCount++ ] = st;
      }
    }
    closeResource();
    for( int idx = 0; idx < lineCount; idx++ )
    {
      st = fontFiles[ idx ];
      word1 = st.substring( 0, 3 );
      if( word1.equals( "GFX" ) )
      {
        // The image name is taken from index 5 up to, but not including, the line's last
        // character.
        loadFontImage( idx, st.substring( 5, st.length() - 1 ) );
      } else if( word1.equals( "SYS" ) )
      {
        // The fields are target height, maximum height, then letters. Face letters set the Font
        // face, and style letters OR in STYLE_ bits.
        String fields = st.substring( 4, st.length() );
        // Fields are counted from 1 in the text after index 4. For the line "SYS,12,14,P,B" that
        // text is "12,14,P,B", giving target height 12, maximum 14, a proportional face and bold
        // style.
        int h = parseIntSafe( splitField( fields, 1, ',' ) );
        int maxH = parseIntSafe( splitField( fields, 2, ',' ) );
        String word2 = "X";
        int field_pos = 3;
        int style = 0;
        int face = 0;
        while( word2 != "" )
        {
          word2 = splitField( fields, field_pos, ',' );
          if( word2.equals( "S" ) ) //system face
          {
            face = Font.FACE_SYSTEM;
          }
          if( word2.equals( "M" ) ) //monospace face
          {
            face = Font.FACE_MONOSPACE;
          }
          if( word2.equals( "P" ) ) //proportional face
          {
            face = Font.FACE_PROPORTIONAL;
          }
          if( word2.equals( "B" ) ) //bold
          {
            style = style | Font.STYLE_BOLD;
          }
          if( word2.equals( "U" ) ) //underline
          {
            style = style | Font.STYLE_UNDERLINED;
          }
          if( word2.equals( "I" ) ) //italic
          {
            style = style | Font.STYLE_ITALIC;
          }
          field_pos++;
        }
        if( style == 0 )
        {
          style = Font.STYLE_PLAIN;
        }
        loadFont( idx, face, style, findFontVariant( face, style, h, maxH ) );
      }
    }
  }

  // picks the font size (0, 8 or 16) whose height is closest to targetH without exceeding maxH
  public final int findFontVariant( int face, int style, int targetH, int maxH )
  {
    // Checks system font sizes 0, 8 and 16 in that order and keeps the first closest height; on
    // ties the earlier size wins. If no height is at most maxH the result is 0. For heights 15, 12
    // and 18 with target 14 and maximum 16, size 0 is chosen with a difference of 1.
    int best = 0;
    int difference = 1000;
    int variant = 0;
    int h;

    for( int index = 0; index < 3; index++ )
    {
      h = Font.getFont( face, style, variant ).getHeight();
      if( (abs( h - targetH ) < difference) && h <= maxH )
      {
        difference = abs( h - targetH );
        best = variant;
      }
      variant += 8;
    }
    return best;
  }

  public final void loadFont( int index, int face, int style, int size )
  {
    fonts[ index ] = Font.getFont( face, style, size );
    fontHeights[ index ] = (short)fonts[ index ].getHeight();
  }

  /**
   * Loads the glyph sheet and reads per-glyph widths from the file of the same name with the last
   * three characters replaced by fnt. A missing image leaves the slot's old widths and height in
   * place.
   */
  public final void loadFontImage( int index, String imageName )
  {
    fonts[ index ] = null;
    try
    {
      fontImages[ index ] = Image.createImage( imageName );
    } catch( IOException e )
    {
      return;
    }
    charWidths[ index ] = new short[ 112 ];
    charOffsets[ index ] = new short[ 112 ];
    // The sheet holds 15 rows of glyphs, so each line is one fifteenth of the image height.
    fontHeights[ index ] = (short)(fontImages[ index ].getHeight() / 15);

    int offset = 0;
    openTextResource( imageName.substring( 0, imageName.length() - 3 ) + "fnt" );
    int char_index = 0;
    // Reads 14 rows of 8 widths, 112 in all. Offsets restart at 0 for each row and accumulate
    // across it, so widths 5, 6, 4 give offsets 0, 5, 11.
    for( int counter = 0; counter < 14; counter++ )
    {
      offset = 0;
      for( int i = 0; i < 8; i++ )
      {
        charWidths[ index ][ char_index ] = (short)readByte();
        charOffsets[ index ][ char_index ] = (short)offset;
        offset += charWidths[ index ][ char_index ];
        char_index++;
      }
    }
    closeResource();
  }

  /**
   * A system font is set on backGraphics directly; a bitmap slot only updates the line height and
   * currentFont that the drawing methods read.
   */
  public final void setFont( int index )
  {
    if( fonts[ index ] != null )
    {
      backGraphics.setFont( fonts[ index ] );
    }
    lineHeight = fontHeights[ index ];
    halfLineHeight = lineHeight >> 1;
    currentFont = index;
  }

  /**
   * Builds the M3G world with a perspective camera (made active), a parallel camera and two groups
   * that renderScene toggles for its passes. Both backgrounds are created here, so initScene must
   * follow initScreen, which sets the width and height used for the aspect ratio.
   */
  public final void initScene()
  {
    this.graphics3D = null;
    this.graphics3D = Graphics3D.getInstance();
    this.world      = new World();
    this.camera     = new Camera();

    this.parallelCamera = new Camera();
    this.world.addChild( this.camera );
    this.world.addChild( this.parallelCamera );

    // A 60 degree vertical field of view, near plane 10 and far plane 13000.
    this.camera.setPerspective( 60, width / (float)height, 10.0f, 13000 );
    aspect = width / (float)height;
    // The parallel view is 256 units tall, with depth from -128 to 128 around the camera, then
    // turned 180 degrees about y and about z.
    this.parallelCamera.setParallel( 256, aspect, -128.0f, 128.0f );
    this.parallelCamera.setOrientation( 180.0f, 0.0F, 1.0F, 0.0F );
    this.parallelCamera.postRotate( 180, 0, 0, 1 );

    this.clearBackground = new Background();
    this.clearBackground.setColorClearEnable( true );
    this.clearBackground.setColor( 0x000000 );

    this.noClearBackground = new Background();
    this.noClearBackground.setColorClearEnable( false );
    this.noClearBackground.setDepthClearEnable( false );

    this.world.setBackground( this.clearBackground );

    this.world.setActiveCamera( this.camera );

    this.world.setAlphaFactor( 1.0f );
    this.world.setPickingEnable( false );
    this.world.setRenderingEnable( true );

    this.spriteGroup  = new Group();
    this.overlayGroup = new Group();
    this.world.addChild( this.spriteGroup );
    this.world.addChild( this.overlayGroup );
    this.spriteGroup.setRenderingEnable( true );
    this.overlayGroup.setRenderingEnable( true );
  }

  /**
   * Empties the whole world tree and drops the Graphics3D reference, so initScene must run again
   * before renderScene.
   */
  public final void resetView()
  {
    clearGroup( this.world );
    this.graphics3D = null;
    System.gc();
  }

  // detaches and returns the first mesh found in the group tree
  private Mesh findMesh( Group grp )
  {
    // Searches depth-first and removes the mesh it finds from its parent, so each call returns a
    // different mesh and the mesh can be attached elsewhere, which M3G allows only for parentless
    // nodes.
    int childCount = grp.getChildCount();
    Node child = null;
    for( int j = 0; j < childCount; j++ )
    {
      child = grp.getChild( j );
      if( child instanceof Mesh )
      {
        Mesh m = (Mesh)child;
        grp.removeChild( m );
        return m;
      } else if( child instanceof Group )
      {
        Mesh m = findMesh( (Group)child );
        if( m != null )
        {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * Loads an M3G file, detaches every mesh from its World and stores them in meshes from
   * startIndex onward, optionally sorted by user id. It returns the number stored, or 0 when
   * loading fails or no World is found.
   */
  public final int loadM3G( int startIndex, String modelPath, String texturePath, boolean isBlendingMode, boolean sortResults, Fog fog )
  {
    World obj = null;
    Object3D[] roots = null;
    try
    {
      roots = Loader.load( modelPath );
    } catch( IOException e )
    {
      System.out.println( "ERROR loading m3g file " + modelPath );
      return 0;
    }
    // When several roots are Worlds, the last one is used.
    for( int i = 0; i < roots.length; i++ )
    {
      if( roots[ i ] instanceof World )
      {
        obj = (World)roots[ i ];
      }
    }
    if( obj == null )
    {
      System.out.println( "ERROR!!!! We haven't found a valid World node!!!" );
      return 0;
    }
    // One Appearance is shared by every mesh, with additive alpha blending when isBlendingMode is
    // set and otherwise an opaque draw that drops texels below alpha 0.5.
    Appearance a = null;
    // A failure here, such as a missing texture image, is swallowed, and the meshes get whatever
    // parts of the appearance were set before it.
    try
    {
      a = new Appearance();
      PolygonMode pm = new PolygonMode();
      pm.setPerspectiveCorrectionEnable( true );
      a.setPolygonMode( pm );
      CompositingMode cm = new CompositingMode();
      if( isBlendingMode )
      {
        cm.setBlending( CompositingMode.ALPHA_ADD );
      } else
      {
        cm.setAlphaThreshold( 0.5f );
        cm.setBlending( CompositingMode.REPLACE );
      }
      a.setCompositingMode( cm );
      Image img = Image.createImage( texturePath );
      if( img != null )
      {
        Texture2D tex = new Texture2D( new Image2D( Image2D.RGBA, img ) );
        tex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
        tex.setBlending( Texture2D.FUNC_REPLACE );
        tex.setFiltering( Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST );
        a.setTexture( 0, tex );
      }
      if( fog != null )
      {
        a.setFog( fog );
      }
    } catch( Exception e )
    {
    }
    Mesh m;
    int count = 0;
    // Each pass detaches one mesh, so the loop ends once findMesh finds none left in the tree.
    while( ((m = findMesh( obj )) != null) )
    {
      if( m.getVertexBuffer().getNormals() != null )
      {
        m.getVertexBuffer().setNormals( null );
      }
      try
      {
        m.setRenderingEnable( true );
        m.setPickingEnable( false );
        m.setAppearance( 0, a );
        // There is no bounds check, so startIndex + count must stay below the 100 slots of meshes.
        this.meshes[ startIndex + count ] = m;
        count++;
      } catch( Exception e )
      {
        System.out.println( "Add OBJ Failed" );
        e.printStackTrace();
      }
    }
    System.out.println( "LoadM3G Successful: " + modelPath );
    // Bubble sort over count entries puts the lowest user id first. With ids 3, 1, 2 the first
    // pass gives 1, 2, 3.
    if( sortResults )
    {
      // bubble sort the loaded meshes by user id
      for( int z = 0; z < count - 1; z++ )
      {
        for( int i = 0; i < count - 1 - z; i++ )
        {
          if( this.meshes[ i + startIndex + 1 ].getUserID() < this.meshes[ i + startIndex ].getUserID() )
          {
            Mesh mx = this.meshes[ i + startIndex ];
            this.meshes[ i + startIndex ] = null;
            this.meshes[ i + startIndex ] = this.meshes[ i + startIndex + 1 ];
            this.meshes[ i + startIndex + 1 ] = null;
            this.meshes[ i + startIndex + 1 ] = mx;
          }
        }
      }
    }
    return count;
  }

  /**
   * Only the first root object of the file is used, and it must be an Image2D.
   */
  public final void loadImage2D( int index, String imagePath )
  {
    try
    {
      this.images2D[ index ] = (Image2D)Loader.load( imagePath )[ 0 ];
      System.out.println( "LoadImage2D Successful: " + imagePath );
    } catch( IOException e )
    {
      System.out.println( "LoadImage2D Failed: " + imagePath );
    }
  }

  // reads the archive directory: 32-byte names followed by offset and size
  public final void loadResourceIndex( String archiveName )
  {
    // Reads the archive directory of 40-byte entries: a 32-byte space-padded name, then big-endian
    // offset and size. The first entry's offset also marks where the directory ends.
    byte[] buffer;
    DataInputStream dis = null;
    buffer = new byte[ 32 ];
    this.resourceName = archiveName;
    dis = new DataInputStream( this.resourceClass.getResourceAsStream( this.resourceName ) );
    try
    {
      dis.skip( 32 );
      // The int after the first name is the first entry's offset, which equals the directory
      // length, so a value of 400 means 10 entries.
      int entryCount = dis.readInt() / 40;
      dis.close();
      resourceNames = new String[ entryCount ];
      resourceOffsets = new int[ entryCount ];
      resourceSizes = new int[ entryCount ];
      dis = new DataInputStream( this.resourceClass.getResourceAsStream( this.resourceName ) );
      for( int i = 0; i < entryCount; i++ )
      {
        int npos = 0;
        int len = 32;
        // read may return fewer bytes than asked, so it loops until all 32 name bytes are in.
        while( true )
        {
          int num = dis.read( buffer, npos, len );
          if( num == len )
          {
            break;
          }
          len -= num;
          npos += num;
        }
        int l = 32;
        // Scans back from the end over trailing spaces and stops at the first other byte, so
        // "font.png" followed by 24 spaces gives l = 8.
        for( int pos = buffer.length - 1; pos >= 0; pos-- )
        {
          if( buffer[ pos ] == 32 )
          {
            l = pos;
          } else
          {
            pos = -1;
          }
        }
        resourceNames[ i ] = new String( buffer, 0, l );
        resourceOffsets[ i ] = dis.readInt();
        resourceSizes[ i ] = dis.readInt();
      }
      dis.close();
    } catch( Exception e )
    {
      try
      {
        System.out.println( "Error resource file!" );
        dis.close();
        return;
      } catch( Exception _ex )
      {
        return;
      }
    }
  }

  /**
   * Looks up a file in the archive by the part of path after its last '/' and returns its bytes,
   * or null when no entry matches.
   */
  public final byte[] readResource( String path )
  {
    int index = 0;
    int lastSlashIndex = 0;
    for( int idx = 0; idx < path.length(); idx++ )
    {
      if( path.charAt( idx ) == '/' )
      {
        lastSlashIndex = idx + 1;
      }
    }
    String shortPath = path.substring( lastSlashIndex );
    index = -1;
    // The loop does not stop at a match, so when names repeat the last entry wins.
    for( int i = 0; i < resourceNames.length; i++ )
    {
      if( resourceNames[ i ].equals( shortPath ) )
      {
        index = i;
      }
    }
    byte[] buffer;
    if( index < 0 )
    {
      return null;
    } else
    {
      buffer = new byte[ resourceSizes[ index ] ];
    }
    DataInputStream dis = new DataInputStream( this.resourceClass.getResourceAsStream( this.resourceName ) );
    int cpos = 0;
    int clen = buffer.length;
    try
    {
      // The stream opens at the archive start, so skipping the entry's offset lands on its data;
      // the loop then reads until resourceSizes[index] bytes are filled.
      dis.skip( resourceOffsets[ index ] );
      for( ;; )
      {
        int lidx = dis.read( buffer, cpos, clen );
        if( lidx == clen )
        {
          break;
        }
        clen -= lidx;
        cpos += lidx;
      }
      dis.close();
    } catch( Exception e )
    {
      try
      {
        dis.close();
      } catch( Exception _ex )
      {
      }
    }
    return buffer;
  }

  /**
   * Counts a resource's length by reading it through in 4 KB blocks, returning -1 when reading
   * fails.
   */
  public final int resourceSize( String path )
  {
    int read;
    DataInputStream dis;
    read = 0;
    dis = new DataInputStream( this.resourceClass.getResourceAsStream( path ) );
    byte[] buffer = new byte[ 4096 ];
    try
    {
      for( ;; )
      {
        int count = dis.read( buffer );
        if( count <= 0 )
        {
          break;
        }
        read += count;
      }
      dis.close();
      dis = null;
      return read;
    } catch( Exception e )
    {
      try
      {
        dis.close();
      } catch( Exception _ex )
      {
      }
      return -1;
    }
  }

  /**
   * Returns the next byte as a signed value, refilling readBuffer from resourceStream once readPos
   * passes readEnd. It returns -1 at end of stream and 0 when the read throws.
   */
  public final int readByte()
  {
    readPos++;
    if( readPos > readEnd )
    {
      int read = 0;
      try
      {
        read = resourceStream.read( readBuffer );
        if( (read == -1) | (read == 0) )
        {
          return -1;
        }
      } catch( Exception e )
      {
        return 0;
      }
      bufferBase = readEnd + bufferSize;
      readEnd += read;
    }

    // Maps the absolute read position to its slot in the current buffer. With bufferSize 1024, the
    // first call refills and gives readPos 1, bufferBase 1024, slot 0. If that read gave 1024
    // bytes, readPos 1025 refills again and gives bufferBase 2048, slot 0; if it gave 700,
    // readPos 701 refills and gives bufferBase 1724, slot 0.
    return readBuffer[ readPos - bufferBase + bufferSize - 1 ];
  }

  /**
   * Reads bytes up to CR, LF, -1 or 0 and returns them as a string. A read of -1 or 0 also sets
   * endOfStream, which the loop in loadFontList checks. Lines must fit in 2048 bytes.
   */
  public final String readLine()
  {
    byte[] buffer = new byte[ 2048 ];
    int position = 0;
    char c = 0;
    int c2 = 0;

    do
    {
      c2 = readByte();
      if( (c2 == -1) | (c2 == 0) )
      {
        endOfStream = true;
      }
      c = (char)c2;
      if( (c == '\n') | (c == '\r') | (c2 == -1) | (c2 == 0) )
      {
        break;
      }
      buffer[ position++ ] = (byte)c2;
    } while( true );
    readByte(); // skip the byte after the line terminator
    // a UTF-8 byte order mark switches the encoding
    String line = null;
    try
    {
      // A UTF-8 byte order mark at the start of a line switches encoding for this and every later
      // line until openTextResource resets it; the mark itself is dropped.
      if( (buffer[ 0 ] == -17) & (buffer[ 1 ] == -69) & (buffer[ 2 ] == -65) )
      {
        encoding = "UTF-8";
        line = new String( buffer, 3, position - 3, encoding );
      } else if( encoding.equals( "UTF-8" ) )
      {
        line = new String( buffer, 0, position, "UTF-8" );
      } else
      {
        line = new String( buffer, 0, position );
      }
    } catch( UnsupportedEncodingException e )
    {
      line = new String( buffer, 0, position );
    }
    return line;
  }

  /**
   * Opens the resource (lower-cased path), reads it to the end to measure its length, closes it
   * and returns the length, or 0 when it is missing or unreadable.
   */
  public final int openResource( String path )
  {
    int count = -2;
    int position = 0;

    readBuffer = null;
    resourceStream = null;
    System.gc();
    readBuffer = new byte[ bufferSize ];
    resourceStream = getClass().getResourceAsStream( path.toLowerCase() );
    if( resourceStream == null )
    {
      return 0;
    }
    try
    {
      while( (count != -1) & (count != 0) )
      {
        count = resourceStream.read( readBuffer );
        if( count != -1 )
        {
          position += count;
        }
      }
      resourceStream.close();
      return position;
    } catch( IOException e )
    {
      resourceStream = null;
      return 0;
    }
  }


  /**
   * Resets the reader state and opens path for readByte, returning false when the resource is
   * missing or empty. The length check consumes its stream, so a fresh stream is opened for
   * reading.
   */
  public final boolean openTextResource( String path )
  {
    endOfStream = false;
    encoding = "ISO-LATIN-1";
    readEnd = 0;
    readPos = 0;
    bufferBase = 0;
    resourceStream = null;

    resourceLength = openResource( path.toLowerCase() ); // Will also detect non existant file
    if( resourceLength == 0 )
    {
      return false;
    }

    resourceStream = getClass().getResourceAsStream( path.toLowerCase() );
    if( resourceStream == null )
    {
      return false;
    }

    readBuffer = null;
    readBuffer = new byte[ bufferSize ];
    if( resourceStream == null )
    {
      return false;
    }
    return true;
  }

  /**
   * Closes the stream and clears the reader state so the next openTextResource starts from zero.
   */
  public final void closeResource()
  {
    try
    {
      resourceStream.close();
      endOfStream = false;
    } catch( IOException e )
    {
    }
    endOfStream = false;
    readBuffer = null;
    readPos = 0;
    readEnd = 0;
    bufferBase = 0;
    System.gc();
  }

  /**
   * Returns the 1-based field_index'th field separated by delim, the whole string for -1, or ""
   * when there are not that many fields. For "12,14,P", field 3 is "P" because the last character
   * closes the final field, and field 4 is "".
   */
  public final String splitField( String st, int field_index, char delim )
  {
    int field_pos = 0;
    int field_start = 0;
    char chr;
    if( field_index == -1 )
    {
      return st;
    }
    for( int index = 0; index < st.length(); index++ )
    {
      chr = st.charAt( index );
      if( (chr == delim) | (index == st.length() - 1) )
      {
        if( field_index == ++field_pos )
        {
          if( index == st.length() - 1 )
          {
            return st.substring( field_start, index + 1 );
          }
          return st.substring( field_start, index );
        }
        field_start = index + 1;
      }
    }
    return "";
  }


}
