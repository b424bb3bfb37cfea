/*
 * Unlike a JMF Player, whose realize() and prefetch() return at once and post their completion
 * events later, this one posts them before returning. Its media time stays zero, and setMediaTime
 * and setStopTime change nothing.
 */
package host.media.content.bd;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DeallocateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.IncompatibleTimeBaseException;
import javax.media.Manager;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.protocol.DataSource;

/**
 * Handler.java -- stands in for the Blu-ray player's playlist playback, the Player that JMF
 * hands out for a bd:// locator. It shows nothing: start() "plays" on a thread of its own
 * for PLAY_TIME and then posts an EndOfMediaEvent; stop(), deallocate() and close() end the
 * playing first, after which no EndOfMediaEvent comes.
 */
public class Handler implements Player {

    /** How long every playlist plays, in milliseconds. */
    public static final long PLAY_TIME = 1500;

    private final List<ControllerListener> listeners = new CopyOnWriteArrayList<ControllerListener>();
    private int state = Unrealized;
    /** The thread of the current playing, or null. */
    private Thread playing;

    public void setSource(DataSource source) {}

    public synchronized void start() {
        if (playing != null) return;
        final int previous = state;
        state = Started;
        playing = new Thread("bd playback") {
            public void run() {
                // Every event is posted here, under the lock, so none comes from inside start()
                // and none after a stop() that came first.
                synchronized (Handler.this) {
                    if (playing != this) return;
                    post(new StartEvent(Handler.this, previous, Started, Started, getMediaTime(), getMediaTime()));
                }
                try { Thread.sleep(PLAY_TIME); } catch (InterruptedException e) { return; }
                synchronized (Handler.this) {
                    if (playing != this) return;
                    playing = null;
                    state = Prefetched;
                    post(new EndOfMediaEvent(Handler.this, Started, Prefetched, Prefetched, getMediaTime()));
                }
            }
        };
        playing.start();
    }

    public synchronized void stop() {
        if (playing == null) return;
        playing.interrupt();
        playing = null;
        state = Prefetched;
        post(new StopByRequestEvent(this, Started, Prefetched, Prefetched, getMediaTime()));
    }

    public synchronized void realize() {
        if (state >= Realized) return;
        state = Realized;
        post(new RealizeCompleteEvent(this, Unrealized, Realized, Realized));
    }

    public synchronized void prefetch() {
        if (state >= Prefetched) return;
        realize();
        state = Prefetched;
        post(new PrefetchCompleteEvent(this, Realized, Prefetched, Prefetched));
    }

    public synchronized void deallocate() {
        // Where JMF throws ClockStartedError when deallocate() is called on a Started Controller,
        // this stub stops the playing first and posts StopByRequestEvent.
        stop();
        if (state != Prefetched) return;
        state = Realized;
        post(new DeallocateEvent(this, Prefetched, Realized, Realized, getMediaTime()));
    }

    public synchronized void close() {
        deallocate();
        post(new ControllerClosedEvent(this));
        listeners.clear();
    }

    private void post(ControllerEvent event) {
        for (ControllerListener l : listeners) l.controllerUpdate(event);
    }

    public void addControllerListener(ControllerListener l) { listeners.add(l); }

    public void removeControllerListener(ControllerListener l) { listeners.remove(l); }

    public synchronized int getState() { return state; }

    public synchronized int getTargetState() { return state; }

    public Component getVisualComponent() { return null; }

    public GainControl getGainControl() { return null; }

    public Component getControlPanelComponent() { return null; }

    public void addController(Controller c) throws IncompatibleTimeBaseException {
        throw new IncompatibleTimeBaseException("the bd:// player controls no other Controller");
    }

    public void removeController(Controller c) {}

    public Time getStartLatency() { return LATENCY_UNKNOWN; }

    public Control[] getControls() { return new Control[0]; }

    public Control getControl(String type) { return null; }

    public Time getDuration() { return new Time(PLAY_TIME * 1000000L); }

    public void setTimeBase(TimeBase base) {}

    public TimeBase getTimeBase() { return Manager.getSystemTimeBase(); }

    public void syncStart(Time at) { start(); }

    public void setStopTime(Time stop) {}

    public Time getStopTime() { return RESET; }

    public void setMediaTime(Time now) {}

    public Time getMediaTime() { return new Time(0L); }

    public long getMediaNanoseconds() { return 0L; }

    public Time getSyncTime() { return getMediaTime(); }

    public Time mapToTimeBase(Time t) throws ClockStoppedException {
        if (getState() != Started) throw new ClockStoppedException();
        return t;
    }

    public float getRate() { return 1.0f; }

    public float setRate(float rate) { return 1.0f; }
}
