/*
 * Listener for chat clicks: a menu entry, an order with its JSON and source message, or a robot
 * menu item chosen by position in a list.
 */
package ctrip.android.tour.im.callback;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.tour.im.model.MenuInfoDTO;

import java.util.List;

public interface ChatMenuCallBack {

    void menuOnClick(MenuInfoDTO menuInfo);

    void orderOnClick(String orderJson, ImkitChatMessage msg);

    void robotOnClick(int position, List<MenuInfoDTO> menuList);
}
