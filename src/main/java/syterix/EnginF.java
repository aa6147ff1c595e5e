package syterix;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class EnginF extends MIDlet
{
        static EnginF instance;
        private GameCanvas canvas = new GameCanvas();

	public EnginF() 
        {
                instance = this;
	}


        public void startApp()
	{
                Display.getDisplay( instance ).setCurrent( canvas );
                // Fonts stay null until startApp runs, and they are fetched again each time it
                // runs.
                loadFonts();
	}

	public void pauseApp() 
        {
	}

	public void destroyApp( boolean unconditional ) 
        {
	}



        // Call to terminate the application
        public static void exit()
        {
            instance.destroyApp( true );
            instance.notifyDestroyed();          // to exit
            // After this, instance is null, so a second call to exit throws NullPointerException.
            instance = null;
        }

        // Helpful control key definitions
        public static final int KEY_NONE = 0;
        public static final int KEY_LEFT = 1;
        public static final int KEY_UP = 2;
        public static final int KEY_RIGHT = 3;
        public static final int KEY_DOWN = 4;
        public static final int KEY_SOFT_LEFT = 5;
        public static final int KEY_SOFT_RIGHT = 6;
        public static final int KEY_FIRE = 7;
        public static final int KEY_STAR = 8;
        public static final int KEY_POUND = 9;
        public static final int KEY_NUM1 = 10;
        public static final int KEY_NUM3 = 11;
        public static final int KEY_NUM7 = 12;
        public static final int KEY_NUM9 = 13;
        public static final int KEY_NUM0 = 14;
        public static final int KEY_SLOT_15 = 15;
        public static final int KEY_SLOT_16 = 16;
        public static final int KEY_SLOT_17 = 17;
        public static final int KEY_SLOT_18 = 18;
        public static final int KEY_SLOT_19 = 19;

        // Raw key codes; the negative ones are device key codes
        public static int [] keyCodes =
        {
            KEY_NONE, -1, -2, -3, -4, -6, -7, -5,
            Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM1,
            Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0
        };

        /**
         * Several codes share one action. For example, -1 and KEY_NUM2 both map to KEY_UP.
         */
        public static int [] keyActions =
        {
            KEY_NONE, KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_SOFT_LEFT, KEY_SOFT_RIGHT, KEY_FIRE,
            KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_FIRE, KEY_STAR, KEY_POUND, KEY_NUM1,
            KEY_NUM3, KEY_NUM7, KEY_NUM9, KEY_NUM0
        };


        // Map a key code to the action stored at the same position
        public static int mapKeyToAction( final int keyCode )
        {
            // keyCodes and keyActions are parallel and must stay the same length, and the first
            // matching code wins. Code 0 and any unknown code both give action 0.
            for( int i = 0; i < EnginF.keyCodes.length; i++ )
                if( EnginF.keyCodes[i] == keyCode ) return EnginF.keyActions[i];

            // If we haven't found the key CODE, return 0
            return 0;
        }


        // Some default font heights (different resolutions = different font sizes!)
        public static final int ROW_HEIGHT_A = 16;
        public static final int ROW_HEIGHT_B = 14;
        public static final int ROW_HEIGHT_C = 12;

        // Font definitions
        public static Font largeFont, mediumFont, smallFont;

        public static void loadFonts()
        {
            largeFont  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
            mediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
            smallFont  = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        }


        // Global instance of class Random (use 1 instead of m different Random objects)
        static Random random = new Random();

        // Returns a non-negative random integer below max
        static public int randomInt( final int max )
        {
            // The mask clears the sign bit, so a negative nextInt still gives a result in 0 to
            // max-1. For example, -7 becomes 2147483641, and % 10 gives 1. max must be positive,
            // because zero throws ArithmeticException.
            return (random.nextInt() & 0x7FFFFFFF) % max;
        }


        // Bit manipulation functions (helpful for quick true / false storage)
        static public int setBit( final int value, final int bit )
        {
            // Java uses only the low five bits of the shift count, so bit 32 acts as bit 0.
            return (value | (1 << bit));
        }

        static public int clearBit( final int value, final int bit )
        {
            return (value & (~ (1 << bit)));
        }

        static public int flipBit( final int value, final int bit )
        {
            return (value ^ (1 << bit));
        }

        static public boolean testBit( final int value, final int bit )
        {
            // Returns true if the bit value we are testing is set
            return ((value & (1 << bit)) != 0);
        }


        // Absolute value of int
        static public int absolute( final int value )
        {
            if( value > 0 ) return value;
            else            return (value * (-1));
        }


        // Check whether a point lies closer than the given distances to a reference point on both axes
        static public boolean isWithin( final int valueX, final int valueY, final int refX, final int refY, final int rangeX, final int rangeY)
        {
            // The comparison is strict, so a distance equal to the limit counts as outside, and a
            // limit of 0 always gives false.
            return (absolute( valueX - refX ) < rangeX && absolute( valueY - refY ) < rangeY);
        }

        
        // Load Up Static Images
        public static void loadPngImage( final String imageFileName, final int imageIndex )
        {
            // For a full length of 100, the stream holds the 2-byte length and then 88 bytes that
            // fill indexes 4 to 91. Indexes 92 to 99 are filled below.
            final int HEAD_LEN = 4, TAIL_LEN = 8;

            DataInputStream dataInputStream = null;
            byte [] pictureData = null;


            try
            {
                // Resource names resolve against the class of the shared Random, not this class,
                // so they need a leading '/' to be found from the jar root.
                dataInputStream = new DataInputStream( EnginF.random.getClass().getResourceAsStream( imageFileName ) );

                // The length is read as a signed short, so a stored PNG can be at most 32767 bytes
                // long. It must also be at least 12, because 4 head bytes and 8 tail bytes are
                // rebuilt around the data that is read.
                short amountOfPNGData = dataInputStream.readShort();

                pictureData = new byte[amountOfPNGData];

                // The first four bytes of the PNG signature are not stored in the file
                pictureData[0] = (byte) -119;
                pictureData[1] = (byte) 80;
                pictureData[2] = (byte) 78;
                pictureData[3] = (byte) 71;

                // Manually read all other bytes up to the last eight
                for( int i = HEAD_LEN; i < amountOfPNGData - TAIL_LEN; i++ )
                    pictureData[i] = dataInputStream.readByte();

                // The last eight bytes ("IEND" and its CRC) are not stored either
                pictureData[ amountOfPNGData - TAIL_LEN ]= (byte) 73;
                pictureData[ amountOfPNGData - (TAIL_LEN - 1) ] = (byte) 69;
                pictureData[ amountOfPNGData - (TAIL_LEN - 2) ] = (byte) 78;
                pictureData[ amountOfPNGData - (TAIL_LEN - 3) ] = (byte) 68;
                pictureData[ amountOfPNGData - (TAIL_LEN - 4) ] = (byte) -82;
                pictureData[ amountOfPNGData - (TAIL_LEN - 5) ] = (byte) 66;
                pictureData[ amountOfPNGData - (TAIL_LEN - 6) ] = (byte) 96;
                pictureData[ amountOfPNGData - (TAIL_LEN - 7) ] = (byte) -126;


                // If we got here, then we have a valid image
                MagicGame.sprites[imageIndex] = Image.createImage( pictureData, 0, pictureData.length );

                dataInputStream.close();
                dataInputStream = null;
                pictureData = null;

            } catch( java.io.IOException e ) {}
        }



        // Load Up / Pick Out Base Tile Images
        public static void loadBaseTiles( final String tileFileName, final int totalTiles, final int tileIndex )
        {
            DataInputStream openedDataStream = null;
            byte [] pictureData = null;

            // The array is replaced before reading. Index 0 and any zero-count entry stay null,
            // and so does everything after an IOException.
            MagicGame.baseTileImages = new Image[ totalTiles ];


            try
            {
                // Open the datastream for reading
                openedDataStream = new DataInputStream( EnginF.random.getClass().getResourceAsStream( tileFileName ) );

                // Loop through each tile index and create the appropriate image
                for( int i = 1; i < totalTiles; i++ )
                {
                    // Only generate images if size > 0
                    if( MagicGame.baseTileSizes[tileIndex][i] != 0 )
                    {
                        // Images are packed back to back with no length of their own, so every
                        // count must match the file exactly. One wrong count shifts every later
                        // image.
                        final int bytesToRead = MagicGame.baseTileSizes[tileIndex][i];
                        pictureData = new byte[bytesToRead];

                        for( int j = 0; j < bytesToRead; j++ )
                            pictureData[j] = openedDataStream.readByte();


                        // If we got here, then we have a valid image
                        MagicGame.baseTileImages[i] = Image.createImage( pictureData, 0, pictureData.length );
                    }
                }

                openedDataStream.close();
                openedDataStream = null;
                pictureData = null;

            } catch (IOException e) { e.toString(); }
        }



        // Load Up / Pick Out Object Tile Images
        public static void loadObjectTiles( final String tileFileName, final int totalTiles, final int tileIndex )
        {
            DataInputStream openedDataStream = null;
            byte [] pictureData = null;

            MagicGame.objectTileImages = new Image[ totalTiles ];


            try
            {
                // Open the datastream for reading
                openedDataStream = new DataInputStream( EnginF.random.getClass().getResourceAsStream( tileFileName ) );


                // Loop through each tile index and create the appropriate image
                for( int i = 0; i < totalTiles; i++ )
                {
                    // Only generate images if size > 0
                    if( MagicGame.objectTileSizes[tileIndex][i] != 0 )
                    {
                        final int bytesToRead = MagicGame.objectTileSizes[tileIndex][i];
                        pictureData = new byte[bytesToRead];

                        for( int j = 0; j < bytesToRead; j++ )
                            pictureData[j] = openedDataStream.readByte();


                        // If we got here, then we have a valid image
                        MagicGame.objectTileImages[i] = Image.createImage( pictureData, 0, pictureData.length );
                    }
                }

                openedDataStream.close();
                openedDataStream = null;
                pictureData = null;

            } catch (IOException e) { e.toString(); }
        }


        public static void loadUpperTiles( final String tileFileName, final int totalTiles, final int tileIndex )
        {
            DataInputStream openedDataStream = null;
            byte [] pictureData = null;

            MagicGame.upperTileImages = new Image[ totalTiles ];


            try
            {
                // Open the datastream for reading
                openedDataStream = new DataInputStream( EnginF.random.getClass().getResourceAsStream( tileFileName ) );

                // Here, we pick out each image in turn (loop through them)
                for( int i = 1; i < totalTiles; i++ )
                {
                    // Unlike the other loaders, this one has no check for a zero count. Index 0 is
                    // never filled.
                    final int bytesToRead = MagicGame.upperTileSizes[tileIndex][i];
                    pictureData = new byte[bytesToRead];

                    // Read in the amount of data now
                    for( int j = 0; j < bytesToRead; j++ )
                        pictureData[j] = openedDataStream.readByte();


                    // If we got here, then we have a valid image
                    MagicGame.upperTileImages[i] = Image.createImage( pictureData, 0, pictureData.length );
                }

                openedDataStream.close();
                openedDataStream = null;
                pictureData = null;

            } catch (IOException e) { e.toString(); }
        }

        
        // Read in a character array from file to read as game data
        public static char [] readCharArray( final String txtName )
        {
            char ret[] = null;

            try
            {
                DataInputStream is = new DataInputStream( EnginF.random.getClass().getResourceAsStream( txtName ) );

                // readShort gives a byte count, and each readChar consumes two bytes, so 200 gives
                // 100 chars. Any exception makes the method return null.
                int size = is.readShort() / 2;
                ret = new char[size];

                for( int i = 0; i < size; ++i )
                    ret[i] = is.readChar();

                if( is != null ) is.close();

            } catch( Exception ex ) { System.out.println( ex.toString() ) ; ret = null; }

            return ret;
        }


        static public class TextTable
        {
	    public static final String EXTENSION = "txt";

	    private static final char SEPARATOR = '=';
	    private static final char LINE_END = '\n';

	    private char[] chars;
            private int[] lineStarts;
	    private int lineCount;
	    private int lineIndex;
	    private int valueStart;


            public void load( final String textTableName, final boolean oneBytePerChar )
            {
                try
                {
                    // In this branch each byte is cast to a char,
                    // so a negative byte becomes a char in the range U+FF80 to U+FFFF.
                    if( oneBytePerChar )
                    {
                        DataInputStream usedStream = new DataInputStream( EnginF.random.getClass().getResourceAsStream( textTableName ) );


                        short size = usedStream.readShort();
                        byte[] data = new byte[ size ];
                        usedStream.readFully( data, 0, size );

                        usedStream.close();
                        usedStream = null;

                        // Each byte becomes one character
                        chars = new char[size];

                        for( int i = 0; i < chars.length; i++ )
                            chars[i] = (char) data[i];

                    } else
                    {
                            chars = EnginF.readCharArray( textTableName );
                    }

		    char[] chars = this.chars;
		    char lineEnd = LINE_END;

		    final int length = chars.length;

		    int i = 0;

		    // count number of lines
		    lineCount = 0;
		    // Only '\n' ends a line, so text after the last '\n' is never counted and cannot be
		    // found.
		    for( i = 0; i < length; ) if( chars[i++] == lineEnd ) ++lineCount;

		    // fill up array holding indexes of row starts
		    lineStarts = new int[lineCount + 1];
		    lineStarts[0] = 0;
		    int l = 1;

		    for( i = 0; i < length; ) if( chars[i++] == lineEnd ) lineStarts[l++] = i;
                } catch ( Exception ex ) { }
            }


            /**
             * The match ignores case and compares the whole text before the first '='. Lines
             * without '=' are skipped, and the first matching line wins. lineIndex and valueStart
             * change only when a match is found.
             */
            public boolean findKey( final String key )
            {
                int i = 0;
                boolean found = false;
                final String keyUpper = key.toUpperCase();

                while( i < lineCount && !found )
                {
                    int idx = lineStarts[i];
                    char[] chars = this.chars;


                    // reach the SEPARATOR that appears at end of each header
                    while( chars[idx] != SEPARATOR && chars[idx] != LINE_END ) idx++;

                    if( chars[idx] == SEPARATOR )
                    {
                        // is this the block name?
                        found = keyUpper.compareTo( new String(chars, lineStarts[i], idx - lineStarts[i]).toUpperCase() ) == 0;
                    }
                    i++;
		}

		if( found )
		{
                    // i was already incremented past the matching line.
                    lineIndex = i - 1;
                    valueStart = lineStarts[lineIndex];
		}

		return found;
            }


            public String getLine()
            {
                final int start = valueStart;
                // This assumes every line ends in "\r\n". For "A=5\r\n" starting at 0, the next
                // start is 5, so the length is 5 - 0 - 2 = 3 and the result is "A=5".
                final int length = lineStarts[lineIndex + 1] - start - 2; // -2 because we remove the \r\n too!

                return new String( chars, start, length );
            }


            public String getValue()
            {
                int start = valueStart;
                int finish = valueStart;


                // read until SEPARATOR watching out for the end of the line
                while( chars[start] != SEPARATOR && chars[start] != LINE_END ) start++;

                // if we have a key-value pair...
                if( chars[start] == SEPARATOR ) finish = start + 1;

                // This is a length, not an end index. For "A=5\r\n", finish is 2 and the length is
                // 5 - 2 - 2 = 1, giving "5". A line without '=' keeps finish at valueStart and
                // returns the whole line.
                final int end = lineStarts[lineIndex + 1] - finish - 2;

                return new String( chars, finish, end );
            }

            public int getInt()
            {
                // A value that is not a number throws NumberFormatException to the caller.
                return Integer.parseInt( getValue() );
            }


            public String [] getFields()
            {
                String line = getLine();

                int length = line.length();
                int numberOfFields = 0;
                char [] charArray = line.toCharArray();


                for( int i = 0; i < length; i++ )
                    if( charArray[i] == '|' ) numberOfFields += 1;

                // Field boundaries: -1, each '|' position, and the line length; so there is one more field than '|'
                int [] separatorIndexes = new int [ numberOfFields + 2];

                int fieldCounter = 1;
                separatorIndexes[0] = -1;
                separatorIndexes[ numberOfFields + 1 ] = length;

                for( int i = 0; i < length; i++ )
                    if( charArray[i] == '|' ) separatorIndexes[fieldCounter++] = i;


                String [] splitStrings = new String[ numberOfFields + 1 ];


                for( int j = 0; j < numberOfFields + 1; j++ )
                {
                    splitStrings[j] = line.substring( separatorIndexes[j] + 1, separatorIndexes[j+1] );
                }

                return splitStrings;
            }


            public boolean advance()
            {
                // The last counted line is the end, since lineStarts[lineCount] never starts a
                // line. Advancing does not check for a key, so getValue on the next line returns
                // the whole line when it has no '='.
                if( this.lineIndex == this.lineCount - 1 ) return false;

                this.valueStart = lineStarts[++this.lineIndex];
                return true;
            }
        }
}
