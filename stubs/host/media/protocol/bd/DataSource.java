/*
 * Gives content type bd; connect, start and stop do nothing.
 */
package host.media.protocol.bd;

import javax.media.Time;

/**
 * DataSource.java -- stands in for the Blu-ray player's source of bd:// locators such as
 * bd://1.PLAYLIST:00005. JMF finds it under the "host" prefix that the Launcher registers;
 * its content type leads JMF to host.media.content.bd.Handler, the stand-in player.
 * There is no disc here: it reads nothing.
 */
public class DataSource extends javax.media.protocol.DataSource {

    public String getContentType() { return "bd"; }

    public void connect() {}

    public void disconnect() {}

    public void start() {}

    public void stop() {}

    public Object getControl(String type) { return null; }

    public Object[] getControls() { return new Object[0]; }

    public Time getDuration() { return DURATION_UNKNOWN; }
}
