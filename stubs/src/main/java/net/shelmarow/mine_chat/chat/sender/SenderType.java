// Stand-in for MineChat (not available here): only the members this project calls.
package net.shelmarow.mine_chat.chat.sender;

public enum SenderType { NPC }
