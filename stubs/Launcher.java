/*
 * Adds the host prefix to JMF's lists, then runs initXlet and startXlet. Its XletContext gives
 * null for every property, where a Java TV runtime returns ARGS as a String array.
 */
import java.util.Vector;

import javax.media.PackageManager;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

/**
 * Launcher.java -- stands in for the Blu-ray player's BD-J runtime, the host that loads the
 * menu xlet. It does the host's part and no more: it hands the xlet an XletContext, creates
 * the Menu, calls initXlet and then startXlet, and calls destroyXlet(true) when the program
 * ends, as a player does when it leaves the title. Before the start it plugs the stand-in bd://
 * playback (stubs/host/media) into JMF, as the player's media engine would be.
 */
public class Launcher {

    /** The package prefix under which JMF finds the stand-in bd:// playback. */
    static final String PREFIX = "host";

    public static void main(String[] args) throws Exception {
        final Menu menu = start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try { menu.destroyXlet(true); } catch (XletStateChangeException e) {}
            }
        });
    }

    /** Creates, initialises and starts the menu xlet. */
    static Menu start() throws XletStateChangeException {
        Vector protocols = PackageManager.getProtocolPrefixList();
        Vector contents = PackageManager.getContentPrefixList();
        if (!protocols.contains(PREFIX)) protocols.addElement(PREFIX);
        if (!contents.contains(PREFIX)) contents.addElement(PREFIX);
        PackageManager.setProtocolPrefixList(protocols);
        PackageManager.setContentPrefixList(contents);
        Menu menu = new Menu();
        menu.initXlet(new XletContext() {
            public void notifyDestroyed() {}
            public void notifyPaused() {}
            public Object getXletProperty(String key) { return null; }
            public void resumeRequest() {}
        });
        menu.startXlet();
        return menu;
    }
}
