/*
 * Keeps two Redis connections, one that publishes and one that receives pub/sub traffic, and
 * routes each decoded protobuf message to the listeners that sessions registered for a per-tenant
 * channel or a cross-tenant pattern. Subscription maps are keyed by Redis channel or pattern and
 * hold one listener per session. Pending futures complete when Redis acknowledges a subscribe or
 * unsubscribe. Every second a scheduled check publishes to a private ping channel and tests
 * whether the previous ping came back. On failure it notifies shutdown listeners and schedules a
 * recovery task that rebuilds both connections, re-issues every subscription and then notifies
 * recovery listeners.
 */
package com.orange.iaes.client.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.orange.iaes.client.Iaes;
import com.orange.iaes.client.MQSession;
import com.orange.iaes.client.ShutdownException;
import com.orange.iaes.client.ShutdownListener;
import com.orange.iaes.client.ShutdownNotifier;
import com.orange.iaes.client.exception.RedisException;
import com.orange.iaes.client.pubsub.PubSubListener;
import com.orange.iaes.client.pubsub.PubSubMessageContext;
import com.orange.iaes.client.recovery.RecoveryListener;
import com.orange.iaes.client.recovery.RecoveryNotifier;
import com.orange.iaes.client.util.MQUtils;
import com.orange.iaes.commons.NamedThreadFactory;
import com.orange.iaes.context.Context;
import com.orange.iaes.logging.ErrorCode;
import com.orange.iaes.logging.LogContext;
import com.orange.iaes.logging.Logger;
import com.orange.iaes.logging.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import redis.client.RedisClient;
import redis.client.ReplyListener;
import redis.reply.IntegerReply;

/**
 * Health checks and recovery are both synchronized on this instance, so a check never runs while
 * recovery is swapping the connections.
 */
public class RedisClientImpl implements Closeable, ShutdownNotifier, RecoveryNotifier {
    private final static Logger LOG = LoggerFactory.getLogger(RedisClientImpl.class);

    /**
     * Guards scheduling so only one recovery task exists at a time. startRecovering sets it with
     * getAndSet, and only a successful recovery clears it.
     */
    private AtomicBoolean waitingForReconnection = new AtomicBoolean(false);
    /**
     * Cached pool handed to every RedisClient this class creates, including the ones rebuilt
     * during recovery; close() shuts it down.
     */
    private ListeningExecutorService executorService;
    private final String redisHost;
    private final Integer redisPort;
    /**
     * Written by the constructor, the ping thread and the recovery thread, and read by callers of
     * isConnected(); volatile makes each write visible to the other threads.
     */
    private volatile boolean isConnected = false;

    /**
     * Random per instance, so only this client's own pings land on this channel. It is subscribed
     * on every new subscription connection and filtered out before any listener sees it.
     */
    private String ping_topic = UUID.randomUUID().toString();

    /**
     * Both connection fields are volatile because recovery replaces them while other threads
     * publish or subscribe through them.
     */
    private volatile RedisClient redisPub;
    private volatile RedisClient redisSub;

