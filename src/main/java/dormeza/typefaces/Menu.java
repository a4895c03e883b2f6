/*
 * Builds a floating overlay menu and places it in the host Activity's window through
 * WindowManager, then lets callers fill it with pages of widgets. The constructor assembles a
 * fixed view tree (header with page buttons and a close button, body with a scrolling page stack)
 * and attaches the draggable _parentBox window, which starts empty. newPage adds a hidden page
 * layout plus a PageButton at the same index, and the other new* methods append widgets to a page
 * chosen by that index. showMenu and hideMenu swap menulayout in and out of _parentBox, and
 * _isShow records which was called last.
 */
package dormeza.typefaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dormeza.Utils;

import java.util.ArrayList;

public class Menu {
    /**
     * Loads "Font.ttf" from the app's assets on every call, so each call builds a new Typeface
     * object.
     */
    public Typeface google(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Font.ttf");
    }

    /**
     * Kept in step with pageLayouts: newPage adds to both lists in the same call, so index i in
     * each list belongs to the same page, and showPage relies on that.
     */
    public ArrayList<PageButton> _pagebuttons = new ArrayList<PageButton>();
    public ArrayList<LinearLayout> pageLayouts = new ArrayList<LinearLayout>();
    /**
     * Collects every ComponentBlock made by newBlock, across all pages, in creation order;
     * newBlock's return value is an index into this list.
     */
    public ArrayList<ComponentBlock> blocks = new ArrayList<ComponentBlock>();
    protected Context context;
    protected FrameLayout _parentBox;
    protected int WIDTH, HEIGHT;
    protected WindowManager wmManager;
    protected WindowManager.LayoutParams wmParams;
    public TextView pageTitleView;
    public ImageView pageIconView;
    protected ScrollView pageScroll;
    protected LinearLayout pageStack;
    public BottomLine lineOpen;

