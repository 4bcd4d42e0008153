/*
 * Tests how handler failures and delivery problems reach the RPC client as exceptions. Service
 * exceptions raised on the server come back as permanent, transient or unexpected remote
 * exceptions that keep the server's error code. Unrelated exceptions become an internal server
 * error, while validation, data-access and forwarded client errors are mapped to service errors.
 * Unanswered and unroutable requests fail with timeout and unavailable errors, and malformed error
 * answers fail locally. failing builds a handler that picks its exception from the payload, and
 * assertFails checks both the class and the code.
 */
package com.orange.iaes.rpc;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.orange.iaes.client.Iaes;
import com.orange.iaes.client.MQSession;
import com.orange.iaes.client.TopicType;
import com.orange.iaes.commons.service.exception.ServiceErrorException;
import com.orange.iaes.commons.service.exception.client.InternalErrorClientException;
import com.orange.iaes.commons.service.exception.client.PermanentRemoteException;
import com.orange.iaes.commons.service.exception.client.RpcRequestTimeoutException;
import com.orange.iaes.commons.service.exception.client.ServiceUnavailableException;
import com.orange.iaes.commons.service.exception.client.TransientRemoteException;
import com.orange.iaes.commons.service.exception.client.UnexpectedRemoteException;
import com.orange.iaes.commons.service.exception.server.ContextValidationException;
import com.orange.iaes.commons.service.exception.server.DatabaseUnavailableException;
import com.orange.iaes.commons.service.exception.server.ElementNotFoundException;
import com.orange.iaes.commons.service.exception.server.ExternalComponentUnavailableException;
import com.orange.iaes.commons.service.exception.server.IllegalStateException;
import com.orange.iaes.commons.service.exception.server.InternalServerErrorException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintViolationException;

