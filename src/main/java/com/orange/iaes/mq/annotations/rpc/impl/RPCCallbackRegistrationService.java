/*
 * Finds RPC handlers among Spring beans, subscribes them on an MQ RPC server, and serves them
 * again after the connection recovers. setup runs at construction and builds one MQ connection
 * plus two servers on it: a multi-tenant server and one named "internal".
 * postProcessAfterInitialization then looks at each bean. MQRpcHandler beans take their
 * @RpcEndpoint settings from their bean definition, while @BusApi beans have each @RpcEndpoint
 * method wrapped as a reflective JSON handler. Each subscription is served at once and also kept
 * in a synchronized list, which a recovery listener on the connection re-serves with retries.
 * close shuts both servers and then the connection.
 */
package com.orange.iaes.mq.annotations.rpc.impl;

import static com.orange.iaes.rpc.MQRpc.jsonRpcHandler;
import static java.lang.String.format;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.orange.iaes.client.MQ;
import com.orange.iaes.client.MQFactory;
import com.orange.iaes.client.ShutdownException;
import com.orange.iaes.client.ShutdownListener;
import com.orange.iaes.client.TopicType;
import com.orange.iaes.client.recovery.RecoveryListener;
import com.orange.iaes.client.recovery.RecoveryNotifier;
import com.orange.iaes.client.util.MQSubscriptionsUtils;
import com.orange.iaes.commons.command.Response;
import com.orange.iaes.mq.annotations.config.MQProperties;
import com.orange.iaes.mq.annotations.rpc.BusApi;
import com.orange.iaes.mq.annotations.rpc.RpcEndpoint;
import com.orange.iaes.mq.annotations.rpc.RpcEndpoint.BusScope;
import com.orange.iaes.mq.annotations.rpc.exception.RpcBeanException;
import com.orange.iaes.rpc.MQRpc;
import com.orange.iaes.rpc.MQRpcHandler;
import com.orange.iaes.rpc.MQRpcServer;
import com.orange.iaes.rpc.RpcRequestContext;
import com.orange.iaes.rpc.json.JsonSyncRpcHandler;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.type.MethodMetadata;
import org.springframework.stereotype.Service;

@Service
@Setter
@Getter
@ToString
@EqualsAndHashCode
/**
 * Service which handle the RPC callbacks
 */
public class RPCCallbackRegistrationService implements BeanPostProcessor {

	private static final Logger log = LoggerFactory.getLogger(RPCCallbackRegistrationService.class);

	@Autowired
	ApplicationContext appContext;

	@Autowired
	MQProperties mqProperties;

	@Resource(name = "rpcMqFactory")
	protected MQFactory mqFactory;

	@Autowired
	private ObjectFactory<MeterRegistry> meterRegistryFactory;

	@Autowired
	@Qualifier("defaultRpcExecutorService")
	protected ListeningExecutorService executorService;

	private MQ mq;

	/**
	 * Subscriptions with BusScope.all go to the multi-tenant server and all other scopes go to the
	 * internal one; both stay null until setup has run.
	 */
	private MQRpcServer multiTenantRpcServer = null;
	private MQRpcServer internalRpcServer = null;

	/**
	 * Listener registered on the current connection; when it is replaced or the connection closes,
	 * it is disabled rather than removed.
	 */
	private RpcServiceListener rpcServiceListener;

	// RPC callbacks subscriptions
	private List<MQRpcHandlerSubscription> subscriptions = Collections
			.synchronizedList(new ArrayList<MQRpcHandlerSubscription>());

	/**
	 * Try to detect RPCs to be registered on the MQ server
	 * 
	 * @param bean     bean to analyse
	 * @param beanName bean name
	 * @return bean itself
	 * @throws BeansException sommat went wrong
	 */
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

		// The cast requires a configurable context; the bean factory is needed to read the bean
		// definitions of MQRpcHandler beans.
		ConfigurableListableBeanFactory factory = ((ConfigurableApplicationContext) this.appContext).getBeanFactory();

