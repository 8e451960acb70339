/*
 * Declares a final class that has no fields, methods or constructors.
 */
package com.calbelio.app.decoder;

public final class DecoderUtils {
}
