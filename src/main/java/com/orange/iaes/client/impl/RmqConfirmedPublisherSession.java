/*
 * Publishes messages on a single channel in publisher-confirm mode and gives each caller a future
 * that the broker's answer completes. The future gets true on ack, false when a mandatory message
 * comes back unroutable, and an IOException on nack or when the channel or session closes first.
 * Each publish records the channel's next sequence number as its delivery tag in a map before
 * sending, and the confirm and return callbacks look that tag up to complete and drop the entry.
 * Publishing is synchronized so tags and sends stay paired, and a closed channel is replaced on
 * the next publish after its pending futures are failed.
 */
package com.orange.iaes.client.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.orange.iaes.client.Iaes;
import com.orange.iaes.client.TopicType;
import com.orange.iaes.client.exception.RabbitMqException;
import com.orange.iaes.logging.LogContext;
import com.orange.iaes.logging.Logger;
import com.orange.iaes.logging.LoggerFactory;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.beans.ConstructorProperties;
import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class RmqConfirmedPublisherSession implements ConfirmListener, ReturnListener, Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(RmqConfirmedPublisherSession.class);

    protected final Connection connection;
    protected final int qos;

    protected Channel channel;

    /**
     * Pairs a pending publication's future with its topic type. The type is only used in the log
     * line for returned messages.
     */
    public static class PubCallback {
        public SettableFuture<Boolean> future;
        public TopicType topicType;

        @ConstructorProperties({"future", "topicType"})
        public PubCallback(SettableFuture<Boolean> future, TopicType topicType) {
            this.future = future;
            this.topicType = topicType;
        }
    }

    /**
     * Holds publications sent but not yet answered by the broker, keyed by the channel's publish
     * sequence number.
     */
    private Map<Long, PubCallback> publicationCb = new ConcurrentHashMap<>();

    RmqConfirmedPublisherSession(Connection connection, int qos) throws IOException {
        this.connection = connection;
        this.qos = qos;
        init();
    }

    /**
     * confirmSelect puts the channel in confirm mode, after which the broker acks or nacks each
     * publish by sequence number, starting at 1 on a fresh channel. The listeners are attached
     * first so no answer arrives unheard.
     */
    private void init() throws RabbitMqException {
        try {
            channel = connection.createChannel();
            channel.basicQos(qos);
            channel.addConfirmListener(this);
            channel.addReturnListener(this);
            channel.confirmSelect();
        } catch (IOException e) {
            throw new RabbitMqException(e);
        }
    }

    /**
     * Called at the start of every publish and of ack, so a channel closed by the broker is
     * recreated lazily rather than when it closes.
     */
    private void ensureChannelOpen() throws RabbitMqException {
        if( (channel==null) || !channel.isOpen()) {
            // the new channel numbers its publications from 1 again: what the old one left unconfirmed fails
            for (PubCallback pubCb : publicationCb.values()) {
                pubCb.future.setException(new IOException("RabbitMQ channel closed before ack"));
            }
            publicationCb.clear();
            init();
        }
    }

    private void forgetPublication(long deliveryTag) {
        publicationCb.remove(deliveryTag);
    }

    private void savePublication(long deliveryTag, SettableFuture<Boolean> cb, TopicType topicType) {
        publicationCb.put(deliveryTag, new PubCallback(cb, topicType));
    }

    /**
     * Exceptions are logged rather than thrown back into the RabbitMQ client's callback thread.
     */
    @Override
    public void handleAck(long deliveryTag, boolean multiple) throws IOException {
        LOG.debug(LogContext.empty(),"handleAck {} , {}",deliveryTag,multiple);
        try {
            if (multiple) {
                handleAckMultiple(deliveryTag);
            } else {
                handleAckSimple(deliveryTag);
            }
        } catch (Exception e) {
            LOG.info(LogContext.empty(),"error handling publication ack",e.getMessage());
        }
    }

    /**
     * A multiple ack confirms every tag up to and including deliveryTag. For example, with 3, 4
     * and 5 pending, ack(4, multiple) completes 3 and 4 with true and leaves 5 waiting. Keys are
     * collected first and removed after the scan.
     */
    public void handleAckMultiple(long deliveryTag) {
        List<Long> ackedCBs = new LinkedList<>();
        for(Map.Entry<Long, PubCallback> entry : publicationCb.entrySet()) {
            if(entry.getKey() <= deliveryTag) {
                SettableFuture<Boolean> future = entry.getValue().future;

                // A future already set to false by handleReturn keeps that value.
                if (!future.isDone()) {
                    future.set(true);
                }

                ackedCBs.add(entry.getKey());
            }
        }

        for(Long dt: ackedCBs) {
            forgetPublication(dt);
        }

    }

    /**
     * An unknown tag is only logged. This happens when a return for an unroutable message has
     * already completed and removed the entry, because the broker sends the return before its ack.
     */
    public void handleAckSimple(long deliveryTag) {
        PubCallback pubCallback = publicationCb.get(deliveryTag);
        if (pubCallback == null || pubCallback.future == null) {
            LOG.info(LogContext.empty(),"unknown deliveryTag : {}", deliveryTag);
        } else {
            if (!pubCallback.future.isDone()) {
                pubCallback.future.set(true);
            }
            forgetPublication(deliveryTag);
        }

    }

    @Override
    public void handleNack(long deliveryTag, boolean multiple) throws IOException {
        LOG.debug(LogContext.empty(),"handleNack {} , {}",deliveryTag,multiple);

        try {
            if (multiple) {
                handleNackMultiple(deliveryTag);
            } else {
                handleNackSimple(deliveryTag);
            }
        } catch (Exception e) {
            LOG.info(LogContext.empty(),"error handling publication nack",e.getMessage());
        }
    }

    /**
     * Same range rule as handleAckMultiple, but every matching future fails with one shared
     * IOException. Futures that are already done keep their result.
     */
    public void handleNackMultiple(long deliveryTag) {
        IOException e = new IOException("nacked!");

        List<Long> ackedCBs = new LinkedList<>();
        for(Map.Entry<Long, PubCallback> entry : publicationCb.entrySet()) {
            if(entry.getKey() <= deliveryTag) {
                entry.getValue().future.setException(e);
                ackedCBs.add(entry.getKey());
            }
        }

        for(Long l:ackedCBs) {
            forgetPublication(l);
        }
    }

    /**
     * An unknown tag throws, but handleNack catches and logs it, so the broker callback never sees
     * the exception.
     */
    public void handleNackSimple(long deliveryTag) throws IOException {
        PubCallback pubCb = publicationCb.get(deliveryTag);
        if(pubCb==null || pubCb.future==null) {
            throw new IOException("unknown deliveryTag " + deliveryTag);
        } else {
            if (!pubCb.future.isDone()) {
                pubCb.future.setException(new IOException("nacked!"));
            }
        }
        forgetPublication(deliveryTag);
    }

    @Override
    public
    void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] bytes) throws IOException {
        // Relies on the message id set by Constants.buildMessageProperties holding the delivery
        // tag, since a returned message carries no sequence number of its own.
        Long deliveryTag = Long.parseLong(properties.getMessageId());
        PubCallback pubCb = publicationCb.get(deliveryTag);
        LOG.info(LogContext.empty(), "publication failed: no recipient found for publish  type {} routingKey {} tag {} reply {}",pubCb == null ? null : pubCb.topicType,routingKey,deliveryTag,replyText);
        if (pubCb == null || pubCb.future== null) {
            LOG.info(LogContext.empty(), "no callback found for delivery tag " + deliveryTag);
            throw new IOException("unknown deliveryTag " + deliveryTag);
        } else {
            if (!pubCb.future.isDone()) {
                // Completes with false rather than an exception, so callers can tell "no queue
                // bound for this key" apart from a nack. The broker's later ack for the same tag
                // then finds no entry.
                pubCb.future.set(false);
            }
        }
        forgetPublication(deliveryTag);
    }

    @Override
    public void close() {
        LOG.info(LogContext.newContext(),"closing RabbitMQ sessions...");
        // Pending futures are failed before the channel closes, so no caller waits on answers that
        // will never arrive.
        for( Iterator<PubCallback> it = publicationCb.values().iterator() ; it.hasNext() ; ) {
            SettableFuture<Boolean> future = it.next().future;
            future.setException(new IOException("RabbitMQ session closed before ack"));
        }
        publicationCb.clear();
        LOG.info(LogContext.newContext(),"... RabbitMQ sessions closed");


        LOG.info(LogContext.newContext(),"closing RabbitMQ channel...");
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
                LOG.info(LogContext.newContext(),"... RabbitMQ channel closed");
            } catch (ShutdownSignalException|IOException|TimeoutException e) {
                // Close errors are logged only, since the session is being discarded anyway.
                LOG.info(LogContext.newContext(), "an exception occurred when closing RabbitMQ channel: [{}]", e);
            }
        }
    }

    public synchronized ListenableFuture<Boolean> fifoPublish(String tenantId, String fifoId, Iaes.Message message) throws RabbitMqException {
        ensureChannelOpen();

        // The tag must be read and saved before basicPublish: the broker may answer before
        // basicPublish returns, and the callback needs the entry to exist. The synchronized method
        // keeps another publish from taking the same sequence number.
        long deliveryTag = channel.getNextPublishSeqNo();
        SettableFuture<Boolean> future = SettableFuture.create();
        savePublication(deliveryTag, future, TopicType.FIFO);

        String queueName = MQImpl.generateFifoQueueName(tenantId, fifoId);
        try {
            // The default exchange routes by queue name, so the message goes straight to the
            // tenant's FIFO queue. Mandatory makes the broker return it if that queue does not
            // exist.
            channel.basicPublish(Constants.DEFAULT_EXCHANGE,
                    queueName, //routingKey
                    true, //mandatory
                    Constants.buildMessageProperties(tenantId, deliveryTag),
                    message.toByteArray());
            return future;
        } catch (IOException e) {
            throw new RabbitMqException(e);
        }
    }

    public synchronized ListenableFuture<Boolean> routerPublish(String tenantId, String routingKey, Iaes.Message message) throws RabbitMqException {
        ensureChannelOpen();

        long deliveryTag = channel.getNextPublishSeqNo();
        SettableFuture<Boolean> future = SettableFuture.create();
        savePublication(deliveryTag, future, TopicType.ROUTER);

        // The routing key is derived from the tenant, so subscribers of one tenant only receive
        // that tenant's router messages.
        String amqpRoutingKey = MQImpl.generateRoutingKey(tenantId, routingKey);

        try {
            channel.basicPublish(Constants.RMQ_EXCHANGE_ROUTER,
                    amqpRoutingKey,
                    true,
                    Constants.buildMessageProperties(tenantId,deliveryTag),
                    message.toByteArray());
            return future;
        } catch (IOException e) {
            throw new RabbitMqException(e);
        }
    }

    /**
     * Acknowledges a delivery received on this channel; with multi set, every earlier delivery is
     * acknowledged too. messageId must parse as a long, or a NumberFormatException is thrown.
     */
    public void ack(String messageId, boolean multi) throws RabbitMqException {
        ensureChannelOpen();
        Long deliveryTag = Long.parseLong(messageId);
        try {
            channel.basicAck(deliveryTag, multi);
        } catch (IOException e) {
            throw new RabbitMqException(e);
        }
    }
}