		// annotated MQ RPC callbacks
		if (MQRpcHandler.class.isAssignableFrom(bean.getClass())) {
			Optional<MQRpcHandlerSubscription> sub = processMQRpcHandlerBean(factory, multiTenantRpcServer, internalRpcServer, (MQRpcHandler) bean,
					beanName);
			sub.ifPresent(mqRpcHandlerSubscription -> this.subscriptions.add(mqRpcHandlerSubscription));
		}

		// bean annotated with @BusApi (RPC callbacks on methods)
		else {
			Object analysed = bean;
			// For a proxied bean the @BusApi annotation sits on the target's class, not the proxy
			// class, so the target is unwrapped only for this check.
			if (AopUtils.isAopProxy(analysed) && analysed instanceof Advised) {
				// Advised : proxied bean
				Advised advised = (Advised) bean;
				// get target
				try {
					analysed = advised.getTargetSource().getTarget();
				} catch (Exception e) {
					throw new RpcBeanException("error while scanning @BusApi bean", e);
				}
			}

			// smart RPC Endpoints
			final BusApi busApi = analysed.getClass().getDeclaredAnnotation(BusApi.class);
			if (busApi != null) {
				log.info("Found a @BusApi: {}", beanName);
				try {
					// The original bean, possibly a proxy, is passed on so that endpoint calls
					// still run through its advice.
					Collection<MQRpcHandlerSubscription> subs = processBusApiBean(busApi, bean, beanName,
							executorService);
					for (MQRpcHandlerSubscription sub : subs) {
						// Subscriptions are served one at a time; if one fails, those already
						// served stay served and listed, and the rest are skipped.
						serveSubscription(multiTenantRpcServer, internalRpcServer, sub);
						subscriptions.add(sub);
					}
				} catch (IOException e) {
					throw new RpcBeanException("error while scanning @BusApi bean", e);
				}
			}
		}

