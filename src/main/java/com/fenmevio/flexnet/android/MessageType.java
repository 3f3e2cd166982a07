/*
 * Classifies a user-facing message as success, error or informational.
 */
package com.fenmevio.flexnet.android;

public enum MessageType {
    SUCCESS,
    ERROR,
    INFO
}
