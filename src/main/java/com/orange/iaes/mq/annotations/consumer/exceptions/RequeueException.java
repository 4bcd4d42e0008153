package com.orange.iaes.mq.annotations.consumer.exceptions;

/**
 * <p>
 * exception thrown on the consumer side to indicate a transient failure: the message is put in an idle queue to be retried later.
 * </p>
 */
public class RequeueException extends Exception {

	public RequeueException() { // NOSONAR
	}

	public RequeueException(String message) {
		super(message);
	}

	public RequeueException(String message, Throwable cause) {
		super(message, cause);
	}

	public RequeueException(Throwable cause) {
		super(cause);
	}
}
