package com.orange.iaes.logging;

import lombok.Builder;
import lombok.Value;

/**
 * Operations code: an identifier (family prefix and number, like RMQ_001) and a short message to help on debugging.
 */
@Value
@Builder
public class OpsCode {
  String code;
  String message;
}
