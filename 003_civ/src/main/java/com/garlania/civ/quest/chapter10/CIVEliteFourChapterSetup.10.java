package com.garlania.civ.quest.chapter10;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.garlania.civ.data.player.CIVPlayerDataManager;
import com.garlania.civ.entity.Chapter10ActorRole;
import com.garlania.civ.util.cobblemon.CIVEliteFourTeams;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.arcadia.arc_quest.dialogue.api.DialogueText;

public final class CIVEliteFourChapterSetup {
    private static final ResourceLocation TUTOR_HIDDEN_MACHINE = itemId("tutor_hidden_machine");
    private static final ResourceLocation LEGACY_HIDDEN_MACHINE = itemId("legacy_hidden_machine");
    private static final ResourceLocation EGG_HIDDEN_MACHINE = itemId("egg_hidden_machine");

    private static final String SHADOW_ELITE_1 = "shadow_elite_1";
    private static final String SHADOW_ELITE_2 = "shadow_elite_2";
    private static final String SHADOW_ELITE_3 = "shadow_elite_3";

    private static final ResourceLocation SHADOW_ELITE_1_OBJECTIVE = resource("chapter10_shadow_elite_1");
    private static final ResourceLocation SHADOW_ELITE_2_OBJECTIVE = resource("chapter10_shadow_elite_2");
    private static final ResourceLocation SHADOW_ELITE_3_OBJECTIVE = resource("chapter10_shadow_elite_3");

    /**
     * Keyed by player UUID. ConcurrentHashMap rejects null keys and values, so both UUIDs must be
     * non-null when adding an entry.
     */
    private static final Map<UUID, UUID> PENDING_GRUNT_TARGETS = new ConcurrentHashMap<>();

    private static DialogueText xiao() {
        return DialogueText.translatable("entity.incandescentveritycore.xiao_yao");
    }

    private static DialogueText host() {
        return DialogueText.translatable("entity.incandescentveritycore.league_host");
    }

    private static DialogueText professor() {
        return DialogueText.translatable("entity.incandescentveritycore.prof_garlania");
    }

    private static DialogueText merlin() {
        return DialogueText.translatable("entity.incandescentveritycore.merlin");
    }

    private static DialogueText champion() {
        return DialogueText.translatable("entity.incandescentveritycore.champion_prof_garlania");
    }

    private static DialogueText league() {
        return DialogueText.translatable("dialogue.incandescentveritycore.chapter10.speaker.league");
    }

    private static DialogueText narrator() {
        return DialogueText.translatable("dialogue.incandescentveritycore.narrator");
    }

    // 200 per Han character, at least 1000.
    private static int delayFor(String text) {
        long han = text.codePoints()
                .filter(codePoint -> Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN)
                .count();
        // Only Han code points count, so punctuation, digits and Latin letters add nothing. For
        // example, 4 Han characters give 800, which is raised to the 1000 floor, and 12 give 2400.
        return (int) Math.max(1000L, han * 200L);
    }

    private static ResourceLocation itemId(String path) {
        return ResourceLocation.fromNamespaceAndPath("horizoncobblemonitems", path);
    }

    /**
     * Same namespace as resource(), but returns the "namespace:path" string instead of a
     * ResourceLocation.
     */
    private static String id(String path) {
        return "incandescentveritycore:" + path;
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("incandescentveritycore", path);
    }

    private enum Elite {
        /**
         * Each constant's role equals what BattleKind.focusRole returns for its battleKind, so
         * keep the two mappings in step. STEEL and PSYCHIC both give TUTOR_HIDDEN_MACHINE as their
         * reward.
         */
        STEEL("steel", Chapter10ActorRole.STEEL, BattleKind.STEEL, CIVPlayerDataManager.defeatedEliteFourSteel,
                CIVPlayerDataManager.receivedEliteFourSteelReward, TUTOR_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_steel",
                "本小姐闪亮登场！钢系宝可梦虽然硬邦邦的，我可是一等一的温柔。准备好迎接这场含金量十足的对战了吗？",
                "天呐，你竟然打穿了本小姐昂贵的钢铁防线？不过打得真漂亮，这是你应得的胜利！"),
        DRAGON("dragon", Chapter10ActorRole.DRAGON, BattleKind.DRAGON, CIVPlayerDataManager.defeatedEliteFourDragon,
                CIVPlayerDataManager.receivedEliteFourDragonReward, LEGACY_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_dragon",
                "哈哈！你身上的气势不错！在龙威之下可别吓得腿软。用尽全力击碎我，或者成为龙爪下的灰烬！",
                "这种震颤感……我的龙竟然被击败了！太棒了，这场败北彻底点燃了我的灵魂！"),
        PSYCHIC("psychic", Chapter10ActorRole.PSYCHIC, BattleKind.PSYCHIC, CIVPlayerDataManager.defeatedEliteFourPsychic,
                CIVPlayerDataManager.receivedEliteFourPsychicReward, TUTOR_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_psychic",
                "你的来意，我和宝可梦早已看清。语言在精神交锋前显得苍白，用你的信念击碎眼前的迷雾吧。",
                "了不起。你的决心宛如刺破黑暗的强光，连超能力也无法阻挡。带上这份信念继续向前吧。"),
        FLYING("flying", Chapter10ActorRole.FLYING, BattleKind.FLYING, CIVPlayerDataManager.defeatedEliteFourFlying,
                CIVPlayerDataManager.receivedEliteFourFlyingReward, EGG_HIDDEN_MACHINE,
                "entity.incandescentveritycore.elite_four_flying",
                "哟，这不是上次的挑战者嘛！又见面啦！本大小姐现在可是飞行系天王，准备好迎接狂风了吗？",
                "呜哇！你竟然把本天王击落了！一定是今天的气流不利！拿去，这是你应得的奖励。还有，请替我向家里的执事保密我的飞行路线！");

