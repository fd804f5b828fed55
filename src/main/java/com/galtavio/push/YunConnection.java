/*
 * Keeps one link to the relay. connect and reConnect start a daemon worker thread that asks the
 * gate for the relay URL, logs in with a post to /connect, then repeatedly posts to /poll and
 * hands each message to the message listener, reporting every state change to the status listener.
 * A generation counter shared by the worker, disConnect and start marks which worker is current; a
 * worker whose captured number no longer matches stops at its next check. Sends run one at a time
 * on a separate executor and use whatever relayUrl and connectionId the worker last stored.
 */
package com.galtavio.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.message.IMMessage;
import com.galtavio.utils.IMHttpUtil;
import com.galtavio.utils.Json;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The IM transport. It asks the IM gate (IMHttpUtil.getImUrl) for the relay's address, logs in
 * there and long-polls it, at the address the gate names, for the messages sent to this user; sends go to the
 * same relay, framed by IMMessage. A lost link is opened again until disConnect.
 */
public class YunConnection {
    /** Status, the first value of onConnectionStatusChanged.onChanged. */
    public static final int STATUS_CONNECTED = 1;
    /**
     * Reported by loop after a poll breaks without a kick, just before the next open; the reason
     * is then REASON_RELAY.
     */
    public static final int STATUS_RECONNECTING = 2;
    /** The network, the gate or the relay cannot be reached; retried until disConnect. */
    public static final int STATUS_UNAVAILABLE = 3;
    /** Closed for good: disConnect, login refused, or kicked by a newer login. */
    public static final int STATUS_DISCONNECTED = 4;

    /** Why, the second value. */
    public static final int REASON_NONE = 0;
    /**
     * No active connected network, as networkAvailable sees it.
     */
    public static final int REASON_NETWORK = 1;
    /**
     * The gate answered with an error or an empty URL, gave no answer within 30 seconds, or the
     * wait was interrupted.
     */
    public static final int REASON_GATE = 2;
    /**
     * The post to the relay threw, or the reply had a non-OK code or an empty connectionId.
     */
    public static final int REASON_RELAY = 3;
    /**
     * The relay answered /connect with RELAY_REFUSED.
     */
    public static final int REASON_REFUSED = 4;
    /**
     * The relay answered a poll with RELAY_NO_CONNECTION.
     */
    public static final int REASON_KICKED = 5;

    /** Return codes handed to SendCallback.onReturnCode. */
    public static final int SEND_OK = 0;
    /**
     * No connectionId was stored when the send ran, or the relay answered RELAY_NO_CONNECTION.
     */
    public static final int SEND_NOT_CONNECTED = 1;
    /**
     * Any other non-OK relay code (the result is the reply's "error") or an exception (the result
     * is its toString).
     */
    public static final int SEND_FAILED = 2;

    // Relay reply codes
    private static final int RELAY_OK = 0;
    private static final int RELAY_REFUSED = 1;
    private static final int RELAY_NO_CONNECTION = 2;

    /**
     * Pause between failed open attempts.
     */
    private static final long RETRY_MS = 5000;

