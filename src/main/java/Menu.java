import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

/**
 * Menu.java -- a BD-J title menu drawn on an AWT Canvas.
 *
 * The menu shows a background image (or a dark gradient), the disc title, an
 * optional caption, an accent bar and one row per entry with a highlight on
 * the selected row. Selecting an entry plays its BD playlist through a
 * javax.media Player; at the end of the media the menu is shown again.
 *
 * Controls: Up/Down or Left/Right to change row, Enter or Space to play,
 * 1-9 digit shortcuts to play an entry directly. Rows can also be clicked.
 *
 * Content, read from the asset root (see jarDir()):
 *   menu.txt     -- optional lines "bg=<filename>" and "accent=<hex>"; the
 *                   FIRST "<title> | <caption>" line gives the disc title and
 *                   caption, every following line is
 *                   "<entry label> | <playlist number>".
 *   menu.png     -- optional background artwork. If it is absent the menu
 *                   falls back to a procedural dark gradient.
 */
public class Menu implements Xlet, ControllerListener {

    /** Default asset root. */
    private static final String JAR_DIR = "/BDMV/JAR/";

    /** Asset root: the "keepsake.menu.root" property if set, else JAR_DIR. */
    private static String jarDir() {
        // System.getProperty can throw a SecurityException under a restrictive policy, so any
        // failure falls back to the default root.
        try {
            String root = System.getProperty("keepsake.menu.root");
            if (root == null || root.length() <= 0) return JAR_DIR;
            // A trailing slash is added so file names can be appended directly, e.g. "/disc"
            // becomes "/disc/".
            return root.endsWith("/") ? root : root + "/";
        } catch (Throwable t) {
            return JAR_DIR;
        }
    }

    private XletContext context;

    /** Our drawing surface. */
    private Frame frame;
    private MenuPanel panel;

    /** The movie Player while playing. */
    private Player player;
    private volatile boolean playing = false;

    /** Menu content, from menu.txt. */
    private String heading = "Keepsake Atelier";
    private String caption = "";
    private String backgroundName = "menu.png";
    private Color accent = new Color(0xE8C36A);
    private final List<String> labels = new ArrayList<String>();
    private final List<Integer> playlists = new ArrayList<Integer>();
    private int selected = 0;

    // ---- Xlet lifecycle --------------------------------------------------

    /** Reads the menu data before the xlet is started. */
    public void initXlet(XletContext context) throws XletStateChangeException {
        this.context = context;
        loadMenu();
        System.out.println("KEEPSAKE_MENU_INIT entries=" + labels.size());
    }

