/*
 * Declares one method by which an implementer builds a message API URL string.
 */
package io.repro.android.message.model.html;

public interface MessageApiURL {
    String buildMessageApiURL();
}
