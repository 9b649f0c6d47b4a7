/*
 * Turns an entity's JSON content into a message of type T; a MessageEntity names an implementation
 * of it.
 */
package com.prilevik.tobservice.interfaces;

import com.google.gson.JsonObject;

public interface IParser<T extends JsonMessage> {
    T parseContent(JsonObject content);
}
