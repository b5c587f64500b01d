// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.neoforge.common.data;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Writes the data-driven registry entries that the builder's bootstraps make, for the given mods,
 * to data/NAMESPACE/REGISTRY/NAME.json. Without the game's codecs, each value is written as its
 * own fields (in snake_case); a registry entry it refers to is written as its id, a tag as #id.
 */
public class DatapackBuiltinEntriesProvider implements DataProvider {
    private final PackOutput output;
    private final RegistrySetBuilder builder;
    private final Set<String> modIds;

    /**
     * The registries future is ignored in this stub, unlike NeoForge, whose provider waits on it
     * and builds the entries on top of that lookup.
     */
    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
                                          RegistrySetBuilder datapackEntriesBuilder, Set<String> modIds) {
        this.output = output;
        this.builder = datapackEntriesBuilder;
        this.modIds = modIds;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        var gson = new GsonBuilder().setPrettyPrinting().create();
        for (Map.Entry<ResourceKey<?>, Map<ResourceKey<?>, Object>> registry : builder.build().entrySet()) {
            for (Map.Entry<ResourceKey<?>, Object> entry : registry.getValue().entrySet()) {
                ResourceLocation id = entry.getKey().location();
                if (!modIds.contains(id.getNamespace())) continue;
                // Only the registry's path names the folder in this stub, so a registry outside
                // the minecraft namespace loses its namespace, unlike NeoForge, which nests it
                // under that namespace as well.
                String path = "data/" + id.getNamespace() + "/" + registry.getKey().location().getPath() + "/" + id.getPath() + ".json";
                try {
                    cache.writeIfNeeded(output.getOutputFolder().resolve(path),
                            gson.toJson(encode(entry.getValue())).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // The writes finish before this returns an already completed future, unlike NeoForge,
        // whose provider returns a future of the pending writes.
        return CompletableFuture.completedFuture(null);
    }

    private static JsonElement encode(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof String s) return new JsonPrimitive(s);
        if (value instanceof Enum<?> e) return new JsonPrimitive(e.name().toLowerCase());
        if (value instanceof ResourceLocation location) return new JsonPrimitive(location.toString());
        if (value instanceof ResourceKey<?> key) return new JsonPrimitive(key.location().toString());
        if (value instanceof TagKey<?> tag) return new JsonPrimitive("#" + tag.location());
        if (value instanceof Holder.Reference<?> reference) return encode(reference.key());
        if (value instanceof Holder<?> holder) return encode(holder.value());
        if (value instanceof Optional<?> optional) return optional.map(DatapackBuiltinEntriesProvider::encode).orElse(null);
        if (value instanceof OptionalLong optional) return optional.isPresent() ? new JsonPrimitive(optional.getAsLong()) : null;
        if (value instanceof Collection<?> collection) {
            JsonArray array = new JsonArray();
            collection.forEach(item -> array.add(encode(item)));
            return array;
        }
        JsonObject object = new JsonObject();
        try {
            if (value instanceof Record) {
                for (RecordComponent component : value.getClass().getRecordComponents()) {
                    put(object, component.getName(), component.getAccessor().invoke(value));
                }
            } else {
                for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())) continue;
                        field.setAccessible(true);
                        put(object, field.getName(), field.get(value));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot write " + value, e);
        }
        return object;
    }

    private static void put(JsonObject object, String name, Object value) {
        JsonElement encoded = encode(value);
        if (encoded != null) object.add(name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), encoded);
    }

    @Override
    public String getName() { return "Registries"; }
}
