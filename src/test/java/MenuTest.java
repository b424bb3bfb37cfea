/*
 * Runs the Menu through Launcher.start() against a temporary folder holding menu.txt and art. It
 * drives the menu by calling the canvas's key listener and dispatching mouse clicks on it. It
 * checks the results by painting the canvas into a 1920x1080 image and by reading the
 * KEEPSAKE_MENU_ lines the menu prints. Standard output goes to a buffer during each test and is
 * echoed to the real stream after every menu started has been destroyed. Because a playing lasts
 * Handler.PLAY_TIME, tests that need the menu back poll for KEEPSAKE_MENU_END.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The menu as the stand-in player's Launcher starts it, under a display. */
public class MenuTest {

    /**
     * A fresh folder for each test; its path reaches the menu through the keepsake.menu.root
     * property, so one test's menu.txt and art.png never leak into another.
     */
    @Rule public TemporaryFolder disc = new TemporaryFolder();

    /**
     * Collects everything printed during a test; the KEEPSAKE_MENU_ lines are the only report of
     * what the menu parsed and played.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Every menu started, so destroy() can end them all even after a failed assertion; a test that
     * destroys its own menu removes it from here first so it is not destroyed twice.
     */
    private final List<Menu> menus = new ArrayList<Menu>();

    @Before public void captureStdout() {
        // Autoflush pushes each println into the buffer at once, so an assertion made right after
        // a key press already sees the output.
        System.setOut(new PrintStream(out, true));
    }

    @After public void destroy() throws Exception {
        // Menus are destroyed before stdout is restored, so anything they print while closing is
        // still captured and echoed.
        for (Menu m : menus) m.destroyXlet(true);
        System.setOut(stdout);
        stdout.print(out);
    }

    /** Starts another menu on the asset root, with these lines in menu.txt or none when null. */
    private Frame start(String... lines) throws Exception {
        File txt = new File(disc.getRoot(), "menu.txt");
        // With null the file is deleted instead, which the menu reports as KEEPSAKE_MENU_NO_LIST.
        if (lines != null) Files.write(txt.toPath(), List.of(lines), StandardCharsets.UTF_8);
        else txt.delete();
        // Set before every start, so a second start within one test reads the menu.txt just
        // written.
        System.setProperty("keepsake.menu.root", disc.getRoot().getPath());
        menus.add(Launcher.start());
        // The last frame AWT returns is taken as the one the new menu showed.
        Frame[] frames = Frame.getFrames();
        return frames[frames.length - 1];
    }

    private String stdout() { return out.toString(); }

