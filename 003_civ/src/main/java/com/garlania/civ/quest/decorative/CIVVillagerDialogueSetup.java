/*
 * Builds the villager dialogue trees for the quest dialogue system, picks one at random when a
 * player talks to a villager, and supplies translations for them in Chinese and English. register
 * creates one tree for each role, line variant and trade option, and getDialogueId builds IDs in
 * the same format, so sessions can only start on trees that register has created. When a player
 * picks the trade choice, the custom action stores a pending trade for that player and ends the
 * dialogue. A later player tick removes that entry and, if the villager can still trade, asks the
 * shop handler to send that villager's shop data. The line keys from addTranslations must match
 * the keys that registerDialogue passes to DialogueText.translatable, and both are built by
 * lineKey.
 */
package com.garlania.civ.quest.decorative;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.streats1.cobbledollarsvillagersoverhaul.network.CobbleDollarsShopPayloadHandlers;

import org.arcadia.arc_quest.api.ArcQuestAPI;
import org.arcadia.arc_quest.dialogue.api.DialogueAction;
import org.arcadia.arc_quest.dialogue.api.DialogueContext;
import org.arcadia.arc_quest.dialogue.api.DialogueText;
import org.arcadia.arc_quest.dialogue.builder.DialogueTreeBuilder;
import org.arcadia.arc_quest.dialogue.registry.DialogueActionTypes;
import org.arcadia.arc_quest.dialogue.runtime.DialogueSessionManager;

