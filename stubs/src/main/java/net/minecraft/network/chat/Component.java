// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (host API); not RealScale code.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.fml.ModLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Chat and screen text: a literal string or a key translated from the lang files on the class path. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> {
            String pattern = Language.TABLE.getOrDefault(key, key);
            Object[] plain = new Object[args.length];
            for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
            try {
                // String.format also accepts specifiers such as %d or %.1f here. The game's
                // translatable text only substitutes %s and %1$s forms.
                return String.format(pattern, plain);
            } catch (java.util.IllegalFormatException e) {
                return pattern;
            }
        });
    }

    /** en_us translations of the loaded mods and the game. */
    final class Language {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            java.util.List<String> namespaces = new java.util.ArrayList<>(java.util.List.of("minecraft"));
            ModLoader.loaded().forEach(m -> namespaces.add(m.getModId()));
            for (String namespace : namespaces) {
                InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
                if (in == null) continue;
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read lang file of " + namespace, e);
                }
            }
            return table;
        }

        private Language() {}
    }
}
