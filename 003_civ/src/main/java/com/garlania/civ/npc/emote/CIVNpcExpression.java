/*
 * Lists the NPC dialogue expressions, each tied to an emote name or to none. Each expression is
 * sent as its position in values() and decoded by fromNetworkId.
 */
package com.garlania.civ.npc.emote;

import org.jetbrains.annotations.Nullable;

/**
 * NPC 对话表情枚举；每个表情对应一个 Quark 动作名（见 {@link #quarkEmoteName()}）。
 */
public enum CIVNpcExpression {
    /**
     * STOP has no emote name and is also the fallback for bad ids.
     */
    STOP(null),
    /** 打招呼 / 友好开场 */
    GREETING("wave"),
    /** 开心 / 鼓励 */
    HAPPY("cheer"),
    /** 庆祝 */
    CELEBRATE("clap"),
    /** 同意 */
    AGREE("yes"),
    /** 拒绝 / 不认同 */
    DISAGREE("no"),
    /** 思考 / 询问 */
    THINKING("think"),
    SAD("weep"),
    EMBARRASSED("shrug"),
    EXASPERATED("facepalm"),
    /** 强调 / 指示 */
    ASSERTIVE("point"),
    /** 生气 */
    ANGRY("dance"),
    /**
     * PROUD and ASSERTIVE share the same emote name.
     */
    PROUD("point"),
    RESPECT("salute");

    @Nullable
    private final String quarkEmoteName;

    CIVNpcExpression(@Nullable String quarkEmoteName) {
        this.quarkEmoteName = quarkEmoteName;
    }

    @Nullable
    public String quarkEmoteName() {
        return quarkEmoteName;
    }

    /**
     * The id is the constant's position in values(), so reordering constants changes what each id
     * decodes to. An id below 0 or past the end gives STOP.
     */
    public static CIVNpcExpression fromNetworkId(int id) {
        CIVNpcExpression[] values = values();
        return id >= 0 && id < values.length ? values[id] : STOP;
    }
}
