/*
 * Registers the mod's per-player data attachment with NeoForge, and PLAYER_DATA resolves only once
 * ATTACHMENT_TYPES has been registered to the mod event bus. The attachment holds a CIVPlayerData
 * saved as a CompoundTag through its serializeNBT and deserializeNBT, and copyOnDeath carries it
 * over to the new player entity on respawn.
 */
package com.garlania.civ.data;

import com.garlania.civ.data.player.CIVPlayerData;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class CIVAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "incandescentveritycore");

    public static final Supplier<AttachmentType<CIVPlayerData>> PLAYER_DATA = ATTACHMENT_TYPES.register(
            "player_data",
            () -> AttachmentType.builder(CIVPlayerData::new)
                    .serialize(new IAttachmentSerializer<CompoundTag, CIVPlayerData>() {
                        @Override
                        public CIVPlayerData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
                            CIVPlayerData data = new CIVPlayerData();
                            data.deserializeNBT(tag);
                            return data;
                        }

                        @Override
                        public CompoundTag write(CIVPlayerData attachment, HolderLookup.Provider provider) {
                            return attachment.serializeNBT();
                        }
                    })
                    .copyOnDeath()
                    .build()
    );
}
