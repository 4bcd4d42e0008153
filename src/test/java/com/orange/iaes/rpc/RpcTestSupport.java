/*
 * Base class for RPC integration tests against the real servers of MQTestServers. A single MQ,
 * built from the test servers' factory, is shared by all tests of a subclass; it opens before the
 * first test and closes after the last. Each test records the FIFO queues it declares, and they
 * are deleted after that test. Static helpers build unique names, handlers that echo their input,
 * and bounded waits on reply futures.
 */
package com.orange.iaes.rpc;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.orange.iaes.client.Iaes;
import com.orange.iaes.client.MQ;
import com.orange.iaes.client.MQTestServers;
import com.orange.iaes.client.impl.MQImpl;
import com.orange.iaes.client.util.MQUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.fail;

/**
 * The real servers of {@link MQTestServers}, one {@link MQ} per test class, and the FIFO queues a test declares (the library
 * does not declare FIFOs) deleted after each test.
 */
public abstract class RpcTestSupport {

    /**
     * await allows three times this value, so a reply has 3000 ms to arrive.
     */
    protected static final long TIMEOUT_MS = 1000;
    protected static final String TENANT = "it-rpc-tenant";

    protected static MQ mq;
    /**
     * Instance field: JUnit 4 creates a new instance for each test method, so each test starts
     * with an empty list.
     */
    private final List<String> fifoQueues = new ArrayList<>();

    @BeforeClass
    public static void connect() throws Exception {
        mq = MQTestServers.mqFactory().build();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        mq.close();
    }

    @After
    public void deleteFifos() throws Exception {
        for (String queue : fifoQueues) {
            MQTestServers.deleteQueue(queue);
        }
    }

    protected static String name(String kind) {
        // The random UUID keeps names distinct across tests and runs; name("req") gives
        // "it-rpc-req-" followed by a UUID.
        return "it-rpc-" + kind + "-" + UUID.randomUUID();
    }

    /** Declares the FIFO of a tenant, as the application that provisions FIFOs does. */
    protected String declareFifo(String tenant, String fifoId) throws Exception {
        // Only the generated queue name is kept for deletion; the caller gets back the fifoId it
        // passed in.
        String queue = MQImpl.generateFifoQueueName(tenant, fifoId);
        MQTestServers.declareFifo(queue);
        fifoQueues.add(queue);
        return fifoId;
    }

    /** A handler answering "label:tenant:request payload". */
    protected static MQRpcHandler answering(String label) {
        // The reply future is already complete; answering("a") for tenant "t" and payload "x"
        // replies "a:t:x".
        return (ctx, req) -> Futures.immediateFuture(
            text(label + ":" + ctx.getTenantId() + ":" + req.getPayload().toStringUtf8()));
    }

    protected static Iaes.Message.Builder text(String payload) {
        return MQUtils.rawStringMessage(payload);
    }

    protected static <T> T await(ListenableFuture<T> future) throws Exception {
        // A TimeoutException is thrown if no result arrives within 3000 ms.
        return future.get(TIMEOUT_MS * 3, TimeUnit.MILLISECONDS);
    }

    protected static String answer(ListenableFuture<Iaes.Message> future) throws Exception {
        return await(future).getPayload().toStringUtf8();
    }

    protected static Throwable failure(ListenableFuture<?> future) throws Exception {
        try {
            await(future);
        } catch (ExecutionException e) {
            // Returns the cause of the ExecutionException that the future failed with, not the
            // wrapper.
            return e.getCause();
        }
        fail("the request should have failed");
        // Not reached, because fail throws an AssertionError.
        return null;
    }
}
