/*
 * Redirects the Tab.values() call inside JournalTabPanel.buildTabs to a fixed array holding only
 * ACTIVE and COMPLETED. buildTabs therefore sees just those two constants and builds no tab for
 * any other Tab value.
 */
package com.garlania.civ.mixin.arc_quest;

import org.arcadia.arc_quest.client.hud.quest.journal.JournalTabPanel;
import org.arcadia.arc_quest.client.hud.quest.journal.JournalTypes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = JournalTabPanel.class, remap = false)
public class JournalTabPanelMixin {
    @Redirect(method = "buildTabs", at = @At(value = "INVOKE", target = "Lorg/arcadia/arc_quest/client/hud/quest/journal/JournalTypes$Tab;values()[Lorg/arcadia/arc_quest/client/hud/quest/journal/JournalTypes$Tab;"))
    private JournalTypes.Tab[] hideFailedTab() {
        return new JournalTypes.Tab[]{JournalTypes.Tab.ACTIVE, JournalTypes.Tab.COMPLETED};
    }
}
