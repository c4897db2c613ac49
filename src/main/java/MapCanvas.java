/*
 * Tile-map viewer with a player sprite. It loads a tileset and a binary map resource into a
 * TiledLayer and stacks the sprite above it in a LayerManager. A loop thread paints every 50 ms
 * and nudges the map back whenever a map edge leaves a screen edge. Key handlers step the player
 * one tile at a time and scroll the map when the player nears the screen border. The loop thread,
 * the key handlers and paint all share the map and player fields, so the constructor must finish
 * building both before the loop runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapCanvas extends GameCanvas implements Runnable
{
    /**
     * Read after full-screen mode is set, so they cover the whole display.
     */
    private int
        screenHeight,
        screenWidth;                

    /**
     * The player is appended before the map, so it gets index 0 and is drawn on top.
     */
    private LayerManager layers;
    
    // tile map
    private TiledLayer map;
    
    // player sprite
    private PlayerSprite player;
  
    // tileset image   
    private Image tileImage;
   
    /**
     * Frame indices into the shared tileset; each must be a valid frame number, or
     * setFrameSequence throws IllegalArgumentException.
     */
    private int[] rightFrames = {100, 101, 102, 103, 104};
    private int[] leftFrames = {100, 101, 102, 103, 104};
    private int[] upFrames = {94, 95, 96, 97, 98};
    private int[] downFrames = {88, 89, 90, 91, 92};
    
    // frame per seconds
    private static long fps, frames, startTime;
 
    // tile size
    private int tileSize = 16; 
    /**
     * Linear spawn cell as row * screenWidth + column, or -1 when out of range; it is set once in
     * the constructor.
     */
    private int cellIndex;
    private int startColumn;
    private int startRow;
    
    // wątek pętli gry
    private volatile Thread thread;
    
    public MapCanvas(Main main)
    {       
        // Passing false keeps key events flowing to keyPressed and keyRepeated.
        super(false);
        try
        {
            setFullScreenMode(true);            
            screenHeight = getHeight();
            screenWidth = getWidth();          
            startColumn = 9;
            startRow = 7;
            tileImage = Image.createImage("/tiles.png");              
            // The sprite cuts the same tileset into tileSize by tileSize frames.
            player = new PlayerSprite(tileImage, tileSize, tileSize);
            player.setFrame(100);                         
            // Sets the map field; if loading fails, map stays null and map.setPosition below
            // throws, which the catch swallows.
            loadMap("/test.map", tileImage, tileSize, tileSize); 
            layers = new LayerManager();
            if (map != null)
            {   
                layers.remove(map);
            }
            map.setPosition(0, 0); 
            layers.append(player);
            layers.append(map);
            // ustawienie pierwszego pola do spawnu gracza
            int spawnRow = 2;
            int spawnColumn = 1;  
            // Example: column 1, row 2, screenWidth 240 gives 2 * 240 + 1 = 481.
            cellIndex = (spawnColumn < screenWidth && spawnRow < screenHeight) ? spawnRow * screenWidth + spawnColumn : -1;
            // setowanie położenia startowego sprite'ów
            int cell = packCell();
            // wsp. X sprite'a
            int spriteX = ((cell & 0x7fff) * tileSize); 
            // wsp. Y sprite'a
            int spriteY = ((cell >> 16 & 0x7fff) * tileSize);
            // Offsets from the map origin; cell 481 decodes to column 1 and row 2, giving (16,
            // 32).
            player.setPosition(map.getX() + spriteX, map.getY() + spriteY);             
            player.setTransform(Sprite.TRANS_NONE);
            System.gc(); 
            // startApp later calls this again, but the null check turns that call into a no-op.
            startThread();        
        }
        catch(Exception e){}
    }
    
    public final void startThread()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void stopThread()
    {
        thread = null;
    }

    public final void run()
    {
        int step;        
        // Off-screen buffer of the GameCanvas; nothing appears until flushGraphics.
        Graphics g = getGraphics();        
        while(thread == Thread.currentThread())
        {                   
            try
            {                
                paint(g);

                int x = map.getX();
                int y = map.getY();                
                // With tileSize 16 the correction step is 4 pixels per frame.
                step = tileSize / 4;
                step = step < 0 ? 0 : step;
                // Each check pulls an exposed edge back by one step. A map at x = 8 moves left 4
                // pixels on each of two frames before reaching 0.
                if(x + map.getWidth() < screenWidth)  map.move(step, 0);
                if(x > 0) map.move(-step, 0);
                if(y + map.getHeight() < screenHeight)  map.move(0, step);
                if(y > 0) map.move(0, -step);
                                                
                flushGraphics();
                // Caps the loop at about 20 frames per second.
                Thread.sleep(50);
            } 
            catch(InterruptedException ie)
            {
                // Only interruption is caught, so the loop keeps running after it.
                ie.printStackTrace();
            }
        }
    }
    
    public final void paint(Graphics g)
    {                
        // tło
        g.setColor(0x000000);
        g.fillRect(0,0,screenWidth,screenHeight);
        
        layers.paint(g, 0, 0);     
        
        g.setColor(0xFFFFFF);
        // The fields are static: frames counts paints, and once 1000 ms pass, fps takes that count
        // (for example 20) and the count restarts.
        frames++;
        if(startTime == 0) startTime = System.currentTimeMillis();
        if(System.currentTimeMillis() - startTime >= 1000)
        {
            fps = frames;
            frames = 0;
            startTime = System.currentTimeMillis();
        }
        g.drawString(Long.toString(fps), 5, 25, 0);        
        g.setColor(0xFFFFFF);
        g.drawString("X plr" + player.getX(), 5, 35, 0);  
        g.setColor(0xFFFFFF);
        g.drawString("Y plr" + player.getY(), 5, 45, 0);  
        g.setColor(0xFFFFFF);
        g.drawString("X tl" + map.getX(), 5, 55, 0);  
        g.setColor(0xFFFFFF);
        g.drawString("Y tl" + map.getY(), 5, 65, 0);
        g.setColor(0xff0000);
        // Arc sizes of 0 draw a plain rectangle around the sprite bounds.
        g.drawRoundRect(player.getX(), player.getY(), player.getWidth(), player.getHeight(), 0, 0);
    }
    
    // 0: stop map, 1: stop player, 2: left, 3: right, 4: up, 5: down
    private void movePlayer(int i)
    {
        // Cases 0 and 1 move by zero pixels. At an edge, a case returns before the frame changes,
        // so the animation does not advance.
        switch(i){
            case 0:
                map.move(0, 0);
                break;
                
            case 1:
                player.move(0, 0);
                break;
                
            case 2:
                if(player.getX() <= map.getX())
                {
                    this.movePlayer(1);
                    this.movePlayer(0);
                    return;
                }
                player.move(-tileSize, 0);
                player.setFrameSequence(leftFrames);
                player.nextFrame();                
                break; 
                
            case 3:
                // Example: map x 0, width 640, tileSize 16, sprite width 16; moving right is
                // blocked once x exceeds 608.
                if(player.getX() > map.getX() + map.getWidth() - tileSize - player.getWidth())
                {
                    this.movePlayer(1);
                    this.movePlayer(0);
                    return;
                }
                player.move(tileSize, 0);
                player.setFrameSequence(rightFrames);
                player.nextFrame();                
                break; 
                
            case 4:
                if(player.getY() <= map.getY())
                {
                    this.movePlayer(1);
                    this.movePlayer(0);
                    return;
                }
                player.move(0, -tileSize);
                player.setFrameSequence(upFrames);
                player.nextFrame();                
                break; 
                                
            case 5:
                if(player.getY() >= map.getY() + map.getHeight() - player.getHeight())
                {
                    this.movePlayer(1);
                    this.movePlayer(0);
                    return;
                }
                player.move(0, tileSize);
                player.setFrameSequence(downFrames);
                player.nextFrame();         
                break; 
        }
    }
    
    // row in the high 16 bits, column in the low 16 bits
    private int packCell()
    {
        // Example: 481 / 240 = 2, shifted to 131072, plus 481 % 240 = 1. Callers mask each half
        // with 0x7fff, so row and column must stay below 32768.
        return ((cellIndex / screenWidth) << 16) + cellIndex % screenWidth;
    }
    
    final protected void keyRepeated(int keyCode)
    {        
        // Only direction actions are forwarded, so a held key repeats a tile step; repeats arrive
        // only on devices that report them.
        switch(getGameAction(keyCode))
        {
            case LEFT:
            case RIGHT:
            case UP:
            case DOWN:
                keyPressed(keyCode);
                break;
        }
    }
    
    final protected void keyPressed(int keyCode)
    {        
        // Falls back to 1 when tileSize is not positive.
        int step = tileSize > 0 ? tileSize : 1;
        
        // cellIndex does not change after the constructor, so spriteX and spriteY are a fixed
        // offset (16, 32 in the example above).
        int cell = packCell();
        // wsp. X sprite'a
        int spriteX = ((cell & 0x7fff) * tileSize); 
        // wsp. Y sprite'a
        int spriteY = ((cell >> 16 & 0x7fff) * tileSize);               
        
        switch(getGameAction(keyCode))
        {         
            case Canvas.LEFT:
                this.movePlayer(2);
                if(player.getX() + spriteX < player.getWidth())
                {
                    // The map moves right while the player moves left, scrolling the view; the
                    // loop thread pulls the map back if its left edge goes past 0.
                    map.move(step, 0);
                }
                break;
            
            case Canvas.RIGHT:
                this.movePlayer(3);
                // With screenWidth 240 and sprite width 16 the threshold is 240 - 64 - 16 = 160.
                if(player.getX() + spriteX > screenWidth - tileSize - tileSize - tileSize - tileSize- player.getWidth())
                {
                    map.move(-step, 0);
                }                
                break;
                
            case Canvas.UP:
                this.movePlayer(4);
                if(player.getY() + spriteY < player.getHeight())
                {
                    map.move(0, step);
                }
                break;
                
            case Canvas.DOWN:
                this.movePlayer(5);  
                // Same threshold as the horizontal case, taken from screenHeight and the sprite
                // height.
                if(player.getY() + spriteY > screenHeight - tileSize - tileSize - tileSize - tileSize - player.getHeight())
                {
                    map.move(0, -step);
                }                
                break;                               
        }        
    }
    
    
    private void loadMap(String filename, Image image, int tileWidth, int tileHeight) throws IOException
    {
        int width,
            height;        
        
        // wczytanie mapy z pliku *.map
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream(filename));
        try
        {
            // Layout: width and height as big-endian unsigned 16-bit values, one skipped byte,
            // then width * height 16-bit tile indices in row-major order.
            width = input.readChar();
            height = input.readChar();
             
            input.readByte();
            
            // The layer is created before the cells are read, so a short file leaves the remaining
            // cells at 0, which TiledLayer draws as empty.
            map = new TiledLayer(width, height, image, tileWidth, tileHeight);   
            
            
            int[] cellID = new int[width * height];
            int[] x = new int[width * height];
            int[] y = new int[width * height];
            
            for(int i = 0; i < width * height; i++)
            {
                cellID[i] = input.readChar();
            }
            
            
            for(int i = 0; i < cellID.length; i++)
            {
                x[i] = i % width;
                // Example: width 40, i = 85 gives x = 5 and y = (85 - 5) / 40 = 2.
                y[i] = (i-x[i])/width;
                map.setCell(x[i], y[i], cellID[i]);
            }
        }
        catch(Exception e){}
        input.close();    
    }
       
}