    private void waitFor(String text) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, well past the 1500 ms PLAY_TIME; on
        // failure the message carries all output.
        for (int i = 0; i < 100 && !stdout().contains(text); i++) Thread.sleep(50);
        assertTrue(stdout(), stdout().contains(text));
    }

    private static void key(Frame f, int code) {
        Canvas c = (Canvas) f.getComponent(0);
        // Calls the listener directly rather than queueing an event, so the menu has reacted on
        // the test thread before key() returns.
        c.getKeyListeners()[0].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    private static void click(Frame f, int y) {
        Canvas c = (Canvas) f.getComponent(0);
        // A single click at x 300; rows are told apart by y.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0L, 0, 300, y, 1, false));
    }

    private static BufferedImage paint(Frame f) {
        BufferedImage img = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
        // Painting into an offscreen image lets pixels be checked without reading the screen.
        f.getComponent(0).paint(img.getGraphics());
        return img;
    }

    /** The row whose highlight is drawn in the default accent divided by 5, or -1. */
    private static int highlighted(Frame f) {
        BufferedImage img = paint(f);
        for (int i = 0; i < 9; i++) if (img.getRGB(140, 345 + 97 * i - 50) == 0xFF2E2715) return i;
        return -1;
    }

    /**
     * The first line names the disc and is not a row, so this gives three rows playing playlists
     * 1, 2 and 13.
     */
    private static final String[] THREE = { "Disc | Caption", "One | 1", "Two | 2", "Three | 13" };

    @Test public void startShowsTheMenuFullSize() throws Exception {
        Frame f = start(THREE);
        assertTrue(f.isShowing());
        assertEquals(1920, f.getComponent(0).getWidth());
        assertEquals(1080, f.getComponent(0).getHeight());
        // INIT directly followed by START shows initXlet ran and then startXlet with nothing
        // printed between.
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_INIT entries=3\nKEEPSAKE_MENU_START"));
    }

    @Test public void menuTxtRules() throws Exception {
        // Only "A | B | 3" and "Good | 4" become rows: the blank line, the # comment, the line
        // with no bar, the non-numeric playlist and the empty title are dropped. So digit 1 plays
        // 00003 and digit 2 plays 00004, the number padded to five digits.
        Frame f = start("Disc | Caption", "", "# a comment | 7", "A | B | 3", "no bar", "Bad | x", "| 9", "Good | 4");
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_INIT entries=2"));
        key(f, KeyEvent.VK_1);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00003"));
        key(f, KeyEvent.VK_2);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00004"));

        // With no menu.txt there is still one row, and it plays playlist 0.
        f = start((String[]) null);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_NO_LIST"));
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_INIT entries=1"));
        key(f, KeyEvent.VK_ENTER);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00000"));
    }

    @Test public void drawsArtOrGradientAndAccentHighlight() throws Exception {
        BufferedImage art = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // A 4x4 image of one colour; seeing it at (5, 5) shows the art is drawn beyond its own 4
        // px.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) art.setRGB(x, y, 0x336699);
        ImageIO.write(art, "png", disc.newFile("art.png"));
        BufferedImage img = paint(start("bg=art.png", "accent=FF8040", "Disc | Caption", "One | 1"));
        assertEquals(0x336699, img.getRGB(5, 5) & 0xFFFFFF);
        // Accent FF8040 divided by 5 per channel gives 33 19 0C (0xFF/5 = 0x33, 0x80/5 = 0x19,
        // 0x40/5 = 0x0C), read at row 0's highlight (140, 295).
        assertEquals(0x33190C, img.getRGB(140, 295) & 0xFFFFFF);

        img = paint(start(THREE));
        // Without bg the background runs from 0x08080E at the top to 0x1F1F25 near the bottom of
        // the same column.
        assertEquals(0x08080E, img.getRGB(5, 5) & 0xFFFFFF);
        assertEquals(0x1F1F25, img.getRGB(5, 1075) & 0xFFFFFF);
    }

    @Test public void arrowsMoveTheHighlightAndWrap() throws Exception {
        Frame f = start(THREE);
        assertEquals(0, highlighted(f));
        // UP from row 0 wraps to the last row, 2; RIGHT and LEFT then move like DOWN and UP.
        key(f, KeyEvent.VK_UP);
        assertEquals(2, highlighted(f));
        key(f, KeyEvent.VK_DOWN);
        assertEquals(0, highlighted(f));
        key(f, KeyEvent.VK_RIGHT);
        assertEquals(1, highlighted(f));
        key(f, KeyEvent.VK_LEFT);
        assertEquals(0, highlighted(f));
    }

    @Test public void enterAndSpacePlayThenTheMenuComesBack() throws Exception {
        Frame f = start(THREE);
        key(f, KeyEvent.VK_UP);
        key(f, KeyEvent.VK_ENTER);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00013"));
        // Playing hides the frame; once the playing ends, KEEPSAKE_MENU_END is printed and the
        // frame is visible again.
        assertFalse(f.isVisible());
        waitFor("KEEPSAKE_MENU_END");
        assertTrue(f.isVisible());
        // The highlight stayed on the played row 2, so DOWN wraps it to 0.
        key(f, KeyEvent.VK_DOWN);
        assertEquals(0, highlighted(f));
        key(f, KeyEvent.VK_SPACE);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00001"));
        assertFalse(f.isVisible());
    }

    @Test public void digitsAndClicksPlayTheirRow() throws Exception {
        Frame f = start(THREE);
        // Digit 4 names no row among three, and y 100 lies above the first row, so neither plays
        // anything.
        key(f, KeyEvent.VK_4);
        click(f, 100);
        assertFalse(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY"));
        key(f, KeyEvent.VK_2);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00002"));
        waitFor("KEEPSAKE_MENU_END");
        // Playing by digit also moves the highlight onto that row.
        assertEquals(1, highlighted(f));
        click(f, 345 + 2 * 97);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY bd://1.PLAYLIST:00013"));
        assertEquals(2, highlighted(f));
    }

    @Test public void aFailedPlayKeepsTheMenu() throws Exception {
        Frame f = start(THREE);
        Vector protocols = PackageManager.getProtocolPrefixList();
        protocols.remove(Launcher.PREFIX);
        PackageManager.setProtocolPrefixList(protocols);
        key(f, KeyEvent.VK_ENTER);
        assertTrue(stdout(), stdout().contains("KEEPSAKE_MENU_PLAY_FAILED"));
        assertTrue(f.isShowing());
    }

    @Test public void destroyStopsThePlayingForGood() throws Exception {
        Frame f = start(THREE);
        key(f, KeyEvent.VK_ENTER);
        // Waiting twice PLAY_TIME gives a playing that outlived destroyXlet time to post its end;
        // the frame must also be disposed, not merely hidden.
        menus.remove(0).destroyXlet(true);
        Thread.sleep(2 * host.media.content.bd.Handler.PLAY_TIME);
        assertFalse(stdout(), stdout().contains("KEEPSAKE_MENU_END"));
        assertFalse(f.isDisplayable());
    }
}