/**
 * Subscribes the static onPlayerTick and onPlayerLoggedOut handlers to the event bus under this
 * mod id.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVVillagerDialogueSetup {
    /**
     * Shared root of every translation key here; for example lineKey("farmer", 2) yields
     * "dialogue.incandescentveritycore.villager.farmer.line_2".
     */
    private static final String PREFIX = "dialogue.incandescentveritycore.villager.";
    /**
     * The same ID is used when register adds the custom action type and when registerDialogue
     * attaches it to trade choices, so the two must stay identical or the trade choice will not
     * reach queueTrade.
     */
    private static final ResourceLocation QUEUE_VILLAGER_TRADE_ACTION = ResourceLocation.fromNamespaceAndPath(
            "incandescentveritycore",
            "queue_villager_trade"
    );
    /**
     * The speaker name is computed per session, using the villager's display name or the generic
     * villager translation when the session has no entity.
     */
    private static final DialogueText SPEAKER = DialogueText.of((player, npc) ->
            npc != null ? npc.getDisplayName() : Component.translatable("entity.minecraft.villager")
    );
    /**
     * Each role carries three Chinese and three English lines because role() takes exactly three
     * of each. Profession roles use vanilla profession paths so resolveRole can find them by
     * registry path. Roles built with canTrade false only get talk-only trees. This list's order
     * sets the order of registration and of translation output.
     */
    private static final List<RoleDialogue> ROLES = List.of(
            role("baby", false,
                    "嘿嘿！我正在练习丢精灵球！等我长大，也要成为厉害的训练师！",
                    "你腰间的是精灵球吗？里面住着什么宝可梦呀？让我猜猜……一定是很可靠的伙伴！",
                    "村外的草丛会晃来晃去！大人说不能一个人过去。等我有宝可梦陪着，就不怕啦！",
                    "Hehe! I'm practicing my Poké Ball throw! When I grow up, I'm going to be a great Trainer!",
                    "Are those Poké Balls on your belt? What Pokémon are inside? Let me guess... They must be dependable partners!",
                    "The grass outside the village keeps rustling! The grown-ups say I can't go alone. Once I have a Pokémon partner, I won't be scared!"
            ),
            role("none", false,
                    "我还没决定要做什么工作。照顾树果、制作道具，还是研究宝可梦……每条路都很有意思。",
                    "训练师会从许多宝可梦中选择伙伴，我也正在寻找适合自己的职业。慢慢来，总会找到答案的。",
                    "听说和不同的人、不同的宝可梦相遇，就会发现新的目标。也许我该先出去走走。",
                    "I still haven't decided what work suits me. Growing Berries, making items, studying Pokémon... Every path sounds interesting.",
                    "Trainers choose partners from many Pokémon, and I'm still searching for the right profession. If I take my time, I'll find it.",
                    "They say meeting different people and Pokémon can reveal a new goal. Maybe I should travel for a while."
            ),
            role("nitwit", false,
                    "今天阳光真好！这种天气最适合……最适合做什么来着？算啦，先去散步！",
                    "我刚才看见一只绿色的宝可梦！仔细一看，原来是棵树。树也很有精神嘛！",
                    "大家都有工作，可我负责给村子带来轻松的气氛！这也是很重要的职责，对吧？",
                    "What lovely sunshine! Weather like this is perfect for... What was it again? Never mind, I'll take a walk!",
                    "I just saw a green Pokémon! When I looked closer, it was a tree. That tree sure looked lively!",
                    "Everyone has a job, while I keep the village cheerful! That's an important duty too, right?"
            ),
            role("armorer", true,
                    "钢属性宝可梦的身体真是了不起。每次观察它们，我都会想到新的护甲锻造方法。",
                    "好装备和好伙伴一样，关键时刻都能保护训练师。不过，再坚固的护甲也代替不了谨慎。",
                    "我刚把炉火升到最合适的温度。想看看能经受宝可梦对战考验的护甲吗？",
                    "Steel-type Pokémon have remarkable bodies. Every time I study one, I discover a new way to forge armor.",
                    "Good equipment protects a Trainer just like a good partner does. Still, even the strongest armor cannot replace caution.",
                    "I just brought the forge to the perfect temperature. Want to see armor made to withstand the trials of Pokémon battles?"
            ),
            role("butcher", true,
                    "训练结束后要好好吃饭！训练师如此，宝可梦也是如此。填饱肚子才有力气继续旅行。",
                    "做料理和培育宝可梦很像，火候、材料和耐心一样都不能少。",
                    "今天的食材很新鲜。要是你的伙伴闻到香味，说不定会自己从精灵球里跑出来！",
                    "Eat well after training! That goes for Trainers and Pokémon alike. A full stomach gives you strength for the road ahead.",
                    "Cooking is much like raising Pokémon. The heat, ingredients, and patience all have to be just right.",
                    "Today's ingredients are wonderfully fresh. Your partner might pop right out of its Poké Ball when it catches the aroma!"
            ),
            role("cartographer", true,
                    "地图上每一块空白，都可能藏着从未见过的宝可梦。光是想到这里，我就坐不住了。",
                    "河流、山脉和道路都不会说话，却会为训练师指明方向。这就是地图有趣的地方。",
                    "最近有人在远方看见奇怪的地形。若你准备去探险，先带上一张可靠的地图吧。",
                    "Every blank space on a map might hide a Pokémon no one has seen before. Just thinking about it makes me eager to explore.",
                    "Rivers, mountains, and roads never speak, yet they guide Trainers all the same. That's what makes maps fascinating.",
                    "Someone spotted unusual terrain far away. If you're planning an expedition, take a reliable map with you."
            ),
            role("cleric", true,
                    "药水的颜色很漂亮吧？可不能只看颜色，效果和用量才是最重要的。",
                    "幽灵属性宝可梦并不可怕。只要尊重它们生活的地方，大多数时候都能和平相处。",
                    "旅行会遇到许多意外。准备几瓶药水，就像为宝可梦带好伤药一样让人安心。",
                    "The potions have lovely colors, don't they? But color isn't everything. Their effects and proper dosage matter most.",
                    "Ghost-type Pokémon are not frightening. Respect the places they inhabit, and most can be peaceful neighbors.",
                    "Travel is full of surprises. Carrying a few potions is as reassuring as keeping medicine ready for your Pokémon."
            ),
            role("farmer", true,
                    "今年的作物长得不错！要是草属性宝可梦来帮忙，收成一定会更好。",
                    "树果不能只顾着浇水。阳光、土壤，还有每天细心观察，一样都少不了。",
                    "宝可梦也有各自喜欢的味道。出发前多准备几种食物，总有一种能让伙伴开心。",
                    "The crops are growing well this year! With a Grass-type Pokémon helping, the harvest would be even better.",
                    "Growing Berries takes more than water. Sunlight, soil, and careful observation every day all matter.",
                    "Every Pokémon has its own favorite flavor. Pack several kinds of food before leaving, and one is sure to delight your partner."
            ),
            role("fisherman", true,
                    "水面越安静，越要留心浮标的动静。有些水属性宝可梦可比看上去机灵多了。",
                    "钓鱼不能着急。等待合适时机再收线，和宝可梦对战中的判断是一个道理。",
                    "这附近的水里住着不少宝可梦。换一种钓竿或饵料，也许就会遇见新面孔。",
                    "The calmer the water, the closer you should watch the float. Some Water-type Pokémon are much cleverer than they look.",
                    "Fishing cannot be rushed. Waiting for the right moment to reel in is much like choosing a move in battle.",
                    "Many Pokémon live in these waters. Try another rod or bait and you may meet someone new."
            ),
            role("fletcher", true,
                    "飞行属性宝可梦教会我一件事：想要飞得又快又稳，方向比力气更重要。",
                    "每一支箭都要保持笔直，就像训练师下达指令时也不能犹豫。",
                    "我会观察风向调整箭羽。你在指挥飞行属性宝可梦时，也会留意风吗？",
                    "Flying-type Pokémon taught me something: direction matters more than strength when you want to fly fast and true.",
                    "Every arrow must fly straight, just as a Trainer must give commands without hesitation.",
                    "I adjust every fletching to the wind. Do you watch the breeze when commanding Flying-type Pokémon?"
            ),
            role("leatherworker", true,
                    "骑乘宝可梦时，合适的装备能让训练师和伙伴都更舒服。尺寸可不能马虎。",
                    "不同宝可梦的体型和习惯都不一样，制作装备前得先了解使用它的伙伴。",
                    "皮革需要耐心处理，伙伴之间的默契也一样。急着求成，反而容易留下裂痕。",
                    "The right equipment keeps both Trainer and Pokémon comfortable while riding. The measurements must be exact.",
                    "Every Pokémon has a different shape and temperament. Before making equipment, I learn about the partner who will use it.",
                    "Leather takes patience to prepare, and trust between partners is the same. Rush either one and cracks will appear."
            ),
            role("librarian", true,
                    "图鉴记录的不只是名字和属性，还记录着训练师与宝可梦相遇的证明。要珍惜每一次发现。",
                    "书里写着，宝可梦会因环境不同展现出不同样子。世界可比这间图书室宽广多了。",
                    "知识就像招式，只有在合适的时候运用，才能真正发挥力量。",
                    "A Pokédex records more than names and types. It proves the meetings between Trainers and Pokémon. Treasure every discovery.",
                    "Books say Pokémon can take on different forms in different environments. The world is far wider than this library.",
                    "Knowledge is like a move. It shows its true strength only when used at the right moment."
            ),
            role("mason", true,
                    "岩石也有自己的纹理。多看几眼，就能知道它经历过怎样的风雨。",
                    "岩石属性宝可梦看起来坚硬，其实每一种都有不同脾气。石材也是一样。",
                    "牢固的建筑要从地基开始，强大的队伍也要从彼此信任开始。",
                    "Every stone has its own pattern. Look closely and you can tell what weather it has endured.",
                    "Rock-type Pokémon may all look sturdy, but each has a different temperament. Stone is much the same.",
                    "A strong building begins with its foundation, just as a strong team begins with trust."
            ),
            role("shepherd", true,
                    "咩利羊的毛摸起来暖乎乎的，可它高兴时会噼啪放电，梳毛时得格外小心。",
                    "不同颜色的羊毛搭配起来，就像不同属性的宝可梦组成队伍，各有各的精彩。",
                    "天气转凉了。你和伙伴长途旅行时，也别忘了准备保暖的东西。",
                    "Mareep's wool is wonderfully warm, but it crackles with electricity when excited. Grooming one takes care.",
                    "Combining different colors of wool is like building a team from different Pokémon types. Every combination has its charm.",
                    "The weather is turning cold. Remember warm supplies when you and your partners travel far."
            ),
            role("toolsmith", true,
                    "一把可靠的镐能带你找到地下的矿石，也可能挖出让宝可梦进化的珍贵石头。",
                    "工具用久了需要保养，宝可梦对战后也需要休息。懂得维护，才能长久同行。",
                    "材质不同，工具擅长的工作也不同。选择队伍成员时，你应该也会这样考虑吧？",
                    "A reliable pickaxe can uncover ore underground, and perhaps even a precious stone that helps a Pokémon evolve.",
                    "Tools need care after long use, just as Pokémon need rest after battle. Good maintenance keeps companions with you longer.",
                    "Different materials suit different tasks. I imagine you consider the same thing when choosing your team."
            ),
            role("weaponsmith", true,
                    "真正厉害的训练师不会只靠蛮力。看穿对手的行动，才有机会一击制胜。",
                    "我锻造的是武器，你磨炼的是宝可梦的招式。无论哪一种，都不能忘记为何使用力量。",
                    "火花四溅的时候最考验专注。激烈的宝可梦对战里，也是一个道理。",
                    "A truly skilled Trainer never relies on brute force alone. Read the opponent, and the chance for a decisive strike will appear.",
                    "I forge weapons while you hone Pokémon moves. In either case, never forget why that strength is being used.",
                    "Flying sparks demand absolute focus. The same is true in the heat of a Pokémon battle."
            ),
            role("generic_trader", true,
                    "旅行途中需要什么就尽管看看。准备周全，训练师和宝可梦才能走得更远。",
                    "每位客人需要的东西都不一样，就像每只宝可梦都有自己的长处。",
                    "我这里刚好有些不错的商品。也许其中就有能帮助你下一场对战的东西。",
                    "Take a look if you need anything for your journey. Good preparation helps Trainers and Pokémon travel farther.",
                    "Every customer needs something different, just as every Pokémon has its own strengths.",
                    "I have some fine goods today. One of them might help in your next battle."
            )
    );
    /**
     * Declared after ROLES on purpose, since static fields initialize in textual order and
     * buildRoleMap iterates ROLES.
     */
    private static final Map<String, RoleDialogue> ROLES_BY_ID = buildRoleMap();
    /**
     * Holds at most one pending trade per player UUID, and a later queueTrade replaces an earlier
     * entry. Entries are removed when the tick handler consumes them or when the player logs out.
     * The concurrent map allows access from the action callback and from tick handlers.
     */
    private static final Map<UUID, PendingTrade> PENDING_TRADES = new ConcurrentHashMap<>();

    private CIVVillagerDialogueSetup() {
    }

    /**
     * For a trading role, each variant gets a tree with the trade choice and a talk-only tree;
     * other roles get only the talk-only tree. With 14 trading roles and 3 non-trading roles at
     * three variants each, that makes 14×6 + 3×3 = 93 trees.
     */
    public static void register() {
        DialogueActionTypes.register(QUEUE_VILLAGER_TRADE_ACTION, (player, session, data) ->
                queueTrade(player, session.getEntity()));
        for (RoleDialogue role : ROLES) {
            // Variants are numbered from 1 so they match lineKey and the nextInt(1, size + 1) draw
            // in getDialogueId.
            for (int variant = 1; variant <= role.chineseLines().size(); variant++) {
                if (role.canTrade()) {
                    registerDialogue(role, variant, true);
                    registerDialogue(role, variant, false);
                } else {
                    registerDialogue(role, variant, false);
                }
            }
        }
    }

    /**
     * Picks a role, a random variant and a trade option, and builds the matching tree ID. With
     * three lines the draw is nextInt(1, 4), which gives 1, 2 or 3. The trade tree is chosen only
     * if the role trades and the villager currently has offers; for example, a farmer with no
     * offers who draws variant 2 gets "incandescentveritycore:villager_farmer_2_talk_only".
     */
    public static String getDialogueId(Villager villager) {
        RoleDialogue role = resolveRole(villager);
        int variant = ThreadLocalRandom.current().nextInt(1, role.chineseLines().size() + 1);
        boolean tradeAvailable = role.canTrade() && !villager.getOffers().isEmpty();
        return dialogueId(role.id(), variant, tradeAvailable);
    }

    /**
     * Returns false for a null player. distanceTo is a plain distance, so the limit is 50 blocks,
     * much wider than the 8-block check in canOpenTrade. Dialogue is refused while the player
     * crouches or holds a villager spawn egg, and while the villager is trading or sleeping.
     */
    public static boolean canDialogueWith(Villager villager, Player player) {
        return player != null
                && player.isAlive()
                && !player.isCrouching()
                && !player.getMainHandItem().is(Items.VILLAGER_SPAWN_EGG)
                && villager.isAlive()
                && !villager.isTrading()
                && !villager.isSleeping()
                && player.distanceTo(villager) <= 50.0D;
    }

    /**
     * Repeats the canDialogueWith check, so callers may invoke this without testing first. The
     * context carries the player and villager names under the keys playerName, npcName and
     * defaultNpc.
     */
    public static void startDialogue(Villager villager, ServerPlayer player) {
        if (!canDialogueWith(villager, player)) {
            return;
        }
        String dialogueId = getDialogueId(villager);
        DialogueContext context = new DialogueContext()
                .put("playerName", player.getName().getString())
                .put("npcName", villager.getDisplayName().getString())
                .put("defaultNpc", villager.getDisplayName().getString());
        // The talk statistic is counted only when the session manager returns a session, so a
        // refused start does not inflate it.
        if (DialogueSessionManager.INSTANCE.startDialogue(player, villager, dialogueId, context) != null) {
            player.awardStat(Stats.TALKED_TO_VILLAGER);
        }
    }

    /**
     * Both language methods delegate to addTranslations, so they emit the same key set and differ
     * only in values.
     */
    public static void addChineseTranslations(BiConsumer<String, String> consumer) {
        addTranslations(consumer, true);
    }

    public static void addEnglishTranslations(BiConsumer<String, String> consumer) {
        addTranslations(consumer, false);
    }

    /**
     * Runs after every player tick on both sides, so the early exits keep the common case cheap.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side players and ticks with no queued trades leave at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || PENDING_TRADES.isEmpty()) {
            return;
        }
        PendingTrade pending = PENDING_TRADES.get(player.getUUID());
        // readyTick is one past the tick at which the trade was queued, so the shop opens on a
        // later tick than the dialogue's end; for example, a trade queued at tick 1000 is handled
        // from tick 1001.
        if (pending == null || player.server.getTickCount() < pending.readyTick()) {
            return;
        }
        // The entry is removed before the remaining checks, so any failed check drops the trade
        // instead of retrying it every tick.
        PENDING_TRADES.remove(player.getUUID());
        // If the player has entered another dialogue or has a container other than their own
        // inventory open, the queued trade is discarded.
        if (DialogueSessionManager.INSTANCE.isInDialogue(player)
                || player.containerMenu != player.inventoryMenu) {
            return;
        }
        // The villager is looked up in the level it was in when queued, and the player must still
        // be in that same level.
        ServerLevel level = player.server.getLevel(pending.dimension());
        if (level == null || player.serverLevel() != level) {
            return;
        }
        // canOpenTrade is checked again because the villager may have moved, died, fallen asleep
        // or begun trading since the trade was queued.
        Entity entity = level.getEntity(pending.villagerId());
        if (entity instanceof Villager villager && canOpenTrade(villager, player)) {
            // The shop request takes the villager's network entity ID, not the UUID stored in the
            // pending entry.
            CobbleDollarsShopPayloadHandlers.handleRequestShopData(player, villager.getId());
        }
    }

    /**
     * Clears a queued trade on logout so it cannot fire when the same UUID joins again.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_TRADES.remove(event.getEntity().getUUID());
    }

    /**
     * Called by the custom dialogue action with the session's entity. It only records the trade
     * and ends the session; the shop itself is opened by onPlayerTick.
     */
    private static void queueTrade(ServerPlayer player, Entity entity) {
        if (!(entity instanceof Villager villager) || !canOpenTrade(villager, player)) {
            return;
        }
        PENDING_TRADES.put(player.getUUID(), new PendingTrade(
                villager.getUUID(),
                villager.level().dimension(),
                player.server.getTickCount() + 1
        ));
        // Ending the session here matters because onPlayerTick discards the trade if the player is
        // still in dialogue when it comes due.
        DialogueSessionManager.INSTANCE.endDialogue(player);
    }

    /**
     * distanceToSqr compared with 64 means the player must be within 8 blocks. Baby villagers and
     * villagers with an empty offer list are refused, even if their role allows trading.
     */
    private static boolean canOpenTrade(Villager villager, ServerPlayer player) {
        return !villager.isBaby()
                && villager.isAlive()
                && !villager.isTrading()
                && !villager.isSleeping()
                && player.isAlive()
                && player.distanceToSqr(villager) <= 64.0D
                && !villager.getOffers().isEmpty();
    }

    /**
     * The age check comes first, so a baby always gets baby lines whatever its profession. Vanilla
     * professions are matched by registry path, for example minecraft:farmer to "farmer".
     * Professions from other namespaces, or vanilla ones without an entry, fall back to
     * generic_trader.
     */
    private static RoleDialogue resolveRole(Villager villager) {
        if (villager.isBaby()) {
            return ROLES_BY_ID.get("baby");
        }
        VillagerProfession profession = villager.getVillagerData().getProfession();
        if (profession == VillagerProfession.NONE) {
            return ROLES_BY_ID.get("none");
        }
        if (profession == VillagerProfession.NITWIT) {
            return ROLES_BY_ID.get("nitwit");
        }
        ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
        if (professionId != null && "minecraft".equals(professionId.getNamespace())) {
            RoleDialogue role = ROLES_BY_ID.get(professionId.getPath());
            if (role != null) {
                return role;
            }
        }
        return ROLES_BY_ID.get("generic_trader");
    }

    /**
     * Emits the two shared choice keys plus one key per role line, which gives 2 + 17×3 = 53
     * entries for each language. Line numbers start at 1 to match registerDialogue.
     */
    private static void addTranslations(BiConsumer<String, String> consumer, boolean chinese) {
        consumer.accept(PREFIX + "choice.trade", chinese ? "看看你出售的商品。" : "Let me see what you have for sale.");
        consumer.accept(PREFIX + "choice.leave", chinese ? "下次再聊。" : "Let's talk again another time.");
        for (RoleDialogue role : ROLES) {
            List<String> lines = chinese ? role.chineseLines() : role.englishLines();
            for (int i = 0; i < lines.size(); i++) {
                consumer.accept(lineKey(role.id(), i + 1), lines.get(i));
            }
        }
    }

    /**
     * If two roles shared an ID, the later one would replace the earlier one here. Map.copyOf
     * returns an unmodifiable map that does not keep insertion order, which is fine because
     * lookups are only by key.
     */
    private static Map<String, RoleDialogue> buildRoleMap() {
        Map<String, RoleDialogue> roles = new LinkedHashMap<>();
        for (RoleDialogue role : ROLES) {
            roles.put(role.id(), role);
        }
        return Map.copyOf(roles);
    }

    /**
     * Fixes every role at exactly three variants per language. List.of rejects null lines.
     */
    private static RoleDialogue role(String id, boolean canTrade,
                                     String zh1, String zh2, String zh3,
                                     String en1, String en2, String en3) {
        return new RoleDialogue(id, canTrade, List.of(zh1, zh2, zh3), List.of(en1, en2, en3));
    }

    /**
     * Each tree has a single start node that speaks the variant's line. The trade choice runs the
     * queue action and then closes, while the leave choice only closes, so every path ends the
     * session.
     */
    private static void registerDialogue(RoleDialogue role, int variant, boolean withTrade) {
        String dialogueId = dialogueId(role.id(), variant, withTrade);
        DialogueTreeBuilder builder = DialogueTreeBuilder.create(dialogueId)
                .npc(SPEAKER)
                .node("start")
                .say(DialogueText.translatable(lineKey(role.id(), variant)), dialogueId + "_line");
        if (withTrade) {
            builder.choice("trade", DialogueText.translatable(PREFIX + "choice.trade"), choice ->
                    choice.action(new DialogueAction.Custom(QUEUE_VILLAGER_TRADE_ACTION, null)).close());
        }
        builder.choice("leave", DialogueText.translatable(PREFIX + "choice.leave"), choice ->
                choice.close());
        ArcQuestAPI.registerDialogueTree(builder.build());
    }

    /**
     * For example, ("cleric", 3, true) yields "incandescentveritycore:villager_cleric_3", and with
     * false it yields "incandescentveritycore:villager_cleric_3_talk_only".
     */
    private static String dialogueId(String role, int variant, boolean withTrade) {
        return "incandescentveritycore:villager_" + role + "_" + variant + (withTrade ? "" : "_talk_only");
    }

    private static String lineKey(String role, int variant) {
        return PREFIX + role + ".line_" + variant;
    }

    /**
     * chineseLines and englishLines are matched by position, and index i holds variant i + 1.
     */
    private record RoleDialogue(String id, boolean canTrade, List<String> chineseLines, List<String> englishLines) {
    }

    /**
     * The dimension is kept alongside the UUID because entity lookup by UUID runs on a single
     * level. readyTick is compared with the server's tick count.
     */
    private record PendingTrade(UUID villagerId, ResourceKey<Level> dimension, int readyTick) {
    }
}
