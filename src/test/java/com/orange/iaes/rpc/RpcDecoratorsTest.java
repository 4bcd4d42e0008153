/*
 * Tests the wrappers that MQRpc offers around handlers and clients. Role checks are shown to
 * refuse either by answering or by failing. A distinct handler routes internal and tenant requests
 * apart. Metrics and log decorators are layered around a synchronous JSON handler. Client
 * enrichment is shown to carry an API key, roles, a user and acting identities to the handler.
 * Each test serves on a fresh topic and checks what the client receives or what the handler saw.
 */
package com.orange.iaes.rpc;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.orange.iaes.client.Iaes;
import com.orange.iaes.client.MQSession;
import com.orange.iaes.client.TopicType;
import com.orange.iaes.commons.command.Response;
import com.orange.iaes.commons.command.ResponseStatus;
import com.orange.iaes.commons.service.exception.GenericErrorCodes;
import com.orange.iaes.commons.service.exception.client.PermanentRemoteException;
import com.orange.iaes.rpc.json.JsonSyncRpcHandler;
import com.orange.iaes.rpc.json.MQJsonRpcClient;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;

public class RpcDecoratorsTest extends RpcTestSupport {

    @Test
    public void verifyRoleLetsTheRoleThroughAndRefusesTheOthers() throws Exception {
        String asResponse = name("role-response");
        String asException = name("role-exception");
        try (MQRpcServer server = MQRpc.newServer(mq, TENANT);
             MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // With true, a refusal comes back as a normal reply holding a FORBIDDEN_ACTION
            // Response, as the asserts below show. With false, verifyRoles instead fails the
            // client future with PermanentRemoteException.
            await(server.servePubSub(asResponse, MQRpc.verifyRole(answering("ok"), "admin", true)));
            await(server.servePubSub(asException, MQRpc.verifyRoles(answering("ok"), Arrays.asList("admin", "ops"), false)));
            // Requests from this client carry both roles, while the plain client carries none.
            MQRpcClient admin = MQRpc.enrichWithRoles(client, "admin", "ops");

            assertEquals("ok:" + TENANT + ":a", answer(admin.request(TopicType.PUBSUB, asResponse, text("a"))));
            assertEquals("ok:" + TENANT + ":b", answer(admin.request(TopicType.PUBSUB, asException, text("b"))));

            // The plain client has no roles, yet its request completes. The refusal is read from
            // the Response status in the reply.
            Response refused = MQJsonRpcClient.decodePojo(
                await(client.request(TopicType.PUBSUB, asResponse, text("c"))), Response.class);
            assertEquals(ResponseStatus.FORBIDDEN_ACTION.getCode().getStatus(), refused.getStatus());
            // A client holding only "admin", out of the required "admin" and "ops", is refused
            // with an exception whose code is GENERIC_ACTION_FORBIDDEN_ERROR.
            Throwable error = failure(MQRpc.enrichWithRoles(client, "admin")
                .request(TopicType.PUBSUB, asException, text("d")));
            assertEquals(PermanentRemoteException.class, error.getClass());
            assertEquals(GenericErrorCodes.GENERIC_ACTION_FORBIDDEN_ERROR.name(),
                ((PermanentRemoteException) error).getServiceError().getCode());
        }
    }

