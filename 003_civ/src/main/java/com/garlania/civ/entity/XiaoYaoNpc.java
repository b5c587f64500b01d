/*
 * Empty marker interface shared by the Xiao Yao NPC entities and the Xiao Yao story dialogue
 * actor.
 */
package com.garlania.civ.entity;

public interface XiaoYaoNpc {
}
