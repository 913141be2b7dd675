/*
 * Loads a binary map resource into tileset entries, frame records and layered tile grids, draws
 * one cell at a time, and looks up tile attribute numbers from a text resource. readMapFile fills
 * the instance fields that drawCell and getTileAttribute read, so loadMap must run before either.
 * loadMapValues fills the static mapNames and mapDetails tables shared by all maps; until it
 * succeeds, getTileAttribute answers 0 for any positive id. tileWidth and tileHeight are static,
 * so each map read sets the tile size for every instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    private int pixelWidth;

    private int pixelHeight;

	public static int tileWidth=16;

	public static int tileHeight=16;

	public int columns;

    public int rows;

    private ImageEntry[] tilesets;

	private FrameData[] objects;

	/**
	 * Indexed [layer][column][row] and filled column by column from the map file.
	 */
	public short[][][] layers;

    private static String[] mapNames=null;

    private static int[][] mapDetails=null;
    
    /**
     * Negative ids give 1 and id 0 gives 0. A positive id is matched to a frame by srcX and to a
     * tileset by frameIndex. The first mapNames entry that contains, or is contained in, the
     * tileset label picks the attribute row.
     */
    final int getTileAttribute(int tileId) {
        if ( tileId < 0)
            return 1;

        if ( tileId == 0 ) 
            return 0;

        if (TileMap.mapNames == null)
            return 0;

        FrameData frame = this.findObject(tileId);
        ImageEntry tileset = this.findTileset(frame.srcY);

        int index = -1;
        for ( int i = 0; i < TileMap.mapNames.length; ++i) {

            if (! (tileset.label.indexOf( TileMap.mapNames[i] ) != -1 || TileMap.mapNames[i].indexOf(tileset.label) != -1))
                continue;
            index = i;
            break;
        }

        if ( index == -1 )
            return 0;

        int[] detail = TileMap.mapDetails[index];

        if (tileset.icon == null)
            tileset.icon = DrawUtil.loadImage(tileset.icon , tileset.label );
        // As in drawCell, a tileset image that failed to load is skipped.
        if (tileset.icon == null)
            return 0;
        int tilesetWidth = tileset.icon.getWidth();
		
        int tilesetHeight = tileset.icon.getHeight();

        // Tiles per row in the tileset image.
        int col = tilesetWidth/tileWidth;

        int base = frame.srcWidth/ tileWidth;

        // srcWidth and srcHeight act as pixel offsets: a 128-pixel-wide image with 16-pixel tiles,
        // srcWidth 48 and srcHeight 32 gives index 8 * 2 + 3 = 19.
        return detail[ col * (frame.srcHeight/tileHeight) + base ];                
    }

    static void loadMapValues(GameCanvas game) {
        String textTemp=game.readTextResource("/option/mapValue.txt");
        String textContainMapInfor="";
        if( textTemp!= null && ! textTemp.equals("") ){
            textContainMapInfor= textTemp;
            int count =
                textContainMapInfor.indexOf( "=", textContainMapInfor.indexOf("@count",0) );

            int end =
                textContainMapInfor.indexOf("\r\n", count );

            TileMap.mapNames =
                new String[ Integer.parseInt( textContainMapInfor.substring( count + 1, end) ) ];
            TileMap.mapDetails =
                new int[ TileMap.mapNames.length ][];
            
            // Each search starts after the previous value, so the three keys must come in this
            // order for every map.
            for(int iter=0; iter < TileMap.mapNames.length; ++iter){
                count = textContainMapInfor.indexOf( "=",
                                                     textContainMapInfor.indexOf( "@mapName=",
                                                                                  end) );
                end = textContainMapInfor.indexOf("\r\n", count  );
                TileMap.mapNames[iter] = textContainMapInfor.substring( count + 1, end );
                
         
                count = textContainMapInfor.indexOf( "=",
                                                     textContainMapInfor.indexOf( "@mapTileCount=",
                                                                                  count) );
                end = textContainMapInfor.indexOf("\r\n", count);
                int columnTmp = Integer.parseInt( textContainMapInfor.substring(count + 1,
                                                                                end) );
                TileMap.mapDetails[iter] = new int[columnTmp];
                count = textContainMapInfor.indexOf( "=",
                                                     textContainMapInfor.indexOf("@detail=", count) );
      
                end = textContainMapInfor.indexOf("\r\n", count);
                String detailTmp = textContainMapInfor.substring(count + 1, end);
                int first=0;
                // each entry is "key:value", entries separated by commas
                for( int iter2=0; iter2 < columnTmp; ++iter2 ) {
                    int last = detailTmp.indexOf(",", first);
                   
                    // The last entry has no trailing comma, so it ends at the end of the string;
                    // "0:5,1:0" with K = 2 yields 5, then 0.
                    int last2 =  last != -1 
                        ? last
                        : detailTmp.length();
                    String tmp2 = detailTmp.substring(first, last2);
                    first = last2 + 1;
                    // Only the value after the colon is kept; keys are ignored, so entries are
                    // stored in the order they appear.
                    tmp2 = tmp2.substring( tmp2.indexOf(":", 0) + 1, tmp2.length() );
                    TileMap.mapDetails[iter][iter2] = Integer.parseInt( tmp2 );
                }
          
            }
        }
        
    }

    /**
     * Returns the first tileset whose frameIndex equals the value, or null if none does.
     */
    private ImageEntry findTileset( int srcY) {
        for (int i = 0; i < this.tilesets.length; ++i) {
            if (this.tilesets[i].frameIndex != srcY)
                continue;
            return this.tilesets[i];
        }
        return null;
    }

    /**
     * Matches a tile id against srcX; returns null when no frames are loaded or none matches.
     */
    private FrameData findObject(int srcX) {
        if (this.objects != null) {
            for (int i = 0; i < this.objects.length; ++i) {
                if (this.objects[i].srcX != srcX)
                    continue;
                return this.objects[i];
            }
        }
        return null;
    }

    /**
     * Draws every layer except the last for grid cell (x, y) at (posX, posY); cells past the map's
     * columns or rows draw nothing.
     */
    public final void drawCell(Graphics g, int posX, int posY, int x, int y) {

        int top = 0;

        if (x >= this.columns || y >= this.rows) {
            return;
        }
        for(int layer=0; layer < this.layers.length - 1; ++layer ){
            if( layer == 0 ){ 
                // An empty base-layer cell is painted black, and the caller's colour, held in top,
                // is restored afterwards.
                if (this.layers[layer][x][y] == 0) {
                    top = g.getColor();
                    g.setColor( 0, 0, 0 );
                    g.fillRect(posX, posY, tileWidth, tileHeight);
                    g.setColor(top);
                } 
            } 
            short tileId = this.layers[layer][x][y];
   
            if (tileId > 0) {
                FrameData frameData = this.findObject(tileId);
                ImageEntry tileset = this.findTileset(frameData.srcY);
                // top is reused for the value DrawUtil.bitPair derives from frameDelay and flags,
                // which is passed to drawImageRegion.
                top = DrawUtil.bitPair(frameData.frameDelay, frameData.flags);

                // Tileset images load on first use and are cached on the entry; an image that
                // fails to load skips only this layer.
                if (tileset.icon == null)
                    tileset.icon =
                        DrawUtil.loadImage( tileset.icon, tileset.label );
                if (tileset.icon == null)
                    continue;
                DrawUtil.drawImageRegion(g, tileset.icon, frameData.srcWidth, frameData.srcHeight, frameData.anchorX, frameData.anchorY, top, posX, posY, 0);
            }
        }
    }

    public final void loadMap(String filename) {
        readMapFile(filename);
    }

    /**
     * Reads, in order: int pixel width and height, int tile width and height, a byte tileset count
     * with a byte and a UTF label each, an int frame count with four shorts and four bytes each,
     * one skipped byte, an int layer count, then one short per cell.
     */
    private boolean readMapFile(String filename) {
        DataInputStream reader = null;
        try {
            InputStream inputstream = this.getClass().getResourceAsStream(filename);
            reader = new DataInputStream(inputstream);


            this.pixelWidth = reader.readInt();
            this.pixelHeight = reader.readInt();
            tileWidth = reader.readInt();
            tileHeight = reader.readInt();
            // For example, 320 by 240 pixels with 16-pixel tiles gives 20 columns and 15 rows.
            this.columns = pixelWidth / tileWidth;
            this.rows = pixelHeight / tileHeight;

            // readByte is signed, so a count above 127 comes out negative and the array allocation
            // throws into the catch below.
            short counterTilesets = reader.readByte();
            this.tilesets = new ImageEntry[counterTilesets];
            for (int i = 0; i < counterTilesets; ++i) {
                short frameIndex = reader.readByte();
                String label = reader.readUTF();
                ImageEntry tileset = new ImageEntry();
                tileset.frameIndex = frameIndex;
                tileset.label = label;
                this.tilesets[i] = tileset;
            }
            
       
            int counterObjects = reader.readInt();
            this.objects = new FrameData[counterObjects];

            for (int objIter = 0; objIter < counterObjects; ++objIter ) {
                short srcX = reader.readShort();
                short srcY = reader.readShort();
                short srcWidth = reader.readShort();
                short srcHeight = reader.readShort();

                byte anchorX = reader.readByte();
                byte anchorY = reader.readByte();
                byte frameDelay = reader.readByte();
                byte flags = reader.readByte();
                FrameData frameData = new FrameData();
                frameData.srcX = srcX;
                frameData.srcY = srcY;
                frameData.srcWidth = srcWidth;
                frameData.srcHeight = srcHeight;
                frameData.anchorX = anchorX;
                frameData.anchorY = anchorY;
                frameData.frameDelay = frameDelay;
                frameData.flags = flags;
                this.objects[objIter] = frameData;
            }
            
  
            reader.readByte();

           
          
   
            int layerCounter = reader.readInt();
     
            this.layers = new short[layerCounter][this.columns][this.rows];
            for( int layer =0; layer < layerCounter; ++layer){
         
                for (int x = 0; x < this.columns; ++x) {
                    for (int y = 0; y < this.rows; ++y) {
                        this.layers[layer][x][y] = reader.readShort();
                    }
                }
            }

            reader.close();

        } catch (Exception e) {
            System.out.println(e.toString());
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }

        System.gc();

        return true;
    }        
}
