package com.garlania.civ.quest.legendary;
import java.util.function.BiConsumer;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The mod id here has to match the id the mod declares, or the class is attached to no mod's event
 * bus.
 */
@EventBusSubscriber(modid = "incandescentveritycore")
public final class CIVLegendaryHoennCrisis {

    /**
     * Sends every dialogue string of this quest to add through put, passing the key first, then
     * the Chinese text, then the English text, with zh forwarded unchanged. Each key appears only
     * once in this method, so new lines need a key not already used.
     */
    public static void addTranslations(BiConsumer<String, String> add, boolean zh) {
        // Button labels shared across the quest's dialogues, kept under choice. rather than under
        // any one speaker.
        put(add, zh, "choice.continue", "继续", "Continue");
        put(add, zh, "choice.fight", "应战", "Battle");
        put(add, zh, "choice.later", "我再准备一下", "I need more time");
        put(add, zh, "choice.depart", "前往天空之柱", "Go to Sky Pillar");
        put(add, zh, "choice.receive", "接过陨石", "Take the meteorite");
        put(add, zh, "choice.return", "返回琉璃市", "Return to Lapilaz City");

        // These texts do not depend on the story phase.
        put(add, zh, "observer", "这里的所有人都在紧张地注视着事态。", "Everyone here is watching the crisis anxiously.");
        put(add, zh, "pokemon.roar", "（吼！！发出长啸——）", "(Roars and lets out a long, deafening cry!)");
        put(add, zh, "speaker.groudon_kyogre", "固拉多、盖欧卡", "Groudon and Kyogre");

        // Keys that share a base with an underscore suffix, such as terra.orb and
        // terra.orb_dormant, are separate entries placed in story order. Renaming the base means
        // renaming every suffixed key with it.
        put(add, zh, "terra.awaken", "我将唤醒固拉多！", "I will awaken Groudon!");
        put(add, zh, "terra.awaken_goal", "我要用它的力量扩张陆地！", "I will use its power to expand the land!");
        put(add, zh, "terra.world", "一个人类和宝可梦都能生存、繁荣的陆地世界！", "A world of land where humans and Pokemon can live and prosper!");
        put(add, zh, "terra.orb", "固拉多，", "Groudon,");
        put(add, zh, "terra.orb_dormant", "无论怎样也不会从岩浆中苏醒的你，", "you who would not awaken from the magma no matter what,");
        put(add, zh, "terra.orb_seek", "一直在寻求的，是蓝色宝珠吧？", "the Blue Orb is what you have always sought, is it not?");
        put(add, zh, "terra.orb_brought", "我带来了蓝色宝珠。", "I brought the Blue Orb.");
        put(add, zh, "terra.power", "就让它的光芒唤醒你吧！", "Let its light awaken you!");
        put(add, zh, "terra.power_show", "展示给我……", "Show me...");
        put(add, zh, "terra.power_all", "把你全部的力量展示给我！", "Show me all of your power!");
        put(add, zh, "terra.confused", "固拉多！", "Groudon!");
        put(add, zh, "terra.confused_what", "怎么回事？", "What happened?");
        put(add, zh, "terra.confused_orb", "难道蓝色宝珠也不行吗？", "Was even the Blue Orb not enough?");
        put(add, zh, "terra.accuse", "哦，是你？", "Oh, it is you?");
        put(add, zh, "terra.accuse_seen", "我早就看见你一直在偷偷摸摸东张西望。", "I saw you sneaking around and looking everywhere.");
        put(add, zh, "terra.accuse_understand", "我明白了！", "I understand now!");
        put(add, zh, "terra.accuse_trick", "肯定是你耍了什么花招！", "You must have interfered somehow!");
        // This choice label sits under terra.choice. and is distinct from marine.choice.deny. The
        // two keys carry different wording.
        put(add, zh, "terra.choice.deny", "不是啊！！", "I did nothing!!");
        put(add, zh, "terra.retry", "固拉多已经离开了。先让我看看你究竟有多少本事！", "Groudon is gone. First, show me what you are capable of!");
        put(add, zh, "terra.after.reason", "固拉多逃跑肯定是有什么原因的。", "There must be a reason Groudon fled.");
        put(add, zh, "terra.after.reason_confirm", "你是这个意思，对不对？", "That is what you mean too, is it not?");
        put(add, zh, "terra.after.leave", "固拉多逃走了，我也没必要待在这座破洞穴里了。", "Groudon has fled, so I have no reason to remain in this miserable cave.");
        put(add, zh, "terra.after.leave_farewell", "我去追固拉多，告辞了。", "I will pursue Groudon. Farewell.");

        // marine.choice.deny below and marine.after.deny are different keys with different English
        // wording. Changing one leaves the other as it is.
        put(add, zh, "marine.awaken", "凭借蓝色宝珠的力量，我将唤醒盖欧卡！", "With the Blue Orb's power, I will awaken Kyogre!");
        put(add, zh, "marine.origin", "我要让一切回归原点！", "I will return everything to its origin!");
        put(add, zh, "marine.origin_world", "一个广阔无垠的海洋世界，所有生命的起源地！", "A boundless ocean world, the birthplace of all life!");
        put(add, zh, "marine.beautiful", "看吧！", "Look!");
        put(add, zh, "marine.beautiful_sleeping", "看看这沉睡的超古代宝可梦，", "Look at this sleeping super-ancient Pokemon,");
        put(add, zh, "marine.beautiful_kyogre", "盖欧卡，它是多么美丽！", "Kyogre, how beautiful it is!");
        put(add, zh, "marine.beautiful_waited", "我等这一天等了很久了。", "I have waited so long for this day.");
        put(add, zh, "marine.intruder", "真让我吃惊，你是怎么到这儿来的？", "I am amazed you made it here.");
        put(add, zh, "marine.intruder_irrelevant", "不过这已经无所谓了。为了实现我的梦想，", "But that no longer matters. For my dream to come true,");
        put(add, zh, "marine.intruder_disappear", "你知道得太多了，你必须消失！", "You know too much. You must disappear!");
        put(add, zh, "marine.choice.deny", "我什么都没做啊！", "I did not do anything!");
        put(add, zh, "marine.retry", "我们的较量还没有结束。准备好就再来挑战我！", "Our contest is not over. Challenge me again when you are ready!");
        put(add, zh, "marine.after.praise", "我真得赞扬你。", "I truly must praise you.");
        put(add, zh, "marine.after.praise_talent", "我承认你确实很有天赋。", "I admit you have real talent.");
        put(add, zh, "marine.after.orb", "但是！", "But!");
        put(add, zh, "marine.after.orb_possess", "我拥有这件东西！", "I possess this!");
        put(add, zh, "marine.after.orb_reveal", "（掏出红色宝珠）", "(Archie takes out the Red Orb.)");
        put(add, zh, "marine.after.light", "（红色宝珠意外地射出了刺眼的光芒！）", "(The Red Orb unexpectedly emits a blinding light!)");
        put(add, zh, "marine.after.deny", "我什么都没做！", "I did nothing!");
        put(add, zh, "marine.after.deny_orb", "红色宝珠怎么会……", "How could the Red Orb...");
        put(add, zh, "marine.after.weather", "嗯？这是留在外面的人发来的信息……", "Hm? A message from those outside...");
        put(add, zh, "marine.after.weather_rain", "嗯……下暴雨了？", "Hm... A downpour?");
        put(add, zh, "marine.after.weather_expected", "好，那是应该的。", "Good, that is as it should be.");
        put(add, zh, "marine.after.weather_purpose", "这就是唤醒盖欧卡的目的。", "That is why Kyogre was awakened.");
        put(add, zh, "marine.after.weather_danger", "雨比我们预计的还要大得多？你们遇上危险了？", "The rain is far heavier than expected? You are in danger?");
        put(add, zh, "marine.after.weather_impossible", "那不可能……那绝不可能！", "Impossible... absolutely impossible!");
        put(add, zh, "marine.maxie.blame", "你都干了些什么？", "What have you done?");
        put(add, zh, "marine.maxie.blame_archie", "水梧桐，你还是唤醒盖欧卡了，是不是？", "Archie, you awakened Kyogre after all, did you not?");
        put(add, zh, "marine.maxie.flood", "这场倾盆大雨一直下个不停的话，", "If this torrential rain never stops,");
        put(add, zh, "marine.maxie.flood_world", "我们的世界会变成什么样？", "what will become of our world?");
        put(add, zh, "marine.maxie.flood_continents", "所有的大陆都会被海水所淹没……", "Every continent will be swallowed by the sea...");
        put(add, zh, "marine.escape.deny", "什——什么？！", "Wh-what?!");
        put(add, zh, "marine.escape.deny_blame", "别把责任都推到我身上！", "Do not put all the blame on me!");
        put(add, zh, "marine.escape.deny_magma", "你不也一样么，火岩队，", "You are no different, Team Magma.");
        put(add, zh, "marine.escape.deny_groudon", "那只狂怒的固拉多怎么说？", "What about that enraged Groudon?");
        put(add, zh, "marine.escape.argument", "我们没时间继续在这儿吵了！", "We have no time to argue here!");
        put(add, zh, "marine.escape.argument_look", "出去自己看看吧！", "Go outside and see for yourself!");
        // Both language versions contain exactly one %s, so whoever formats this key must supply
        // exactly one argument. The same holds for every other key here that contains %s.
        put(add, zh, "marine.escape.leave", "%s，快，你也得离开这儿！", "%s, hurry! You must leave too!");

        // These crisis keys group lines by the character who speaks them, then by the beat of the
        // scene.
        put(add, zh, "crisis.professor.balance", "大地与海洋的力量正在被抽离……", "The powers of land and sea are being drained...");
        put(add, zh, "crisis.professor.balance_breaking", "平衡正在被打破……", "The balance is breaking...");
        put(add, zh, "crisis.professor.destroyed", "这样下去，我们地区……", "At this rate, our region...");
        put(add, zh, "crisis.professor.destroyed_world", "不，整个世界都会被毁灭！", "No, the entire world will be destroyed!");
        put(add, zh, "crisis.maxie.understand", "你现在明白了吗，水梧桐？", "Do you understand now, Archie?");
        put(add, zh, "crisis.maxie.understand_disaster", "你总算明白你的想法造成了多大的灾难了吗？", "Do you finally grasp how great a disaster your ideas caused?");
        put(add, zh, "crisis.maxie.understand_hurry", "我们得快点行动了！", "We must act quickly!");
        put(add, zh, "crisis.maxie.understand_control", "必须在一切完全失去控制前！", "Before everything is completely beyond control!");
        put(add, zh, "crisis.maxie.responsibility", "%s，什么都别说。", "%s, say nothing.");
        put(add, zh, "crisis.maxie.responsibility_admit", "我知道我没资格批评水梧桐。", "I know I have no right to criticize Archie.");
        put(add, zh, "crisis.maxie.helpless", "我想，到了现在我们人类已经做不了什么了。", "I think humanity can do nothing more now.");
        put(add, zh, "crisis.maxie.helpless_watch", "但我们也不能站在这儿眼睁睁地看着这一切。", "But we cannot stand here and watch.");
        put(add, zh, "crisis.maxie.helpless_duty", "我和水梧桐有责任去结束这一切……", "Archie and I have a responsibility to end this...");
        put(add, zh, "crisis.command.hope", "够了！", "Enough!");
        put(add, zh, "crisis.command.hope_rayquaza", "现在我们唯一的希望是前往天空之柱唤醒烈空坐……", "Our only hope now is to go to Sky Pillar and awaken Rayquaza...");
        put(add, zh, "crisis.command.hope_arcadia", "阿卡迪亚！", "Arcadia!");
        put(add, zh, "crisis.arcadia.answer", "在！", "Here!");
        // The %s sits mid-sentence in both languages, so reordering the English text must keep the
        // one placeholder.
        put(add, zh, "crisis.command.depart", "你和%s现在马上前往天空之柱！", "You and %s must go to Sky Pillar at once!");
        put(add, zh, "crisis.command.depart_hold", "我和其他人留在这里尽可能地拖延局势！", "The rest of us will remain here and hold back the crisis as long as possible!");
        // One line for each character under crisis.context. Only some of them contain %s;
        // huangmeng and perarisu take no argument, and the perarisu English text has no "%" at
        // all.
        put(add, zh, "crisis.context.professor", "%s，别在这里耽搁！大地与海洋的平衡还在持续崩坏，我们会尽力拖住它们！", "%s, do not delay here! The balance of land and sea is still collapsing. We will hold them back as long as we can!");
        put(add, zh, "crisis.context.maxie", "固拉多已经完全失控了。现在只能寄希望于天空之柱的烈空坐。", "Groudon is completely out of control. Our only hope now is Rayquaza at Sky Pillar.");
        put(add, zh, "crisis.context.archie", "这场暴雨还在增强……%s，快去天空之柱！别让我们的错误毁掉这个世界！", "The downpour is still intensifying... %s, hurry to Sky Pillar! Do not let our mistake destroy this world!");
        put(add, zh, "crisis.context.xiao", "%s，你一定要平安回来！这里交给我们，快去找烈空坐！", "%s, you must come back safely! Leave this place to us and hurry to Rayquaza!");
        put(add, zh, "crisis.context.arcadia", "%s，我会在天空之柱与你会合。烈空坐是平息这场灾难的唯一希望。", "%s, I will meet you at Sky Pillar. Rayquaza is our only hope of ending this disaster.");
        put(add, zh, "crisis.context.huangmeng", "我们会守住这里，为你争取时间。尽快把烈空坐带回来！", "We will hold this position and buy you time. Bring Rayquaza back as quickly as you can!");
        put(add, zh, "crisis.context.perarisu", "暴雨和热浪正在同时侵蚀城市。这里有我们，你专心完成博士交代的任务！", "The downpour and heat are consuming the city at once. We have this place; focus on the professor's mission!");
        put(add, zh, "crisis.context.sangbai", "可恶……两只超古代宝可梦再打下去，琉璃市就撑不住了！%s，你可别磨蹭！", "Damn it... If those ancient Pokemon keep fighting, Lapilaz City will not hold! %s, do not waste time!");
        // These two keys are both bracketed stage text, one for the hand-over and one for the item
        // being obtained.
        put(add, zh, "sky.rayquaza.gift", "（将一块陨石递给我们）", "(Rayquaza gives us a meteorite.)");
        put(add, zh, "sky.rayquaza.gift_received", "（获得了代欧奇希斯陨石！）", "(Obtained the Deoxys Meteorite!)");
        put(add, zh, "sky.rayquaza.roar", "（发出一声长啸）", "(Lets out a long roar.)");
        // The locked and challenge texts are alternatives, and they depend on whether the three
        // draconid trials are done.
        put(add, zh, "sky.rayquaza.locked", "（流星之民的三场试炼尚未全部完成，烈空坐没有回应。）", "(The three Draconid trials are not yet complete. Rayquaza does not respond.)");
        put(add, zh, "sky.rayquaza.challenge", "（烈空坐俯视着你，等待你发起挑战。）", "(Rayquaza looks down upon you and awaits your challenge.)");
        // The numbers 1 to 3 at the end of the key match the three trials named in the locked text
        // above. Each one takes a single %s argument.
        put(add, zh, "sky.draconid.1", "%s，想继续登塔，就先通过力量的试炼！", "%s, to climb farther, first pass the trial of strength!");
        put(add, zh, "sky.draconid.2", "%s，风雨会检验你的判断。准备战斗！", "%s, wind and rain will test your judgment. Prepare for battle!");
        put(add, zh, "sky.draconid.3", "%s，这是烈空坐面前最后的试炼！", "%s, this is the final trial before Rayquaza!");
        put(add, zh, "sky.draconid.choice", "接受试炼", "Accept the trial");
        put(add, zh, "sky.draconid.passed", "你已经通过我的试炼，继续前进吧。", "You have passed my trial. Continue onward.");
        put(add, zh, "sky.arcadia.trial", "%s，一路上来，我们通过了烈空坐的试炼……", "%s, on the way up, we passed Rayquaza's trials...");
        put(add, zh, "sky.arcadia.trial_accepted", "祂答应了我们的请求！", "It accepted our request!");
        put(add, zh, "sky.arcadia.return", "这块陨石就是祂的赠礼。", "This meteorite is its gift.");
        put(add, zh, "sky.arcadia.return_city", "我们回琉璃市去吧！", "Let us return to Lapilaz City!");

        // This key is separate from sky.rayquaza.roar, so the two roars can be worded differently.
        put(add, zh, "balance.rayquaza.roar", "（发出长啸）", "(Rayquaza lets out a long roar.)");
        put(add, zh, "balance.ancients.leave", "（发出长啸，随后放出大量烟雾粒子然后消失。）", "(They let out long roars, then disappear into great clouds of smoke.)");
        put(add, zh, "balance.ancients.rayquaza_leave", "（烈空坐也放出大量烟雾粒子然后消失。）", "(Rayquaza also disappears into a great cloud of smoke.)");
        put(add, zh, "balance.archie.weather", "没人知道盖欧卡和固拉多去了什么地方，", "No one knows where Kyogre and Groudon went,");
        put(add, zh, "balance.archie.weather_normal", "不过天气已经恢复正常了。", "but the weather has returned to normal.");
        put(add, zh, "balance.archie.weather_meaning", "也许我们的行为对宝可梦来说并不算什么，", "Perhaps our actions meant nothing to Pokemon,");
        put(add, zh, "balance.archie.weather_insignificant", "甚至只是微不足道的小动作罢了……", "not even more than some insignificant gesture...");
        // The English line names Maxie directly, while the Chinese line uses its own form of that
        // name. Each column is translated on its own rather than copied word for word.
        put(add, zh, "balance.archie.lesson", "%s，我和赤焰松已经深刻认识到了我们的错误。", "%s, Maxie and I now understand our mistake.");
        put(add, zh, "balance.archie.lesson_orbs", "现在我们决定将朱红色宝珠和靛蓝色宝珠给予你。", "We have decided to give you the Red Orb and Blue Orb.");
        put(add, zh, "balance.archie.lesson_recognition", "是你得到了烈空坐的认可，并化解了危机，", "You earned Rayquaza's recognition and ended this crisis.");
        put(add, zh, "balance.archie.lesson_guard", "这两颗宝珠理应由你来保管！", "These two orbs rightfully belong in your care!");
        put(add, zh, "balance.maxie.orbs", "没错，%s，你值得保管它们！", "Indeed, %s, you are worthy of them!");
        put(add, zh, "balance.maxie.orbs_leave", "我们先撤了！联盟追责起来我们可承担不起。", "We are leaving before the League holds us accountable!");
        put(add, zh, "balance.maxie.escape", "让我们试试从暗影队学来的金蝉脱壳！撤！", "Let us try the escape trick we learned from Team Shadow! Retreat!");
        put(add, zh, "balance.orbs.received", "（得到了朱红色宝珠和靛蓝色宝珠！）", "(Obtained the Red Orb and Blue Orb!)");
        put(add, zh, "balance.xiao", "%s，我的眼光果然没错！就知道你一定能拯救大家！", "%s, I knew I judged you right! I knew you would save everyone!");
        put(add, zh, "balance.sangbai", "可恶的水舰队！可恶的火岩队！", "Wretched Team Aqua! Wretched Team Magma!");
        put(add, zh, "balance.sangbai_danger", "两个臭杂鱼差点害本大小姐见不到明天的太阳！", "Those two pieces of trash nearly kept me from seeing tomorrow's sun!");
        put(add, zh, "balance.arcadia", "没想到烈空坐真的会出面。多亏了你呀，%s。", "I never imagined Rayquaza would truly intervene. It is thanks to you, %s.");
        put(add, zh, "balance.professor", "好了，危机已经解除，我们也该回到各自的岗位上了！", "The crisis is over. It is time for all of us to return to our duties!");
    }
}