    /**
     * May be null, in which case networkAvailable reports the network as present.
     */
    private final Context context;
    // sends in order on one daemon thread, which ends when idle
    private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "im-send");
            // A daemon thread does not keep the JVM alive; the /close post from disConnect also
            // goes through this queue, after any sends already queued.
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Set by connect and read later by the worker and sender threads.
     */
    private String kickGroup;
    private String appKey;
    private String token;
    private String userId;
    private IMClient.onConnectionStatusChanged statusListener;
    private IMClient.OnMessageReceiveListener messageListener;

    /**
     * Raised by every start and disConnect; each worker compares the value it captured against it.
     */
    private volatile int generation;
    /**
     * Stored by open on a successful login and kept after disConnect, so the /close post still has
     * an address.
     */
    private volatile String relayUrl;
    /**
     * Null whenever no login is live; sends then report SEND_NOT_CONNECTED without posting.
     */
    private volatile String connectionId;
    /**
     * Guarded by this; replaced on each start.
     */
    private Thread worker;

    public YunConnection(Context context) {
        this.context = context;
    }

    /**
     * Replaces any running worker with a fresh one for these credentials and listeners.
     */
    public synchronized void connect(String kickGroup, String appKey, String token, String userId,
                                     IMClient.onConnectionStatusChanged statusListener,
                                     IMClient.OnMessageReceiveListener messageListener) {
        this.kickGroup = kickGroup;
        this.appKey = appKey;
        this.token = token;
        this.userId = userId;
        this.statusListener = statusListener;
        this.messageListener = messageListener;
        start();
    }

    /** Opens the link again, with a new token when one is given. */
    public synchronized void reConnect(String imToken) {
        // A null token keeps the one stored before.
        if (imToken != null) {
            token = imToken;
        }
        // A null userId, as before any connect, means there is nothing to log in with, so no
        // worker is started.
        if (userId != null) {
            start();
        }
    }

    /**
     * Queues a plain message frame; the callback runs later on the sender thread.
     */
    public void sendMessage(IMSession session, String content, IMClient.SendCallback callback) {
        send(session, content, null, callback);
    }

    /** Sends content to the session and to the members named (a JSON array of user ids). */
    public void updateSession(IMSession session, String content, IMClient.SendCallback callback, String members) {
        send(session, content, members, callback);
    }

    /**
     * relayUrl is read before the lock; the generation bump inside it makes the worker's next
     * check fail.
     */
    public void disConnect() {
        final String relay = relayUrl;
        final String cid;
        synchronized (this) {
            generation++;
            cid = connectionId;
            connectionId = null;
            if (worker != null) {
                // Wakes the worker from its retry sleep or its wait for the gate.
                worker.interrupt();
                worker = null;
            }
        }
        // /close is posted only when a login was live; sends queued earlier now read a null
        // connectionId and report SEND_NOT_CONNECTED.
        if (cid != null) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        IMHttpUtil.post(relay + "/close", params("connectionId", cid));
                    } catch (Exception e) {
                        // the relay drops the connection by itself
                    }
                }
            });
        }
        // Reported on the caller's thread at once, before /close is sent.
        status(STATUS_DISCONNECTED, REASON_NONE);
    }

    private synchronized void start() {
        final int gen = ++generation;
        // Sends report SEND_NOT_CONNECTED until the new worker stores a new login.
        connectionId = null;
        if (worker != null) {
            // The old worker exits at its next generation check.
            worker.interrupt();
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(gen);
            }
        }, "im-connection");
        worker.setDaemon(true);
        worker.start();
    }

    private void loop(int gen) {
        while (gen == generation) {
            int reason = open(gen);
            // open can block for a long time, so the generation is checked again before acting on
            // its result.
            if (gen != generation) {
                return;
            }
            // A refused login ends the worker; only connect or reConnect starts another.
            if (reason == REASON_REFUSED) {
                status(STATUS_DISCONNECTED, REASON_REFUSED);
                return;
            }
            // Any other failure is reported, waited out for RETRY_MS and retried; an interrupt
            // during the sleep means this worker was replaced.
            if (reason != REASON_NONE) {
                status(STATUS_UNAVAILABLE, reason);
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            status(STATUS_CONNECTED, REASON_NONE);
            reason = poll(gen);
            // poll returns REASON_NONE only once the generation has changed, so past this check
            // the reason is REASON_RELAY or REASON_KICKED.
            if (gen != generation) {
                return;
            }
            // Cleared so that sends made while reopening fail fast instead of posting to a dead
            // connection.
            connectionId = null;
            if (reason == REASON_KICKED) {
                status(STATUS_DISCONNECTED, REASON_KICKED);
                return;
            }
            status(STATUS_RECONNECTING, reason);
        }
    }

    /** Asks the gate for the relay and logs in there; REASON_NONE when connected. */
    private int open(int gen) {
        if (!networkAvailable()) {
            return REASON_NETWORK;
        }
        // A one-slot array lets the gate's callback hand back the URL across the latch.
        final String[] url = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The default locale's country code goes to the gate.
        IMHttpUtil.getImUrl(Locale.getDefault().getCountry(), new ImUrlResult() {
            @Override
            public void OnSuccess(String imUrl) {
                url[0] = imUrl;
                done.countDown();
            }

            @Override
            public void OnError(String error) {
                done.countDown();
            }
        });
        try {
            // On timeout url[0] is still null, which gives REASON_GATE below.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt comes from start or disConnect; loop's generation check then ends this
            // worker.
            return REASON_GATE;
        }
        if (url[0] == null || url[0].length() == 0) {
            return REASON_GATE;
        }
        Json reply;
        try {
            // params turns null credentials into empty strings.
            reply = new Json(IMHttpUtil.post(url[0] + "/connect", params("appKey", appKey,
                    "token", token, "userId", userId, "kickGroup", kickGroup)));
        } catch (Exception e) {
            return REASON_RELAY;
        }
        int code = reply.getInt("code");
        if (code == RELAY_REFUSED) {
            return REASON_REFUSED;
        }
        // An OK code with an empty connectionId counts as a relay failure too.
        if (code != RELAY_OK || reply.getStr("connectionId").length() == 0) {
            return REASON_RELAY;
        }
        // Only the current generation may store its login; a stale one returns REASON_NONE, and
        // loop's check then discards it.
        synchronized (this) {
            if (gen != generation) {
                return REASON_NONE;
            }
            relayUrl = url[0];
            connectionId = reply.getStr("connectionId");
        }
        return REASON_NONE;
    }

    /** Long-polls the relay until the link breaks; returns why it broke. */
    private int poll(int gen) {
        // Snapshots taken once, since they change only at the next open.
        String relay = relayUrl;
        String cid = connectionId;
        while (gen == generation) {
            Json reply;
            try {
                reply = new Json(IMHttpUtil.post(relay + "/poll", params("connectionId", cid)));
            } catch (Exception e) {
                return REASON_RELAY;
            }
            // The relay no longer knows this connection, taken to mean a newer login replaced it.
            if (reply.getInt("code") == RELAY_NO_CONNECTION) {
                return REASON_KICKED;
            }
            for (Json m : reply.getList("messages")) {
                // Delivery stops as soon as this worker is replaced.
                if (gen != generation) {
                    break;
                }
                IMClient.OnMessageReceiveListener listener = messageListener;
                if (listener == null) {
                    continue;
                }
                // A listener's RuntimeException is printed and does not stop delivery of the rest.
                try {
                    listener.onMessage(m.getStr("from"), new IMSession(m.getStr("sessionId"), m.getStr("sessionType")),
                            m.getStr("messageId"), m.getStr("content"));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the generation changed.
        return REASON_NONE;
    }

    private void send(final IMSession session, final String content, final String members, final IMClient.SendCallback callback) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // 32 hex digits, a UUID without its four dashes; on success it is also the result
                // handed to the callback.
                String messageId = UUID.randomUUID().toString().replace("-", "");
                String mts = String.valueOf(System.currentTimeMillis());
                String result = messageId;
                int code = SEND_OK;
                // Read when the task runs, not when it was queued.
                String relay = relayUrl;
                String cid = connectionId;
                if (cid == null) {
                    code = SEND_NOT_CONNECTED;
                    result = "not connected";
                } else {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("sessionId", session.getId());
                        body.put("sessionType", session.getType());
                        body.put("content", content);
                        // A non-null members list selects the update-session frame.
                        String frame = members == null
                                ? IMMessage.buildMessage(messageId, mts, body.toString())
                                : IMMessage.buildUpdateSession(messageId, mts, false, body.toString(), members);
                        Json reply = new Json(IMHttpUtil.post(relay + "/send", params("connectionId", cid, "data", frame)));
                        int relayCode = reply.getInt("code");
                        if (relayCode == RELAY_NO_CONNECTION) {
                            code = SEND_NOT_CONNECTED;
                            result = "not connected";
                        } else if (relayCode != RELAY_OK) {
                            code = SEND_FAILED;
                            result = reply.getStr("error");
                        }
                    } catch (Exception e) {
                        code = SEND_FAILED;
                        result = e.toString();
                    }
                }
                // Runs on the sender thread, not the main thread.
                if (callback != null) {
                    callback.onReturnCode(code, session, result);
                }
            }
        });
    }

    private boolean networkAvailable() {
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the info is null and the network counts as absent.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void status(int status, int reason) {
        // Called from the worker and from disConnect on the caller's thread, so listeners may run
        // on either.
        IMClient.onConnectionStatusChanged listener = statusListener;
        if (listener != null) {
            listener.onChanged(status, reason);
        }
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // Pairs are read key then value; an odd trailing key is ignored, e.g. params("a", null,
        // "b") gives {a=""}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return params;
    }

    /** Answer of the IM gate: the relay's address, or why there is none. */
    public interface ImUrlResult {
        /**
         * open treats a null or empty URL here the same as OnError.
         */
        void OnSuccess(String url);

        void OnError(String error);
    }
}
