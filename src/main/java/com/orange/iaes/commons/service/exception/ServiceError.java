package com.orange.iaes.commons.service.exception;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.orange.iaes.commons.json.JsonUtils;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error of a service call: its category, code, message, details and HTTP status. Sent as JSON from the server to the
 * client of an RPC.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ServiceError {

    public enum Category {PERMANENT, TRANSIENT, UNEXPECTED}

    private Category category;
    private String code;
    private String message;
    private String details;
    private int httpStatus;

    /**
     * @return a copy of this error with the given category
     */
    public ServiceError withCategory(Category category) {
        return toBuilder().category(category).build();
    }

    public static String toJsonString(ServiceError serviceError) throws JsonProcessingException {
        return JsonUtils.MAPPER.writeValueAsString(serviceError);
    }

    public static ServiceError parseFromJson(String json) throws IOException {
        return JsonUtils.MAPPER_IGNORE_UNKNOWN_PROPERTIES.readValue(json, ServiceError.class);
    }
}
