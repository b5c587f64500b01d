// Stand-in for Mega Showdown (not available here): only the members this project calls.
package com.github.yajatkaul.mega_showdown.gimmick;

public class GimmickTurnCheck {
}
