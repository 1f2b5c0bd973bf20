// Stand-in for the video-call SDK's session, under the one-letter names of the SDK build that the
// app was written against. No media and no server: it works in memory, where sessions with the
// same session id in one process see each other's published streams. Events come on the main
// thread, as the SDK's do.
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
    private final List<n_2> published = new ArrayList<>();
    private d_2 listener;

    private Session(String id) {
        this.id = id;
    }

    /** Builder of a session. */
    public static class b_2 {
        private final String sessionId;

        public b_2(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /** build */
        public Session a() {
            return new Session(sessionId);
        }
    }

    /** Connection listener: this stand-in has no connection events. */
    public interface c_2 {
    }

    /** Session listener. */
    public interface d_2 {
        /** onConnected */
        void a(Session session);

        /** onDisconnected */
        void b(Session session);

        /** onError */
        void c(Session session, j_2 error);

        /** onStreamReceived: another session of the same id published */
        void d(Session session, n_2 stream);

        /** onStreamDropped: that stream was unpublished */
        void e(Session session, n_2 stream);
    }

    private List<Session> room() {
        return ROOMS.computeIfAbsent(id, key -> new ArrayList<>());
    }

    private List<Session> others() {
        List<Session> others = new ArrayList<>(room());
        others.remove(this);
        return others;
    }

    /** connect: joins the sessions of the same id and hears their streams; starts the audio device. */
    public void a(String token) {
        main.post(() -> {
            if (token == null || token.isEmpty()) {
                listener.c(this, new j_2("No token to connect with"));
                return;
            }
            room().add(this);
            if (a_2.a() != null) a_2.a().d();
            listener.a(this);
            for (Session other : others()) {
                for (n_2 stream : other.published) listener.d(this, stream);
            }
        });
    }

    /** disconnect: its streams drop for the others, and it leaves. */
    public void b() {
        for (n_2 stream : new ArrayList<>(published)) drop(stream);
        room().remove(this);
        main.post(() -> listener.b(this));
    }

    /** getSessionId */
    public String c() {
        return id;
    }

    /** subscribe: no media flows here, so the subscriber only holds the stream. */
    public void d(m_2 subscriber) {
    }

    /** setConnectionListener */
    public void e(c_2 connectionListener) {
    }

    /** setSessionListener */
    public void f(d_2 sessionListener) {
        listener = sessionListener;
    }

    /** publish: the others hear a new stream. */
    public void g(l_2 publisher) {
        n_2 stream = new n_2(publisher);
        publisher.stream = stream;
        published.add(stream);
        for (Session other : others()) main.post(() -> other.listener.d(other, stream));
    }

    /** unpublish */
    public void h(l_2 publisher) {
        drop(publisher.stream);
    }

    /** unsubscribe */
    public void i(m_2 subscriber) {
    }

    private void drop(n_2 stream) {
        if (!published.remove(stream)) return;
        for (Session other : others()) main.post(() -> other.listener.e(other, stream));
    }
}