        private final String id;
        private final Chapter10ActorRole role;
        private final BattleKind battleKind;
        private final CIVPlayerDataManager.BoolData defeated;
        private final CIVPlayerDataManager.BoolData rewarded;
        private final ResourceLocation rewardItem;
        private final String translationKey;
        private final String introDelayText;
        private final String defeatedDelayText;

        Elite(String id, Chapter10ActorRole role, BattleKind battleKind, CIVPlayerDataManager.BoolData defeated,
              CIVPlayerDataManager.BoolData rewarded, ResourceLocation rewardItem, String translationKey,
              String introDelayText, String defeatedDelayText) {
            this.id = id;
            this.role = role;
            this.battleKind = battleKind;
            this.defeated = defeated;
            this.rewarded = rewarded;
            this.rewardItem = rewardItem;
            this.translationKey = translationKey;
            this.introDelayText = introDelayText;
            this.defeatedDelayText = defeatedDelayText;
        }

        String id() {
            return id;
        }

        Chapter10ActorRole role() {
            return role;
        }

        BattleKind battleKind() {
            return battleKind;
        }

        CIVPlayerDataManager.BoolData defeated() {
            return defeated;
        }

        CIVPlayerDataManager.BoolData rewarded() {
            return rewarded;
        }

        ResourceLocation rewardItem() {
            return rewardItem;
        }

        String translationKey() {
            return translationKey;
        }

        String introDelayText() {
            return introDelayText;
        }

        String defeatedDelayText() {
            return defeatedDelayText;
        }

        DialogueText speaker() {
            return DialogueText.translatable(translationKey);
        }

        /**
         * These are namespaced id strings. For example, DRAGON gives
         * "incandescentveritycore:chapter10_elite_dragon_intro".
         */
        String introDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_intro");
        }

