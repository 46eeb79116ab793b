/*
 * The two protocol versions a status line can carry, in declared order.
 */
package net;

/**
 * HTTP protocol versions of a status line (OkHttp Protocol).
 */
public enum HttpVersion {
    HTTP_1_0,
    HTTP_1_1
}
