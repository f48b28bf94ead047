package com.galvevik.vera.grid.phoenix;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * One message sent on a channel, waiting for its phx_reply. Hooks are kept per reply status
 * ("ok", "error", "timeout"). A hook added after the reply came in runs at once with that reply, so
 * callers may chain receive() after the message went out. Without a reply in time the push ends
 * with status "timeout"; when it has no "timeout" hook its "error" hooks get
 * {"status":"timeout","response":{"reason":"timeout"}}.
 */
public class Push {

    static final String TIMEOUT = "timeout";
    private static final String ERROR = "error";

    private final Envelope outgoing;
    private final Map<String, List<IMessageCallback>> hooks = new HashMap<>();
    private Envelope reply;
    private String replyStatus;
    private ScheduledFuture<?> timeoutTask;
    private Runnable onReply;

    Push(Envelope outgoing) {
        this.outgoing = outgoing;
    }

    public Push receive(String status, IMessageCallback callback) {
        Envelope matched = null;
        synchronized (this) {
            if (reply == null) {
                List<IMessageCallback> list = hooks.get(status);
                if (list == null) {
                    list = new ArrayList<>();
                    hooks.put(status, list);
                }
                list.add(callback);
            } else if (status.equals(replyStatus)) {
                matched = reply;
            }
        }
        if (matched != null) {
            callback.onMessage(matched);
        }
        return this;
    }

    String getRef() {
        return outgoing.getRef();
    }

    Envelope getOutgoing() {
        return outgoing;
    }

    synchronized void setTimeoutTask(ScheduledFuture<?> timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    /**
     * Runs once, before the hooks, when the reply (or timeout) arrives; at once if it came
     * already.
     */
    void onReply(Runnable onReply) {
        synchronized (this) {
            if (reply == null) {
                this.onReply = onReply;
                return;
            }
        }
        onReply.run();
    }

    synchronized String getReplyStatus() {
        return replyStatus;
    }

    void reply(Envelope envelope) {
        String status = envelope.getResponseStatus();
        complete(envelope, status == null ? ERROR : status);
    }

    void timeout() {
        ObjectNode payload = JsonNodeFactory.instance.objectNode();
        payload.put("status", TIMEOUT);
        payload.putObject("response").put("reason", TIMEOUT);
        complete(new Envelope(outgoing.getTopic(), "phx_reply", payload, outgoing.getRef()), TIMEOUT);
    }

    private void complete(Envelope envelope, String status) {
        List<IMessageCallback> toCall;
        Runnable before;
        synchronized (this) {
            if (reply != null) {
                return;
            }
            reply = envelope;
            replyStatus = status;
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
            }
            before = onReply;
            toCall = hooks.get(status);
            if (toCall == null && TIMEOUT.equals(status)) {
                toCall = hooks.get(ERROR);
            }
            hooks.clear();
        }
        if (before != null) {
            before.run();
        }
        if (toCall != null) {
            for (IMessageCallback callback : toCall) {
                callback.onMessage(envelope);
            }
        }
    }
}
