package com.garlania.civ.datagen.lang;

import com.garlania.civ.CIVCoreMod;

import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.data.LanguageProvider;

/**
 * This mod's language file for one locale; each locale's generator fills it in addTranslations().
 */
public abstract class CIVLangProvider extends LanguageProvider {

    protected CIVLangProvider(PackOutput output, String locale) {
        super(output, CIVCoreMod.MOD_ID, locale);
    }

    /**
     * Biome names go under "biome.namespace.path", the key the biome's name is looked up by.
     */
    protected void addBiome(ResourceKey<Biome> biome, String name) {
        add("biome." + biome.location().getNamespace() + "." + biome.location().getPath(), name);
    }

    /**
     * The story's dialogue and quest text (the dialogue.* and quest.* keys the setups use) is the
     * mod's own data, which this source tree does not hold, so no entry is added for it here.
     */
    protected void addStoryTranslations() {
    }
}
