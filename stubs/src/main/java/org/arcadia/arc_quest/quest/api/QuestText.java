// Stand-in for ArcQuest (not available here): only the members this project calls.
package org.arcadia.arc_quest.quest.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import java.util.Arrays;
import java.util.function.BiFunction;

/** A quest text, resolved per player; a null player gets the fallback. */
public final class QuestText {
    private final BiFunction<ServerPlayer, Object, Component> text;
    private final Component fallback;

    private QuestText(BiFunction<ServerPlayer, Object, Component> text, Component fallback) {
        this.text = text;
        this.fallback = fallback;
    }

    public static QuestText translatable(String key, Arg... args) {
        return new QuestText((player, ctx) -> Component.translatable(key,
                Arrays.stream(args).map(arg -> arg.resolve(player, ctx)).toArray()), null);
    }

    public static QuestText component(Component component) {
        return new QuestText((player, ctx) -> component, component);
    }

    public static QuestText of(BiFunction<ServerPlayer, Object, Component> text, Component fallback) {
        return new QuestText(text, fallback);
    }

    public Component resolve(ServerPlayer player, Object context) {
        return player == null && fallback != null ? fallback : text.apply(player, context);
    }

    /** An argument of a translatable quest text. */
    public static final class Arg {
        private final BiFunction<ServerPlayer, Object, Component> value;
        private final Component fallback;

        private Arg(BiFunction<ServerPlayer, Object, Component> value, Component fallback) {
            this.value = value;
            this.fallback = fallback;
        }

        public static Arg constant(Component value) {
            return new Arg((player, ctx) -> value, value);
        }

        public static Arg of(BiFunction<ServerPlayer, Object, Component> value, Component fallback) {
            return new Arg(value, fallback);
        }

        Component resolve(ServerPlayer player, Object context) {
            return player == null ? fallback : value.apply(player, context);
        }
    }
}