		return bean;
	}

	private Collection<MQRpcHandlerSubscription> processBusApiBean(final BusApi busApi, final Object bean,
			final String beanName, final ListeningExecutorService executorService) throws IOException {
		List<MQRpcHandlerSubscription> subs = Lists.newLinkedList();
		// getMethods returns public methods only, inherited ones included, so a non-public method
		// carrying @RpcEndpoint is never registered.
		for (final Method method : AopUtils.getTargetClass(bean).getMethods()) {
			final RpcEndpoint rpcEndpoint = method.getDeclaredAnnotation(RpcEndpoint.class);
			if (rpcEndpoint != null) {
				log.info("Found a @RpcEndpoint: bean={}, method={}", beanName, method.getName());
				subs.add(processSmartRpcEndpoint(rpcEndpoint, method, bean, beanName, executorService,
						busApi.withResponseWrapperSupport()));
			}
		}
		return subs;
	}

	/**
	 * The request class is the single parameter type other than RpcRequestContext; for example
	 * (RpcRequestContext ctx, FooReq req) gives FooReq. Two such parameters raise an IOException,
	 * and if there are none reqClass stays null.
	 */
	private MQRpcHandlerSubscription processSmartRpcEndpoint(final RpcEndpoint rpcEndpoint, final Method method,
			final Object bean, final String beanName, final ListeningExecutorService executorService,
			final boolean withResponseWrapperSupport) throws IOException {

		// identify request class
		Class reqClass = null;
		for (final Parameter param : method.getParameters()) {
			final Class<?> paramType = param.getType();
			if (paramType != RpcRequestContext.class) {
				if (reqClass != null) {
					throw new IOException("annotated @RpcEndpoint method (bean=" + beanName + ", method=" + method
							+ ") has bad signature: impossible to identify request class - " + paramType);
				}
				reqClass = paramType;
			}
		}

		// handler
		JsonSyncRpcHandler.Handler<Object, Object> rpcHandler = new SmartRpcEndpointHandler(AopUtils.selectInvocableMethod(method, bean.getClass()), bean);
		// Metrics wrap the reflective call and logging wraps the metrics; jsonRpcHandler then adds
		// the JSON layer with reqClass on the outside.
		rpcHandler = MQRpc.enrichWithMetrics(rpcHandler, meterRegistryFactory);
		rpcHandler = MQRpc.enrichWithLogs(rpcHandler, AopUtils.getTargetClass(bean), method.getName());
		// The subscription is named "bean.method", and error responses are enabled only when the
		// method returns a Response type.
		return new MQRpcHandlerSubscription(beanName + "." + method.getName(), rpcEndpoint.topicType(),
				rpcEndpoint.topic(), jsonRpcHandler(rpcHandler, reqClass, executorService, withResponseWrapperSupport),
				rpcEndpoint.consumer(), rpcEndpoint.requiredRole(), rpcEndpoint.busScope(),
				Response.class.isAssignableFrom(method.getReturnType()));
	}

	/**
	 * Register a {@link MQRpcHandler} as RPC callback.<br>
	 * An annotation {@link RpcEndpoint} is expected on the {@link MQRpcHandler}
	 * definition.<br>
	 */
	public static Optional<MQRpcHandlerSubscription> processMQRpcHandlerBean(
			final ConfigurableListableBeanFactory factory, final MQRpcServer multiTenantRpcServer,
			final MQRpcServer internalRpcServer, final MQRpcHandler rpcHandler, final String beanName) {

		// The cast assumes the bean was declared through a factory method, whose definition source
		// is MethodMetadata; any other source type causes a ClassCastException.
		final BeanDefinition beanDefinition = factory.getBeanDefinition(beanName);
		final MethodMetadata methodMetadata = (MethodMetadata) beanDefinition.getSource();

		final Map<String, Object> rpcTopicAnnotation = methodMetadata.getAnnotationAttributes(RpcEndpoint.class.getName());

		// Without @RpcEndpoint on the definition, the handler bean is left unregistered and an
		// empty Optional is returned.
		if (rpcTopicAnnotation != null) {

			final TopicType rpcTopicType = (TopicType) rpcTopicAnnotation.get("topicType");
			final String rpcTopicValue = (String) rpcTopicAnnotation.get("topic");
			final String consumerId = (String) rpcTopicAnnotation.get("consumer");
			final String requiredRole = (String) rpcTopicAnnotation.get("requiredRole");
			final BusScope busScope = (BusScope) rpcTopicAnnotation.get("busScope");

			try {
				// Subscriptions for MQRpcHandler beans always ask for error responses when the
				// role check fails.
				final MQRpcHandlerSubscription subscription = new MQRpcHandlerSubscription(beanName, rpcTopicType,
						rpcTopicValue, rpcHandler, consumerId, requiredRole, busScope, true);
				serveSubscription(multiTenantRpcServer, internalRpcServer, subscription);
				return Optional.of(subscription);
			} catch (Exception e) {
				// Any serving failure, including an unsupported topic type, is rethrown unchecked,
				// and the message shows the whole attribute map.
				throw new RuntimeException(
						format("Unable to create a rpc server for handler '%s' and topic '%s'", beanName, rpcTopicAnnotation),
						e);
			}
		}

		return Optional.empty();
	}

	/**
	 * Used both for first registration and for repair, so each call wraps the stored handler again
	 * and serves it on the server chosen for its scope.
	 */
	public static void serveSubscription(final MQRpcServer multiTenantRpcServer, final MQRpcServer internalRpcServer,
			final MQRpcHandlerSubscription sub) throws IOException {
		log.debug("RPC service {} : subscribing to {} topic '{}' with consumer id '{}' (required role = '{}')", sub.name,
				sub.topicType, sub.rpcTopicValue, sub.consumerId, sub.requiredRole);

		// using a security layer
		MQRpcHandler handler = sub.getHandlerBean();
		// A null or empty required role means requests reach the handler without a role check.
		if (!Strings.isNullOrEmpty(sub.getRequiredRole())) {
			// error responses ?
			handler = MQRpc.verifyRole(handler, sub.getRequiredRole(), sub.returnErrorResponse);
		}

		final MQRpcServer rpcServer = sub.busScope == BusScope.all ? multiTenantRpcServer : internalRpcServer;
		switch (sub.getTopicType()) {
		case ROUTER:
			// Only ROUTER subscriptions use the consumer id; PUBSUB ignores it.
			rpcServer.serveRoute(sub.getRpcTopicValue(), handler, sub.getConsumerId());
			break;

		case PUBSUB:
			rpcServer.servePubSub(sub.getRpcTopicValue(), handler);
			break;

		default:
			log.error("Only ROUTER ant PUBSUB TopicType for RpcServer Endpoint are allowed.");
			throw new RuntimeException("Only ROUTER and PUBSUB TopicType for RpcServer Endpoint are allowed.");

		}
	}

	/**
	 * Each new connection gets a fresh recovery and shutdown listener, and any earlier listener is
	 * disabled.
	 */
	private void createMq() throws IOException {
		this.mq = mqFactory.build();
		log.info("Creating new MQ connection for RPCs: '{}' created with factory '{}'", this.mq.getClass().getSimpleName(),
				this.mqFactory.getClass().getSimpleName());
		updateListener();
	}

	private MQRpcServer createMultiTenantRpcServer() throws IOException {
		log.info("Creating new multi tenant RPC server");
		return MQRpc.newServerMultiTenant(this.mq);
	}

	private MQRpcServer createInternalRpcServer() throws IOException {
		log.info("Creating new internal RPC server");
		return MQRpc.newServer(this.mq, "internal");
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@PostConstruct
	public void setup() throws IOException {
		this.initializeRpcService();
	}

	/**
	 * The servers are closed before the connection they depend on.
	 */
	@PreDestroy
	public void close() {
		this.closeMultiTenantRpcServer();
		this.closeInternalRpcServer();
		this.closeMQ();
	}

	/**
	 * The connection must exist before either server is built on it. An IOException closes the
	 * connection and is rethrown, so setup and the bean's creation fail.
	 */
	private void initializeRpcService() throws IOException {

		try {
			createMq();
			this.multiTenantRpcServer = createMultiTenantRpcServer();
			this.internalRpcServer = createInternalRpcServer();
		} catch (IOException e) {
			log.info("IO exception while trying to init RPC service: {}", e.getMessage());
			this.closeMQ();
			throw e;
		}

	}

	/**
	 * synchronized so that two recovery events cannot repair subscriptions at the same time.
	 * Nothing is done unless the connection reports itself connected.
	 */
	public synchronized void onConnectionRecovery(RecoveryNotifier notifier) {

		final boolean connected = this.isConnected();

		final String notifierName = notifier != null ? notifier.getClass().getSimpleName() : "(null)";
		log.debug("RPC connection recovery event received from {} (connected={})", notifierName, connected);
		if (connected) {

			try {
				refreshSubscriptions();
			} catch (IOException e) {
				// An IOException is logged, not propagated, so the recovery notifier keeps
				// running.
				log.warn("Failed to restore RPC subscriptions: {}", e.getMessage(), e);
			}

		}
	}

	/**
	 * With maxAttempts 3 and retryWaitMs 500, subscriptions are checked first, and if all are
	 * alive no attempt is made. Otherwise attempt 1 runs at once and attempts 2 and 3 each wait
	 * 500 ms. With maxAttempts 0, a dead subscription leads straight to the IllegalStateException.
	 */
	private void refreshSubscriptions() throws IOException {
		final int maxAttempt = mqProperties.getRpcCallbackRepairSubsMaxAttempts();
		final long retryWaitMs = mqProperties.getRpcCallbackRepairSubsRetryWaitMs();
		log.info("RPC check subscriptions (maxAttempts:{}, retryWaitMs:{})", maxAttempt, retryWaitMs);

		boolean allSubsFixed = areAllSubscriptionsAlive();
		int currentAttempt = 1;
		while (currentAttempt <= maxAttempt && !allSubsFixed) {
			log.info("RPC repair subscriptions (attempt {})", currentAttempt);
			try {
				if (currentAttempt > 1) {
					try {
						Thread.sleep(retryWaitMs);
					} catch (InterruptedException e) {
						// The interrupt flag is restored and the loop ends; if subscriptions are
						// still not alive, the IllegalStateException below follows.
						Thread.currentThread().interrupt();
						break;
					}
				}
				repairSubscriptions();
				allSubsFixed = areAllSubscriptionsAlive();
			} catch (Exception ex) {
				log.warn("RPC repair subscriptions exception: {}", ex.getMessage(), ex);
				// Exceptions from earlier attempts are only logged; the one from the last attempt
				// is rethrown.
				if (currentAttempt == maxAttempt)
					throw ex;
			} finally {
				// The counter advances even when an attempt throws or breaks out, so the loop
				// always ends.
				currentAttempt++;
			}
		}

		if (!allSubsFixed) {
			final String errorMsg = "unable to repair subscriptions";
			log.error(errorMsg);
			throw new IllegalStateException(errorMsg);
		}
	}

	private void repairSubscriptions() throws IOException {
		if (subscriptions == null || subscriptions.size() == 0) {
			log.debug("no subscriptions to repair");
			return;
		}

		log.debug("{} subscriptions to repair", subscriptions.size());

		// Iterating over a copy keeps the loop unaffected by beans added to the shared list while
		// repair runs.
		for (MQRpcHandlerSubscription sub : new ArrayList<>(subscriptions)) {
			serveSubscription(this.multiTenantRpcServer, this.internalRpcServer, sub);
		}
	}

	public void onShutdown(ShutdownException e) {
		log.info("RPC connection shutdown received: {}, already reconnected = {}", e.getMessage(), this.isConnected());
	}

	private void closeMQ() {
		// The listener is disabled first so that events fired while the connection closes are not
		// forwarded.
		if (rpcServiceListener != null)
			rpcServiceListener.setEnabled(false);
		try {
			// With true, Guava logs and swallows the IOException, and a null connection is a
			// no-op.
			Closeables.close(this.mq, true);
		} catch (Exception e) {
		}
	}

	private void closeInternalRpcServer() {
		try {
			Closeables.close(this.internalRpcServer, true);
		} catch (Exception e) {
		}
	}

	private void closeMultiTenantRpcServer() {
		try {
			Closeables.close(this.multiTenantRpcServer, true);
		} catch (Exception e) {
		}
	}

	public boolean isConnected() {
		return this.mq.isConnected();
	}

	/**
	 * Asks the utility about every subscription on the connection, not just the ones in this
	 * service's list.
	 */
	public boolean areAllSubscriptionsAlive() {
		return MQSubscriptionsUtils.areMQSubscriptionsAlive(this.mq);
	}

	private void updateListener() {
		if (rpcServiceListener != null)
			rpcServiceListener.setEnabled(false);
		rpcServiceListener = new RpcServiceListener();
		this.mq.addRecoveryListener(rpcServiceListener);
		this.mq.addShutdownListener(rpcServiceListener);
	}

	/**
	 * Forwards connection events to the service while enabled, so a replaced listener goes silent.
	 */
	private class RpcServiceListener implements ShutdownListener, RecoveryListener {

		private boolean enabled = true;

		@Override
		public void onConnectionRecovery(RecoveryNotifier notifier) {
			if (enabled)
				RPCCallbackRegistrationService.this.onConnectionRecovery(notifier);
		}

		@Override
		public void onShutdown(ShutdownException e) {
			if (enabled)
				RPCCallbackRegistrationService.this.onShutdown(e);
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	@AllArgsConstructor
	private static class SmartRpcEndpointHandler implements JsonSyncRpcHandler.Handler<Object, Object> {

		private Method method;
		private Object bean;

		@Override
		public Object handle(final RpcRequestContext context, final Object request) throws Exception {
			// method args
			final List<Object> args = new ArrayList<>(method.getParameterCount());
			for (final Parameter param : method.getParameters()) {
				final Class<?> paramType = param.getType();
				if (paramType == RpcRequestContext.class) {
					args.add(context);
				} else {
					args.add(request);
				}
			}
			// callable method
			return method.invoke(bean, args.toArray());
		}
	}

	/**
	 * Stored form of a registration. It keeps the unwrapped handler plus its routing settings so
	 * that serveSubscription can rebuild the role check and serve it again after recovery.
	 */
	@Data
	@AllArgsConstructor
	protected static class MQRpcHandlerSubscription {
		String name;
		TopicType topicType;
		String rpcTopicValue;
		MQRpcHandler handlerBean;
		String consumerId;
		String requiredRole;
		BusScope busScope;
		/**
		 * Passed to the role check to choose whether a rejected request gets an error response.
		 */
		boolean returnErrorResponse;
	}
}
