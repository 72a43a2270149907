/*
 * Checked exception type with no members beyond what Exception supplies.
 */
package com.mibevo.tripe.apps.chat.exception;

public class NullEikonGatewayException extends Exception {
}
