/*
 * Manages one RabbitMQ connection for the messaging client. The constructor opens it, declares the
 * router exchange, builds two publishers (one with broker confirms, one without) and only then
 * marks the client ready. FIFO publishes and confirmed router publishes go through the confirmed
 * publisher, and plain router publishes go through the no-ack one. Every subscribe or unsubscribe
 * first fetches or creates a consumption session, keyed by tenant and session id, in one of two
 * maps. On a connection shutdown both maps are closed and emptied and the client's own shutdown
 * listeners are told; on automatic recovery its recovery listeners are told and readiness is
 * restored.
 */
package com.orange.iaes.client.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.orange.iaes.client.Iaes;
import com.orange.iaes.client.MQSession;
import com.orange.iaes.client.ShutdownException;
import com.orange.iaes.client.ShutdownNotifier;
import com.orange.iaes.client.exception.RabbitMqException;
import com.orange.iaes.client.fifo.FifoListener;
import com.orange.iaes.client.recovery.RecoveryNotifier;
import com.orange.iaes.client.router.RouterListener;
import com.orange.iaes.client.util.MQPropertyUtils;
import com.orange.iaes.commons.utils.CheckParametersUtils;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmqClient implements Closeable, ShutdownListener, ShutdownNotifier,
		RecoveryListener, RecoveryNotifier {
    
	private static final Logger log = LoggerFactory.getLogger(RmqClient.class);
	
	private final Connection connection;
	private final RmqConfirmedPublisherSession confirmedPublisher;
	private final RmqNoAckPublisherSession noAckPublisher;
    private final int rmqQos;
    /**
     * These are plain HashSets with no locking, so adding the same listener twice keeps a single
     * entry.
     */
    private final Set<com.orange.iaes.client.ShutdownListener> shutdownListeners = new HashSet<>();
    private final Set<com.orange.iaes.client.recovery.RecoveryListener> recoveryListeners = new HashSet<>();
    /**
     * Keyed by MQImpl.generateSessionKey(tenantId, sessionId). The same key may exist in both
     * maps, which is why closeSession checks both.
     */
    protected final Map<String, RmqConsumptionSession> sessions = new ConcurrentHashMap<>();
    protected final Map<String, RmqConsumptionSession> multiTenantSessions = new ConcurrentHashMap<>();
    /**
     * Set true only once the connection, exchange and both publishers exist, false on close or
     * shutdown, and true again after recovery. isReady also requires the connection to be open.
     */
    private AtomicBoolean readyToServe = new AtomicBoolean(false);
	
	RmqClient(final ConnectionFactory rmqConnectionFactory, List<String> rmqAddresses, int rmqQos) throws RabbitMqException {
		try {
            CheckParametersUtils.checkNotNull(rmqConnectionFactory, "rabbit connection factory");
            this.rmqQos=rmqQos;
            String factoryName=rmqConnectionFactory.getClass().getSimpleName();


            log.debug("trying connecting for FIFO using '{}' with following addresses: {}", factoryName, rmqAddresses);
            // The address strings are turned into an Address array so the factory can try each
            // broker in turn.
            Address[] addresses = MQPropertyUtils.extractRabbitMQAddresses(rmqAddresses);
			connection = rmqConnectionFactory.newConnection(addresses);
            log.info("new FIFO (RabbitMQ) connection {} from [{}]", connection, addresses);
			// Registering before any channel work means a shutdown during the remaining setup
			// already reaches shutdownCompleted.
			connection.addShutdownListener(this);
			// Only a connection that implements Recoverable reports automatic recovery, so
			// handleRecovery is never called on any other kind.
			if(Recoverable.class.isAssignableFrom(connection.getClass())) {
				Recoverable recoverableConnection = (Recoverable) connection;
				recoverableConnection.addRecoveryListener(this);
			}

			try {
				initRabbitMQ(connection);
				confirmedPublisher=new RmqConfirmedPublisherSession(connection, this.rmqQos);
				noAckPublisher=new RmqNoAckPublisherSession(connection, this.rmqQos);
			} catch (IOException e) {
				// Aborting drops the half-built connection instead of leaving it open with no
				// client owning it. The exception is then wrapped below.
				connection.abort();
				throw e;
			}
			readyToServe.set(true);
		} catch (IOException | TimeoutException e) {
		    String exMsg = String.format("RMQ client connection [addresses: %s] error. Type: %s Message: %s", rmqAddresses,
			                                e.getClass().getSimpleName(), e.getMessage());
	        throw new RabbitMqException(exMsg, e);
		}
	}

	public Connection getConnection() {return connection;}

	/**
	 * Uses a short-lived channel just to declare the router exchange, with durable set to true.
	 * Declaring an exchange that already exists with the same settings succeeds, so every client
	 * can run this on startup.
	 */
	private void initRabbitMQ(final Connection connection) throws RabbitMqException {
		try {
			final Channel channel = connection.createChannel();
			channel.exchangeDeclare(Constants.RMQ_EXCHANGE_ROUTER, Constants.RMQ_EXCHANGE_EVENTS_TYPE, true);
			channel.close();
		} catch (ShutdownSignalException | IOException | TimeoutException e) {
			throw new RabbitMqException(e);
		}
	}

	/**
	 * This is a synchronized get-or-create. Without the lock, two threads subscribing for the same
	 * tenant and session could each build a consumption session on the connection, and one of them
	 * would be lost from the map.
	 */
	private synchronized RmqConsumptionSession checkSessionRegistration(final MQSession session) {
		final String clientId = session.getTenantId();
		final String sessionId = session.getSessionId();
        final String key = MQImpl.generateSessionKey(clientId, sessionId);
        RmqConsumptionSession rmqConsumptionSession = sessions.get(key);
		if (rmqConsumptionSession==null) {
			rmqConsumptionSession = 
					new RmqConsumptionSession(session, connection, rmqQos);
			sessions.put(key, rmqConsumptionSession);
        }
		return rmqConsumptionSession;
	}
	
	/**
	 * Same get-or-create as checkSessionRegistration but on multiTenantSessions, so a multi-tenant
	 * session never shares a consumption session with a regular one under the same key.
	 */
	private synchronized RmqConsumptionSession checkMultiTenantSessionRegistration(final MQSession session) {
	    final String clientId = session.getTenantId();
        final String sessionId = session.getSessionId();
        final String key = MQImpl.generateSessionKey(clientId, sessionId);
	    RmqConsumptionSession rmqConsumptionSession = multiTenantSessions.get(key);
	    if (rmqConsumptionSession==null) {
            rmqConsumptionSession = 
                    new RmqConsumptionSession(session, connection, rmqQos);
            multiTenantSessions.put(key, rmqConsumptionSession);
        }
	    return rmqConsumptionSession;
	}
	
	@Override
	public
	void close() throws IOException {
	    // Readiness is cleared first so isReady reports false while the sessions and publishers
	    // are being torn down.
	    readyToServe.set(false);
	    closeConsumersAndClearSessions();
        // Publisher close failures are swallowed so that the connection below is still closed.
        Closeable safeConfirmedPublisher = confirmedPublisher;
        if(safeConfirmedPublisher!=null) {
        	closeAndSwallowRmqException(safeConfirmedPublisher);
        }
        Closeable safeNoAckPublisher = noAckPublisher;
        if(safeNoAckPublisher!=null) {
        	closeAndSwallowRmqException(safeNoAckPublisher);
        }
        if((connection!=null)&& connection.isOpen()) {
            log.debug("closing connection to RabbitMQ");
            try {
				connection.close();
			} catch (AlreadyClosedException e) {
				throw new IOException(e);
			}
        }
	}

	/**
	 * 'close' the argument closeable and swallow any exception that might occur
	 * 
	 * @param c closeable to be closed
	 */
	private static void closeAndSwallowRmqException(Closeable c) {
		try {
			c.close();
		} catch(IOException|ShutdownSignalException ignored) {
			// ignored on purpose
		}
	}

    /**
     * Each matching session is closed before it is removed from its map. If close throws, the
     * entry stays in the map and the multi-tenant map is not checked.
     */
    @SuppressWarnings("WeakerAccess")
	void closeSession(MQSession session) throws IOException {
        final String clientId = session.getTenantId();
        final String sessionId = session.getSessionId();
        final String key = MQImpl.generateSessionKey(clientId, sessionId);
        RmqConsumptionSession rmqConsumptionSession = sessions.get(key);
        if(rmqConsumptionSession!=null) {
        	rmqConsumptionSession.close();
        	sessions.remove(key);
        }
        RmqConsumptionSession rmqMultiTenantConsumptionSession = multiTenantSessions.get(key);
        if(rmqMultiTenantConsumptionSession!=null) {
        	rmqMultiTenantConsumptionSession.close();
        	multiTenantSessions.remove(key);
        }
    }

	/**
	 * The returned future completes when the broker confirms, returns or rejects the message (see
	 * RmqConfirmedPublisherSession).
	 */
	public
	ListenableFuture<Boolean> fifoPublish(String tenantId, String topic, Iaes.Message message) throws RabbitMqException {
		return confirmedPublisher.fifoPublish(tenantId, topic, message);
	}

	public
	ListenableFuture<Void> fifoSubscribe(final MQSessionImpl session, String topic, FifoListener listener) {
        RmqConsumptionSession rmqConsumptionSession = checkSessionRegistration(session);
		return rmqConsumptionSession.fifoSubscribe(topic, listener);
	}

	public
	ListenableFuture<Void> fifoUnsubscribe(final MQSessionImpl session, String topic) throws IOException {
        // Because the session is fetched through checkSessionRegistration, unsubscribing for a
        // session that was never registered first creates an empty consumption session.
        RmqConsumptionSession rmqConsumptionSession = checkSessionRegistration(session);
		return rmqConsumptionSession.fifoUnsubscribe(topic);
	}

    /**
     * Fire-and-forget: this goes through the publisher without confirms, so the caller gets no
     * outcome. routerPublishConfirm is the confirmed variant.
     */
    public
    void routerPublish(String tenantId, String key, Iaes.Message message) throws IOException {
        noAckPublisher.routerPublish(tenantId, key, message);
    }

	ListenableFuture<Boolean> routerPublishConfirm(String tenantId, String key, Iaes.Message message) throws IOException {
		return confirmedPublisher.routerPublish(tenantId, key, message);
	}

    public
    ListenableFuture<Void> routerSubscribe(MQSessionImpl session, String key, RouterListener listener, String consumerId) throws IOException {
        RmqConsumptionSession rmqConsumptionSession = checkSessionRegistration(session);
        return rmqConsumptionSession.routerSubscribe(key, listener, consumerId);
    }

    public
    ListenableFuture<Void> routerUnsubscribe(MQSessionImpl session, String key, String consumerId) throws IOException {
        RmqConsumptionSession rmqConsumptionSession = checkSessionRegistration(session);
        return rmqConsumptionSession.routerUnsubscribe(key, consumerId);
    }
    
    ListenableFuture<Void> multiTenantRouterSubscribe(MultiTenantMQSessionImpl session, String key, RouterListener listener, String consumerId) throws IOException {
        RmqConsumptionSession rmqConsumptionSession = checkMultiTenantSessionRegistration(session);
        return rmqConsumptionSession.routerSubscribe(key, listener,consumerId);
    }
    
    ListenableFuture<Void> multiTenantRouterUnsubscribe(MultiTenantMQSessionImpl session, String key, String consumerId) throws IOException {
        RmqConsumptionSession rmqConsumptionSession = checkMultiTenantSessionRegistration(session);
        return rmqConsumptionSession.routerUnsubscribe(key, consumerId);
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException e) {
        readyToServe.set(false);
        log.info("RabbitMQ shutdown signal received: {}",e.getLocalizedMessage());
        closeConsumersAndClearSessions();
        log.info("notified of shutdown from RabbitMQ");
        notifyListeners(new ShutdownException("fifo shutdown", e));
    }

    @Override
    public void addShutdownListener(com.orange.iaes.client.ShutdownListener listener) {
        shutdownListeners.add(listener);
    }

    @Override
    public void addRecoveryListener(com.orange.iaes.client.recovery.RecoveryListener listener) {
        recoveryListeners.add(listener);
    }

    @Override
    public void notifyListeners(ShutdownException e) {
        for(com.orange.iaes.client.ShutdownListener listener : shutdownListeners)
            listener.onShutdown(e);
    }

    @Override
    public void removeShutdownListener(com.orange.iaes.client.ShutdownListener listener) {
        shutdownListeners.remove(listener);
    }

    @Override
    public void removeRecoveryListener(com.orange.iaes.client.recovery.RecoveryListener listener) {
        recoveryListeners.remove(listener);
    }

    @Override
    public void handleRecovery(Recoverable recoverable) {
        // Listeners run before readiness is restored, so isReady() still returns false inside
        // onConnectionRecovery. Since shutdown emptied both maps, any subscribe after recovery
        // builds fresh consumption sessions on the recovered connection.
        notifyRecoveryListeners();
        readyToServe.set(true);
    }

    /**
     * Nothing to do when recovery begins; readiness was already cleared by the shutdown that
     * preceded it.
     */
    @Override
    public void handleRecoveryStarted(Recoverable recoverable) {

    }

    @Override
    public void notifyRecoveryListeners() {
        for(com.orange.iaes.client.recovery.RecoveryListener listener : recoveryListeners)
            listener.onConnectionRecovery(this);
    }

    /**
     * A failing close on one session is logged and skipped so that the others are still closed.
     * Each map is emptied only after all of its sessions have been tried.
     */
    private void closeConsumersAndClearSessions() {
        log.info("clear deprecated sessions");
        multiTenantSessions.forEach((sessId, consumer) -> {
            try {
                consumer.close();
            } catch (Exception ee) {
                log.info("remove {} consumer {} exception: {}",sessId, consumer, ee.getMessage());
                log.debug("stacktrace",ee);
            }
        });
        multiTenantSessions.clear();

        sessions.forEach((sessId, consumer) -> {
            try {
                consumer.close();
            } catch (Exception ee) {
                log.info("remove {} consumer {} exception: {}",sessId, consumer, ee.getMessage());
                log.debug("stacktrace",ee);
            }
        });
        sessions.clear();
    }

    /**
     * Both conditions are needed: the flag alone can still be true in the window before a shutdown
     * notification arrives.
     */
    boolean isReady(){ return readyToServe.get() && connection.isOpen(); }

    /**
     * Returns the live map, not a copy, so callers see later registrations and removals.
     */
    public Map<String ,RmqConsumptionSession> getSessions() { return sessions; }

    public Map<String, RmqConsumptionSession> getMultiTenantSessions(){ return multiTenantSessions; }
}
