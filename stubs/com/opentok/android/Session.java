// Stand-in for the video-call SDK's session. No media and no server: it works in memory, where
// sessions with the same session id in one process see each other's published streams. Events come
// on the main thread, as the SDK's do.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String id;
    private final List<Stream> published = new ArrayList<>();
    private SessionListener listener;

    private Session(String id) {
        this.id = id;
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and apiKey are ignored in this stub, while the SDK needs the API key, with
         * the token, to reach the session on its server.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    /** This stand-in has no connection events. */
    public interface ConnectionListener {
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onError(Session session, OpentokError error);

        /** another session of the same id published */
        void onStreamReceived(Session session, Stream stream);

        /** that stream was unpublished */
        void onStreamDropped(Session session, Stream stream);
    }

    private List<Session> room() {
        return ROOMS.computeIfAbsent(id, key -> new ArrayList<>());
    }

    private List<Session> others() {
        List<Session> others = new ArrayList<>(room());
        others.remove(this);
        return others;
    }

    /** Joins the sessions of the same id and hears their streams; starts the audio device. */
    public void connect(String token) {
        main.post(() -> {
            if (token == null || token.isEmpty()) {
                listener.onError(this, new OpentokError("No token to connect with"));
                return;
            }
            room().add(this);
            if (AudioDeviceManager.getAudioDevice() != null) AudioDeviceManager.getAudioDevice().onResume();
            listener.onConnected(this);
            for (Session other : others()) {
                for (Stream stream : other.published) listener.onStreamReceived(this, stream);
            }
        });
    }

    /** Its streams drop for the others, and it leaves. */
    public void disconnect() {
        for (Stream stream : new ArrayList<>(published)) drop(stream);
        room().remove(this);
        main.post(() -> listener.onDisconnected(this));
    }

    public String getSessionId() {
        return id;
    }

    /** No media flows here, so the subscriber only holds the stream. */
    public void subscribe(Subscriber subscriber) {
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
    }

    public void setSessionListener(SessionListener sessionListener) {
        listener = sessionListener;
    }

    /** The others hear a new stream. */
    public void publish(Publisher publisher) {
        Stream stream = new Stream(publisher);
        publisher.stream = stream;
        published.add(stream);
        for (Session other : others()) main.post(() -> other.listener.onStreamReceived(other, stream));
    }

    public void unpublish(Publisher publisher) {
        drop(publisher.stream);
    }

    public void unsubscribe(Subscriber subscriber) {
    }

    private void drop(Stream stream) {
        if (!published.remove(stream)) return;
        for (Session other : others()) main.post(() -> other.listener.onStreamDropped(other, stream));
    }
}
