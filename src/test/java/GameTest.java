/*
 * Tests that start the Main MIDlet headlessly in MicroEmulator, read the canvas's private map and
 * player by reflection, then send key events through the emulator's DisplayAccess and check sprite
 * positions, frame sequences, screen pixels and the game-loop thread count. Before each test,
 * startMIDlet fills the four fields once a displayable is current. After each test, destroyMIDlet
 * waits until no thread runs MapCanvas.run. Key helpers always call sync before returning, so
 * assertions see the state after the keys were handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Każdy test startuje MIDlet Main tak jak MicroEmulator (bez okna) i wysyła klawisze przez jego wyświetlacz.
public class GameTest
{
    /**
     * Reassigned for every test by startMIDlet; the other three fields come from the displayable
     * reached through it.
     */
    private DisplayAccess display;
    private Canvas canvas;
    private TiledLayer map;
    private Sprite player;

    /**
     * Used instead of a standard supplier because reflective lookups inside the polled lambdas
     * throw checked exceptions.
     */
    private interface Condition
    {
        boolean holds() throws Exception;
    }

    @Before
    public void startMIDlet() throws Exception
    {
        Headless.main(new String[] {"Main"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // getCurrent can still be null just after Headless.main returns, so the cast on the next
        // line must wait.
        waitFor(() -> display.getCurrent() != null);
        canvas = (Canvas) display.getCurrent();
        // Looked up on the runtime class, so map and player must be declared on MapCanvas itself,
        // not inherited.
        map = (TiledLayer) field(canvas, canvas.getClass(), "map");
        player = (Sprite) field(canvas, canvas.getClass(), "player");
    }

    // emulator kończy MIDlet przez destroyApp: jego pętla gry ma się wtedy zakończyć
    @After
    public void destroyMIDlet() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        waitFor(() -> gameLoops() == 0);
    }

    // wątki, które wykonują pętlę gry MapCanvas.run
    private static long gameLoops()
    {
        // Threads are identified by a MapCanvas.run frame on their stack, not by thread name, so
        // any thread running that method counts.
        return Thread.getAllStackTraces().values().stream()
            .filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("MapCanvas") && frame.getMethodName().equals("run")))
            .count();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception
    {
        // getDeclaredField ignores superclasses, which is why callers pass the declaring type,
        // such as GameCanvas for offscreenBuffer or Sprite for sequence.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // emulator daje wątkom niszczonego MIDletu 5 s na zakończenie, zanim je przerwie
    private static void waitFor(Condition condition) throws Exception
    {
        // The condition is polled every 10 ms, and the test fails once 10000 ms have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // czeka, aż wątek zdarzeń emulatora obsłuży wszystkie wysłane klawisze
    private void sync() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the countdown behind events already sent to the display.
        display.getDisplay().callSerially(done::countDown);
        // If it does not run within 5 s, the test fails instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void press(int gameAction, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            display.keyPressed(canvas.getKeyCode(gameAction));
        }
        sync();
    }

    private static void assertAt(Layer layer, int x, int y)
    {
        // Both coordinates are compared as one "x,y" string, so a failure message shows the whole
        // position.
        assertEquals(x + "," + y, layer.getX() + "," + layer.getY());
    }

    private void assertFrames(String sequence, int frame) throws Exception
    {
        // Checks identity, so the sprite must hold the very array stored in the canvas field, not
        // an equal copy.
        assertSame(field(canvas, canvas.getClass(), sequence), field(player, Sprite.class, "sequence"));
        assertEquals(frame, player.getFrame());
    }

    @Test
    public void startShowsMapPlayerAndOverlay() throws Exception
    {
        assertEquals("MapCanvas", canvas.getClass().getName());
        assertTrue(display.isFullScreenMode());
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        // With 16 px tiles, 40 columns make the map 640 px wide; the last test uses that width.
        assertEquals(40, map.getColumns());
        assertEquals(30, map.getRows());
        assertAt(map, 0, 0);
        assertAt(player, 16, 32);
        assertEquals(100, player.getFrame());
        assertEquals(16, player.getWidth());
        assertEquals(16, player.getHeight());

        // The alpha byte is masked off here and in the pixel checks, so only RGB is compared.
        final int tile = ImageIO.read(getClass().getResource("/tiles.png")).getRGB(0, 0) & 0xFFFFFF;
        final Image screen = (Image) field(canvas, GameCanvas.class, "offscreenBuffer");
        final int[] rgb = new int[176 * 220];
        // The screen is polled because the game loop draws asynchronously.
        waitFor(() ->
        {
            screen.getRGB(rgb, 0, 176, 0, 0, 176, 220);
            // pięć wierszy nakładki, co 10 px od y = 25: jasne piksele w środku każdego wiersza
            boolean overlay = true;
            for (int line = 0; line < 5; line++)
            {
                boolean white = false;
                for (int y = 28 + 10 * line; y < 35 + 10 * line; y++)
                {
                    for (int x = 5; x < 80; x++)
                    {
                        // Masking with 0xC0C0C0 keeps only the top two bits of each channel; for
                        // example, 0xD0E0F0 passes, while 0x80FFFF fails on red.
                        white |= (rgb[y * 176 + x] & 0xC0C0C0) == 0xC0C0C0;
                    }
                }
                overlay &= white;
            }
            // (120,150) must show the first tile colour; (16,40) and (24,32) lie inside the 16x16
            // player drawn at (16,32).
            return overlay
                && (rgb[150 * 176 + 120] & 0xFFFFFF) == tile
                && (rgb[40 * 176 + 16] & 0xFFFFFF) == 0xFF0000
                && (rgb[32 * 176 + 24] & 0xFFFFFF) == 0xFF0000;
        });
        // licznik klatek na sekundę rośnie, bo pętla gry rysuje kolejne klatki
        waitFor(() -> ((Long) field(canvas, canvas.getClass(), "fps")) > 0);

        // jedna pętla gry, także po wstrzymaniu i wznowieniu MIDletu (jak przy zwinięciu okna emulatora)
        assertEquals(1, gameLoops());
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // Gives a second loop started by startApp time to appear before the count is checked.
        Thread.sleep(200);
        assertEquals(1, gameLoops());
    }

    @Test
    public void directionKeysWalkOneTileAndSwitchFrames() throws Exception
    {
        // Each step moves 16 px, one tile, and selects frame 1 of that direction's sequence.
        press(Canvas.RIGHT, 1);
        assertAt(player, 32, 32);
        assertFrames("rightFrames", 1);
        press(Canvas.DOWN, 1);
        assertAt(player, 32, 48);
        assertFrames("downFrames", 1);
        press(Canvas.LEFT, 1);
        assertAt(player, 16, 48);
        assertFrames("leftFrames", 1);
        press(Canvas.UP, 1);
        assertAt(player, 16, 32);
        assertFrames("upFrames", 1);
        assertAt(map, 0, 0);
    }

    @Test
    public void playerStaysAtTheMapsEdge() throws Exception
    {
        // From x=16, the first press reaches 0 and the second is absorbed; from y=32, UP goes 16,
        // 0, 0.
        press(Canvas.LEFT, 2);
        assertAt(player, 0, 32);
        assertFrames("leftFrames", 1);
        press(Canvas.UP, 3);
        assertAt(player, 0, 0);
        assertFrames("upFrames", 1);
        assertAt(map, 0, 0);
    }

    @Test
    public void otherKeysChangeNothing() throws Exception
    {
        display.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        display.keyRepeated(canvas.getKeyCode(Canvas.FIRE));
        sync();
        assertAt(player, 16, 32);
        assertEquals(100, player.getFrame());
        assertAt(map, 0, 0);
    }

    @Test
    public void heldDirectionKeyMovesOnEachRepeat() throws Exception
    {
        // One press plus two repeats make three steps: 16 + 3·16 = 64.
        display.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        display.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
        display.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
        sync();
        assertAt(player, 64, 32);
        assertFrames("rightFrames", 1);
    }

    @Test
    public void mapScrollsPastTheThresholdAndIsPulledBack() throws Exception
    {
        press(Canvas.RIGHT, 4);
        assertAt(player, 80, 32);
        assertAt(map, 0, 0);
        // The fifth step to x=96 scrolls the map by one tile, to -16.
        press(Canvas.RIGHT, 1);
        assertAt(player, 96, 32);
        assertAt(map, -16, 0);

        // w lewo aż mapa zejdzie za lewą krawędź ekranu: pętla gry cofa ją o 4 px na klatkę
        press(Canvas.LEFT, 8);
        assertAt(player, -16, 32);
        // The map is first pushed right of 0, then brought back to 0 by the game loop.
        assertTrue(map.getX() > 0);
        waitFor(() -> map.getX() == 0);
        assertAt(map, 0, 0);
    }

    @Test
    public void mapPastTheRightEdgeIsPulledBack() throws Exception
    {
        // gracz staje przy prawej krawędzi mapy, a mapa przesuwa się dalej, aż odsłoni pas z prawej
        press(Canvas.RIGHT, 34);
        assertAt(player, 352, 32);
        // The rightmost resting position is 176 - 640 = -464, the map width minus the screen
        // width.
        assertTrue(map.getX() < 176 - 640);
        waitFor(() -> map.getX() == 176 - 640);
    }
}