import org.junit.Test;
import org.springframework.dao.DataAccessResourceFailureException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RpcErrorsTest extends RpcTestSupport {

    /** Throws, or fails its future with, the exception the request names. */
    private static MQRpcHandler failing(Map<String, Exception> errors) {
        return (ctx, req) -> {
            // The exception is looked up by the payload text, so each request string selects one
            // failure.
            Exception error = errors.get(req.getPayload().toStringUtf8());
            // Unchecked exceptions are thrown from the handler itself, while checked ones fail the
            // returned future. The tests therefore cover both ways a handler can fail.
            if (error instanceof RuntimeException) {
                throw error;
            }
            return Futures.immediateFailedFuture(error);
        };
    }

    /** Asserts that the request fails with the given client exception class carrying the given code. */
    private static void assertFails(MQRpcClient client, String topic, String request,
                                    Class<?> expected, String code) throws Exception {
        Throwable error = failure(client.request(TopicType.PUBSUB, topic, text(request)));
        assertEquals(request, expected, error.getClass());
        // The request text is used as the assertion message so that a failure shows which case
        // broke. The cast assumes the expected class is a ServiceErrorException.
        assertEquals(request, code, ((ServiceErrorException) error).getServiceError().getCode());
    }

    @Test
    public void handlerErrorsFailTheClientFutureWithTheMatchingRemoteException() throws Exception {
        String topic = name("errors");
        ElementNotFoundException permanent = new ElementNotFoundException("device", "d1");
        ExternalComponentUnavailableException transientError = new ExternalComponentUnavailableException("down");
        // This IllegalStateException is the imported service exception, not the java.lang one used
        // for "other".
        IllegalStateException unexpected = new IllegalStateException("bad state");
        try (MQRpcServer server = MQRpc.newServer(mq, TENANT);
             MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // The transient error reaches the handler's future wrapped in
            // InvocationTargetException. The assert below still expects its own code, which shows
            // the wrapper is looked through.
            await(server.servePubSub(topic, failing(ImmutableMap.of("permanent", permanent,
                "transient", new InvocationTargetException(transientError), "unexpected", unexpected,
                "other", new java.lang.IllegalStateException("boom")))));

            assertFails(client, topic, "permanent", PermanentRemoteException.class, permanent.getServiceError().getCode());
            assertFails(client, topic, "transient", TransientRemoteException.class, transientError.getServiceError().getCode());
            assertFails(client, topic, "unexpected", UnexpectedRemoteException.class, unexpected.getServiceError().getCode());
            // A plain java.lang exception has no service code. It comes back as
            // InternalServerErrorException whose message contains the original class and message.
            Throwable other = failure(client.request(TopicType.PUBSUB, topic, text("other")));
            assertEquals(InternalServerErrorException.class, other.getClass());
            assertTrue(other.getMessage(), other.getMessage().contains("java.lang.IllegalStateException: boom"));
        }
    }

    @Test
    public void unansweredRequestTimesOutAndUnroutableRequestsAreUnavailable() throws Exception {
        // The FIFO exists but nothing consumes it, so the request gets no answer.
        String fifo = declareFifo(TENANT, name("fifo-without-consumer"));
        try (MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS / 2, TimeUnit.MILLISECONDS)) {
            assertEquals(RpcRequestTimeoutException.class,
                failure(client.request(TopicType.FIFO, fifo, text("x"))).getClass());
            // A FIFO that was never declared, and a requestMultiple on a topic nobody serves, both
            // fail as unavailable rather than timing out.
            assertEquals(ServiceUnavailableException.class,
                failure(client.request(TopicType.FIFO, name("missing-fifo"), text("x"))).getClass());
            assertEquals(ServiceUnavailableException.class,
                failure(client.requestMultiple(name("unheard-topic"), text("x"))).getClass());
        }
    }

    @Test
    public void validationDataAccessAndForwardedClientErrorsAreMappedToServiceErrors() throws Exception {
        String topic = name("mapped-errors");
        try (MQRpcServer server = MQRpc.newServer(mq, TENANT);
             MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // None of these is a server service exception. Each is mapped: bean validation becomes
            // a permanent context-validation error, a resource failure becomes a transient
            // database error, and a client timeout raised downstream is passed on as a transient
            // error with its own code.
            await(server.servePubSub(topic, failing(ImmutableMap.of(
                "validation", new ConstraintViolationException(Collections.emptySet()),
                "data", new DataAccessResourceFailureException("db down"),
                "client", new RpcRequestTimeoutException("downstream timeout")))));

            // The expected codes are read from fresh exception instances, so no code string is
            // written out in the test.
            assertFails(client, topic, "validation", PermanentRemoteException.class,
                new ContextValidationException().getServiceError().getCode());
            assertFails(client, topic, "data", TransientRemoteException.class,
                new DatabaseUnavailableException().getServiceError().getCode());
            assertFails(client, topic, "client", TransientRemoteException.class,
                new RpcRequestTimeoutException("").getServiceError().getCode());
        }
    }

    @Test
    public void malformedErrorAnswersFailLocallyAndInternalErrorsAreLeftOutOfMultipleAnswers() throws Exception {
        String topic = name("malformed");
        try (MQRpcServer answering = MQRpc.newServer(mq, TENANT);
             MQRpcServer broken = MQRpc.newServer(mq, TENANT);
             MQSession session = mq.openSession(TENANT);
             MQRpcClient client = MQRpc.newClient(session, TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // The broken server echoes the payload and sets the result status from its upper-cased
            // text, so "service_error" becomes SERVICE_ERROR. Enum valueOf throws for a name it
            // does not know.
            await(broken.servePubSub(topic, (ctx, req) -> Futures.immediateFuture(
                text(req.getPayload().toStringUtf8()).setResultStatus(
                    Iaes.Message.Status.valueOf(req.getPayload().toStringUtf8().toUpperCase())))));

            // A SERVICE_ERROR status whose payload is plain text, not an error body, fails on the
            // client with InternalErrorClientException.
            assertEquals(InternalErrorClientException.class,
                failure(client.request(TopicType.PUBSUB, topic, text("service_error"))).getClass());

            // A second, well-behaved server is added on the same topic. In the multiple request,
            // the broken server's INTERNAL_ERROR answer is dropped, so only "ok:" + TENANT +
            // ":internal_error" remains.
            await(answering.servePubSub(topic, answering("ok")));
            assertEquals(Collections.singleton("ok:" + TENANT + ":internal_error"), await(client.requestMultiple(topic,
                text("internal_error"))).stream().map(m -> m.getPayload().toStringUtf8()).collect(java.util.stream.Collectors.toSet()));
        }
    }
}
