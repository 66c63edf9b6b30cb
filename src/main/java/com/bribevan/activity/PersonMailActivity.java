/*
 * Lets the user pick mail recipients from a contact list of persons and single-letter header rows,
 * sorted by pinyin, with a letter side bar, a search overlay and a rightward-fling exit. Contacts
 * come from the MailPersonManageer singleton. When its cache is empty the activity shows a loading
 * dialog and requests a load; PersonMailHandler later rebuilds the local lists and refreshes both
 * adapters through message 1002. Selection lives in each item's itemselect flag and is counted in
 * addcount. The add button copies selected items into the static mAddPersons list of
 * MailEditActivity or MailEditExActivity, and the back key, bar back button, fling and add button
 * all clear the flags before finishing.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.MailPersonAdapter;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.widget.SlideBar;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class PersonMailActivity extends Activity implements GestureDetector.OnGestureListener ,
        View.OnTouchListener {

    private GestureDetector mGestureDetector;
    private RelativeLayout mLinearLayout;
    private RelativeLayout mSearchLayer;
    private TextView mShowSearchbtn;
    private EditText mShowSearchEdit;
    private ImageView mShowSearchClean;
    private MailPersonAdapter mSearchMailPersonAdapter;
    private ListView mSearchList;
    private MailPersonAdapter mMailPersonAdapter;
    /**
     * Full list bound to the main ListView, holding persons plus header rows and kept sorted by
     * SortComparator; click positions and search filtering both index into it.
     */
    private ArrayList<MailPersonItem> mMailPersonItems = new ArrayList<MailPersonItem>();
    /**
     * Search results: a filtered subset of mMailPersonItems that references the same item objects,
     * so toggling a result also toggles it in the main list.
     */
    private ArrayList<MailPersonItem> mSearchPersonItems = new ArrayList<MailPersonItem>();
    private SlideBar mSlideBar;
    /**
     * Header rows only, used by the side bar to find where a letter's group starts in
     * mMailPersonItems.
     */
    private ArrayList<MailPersonItem> mHeadMailPersonItems = new ArrayList<MailPersonItem>();
    private PersonMailHandler mPersonMailHandler;
    private ActionBar mActionBar;
    private RelativeLayout mPersonMailLayer;
    private RelativeLayout mShowSearchLayer;
    /**
     * Destination chosen by the "type" extra: 0 means MailEditActivity and 1 means
     * MailEditExActivity; any other value adds nothing.
     */
    private int type;
    /**
     * Number of items toggled on in this screen; it drives the labels of the search button and the
     * action bar's right button.
     */
    private int addcount = 0;
    private Dialog waitDialog;
    /**
     * True while the search overlay is showing; it tells the item click handler which list its
     * position refers to.
     */
    private boolean isShowSearch = false;
    /**
     * Selects the data source: 1 uses the manager's sample lists, and anything else uses its
     * normal lists.
     */
    private int ltype = 0;
    private ListView mShowSearchList;
    /**
     * Guards against registering mMsgReceiver twice, since onResume runs on every return to the
     * foreground.
     */
    private boolean isRegister;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

    /**
     * The order of steps matters. The handler must exist before initData hands it to the manager
     * and adapters, views must be found before callbacks are attached, and waitDialog must be
     * created before initData may show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        mPersonMailHandler = new PersonMailHandler(this);
        setContentView(R.layout.activity_person_mail);

        mLinearLayout = (RelativeLayout) findViewById(R.id.activity_person_mail);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        // Uses this activity as the listener. Events reach it through dispatchTouchEvent, not
        // through the layout's touch listener, which returns false.
        mGestureDetector = new GestureDetector(this);

        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "联系人");
        AppUtils.setBackListenr(mActionBar, mBackListener);
        // The right button starts with the plain add label and gains a count once items are
        // selected.
        AppUtils.setRightBtnText(mActionBar, mAddListener, "  添加  ");

        type = getIntent().getIntExtra("type", 0);
        ltype = getIntent().getIntExtra("ltype", 0);
        waitDialog = AppUtils.createLoadingDialog(this);
        initView();
        registerCallback();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    private void initView() {
        mSearchLayer = (RelativeLayout) findViewById(R.id.person_search);
        mSearchList = (ListView) findViewById(R.id.mail_person_List);
        mSlideBar = (SlideBar) findViewById(R.id.slideBar);

        mShowSearchLayer = (RelativeLayout) findViewById(R.id.person_search_layer);
        mShowSearchList = (ListView) findViewById(R.id.search_person_List);
        mShowSearchbtn = (TextView) findViewById(R.id.search_btn);
        mShowSearchEdit = (EditText) findViewById(R.id.search_text);
        mShowSearchClean = (ImageView) findViewById(R.id.clean_icon);

        mPersonMailLayer = (RelativeLayout) findViewById(R.id.person_mail_layer);
    }

    private void registerCallback() {
        mSlideBar.setOnTouchLetterChangeListenner(mOnTouchLetterChangeListenner);
        mSearchList.setOnItemClickListener(mMailPersonItemClick);
        mShowSearchList.setOnItemClickListener(mMailPersonItemClick);

        mSearchLayer.setOnClickListener(mOnShowSearchListener);
        mShowSearchbtn.setOnClickListener(mSearchFinishListener);

        mShowSearchClean.setOnClickListener(mCleanListener);
    }

    /**
     * Registers the shared receiver only once. It stays registered through pauses and is removed
     * only in onDestroy.
     */
    public void onResume()
    {
        if(!isRegister)
        {
            isRegister = true;
            IntentFilter mFilter = new IntentFilter();
            AppUtils.setupFilter(mFilter);
            this.registerReceiver(mMsgReceiver, mFilter);
        }
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    /**
     * Fills the lists from the manager's cache. If the cache is empty, it shows the wait dialog,
     * starts a load that reports back through mPersonMailHandler, and goes on to bind whatever is
     * cached now, possibly nothing; the handler later rebuilds the lists. Both adapters receive
     * true when ltype is 1 and false otherwise.
     */
    private void initData() {
        if(ltype==1)
        {
            if (MailPersonManageer.getInstance().getmSampleMailPersonItems().size() == 0) {
                waitDialog.setTitle("正在加载联系人列表");
                waitDialog.show();
                MailPersonManageer.getInstance().getSampleUserRecipients(this, mPersonMailHandler);
            }
            mMailPersonItems.addAll(MailPersonManageer.getInstance().getmSampleMailPersonItems());
            mMailPersonItems.addAll(MailPersonManageer.getInstance().getmLHeadMailPersonItems());
            mHeadMailPersonItems.addAll(MailPersonManageer.getInstance().getmLHeadMailPersonItems());
            // Headers and persons are sorted together, so a header whose pinyin is "b" sorts
            // before "bai", because a prefix orders first, and so heads its group.
            Collections.sort(mMailPersonItems, new SortComparator());
            Collections.sort(mHeadMailPersonItems, new SortComparator());

            mMailPersonAdapter = new MailPersonAdapter(this, mMailPersonItems, true
                    , mPersonMailHandler);
            mSearchMailPersonAdapter = new MailPersonAdapter(this, mSearchPersonItems, true
                    , mPersonMailHandler);
        }
        else {
            if (MailPersonManageer.getInstance().getmMailPersonItems().size() == 0) {
                waitDialog.setTitle("正在加载联系人列表");
                waitDialog.show();
                MailPersonManageer.getInstance().getUserRecipients(this, mPersonMailHandler);
            }
            mMailPersonItems.addAll(MailPersonManageer.getInstance().getmMailPersonItems());
            mMailPersonItems.addAll(MailPersonManageer.getInstance().getmHeadMailPersonItems());
            mHeadMailPersonItems.addAll(MailPersonManageer.getInstance().getmHeadMailPersonItems());
            Collections.sort(mMailPersonItems, new SortComparator());
            Collections.sort(mHeadMailPersonItems, new SortComparator());

            mMailPersonAdapter = new MailPersonAdapter(this, mMailPersonItems, false
                    , mPersonMailHandler);
            mSearchMailPersonAdapter = new MailPersonAdapter(this, mSearchPersonItems, false
                    , mPersonMailHandler);
        }
        mSearchList.setAdapter(mMailPersonAdapter);
        mShowSearchList.setAdapter(mSearchMailPersonAdapter);
        mShowSearchEdit.addTextChangedListener(mSearchWord);
        // addcount is still 0 on first setup, so the search button starts with the cancel label.
        if (addcount == 0) {
            mShowSearchbtn.setText("  取消  ");
        } else if (addcount > 0) {
            mShowSearchbtn.setText("  完成  ");
        }
    }

    /**
     * Rebuilds the local lists from the sample cache after a load reports back. Clearing first
     * keeps the earlier copy from being duplicated. It does not notify the adapters; the caller
     * posts 1002 for that.
     */
    private void addsampledata() {
        mMailPersonItems.clear();
        mHeadMailPersonItems.clear();
        mMailPersonItems.addAll(MailPersonManageer.getInstance().getmSampleMailPersonItems());
        mMailPersonItems.addAll(MailPersonManageer.getInstance().getmLHeadMailPersonItems());
        mHeadMailPersonItems.addAll(MailPersonManageer.getInstance().getmLHeadMailPersonItems());
        Collections.sort(mMailPersonItems, new SortComparator());
        Collections.sort(mHeadMailPersonItems, new SortComparator());

    }

    /**
     * Performs the same rebuild from the normal cache; it is used after message 702.
     */
    private void adddata() {
        mMailPersonItems.clear();
        mHeadMailPersonItems.clear();
        mMailPersonItems.addAll(MailPersonManageer.getInstance().getmMailPersonItems());
        mMailPersonItems.addAll(MailPersonManageer.getInstance().getmHeadMailPersonItems());
        mHeadMailPersonItems.addAll(MailPersonManageer.getInstance().getmHeadMailPersonItems());
        Collections.sort(mMailPersonItems, new SortComparator());
        Collections.sort(mHeadMailPersonItems, new SortComparator());
    }

    /**
     * Back press clears every selection flag before finishing, as the bar back button does, so
     * picked items are not left marked; nothing is added to a destination.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            for (int i = 0; i < mMailPersonItems.size(); i++) {
                if (mMailPersonItems.get(i).isItemselect()) {
                    mMailPersonItems.get(i).setItemselect(false);
                }
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Unregisters the receiver only if onResume registered it, and dismisses the wait dialog,
     * which may still be showing if the load never reported back.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
        if(isRegister)
        {
            isRegister=false;
            unregisterReceiver(mMsgReceiver);
        }
        waitDialog.dismiss();
        AppUtils.dissMissDialog();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the gesture detector before normal dispatch, and its result is
        // ignored. The list therefore still scrolls and takes clicks, while a fling anywhere can
        // close the screen.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Copied from AppUtils.mRightOutX when the activity is constructed, so later changes to that
     * value are not seen.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    /**
     * With zero, any nonzero horizontal speed passes the velocity test.
     */
    private int minVelocity = 0;

    /**
     * Take a threshold of, say, 200. A drag from (100,200) to (400,260) has a dx of 300 and a dy
     * of 60, so it closes the screen. From (100,200) to (250,200) dx is only 150, so nothing
     * happens. The method returns true only when it closed the screen.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        boolean tag = false;
        // Close only on a fast, mainly horizontal swipe to the right
        if (!(e1.getX() - e2.getX() > verticalMinDistance)
                && e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity
                && e2.getX() - e1.getX() > e2.getY() - e1.getY()
                && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
            tag = true;
        }
        if (tag) {
            // Leaves like the bar back button, which clears the shared selection flags.
            mBackListener.onClick(null);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Static and holding only a weak reference, so a message still queued after the activity is
     * gone does not keep it alive; such messages are dropped. 702 carries a JSONObject and 705 a
     * String from the manager's load. Each is stored in the manager and copied into the local
     * lists, then followed by a 1002 that refreshes both adapters.
     */
    public static class PersonMailHandler extends Handler {

        WeakReference<PersonMailActivity> mActivity;

        PersonMailHandler(PersonMailActivity activity) {
            mActivity = new WeakReference<PersonMailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonMailActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case 702:
                        theActivity.waitDialog.setTitle("");
                        // Hide rather than dismiss keeps the dialog for reuse; onDestroy dismisses
                        // it.
                        theActivity.waitDialog.hide();
                        MailPersonManageer.getInstance().addGuestData((JSONObject) msg.obj);
                        theActivity.adddata();
                        theActivity.mPersonMailHandler.sendEmptyMessage(1002);
                        break;
                    case 705:
                        theActivity.waitDialog.setTitle("");
                        theActivity.waitDialog.hide();
                        MailPersonManageer.getInstance().addSampleGuestData((String) msg.obj);
                        theActivity.addsampledata();
                        theActivity.mPersonMailHandler.sendEmptyMessage(1002);
                        break;
                    case 1002:
                        theActivity.mMailPersonAdapter.notifyDataSetChanged();
                        theActivity.mSearchMailPersonAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Rebuilds mSearchPersonItems on every edit. It keeps items whose pinyin contains the
     * lowercased input anywhere, so "Li" matches both "li" and "zhangli"; a header row matches
     * only when the input is its letter. An empty field clears the results. The redraw goes
     * through the handler with 1002.
     */
    private TextWatcher mSearchWord = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (mShowSearchEdit.getText().toString().length() != 0) {

                mSearchPersonItems.clear();
                for (int k = 0; k < mMailPersonItems.size(); k++) {
                    String words = mMailPersonItems.get(k).getPingyin();
                    String input = mShowSearchEdit.getText().toString();
                    if (mMailPersonItems.get(k).getPingyin().contains(mShowSearchEdit.getText().toString().toLowerCase())) {
                        mSearchPersonItems.add(mMailPersonItems.get(k));
                    }
                }
                mPersonMailHandler.sendEmptyMessage(1002);
            } else {
                mSearchPersonItems.clear();
                mPersonMailHandler.sendEmptyMessage(1002);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Finds the first header whose pinyin equals the touched letter in lowercase and scrolls the
     * main list so that header sits at the top. Its position comes from indexOf in
     * mMailPersonItems. A letter with no header leaves the list where it is.
     */
    private SlideBar.OnTouchLetterChangeListenner mOnTouchLetterChangeListenner = new SlideBar.OnTouchLetterChangeListenner() {

        @Override
        public void onTouchLetterChange(MotionEvent event, String s) {
            String mString = s.toLowerCase();
            for (int i = 0; i < mHeadMailPersonItems.size(); i++) {

                if (mHeadMailPersonItems.get(i).getPingyin().equals(mString)) {
                    int length = mMailPersonItems.indexOf(mHeadMailPersonItems.get(i));
                    mSearchList.setSelectionFromTop(length, 0);
                    break;
                }
            }

        }
    };

    /**
     * Clearing the text fires the watcher, which empties the search results.
     */
    private View.OnClickListener mCleanListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mShowSearchEdit.setText("");
        }
    };
    private View.OnClickListener mBackListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < mMailPersonItems.size(); i++) {
                if (mMailPersonItems.get(i).isItemselect()) {
                    mMailPersonItems.get(i).setItemselect(false);
                }
            }
            finish();
        }
    };
    /**
     * Copies every selected item to the list chosen by type, clears its flag and finishes; with
     * nothing selected it just closes.
     */
    private View.OnClickListener mAddListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            for (int i = 0; i < mMailPersonItems.size(); i++) {
                if (mMailPersonItems.get(i).isItemselect()) {
                    if (type == 0) {
                        MailEditActivity.mAddPersons.add(mMailPersonItems.get(i));
                    } else if (type == 1) {
                        MailEditExActivity.mAddPersons.add(mMailPersonItems.get(i));
                    }
                    mMailPersonItems.get(i).setItemselect(false);

                }
            }
            finish();
        }
    };
    /**
     * Shows the search overlay over the contact layer and hides the action bar; the flag makes
     * click positions refer to the search list.
     */
    private View.OnClickListener mOnShowSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isShowSearch = true;

            mPersonMailLayer.setVisibility(View.INVISIBLE);
            mSearchMailPersonAdapter.notifyDataSetChanged();
            mShowSearchLayer.setVisibility(View.VISIBLE);
            mActionBar.hide();
        }
    };

    /**
     * Leaves search by restoring the main layer and action bar and emptying the query. Selections
     * made during search remain, since the items are shared with the main list.
     */
    private View.OnClickListener mSearchFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isShowSearch = false;
            mShowSearchLayer.setVisibility(View.INVISIBLE);
            mPersonMailLayer.setVisibility(View.VISIBLE);
            mSearchPersonItems.clear();
            mShowSearchEdit.setText("");
            mActionBar.show();
        }
    };
    /**
     * Toggles the clicked item and keeps addcount in step. For example, selecting three and then
     * deselecting one gives an addcount of 2, so the right button reads "  添加(2)  " and the search
     * button shows the done label. Dropping back to 0 restores the plain labels. Message 1002 then
     * redraws both lists.
     */
    private AdapterView.OnItemClickListener mMailPersonItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MailPersonItem mMailPersonItem;
            if (!isShowSearch) {
                mMailPersonItem = mMailPersonItems.get(position);
            } else {
                mMailPersonItem = mSearchPersonItems.get(position);
            }
            // Letter header rows are not persons and cannot be chosen.
            if (mMailPersonItem.getType() != 0) {
                return;
            }
            if (!mMailPersonItem.isItemselect()) {
                mMailPersonItem.setItemselect(true);
                addcount++;
            } else {
                mMailPersonItem.setItemselect(false);
                addcount--;
            }
            if (addcount == 0) {
                mShowSearchbtn.setText("  取消  ");
                AppUtils.setRightBtnText(mActionBar, mAddListener, "  添加  ");
            } else if (addcount > 0) {
                mShowSearchbtn.setText("  完成  ");
                AppUtils.setRightBtnText(mActionBar, mAddListener, "  添加(" + String.valueOf(addcount) + ")  ");
            }
            mPersonMailHandler.sendEmptyMessage(1002);
        }
    };

    /**
     * Orders items by pinyin in String natural order. It puts both strings in an array, sorts it,
     * and returns -1 when the first item's string comes first, 1 when the second's does and 0 when
     * they are equal; "li" against "wang" gives -1. Pinyin must not be null, or equals or the sort
     * throws.
     */
    public class SortComparator implements Comparator {
        public int compare(Object mMailPersonItem1, Object mMailPersonItem2) {
            int result;
            String s[] = {((MailPersonItem) mMailPersonItem1).getPingyin(), ((MailPersonItem) mMailPersonItem2).getPingyin()};
            if (s[0].equals(s[1])) {
                result = 0;
            } else {
                Arrays.sort(s);
                if (s[0].equals(((MailPersonItem) mMailPersonItem1).getPingyin())) {
                    result = -1;
                } else if (s[0].equals(((MailPersonItem) mMailPersonItem2).getPingyin())) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            return result;
        }
    }
}
