// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.JsonOps (host API); not RealScale code.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/** The Gson tree format. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement empty() { return JsonNull.INSTANCE; }
}
