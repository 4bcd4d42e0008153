package com.orange.iaes.commons.command;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Response of a command: its data, or an error status with its message and the meta information that describes it.
 *
 * @param <T> type of response's payload
 */
@Data
public class Response<T> {

    private int status = ResponseStatusCode.OK.getStatus();
    private String message;
    private T data;
    protected Map<String, Object> metaInfo = new HashMap<>();

    public Response() {
        // no arg constructor
    }

    public Response(T data) {
        this.data = data;
    }

    public Response(ResponseStatus responseStatus, String... params) {
        this.status = responseStatus.getCode().getStatus();
        this.message = responseStatus.formatMessage(params);
    }
}