    /**
     * Key is the channel from generateRedisTopic(tenantId, topic); value maps each session to its
     * listener. sessionUnsubscribe removes the entry once its last session leaves.
     */
    private Map<String, Map<MQSession, PubSubListener>> subscriptions = new ConcurrentHashMap<>();
    /**
     * Same shape as subscriptions, but keyed by the pattern generateRedisTopic("*", topic) and
     * served through PSUBSCRIBE and pmessage.
     */
    private Map<String, Map<MQSession, PubSubListener>> multiTenantSubscriptions = new ConcurrentHashMap<>();
    /**
     * Futures waiting for a subscribe acknowledgement, keyed by channel or pattern. Registering
     * again for the same key replaces the entry, so an acknowledgement completes only the latest
     * future.
     */
    private Map<String, SettableFuture<Void>> onSubscribeCb = new ConcurrentHashMap<>();
    private Map<String, SettableFuture<Void>> onUnsubscribeCb = new ConcurrentHashMap<>();
    /**
     * Iterated by notifyListeners from the ping thread whenever a health check fails.
     */
    private Set<ShutdownListener> shutdownListeners = new HashSet<>();
    private final Set<RecoveryListener> recoveryListeners = new HashSet<>();
    /**
     * Single thread that runs checkRedisAvailability.
     */
    private ScheduledThreadPoolExecutor pingScheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("redis-ping-scheduler"));
    /**
     * Single thread that runs waitForRedisReconnection; the constructor sets remove-on-cancel so a
     * cancelled recovery task leaves its queue at once.
     */
    private ScheduledThreadPoolExecutor reconnectionExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("redis-reconnect-scheduler"));
    /**
     * Handle of the current periodic recovery task; the task cancels it itself once recovery
     * succeeds.
     */
    private ScheduledFuture<?> reconnectionExecutorTask;

    /**
     * Updated on every exact-channel message on the subscription connection, pings included;
     * checkSub compares it with lastSentPingTimestamp.
     */
    private AtomicLong lastReceivedMessageTimestamp = new AtomicLong();
    /**
     * Time the last ping was published; initRedisSub resets it to zero, which checkSub treats as
     * no ping outstanding.
     */
    private AtomicLong lastSentPingTimestamp = new AtomicLong();

    /**
     * Connects the publisher first, then the subscriber. If the subscriber fails, the publisher is
     * closed and the subscriber's exception is rethrown, or the close failure is wrapped instead.
     * Health checks start only after both connections exist.
     */
    public RedisClientImpl(String redisHost, Integer redisPort) throws RedisException {
        this.redisHost = redisHost;
        this.redisPort = redisPort;

        executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new NamedThreadFactory("redis-process-message")));

        // Publisher must exist first so that a failing subscriber setup can close it in the catch
        // below.
        initRedisPub();
        try {
            initRedisSub();
            isConnected = true;
        } catch (RedisException e) {
            // close redisPub
            try {
                redisPub.close();
            } catch (IOException e1) {
                throw new RedisException(e1);
            }
            throw e;
        }
        // Without this, cancelled recovery tasks would stay in the executor queue until their next
        // scheduled time.
        reconnectionExecutor.setRemoveOnCancelPolicy(true);
        // First check after 5 seconds, then one second after each run ends; with fixed delay, a
        // slow check pushes the next one back instead of overlapping.
        this.pingScheduler.scheduleWithFixedDelay(this::checkRedisAvailability, 5, 1, TimeUnit.SECONDS);
    }

    /**
     * On failure the field keeps its previous value, because the constructor throws before the
     * assignment; the cause is logged and wrapped.
     */
    private void initRedisPub() throws RedisException {
        try {
            redisPub = new RedisClient(redisHost, redisPort, executorService);
        } catch (IOException | redis.client.RedisException e) {
            LOG.error(LogContext.newContext().errorCode(ErrorCode.REDIS_NOT_AVAILABLE), "Redis Pub : {} [{}:{}] : {}",
                    ErrorCode.REDIS_NOT_AVAILABLE.getMessage(), redisHost, redisPort, e.getMessage());
            throw new RedisException(e);
        }
        LOG.info(LogContext.empty(), "new PubSub (Redis) connection for publications : {} ({}:{})", redisPub, redisHost, redisPort);
    }

    /**
     * Registers the reply listener before subscribing so the ping channel's acknowledgement and
     * messages reach it.
     */
    private void initRedisSub() throws RedisException {
        try {
            redisSub = new RedisClient(redisHost, redisPort, executorService);
            redisSub.addListener(new PubSubReplyListener());
            // Fresh timestamps stop checkSub from failing on a new connection. With now=10000,
            // received=10000 and sent=0, the test 0 > 10000 is false, so it passes until a ping is
            // sent.
            lastReceivedMessageTimestamp.set(System.currentTimeMillis());
            lastSentPingTimestamp.set(0L);
            redisSub.subscribe(ping_topic);
        } catch (IOException | redis.client.RedisException e) {
            LOG.error(LogContext.newContext().errorCode(ErrorCode.REDIS_NOT_AVAILABLE), "Redis Sub : " + ErrorCode.REDIS_NOT_AVAILABLE.getMessage() + " : {}",
                    e.getMessage());
            // Closes whatever connection the field holds and nulls it, so close() and
            // resetRedisSub skip it later. A failure while closing is ignored because the original
            // error is thrown anyway.
            if (redisSub != null) {
                try {
                    redisSub.close();
                    redisSub = null;
                } catch (IOException e1) {
                    // Nothing to do
                }
            }
            throw new RedisException(e);
        }
        LOG.info(LogContext.empty(), "new PubSub (Redis) connection for subscriptions : {} ({}:{})", redisSub, redisHost, redisPort);
    }

    /**
     * Close errors on the old connection are ignored, since it is usually already broken. The
     * subscription maps are left untouched, so every registered listener survives the reconnect.
     */
    private void resetRedisSub() throws IOException {
        // closing current redisSub
        if (redisSub != null)
            try {

                redisSub.close();
            } catch (Exception e) {
                // nothing to do (closing already failing)
            }
        // Nulled before initRedisSub so a failed rebuild leaves no stale connection behind for
        // close().
        redisSub = null;

        // create new redisSub
        initRedisSub();

        // Must run after initRedisSub, because Redis subscriptions belong to a connection and the
        // new one starts with only the ping channel.
        refreshSubscriptions();
        refreshMultiTenantSubscriptions();
    }

    /**
     * Catches everything so one bad run cannot end the fixed-delay schedule; a
     * ScheduledExecutorService stops repeating a task that throws.
     */
    private synchronized void checkRedisAvailability() {
        try{
            // Sub is checked before pub. checkPub then stamps a new ping time, so the next run's
            // checkSub tests whether the ping published now came back within about a second.
            boolean isSubConnected = checkSub();
            boolean isPubConnected = checkPub();
            isConnected = isPubConnected && isSubConnected;
        }catch (Exception e){
            LOG.warn(LogContext.empty(), "unexpected exception : {}", e.toString());
        }
    }

    /**
     * Only a synchronous exception from the pipelined publish counts as failure; the reply future
     * is not awaited.
     */
    private boolean checkPub() {
        try {
            lastSentPingTimestamp.set(System.currentTimeMillis());
            // Publishes an empty payload; the message callback only uses it to refresh
            // lastReceivedMessageTimestamp.
            redisPub.pipeline().publish(ping_topic, "");
            return true;
        } catch (Exception e) {
            isConnected = false;
            LOG.error(LogContext.empty(), "RedisPub is unavailable : {}", e.getMessage());
            try {
                notifyListeners(new ShutdownException(e.getMessage()));
            } catch (Exception e1) {
                LOG.error(LogContext.empty(), String.format("Unexpected error while notifying shutdown listener: %s", e1.getMessage()), e1);
            }
            startRecovering("RedisPub unavailable");
            return false;
        }
    }

    /**
     * The test reduces to "last receipt is older than last ping". With ping at 1000, receipt at
     * 900 and now 2000, 1100 > 1000 marks it down. A receipt at 1005 gives 995 > 1000, false, so
     * it passes. Listeners are notified on every failing run, possibly many times while recovery
     * is pending.
     */
    private boolean checkSub() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastReceivedMessageTimestamp.get()) > (currentTime - lastSentPingTimestamp.get())) {
            LOG.warn(LogContext.empty(), "RedisSub is unavailable since {}ms, last received msg {}ms before  pingtopic : {}",
                    currentTime - lastSentPingTimestamp.get(),
                    currentTime - lastReceivedMessageTimestamp.get(), ping_topic );
            isConnected = false;
            try {
                notifyListeners(new ShutdownException("RedisSub is unavailable"));
            } catch (Exception e) {
                LOG.error(LogContext.empty(), String.format("Unexpected error while notifying shutdown listener: %s", e.getMessage()), e);
            }
            startRecovering("RedisPub unavailable");
            return false;
        }
        LOG.trace(LogContext.empty(), "RedisSub ok");
        return true;
    }

    /**
     * Runs the recovery task at once, then every 1000 ms until it cancels itself. getAndSet makes
     * repeated failing checks schedule it only once, and nothing is scheduled once the executor
     * has terminated.
     */
    private void startRecovering(String reason) {
        try {
            LOG.info(LogContext.empty(), "START Recovering Redis: {}", reason);

            // check for schedule recovery
            if (!reconnectionExecutor.isTerminated() && !waitingForReconnection.getAndSet(true)) {
                reconnectionExecutorTask = reconnectionExecutor.scheduleAtFixedRate(this::waitForRedisReconnection, 0, 1000, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            LOG.error(LogContext.empty(), String.format("Unexpected error while trying to recover Redis: %s", e.getMessage()), e);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Turns subscription acknowledgements into completed futures and turns messages into protobuf
     * decoding plus dispatch to handleMessage or handleSpecialMessage.
     */
    private class PubSubReplyListener implements ReplyListener {

        @Override
        public void subscribed(byte[] topic, int channels) {
            String topicStr = new String(topic, Charsets.UTF_8);
            if (topicStr.equals(ping_topic)) {
                return;
            }
            final String tenantId = MQImpl.extractTenantIdFromRoutingKey(topicStr);
            final LogContext logContext = LogContext.newContext().tenantId(tenantId);
            LOG.debug(logContext, "subscribe ack for pubsub topic {}", topicStr);
            SettableFuture<Void> future = onSubscribeCb.get(topicStr);
            if (future == null) {
                LOG.warn(logContext, "no callback for subscription on pubsub topic {}", topicStr);
            } else {
                future.set(null);
            }
        }

        @Override
        public void psubscribed(byte[] pattern, int channels) {
            String patternStr = new String(pattern, Charsets.UTF_8);
            final LogContext logContext = LogContext.newContext().tenantId("*");
            LOG.debug(logContext, "subscribe ack for pubsub pattern {}", patternStr);
            SettableFuture<Void> future = onSubscribeCb.get(patternStr);
            if (future == null) {
                LOG.warn(logContext, "no callback for subscription on pubsub pattern {}", patternStr);
            } else {
                future.set(null);
            }
        }


        @Override
        public void unsubscribed(byte[] topic, int channels) {
            String topicStr = new String(topic, Charsets.UTF_8);
            final String tenantId = MQImpl.extractTenantIdFromRoutingKey(topicStr);
            final LogContext logContext = LogContext.newContext().tenantId(tenantId);
            LOG.debug(logContext, "unsubscribe ack for pubsub topic {}", topicStr);
            SettableFuture<Void> future = onUnsubscribeCb.get(topicStr);
            if (future == null) {
                LOG.warn(logContext, "no callback for unsubscription on {}", topicStr);
            } else {
                future.set(null);
            }
        }

        @Override
        public void punsubscribed(byte[] pattern, int channels) {
            String patternStr = new String(pattern, Charsets.UTF_8);
            final LogContext logContext = LogContext.newContext().tenantId("*");
            LOG.debug(logContext, "unsubscribe ack for pubsub pattern {}", patternStr);
            SettableFuture<Void> future = onUnsubscribeCb.get(patternStr);
            if (future == null) {
                LOG.warn(logContext, "no callback for unsubscription on {}", patternStr);
            } else {
                future.set(null);
            }
        }

        @Override
        public void message(byte[] topic, byte[] data) {
            // Stamped before the ping filter, so a returning ping counts as proof that the
            // subscription connection is alive.
            lastReceivedMessageTimestamp.set(System.currentTimeMillis());
            String topicStr = new String(topic, Charsets.UTF_8);
            if (topicStr.equals(ping_topic)) {
                return;
            }
            try {
                Iaes.Message msg = Iaes.Message.parseFrom(data);
                handleMessage(topicStr, msg);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn(LogContext.empty(), "invalid protobuf message {}", e.getMessage());
            } catch (Exception e) {
                LOG.warn(LogContext.empty(), "unexpected exception {}", e.getMessage());
            }
        }

        @Override
        public void pmessage(byte[] pattern, byte[] channel, byte[] message) {
            String patternStr = new String(pattern, Charsets.UTF_8);
            String topicStr = new String(channel, Charsets.UTF_8);
            try {
                Iaes.Message msg = Iaes.Message.parseFrom(message);
                handleSpecialMessage(patternStr, topicStr, msg);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn(LogContext.empty(), "invalid protobuf message {}", e.getMessage());
            } catch (Exception e) {
                LOG.warn(LogContext.empty(), "unexpected exception {}", e.getMessage());
            }
        }
    }

    /**
     * Each listener gets its own context carrying the session's log context enriched with the
     * tenant and message. Iteration is over a ConcurrentHashMap, so concurrent subscribe or
     * unsubscribe does not throw.
     */
    private void deliverMessage(LogContext logCtx, String tenantId, String topic, Iaes.Message message, Map<MQSession, PubSubListener> matchingSubs) {
        LOG.debug(logCtx, "calling the {} listeners...", matchingSubs.size());
        for (Map.Entry<MQSession, PubSubListener> sub : matchingSubs.entrySet()) {
            MQSession mqSession = sub.getKey();
            final LogContext sessionLogContext = MQUtils.enrichLogContextWithMessage(
                    mqSession.getLogContext(),
                    tenantId,
                    message
            );
            final PubSubMessageContext context = new PubSubMessageContext(
                    mqSession,
                    sessionLogContext,
                    tenantId,
                    topic
            );
            // An exception from one listener is logged and the remaining listeners are still
            // called.
            try {
                sub.getValue().onPubSubMessage(context, message);
            } catch (Exception e) {
                LOG.warn(logCtx, "error in PubSubListener : {}", e.toString());
            }
        }
    }

    /**
     * Unlike handleMessage, it sets no Context values and logs under tenant "*".
     */
    public void handleSpecialMessage(String redisPattern, String redisTopic, Iaes.Message message) {
        // Tenant comes from the concrete channel, not the pattern, so listeners see the tenant the
        // message was published for.
        String tenantId = MQImpl.extractTenantIdFromRoutingKey(redisTopic);

        String topic = MQImpl.extractTopicFromRoutingKey(redisTopic);
        final LogContext logContext = LogContext.newContext().tenantId("*");
        LOG.debug(logContext, "handle message on redis channel {} (topic: {})", redisTopic, topic);
        Map<MQSession, PubSubListener> subs = multiTenantSubscriptions.get(redisPattern);
        // A message for a pattern with no local entry triggers PUNSUBSCRIBE, so Redis stops
        // sending it.
        if (subs == null) {
            LOG.warn(logContext, "received message for unsubscribed pattern '{}' => unsubscribe", redisPattern);
            redisSub.punsubscribe(redisPattern);
        } else {
            deliverMessage(logContext, tenantId, topic, message, subs);
        }

    }
    /**
     * Fills Context from the message for the length of delivery and clears it afterwards, so
     * listener code running on this thread can read tenant and correlation data.
     */
    public void handleMessage(String redisTopic, Iaes.Message message) {
        String tenantId = MQImpl.extractTenantIdFromRoutingKey(redisTopic);

        String topic = MQImpl.extractTopicFromRoutingKey(redisTopic);
        final LogContext logContext = LogContext.newContext().tenantId(tenantId);

        // Called before delivery so the values are in place while listeners run.
        setContext(tenantId, message);

        LOG.debug(logContext, "handle message on redis channel {} (topic: {})", redisTopic, topic);
        Map<MQSession, PubSubListener> subs = subscriptions.get(redisTopic);
        if (subs == null) {
            LOG.warn(logContext, "received message for unsubscribed topic '{}' => unsubscribe", redisTopic);
            redisSub.unsubscribe(redisTopic);
        } else {
            deliverMessage(logContext, tenantId, topic, message, subs);
        }

        // Clears the values set above so they do not carry over to the next message handled on
        // this thread.
        Context.clean();
    }

    /**
     * Detaches a closing session from every channel and pattern. Failures on one topic are logged
     * and the rest still run.
     */
    public void handleSessionClose(MQSession session) {
        LOG.info(session.getLogContext(), "session close {}", session);

        // Keys are cut back to the plain topic because the unsubscribe methods rebuild the Redis
        // key from the session's tenant and the topic. Collecting first keeps the removals out of
        // the iteration.
        List<String> topicToUnsub = new LinkedList<>();
        for (Map.Entry<String, Map<MQSession, PubSubListener>> e : subscriptions.entrySet()) {
            if (e.getValue().containsKey(session)) {
                String topic = MQImpl.extractTopicFromRoutingKey(e.getKey());
                topicToUnsub.add(topic);
            }
        }
        for (String topic : topicToUnsub) {
            try {
                sessionUnsubscribe(session, topic);
            } catch (IOException | redis.client.RedisException e) {
                LOG.warn(session.getLogContext(), "error on unsub {} on session {} : {}", topic, session, e.getMessage());
            }
        }

        // Same list reused for patterns; cross-tenant keys are also cut to their topic, since
        // multiTenantUnsubscribe rebuilds the pattern itself.
        topicToUnsub.clear();
        for (Map.Entry<String, Map<MQSession, PubSubListener>> e : multiTenantSubscriptions.entrySet()) {
            if (e.getValue().containsKey(session)) {
                String topic = MQImpl.extractTopicFromRoutingKey(e.getKey());
                topicToUnsub.add(topic);
            }
        }
        for (String topic : topicToUnsub) {
            try {
                multiTenantUnsubscribe(session, topic);
            } catch (IOException | redis.client.RedisException e) {
                LOG.warn(session.getLogContext(), "error on unsub {} on session {} : {}", topic, session, e.getMessage());
            }
        }
    }

    /**
     * Resolves to true when at least one subscriber connection received the message. A synchronous
     * client error is wrapped and thrown; later failures arrive through the future.
     */
    public ListenableFuture<Boolean> publish(String tenantId, String topic, Iaes.Message message) throws RedisException {
        LogContext logContext = MQUtils.newMessageLogContext(tenantId, message);

        String topicKey = MQImpl.generateRedisTopic(tenantId, topic);
        LOG.debug(logContext, "publishing on redis channel {}", topicKey);
        byte[] data = message.toByteArray();
        try {
            // The publish is pipelined, so this call returns a future for the integer reply
            // without waiting on the server.
            ListenableFuture<IntegerReply> redisPubFuture = redisPub.pipeline().publish(topicKey, data);
            return Futures.transform(redisPubFuture, new Function<IntegerReply, Boolean>() {
                @Override
                public Boolean apply(IntegerReply integerReply) {
                    // PUBLISH replies with the number of receiving clients: a reply of 2 gives
                    // true, a reply of 0 gives false.
                    return (integerReply.data() > 0);
                }
            });
        } catch (redis.client.RedisException e) {
            LOG.error(logContext, "redis PUBLISH failed {}", e.getMessage());
            throw new RedisException(e);
        }
    }

    /**
     * Always sends SUBSCRIBE, even when the channel is already active, so Redis acknowledges again
     * and the new future completes. The returned future completes on that acknowledgement.
     */
    public ListenableFuture<Void> sessionSubscribe(MQSessionImpl session, String topic,
                                                                               PubSubListener listener) {
        String pubSubTopicKey = MQImpl.generateRedisTopic(session.getTenantId(), topic);

        SettableFuture<Void> f = SettableFuture.create();

        LOG.info(session.getLogContext(), "PUBSUB subscribe => creating subscription on Redis for topic {}", pubSubTopicKey);

        // The inner map is created on the first subscribe for a channel; later sessions share it.
        if (!subscriptions.containsKey(pubSubTopicKey)) {
            subscriptions.put(pubSubTopicKey, new ConcurrentHashMap<MQSession, PubSubListener>());
        } else {
            LOG.info(session.getLogContext(), "PUBSUB subscribe => subscription was already active on Redis for topic {}", pubSubTopicKey);
        }
        // A null listener subscribes the channel in Redis without registering the session.
        if (listener != null) {
            subscriptions.get(pubSubTopicKey).put(session, listener);
        }
        // Registered before SUBSCRIBE is sent, so the acknowledgement cannot arrive before its
        // future exists.
        onSubscribeCb.put(pubSubTopicKey, f);
        // The channel is sent as UTF-8 bytes, matching the UTF-8 decoding in the reply listener.
        redisSub.subscribe(new Object[]{pubSubTopicKey.getBytes(Charsets.UTF_8)});

        return f;
    }

    /**
     * Throws if the channel or this session is unknown. Redis is unsubscribed only when the last
     * session leaves.
     */
    public ListenableFuture<Void> sessionUnsubscribe(MQSession session, String topic) throws RedisException {
        String redisTopic = MQImpl.generateRedisTopic(session.getTenantId(), topic);
        LOG.debug(session.getLogContext(), "unsubscribe from redis channel {}", redisTopic);
        Map<MQSession, PubSubListener> matchingSubs = subscriptions.get(redisTopic);
        if (matchingSubs == null) {
            throw new RedisException("unknown subscription (unknown redis subscription '" + redisTopic + "')");
        }

        // Removing first means a repeated call for the same session lands in the exception below.
        if (matchingSubs.remove(session) == null) {
            throw new RedisException("unknown subscription (for this session)");
        }

        SettableFuture<Void> f = SettableFuture.create();

        // Last session gone: the future completes on the UNSUBSCRIBE acknowledgement. Otherwise it
        // is completed right away in the else branch.
        if (matchingSubs.isEmpty()) {
            LOG.info(session.getLogContext(), "unsubscribing => really closing subscription on Redis");
            onUnsubscribeCb.put(redisTopic, f);
            try {
                redisSub.unsubscribe(new Object[]{redisTopic.getBytes(Charsets.UTF_8)});
            } catch (redis.client.RedisException e) {
                LOG.warn(LogContext.empty(), "error unsubscribing redis topic {} for session {} : {}",
                        redisTopic, session.getSessionId(), e.getMessage());
            }
            // Removed even when the UNSUBSCRIBE command failed, because the failure above is only
            // logged.
            subscriptions.remove(redisTopic);
        } else {
            LOG.info(session.getLogContext(), "PUBSUB unsubscribe => other active subscriptions on same topic, so keeping the Redis subscription");
            f.set(null);
        }

        return f;
    }

    /**
     * Issues one SUBSCRIBE per listener entry, so a channel held by three sessions is subscribed
     * three times. Returns null.
     */
    private ListenableFuture<Void> refreshSubscriptions() {
        for (Map.Entry<String, Map<MQSession, PubSubListener>> topicEntry : subscriptions.entrySet()) {
            for (Map.Entry<MQSession, PubSubListener> subEntry : topicEntry.getValue().entrySet()) {
                LOG.debug(subEntry.getKey().getLogContext(), "Refreshing redis topic {} for listener {}",
                        topicEntry.getKey(),  subEntry.getValue());

                // No future is registered here; acknowledgements find whatever future is already
                // in onSubscribeCb for the key.
                redisSub.subscribe(new Object[]{topicEntry.getKey().getBytes(Charsets.UTF_8)});
            }
        }
        return null;
    }

    /**
     * Sends PSUBSCRIBE only for a pattern's first listener; later subscribers get a future that is
     * already complete.
     */
    public ListenableFuture<Void> multiTenantSubscribe(MQSession session, String topic,
                                                       PubSubListener listener) {
        String pattern = MQImpl.generateRedisTopic("*", topic);

        SettableFuture<Void> f = SettableFuture.create();

        Map<MQSession, PubSubListener> listenersMap = multiTenantSubscriptions.get(pattern);
        // First listener for this pattern: the map entry and pending future are registered before
        // PSUBSCRIBE is sent.
        if (listenersMap == null) {
            LOG.info(session.getLogContext(), "PUBSUB subscribe => creating subscription on Redis for pattern {}", pattern);
            listenersMap = new ConcurrentHashMap<>();
            multiTenantSubscriptions.put(pattern, listenersMap);
            onSubscribeCb.put(pattern, f);
            redisSub.psubscribe(new Object[]{pattern.getBytes(Charsets.UTF_8)});
        } else {
            LOG.info(session.getLogContext(), "PUBSUB subscribe => subscription already active on Redis for pattern {}", pattern);
            f.set(null); // we can return nothing as the subscription has already been issued.
        }

        // A session subscribing again to the same pattern replaces its earlier listener.
        listenersMap.put(session, listener);

        return f;
    }

    /**
     * Mirror of sessionUnsubscribe for patterns, but it signals unknown subscriptions with
     * IOException.
     */
    public ListenableFuture<Void> multiTenantUnsubscribe(MQSession session, String topic) throws IOException {
        // same pattern as built by multiTenantSubscribe
        String redisPattern = MQImpl.generateRedisTopic("*", topic);
        LOG.debug(session.getLogContext(), "unsubscribe from redis pattern {}", redisPattern);

        Map<MQSession, PubSubListener> listenersMap = multiTenantSubscriptions.get(redisPattern);
        if (listenersMap == null) {
            throw new IOException("unknown subscription (unknown redis subscription '" + redisPattern + "')");
        }

        if (listenersMap.remove(session) == null) {
            throw new IOException("unknown subscription (for this session)");
        }

        SettableFuture<Void> f = SettableFuture.create();

        // PUNSUBSCRIBE is sent only when no listener is left; a failure is logged and the entry is
        // still removed.
        if (listenersMap.isEmpty()) {
            LOG.info(session.getLogContext(), "unsubscribing => really closing subscription on Redis");
            onUnsubscribeCb.put(redisPattern, f);
            try {
                redisSub.punsubscribe(new Object[]{redisPattern.getBytes(Charsets.UTF_8)});
            } catch (redis.client.RedisException e) {
                LOG.warn(LogContext.empty(), "error unsubscribing redis pattern {} for session {} : {}",
                        redisPattern, session.getSessionId(), e.getMessage());
            }
            multiTenantSubscriptions.remove(redisPattern);
        } else {
            LOG.info(session.getLogContext(), "PUBSUB unsubscribe => other active subscriptions on same topic, so keeping the Redis subscription");
            f.set(null); // other listeners still use the Redis subscription
        }

        return f;
    }

    /**
     * One PSUBSCRIBE per listener entry on the new subscription connection; returns null.
     */
    private ListenableFuture<Void> refreshMultiTenantSubscriptions() {
        for (Map.Entry<String, Map<MQSession, PubSubListener>> topicEntry : multiTenantSubscriptions.entrySet()) {
            for (Map.Entry<MQSession, PubSubListener> subEntry : topicEntry.getValue().entrySet()) {
                LOG.debug(subEntry.getKey().getLogContext(), "Refreshing multi-tenant redis topic {} for listener {}",
                        topicEntry.getKey(),  subEntry.getValue());
                redisSub.psubscribe(new Object[]{topicEntry.getKey().getBytes(Charsets.UTF_8)});
            }
        }
        return null;
    }

    /**
     * Each close failure is logged so the later steps still run. The executors are shut down
     * without waiting for running tasks.
     */
    @Override
    public void close() throws IOException {
        LOG.info(LogContext.empty(), "Closing RedisClient");

        LOG.info(LogContext.empty(), "closing Redis 'pub' connection...");
        try {
            redisPub.close();
        } catch (redis.client.RedisException | IOException e) {
            LOG.warn(LogContext.empty(), "error closing redis 'pub' connection : {}", e.getMessage());
        }

        LOG.info(LogContext.empty(), "closing Redis 'sub' connection...");
        try {
            // The subscription connection can be null after a failed rebuild in resetRedisSub.
            if (redisSub != null) {
                redisSub.close();
            }
        } catch (redis.client.RedisException | IOException e) {
            LOG.warn(LogContext.empty(), "error closing redis 'sub' connection : {}", e.getMessage());
        }

        // Stops the ping checks and the recovery task before the shared pool goes away.
        pingScheduler.shutdown();
        reconnectionExecutor.shutdown();

        // TODO await a clean close
        LOG.info(LogContext.empty(), "stopping executor service...");
        executorService.shutdown();
        LOG.info(LogContext.empty(), "RedisClient CLOSED");
    }

    /**
     * Plain HashSet, so adding while notifyListeners iterates on the ping thread is not
     * coordinated.
     */
    @Override
    public void addShutdownListener(ShutdownListener listener) {
        shutdownListeners.add(listener);
    }

    /**
     * An exception from a listener stops the loop and propagates; the health checks catch and log
     * it.
     */
    @Override
    public void notifyListeners(ShutdownException e) {
        for (ShutdownListener listener : shutdownListeners) {
            listener.onShutdown(e);
        }
    }

    @Override
    public void removeShutdownListener(ShutdownListener listener) {
        shutdownListeners.remove(listener);
    }

    /**
     * Clears earlier entries, then stores tenant, correlation id as a string, API key id and user
     * id from the message.
     */
    private void setContext(String tenantId, Iaes.Message message) {
        Context.clean();
        Context.put(Context.ContextKey.CONTEXT_KEY_TENANT_ID, tenantId);
        Context.put(Context.ContextKey.CONTEXT_KEY_CORRELATION_ID, String.valueOf(message.getCorrelationId()));
        Context.put(Context.ContextKey.CONTEXT_KEY_APIKEY_ID, message.getApiKeyId());
        Context.put(Context.ContextKey.CONTEXT_KEY_USER_ID, message.getUserId());
    }
/*-------------------------------------------------------------------------------------------------------*/
/*---------------------------------------Recovery section---------------------------------------------------*/
/*-------------------------------------------------------------------------------------------------------*/

    @Override
    public void addRecoveryListener(RecoveryListener listener) {
        // Listeners receive this client in onConnectionRecovery after a successful reconnect.
        recoveryListeners.add(listener);
    }

    /**
     * Each listener is called in its own try block, so one failure does not keep later listeners
     * from being notified.
     */
    @Override
    public void notifyRecoveryListeners() {
        int nbListener = (recoveryListeners != null) ? recoveryListeners.size() : 0;
        LOG.info(LogContext.empty(), "notify {} RecoveryListeners", nbListener);
        for (RecoveryListener listener : recoveryListeners) {
            try {
                listener.onConnectionRecovery(this);
            } catch (Exception e) {
                LOG.info(LogContext.empty(), "notify {} RecoveryListeners exception: {}", listener.getClass().getName(), e.getMessage());
            }
        }
    }

    @Override
    public void removeRecoveryListener(RecoveryListener listener) {
        recoveryListeners.remove(listener);
    }

    /**
     * Runs on the recovery schedule until it succeeds. The order is: replace and ping the
     * publisher to prove the server answers, rebuild the subscriber and re-issue all
     * subscriptions, clear the flag, cancel the task, mark connected, notify listeners. Any
     * failure leaves the flag set, so the next tick retries. Throwable is caught too, since a
     * throwing periodic task would stop repeating.
     */
    private synchronized void waitForRedisReconnection() {
        LOG.debug(LogContext.empty(), "checking for redis reconnection");
        try {
            try {
                // The old publisher is closed before a new one replaces the field; close errors
                // are ignored because the connection is usually already broken.
                redisPub.close();
            } catch (Exception e) {
                // nothing to do (closing already failing)
            }
            // If this throws, redisPub still points at the connection closed just above, and the
            // next tick closes and retries it.
            initRedisPub();
            // Perform a PING to test connection
            redisPub.ping();
            // --- At this step we are sure that redis is back
            LOG.info(LogContext.empty(), "redis connection is back !");

            // recreate new subscription connection
            resetRedisSub();

            // --- we stop this recovery task ---
            waitingForReconnection.set(false);
            // Cancelling stops further runs only; the rest of this run still completes.
            reconnectionExecutorTask.cancel(true);
            // now connections are available
            isConnected = true;
            // notify listeners that recovery has done.
            notifyRecoveryListeners();
        } catch (Exception e) {
            LOG.info(LogContext.empty(), String.format("redis connection is still down or recovery has failed... - %s", e.getMessage()));
            LOG.debug(LogContext.empty(), "recovery attempt failed stack", e);
        } catch (Throwable e) {
            // Same handling as above for Errors, which the Exception branch does not catch.
            LOG.info(LogContext.empty(), String.format("redis connection is still down or recovery has failed... - %s", e.getMessage()));
            LOG.debug(LogContext.empty(), "recovery attempt failed stack", e);
        }
    }
}
