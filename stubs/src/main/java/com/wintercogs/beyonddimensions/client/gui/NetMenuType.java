// Stand-in for Beyond Dimensions (not available here): only the members this project calls.
package com.wintercogs.beyonddimensions.client.gui;

public enum NetMenuType { NET_MENU }
