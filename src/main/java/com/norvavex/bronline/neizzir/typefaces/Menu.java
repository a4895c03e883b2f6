package com.norvavex.bronline.neizzir.typefaces;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Menu {
	
	protected Context context;
	 
	private static String name() {return "NEIZZIR Menu";}
	private static String name2() {return "by Developer";}
	
	/**
	 * The font is loaded from assets on every call.
	 */
	public Typeface google(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "muller_bold.ttf");
	}
	
	// WM params
	protected FrameLayout _parentBox;
	protected android.view.WindowManager.LayoutParams wmParams;
	protected WindowManager wmManager;
	
	protected int WIDTH, HEIGHT;
	
	public Menu(Context context) {
		init(context);
		
       
		menulayout = new LinearLayout(context);
		menulayout.setOrientation(LinearLayout.VERTICAL);
		menulayout.setPadding(0, 0, 0, 0);
		menulayout.setGravity(Gravity.CENTER_VERTICAL);
	 
		 GradientDrawable design = new GradientDrawable();
		 	   design.setColor(Colors.BACKGROUND);
		 	   design.setCornerRadius(10f);
	    menulayout.setBackgroundDrawable(design);
		
		// The whole menu is fixed at 425 x 275 dp. The left column and the content area share that
		// width.
		LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(dpi(425),dpi(275),0.0f);
		lp.leftMargin=0;
		lp.topMargin=0;
		lp.rightMargin=0;
		lp.bottomMargin=0;
		menulayout.setLayoutParams(lp);
		
		// ---------------MENU ----------------
           linear33 = new LinearLayout(context);
		linear33.setOrientation(LinearLayout.HORIZONTAL);
		linear33.setPadding(0, 0, 0, 0);
		linear33.setGravity(Gravity.TOP|Gravity.LEFT);
		 
		GradientDrawable design0 = new GradientDrawable();
		   design0.setColor(0);
		   design0.setCornerRadius(10f);
	    linear33.setBackgroundDrawable(design0);
		
		LinearLayout.LayoutParams lp1 =new LinearLayout.LayoutParams(-1,-1,0.0f);
		lp1.leftMargin=0;
		lp1.topMargin=0;
		lp1.rightMargin=0;
		lp1.bottomMargin=0;
		linear33.setLayoutParams(lp1);
		
		menulayout.addView(linear33);
		
		 // ----- POINTS -----
		leftMenu = new LinearLayout(context);
		leftMenu.setOrientation(LinearLayout.VERTICAL);
		leftMenu.setPadding(0, 0, 0, 0);
		leftMenu.setGravity(Gravity.TOP|Gravity.LEFT);
	 
		 GradientDrawable design1 = new GradientDrawable();
		 	   design1.setColor(Colors.BLOCK_BACKGROUND);
		 	   // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left.
		 	   // Only the two left corners are rounded here, matching the menu's outer edge.
		 	   design1.setCornerRadii(new float[] {10f,10f, 0,0, 0,0, 10f,10f});
	    leftMenu.setBackgroundDrawable(design1);
		
		// The left column is fixed at 111 dp wide. _scroll fills the rest of the row.
		LinearLayout.LayoutParams lp2 =new LinearLayout.LayoutParams(dpi(111),-1,0.0f);
		lp2.leftMargin=0;
		lp2.topMargin=0;
		lp2.rightMargin=0;
		lp2.bottomMargin=0;
		leftMenu.setLayoutParams(lp2);

		linear33.addView(leftMenu);




		leftHeaderMenu = new LinearLayout(context);
		leftHeaderMenu.setOrientation(LinearLayout.VERTICAL);

		leftHeaderMenu.setPadding(Utils.dp(context, 10), Utils.dp(context, 7), Utils.dp(context, 10), Utils.dp(context, 7));
		leftHeaderMenu.setGravity(Gravity.CENTER_HORIZONTAL);

		GradientDrawable leftMenuBg = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{Colors.BACKGROUND, Colors.BLOCK_BACKGROUND}
		);
		// Only the top-left corner is rounded, because this header sits in the menu's top-left
		// corner.
		leftMenuBg.setCornerRadii(new float[]{10f, 10f, 0,0, 0,0, 0,0});
		leftMenuBg.setStroke(Utils.dp(context, 1), Colors.DIVIDER);
		leftHeaderMenu.setBackgroundDrawable(leftMenuBg);

		LinearLayout.LayoutParams leftMenuLp = new LinearLayout.LayoutParams(-1,dpi(86),0.0f);
		leftMenuLp.leftMargin=0;
		leftMenuLp.topMargin=0;
		leftMenuLp.rightMargin=0;
		leftMenuLp.bottomMargin=0;
		leftHeaderMenu.setLayoutParams(leftMenuLp);
		leftMenu.addView(leftHeaderMenu);


		leftTopTextMenu = new TextView(context);
		leftTopTextMenu.setText(name());
		leftTopTextMenu.setPadding(0, 0, 0, 0);
		leftTopTextMenu.setGravity(Gravity.CENTER);
		leftTopTextMenu.setTextColor(Colors.TEXT_HEADER);
		leftTopTextMenu.setTextSize(12.5f);
		leftTopTextMenu.setTypeface(Utils.font(context));

		GradientDrawable leftTopTextMenuBg = new GradientDrawable();
		leftTopTextMenuBg.setColor(0);
		leftTopTextMenuBg.setCornerRadii(new float[]{0f, 0f, 0, 0, 0, 0, 0, 0});
		leftTopTextMenuBg.setStroke(0, 0);
		leftTopTextMenu.setBackgroundDrawable(leftTopTextMenuBg);

		LinearLayout.LayoutParams leftMenuLp1 =new LinearLayout.LayoutParams(-2,-2,0.0f);
		leftMenuLp1.leftMargin=0;
		leftMenuLp1.topMargin=0;
		leftMenuLp1.rightMargin=0;
		leftMenuLp1.bottomMargin=0;
		leftTopTextMenu.setLayoutParams(leftMenuLp1);
		
		leftHeaderMenu.addView(leftTopTextMenu);

		leftBottomTextMenu = new TextView(context);
		leftBottomTextMenu.setText(name2());
		leftBottomTextMenu.setPadding(0, Utils.dp(context, 2), 0, 0);
		leftBottomTextMenu.setGravity(Gravity.CENTER);
		leftBottomTextMenu.setTextColor(Colors.TEXT_SECONDARY);
		leftBottomTextMenu.setTextSize(10.5f);
		leftBottomTextMenu.setTypeface(Utils.font(context));


		LinearLayout.LayoutParams leftMenuLp2 =new LinearLayout.LayoutParams(-2,-2,0.0f);
		leftMenuLp2.leftMargin=0;
		leftMenuLp2.topMargin=0;
		leftMenuLp2.rightMargin=0;
		leftMenuLp2.bottomMargin=0;
		leftBottomTextMenu.setLayoutParams(leftMenuLp2);

		leftHeaderMenu.addView(leftBottomTextMenu);

		leftHeaderMenu.addView(makeTelegramRow(context, "@example_dev", "https://t.me/example_dev"));

		statusView = new TextView(context);
		statusView.setPadding(0, Utils.dp(context, 4), 0, 0);
		statusView.setGravity(Gravity.CENTER);
		statusView.setTypeface(Utils.font(context));
		statusView.setTextSize(9.5f);

		{
			String prefix = "Статус: ";
			String suffix;
			int suffixColor;
			if (com.norvavex.bronline.neizzir.KolsonLibrary.isPremiumUser()) {
				suffix = "Premium";
				suffixColor = Colors.STATE_SUCCESS;
			} else {
				suffix = "Обычный";
				suffixColor = Colors.STATE_ERROR;
			}
			String full = prefix + suffix;
			android.text.SpannableString ss = new android.text.SpannableString(full);
			// The span covers only the suffix. "Статус: " has 8 characters, so "Статус: Premium"
			// is colored from 8 to 15.
			ss.setSpan(new android.text.style.ForegroundColorSpan(suffixColor),
					prefix.length(), full.length(),
					android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			statusView.setTextColor(0xFFFFFFFF);
			statusView.setText(ss);
		}

		leftHeaderMenu.addView(statusView);

		
		// PAGES ----------------------------------------------
		_pages = new LinearLayout(context);
		_pages.setOrientation(LinearLayout.VERTICAL);
		_pages.setPadding(10, 10, 10, 10);
		_pages.setGravity(Gravity.TOP|Gravity.LEFT);
	 
		 GradientDrawable design6 = new GradientDrawable();
		   design6.setColor(0);
	    _pages.setBackgroundDrawable(design6);
		
		LinearLayout.LayoutParams lp6 =new LinearLayout.LayoutParams(-1,-2,0.0f);
		lp6.leftMargin=0;
		lp6.topMargin=0;
		lp6.rightMargin=0;
		lp6.bottomMargin=0;
		_pages.setLayoutParams(lp6);
		
		leftMenu.addView(_pages);
		
		// ---------------CLOSE ---------
		_close = new LinearLayout(context);
		_close.setOrientation(LinearLayout.HORIZONTAL);
		_close.setPadding(0, 0, 0, 0);
		_close.setGravity(Gravity.CENTER);
		// setY is a draw-time translation. It moves the close bar down without changing the layout
		// of its siblings.
		_close.setY(dpi(26));
	 
		 GradientDrawable design7 = new GradientDrawable();
		   design7.setColor(Colors.SWITCH_INACTIVE);
		   design7.setCornerRadius(10f);
		   design7.setStroke(0, 0xffff0000);
	    _close.setBackgroundDrawable(design7);
		
		LinearLayout.LayoutParams lp7 =new LinearLayout.LayoutParams(-1,dpi(27),0.0f);
		lp7.leftMargin=10;
		lp7.topMargin=0;
		lp7.rightMargin=10;
		lp7.bottomMargin=0;
		_close.setLayoutParams(lp7);
		
		leftMenu.addView(_close);
		
		pngclose = new ImageView(context);
		pngclose.setPadding(5, 5, 5, 5);
		pngclose.setX(dpi(-7));
	 
		 GradientDrawable design8 = new GradientDrawable();
		   design8.setColor(0);
		   design8.setCornerRadii(new float[] {0f,0f, 0,0, 0,0, 0,0});
		   design8.setStroke(0, 0xff0000ff);
	    pngclose.setBackgroundDrawable(design8);
		
		LinearLayout.LayoutParams lp8 =new LinearLayout.LayoutParams(dpi(15),dpi(15),0.0f);
		lp8.leftMargin=0;
		lp8.topMargin=0;
		lp8.rightMargin=0;
		lp8.bottomMargin=0;
		pngclose.setLayoutParams(lp8);
		
		Utils.SetAssets(context, pngclose, "close.png");
        _close.addView(pngclose);
		
		Close = new TextView(context);
		Close.setText(" Закрыть");
		Close.setPadding(0, 0, 0, 0);
		Close.setGravity(Gravity.CENTER);
		Close.setX(dpi(-7));
	 
		 GradientDrawable design9 = new GradientDrawable();
		   design9.setColor(0);
		   design9.setCornerRadii(new float[] {0f,0f, 0,0, 0,0, 0,0});
		   design9.setStroke(0, 0);
	    Close.setBackgroundDrawable(design9);
		
		LinearLayout.LayoutParams lp9 =new LinearLayout.LayoutParams(-2,-2,0.0f);
		lp9.leftMargin=0;
		lp9.topMargin=0;
		lp9.rightMargin=0;
		lp9.bottomMargin=0;
		Close.setLayoutParams(lp9);
        Close.setTextColor(0xffffffff);
        Close.setTextSize(9f);
        Close.setTypeface(Utils.font(context));
		
        _close.addView(Close);
		// ---------------SCROLL
		
		_scroll = new LinearLayout(context);
		_scroll.setOrientation(LinearLayout.VERTICAL);
		_scroll.setPadding(6, 6, 6, 6);
		_scroll.setGravity(Gravity.TOP|Gravity.LEFT);
		_scroll.setX(dpi(-3));
	 
		 GradientDrawable design10 = new GradientDrawable();
		 	   design10.setColor(0);
		 	   design10.setCornerRadii(new float[] {0f,0f, 0,0, 0,0, 0,0});
	    _scroll.setBackgroundDrawable(design10);
		
		LinearLayout.LayoutParams lp10 =new LinearLayout.LayoutParams(-1,-1,0.0f);
		lp10.leftMargin=12;
		lp10.topMargin=10;
		lp10.rightMargin=12;
		lp10.bottomMargin=10;
		_scroll.setLayoutParams(lp10);

        linear33.addView(_scroll);

		final TextView _pagetitle = new TextView(context);
		final ImageView _pagesrc = new ImageView(context);

		this.pageTitleView = _pagetitle;
		this.pageIconView = _pagesrc;

		TextView cls = new TextView(context);
		cls.setText("REVERSED");
		cls.setTextSize(15f);
		cls.setTypeface(google(context));
		cls.setGravity(Gravity.CENTER);
		cls.setTextColor(0xff000000);
		
		
		// The button only opens the menu. Closing goes through _close.
		cls.setOnClickListener(v -> {   if (!_isShow)
			showMenu();
		});

		// Shows the menu once so menulayout gets a parent. hideMenu below then shrinks it and
		// detaches it 350 ms later, so the window starts with the menu hidden.
		showMenu();

		GradientDrawable grT = new GradientDrawable();
		grT.setColor(0xffffffff);
		grT.setCornerRadius(20f);
		cls.setBackgroundDrawable(grT);
		cls.setPadding(25,5,25,5);



		int aditionalFlags  = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
		aditionalFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
	// This local copy shadows the wmParams field. The button window keeps these params of its own,
	// and dragging moves only _parentBox, whose params are the field. Type 2 is TYPE_APPLICATION.
	// With bottom gravity, y=20 lifts the button 20 px off the bottom edge.
	WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				0, 20,2,
				aditionalFlags  | 0x2000108,
				PixelFormat.TRANSPARENT
		);

		wmParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

			wmManager.addView(cls, wmParams);
		
		
		_close.setOnClickListener(v ->  hideMenu());
		
  
        pageScroll = new ScrollView(context);
		pageScroll.setFillViewport(true);
		
		pageStack = new LinearLayout(context);
			   pageStack.setOrientation(LinearLayout.VERTICAL);

              pageScroll.addView(pageStack, -1, -1);

              _scroll.addView(pageScroll, -1, -1);
		
		hideMenu();
		// Added after hideMenu, so _parentBox enters the window holding the menu only until the
		// delayed removal runs.
		wmManager.addView(_parentBox, this.wmParams);
		
	}
	
    
   protected void init(Context context) {
		this.context = context;
		
		_parentBox = new FrameLayout(context);
   		_parentBox.setOnTouchListener(handleMotionTouch);

		  // context must be an Activity, or this cast throws ClassCastException.
		  wmManager = ((Activity)context).getWindowManager();
		int aditionalFlags  = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
		     aditionalFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		    wmParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				0, 0,
				2,
				aditionalFlags  | 0x2000108,
				PixelFormat.TRANSPARENT
		);

		 // With centre gravity, wmParams.x and y are offsets from the screen centre. The drag
		 // handler writes those offsets.
		 this.wmParams.gravity = Gravity.CENTER;
		 
   }
   
   
    /**
     * Converts dp to px, rounding to the nearest pixel. At density 2.75, 425 dp gives 1168.75 +
     * 0.5, which truncates to 1169.
     */
    public int dpi(float val){
        float scale = context.getResources().getDisplayMetrics().density;
            return (int)(val * scale + 0.5f);
        }
	
	
	LinearLayout menulayout;
	LinearLayout linear33;
	LinearLayout leftMenu;
	LinearLayout leftHeaderMenu;
	TextView leftTopTextMenu;
	TextView leftBottomTextMenu;
	TextView statusView;
	LinearLayout _pages;
	LinearLayout _close;
	ImageView pngclose;
	TextView Close;
	LinearLayout _scroll;



	public TextView pageTitleView;
	public ImageView pageIconView;
	
	protected ScrollView pageScroll;
	protected LinearLayout pageStack;
	
	
	public ArrayList<PageButton> _pagebuttons = new ArrayList<PageButton>();
	 
	public ArrayList<ComponentBlock> blocks = new ArrayList<ComponentBlock>();
	
	public ArrayList<LinearLayout> pageLayouts = new ArrayList<LinearLayout>();
	  
    public ArrayList<CheckBoxWindowSetting> chSettings = new ArrayList<CheckBoxWindowSetting>(); 
	 
	boolean _isShow = false;
	
     //SHOW / HIDE menu
	 //
	 public void showMenu(){
        _isShow = true;
     	// A view that already has a parent cannot be added again. Clearing first lets showMenu be
     	// called repeatedly.
     	_parentBox.removeAllViews();
		 _parentBox.addView(menulayout);

		 android.animation.ObjectAnimator scaleDown = android.animation.ObjectAnimator.ofPropertyValuesHolder(
				 menulayout,
				 android.animation.PropertyValuesHolder.ofFloat("scaleX", 0, 1),
				 android.animation.PropertyValuesHolder.ofFloat("scaleY", 0, 1)
		 );
		 android.animation.PropertyValuesHolder.ofFloat("scaleY", 0, 1);
		 scaleDown.setDuration(350);

		 scaleDown.start();
	 }
 	 
	 public void hideMenu(){ 
         _isShow = false;



		 android.animation.ObjectAnimator scaleDown = android.animation.ObjectAnimator.ofPropertyValuesHolder(
				 menulayout,
				 android.animation.PropertyValuesHolder.ofFloat("scaleX", 1, 0),
				 android.animation.PropertyValuesHolder.ofFloat("scaleY", 1, 0)
		 );
		 scaleDown.setDuration(350);

		 scaleDown.start();

		 // remove the menu once the shrink animation has finished
		 new android.os.Handler().postDelayed(() -> {
			 _parentBox.removeAllViews();
		 }, 350);
	 }
	 
	 public void newPage(final String nm, final String src) {
	 	
	 	final LinearLayout _page = new LinearLayout(context);
	 	final PageButton _butt = new PageButton(context, nm, src);
	 	// The page id is its index, taken before the add. pageLayouts and _pagebuttons are filled
	 	// together, so index i refers to the same page in both lists. showPage relies on this.
	 	final int pageid = pageLayouts.size();
	 	
	 	pageStack.setOrientation(LinearLayout.VERTICAL);
	 	
	 	_page.setOrientation(LinearLayout.VERTICAL);
	 	
	 	 // All pages are stacked in pageStack. Visibility decides which one shows.
	 	 pageStack.addView(_page, -1, -1);
	 	 
	 	 _page.setVisibility(View.GONE);
	 	 
	 	 pageLayouts.add(_page);
	 	 
	 	 // callback
	 	 _butt.callback = () -> {  pageTitleView.setText(nm);
                                   Utils.SetAssets(context, pageIconView, src);
                                   showPage(pageid);
	 	 };
	 	 
	 	 _pagebuttons.add(_butt);
		_pages.addView(_butt);
	 	 
	}

	private static final int CELLS_PER_ROW = 3;

	/**
	 * Per-page fill state: the row being filled and how many cells it holds.
	 */
	private static class AutoGridState {
		LinearLayout currentRow;
		int cellsInCurrentRow = 0;
	}

	private Map<Integer, AutoGridState> autoPages = new HashMap<>();

	public void enableAutoGrid(int pageId) {
		if (!autoPages.containsKey(pageId)) {
			autoPages.put(pageId, new AutoGridState());
		}
	}

	/**
	 * Grid state is created on demand, so calling enableAutoGrid first is optional.
	 */
	public ComponentBlock nextAutoCell(int pageId) {
		AutoGridState st = autoPages.get(pageId);
		if (st == null) {
			st = new AutoGridState();
			autoPages.put(pageId, st);
		}

		// Start a new row when none exists yet or the current one already holds CELLS_PER_ROW
		// cells.
		if (st.currentRow == null || st.cellsInCurrentRow >= CELLS_PER_ROW) {
			st.currentRow = new LinearLayout(context);
			st.currentRow.setOrientation(LinearLayout.HORIZONTAL);

			// pageId must be an index returned by newPage. Otherwise get throws
			// IndexOutOfBoundsException.
			LinearLayout page = pageLayouts.get(pageId);
			LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only rows after the first get a gap, so the page's first child sits flush at the
			// top.
			if (page.getChildCount() > 0) rowLp.topMargin = dpi(6);
			page.addView(st.currentRow, rowLp);

			st.cellsInCurrentRow = 0;
		}

		ComponentBlock block = new ComponentBlock(context, "");
		blocks.add(block);

		LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		st.currentRow.addView(block, cellLp);

		st.cellsInCurrentRow++;

		// Spacers go only between cells, so a full row reads cell, 5dp, cell, 5dp, cell. Zero
		// width with weight 1 splits what is left equally among the cells.
		if (st.cellsInCurrentRow < CELLS_PER_ROW) {
			LinearLayout spacer = new LinearLayout(context);
			st.currentRow.addView(spacer, new LinearLayout.LayoutParams(dpi(5),
					LinearLayout.LayoutParams.MATCH_PARENT));
		}

		return block;
	}

	/**
	 * This leaves the page's auto-grid state as it is. A later nextAutoCell keeps filling a row
	 * that is not yet full, and that row sits above this view.
	 */
	public void addFullWidth(int pageId, android.view.View v) {
		LinearLayout page = pageLayouts.get(pageId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (page.getChildCount() > 0) lp.topMargin = dpi(6);
		page.addView(v, lp);
	}

	/**
	 * Failures are ignored, for example when no app can handle the URL. NEW_TASK lets the intent
	 * start from a non-Activity context.
	 */
	private void openUrl(Context context, String url) {
		try {
			android.content.Intent i = new android.content.Intent(
					android.content.Intent.ACTION_VIEW,
					android.net.Uri.parse(url));
			i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) { }
	}

	/**
	 * id must be valid in both pageLayouts and _pagebuttons. Every other page is set to GONE, so
	 * exactly one stays visible.
	 */
	public void showPage(int id){
		 for (PageButton pg : _pagebuttons) pg.hide();

		 for (LinearLayout layout : pageLayouts) layout.setVisibility(View.GONE);
		 pageLayouts.get(id).setVisibility(View.VISIBLE);
		 _pagebuttons.get(id).show();

		 Utils.anim(pageLayouts.get(id), 400);

	 }

	 private LinearLayout makeTelegramRow(Context context, final String label, final String url) {
		 LinearLayout row = new LinearLayout(context);
		 row.setOrientation(LinearLayout.HORIZONTAL);
		 row.setGravity(Gravity.CENTER);
		 LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
				 LinearLayout.LayoutParams.WRAP_CONTENT,
				 LinearLayout.LayoutParams.WRAP_CONTENT);
		 lpRow.topMargin = Utils.dp(context, 8);
		 row.setLayoutParams(lpRow);

		 int iconSize = Utils.dp(context, 10);
		 ImageView icon = new ImageView(context);
		 GradientDrawable design = new GradientDrawable();
		 design.setColor(0);
		 design.setCornerRadii(new float[] {0f,0f, 0,0, 0,0, 0,0});
		 icon.setBackgroundDrawable(design);
		 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
		 lp.rightMargin = Utils.dp(context, 4);
		 icon.setLayoutParams(lp);
		 Utils.SetAssets(context, icon, "ic_telegram.png");

		 TextView link = new TextView(context);
		 link.setText(label);
		 link.setTextColor(Colors.TEXT_LINK);
		 link.setTextSize(9.5f);
		 link.setTypeface(Utils.font(context));
		 link.setPadding(Utils.dp(context, 2), 0, 0, 0);
		 android.text.SpannableString ss = new android.text.SpannableString(label);
		 ss.setSpan(new android.text.style.UnderlineSpan(), 0, label.length(), 0);
		 link.setText(ss);
		 link.setOnClickListener(v -> openUrl(context,url) );

		 row.addView(icon);
		 row.addView(link);
		 return row;
	 }
	 
	 // TOUCH MOTION EVT
	 View.OnTouchListener handleMotionTouch = new View.OnTouchListener() {
		float initX, initY;
		float touchX, touchY;
		double clock = 0;
		 
		@Override
		public boolean onTouch(View vw, MotionEvent e) {
			switch (e.getAction()) {
			
				case MotionEvent.ACTION_DOWN: {
					initX = wmParams.x;
					initY = wmParams.y;
					touchX = e.getRawX(); 
					touchY = e.getRawY();
					 
					clock = System.currentTimeMillis();
					break;
				}
			
				case MotionEvent.ACTION_UP: {
					
					// a short tap opens the menu
					if (!_isShow && System.currentTimeMillis() < clock + 200) showMenu();
					break;
				}
			
				case MotionEvent.ACTION_MOVE: {
					// Position is the window's start position plus the raw pointer delta, e.g.
					// start x=40, touched at 300, now at 352 gives x=92. Raw coordinates are used
					// because the view itself moves under the finger.
					wmParams.x = (int)initX + (int)(e.getRawX()-touchX);
					wmParams.y = (int)initY + (int)(e.getRawY()-touchY);
					wmManager.updateViewLayout(vw, wmParams);
					break;
				}
			}
			
			
			// Returning true consumes ACTION_DOWN, so the MOVE and UP events of the same gesture
			// are also delivered here.
			return true;
		}
	};
}