        String rematchDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_rematch");
        }

        String lossDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_player_lost");
        }

        String victoryDialogue() {
            return CIVEliteFourChapterSetup.id("chapter10_elite_" + id + "_defeated");
        }

        List<Pokemon> team(ServerPlayer player) {
            // There is no default branch, so a new Elite constant fails to compile until its team
            // is listed here.
            List<Pokemon> normal = switch (this) {
                case STEEL -> CIVEliteFourTeams.steel();
                case DRAGON -> CIVEliteFourTeams.dragon();
                case PSYCHIC -> CIVEliteFourTeams.psychic();
                case FLYING -> CIVEliteFourTeams.flying();
            };
            // The difficulty variant is looked up by the lowercase id, for example "steel", not by
            // the constant name.
            return CIVEliteFourTeams.forDifficulty(player, id, normal);
        }

        /**
         * Returns null when no elite matches, and fromRole below does the same, so callers must
         * check for null.
         */
        static Elite fromId(String id) {
            for (Elite elite : values()) {
                if (elite.id.equals(id)) {
                    return elite;
                }
            }
            return null;
        }

        static Elite fromRole(Chapter10ActorRole role) {
            for (Elite elite : values()) {
                if (elite.role == role) {
                    return elite;
                }
            }
            return null;
        }
    }

    private enum BattleKind {
        STEEL,
        DRAGON,
        PSYCHIC,
        FLYING,
        RIVAL,
        LEGEND,
        SHADOW_ELITE_1,
        SHADOW_ELITE_2,
        SHADOW_ELITE_3,
        MERLIN,
        CHAMPION,
        LOST_CASTLE_GRUNT;

        /**
         * Returns null for every non-elite kind. phaseActive calls this only for the four elite
         * kinds, where the result is non-null.
         */
        Elite elite() {
            return switch (this) {
                case STEEL -> Elite.STEEL;
                case DRAGON -> Elite.DRAGON;
                case PSYCHIC -> Elite.PSYCHIC;
                case FLYING -> Elite.FLYING;
                default -> null;
            };
        }

        Chapter10ActorRole focusRole() {
            // There is no default branch, so a new BattleKind must be given a role here.
            // LOST_CASTLE_GRUNT yields null, meaning it has no focus actor. LEGEND and MERLIN
            // share the MERLIN role.
            return switch (this) {
                case STEEL -> Chapter10ActorRole.STEEL;
                case DRAGON -> Chapter10ActorRole.DRAGON;
                case PSYCHIC -> Chapter10ActorRole.PSYCHIC;
                case FLYING -> Chapter10ActorRole.FLYING;
                case RIVAL -> Chapter10ActorRole.OUTSKIRTS_XIAO;
                case LEGEND, MERLIN -> Chapter10ActorRole.MERLIN;
                case SHADOW_ELITE_1 -> Chapter10ActorRole.SHADOW_ELITE_1;
                case SHADOW_ELITE_2 -> Chapter10ActorRole.SHADOW_ELITE_2;
                case SHADOW_ELITE_3 -> Chapter10ActorRole.SHADOW_ELITE_3;
                case CHAMPION -> Chapter10ActorRole.CHAMPION;
                case LOST_CASTLE_GRUNT -> null;
            };
        }

        boolean phaseActive(ServerPlayer player) {
            return switch (this) {
                // Elite kinds count as active only while the elite challenge phase runs, the
                // player's selected elite is this one, and that elite's defeated flag is still
                // false. Once the flag is set, this returns false.
                case STEEL, DRAGON, PSYCHIC, FLYING -> isPhaseActive(player, "elite_four_challenge")
                        && selectedElite(player) == elite()
                        && !elite().defeated().get(player);
                case RIVAL -> isPhaseActive(player, "battle_rival");
                case LEGEND -> isPhaseActive(player, "legend_battle");
                case SHADOW_ELITE_1 -> isPhaseActive(player, ShadowElite.ONE.phase());
                case SHADOW_ELITE_2 -> isPhaseActive(player, ShadowElite.TWO.phase());
                case SHADOW_ELITE_3 -> isPhaseActive(player, ShadowElite.THREE.phase());
                case MERLIN -> isPhaseActive(player, "merlin_battle");
                case CHAMPION -> isPhaseActive(player, "challenge_champion");
                // The grunt battle needs both the phase and an entry for this player's UUID in
                // PENDING_GRUNT_TARGETS. The phase alone leaves it inactive.
                case LOST_CASTLE_GRUNT -> isPhaseActive(player, "reach_dragonspiral")
                        && PENDING_GRUNT_TARGETS.containsKey(player.getUUID());
            };
        }
    }

    private enum ShadowElite {
        /**
         * The phase string is "shadow_elite_N". The short id "1".."3" feeds the trainer class,
         * dialogue ids and dialogue paths, so changing it renames all of them.
         */
        ONE("1", Chapter10ActorRole.SHADOW_ELITE_1, "shadow_elite_1", SHADOW_ELITE_1_OBJECTIVE,
                CIVPlayerDataManager.defeatedChapter10ShadowElite1, BattleKind.SHADOW_ELITE_1),
        TWO("2", Chapter10ActorRole.SHADOW_ELITE_2, "shadow_elite_2", SHADOW_ELITE_2_OBJECTIVE,
                CIVPlayerDataManager.defeatedChapter10ShadowElite2, BattleKind.SHADOW_ELITE_2),
        THREE("3", Chapter10ActorRole.SHADOW_ELITE_3, "shadow_elite_3", SHADOW_ELITE_3_OBJECTIVE,
                CIVPlayerDataManager.defeatedChapter10ShadowElite3, BattleKind.SHADOW_ELITE_3);

        private final String id;
        private final Chapter10ActorRole role;
        private final String phase;
        private final ResourceLocation objective;
        private final CIVPlayerDataManager.BoolData defeated;
        private final BattleKind battleKind;

        ShadowElite(String id, Chapter10ActorRole role, String phase, ResourceLocation objective,
                    CIVPlayerDataManager.BoolData defeated, BattleKind battleKind) {
            this.id = id;
            this.role = role;
            this.phase = phase;
            this.objective = objective;
            this.defeated = defeated;
            this.battleKind = battleKind;
        }

        String id() {
            return id;
        }

        ResourceLocation trainerClassId() {
            return CIVEliteFourTeams.trainerClass("shadow_elite_" + id);
        }

        List<Pokemon> team() {
            return switch (this) {
                case ONE -> CIVEliteFourTeams.shadowEliteOne();
                case TWO -> CIVEliteFourTeams.shadowEliteTwo();
                case THREE -> CIVEliteFourTeams.shadowEliteThree();
            };
        }

        Chapter10ActorRole role() {
            return role;
        }

        String phase() {
            return phase;
        }

        ResourceLocation objective() {
            return objective;
        }

        CIVPlayerDataManager.BoolData defeated() {
            return defeated;
        }

        BattleKind battleKind() {
            return battleKind;
        }

        /**
         * All three shadow elites share this single speaker key and the same two delay texts.
         */
        DialogueText speaker() {
            return DialogueText.translatable("entity.incandescentveritycore.shadow_elite");
        }

        String translationKey() {
            return "entity.incandescentveritycore.shadow_elite";
        }

        String dialogueId() {
            return CIVEliteFourChapterSetup.id("chapter10_shadow_elite_" + id);
        }

        String lossDialogueId() {
            return CIVEliteFourChapterSetup.id("chapter10_shadow_elite_" + id + "_player_lost");
        }

        String victoryDialogueId() {
            return CIVEliteFourChapterSetup.id("chapter10_shadow_elite_" + id + "_defeated");
        }

        String introPath() {
            return "shadow_elite_" + id + "_intro";
        }

        String lossPath() {
            return "shadow_elite_" + id + "_player_lost";
        }

        String victoryPath() {
            // Only shadow elite "1" uses the "_defeated_hostile" suffix. "2" and "3" end in plain
            // "_defeated", and any new constant will too unless it is added to this check.
            return id.equals("1") ? "shadow_elite_1_defeated_hostile" : "shadow_elite_" + id + "_defeated";
        }

        String introDelayText() {
            return "休想阻止老大的计划！想通过这里，先从我和伙伴们身上踏过去吧！";
        }

        String victoryDelayText() {
            return "可恶……看来你确实有两下子。继续前进吧，但前面的阻碍只会更加危险！";
        }

        static ShadowElite fromRole(Chapter10ActorRole role) {
            for (ShadowElite elite : values()) {
                if (elite.role == role) {
                    return elite;
                }
            }
            return null;
        }

        static ShadowElite fromBattleKind(BattleKind kind) {
            for (ShadowElite elite : values()) {
                if (elite.battleKind == kind) {
                    return elite;
                }
            }
            return null;
        }
    }

    /**
     * Immutable: every transition returns a new record, so callers must store the result or the
     * change is lost. remainingTicks is never clamped and can go below zero.
     */
    private record PendingBattle(BattleKind kind, BattleFormat requestedFormat, UUID focusEntityId,
                                 int remainingTicks, boolean focused, int failedAttempts) {
        static PendingBattle awaiting(BattleKind kind, BattleFormat requestedFormat) {
            // Waiting for a target means no entity, not focused, 10 ticks, and attempts start at
            // 0.
            return new PendingBattle(kind, requestedFormat, null, 10, false, 0);
        }

        static PendingBattle focused(BattleKind kind, BattleFormat requestedFormat, UUID focusEntityId) {
            // Focused on a known entity means 28 ticks, and attempts start at 0.
            return new PendingBattle(kind, requestedFormat, focusEntityId, 28, true, 0);
        }

        /**
         * Unlike awaiting(), this keeps failedAttempts, so the count survives moves between
         * searching and focusing.
         */
        PendingBattle awaitTarget() {
            return new PendingBattle(this.kind, this.requestedFormat, null, 10, false, this.failedAttempts);
        }

        PendingBattle focus(UUID entityId) {
            return new PendingBattle(this.kind, this.requestedFormat, entityId, 28, true, this.failedAttempts);
        }

        PendingBattle tick() {
            return new PendingBattle(this.kind, this.requestedFormat, this.focusEntityId, this.remainingTicks - 1, this.focused, this.failedAttempts);
        }

        /**
         * Keeps the current focus flag and entity, resets the countdown to 20 and adds one failed
         * attempt.
         */
        PendingBattle retry() {
            return new PendingBattle(this.kind, this.requestedFormat, this.focusEntityId, 20, this.focused, this.failedAttempts + 1);
        }
    }

    private record ActiveBattle(BattleKind kind, UUID trainerId) {
    }

    private record PendingDialogue(Chapter10ActorRole role, String dialogueId, int delayTicks) {
        /**
         * Like PendingBattle, this returns a new record, and delayTicks is not clamped at zero.
         */
        PendingDialogue tick() {
            return new PendingDialogue(this.role, this.dialogueId, this.delayTicks - 1);
        }
    }

    private record PendingNpcDialogue(UUID npcId, int delayTicks) {
        PendingNpcDialogue tick() {
            return new PendingNpcDialogue(this.npcId, this.delayTicks - 1);
        }
    }
}
