// Stand-in for NeoForge 21.1 for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.neoforged.fml.common;

import net.neoforged.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods the loader registers, for the mod
 * {@link #modid()}, only on the sides in {@link #value()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    Bus bus() default Bus.GAME;

    /** The game's bus ({@code NeoForge.EVENT_BUS}) or the mod's own bus. */
    enum Bus { GAME, MOD }
}
