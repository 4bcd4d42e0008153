package com.orange.iaes.rpc;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Closeable;
import java.io.IOException;

/**
 * Server implementation that will contains subscriptions to topics/exchanges.
 * Internally builds reply topics/exchanges from requests.
 *
 * @see {@link MQRpcClient}
 * @see {@link MQRpcHandler}
 */
public interface MQRpcServer extends Closeable {

    /**
     * Creates a temporary subscription to attach a handler to a topic/exchange
     *
     * @param exchange exchange of the pub-sub
     * @param handler handler to be executed on messages
     * @throws IOException
     */
    ListenableFuture<Void> servePubSub(String exchange, MQRpcHandler handler) throws IOException;

    /**
     * Creates a temporary subscription to attach a handler to a topic/queue
     *
     * @param queue name of the queue
     * @param handler handler to be executed on messages
     * @throws IOException
     */
    ListenableFuture<Void> serveFifo(String queue, MQRpcHandler handler) throws IOException;

    /**
     * Creates a temporary subscription to attach a handler to a topic/queue
     *
     * @param routingKey which route to listen on: '#' all
     * @param handler handler to be executed on messages
     * @param consumerId id of the subscription
     * @throws IOException
     */
    ListenableFuture<Void> serveRoute(String routingKey, MQRpcHandler handler, String consumerId) throws IOException;

}
