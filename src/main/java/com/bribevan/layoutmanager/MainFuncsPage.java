/*
 * Builds a home-screen page of function tiles from a list of Function entries, two per row, placed
 * into the four row ids of a main_funcs_page layout. The list constructor runs init, which derives
 * button sizes from the screen metrics into static fields and then hands each pair of items to
 * initFuncRow. An item becomes a plain square button whose icon, badge and click action come from
 * setFuncBtn, setHint and getOnclick. When isType() is true it becomes instead a 3-by-3 grid of
 * its child functions that opens a SelectPicPopupWindow. Clicks map a function's lowercased type
 * name to an activity, pass the Function under FUNC_INFO, and first send message 112 to the
 * Handler when one was given.
 */
package com.bribevan.layoutmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.BarChartActivity;
import com.bribevan.activity.BussinessWarnActivity;
import com.bribevan.activity.ColumsChartActivity;
import com.bribevan.activity.FunnelChartActivity;
import com.bribevan.activity.GridListActivity;
import com.bribevan.activity.LabelActivity;
import com.bribevan.activity.LineChartActivity;
import com.bribevan.activity.MailActivity;
import com.bribevan.activity.PieChartActivity;
import com.bribevan.activity.TaskExamineActivity;
import com.bribevan.adapter.FunDocAdapter;
import com.bribevan.custclass.BadgeView;
import com.bribevan.entity.Function;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPicPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainFuncsPage extends LinearLayout {
    /**
     * Intent extra key under which the launched activities receive the clicked Function; the mail
     * target is started without it.
     */
    public static final String FUNC_INFO = "func_info";
    public static final String CUST_INFO_PATH = "App/GetBoardData.html";
    public static final int PER_SCREEN_COUNT = 8;
    public static final int ICON_SIZE = 80;
    /**
     * Fraction of the screen width used by the first btnSize formula in init.
     */
    private final static float TIMES = 0.90f;
    /**
     * Screen size and the sizes init derives from it are static, so every instance shares them and
     * the most recently built page decides the values later popups read.
     */
    public static int screenx;
    public static int screeny;
    public static int btnSize;
    public static int btnSize2;
    public static int density;
    /**
     * Badges of the business-warning and task-examine buttons, public and static so they can be
     * reached from outside the class; each page build that meets those buttons replaces them.
     */
    public static BadgeView wHint = null;
    public static BadgeView tHint = null;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Root of the inflated main_funcs_page layout; row lookups and popup anchoring both go through
     * it.
     */
    private LinearLayout mainFuncsPage;
    /**
     * Most recent popup; each grid or tile click replaces it with a new window.
     */
    private SelectPicPopupWindow menuWindow;
    private Handler mhandle;
    int[] hint;


    /**
     * Must run before any builder below, because they all read the sizes, inflater and root view
     * it sets; the list must not be null.
     */
    private void init(Context context, List<Function> list, Handler handdle) {
        mContext = context;
        mhandle = handdle;

        DisplayMetrics metric = AppUtils.getWindowInfo(mContext);
        // Truncated to an int, so a density of 1.5 becomes 1 and every later offset computed as
        // density times a number shrinks with it.
        density = (int) metric.density;
        // 根据屏幕大小动态计算按钮大小
        btnSize = (int) ((metric.widthPixels * TIMES) / 3);
        // Takes 60 px times density off each side and gives one button 3/7 of the rest; e.g. width
        // 1080 at density 3.0 leaves 1080 - 360 = 720, so btnSize = 2160 / 7 = 308.
        btnSize = (int) ((metric.widthPixels - 60 * metric.density * 2) * 3 / 7);
        // Width left after two buttons: in the example 720 - 2 * 308 = 104.
        btnSize2 = (int) (metric.widthPixels - 60 * metric.density * 2 - btnSize * 2);
        screenx = metric.widthPixels;
        screeny = metric.heightPixels;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mainFuncsPage is still null here, so inflate returns the root of main_funcs_page without
        // attaching it; the root is added to this view at the end of init.
        mainFuncsPage = (LinearLayout) mInflater.inflate(R.layout.main_funcs_page, mainFuncsPage);
        LinearLayout linerRow = new LinearLayout(mContext);
        linerRow.setOrientation(VERTICAL);
        int funcsCount = list.size();
        // Stepping by 2 pairs items (0,1), (2,3) and so on; row index i / 2 picks which layout row
        // receives the pair.
        for (int i = 0; i < funcsCount; i += 2) {
            // an odd count leaves the last row with only one function
            initFuncRow(i / 2, list.get(i), i + 1 < funcsCount ? list.get(i + 1) : null);
        }
        this.addView(mainFuncsPage);
    }

    /**
     * Fills one row of the inflated layout with up to two items and returns that row. Only rows 0
     * to 3 map to a row id; any other row leaves rowId at 0.
     */
    private RelativeLayout initFuncRow(int row, Function func1, Function func2) {
        int rowId = 0;
        switch (row) {
            case 0:
                rowId = R.id.row1;
                break;
            case 1:
                rowId = R.id.row2;
                break;
            case 2:
                rowId = R.id.row3;
                break;
            case 3:
                rowId = R.id.row4;
                break;
            default:
                break;
        }
        RelativeLayout funcRow;
        // The row is looked up inside mainFuncsPage, so the four row ids must exist in
        // main_funcs_page.
        funcRow = (RelativeLayout) mainFuncsPage.findViewById(rowId);

        // From init, func1 is the element at an even index and func2 is null only in the last row
        // of an odd-sized list; a null func2 leaves item2 as the layout defines it.
        if (func1 != null || func2 != null) {
            // A grouping item removes the item1 button and puts a grid_view2 view in as the row's
            // first child.
            if (func1.isType()) {
                Button b = (Button) funcRow.findViewById(R.id.item1);
                funcRow.removeView(b);
                View mView = mInflater.inflate(R.layout.grid_view2, null);
                funcRow.addView(mView, 0);
                setgrid2(mView, func1);

            } else {
                Button b = (Button) funcRow.findViewById(R.id.item1);
                // Coloring comes before setFuncBtn so that it can still override the color for the
                // business-warning button.
                setBtnToDefalt(b);
                setFuncBtn(b, func1);
            }
            if (func2 != null) {
                if (func2.isType()) {
                    Button b = (Button) funcRow.findViewById(R.id.item2);
                    funcRow.removeView(b);
                    View mView = mInflater.inflate(R.layout.grid_view2, null);
                    // Reusing the removed button's layout params keeps the grid at the position
                    // the RelativeLayout rules gave item2.
                    funcRow.addView(mView, b.getLayoutParams());
                    setgrid2(mView, func2);

                } else {
                    Button b = (Button) funcRow.findViewById(R.id.item2);

                    setBtnToDefalt(b);
                    setFuncBtn(b, func2);
                }

            }
        }

        return funcRow;
    }

    private void setBtnToDefalt(Button b) {
        // Alpha 150 of 255 makes this blue semi-transparent; the grid builders use the same color.
        b.setBackgroundColor(Color.argb(150, 69, 162, 215));
    }

    /**
     * Swaps the gview background for the shape_gride_view_bg drawable.
     */
    private void setBtnToDefaltEx(View b) {
        RelativeLayout mLinearLayout = (RelativeLayout) b.findViewById(R.id.gview);
        mLinearLayout.setBackgroundResource(R.drawable.shape_gride_view_bg);
    }

    /**
     * Turns a grouping item into a btnSize square GridView previewing up to nine children; a tap
     * on any cell, padding included, opens the popup listing all children.
     */
    private void setgrid2(View b, final Function func) {
        RelativeLayout mLinearLayout = (RelativeLayout) b.findViewById(R.id.gview);
        mLinearLayout.setBackgroundColor(Color.argb(150, 69, 162, 215));
        GridView mGridView = (GridView) b.findViewById(R.id.gridview);
        ArrayList<Function> mFunctions = new ArrayList<Function>();
        // The adapter always gets exactly nine entries: more than nine children are cut to the
        // first nine, fewer are padded with blank Functions whose icon name is empty, e.g. 4
        // children plus 5 blanks.
        if (func.getmFunctions().size() > 9) {
            for (int i = 0; i < 9; i++) {
                mFunctions.add(func.getmFunctions().get(i));
            }
        } else {
            int i;
            for (i = 0; i < func.getmFunctions().size(); i++) {
                mFunctions.add(func.getmFunctions().get(i));
            }
            for (i = 0; i < 9 - func.getmFunctions().size(); i++) {
                Function mFunction = new Function();
                mFunction.setIconName("");
                mFunctions.add(mFunction);
            }
        }
        // A btnSize square with columns of btnSize / 3 gives three columns; with btnSize 308 each
        // column is 102 px, and the adapter gets the same cell size.
        mGridView.getLayoutParams().height = btnSize;
        mGridView.getLayoutParams().width = btnSize;
        mGridView.setColumnWidth(btnSize / 3);
        FunDocAdapter mFunDocAdapter = new FunDocAdapter(mContext, mFunctions, mhandle, btnSize / 3);
        mGridView.setAdapter(mFunDocAdapter);
        AdapterView.OnItemClickListener onitemclick = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup and its myOnItemClickListener get the full child list, not the
                // nine-entry preview, so positions the listener receives are read from that full
                // list.
                menuWindow = new SelectPicPopupWindow(mContext, new myOnItemClickListener(func.getmFunctions())
                        , func.getmFunctions(), mhandle, func.getmCatalogueName(), btnSize, btnSize);
                // These locals shadow the static screenx and screeny; with btnSize 308 and density
                // 3 the popup is 616 + 270 = 886 by 616 + 180 = 796 px.
                int screenx = btnSize * 2 + density * 90;
                int screeny = btnSize * 2 + density * 60;
                menuWindow.setWidth(screenx);
                menuWindow.setHeight(screeny);
                // Anchored on the page's main_fun_page view and centered with no offset.
                menuWindow.showAtLocation(mainFuncsPage.findViewById(R.id.main_fun_page),
                        Gravity.CENTER, 0, 0);
            }
        };
        mGridView.setOnItemClickListener(onitemclick);
    }

    /**
     * Lays out a four-tile preview of a grouping item inside view b and opens a popup when b is
     * clicked. Sizes come from inner = btnSize - 15 * density: tiles inner / 2, icons inner / 4
     * with top margin inner / 16, label text size inner / 32; e.g. 308 - 45 = 263 gives 131, 65,
     * 16 and 8.
     */
    private void setgrid(View b, final Function func) {
        RelativeLayout mLinearLayout = (RelativeLayout) b.findViewById(R.id.gview);
        mLinearLayout.setVisibility(View.VISIBLE);
        RelativeLayout imaglayer = (RelativeLayout) b.findViewById(R.id.vlayer1);
        imaglayer.getLayoutParams().height = (btnSize - density * 5 * 3) / 2;
        imaglayer.getLayoutParams().width = (btnSize - density * 5 * 3) / 2;
        RelativeLayout imaglayer1 = (RelativeLayout) b.findViewById(R.id.vlayer2);
        imaglayer1.getLayoutParams().height = (btnSize - density * 5 * 3) / 2;
        imaglayer1.getLayoutParams().width = (btnSize - density * 5 * 3) / 2;
        RelativeLayout imaglayer2 = (RelativeLayout) b.findViewById(R.id.vlayer3);
        imaglayer2.getLayoutParams().height = (btnSize - density * 5 * 3) / 2;
        imaglayer2.getLayoutParams().width = (btnSize - density * 5 * 3) / 2;
        RelativeLayout imaglayer3 = (RelativeLayout) b.findViewById(R.id.vlayer4);
        imaglayer3.getLayoutParams().height = (btnSize - density * 5 * 3) / 2;
        imaglayer3.getLayoutParams().width = (btnSize - density * 5 * 3) / 2;
        ImageView image = (ImageView) b.findViewById(R.id.view1);
        image.getLayoutParams().height = (btnSize - density * 5 * 3) / 4;
        image.getLayoutParams().width = (btnSize - density * 5 * 3) / 4;
        RelativeLayout.LayoutParams mLayoutParams1 = (RelativeLayout.LayoutParams) image.getLayoutParams();
        mLayoutParams1.topMargin = (btnSize - density * 5 * 3) / 16;
        image.setLayoutParams(mLayoutParams1);
        ImageView image1 = (ImageView) b.findViewById(R.id.view2);
        image1.getLayoutParams().height = (btnSize - density * 5 * 3) / 4;
        image1.getLayoutParams().width = (btnSize - density * 5 * 3) / 4;
        RelativeLayout.LayoutParams mLayoutParams2 = (RelativeLayout.LayoutParams) image1.getLayoutParams();
        mLayoutParams2.topMargin = (btnSize - density * 5 * 3) / 16;
        image1.setLayoutParams(mLayoutParams2);
        ImageView image2 = (ImageView) b.findViewById(R.id.view3);
        image2.getLayoutParams().height = (btnSize - density * 5 * 3) / 4;
        image2.getLayoutParams().width = (btnSize - density * 5 * 3) / 4;
        RelativeLayout.LayoutParams mLayoutParams3 = (RelativeLayout.LayoutParams) image2.getLayoutParams();
        mLayoutParams2.topMargin = (btnSize - density * 5 * 3) / 16;
        image2.setLayoutParams(mLayoutParams3);
        ImageView image3 = (ImageView) b.findViewById(R.id.view4);
        image3.getLayoutParams().height = (btnSize - density * 5 * 3) / 4;
        image3.getLayoutParams().width = (btnSize - density * 5 * 3) / 4;
        RelativeLayout.LayoutParams mLayoutParams4 = (RelativeLayout.LayoutParams) image3.getLayoutParams();
        mLayoutParams2.topMargin = (btnSize - density * 5 * 3) / 16;
        image3.setLayoutParams(mLayoutParams4);
        TextView mTextView = (TextView) b.findViewById(R.id.tview1);
        mTextView.setWidth((btnSize - density * 5 * 3) / 2);
        mTextView.setHeight((btnSize - density * 5 * 3) / 4);
        mTextView.setTextSize((btnSize - density * 5 * 3) / 32);
        TextView mTextView1 = (TextView) b.findViewById(R.id.tview2);
        mTextView1.setWidth((btnSize - density * 5 * 3) / 2);
        mTextView1.setHeight((btnSize - density * 5 * 3) / 4);
        mTextView1.setTextSize((btnSize - density * 5 * 3) / 32);
        TextView mTextView2 = (TextView) b.findViewById(R.id.tview3);
        mTextView2.setWidth((btnSize - density * 5 * 3) / 2);
        mTextView2.setHeight((btnSize - density * 5 * 3) / 4);
        mTextView2.setTextSize((btnSize - density * 5 * 3) / 32);
        TextView mTextView3 = (TextView) b.findViewById(R.id.tview4);
        mTextView3.setWidth((btnSize - density * 5 * 3) / 2);
        mTextView3.setHeight((btnSize - density * 5 * 3) / 4);
        mTextView3.setTextSize((btnSize - density * 5 * 3) / 32);
        // At most four children are shown; tiles past the child count keep the visibility the
        // layout gives them.
        int count = func.getmFunctions().size();
        if (count > 4) {
            count = 4;
        }
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    RelativeLayout imaglayer11 = (RelativeLayout) b.findViewById(R.id.vlayer1);
                    Bitmap bmap1 = getBitmap(func.getmFunctions().get(0));
                    ImageView image11 = (ImageView) b.findViewById(R.id.view1);
                    TextView mTextView11 = (TextView) b.findViewById(R.id.tview1);
                    mTextView11.setText(func.getmFunctions().get(0).getName());
                    imaglayer11.setVisibility(View.VISIBLE);
                    image11.setVisibility(View.VISIBLE);
                    imaglayer11.setBackgroundColor(Color.argb(150, 69, 162, 215));
                    image11.setImageBitmap(bmap1);
                    break;
                case 1:
                    RelativeLayout imaglayer21 = (RelativeLayout) b.findViewById(R.id.vlayer2);
                    Bitmap bmap2 = getBitmap(func.getmFunctions().get(1));
                    ImageView image21 = (ImageView) b.findViewById(R.id.view2);
                    TextView mTextView21 = (TextView) b.findViewById(R.id.tview2);
                    mTextView21.setText(func.getmFunctions().get(1).getName());
                    imaglayer21.setVisibility(View.VISIBLE);
                    image21.setVisibility(View.VISIBLE);
                    imaglayer21.setBackgroundColor(Color.argb(150, 69, 162, 215));
                    image21.setImageBitmap(bmap2);
                    break;
                case 2:
                    RelativeLayout imaglayer31 = (RelativeLayout) b.findViewById(R.id.vlayer3);
                    Bitmap bmap3 = getBitmap(func.getmFunctions().get(2));
                    ImageView image31 = (ImageView) b.findViewById(R.id.view3);
                    TextView mTextView31 = (TextView) b.findViewById(R.id.tview3);
                    mTextView31.setText(func.getmFunctions().get(2).getName());
                    imaglayer31.setVisibility(View.VISIBLE);
                    image31.setVisibility(View.VISIBLE);
                    imaglayer31.setBackgroundColor(Color.argb(150, 69, 162, 215));
                    image31.setImageBitmap(bmap3);
                    break;
                case 3:
                    RelativeLayout imaglayer4 = (RelativeLayout) b.findViewById(R.id.vlayer4);
                    Bitmap bmap4 = getBitmap(func.getmFunctions().get(3));
                    ImageView image4 = (ImageView) b.findViewById(R.id.view4);
                    TextView mTextView4 = (TextView) b.findViewById(R.id.tview4);
                    mTextView4.setText(func.getmFunctions().get(3).getName());
                    imaglayer4.setVisibility(View.VISIBLE);
                    image4.setVisibility(View.VISIBLE);
                    imaglayer4.setBackgroundColor(Color.argb(150, 69, 162, 215));
                    image4.setImageBitmap(bmap4);
                    break;
            }
        }
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here screenx is the static screen width, so the popup is a square of three
                // quarters of it, e.g. 1080 * 6 / 8 = 810 px.
                menuWindow = new SelectPicPopupWindow(mContext, new myOnItemClickListener(func.getmFunctions())
                        , func.getmFunctions(), mhandle, func.getmCatalogueName(), btnSize, screenx * 6 / 8);
                menuWindow.setWidth(screenx * 6 / 8);
                menuWindow.setHeight(screenx * 6 / 8);
                menuWindow.showAtLocation(mainFuncsPage.findViewById(R.id.main_fun_page),
                        Gravity.CENTER, 0, 0);
            }
        };
        b.setOnClickListener(onClick);
    }

    /**
     * Makes b a btnSize square showing func's name, a top icon, a click action and a count badge.
     * Names equal to the businessWarn or taskExamine strings, or to the two literal names below,
     * get fixed icons and targets; every other name goes through getOnclick and getBitmap.
     */
    private void setFuncBtn(Button b, final Function func) {

        b.setWidth(btnSize);
        b.setHeight(btnSize);
        b.setText(func.getName());
        b.setVisibility(View.VISIBLE);

        Bitmap bmap;
        View.OnClickListener onClick;
        // Matched on the display name, so these cases follow the string resources' text; only the
        // business-warning button gets the orange background.
        if (func.getName().equals(mContext.getResources().getString(R.string.businessWarn))) {
            b.setBackgroundColor(Color.argb(150, 231, 118, 63));
            bmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.business_warning);
            onClick = new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, BussinessWarnActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        } else if (func.getName().equals(mContext.getResources().getString(R.string.taskExamine))) {
            bmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_approval);
            onClick = new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, TaskExamineActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };

        } else if (func.getName().equals("邮箱")) {
            // Unlike the other targets, this activity is started without the FUNC_INFO extra.
            bmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_mail);
            onClick = new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, MailActivity.class);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };

        } else if (func.getName().equals("网盘")) {
            // Uses the mail icon with an empty listener, so the button shows but a tap does
            // nothing.
            bmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_mail);
            onClick = new View.OnClickListener() {
                public void onClick(View arg0) {

                }
            };

        } else {
            // getOnclick returns null for an unrecognized type, so such a button gets no click
            // action.
            onClick = getOnclick(func);
            bmap = getBitmap(func);
        }

        b.setOnClickListener(onClick);
        // The icon is scaled by createBitmapDrawable and drawn above the text.
        b.setCompoundDrawablesWithIntrinsicBounds(null,
                createBitmapDrawable(bmap), null, null);
        // The Function is kept as the button's tag, so code holding only the view can recover it.
        b.setTag(func);
        // Must come after setText above, since setHint identifies the warning and task buttons by
        // the button's text.
        setHint(b, func.getHintCount(), func);
    }

    /**
     * Attaches a new BadgeView to b and records it on func and, for the two special buttons, in
     * wHint or tHint; the badge shows the count and is visible only when the count is nonzero.
     */
    private void setHint(Button b, int hint, Function func) {
        BadgeView badge = new BadgeView(mContext, b);
        if (b.getText().toString().equals(mContext.getResources().getString(R.string.businessWarn))) {
            wHint = badge;
        }
        if (b.getText().toString().equals(mContext.getResources().getString(R.string.taskExamine))) {
            tHint = badge;
        }
        Matrix mat = new Matrix();
        mat.reset();
        Bitmap bMap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.number_bg);
        int h = bMap.getHeight();
        int w = bMap.getWidth();
        float times = ((float) (btnSize >> 3)) / w;
        if (times > 0) {
            mat.postScale(times, times);
            Bitmap.createBitmap(bMap, 0, 0, w, h, mat, true);
        }

        badge.setBackgroundResource(R.drawable.number_bg);
        badge.setText(String.valueOf(hint));
        func.setHint(badge);
        badge.setGravity(Gravity.CENTER);
        // Text size follows the button: btnSize 308 gives 308 / 40 = 7.
        badge.setTextSize(btnSize / 40);
        if (hint != 0) {
            badge.show();
        } else {
            badge.hide();
        }
    }

    /**
     * Icons are looked up by the function's name; when FileOperation returns null, the bundled
     * default_ico is used.
     */
    private Bitmap getBitmap(Function func) {
        Bitmap bmap = FileOperation.readBitmap(func.getName());
        if (bmap == null) {
            bmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_ico);
        }
        return bmap;
    }

    /**
     * Chooses the activity from the type name, lowercased so that for example "LineChart" matches
     * "linechart"; returns null when no type matches. The checks are separate ifs, but the names
     * all differ, so at most one assigns onclick.
     */
    private OnClickListener getOnclick(final Function func) {
        String type = func.getTypeName().toLowerCase(Locale.CHINA);
        OnClickListener onclick = null;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("Keyword", ""));
        nvps.add(new BasicNameValuePair("Name", func.geteName()));
        nvps.add(new BasicNameValuePair("PageIndex", "0"));
        //通过判断功能的类型名 创建 不同的事件触发类
        if (type.equals("column")) {
            onclick = new OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent(mContext, BarChartActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    // The handler is optional: message 112 goes out only when one was passed to
                    // the constructor, and the activity starts either way.
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        if (type.equals("grid")) {
            onclick = new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, GridListActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        if (type.equals("pie")) {
            onclick = new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PieChartActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        if (type.equals("label")) {
            onclick = new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, LabelActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        if (type.equals("linechart")) {
            onclick = new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, LineChartActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        if (type.equals("barchart")) {
            onclick = new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ColumsChartActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        if (type.equals("funnelchart")) {
            onclick = new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, FunnelChartActivity.class);
                    intent.putExtra(FUNC_INFO, func);
                    if (mhandle != null) {
                        mhandle.sendEmptyMessage(112);
                    }
                    mContext.startActivity(intent);
                }
            };
        }
        return onclick;
    }

    /**
     * Scales both axes by one factor so the width becomes btnSize / 2 and the aspect ratio is
     * kept; e.g. a 128 px icon with btnSize 308 scales by 154 / 128, about 1.2. When btnSize is
     * below 2 the factor is 0 and the bitmap is used as is.
     */
    private BitmapDrawable createBitmapDrawable(Bitmap bMap) {
        Matrix mat = new Matrix();
        mat.reset();
        int h = bMap.getHeight();
        int w = bMap.getWidth();
        float times = ((float) (btnSize >> 1)) / w;
        if (times > 0) {
            mat.postScale(times, times);
            bMap = Bitmap.createBitmap(bMap, 0, 0, w, h, mat, true);
        }

        return new BitmapDrawable(getContext().getResources(), bMap);
    }

    /**
     * The constructor that builds the page; the list must not be null, while the handler may be
     * null.
     */
    public MainFuncsPage(Context context, List<Function> funcs, Handler mhandle) {
        super(context);
        init(context, funcs, mhandle);
    }

    /**
     * The constructor layout inflation calls; it builds nothing, leaving the page empty and every
     * instance field set by init unset.
     */
    public MainFuncsPage(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Item click handler for the group popup: takes the item at the clicked position from the list
     * it was given and starts the activity for that item's type, with the same type-to-activity
     * mapping as getOnclick. An unknown type starts nothing.
     */
    public class myOnItemClickListener implements AdapterView.OnItemClickListener {
        private ArrayList<Function> mFunctions;

        public myOnItemClickListener(ArrayList<Function> mFunctions) {
            // Stores the list reference itself, so positions index the caller's list as it is when
            // the click arrives.
            this.mFunctions = mFunctions;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            // position must be a valid index into mFunctions, or get throws before any activity
            // starts.
            Function mFunction = mFunctions.get(position);
            String type = mFunction.getTypeName().toLowerCase(Locale.CHINA);
            if (type.equals("column")) {
                intent = new Intent(mContext, BarChartActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
            if (type.equals("grid")) {
                intent = new Intent(mContext, GridListActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
            if (type.equals("pie")) {
                intent = new Intent(mContext, PieChartActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
            if (type.equals("label")) {
                intent = new Intent(mContext, LabelActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
            if (type.equals("linechart")) {
                intent = new Intent(mContext, LineChartActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
            if (type.equals("barchart")) {
                intent = new Intent(mContext, ColumsChartActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
            if (type.equals("funnelchart")) {
                intent = new Intent(mContext, FunnelChartActivity.class);
                intent.putExtra(FUNC_INFO, mFunction);
                if (mhandle != null) {
                    mhandle.sendEmptyMessage(112);
                }
                mContext.startActivity(intent);
            }
        }
    }

}