    /**
     * Must run before anything that reads context, wmManager or wmParams, which is why the
     * constructor calls it first.
     */
    protected void init(Context context) {
        this.context = context;
        _parentBox = new FrameLayout(context);
        _parentBox.setOnTouchListener(handleMotionTouch);
        // The context must be an Activity, or this cast throws ClassCastException.
        wmManager = ((Activity) context).getWindowManager();
        int layout_parms = 0;
        // These extra flags are OR'd in only on API levels that define them and are added to the
        // base flags below.
        if (Build.VERSION.SDK_INT >= 11/*HONEYCOMB*/) {
            layout_parms |= 0x00800000 /*WindowManager.LayoutParams.FLAG_SPLIT_TOUCH*/;
        }
        if (Build.VERSION.SDK_INT >= 3/*CUPCAKE*/) {
            layout_parms |= 0x00020000 /*WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM*/;
        }
        // Arguments: wrap-content width and height, x and y offsets of 0, window type 2, flags
        // that let the window be laid out past the screen edges and keep it from taking key focus,
        // and pixel format -2.
        wmParams = new WindowManager.LayoutParams(-2, -2, 0, 0, 2/*WindowManager.LayoutParams.TYPE_APPLICATION*/, (0x02000000 /*WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN*/ | 0x00000200 /*WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS*/ | 0x00000008 /*WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE*/ | layout_parms), -2);
        // 17 is 1 | 16, horizontal plus vertical centering, so wmParams.x and wmParams.y act as
        // offsets from the screen centre when the touch handler drags the window.
        wmParams.gravity = 17;
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating; for example, 5
     * dp at density 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
     */
    public int dpi(float p) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) ((p * metrics.density) + 0.5F);
    }

    /**
     * Sizes here are raw pixels, not dpi() values, so the menu's on-screen size changes with
     * screen density.
     */
    public Menu(android.content.Context context) {
        init(context);
        _icon = new ImageView(context);
        Utils.SetAssets(context, _icon, "icon.png");
        menulayout = new LinearLayout(context);
        menulayout.setOrientation(1); //LinearLayout.VERTICAL
        menulayout.setPadding(6, 6, 6, 6);
        menulayout.setGravity(0x00000003 /*Gravity.LEFT*/ | 0x00000030 /*Gravity.TOP*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF565656);
            shape.setCornerRadius(10);
            shape.setStroke(0, 0xFF575657);
            menulayout.setBackgroundDrawable(shape);
        }
        // This 800x500 size is replaced when showMenu re-adds menulayout with its own 800x550
        // size.
        ViewGroup.MarginLayoutParams _lparams = new LinearLayout.LayoutParams(800, 500);
        _lparams.setMargins(0, 0, 0, 0);
        menulayout.setLayoutParams(_lparams);
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(0); //LinearLayout.HORIZONTAL
        headerLayout.setPadding(5, 5, 5, 5);
        headerLayout.setGravity(0x00000003 /*Gravity.LEFT*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFFFF4948);
            shape.setCornerRadius(10);
            shape.setStroke(0, 0xFF000000);
            headerLayout.setBackgroundDrawable(shape);
        }
        // Full-width header strip 115 px tall, with a 10 px gap above the body.
        ViewGroup.MarginLayoutParams _lparams2 = new LinearLayout.LayoutParams(/*MATCH_PARENT*/-1, 115);
        _lparams2.setMargins(0, 0, 0, 10);
        headerLayout.setLayoutParams(_lparams2);
        menulayout.addView(headerLayout);
        // A 175 px wide left column that stacks the name box above the link box.
        nicksLayout = new LinearLayout(context);
        nicksLayout.setOrientation(1); //LinearLayout.VERTICAL
        nicksLayout.setPadding(2, 0, 0, 0);
        nicksLayout.setGravity(0x00000003 /*Gravity.LEFT*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0x00000000);
            // GradientDrawable reads eight values as x/y radius pairs for the top-left, top-right,
            // bottom-right and bottom-left corners.
            float[] radius = new float[8];
            radius[0] = 20;
            radius[1] = 20;
            radius[2] = 20;
            radius[3] = 20;
            radius[4] = 20;
            radius[5] = 20;
            radius[6] = 20;
            radius[7] = 20;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            nicksLayout.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams3 = new LinearLayout.LayoutParams(175, /*MATCH_PARENT*/-1);
        _lparams3.setMargins(0, 0, 0, 0);
        nicksLayout.setLayoutParams(_lparams3);
        headerLayout.addView(nicksLayout);
        name = new LinearLayout(context);
        name.setOrientation(1); //LinearLayout.VERTICAL
        name.setPadding(0, 0, 0, 0);
        name.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF575657);
            float[] radius = new float[8];
            radius[0] = 10;
            radius[1] = 10;
            radius[2] = 10;
            radius[3] = 10;
            radius[4] = 10;
            radius[5] = 10;
            radius[6] = 10;
            radius[7] = 10;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            name.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams4 = new LinearLayout.LayoutParams(/*MATCH_PARENT*/-1, 40);
        _lparams4.setMargins(0, 0, 0, 5);
        name.setLayoutParams(_lparams4);
        nicksLayout.addView(name);
        nameText = new TextView(context);
        // The text comes from the native name() method.
        nameText.setText(name());
        nameText.setPadding(5, 5, 5, 5);
        nameText.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0x00000000);
            float[] radius = new float[8];
            radius[0] = 0;
            radius[1] = 0;
            radius[2] = 0;
            radius[3] = 0;
            radius[4] = 0;
            radius[5] = 0;
            radius[6] = 0;
            radius[7] = 0;
            shape.setCornerRadii(radius);
            shape.setStroke(1, 0x00000000);
            nameText.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams5 = new LinearLayout.LayoutParams(/*WRAP_CONTENT*/-2, /*WRAP_CONTENT*/-2);
        _lparams5.setMargins(0, 0, 0, 0);
        nameText.setLayoutParams(_lparams5);
        nameText.setTextColor(0xFFFFFFFF);
        nameText.setTextSize(12);
        nameText.setTypeface(Utils.font(context));
        name.addView(nameText);
        tgLayout = new LinearLayout(context);
        tgLayout.setOrientation(1); //LinearLayout.VERTICAL
        tgLayout.setPadding(0, 0, 0, 0);
        tgLayout.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF575657);
            float[] radius = new float[8];
            radius[0] = 10;
            radius[1] = 10;
            radius[2] = 10;
            radius[3] = 10;
            radius[4] = 10;
            radius[5] = 10;
            radius[6] = 10;
            radius[7] = 10;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            tgLayout.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams6 = new LinearLayout.LayoutParams(/*MATCH_PARENT*/-1, 40);
        _lparams6.setMargins(0, 0, 0, 0);
        tgLayout.setLayoutParams(_lparams6);
        // Tapping the box under the name opens the URL returned by native tgsite() through goUrl.
        tgLayout.setOnClickListener(new LinkClickListener());
        nicksLayout.addView(tgLayout);
        tgText = new TextView(context);
        tgText.setText(rename());
        tgText.setPadding(5, 5, 5, 5);
        tgText.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0x00000000);
            float[] radius = new float[8];
            radius[0] = 0;
            radius[1] = 0;
            radius[2] = 0;
            radius[3] = 0;
            radius[4] = 0;
            radius[5] = 0;
            radius[6] = 0;
            radius[7] = 0;
            shape.setCornerRadii(radius);
            shape.setStroke(1, 0x00000000);
            tgText.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams7 = new LinearLayout.LayoutParams(/*WRAP_CONTENT*/-2, /*WRAP_CONTENT*/-2);
        _lparams7.setMargins(0, 0, 0, 0);
        tgText.setLayoutParams(_lparams7);
        tgText.setTextColor(0xFFFFFFFF);
        tgText.setTextSize(12);
        tgText.setTypeface(Utils.font(context));
        tgLayout.addView(tgText);
        // Fills the rest of the header to the right of nicksLayout, with a 20 px left margin, and
        // holds the page-button row and the close button side by side.
        insideLayout = new LinearLayout(context);
        insideLayout.setOrientation(0); //LinearLayout.HORIZONTAL
        insideLayout.setPadding(5, 5, 5, 5);
        insideLayout.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF565656);
            float[] radius = new float[8];
            radius[0] = 10;
            radius[1] = 10;
            radius[2] = 10;
            radius[3] = 10;
            radius[4] = 10;
            radius[5] = 10;
            radius[6] = 10;
            radius[7] = 10;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            insideLayout.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams8 = new LinearLayout.LayoutParams(/*MATCH_PARENT*/-1, /*MATCH_PARENT*/-1);
        _lparams8.setMargins(20, 2, 2, 2);
        insideLayout.setLayoutParams(_lparams8);
        headerLayout.addView(insideLayout);
        // The row that newPage fills with PageButtons, 465 px wide.
        _pages = new LinearLayout(context);
        _pages.setOrientation(0); //LinearLayout.HORIZONTAL
        _pages.setPadding(5, 5, 5, 5);
        _pages.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0x00000000);
            float[] radius = new float[8];
            radius[0] = 0;
            radius[1] = 0;
            radius[2] = 0;
            radius[3] = 0;
            radius[4] = 0;
            radius[5] = 0;
            radius[6] = 0;
            radius[7] = 0;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            _pages.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams9 = new LinearLayout.LayoutParams(465, /*MATCH_PARENT*/-1);
        _lparams9.setMargins(0, 0, 0, 0);
        _pages.setLayoutParams(_lparams9);
        insideLayout.addView(_pages);
        // Close button box; its click listener is set further down, after the body views are
        // built.
        close = new LinearLayout(context);
        close.setOrientation(1); //LinearLayout.VERTICAL
        close.setPadding(0, 0, 0, 0);
        close.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF383838);
            float[] radius = new float[8];
            radius[0] = 10;
            radius[1] = 10;
            radius[2] = 10;
            radius[3] = 10;
            radius[4] = 10;
            radius[5] = 10;
            radius[6] = 10;
            radius[7] = 10;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            close.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams10 = new LinearLayout.LayoutParams(105, 65);
        _lparams10.setMargins(0, 0, 0, 0);
        close.setLayoutParams(_lparams10);
        insideLayout.addView(close);
        _close = new TextView(context);
        _close.setText("Закрыть");
        _close.setPadding(0, 0, 0, 0);
        _close.setGravity(0x00000001 /*Gravity.CENTER_HORIZONTAL*/ | 0x00000010 /*Gravity.CENTER_VERTICAL*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0x00000000);
            float[] radius = new float[8];
            radius[0] = 0;
            radius[1] = 0;
            radius[2] = 0;
            radius[3] = 0;
            radius[4] = 0;
            radius[5] = 0;
            radius[6] = 0;
            radius[7] = 0;
            shape.setCornerRadii(radius);
            shape.setStroke(1, 0x00000000);
            _close.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams11 = new LinearLayout.LayoutParams(/*WRAP_CONTENT*/-2, /*WRAP_CONTENT*/-2);
        _lparams11.setMargins(0, 0, 0, 0);
        _close.setLayoutParams(_lparams11);
        _close.setTextColor(0xFFFFFFFF);
        _close.setTextSize(9);
        _close.setTypeface(Utils.font(context));
        close.addView(_close);
        bodyLayout = new LinearLayout(context);
        bodyLayout.setOrientation(1); //LinearLayout.VERTICAL
        bodyLayout.setPadding(5, 5, 5, 5);
        bodyLayout.setGravity(0x00000003 /*Gravity.LEFT*/ | 0x00000030 /*Gravity.TOP*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF575657);
            float[] radius = new float[8];
            radius[0] = 0;
            radius[1] = 0;
            radius[2] = 0;
            radius[3] = 0;
            // Only the last four radii are non-zero, so the top two corners stay square and the
            // bottom-right and bottom-left corners get a 7 px rounding.
            radius[4] = 7;
            radius[5] = 7;
            radius[6] = 7;
            radius[7] = 7;
            shape.setCornerRadii(radius);
            shape.setStroke(0, 0xFF000000);
            bodyLayout.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams12 = new LinearLayout.LayoutParams(/*MATCH_PARENT*/-1, /*MATCH_PARENT*/-1);
        _lparams12.setMargins(0, 0, 0, 0);
        bodyLayout.setLayoutParams(_lparams12);
        menulayout.addView(bodyLayout);
        _scroll = new LinearLayout(context);
        _scroll.setOrientation(1); //LinearLayout.VERTICAL
        _scroll.setPadding(5, 5, 5, 5);
        _scroll.setGravity(0x00000003 /*Gravity.LEFT*/ | 0x00000030 /*Gravity.TOP*/);
        {
            android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
            shape.setColor(0xFF383837);
            shape.setCornerRadius(10);
            shape.setStroke(0, 0xFF000000);
            _scroll.setBackgroundDrawable(shape);
        }
        ViewGroup.MarginLayoutParams _lparams13 = new LinearLayout.LayoutParams(/*MATCH_PARENT*/-1, /*MATCH_PARENT*/-1);
        _lparams13.setMargins(0, 0, 0, 0);
        _scroll.setLayoutParams(_lparams13);
        bodyLayout.addView(_scroll);
        // pageTitleView and pageIconView are set from these, and each page button's callback in
        // newPage writes the chosen page's name and icon into them.
        LinearLayout scrollHeader = new LinearLayout(context);
        TextView scrollTitle = new TextView(context);
        ImageView scrollSrc = new ImageView(context);
        pageTitleView = scrollTitle;
        pageIconView = scrollSrc;
        close.setOnClickListener(new CloseClickListener());
        // fillViewport stretches pageStack to at least the scroll view's height, so a short page
        // still fills the body.
        pageScroll = new ScrollView(context);
        pageScroll.setFillViewport(true);
        pageStack = new LinearLayout(context);
        pageStack.setOrientation(LinearLayout.VERTICAL);
        pageScroll.addView(pageStack, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        _scroll.addView(pageScroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Runs before the window is added, so _parentBox starts out with no children and the menu
        // stays closed until something calls showMenu.
        hideMenu();
        lineOpen = new BottomLine(context);
        lineOpen.setCallback(new SwipeListener());
        // The window is added last, once the whole tree and every listener are in place.
        wmManager.addView(_parentBox, wmParams);
    }

    /**
     * Filled only by newButton, which stores each WeaveButton here as well as on its page.
     */
    public ArrayList<Object> views = new ArrayList<Object>();

    /**
     * Adds a page with the next free index. Call it before any new* method that uses that index,
     * because those methods look the page up with pageLayouts.get.
     */
    public void newPage(String name, String _textview) {
        LinearLayout _linear = new LinearLayout(context);
        PageButton _button = new PageButton(context, name, _textview);
        // Taken before the add below, so the first page gets 0 and the second gets 1, matching the
        // page's position in both pageLayouts and _pagebuttons.
        int PageId = pageLayouts.size();
        pageStack.setOrientation(LinearLayout.VERTICAL);
        _linear.setOrientation(LinearLayout.VERTICAL);
        pageStack.addView(_linear, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Each page starts as GONE and becomes visible only through showPage.
        _linear.setVisibility(View.GONE);
        pageLayouts.add(_linear);
        // The anonymous callback captures name, _textview and PageId, so a later click shows this
        // page even after more pages have been added.
        _button.callback = new PageButton.Callback() {
            public void onClick() {
                pageTitleView.setText(name);
                Utils.SetAssets(context, pageIconView, _textview);
                showPage(PageId);
            }

        };
        _pagebuttons.add(_button);
        _pages.addView(_button);
    }

    /**
     * Each title row is 17 dp tall and full width. An index with no page behind it throws
     * IndexOutOfBoundsException.
     */
    public void newTitle(int pageId, String title) {
        WeaveTitle title0 = new WeaveTitle(context, title);
        pageLayouts.get(pageId).addView(title0, FrameLayout.LayoutParams.MATCH_PARENT, Utils.dp(context, 17));
    }

    public void newCategory(int pageId, String name) {
    }

    /**
     * The caller's callback is passed straight to the spinner, which is appended at the bottom of
     * the page.
     */
    public void newSpinner(int pageId, String[] info, WeaveSpinner.Callback callback) {
        WeaveSpinner spinner1 = new WeaveSpinner(context, info);
        spinner1.setCallback(callback);
        pageLayouts.get(pageId).addView(spinner1);
    }

    /**
     * Places one ComponentBlock per string in a single horizontal row and returns the blocks index
     * of the first one. For example, with two blocks already made and bl of length 3, it returns 2
     * and the new blocks sit at 2, 3 and 4. An empty bl adds an empty row and returns an index
     * that no block occupies.
     */
    public int newBlock(int pageId, String[] bl) {
        int numid = blocks.size();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < bl.length; i++) {
            String text = bl[i];
            ComponentBlock _block = new ComponentBlock(context, text);
            blocks.add(_block);
            // Puts a 5 dp empty view before every block except the first, so three blocks become
            // block, gap, block, gap, block.
            if ((bl.length > 1 && i != 0)) {
                layout.addView(new LinearLayout(context), dpi(5), FrameLayout.LayoutParams.MATCH_PARENT);
            }
            // Width MATCH_PARENT with weight 1 makes the blocks share the row's width evenly after
            // the gaps.
            layout.addView(_block, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        pageLayouts.get(pageId).addView(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        return numid;
    }

    /**
     * The button is appended to the page and also stored in views.
     */
    public void newButton(int pageId, String buttonText, WeaveButton.Callback callback) {
        WeaveButton button = new WeaveButton(context, buttonText);
        button.setCallback(callback);
        views.add(button);
        pageLayouts.get(pageId).addView(button);
    }

    /**
     * Hides every page's icon and every page layout, then shows only the chosen page and its
     * button icon. The two passes must come first so that exactly one page is visible afterwards.
     */
    public void showPage(int pageId) {
        for (
                PageButton button : _pagebuttons) {
            button.hide();
        }

        for (
                LinearLayout pages : pageLayouts) {
            pages.setVisibility(View.GONE);
        }

        // Any pageId outside 0..size-1 throws IndexOutOfBoundsException.
        pageLayouts.get(pageId).setVisibility(View.VISIBLE);
        _pagebuttons.get(pageId).show();
        Utils.anim(pageLayouts.get(pageId), 0);
    }


    /**
     * Starts an ACTION_VIEW intent from the Activity context. If no installed app handles the URI,
     * startActivity throws ActivityNotFoundException.
     */
    public void goUrl(String url) {
        Intent q = new Intent(android.content.Intent.ACTION_VIEW);
        q.setData(Uri.parse(url));
        context.startActivity(q);
    }

    /**
     * Set to true by hideMenu and false by showMenu; CloseClickListener, SwipeListener and the
     * touch handler read it to choose which of the two to call.
     */
    boolean _isShow = false;

    /**
     * The 800x550 size given here replaces the 800x500 layout params set in the constructor.
     */
    public void showMenu() {
        _isShow = false;
        // Clearing first keeps repeated calls from adding menulayout to _parentBox a second time,
        // which would throw because the view already has a parent.
        _parentBox.removeAllViews();
        _parentBox.addView(menulayout, 800, 550);
    }

    /**
     * Leaves _parentBox empty; menulayout and every page stay in memory and reappear unchanged on
     * the next showMenu.
     */
    public void hideMenu() {
        _isShow = true;
        _parentBox.removeAllViews();
    }

    /**
     * Drags the overlay window and turns a quick tap into showMenu. The fields below carry state
     * from the press to the later move and release events.
     */
    View.OnTouchListener handleMotionTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the window offset and the raw screen position at the press; every
                    // move is measured from these values.
                    initX = wmParams.x;
                    initY = wmParams.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    clock = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // A release less than 200 ms after the press counts as a tap, and it calls
                    // showMenu only while _isShow is false.
                    if (!_isShow && /*short tap*/System.currentTimeMillis() < clock + 200)
                        showMenu();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Shifts the window by the finger's travel since the press; for example, a
                    // window at x=100 pressed at rawX 300 and dragged to rawX 350 moves to x=150.
                    wmParams.x = (int) initX + (int) (event.getRawX() - touchX);
                    wmParams.y = (int) initY + (int) (event.getRawY() - touchY);
                    wmManager.updateViewLayout(v, wmParams);
                    break;
                default:
                    break;
            }

            // Returning true for every action consumes the event, which keeps later MOVE and UP
            // events coming to this listener.
            return true;
        }

        private float initX;
        private float initY;
        private float touchX;
        private float touchY;
        // Press time in milliseconds, compared against the release time above.
        double clock = 0;
    };
    public ImageView _icon;
    LinearLayout menulayout;
    LinearLayout headerLayout;
    LinearLayout nicksLayout;
    LinearLayout name;
    TextView nameText;
    LinearLayout tgLayout;
    TextView tgText;
    LinearLayout insideLayout;
    LinearLayout _pages;
    LinearLayout close;
    TextView _close;
    LinearLayout bodyLayout;
    LinearLayout _scroll;
    ImageView Pon;

    /**
     * Native methods that supply the name text, the link label and the link URL used above.
     */
    private static native String name();

    private static native String rename();

    private static native String tgsite();

    /**
     * Shows the menu when _isShow is true and hides it otherwise.
     */
    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (_isShow)
                showMenu();
            else
                hideMenu();
        }
    }

    /**
     * The URL is fetched from native code on each click, not cached.
     */
    class LinkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            goUrl(tgsite());
        }
    }

    /**
     * Both branches call showMenu, so a swipe reported by lineOpen always ends with the menu
     * shown.
     */
    class SwipeListener implements BottomLine.Callback {
        @Override
        public void onSwipe() {

            if (_isShow)
                showMenu();
            else showMenu();
        }
    }

}
