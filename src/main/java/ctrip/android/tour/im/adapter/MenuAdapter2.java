/*
 * Binds chat menu entries to list rows by each entry's type value. Type 50 shows a formatted time,
 * 51 a user question with the signed-in user's avatar, 52 a robot answer, and 53 a robot answer
 * with a paged grid of sub-menus in a ViewPager plus a row of dot indicators. Text in rows 51 to
 * 53 is parsed as HTML, and its links are swapped for spans that open an H5 page. A long press on
 * that text shows a copy popup. Grid taps go to ChatMenuCallBack. Each type keeps its own holder
 * in the row tag, so recycling depends on getItemViewType and getViewTypeCount agreeing.
 */
package ctrip.android.tour.im.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.tour.R;
import ctrip.android.tour.im.adapter2.TextViewRefHolder;
import ctrip.android.tour.im.adapter2.ViewPagerHolder;
import ctrip.android.tour.im.adapter2.ViewRefHolder;
import ctrip.android.tour.im.callback.ChatMenuCallBack;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.DateUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.CommonUtil;
import ctrip.android.tour.util.image.CTTourImageLoader;
import ctrip.android.tour.util.image.CTTourRoundParams;
import ctrip.android.view.h5.CtripH5Manager;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter2 extends BaseAdapter {

    /**
     * Replaced by the constructor argument, which may be null; getCount and getItem guard against
     * null, while getView relies on its catch block.
     */
    private List<MenuInfoDTO> menuList = new ArrayList<>();
    /**
     * Stays empty when no user info is found, which makes question rows show the robot drawable
     * instead of a loaded avatar.
     */
    private String portraitUrl = "";
    private Context context;
    /**
     * Page size for the sub-menu grid: 14 sub-menus give two full pages of 6 and a last page of 2.
     */
    private int itemsPerPage = 6; // 每页显示6个菜单项
    /**
     * Receives grid taps from type 53 rows; only the last-page listener checks it for null before
     * use.
     */
    private ChatMenuCallBack menuClickListener;
    
    private LayoutInflater inflater;

    
    /**
     * The list is stored by reference, and the avatar URL is looked up once here, so a later
     * change to the user's portrait shows only in a new adapter.
     */
    public MenuAdapter2(final Context context, List<MenuInfoDTO> menus, ChatMenuCallBack menuClickListener) {
        this.context = context;
        this.menuList = menus;
        this.menuClickListener = menuClickListener;
        this.inflater = LayoutInflater.from(context);
        IMUserInfo imUser = CommonUtils.getUserInfo(LoginHelper.getUserId());
        if(imUser != null){
        	portraitUrl = imUser.getPortraitUrl();
        }
    }

    @Override
    public int getCount() {
        return menuList == null ? 0 : menuList.size();
    }

    @Override
    public Object getItem(int position) {
        // With a non-null list, a position outside its range makes List.get throw.
        return menuList == null ? null : menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Any exception during binding, such as a holder cast that does not match the tag, is
    	// printed and the view is returned as it stands.
    	try {
	        final MenuInfoDTO menuInfo = menuList.get(position);
	        // The same type value picks both the layout to inflate and the holder class expected
	        // in a recycled view's tag.
	        int type = getItemViewType(position);
	        System.out.println("type-------->"+type);
	        switch (type) {
			case 50://时间
				ViewRefHolder timeHolder;
				if (convertView == null) {
					// Passing parent with false takes layout params from the list without
					// attaching the row, which ListView does itself.
					convertView = inflater.inflate(R.layout.chattour_item_menu_receive, parent, false);
					timeHolder = new ViewRefHolder();
					timeHolder.nameView = (TextView) convertView.findViewById(R.id.im_tour_chat_time_text);
					convertView.setTag(timeHolder);
				} else {
					timeHolder = (ViewRefHolder) convertView.getTag();
				}
				String menuTime = DateUtils.formatChatTime(context,menuInfo.getTime());
				timeHolder.nameView.setText(menuTime);
				break;
			case 51://右边用户起问
				TextViewRefHolder questionHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.chattour_item_menu_robot_sendquestion, parent, false);
					questionHolder = new TextViewRefHolder();
					questionHolder.labelView = (TextView) convertView.findViewById(R.id.chattour_menu_sendquestion_text);
					questionHolder.iconView = (ImageView) convertView.findViewById(R.id.chattour_sendquestion_useravatar);
					convertView.setTag(questionHolder);
				} else {
					questionHolder = (TextViewRefHolder) convertView.getTag();
				}
				
		        // The round image loader shows chattour_icon_robot as its fallback; with no URL
		        // that drawable is set directly.
		        if (!TextUtils.isEmpty(portraitUrl)) {
			        CTTourRoundParams imageParams = new CTTourRoundParams(CommonUtil.dp2px(context, 22f), 0f, 0);
			        CTTourImageLoader.displayImage4Round(portraitUrl, questionHolder.iconView, imageParams, R.drawable.chattour_icon_robot);
		        } else {
		            Drawable img = context.getResources().getDrawable(R.drawable.chattour_icon_robot);
		            questionHolder.iconView.setImageDrawable(img);
		        }
				
				questionHolder.labelView.setText(buildClickableText(menuInfo.getQuestion()));// 需要设置此项，超链接才会生效
		        // ClickableSpans added by buildClickableText react to taps only with
		        // LinkMovementMethod set on the TextView.
		        questionHolder.labelView.setMovementMethod(LinkMovementMethod.getInstance());
				questionHolder.labelView.setTextIsSelectable(true);
		        // Each bind registers a new long-click listener that captures this entry's
		        // question, replacing the one left by the row's previous entry.
		        final TextView questionLabel = questionHolder.labelView;
		        questionHolder.labelView.setOnLongClickListener(new View.OnLongClickListener() {
		        	
		            @Override
		            public boolean onLongClick(View v) {
		                showCopyPopup(context, questionLabel, menuInfo.getQuestion());
		                return true;
		            }
		        });
				break;
			case 52://机器人回答
				TextViewRefHolder answerHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.chattour_item_menu_robot_answer, parent, false);
					answerHolder = new TextViewRefHolder();
					answerHolder.labelView = (TextView) convertView.findViewById(R.id.chattour_menu_sendquestion_text);
					answerHolder.iconView = (ImageView) convertView.findViewById(R.id.chattour_sendquestion_robotavatar);
					convertView.setTag(answerHolder);
				} else {
					answerHolder = (TextViewRefHolder) convertView.getTag();
				}
				
				final String answerTitle = menuInfo.getTitle();
				System.out.println("title----------->"+answerTitle);
				// The long press copies the raw title string, including any HTML markup, not the
				// rendered text.
				answerHolder.labelView.setText(buildClickableText(answerTitle));// 需要设置此项，超链接才会生效
		        answerHolder.labelView.setMovementMethod(LinkMovementMethod.getInstance());
		        final TextView answerLabel = answerHolder.labelView;
		        answerHolder.labelView.setOnLongClickListener(new View.OnLongClickListener() {
		        	
		            @Override
		            public boolean onLongClick(View v) {
		                showCopyPopup(context, answerLabel, answerTitle);
		                return true;
		            }
		        });
				
				break;
				
			case 53://猜你想了解
				final ViewPagerHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.chattour_item_menu_robot_answer2, parent, false);
					holder = new ViewPagerHolder();
					holder.nameView = (TextView) convertView.findViewById(R.id.chattour_menu_answer2_text); 
					holder.iconView = (ImageView) convertView.findViewById(R.id.chattour_answer2_robotavatar);
					holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.chattour_menu_viewpage);
					holder.pager = (ViewPager) convertView.findViewById(R.id.id_im_viewPager);
					holder.indicatorLayout = (LinearLayout) convertView.findViewById(R.id.ll_page_indicator);
					holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.cybetter_like_title_layout2);
					holder.titleView = (TextView) convertView.findViewById(R.id.chattour_you_like);
					convertView.setTag(holder);
				} else {
					holder = (ViewPagerHolder) convertView.getTag();
				}
				
				final String title = menuInfo.getTitle();
				System.out.println("title----------->"+title);
				holder.nameView.setText(buildClickableText(title));// 需要设置此项，超链接才会生效
				
		        // The heading wording depends on the entry's youFlag.
		        if(!menuInfo.isYouFlag()){
		        	holder.titleView.setText("您可能想了解");
		        }else{
		        	holder.titleView.setText("您可能还想了解");
		        }
				
		        holder.nameView.setMovementMethod(LinkMovementMethod.getInstance());
		        final TextView label = holder.nameView;
		        holder.nameView.setOnLongClickListener(new View.OnLongClickListener() {
		        	
		            @Override
		            public boolean onLongClick(View v) {
		                showCopyPopup(context, label, title);
		                return true;
		            }
		        });
		        final List<MenuInfoDTO> subMenuList = menuInfo.getSubMenuList();
				// A null or empty sub-menu list hides both the pager area and the heading area,
				// and builds no pages.
				if (subMenuList != null && subMenuList.size() > 0) {
					holder.leftLayout.setVisibility(View.VISIBLE);
					holder.rightLayout.setVisibility(View.VISIBLE);
					
					List<View> viewList = new ArrayList<View>();
					// 按每页数量分页展示子菜单
					LayoutInflater inflater = LayoutInflater.from(context);
					int size = subMenuList.size();
					// num counts full pages and lastPageSize the leftover: 14 gives 2 and 2, 12
					// gives 2 and 0, and 5 gives 0 and 5.
					int num = size / itemsPerPage;
					int lastPageSize = size - itemsPerPage * num;
					
					if (num > 0) {
						for (int i = 0; i < num; i++) {
							// subList returns views over subMenuList covering indices 0 to 6, then
							// 6 to 12, and so on.
							final List<MenuInfoDTO> subItems = subMenuList.subList(i* itemsPerPage, (i+1)* itemsPerPage);
							LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.chattour_item_viewpager, null);
							GridView gridView = (GridView) layout.findViewById(R.id.GridViewPage);
							gridView.setAdapter(new MenuAdapter(context, subItems, "single"));
							viewList.add(layout);
							//设置点击监听							
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                                    // position is relative to this page, so the lookup and the
                                    // callback use the page's own list rather than the full
                                    // sub-menu list.
                                    MenuInfoDTO menuInfoDTO = subItems.get(position);
                                    if(menuInfoDTO != null){
        								long menuID = menuInfoDTO.getMenuID();
        								String aid = menuInfoDTO.getAid();
                                        // With a positive menuID and no aid, an item with children
                                        // goes to robotOnClick and a leaf goes to menuOnClick. A
                                        // zero menuID with an aid also goes to robotOnClick. Any
                                        // other combination is ignored.
                                        if(menuID > 0 && TextUtils.isEmpty(aid)){
                                            List<MenuInfoDTO> childList = menuInfoDTO.getSubMenuList();
                                            if(childList != null && childList.size() > 0){
                                                menuClickListener.robotOnClick(position,subItems);
                                            }else{
                                                menuClickListener.menuOnClick(menuInfoDTO);
                                            }
                                        }else if(menuID == 0 && !TextUtils.isEmpty(aid)){
                                            menuClickListener.robotOnClick(position,subItems);
                                        }
                                    }
								}
							});
						}
					}

					if (lastPageSize > 0) {
						int curIndex = num * itemsPerPage + lastPageSize - 1;
						// The leftover items are copied into a new list, starting at index num
						// times itemsPerPage.
						final List<MenuInfoDTO> remainder = new ArrayList<MenuInfoDTO>();
						for (int i = 0; i < lastPageSize; i++) {
							remainder.add(subMenuList.get(num * itemsPerPage + i));
						}
						View layout = inflater.inflate(R.layout.chattour_item_viewpager, null);
						GridView gridView = (GridView) layout.findViewById(R.id.GridViewPage);
						gridView.setAdapter(new MenuAdapter(context, remainder, "single"));
						viewList.add(layout);
						// After this step num is the total page count used for the dots, so 14
						// sub-menus give 3.
						num++; 
						
						//设置点击监听
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {

                                if(menuClickListener != null){
                                    MenuInfoDTO menuInfoDTO = remainder.get(position);
                                    if(menuInfoDTO != null){
                                        long menuID = menuInfoDTO.getMenuID();
                                        String aid = menuInfoDTO.getAid();
                                        if(menuID > 0 && TextUtils.isEmpty(aid)){
                                            List<MenuInfoDTO> childList = menuInfoDTO.getSubMenuList();
                                            if(childList != null && childList.size() > 0){
                                                menuClickListener.robotOnClick(position,remainder);
                                            }else{
                                                menuClickListener.menuOnClick(menuInfoDTO);
                                            }
                                        }else if(menuID == 0 && !TextUtils.isEmpty(aid)){
                                            menuClickListener.robotOnClick(position,remainder);
                                        }
                                    }

                                    
                                }
							
							}
						});
						
						
					}
					
					
					
					// The pager adapter is rebuilt on every bind from the page views just
					// inflated.
					holder.pager.setAdapter(new ViewListPagerAdapter(context,viewList));
					//设置显示内容的高度
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.pager.getLayoutParams();
					// Height follows the sub-menu count. More than 6 gives 150dp (140 plus 10), 5
					// to 6 gives 140dp, 3 to 4 gives 90dp and 1 to 2 gives 40dp; for example, 4
					// sub-menus give 90dp.
					if (size > 6) {
						layoutParams.height = CommonUtil.dp2px(context, 140) + CommonUtil.dp2px(context, 10);
					} else if (size < 7 && size > 4) {
						layoutParams.height = CommonUtil.dp2px(context, 140);
					} else if (size < 5 && size > 2) {
						layoutParams.height = CommonUtil.dp2px(context, 90);
					} else if (size < 3 && size > 0) {
						layoutParams.height = CommonUtil.dp2px(context, 40);
					}
					holder.pager.setLayoutParams(layoutParams);
					
					// A final copy is made so the listener below can use this row's page count.
					final int pageCount = num;// 总页数，用于计算小圆点
	                //添加页面切换监听
	                holder.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	                	
	                    public void onPageScrollStateChanged(int state) {    
	
	                    }
	
	                    public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {    
	
	                    }
	
	                    // The callback passes this row's own indicator layout and page count, so
	                    // another row's dots are never touched.
	                    public void onPageSelected(int position) {    
	
	                        //页面切换后调用方法 
	
	                        updatePageIndicator(pageCount,position,holder.indicatorLayout);    
	
	                    }
	
	                });     
	                
					//显示下面一排小圆点
	                
	                if(num > 1){
		                holder.indicatorLayout.setVisibility(View.VISIBLE);
		                // A recycled row may still hold dots from an earlier entry, so they are
		                // cleared before the new set is built.
		                holder.indicatorLayout.removeAllViews();// 先清除所有的小圆点，再重新生成
		                for (int i = 0; i < num; i++) {
		                    View dot = new View(context);
		                    // Only the first dot starts as selected, matching the first page.
		                    if (i == 0) {
		                        dot.setBackgroundResource(R.drawable.chattour_dot_selected);
		                    } else {
		                        dot.setBackgroundResource(R.drawable.chattour_dot_default);
		                    }
		                    // Each dot is a 4.8dp square with 4.8dp margins on its left and right.
		                    LinearLayout.LayoutParams viewLayout = new LinearLayout.LayoutParams(CommonUtil.dp2px(context, 4.8f),CommonUtil.dp2px(context, 4.8f));
		                    viewLayout.setMargins(CommonUtil.dp2px(context, 4.8f), 0, CommonUtil.dp2px(context, 4.8f), 0);
		                    holder.indicatorLayout.addView(dot, viewLayout);// 添加小圆点
		                }
	                }else{
	                	// A single page shows no indicator, and old dots are removed so a recycled
	                	// row does not show stale ones.
	                	holder.indicatorLayout.removeAllViews();
	                	holder.indicatorLayout.setVisibility(View.GONE);
	                }
				} else {
					holder.leftLayout.setVisibility(View.GONE);
					holder.rightLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
    	}catch( Exception  e){
    		e.printStackTrace();
    	}
      
        // A recycled view is returned with its content rebound; a new one is returned freshly
        // inflated.
        return convertView;
    }
    
    /**
     * Returns the entry's own type value; positions outside the list fall back to BaseAdapter's
     * default of 0.
     */
    public int getItemViewType(int position) {
    	if(menuList != null && position < menuList.size()){
    		return menuList.get(position).getType();
    	}

        return super.getItemViewType(position);
    }
    
    @Override
    public int getViewTypeCount() {
        // ListView requires every view type to lie between 0 and this count minus one; the highest
        // type used is 53, so the count is 54.
        return 54; // 类型数目
    }

    /**
     * 将超链接替换为点击后打开H5页面的样式
    */
    
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span){  
        // Start, end and flags are read before removal so the replacement span covers the same
        // text with the same flags.
        int start = strBuilder.getSpanStart(span);  
        int end = strBuilder.getSpanEnd(span);  
        int flags = strBuilder.getSpanFlags(span);  
        ClickableSpan clickable = new ClickableSpan() {  
             public void onClick(View view) {
            	 
             	 String url = span.getURL();
	             if(!TextUtils.isEmpty(url) && url.startsWith("url:")){
	            	 url = url.substring(4);
	             }
	             // The www test ignores case and needs at least three characters.
	             if(!TextUtils.isEmpty(url) && url.length() >= 3 && url.substring(0,3).equalsIgnoreCase("www")){
	                 url = "http://"+ url;
	             }
                 CtripH5Manager.openUrl(context, url, null);
                 
             }          
        };  
        // The new span is added before the URLSpan is removed, so the link text is never left
        // without a span.
        strBuilder.setSpan(clickable, start, end, flags);  
        strBuilder.removeSpan(span);
    }
    
    /**
     * Html.fromHtml parses the string, and every URLSpan found over the whole length is swapped
     * for a clickable span that opens the URL in an H5 page.
     */
    private CharSequence buildClickableText(String html) {
    	//添加单击事件
    	Spanned htmlMessage = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlMessage);  
        URLSpan[] urlSpans = strBuilder.getSpans(0, htmlMessage.length(), URLSpan.class);  
        for(URLSpan urlSpan: urlSpans){  
            makeLinkClickable(strBuilder, urlSpan);  
        }
        return strBuilder;
    }

    /**
     * Hold the most recent popup and its view; each long press creates a new pair and overwrites
     * these references.
     */
    protected PopupWindow popupWindow;
    protected View popupView;
    /**
     * 单条文本复制
    */
    
    protected void showCopyPopup(Context context, View v, final String copyText){
        // The view is inflated with the adapter's own context, not the context passed in.
        popupView = View.inflate(this.context, R.layout.chattour_layout_text_popup, null);
        final TextView copyButton = (TextView) popupView.findViewById(R.id.chattour_tv_copy);
        LinearLayout forwardLayout = (LinearLayout) popupView.findViewById(R.id.chattour_ll_transpond);
        LinearLayout wLayout = (LinearLayout) popupView.findViewById(R.id.chattour_ll_w);
        // Forward and w sections are hidden, so the popup offers only the copy button.
        forwardLayout.setVisibility(View.GONE);
        wLayout.setVisibility(View.GONE);

        // Measuring with UNSPECIFIED sizes the popup to its content, so the window gets exact
        // width and height before it is shown.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow = new PopupWindow(popupView, popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
        // An outside-touchable PopupWindow with a background drawable is dismissed when the user
        // touches outside it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int location[] = new int[2];
        // 获取控件在屏幕中的绘制位置
        v.getLocationOnScreen(location);
        // 设置popup的显示位置
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, (v.getWidth()-popupWindow.getWidth())/2+location[0], location[1] - popupWindow.getHeight()-5);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the copy, so a tap always closes it.
                if (popupWindow != null)
                    popupWindow.dismiss();
                ClipboardManager cmb = (ClipboardManager) MenuAdapter2.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is null, and the text is the raw string passed in, which may
                // include HTML.
                ClipData mClipData = ClipData.newPlainText(null, copyText);
                cmb.setPrimaryClip(mClipData);
            }
        });
    }
    
    
    /** 
     * 切换 分页时更新小点(高亮) 
     */ 
    private void updatePageIndicator(int pageCount, int position, LinearLayout indicatorLayout) { 
		// The dots are those of the row whose pager moved, not of the row built last.
		if (pageCount > 1) {
			for (int i = 0; i < pageCount; i++) {
				// Children are reached by index, so the dot count built in getView must match
				// pageCount for the row.
				indicatorLayout.getChildAt(i).setBackgroundResource(i == position ? R.drawable.chattour_dot_selected : R.drawable.chattour_dot_default);
			}
		}
    } 
}
