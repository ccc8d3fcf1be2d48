package com.belsavo;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
   The Socket wrapper for a websocket
    Have a bridge (may be null) as I want to respond with callbacks
*/

public class BelsavoSocket {
    private Socket socket;

	//Keep a map with events so we can unsubscribe to individual events
    public class Event {

        private Emitter.Listener listener;
        private String name;

        public Event(String name, Emitter.Listener l) {
            this.listener = l;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public Emitter.Listener getListener() {
            return this.listener;
        }
    }

	/**
	 * Keyed by the callback id from the page; off() and removeAllListeners() find listeners here.
	 */
	public Map<Integer, Event> events;

    private BelsavoWebViewBridge bridge;

    public void setBridge(BelsavoWebViewBridge _bridge) {
        bridge = _bridge;
    }

    public BelsavoSocket(String addr, int timeout, BelsavoWebViewBridge _bridge) {
        bridge = _bridge;
        IO.Options opt = new IO.Options();
        // Passed to socket.io as the connection timeout, in milliseconds.
        opt.timeout = timeout;
        // This is a ConcurrentHashMap because on/off arrive through the WebView JavaScript
        // interface, which is called on a background thread.
        events = new ConcurrentHashMap<>();
        socket = IO.socket(URI.create(addr), opt);
        // Connecting starts at construction; callers never call connect separately.
        socket.connect();
    }

    public void disconnect() {
        socket.disconnect();
    }

    /*
        The callback id to use for responses
        The event name so when reconnecting we can sub again
     */
    public void on(String name, int id) {

        final int eventId = id;

        // Events are forwarded with ack=false so that the page can tell them apart from emit
        // acknowledgements. They are dropped while no bridge is attached.
        Emitter.Listener e = new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                if (bridge != null)
                    bridge.callback(eventId, false, args);
            }
        };

        events.put(eventId, new Event(name, e));
        socket.on(name, e);
    }

    //Using map this way ie loop through the events
    //here to unsubscribe perhaps now unnessesary
    public void off(String name, int id) {
        if (events.containsKey(id)) {
            // The listener is looked up by id only, so the name must be the one given to on().
            socket.off(name, this.events.get(id).getListener());
            events.remove(id);
        }
    }

    //Data is just a json object here
    public void emit(String name, Object data, int id) {

        final int eventId = id;

        Ack ack = null;

        // Only positive ids request an acknowledgement; 0 or negative ids send without one.
        if (eventId > 0)
            ack = new Ack() {
                @Override
                public void call(Object... args) {
                    if (bridge != null)
                        bridge.callback(eventId, true, args);
                }
            };

        //invalid event name?
        if (name == null)
            return;

        socket.emit(name, data, ack);
    }

    /**
     * Detaches every listener registered through on() and empties the map.
     */
    public void removeAllListeners() {
        Collection<Event> list = events.values();
        for (Iterator<Event> iter = list.iterator(); iter.hasNext(); ){
            Event e = iter.next();
            socket.off(e.getName(), e.getListener());
        }
        events.clear();
    }

    public boolean connected() {
        return socket.connected();
    }
}
