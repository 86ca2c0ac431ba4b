/*
 * Renders a chat card for custom messages whose JSON content has action CTL03 or CTL04: an HTML
 * answer with tappable links, followed by a paged grid of menu buttons. bindMessage reads the ext
 * object and fills the answer. It splits the menu list into pages of pageSize buttons for a
 * ViewPager, sizes the pager by button count, and builds one indicator dot per page when there are
 * at least two pages. Page swipes and dot taps both go through selectDot, which shares currentPage
 * and dotViews with the binding code. Tapped links open through CtripH5Manager.
 */
package ctrip.android.tour.im.viewmodel;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.chat.BaseChatUserMessageHolder;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.tour.R;
import ctrip.android.tour.im.adapter.MenuAdapter;
import ctrip.android.tour.im.adapter.ViewListPagerAdapter;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.view.h5.CtripH5Manager;

import java.util.ArrayList;
import java.util.List;

public class MenuCardHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    /**
     * Used for inflating pages, converting dp to pixels and opening tapped links.
     */
    private Context context;

    private TextView answerText;
    private LinearLayout menuContainer;
    private ViewPager viewPager;
    private LinearLayout dotContainer;
    /**
     * One dot per page, rebuilt on each bind that has more than one page; it stays null until the
     * first such bind, which is why selectDot only touches it when count is above 1.
     */
    private List<android.view.View> dotViews = null;
    private LinearLayout moreContainer;
    private TextView hintText;
    /**
     * Buttons per pager page: with 6, fourteen buttons split into pages of 6, 6 and 2.
     */
    private int pageSize = 6; // 每页6个按钮
    /**
     * Index of the page whose dot is highlighted; selectDot reads it to know which dot to switch
     * back to normal.
     */
    private int currentPage = 0;

    /**
     * Views are looked up once here from itemView and reused by every bind, so the item layout
     * must contain all six ids.
     */
    public MenuCardHolder(Context context, boolean isSender){
        super(context, isSender);
        this.context = context;
        answerText = (TextView) itemView.findViewById(R.id.menu_answer_text);
        menuContainer = (LinearLayout) itemView.findViewById(R.id.menu_container);
        viewPager = (ViewPager) itemView.findViewById(R.id.viewpager);
        dotContainer = (LinearLayout) itemView.findViewById(R.id.dot_linear);
        moreContainer = (LinearLayout) itemView.findViewById(R.id.more_container);
        hintText = (TextView) itemView.findViewById(R.id.hint_text);
    }

    @Override
    public void setData(ImkitChatMessage uiMessage, IMMessageContent data) {
        // The cast is unconditional, so non-IMCustomMessage content throws here, before
        // bindMessage's try block can catch it.
        bindMessage(uiMessage, (IMCustomMessage) data);
    }

    public void bindMessage(ImkitChatMessage message, IMCustomMessage iMCustomMessage) {
        // Base binding always runs first; with null content the card views are left exactly as an
        // earlier bind set them.
        super.setData(message, iMCustomMessage);
        if (iMCustomMessage != null) {
            try {
                String content = iMCustomMessage.getContent();
                String action = CommonUtils.getJsonString(content, "action");
                // Only these two actions fill the card; any other action, or an empty ext, leaves
                // every card view unchanged.
                if ("CTL03".equals(action) || "CTL04".equals(action)) {
                    String ext = CommonUtils.getJsonString(content, "ext");
                    if (!TextUtils.isEmpty(ext)) {

                        // 设置答案
                        String answer = CommonUtils.getJsonString(ext, "answer");
                        // The answer is parsed as HTML and its links made clickable; the
                        // LinkMovementMethod is what routes taps on those spans to their onClick.
                        answerText.setText(linkify(answer));
                        answerText.setMovementMethod(LinkMovementMethod.getInstance());

                        // A menuLevel of 2 hides the more section, and 1 picks the hint text by
                        // action; any other value keeps the more section visible and the hint text
                        // unchanged.
                        int menuLevel = CommonUtils.getJsonInt(ext, "menuLevel");
                        String menuList = CommonUtils.getJsonString(ext, "menuList");
                        if (!TextUtils.isEmpty(menuList)) {
                            // A null or empty parse result falls to the else branch, which hides
                            // both the menu and the more section.
                            List<MenuInfoDTO> buttonList = JSON.parseArray(menuList, MenuInfoDTO.class);
                            if (buttonList != null && buttonList.size() > 0) {
                                menuContainer.setVisibility(View.VISIBLE);
                                moreContainer.setVisibility(View.VISIBLE);
                                // 设置提示语和隐藏更多按钮
                                if (menuLevel == 2) {
                                    moreContainer.setVisibility(View.GONE);
                                } else if (menuLevel == 1) {
                                    if ("CTL04".equals(action)) {
                                        hintText.setText("您可能想了解");
                                    } else if ("CTL03".equals(action)) {
                                        hintText.setText("您可能还想了解");
                                    }
                                }
                                List<View> pageViews = new ArrayList<View>();
                                LayoutInflater layoutInflater = LayoutInflater.from(context);
                                int size = buttonList.size();
                                // Example: 14 buttons give fullPageCount 2 and lastPageSize 2, so
                                // count ends at 3, with pages covering indexes 0–5, 6–11 and
                                // 12–13.
                                int fullPageCount = size / pageSize;
                                int lastPageSize = size - fullPageCount * pageSize;
                                int count = fullPageCount;
                                if (fullPageCount > 0) {
                                    for (int j = 0; j < fullPageCount; j++) {
                                        // Page j is a subList view over buttonList indexes from 6j
                                        // up to but not including 6j+6.
                                        List<MenuInfoDTO> subList = buttonList.subList(pageSize * j, pageSize * j + pageSize);
                                        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.ct_im_chat_list_detail_common_menu, null);
                                        GridView grid = (GridView) layout.findViewById(R.id.home_grid_view);
                                        grid.setAdapter(new MenuAdapter(context, subList,"group"));

                                        pageViews.add(layout);
                                    }
                                }
                                // The remainder page copies the leftover buttons into a new list,
                                // so it holds between 1 and pageSize-1 items.
                                if (lastPageSize > 0) {
                                    int left_page_num = fullPageCount * pageSize + lastPageSize;
                                    int list_size = left_page_num - 1;

                                    List<MenuInfoDTO> subList = new ArrayList();
                                    for (int j = 0; j < lastPageSize; j++) {
                                        subList.add(buttonList.get(fullPageCount * pageSize + j));
                                    }
                                    View layout = layoutInflater.inflate(R.layout.ct_im_chat_list_detail_common_menu, null);
                                    GridView grid = (GridView) layout.findViewById(R.id.home_grid_view);
                                    grid.setAdapter(new MenuAdapter(context, subList,"group"));
                                    pageViews.add(layout);
                                    count++;
                                }
                                // A new adapter is set on every bind, so pages from an earlier
                                // message are replaced rather than added to.
                                viewPager.setAdapter(new ViewListPagerAdapter(context, pageViews));
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                                // Height tracks button count: above 6 it is 150dp, 5–6 give 140dp,
                                // 3–4 give 90dp, and 1–2 give 40dp. Size 0 cannot reach here
                                // because empty lists were hidden above.
                                if (size > 6) {
                                    layoutParams.height = CommonUtil.dp2px(context, 140f) + CommonUtil.dp2px(context, 10f);
                                } else if (size < 7 && size > 4) {
                                    layoutParams.height = CommonUtil.dp2px(context, 140f);
                                } else if (size < 5 && size > 2) {
                                    layoutParams.height = CommonUtil.dp2px(context, 90f);
                                } else if (size < 3 && size > 0) {
                                    layoutParams.height = CommonUtil.dp2px(context, 40f);
                                }
                                viewPager.setLayoutParams(layoutParams);

                                // The page count is captured because the listener outlives this
                                // call; it is replaced wholesale on the next bind.
                                final int listenerPageCount = count;
                                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                    }

                                    @Override
                                    public void onPageSelected(int position) {
                                        selectDot(listenerPageCount, position);
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int state) {

                                    }
                                });
                                // Reset before the dots are built so that dot 0, drawn as
                                // selected, matches currentPage.
                                currentPage = 0;
                                // A single page shows no indicator; removeAllViews still clears
                                // dots left by an earlier multi-page bind.
                                if (count <= 1) {
                                    dotContainer.removeAllViews();
                                    dotContainer.setVisibility(View.GONE);
                                } else {
                                    dotViews = new ArrayList<View>();
                                    dotContainer.setVisibility(View.VISIBLE);
                                    dotContainer.removeAllViews();
                                    for (int j = 0; j < count; j++) {
                                        View dot = new View(context);
                                        if (j == 0) {
                                            dot.setBackgroundResource(R.drawable.dot_selected);
                                        } else {
                                            dot.setBackgroundResource(R.drawable.dot_normal);
                                        }
                                        // 记录圆点对应的页码，点击时跳转
                                        dot.setTag(j);
                                        // Each dot is a 4.8dp square with 4.8dp of margin on its
                                        // left and right.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtil.dp2px(context, 4.8f), CommonUtil.dp2px(context, 4.8f));
                                        params.setMargins(CommonUtil.dp2px(context, 4.8f), 0, CommonUtil.dp2px(context, 4.8f), 0);
                                        final int dotPageCount = count;
                                        dot.setOnClickListener(new android.view.View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // The tag read back here is the page index stored
                                                    // when the dot was built.
                                                    Integer index = (Integer) v.getTag();
                                                    viewPager.setCurrentItem(index);
                                                    selectDot(dotPageCount, index);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        dotContainer.addView(dot, params);
                                        dotViews.add(dot);
                                    }
                                }

                            } else {
                                menuContainer.setVisibility(View.GONE);
                                moreContainer.setVisibility(View.GONE);
                            }
                        } else {
                            menuContainer.setVisibility(View.GONE);
                            moreContainer.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Switches the dot at currentPage to normal and the dot at position to selected, then records
     * position. Example: going from page 0 to page 2 restyles dots 0 and 2. With one page no dots
     * exist, so only currentPage is updated.
     */
    private void selectDot(int count, final int position) {
        if (count > 1) {
            dotViews.get(currentPage).setBackgroundResource(R.drawable.dot_normal);
            dotViews.get(position).setBackgroundResource(R.drawable.dot_selected);
        }
        currentPage = position;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Returns null instead of a list of pop actions for this card.
        return null;
    }

    @Override
    protected int contentResId() {
        // The card layout is expected to hold the view ids looked up in the constructor.
        return R.layout.ct_im_chat_list_item_card_menu;
    }

    /**
     * Html.fromHtml turns anchor tags into URLSpans, and each one gets a ClickableSpan laid over
     * the same text, so taps open the link through this holder.
     */
    private CharSequence linkify(String html) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
        // Find all URLSpan objects in the text.
        URLSpan[] spans = strBuilder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : spans) {
            addLinkSpan(strBuilder, span);
        }
        return strBuilder;
    }

    private void addLinkSpan(SpannableStringBuilder strBuilder, final URLSpan urlSpan) {
        // The start, end and flags of the URLSpan are copied so the new span covers exactly the
        // link text; the URLSpan itself stays in place.
        int spanStart = strBuilder.getSpanStart(urlSpan);
        int spanEnd = strBuilder.getSpanEnd(urlSpan);
        int spanFlags = strBuilder.getSpanFlags(urlSpan);
        // Create a clickable version of span that does not depend on a TextView.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = urlSpan.getURL();
                // Removes a leading "url:" scheme of four characters; for example "url:www…"
                // becomes "www…", which the next check then turns into an http link.
                if (!TextUtils.isEmpty(url) && url.startsWith("url:")) {
                    url = url.substring(4);
                }
                if ((!TextUtils.isEmpty(url)) && url.length() >= 3 && url.substring(0,3).equalsIgnoreCase("www")) {
                    url = "http://" + url;
                }
                CtripH5Manager.openUrl(context, url, null);
            }
        };
        strBuilder.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);
    }

}
