// Replacement for the missing in-house library (org.renveno.net), written for this project.
package org.renveno.net;

/**
 * Transport of the exporter: STREAM is one TCP connection a call, one text line each way.
 */
public enum TransportProtocol {STREAM}