    /** Builds the frame and the menu panel and wires up key and mouse input. */
    public void startXlet() throws XletStateChangeException {
        System.out.println("KEEPSAKE_MENU_START");

        frame = new Frame();
        frame.setUndecorated(true);
        frame.setBackground(Color.BLACK);

        panel = new MenuPanel();
        frame.add(panel);
        panel.setSize(1920, 1080);
        frame.pack();
        frame.setVisible(true);

        panel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) { onKey(e.getKeyCode()); }
        });
        panel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int i = rowAt(e.getY());
                if (i >= 0 && i < labels.size()) {
                    selected = i;
                    panel.repaint();
                    play(playlists.get(i));
                }
            }
        });
        // Focus must end on the panel, since only the panel has the key listener.
        frame.requestFocus();
        panel.requestFocus();
    }

    /** Nothing to release on pause. */
    public void pauseXlet() {
    }

    /** Stops playback and disposes of the frame. */
    public void destroyXlet(boolean unconditional) throws XletStateChangeException {
        stopPlayer();
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
    }

    // ---- Input -----------------------------------------------------------

    private void onKey(int code) {
        // Guards the modulo below against a zero size, although loadMenu always leaves at least
        // one entry.
        if (labels.isEmpty()) return;
        if (code == KeyEvent.VK_UP || code == KeyEvent.VK_LEFT) {
            // Adding size - 1 instead of subtracting 1 keeps the value non-negative: with 3
            // entries, 0 wraps to (0 + 2) % 3 = 2.
            selected = (selected + labels.size() - 1) % labels.size();
            panel.repaint();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_RIGHT) {
            selected = (selected + 1) % labels.size();
            panel.repaint();
        } else if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE) {
            play(playlists.get(selected));
        } else if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_9) {
            // VK_1 to VK_9 are consecutive codes, so digit 1 gives index 0 and digit 9 gives index
            // 8; digits past the last entry are ignored.
            int idx = code - KeyEvent.VK_1;
            if (idx < labels.size()) {
                selected = idx;
                panel.repaint();
                play(playlists.get(idx));
            }
        }
    }

    // ---- Playback --------------------------------------------------------

    private void play(int playlist) {
        // Only one Player is held at a time; the previous one is released before a new one is
        // created.
        stopPlayer();
        try {
            MediaLocator loc = new MediaLocator("bd://1.PLAYLIST:" + pad(playlist));
            System.out.println("KEEPSAKE_MENU_PLAY " + loc);
            player = Manager.createPlayer(loc);
            player.addControllerListener(this);
            player.start();
            playing = true;
            // The menu frame is hidden so that the video is not covered.
            if (frame != null) frame.setVisible(false);
        } catch (Throwable t) {
            System.out.println("KEEPSAKE_MENU_PLAY_FAILED " + t);
            t.printStackTrace();
            // Return to the menu.
            playing = false;
            // Releases a Player that was created but failed to start, then brings the menu back.
            stopPlayer();
            showMenu();
        }
    }

    /** Zero-pads a playlist number to five digits. */
    private static String pad(int playlist) {
        // For example, 5 becomes "00005"; numbers with five or more digits are left unchanged.
        String s = Integer.toString(playlist);
        while (s.length() < 5) s = "0" + s;
        return s;
    }

    private void stopPlayer() {
        if (player != null) {
            // Each step has its own try so that a failing stop still lets deallocate and close
            // run.
            try { player.stop(); } catch (Throwable t) {}
            try { player.deallocate(); } catch (Throwable t) {}
            try { player.close(); } catch (Throwable t) {}
            // Nulling the field makes repeated calls no-ops.
            player = null;
        }
    }

    // ---- ControllerListener ----------------------------------------------

    public void controllerUpdate(ControllerEvent event) {
        // Only the end of media returns to the menu; all other controller events are ignored.
        if (event instanceof EndOfMediaEvent) {
            System.out.println("KEEPSAKE_MENU_END");
            playing = false;
            stopPlayer();
            showMenu();
        }
    }

    private void showMenu() {
        // After destroyXlet the frame is null, so a late event does not reopen the menu.
        if (frame == null) return;
        frame.setVisible(true);
        frame.requestFocus();
        if (panel != null) {
            panel.requestFocus();
            panel.repaint();
        }
    }

    // ---- menu data (menu.txt) --------------------------------------------

    /** The first "<title> | <caption>" line gives the disc title and caption.
     *  Following lines: "<entry label> | <playlist number>". Optional lines
     *  "bg=<background file>" and "accent=<rrggbb hex>" set the art and the
     *  accent colour. '#' lines and blanks are ignored. If no entry is read,
     *  a single built-in fallback entry is used. */
    private void loadMenu() {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(jarDir() + "menu.txt")), "UTF-8"));
            String line;
            boolean first = true;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // "bg=" and "accent=" lines may appear anywhere, including before the title line,
                // and do not count as the first line.
                if (line.length() == 0 || line.charAt(0) == '#') continue;
                if (line.startsWith("bg=")) {
                    backgroundName = line.substring(3).trim();
                    continue;
                }
                if (line.startsWith("accent=")) {
                    try {
                        // A failed parse keeps the previous colour; "E8C36A" gives 0xE8C36A.
                        accent = new Color(Integer.parseInt(
                                line.substring(7).trim(), 16));
                    } catch (Throwable t) {}
                    continue;
                }
                // The last bar is used, so a label may itself contain '|'; a line with no bar, or
                // a bar in the first column, is skipped.
                int bar = line.lastIndexOf('|');
                if (bar <= 0) continue;
                String label = line.substring(0, bar).trim();
                String num  = line.substring(bar + 1).trim();
                if (first) {                      // the disc title, not an entry
                    // A blank title keeps the default heading; the right-hand side becomes the
                    // caption and is not parsed as a number.
                    heading = label.length() > 0 ? label : heading;
                    caption = num;
                    first = false;
                    continue;
                }
                try {
                    // The number is parsed before either list grows, so labels and playlists stay
                    // index-aligned.
                    playlists.add(Integer.parseInt(num));
                    labels.add(label);
                } catch (NumberFormatException nfe) {
                    // skip a malformed line rather than failing the menu
                }
            }
        } catch (Throwable t) {
            System.out.println("KEEPSAKE_MENU_NO_LIST " + t);
        } finally {
            if (r != null) try { r.close(); } catch (Throwable t2) {}
        }
        // The fallback entry plays playlist 0, which appears as "00000" in the locator.
        if (labels.isEmpty()) {
            labels.add("Play title 1");
            playlists.add(0);
        }
        if (selected >= labels.size()) selected = 0;
    }

    /** Load the background artwork if it is present. */
    private Image loadBackground() {
        try {
            Image img = Toolkit.getDefaultToolkit().getImage(jarDir() + backgroundName);
            MediaTracker tracker = new MediaTracker(panel);
            tracker.addImage(img, 0);
            // getImage loads asynchronously; this waits up to 3000 ms, and a width of 0 or less
            // afterwards means no usable image.
            tracker.waitForID(0, 3000);
            if (img.getWidth(null) <= 0) return null;
            return img;
        } catch (Throwable t) {
            System.out.println("KEEPSAKE_MENU_NO_BG " + t);
            return null;
        }
    }

    // ---- drawing ---------------------------------------------------------

    private int width()  { return panel != null ? (panel.getWidth()  > 0 ? panel.getWidth()  : 1920) : 1920; }
    /**
     * Falls back to 1080 before the panel has been laid out.
     */
    private int height() { return panel != null ? (panel.getHeight() > 0 ? panel.getHeight() : 1080) : 1080; }

    /** y of menu row i, shared by drawing and hit-testing. */
    private int rowY(int i) { return (int) (height() * 0.32) + i * (int) (height() * 0.09); }

    /**
     * For a height of 1080, rows have their baselines at 345, 442 and so on, and each hit band is
     * ±48 px. The 96 px band is smaller than the 97 px step, so bands never overlap.
     */
    private int rowAt(int y) {
        for (int i = 0; i < labels.size(); i++) {
            if (y >= rowY(i) - (int) (height() * 0.045) &&
                y <= rowY(i) + (int) (height() * 0.045)) return i;
        }
        return -1;
    }

    class MenuPanel extends Canvas {
        private Image background;

        public void paint(Graphics g) {
            int w = getWidth() > 0 ? getWidth() : 1920;
            int h = getHeight() > 0 ? getHeight() : 1080;

            // Background: the artwork if present, else a dark gradient.
            if (background == null) background = loadBackground();
            if (background != null) {
                g.drawImage(background, 0, 0, w, h, null);
            } else {
                // The gradient is drawn in 8 px strips with shade rising from 8; at h = 1080 the
                // last strip, at y = 1072, gets shade 31.
                for (int y = 0; y < h; y += 8) {
                    int shade = 8 + (int) (24.0 * y / h);
                    g.setColor(new Color(shade, shade, shade + 6));
                    g.fillRect(0, y, w, 8);
                }
            }

            // Width of the selected-row highlight, left margin and title baseline.
            int highlightWidth = (int) (w * 0.62);
            int margin = (int) (w * 0.08);
            int top = (int) (h * 0.16);

            // Accent bar.
            g.setColor(accent);
            g.fillRect(margin, top + (int) (h * 0.028), (int) (w * 0.05), 3);

            // Disc title.
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, Math.max(28, h / 15)));
            g.drawString(heading, margin, top);

            // Caption.
            if (caption != null && caption.length() > 0) {
                g.setColor(new Color(0xB0B0B0));
                g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(14, h / 46)));
                g.drawString(caption, margin, top + (int) (h * 0.055));
            }

            // Rows, with a highlight bar on the selected one.
            int labelSize = Math.max(20, h / 26);
            int gap = (int) (w * 0.012);
            for (int i = 0; i < labels.size(); i++) {
                int y = rowY(i);
                int barH = (int) (h * 0.075);
                if (i == selected) {
                    // The highlight is the accent divided by 5, e.g. (232,195,106) becomes
                    // (46,39,21).
                    g.setColor(new Color(accent.getRed() / 5, accent.getGreen() / 5,
                            accent.getBlue() / 5));
                    // At 1920x1080, barH = 81 and gap = 23, so the bar runs from the baseline
                    // minus 58 to the baseline plus 23.
                    g.fillRect(margin - gap, y - barH + gap, highlightWidth, barH);
                    g.setColor(accent);
                    g.fillRect(margin - gap, y - barH + gap, 5, barH);
                }
                g.setColor(i == selected ? Color.WHITE : new Color(0xC8C8C8));
                g.setFont(new Font("SansSerif", Font.PLAIN, labelSize));
                g.drawString(labels.get(i), margin, y);
            }

            // Footer hint.
            g.setColor(new Color(0x8A8A8A));
            g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(12, h / 52)));
            g.drawString("Up / Down to choose     Enter to play",
                    margin, h - (int) (h * 0.06));
        }
    }
}