    @Test
    public void distinctHandlerSendsInternalAndTenantRequestsToTheirOwnHandlers() throws Exception {
        String topic = name("distinct");
        try (MQRpcServer server = MQRpc.newServerMultiTenant(mq);
             MQRpcMultiTenantClient clients = MQRpc.newMultiTenantClient(mq, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // The first handler gets requests from the "internal" tenant and the second gets the
            // other tenants. The answer's tenant part shows which handler ran.
            await(server.servePubSub(topic, MQRpc.distinctHandler(answering("internal"), answering("tenant"))));

            assertEquals("internal:internal:a",
                answer(clients.getClient("internal").request(TopicType.PUBSUB, topic, text("a"))));
            assertEquals("tenant:" + TENANT + ":b",
                answer(clients.getClient(TENANT).request(TopicType.PUBSUB, topic, text("b"))));
        }
    }

    @Test
    public void enrichedHandlerRecordsItsTimerAndLogsOnSuccessAndFailure() throws Exception {
        String topic = name("metrics");
        MeterRegistry registry = new SimpleMeterRegistry();
        ListAppender<ILoggingEvent> logs = new ListAppender<>();
        logs.start();
        // The test's own logger is raised to DEBUG and captured in a list appender. The finally
        // block detaches the appender and resets the level.
        Logger logger = (Logger) LoggerFactory.getLogger(RpcDecoratorsTest.class);
        logger.setLevel(Level.DEBUG);
        logger.addAppender(logs);
        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        try (MQRpcServer server = MQRpc.newServer(mq, TENANT);
             MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // An empty name throws, which drives the failure path of both decorators.
            JsonSyncRpcHandler.Handler<String, String> greet = (ctx, name) -> {
                if (name.isEmpty()) {
                    throw new IllegalArgumentException("no name");
                }
                return "hello " + name;
            };
            // Metrics wrap the handler innermost, then logs, then JSON decoding. Logs go to this
            // class's logger under the label "greet". With false, the answer below is the bare
            // JSON string rather than a wrapped Response.
            await(server.servePubSub(topic, MQRpc.jsonRpcHandler(MQRpc.enrichWithLogs(
                MQRpc.enrichWithMetrics(greet, () -> registry), RpcDecoratorsTest.class, "greet"),
                String.class, executor, false)));

            // The payload is the JSON string "\"bob\"" and the answer is the JSON string "\"hello
            // bob\"".
            assertEquals("\"hello bob\"", answer(client.request(TopicType.PUBSUB, topic, text("\"bob\""))));
            // "\"\"" decodes to an empty name, so the handler throws and the client future fails.
            failure(client.request(TopicType.PUBSUB, topic, text("\"\"")));

            // One success and one failure were sent, so each status tag of the server timer on
            // this topic counts exactly 1.
            for (String status : new String[]{"success", "failure"}) {
                assertEquals(1, registry.get(MQRpc.RPC_SERVER_METER_NAME)
                    .tags(MQRpc.RPC_SERVER_METER_LABEL_TOPIC, topic, "status", status).timer().count());
            }
            // The success is logged first with its argument and result, then the failure with the
            // exception message "no name".
            assertEquals(Arrays.asList("greet(\"bob\") returned \"hello bob\"", "greet(\"\") failed no name"),
                Arrays.asList(logs.list.get(0).getFormattedMessage(), logs.list.get(1).getFormattedMessage()));
        } finally {
            logger.detachAppender(logs);
            // Setting a null level in logback makes the logger inherit its parent's level again.
            logger.setLevel(null);
            executor.shutdown();
        }
    }

    @Test
    public void enrichedClientCarriesApiKeyRolesUserAndActingTenantToTheHandler() throws Exception {
        String topic = name("enriched");
        // The handler runs on a different thread from the test, so the context it saw is passed
        // back through an atomic reference.
        AtomicReference<RpcRequestContext> seen = new AtomicReference<>();
        try (MQRpcServer server = MQRpc.newServer(mq, TENANT);
             MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            await(server.servePubSub(topic, (ctx, req) -> {
                seen.set(ctx);
                // This is a raw MQRpcHandler that returns the answer message as an immediate
                // future.
                return Futures.immediateFuture(text("seen"));
            }));

            // The arguments are, in order, API key id, roles, user, acting tenant and acting user.
            // The request is awaited so that the handler has stored its context before it is read.
            await(MQRpc.enrichRpcClient(client, "key-1", ImmutableSet.of("r1", "r2"), "user-1", "acting-tenant", "acting-user")
                .request(TopicType.PUBSUB, topic, text("x")));

            Iaes.Message request = seen.get().getRequest();
            // The key, user and acting identities arrive as fields of the request message, while
            // the roles are read from the context.
            assertEquals(Arrays.asList("key-1", "user-1", "acting-tenant", "acting-user"), Arrays.asList(
                request.getApiKeyId(), request.getUserId(), request.getActingTenantId(), request.getActingUserId()));
            assertEquals(ImmutableSet.of("r1", "r2"), seen.get().getApiKeyRoles());
        }
    }
}
