// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps (host API); not RealScale code.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * Data format operations. The stand-in's codecs read and write Gson trees only, so every ops
 * instance works on {@link JsonElement}s: {@link #json} and {@link #wrap} convert at the edges.
 */
public interface DynamicOps<T> {
    T empty();

    default JsonElement json(T value) { return (JsonElement) value; }

    @SuppressWarnings("unchecked")
    default T wrap(JsonElement json) { return (T) json; }
}
