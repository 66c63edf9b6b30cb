/*
 * Shows two list pages in a ViewPager: page 0 lists download items and page 1 lists upload items,
 * and both read their lists from the DowanloadManager singleton. Taps, long presses, page swipes
 * and the cancel, select-all and delete buttons mostly do not touch the views directly. Instead
 * they post message codes to DownloadtHandler, which runs on the main thread and either rebuilds
 * or refreshes the two LoadItemAdapters, starts DownloadService with a "type" extra, or calls
 * MainDocumentActivity to enter or leave edit mode. The edit-mode flag lives in DowanloadManager
 * and is shared with the host activity. Each adapter is given this same handler.
 */
package com.bribevan.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.MainDocumentActivity;
import com.bribevan.adapter.LoadItemAdapter;
import com.bribevan.adapter.LoderPageAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.LoadItem;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadFragment extends FragmentBase {

    /**
     * Values for Message.what that DownloadtHandler switches on, numbered 301 to 322. The handler
     * also accepts the bare codes 427, 428 and 1001. The codes 410 and 411 belong to the
     * activity's handler, not this one.
     */
    public static final int EVENT_SHOW_LAYER = 301;
    public static final int EVENT_HIDE_LAYER = 302;
    public static final int EVENT_UPDATA_DOWN = 303;
    public static final int EVENT_UPDATA_UP = 304;
    public static final int EVENT_UPDATA_DOWN_FINISH = 305;
    public static final int EVENT_START_DOWNLOAD = 306;
    public static final int EVENT_STOP_DOWNLOAD = 307;
    public static final int EVENT_DELETE_DOWNLOAD = 308;
    public static final int EVENT_UPDATA_UP_FINISH = 309;
    public static final int EVENT_DELETE_UPLOAD = 310;
    public static final int EVENT_START_EXIST_DOWNLOAD = 311;
    public static final int EVENT_RESET_DATA = 312;
    public static final int EVENT_DOWNLOAD_GET_FILE_FAIL = 313;
    public static final int EVENT_UPLOAD_FAIL = 314;
    public static final int EVENT_OPEN_UP = 315;
    public static final int EVENT_OPEN_DOWN = 316;
    public static final int EVENT_OPEN_EDIT = 317;
    public static final int EVENT_UPDATA_DELETE_DOWN = 318;
    public static final int EVENT_UPDATA_DELETE_UP = 319;
    public static final int EVENT_START_DOWNLOAD_EX = 320;
    public static final int EVENT_DELETE_SIGNAL_UPLOAD = 321;
    public static final int EVENT_INIT_UPLOAD = 322;
    private ListView mDownloadList;
    private ListView mUploadList;
    private ViewPager mViewPager;
    private RelativeLayout mLefttTeb;
    private RelativeLayout mRightTeb;

    private ArrayList<View> mViews = new ArrayList<View>();
    private LoadItemAdapter mDownLoadItemAdapter;
    private LoadItemAdapter mUpLoadItemAdapter;
    private LoderPageAdapter mLoderPageAdapter;

    private RelativeLayout mlayoutHead;
    private RelativeLayout mlayoutButtom;
    private LinearLayout mtitleLayer;
    private TextView mSelectCount;
    private TextView mCancle;
    private TextView mAll;
    private TextView mRightImg;
    private TextView mLefttImg;
    private Animation showActionDown;
    private Animation hideActionDown;
    private Animation showActionUp;
    private Animation hideActionUp;
    /**
     * Created with the fragment instance, so it already exists when onCreateView and onResume post
     * to it, and when any listener fires.
     */
    private DownloadtHandler mHandler = new DownloadtHandler(this);

    private boolean selectdownload = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View mView = inflater.inflate(R.layout.fragment_download, container, false);
        // Order matters: initView must fill the view fields before initData and registerCallback
        // dereference them. EVENT_INIT_UPLOAD is only queued, so it is handled after this method
        // returns.
        initView(mView, inflater);
        initData();
        registerCallback();
        mHandler.sendEmptyMessage(EVENT_INIT_UPLOAD);
        return mView;
    }

    @Override
    public void onResume() {
        // Each resume rebuilds both adapters from the manager's current lists, so changes made
        // while the fragment was off screen appear. The two adapter fields stay null until this
        // message is handled, because initData sets only the pager adapter.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(EVENT_RESET_DATA);
        }
        super.onResume();
    }

    private void initView(View mView, LayoutInflater inflater) {
        // Both pages inflate the same layout with no parent, so each page has its own loder_List.
        // Index 0 is the download page and index 1 the upload page, matching setCurrentItem and
        // onPageSelected below.
        View mView1 = inflater.inflate(R.layout.loadpager, null);
        View mView2 = inflater.inflate(R.layout.loadpager, null);

        mViews.add(mView1);
        mViews.add(mView2);

        mtitleLayer = (LinearLayout) mView.findViewById(R.id.teblayer);
        mDownloadList = (ListView) mViews.get(0).findViewById(R.id.loder_List);
        mUploadList = (ListView) mViews.get(1).findViewById(R.id.loder_List);
        mViewPager = (ViewPager) mView.findViewById(R.id.load_pager);

        mLefttTeb = (RelativeLayout) mView.findViewById(R.id.downloadpage);
        mRightTeb = (RelativeLayout) mView.findViewById(R.id.uploadpage);

        mlayoutHead = (RelativeLayout) mView.findViewById(R.id.headimf);
        mlayoutButtom = (RelativeLayout) mView.findViewById(R.id.buttomimf);
        mCancle = (TextView) mView.findViewById(R.id.cancle);
        mSelectCount = (TextView) mView.findViewById(R.id.dtitle);
        mAll = (TextView) mView.findViewById(R.id.selectall);

        mRightImg = (TextView) mView.findViewById(R.id.btnupload);
        mLefttImg = (TextView) mView.findViewById(R.id.btndownload);

        // The tab buttons do not switch pages themselves; they post 410 or 411 to the activity's
        // handler.
        mLefttTeb.setOnClickListener(mTabLeftListener);
        mRightTeb.setOnClickListener(mTabRightListener);

    }


    private void registerCallback() {

        mlayoutButtom.setOnClickListener(mDeleteListener);
        mDownloadList.setOnItemClickListener(mOnDownItemClickListener);
        mUploadList.setOnItemClickListener(mOnUpItemClickListener);
        mDownloadList.setOnItemLongClickListener(mOnItemLongClickListener);
        mUploadList.setOnItemLongClickListener(mOnUpItemLongClickListener);
        mCancle.setOnClickListener(mCancleListener);
        mAll.setOnClickListener(mSelectAllListener);
        mViewPager.setOnPageChangeListener(mPagerListener);
    }


    /**
     * Selects page 0 and styles the tabs the same way showDownpage does. The selected tab gets the
     * "s"-suffixed drawable and white text; the other tab gets the plain drawable and blue text,
     * rgb(90, 167, 249).
     */
    private void initData() {

        mLoderPageAdapter = new LoderPageAdapter(mViews);
        mViewPager.setAdapter(mLoderPageAdapter);
        mViewPager.setCurrentItem(0);
        mRightImg.setBackgroundResource(R.drawable.shape_downloadr_btn);
        mRightImg.setTextColor(Color.rgb(90, 167, 249));
        mLefttImg.setBackgroundResource(R.drawable.shape_downloadl_btns);
        mLefttImg.setTextColor(Color.rgb(255, 255, 255));
    }

    /*
    显示下载内容
     */
    public void showDownpage() {
        // Page 0 is the download list.
        mViewPager.setCurrentItem(0);
        mRightImg.setBackgroundResource(R.drawable.shape_downloadr_btn);
        mRightImg.setTextColor(Color.rgb(90, 167, 249));
        mLefttImg.setBackgroundResource(R.drawable.shape_downloadl_btns);
        mLefttImg.setTextColor(Color.rgb(255, 255, 255));
    }
    /*
    显示上传内容
     */
    public void showUppage() {
        // Mirror of showDownpage. The right tab takes the "s" drawable and white text, and the
        // left tab takes the plain drawable and blue text.
        mViewPager.setCurrentItem(1);
        mRightImg.setBackgroundResource(R.drawable.shape_downloadr_btns);
        mLefttImg.setTextColor(Color.rgb(90, 167, 249));
        mLefttImg.setBackgroundResource(R.drawable.shape_downloadl_btn);
        mRightImg.setTextColor(Color.rgb(255, 255, 255));
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment
     * reachable.
     */
    public static class DownloadtHandler extends Handler {
        WeakReference<DownloadFragment> mActivity;

        DownloadtHandler(DownloadFragment activity) {
            mActivity = new WeakReference<DownloadFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has been collected, or is no longer attached to an activity, the
            // message is dropped without effect.
            DownloadFragment theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // The cast assumes the host is MainDocumentActivity; any other host throws
            // ClassCastException here.
            MainDocumentActivity activity = (MainDocumentActivity) theActivity.getActivity();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 1001:
                    // Reattaches the existing adapters without rebuilding them.
                    theActivity.mDownloadList.setAdapter(theActivity.mDownLoadItemAdapter);
                    theActivity.mUploadList.setAdapter(theActivity.mUpLoadItemAdapter);
                    break;
                case EVENT_UPDATA_DOWN:
                    // Refreshes both the list adapter and the pager adapter, but only once
                    // EVENT_RESET_DATA has created the list adapter.
                    if (theActivity.mDownLoadItemAdapter != null) {
                        theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                        theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    }
                    break;
                case EVENT_UPDATA_UP:
                    Log.d("EVENT_UPDATA_UP", "do EVENT_UPDATA_UP");
                    if (theActivity.mUpLoadItemAdapter != null) {
                        theActivity.mUpLoadItemAdapter.notifyDataSetChanged();
                        theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    }
                    break;
                case EVENT_UPDATA_DOWN_FINISH:
                    // msg.obj must be a String. There is no null check on the adapter here, so
                    // this case requires that the download adapter already exists.
                    DowanloadManager.getInstance().initDownload((String) msg.obj);
                    theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                    break;
                case EVENT_START_DOWNLOAD:
                    if (theActivity.mDownLoadItemAdapter != null) {
                        theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                    }

                    Intent mIntent = new Intent(theActivity.getActivity(), DownloadService.class);
                    // Type 0 is the plain start request to DownloadService; types 2 and 4 are sent
                    // further down.
                    mIntent.putExtra("type", 0);
                    theActivity.getActivity().startService(mIntent);
                    break;
                case EVENT_STOP_DOWNLOAD:
                    if (theActivity.mDownLoadItemAdapter != null) {
                        theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                    }
                    break;
                case EVENT_DELETE_DOWNLOAD:
                    // The result of deletdown() decides the branch. When it returns true, the code
                    // leaves edit mode, deletes, clears the selection and has the activity cancel
                    // edit; when it returns false, it asks the user to select files.
                    if (DowanloadManager.getInstance().deletdown()) {
                        DowanloadManager.getInstance().setIsedit(false);
                        DowanloadManager.getInstance().deleteDownload();
                        DowanloadManager.getInstance().clearDownSelect();
                        MainDocumentActivity mMainDocumentActivity = (MainDocumentActivity) theActivity.getActivity();
                        mMainDocumentActivity.cancelEdit();
                    } else {
                        AppUtils.showMessage(theActivity.getActivity(), "请选择删除文件");
                    }
                    break;
                case EVENT_UPDATA_UP_FINISH:
                    DowanloadManager.getInstance().initUpload();
                    // Builds a new upload adapter instead of notifying the old one, so the
                    // ListView reads whatever list the manager's mUpDocumentItems field holds
                    // after initUpload.
                    theActivity.mUpLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mUpDocumentItems, theActivity.mHandler);
                    theActivity.mUploadList.setAdapter(theActivity.mUpLoadItemAdapter);
                    theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    break;
                case EVENT_DELETE_UPLOAD:
                    if (DowanloadManager.getInstance().deletup()) {
                        DowanloadManager.getInstance().setIsedit(false);
                        DowanloadManager.getInstance().deleteUpload();
                        DowanloadManager.getInstance().clearUpSelect();
                        MainDocumentActivity mMainDocumentActivity2 = (MainDocumentActivity) theActivity.getActivity();
                        mMainDocumentActivity2.cancelEdit();
                    } else {
                        AppUtils.showMessage(theActivity.getActivity(), "请选择删除文件");
                    }
                    break;
                case EVENT_START_EXIST_DOWNLOAD:
                    Intent mIntent1 = new Intent(theActivity.getActivity(), DownloadService.class);
                    mIntent1.putExtra("type", 2);
                    // msg.arg1 carries the id sent as "did" together with type 2. Afterwards the
                    // activity's static mnew view is made visible.
                    mIntent1.putExtra("did", msg.arg1);
                    theActivity.getActivity().startService(mIntent1);
                    MainDocumentActivity.mnew.setVisibility(View.VISIBLE);
                    break;
                case EVENT_RESET_DATA:
                    // Both adapters are rebuilt from the manager's current lists and attached.
                    // This is where the adapter fields first become non-null.
                    theActivity.mDownLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mDownDocumentItems, theActivity.mHandler);
                    theActivity.mUpLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mUpDocumentItems, theActivity.mHandler);
                    theActivity.mDownloadList.setAdapter(theActivity.mDownLoadItemAdapter);
                    theActivity.mUploadList.setAdapter(theActivity.mUpLoadItemAdapter);
                    theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                    break;
                case EVENT_DOWNLOAD_GET_FILE_FAIL:
                    // msg.obj is the String key of the failed entry. Once it is removed, only the
                    // download adapter is rebuilt.
                    DowanloadManager.getInstance().removeFailDownload((String) msg.obj);
                    theActivity.mDownLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mDownDocumentItems, theActivity.mHandler);
                    theActivity.mDownloadList.setAdapter(theActivity.mDownLoadItemAdapter);
                    theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                    break;
                case EVENT_UPLOAD_FAIL:
                    // Same pattern as the download failure case, but for the upload list, and it
                    // also refreshes the pager adapter.
                    DowanloadManager.getInstance().removeUploadfile((String) msg.obj);
                    theActivity.mUpLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mUpDocumentItems, theActivity.mHandler);
                    theActivity.mUploadList.setAdapter(theActivity.mUpLoadItemAdapter);
                    theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    break;
                case EVENT_OPEN_EDIT:
                    // msg.obj must be a LoadItem, and it is marked selected. The refresh code
                    // depends on the visible page. For example, a long press while the pager shows
                    // page 1 posts EVENT_UPDATA_UP, and any other page posts EVENT_UPDATA_DOWN.
                    // The refresh is queued, so it runs on a later pass of the looper.
                    LoadItem mLoadItemm = (LoadItem) msg.obj;
                    mLoadItemm.setSelect(true);
                    if (theActivity.mViewPager.getCurrentItem() == 1) {
                        if (theActivity.mHandler != null) {
                            theActivity.mHandler.sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
                        }
                    } else {
                        if (theActivity.mHandler != null) {
                            theActivity.mHandler.sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
                        }
                    }
                    break;
                case EVENT_UPDATA_DELETE_DOWN:
                    // Rebuilds only the download adapter from the manager's current list.
                    theActivity.mDownLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mDownDocumentItems, theActivity.mHandler);
                    theActivity.mDownloadList.setAdapter(theActivity.mDownLoadItemAdapter);

                    theActivity.mDownLoadItemAdapter.notifyDataSetChanged();
                    break;
                case EVENT_UPDATA_DELETE_UP:
                    // Rebuilds only the upload adapter and notifies the pager adapter.
                    theActivity.mUpLoadItemAdapter = new LoadItemAdapter(theActivity.getActivity(), DowanloadManager.getInstance().mUpDocumentItems, theActivity.mHandler);
                    theActivity.mUploadList.setAdapter(theActivity.mUpLoadItemAdapter);

                    theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    break;
                case EVENT_START_DOWNLOAD_EX:
                    Intent mIntent2 = new Intent(theActivity.getActivity(), DownloadService.class);
                    // Type 4 request to DownloadService, carrying no other extras.
                    mIntent2.putExtra("type", 4);
                    theActivity.getActivity().startService(mIntent2);
                    break;
                case EVENT_DELETE_SIGNAL_UPLOAD:
                    // Removes a single upload item given as a LoadItem in msg.obj, then notifies.
                    // This requires the upload adapter to exist.
                    DowanloadManager.getInstance().deletesignalupload((LoadItem) msg.obj);
                    theActivity.mLoderPageAdapter.notifyDataSetChanged();
                    theActivity.mUpLoadItemAdapter.notifyDataSetChanged();
                    break;
                case EVENT_INIT_UPLOAD:
                    // Runs only when the manager's rids list is non-empty. initOtherUpload runs
                    // before initUpload.
                    if (DowanloadManager.getInstance().rids.size() > 0) {
                        DowanloadManager.getInstance().initOtherUpload();
                        DowanloadManager.getInstance().initUpload();
                    }
                    break;
                case 427://进入编辑模式
                    MainDocumentActivity mMainDocumentActivity = (MainDocumentActivity) theActivity.getActivity();
                    mMainDocumentActivity.editDownload();
                    break;
                // EVENT_HIDE_LAYER falls through to 428, so both codes make the activity cancel
                // edit mode.
                case EVENT_HIDE_LAYER:
                case 428://跳出编辑模式
                    MainDocumentActivity mMainDocumentActivity1 = (MainDocumentActivity) theActivity.getActivity();
                    mMainDocumentActivity1.cancelEdit();

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private View.OnClickListener mCancleListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts only in edit mode. It clears only the download selection and resets the flag
            // before queuing. The handler processes messages in the order posted, so the hide
            // message runs before the download refresh.
            if (DowanloadManager.getInstance().isIsedit()){
                DowanloadManager.getInstance().clearDownSelect();
                DowanloadManager.getInstance().setIsedit(false);
                if(mHandler!=null){
                    mHandler.sendEmptyMessage(DownloadFragment.EVENT_HIDE_LAYER);
                    mHandler.sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
                }
            }

        }
    };



    private View.OnClickListener mSelectAllListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {

           // Select-all applies to the download list only, and only in edit mode.
           if (DowanloadManager.getInstance().isIsedit()){
               DowanloadManager.getInstance().selectAllDown();
               if(mHandler!=null){
                   mHandler.sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
               }
           }
        }
    };

    private View.OnClickListener mDeleteListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Always posts EVENT_DELETE_DOWNLOAD, whichever page is visible. The handler checks
            // whether anything is selected.
            if(mHandler!=null){
                mHandler.sendEmptyMessage(DownloadFragment.EVENT_DELETE_DOWNLOAD);
            }
        }
    };

    private View.OnClickListener mTabLeftListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Code 410 goes to the activity's handler for the left (download) tab, and 411 for the
            // right tab.
            MainDocumentActivity mMainDocumentActivity=(MainDocumentActivity)getActivity();
            mMainDocumentActivity.getmHandler().sendEmptyMessage(410);
        }
    };

    private View.OnClickListener mTabRightListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainDocumentActivity mMainDocumentActivity=(MainDocumentActivity)getActivity();
            mMainDocumentActivity.getmHandler().sendEmptyMessage(411);
        }
    };


    private AdapterView.OnItemClickListener mOnDownItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Looks up the item by list position. In edit mode a tap does nothing here. Outside
            // edit mode, only items of type 0 are opened, and only when the file still exists on
            // disk.
            LoadItem mLoadItem= mDownLoadItemAdapter.getItem(i);
            if (DowanloadManager.getInstance().isIsedit()) {

            } else {
                if (mLoadItem.getmType()==0){
                    File mfile = new File(mLoadItem.getmFilePath());
                    if (mfile.exists()) {
                        startIntent(mLoadItem);
                    } else {
                        AppUtils.showMessage(getActivity(), "该文件不存在或者已经被删除。");
                    }
                }

            }
        }
    };

    /**
     * AppUtils.openLocalfile returns null when it builds no intent; the user then sees a message
     * instead of an activity starting.
     */
    private void startIntent(LoadItem mLoadItem) {
        Intent mopenten = AppUtils.openLocalfile(mLoadItem);
        if (mopenten!=null){
            startActivity(mopenten);
        } else {
            AppUtils.showMessage(getActivity(), "无法打开该文件");
        }
    }

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            LoadItem mLoadItem= mDownLoadItemAdapter.getItem(i);
            // Edit mode starts only when it is off and the pressed item is of type 0. The flag is
            // set first, then the activity is told, and then EVENT_OPEN_EDIT is queued with the
            // item to be marked selected.
            if (!DowanloadManager.getInstance().isIsedit()&&mLoadItem.getmType()==0) {

                DowanloadManager.getInstance().setIsedit(true);
                MainDocumentActivity mMainDocumentActivity=(MainDocumentActivity)getActivity();
                mMainDocumentActivity.editDownload();
                Message msg=new Message();
                msg.what=DownloadFragment.EVENT_OPEN_EDIT;
                msg.obj=mLoadItem;
                if(mHandler!=null){
                    mHandler.sendMessage(msg);
                }
            }
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };

    private AdapterView.OnItemLongClickListener mOnUpItemLongClickListener=new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            LoadItem mLoadItem= mUpLoadItemAdapter.getItem(i);
            // Same flow as the download long press, but it accepts only items of type 1.
            if (!DowanloadManager.getInstance().isIsedit()&&mLoadItem.getmType()==1) {

                DowanloadManager.getInstance().setIsedit(true);
                MainDocumentActivity mMainDocumentActivity=(MainDocumentActivity)getActivity();
                mMainDocumentActivity.editDownload();
                Message msg=new Message();
                msg.what=DownloadFragment.EVENT_OPEN_EDIT;
                msg.obj=mLoadItem;
                if(mHandler!=null){
                    mHandler.sendMessage(msg);
                }
            }
            return true;
        }
    };

    private AdapterView.OnItemClickListener mOnUpItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Upload taps follow the same rules as download taps, except that only type 1 items
            // open.
            if (DowanloadManager.getInstance().isIsedit()) {

            } else {
                LoadItem mLoadItem= mUpLoadItemAdapter.getItem(i);
                if (mLoadItem.getmType()==1){
                    File mfile = new File(mLoadItem.getmFilePath());
                    if (mfile.exists()) {
                        startIntent(mLoadItem);
                    } else {
                        AppUtils.showMessage(getActivity(), "该文件不存在或者已经被删除。");
                    }
                }

            }
        }
    };

    /**
     * Swiping reports the same codes as the tab taps: page 0 sends 410 and page 1 sends 411. Any
     * other position is ignored.
     */
    private ViewPager.SimpleOnPageChangeListener mPagerListener=new ViewPager.SimpleOnPageChangeListener(){
        @Override
        public void onPageSelected(int position) {
            MainDocumentActivity mMainDocumentActivity=(MainDocumentActivity)getActivity();
            switch (position) {
                case 0: {
                    mMainDocumentActivity.getmHandler().sendEmptyMessage(410);
                }
                break;
                case 1: {
                    mMainDocumentActivity.getmHandler().sendEmptyMessage(411);
                }
                break;
            }
        }
    };

    /**
     * Returns the pager that initView found in the inflated layout.
     */
    public ViewPager getmViewPager() {
        return mViewPager;
    }

    /**
     * Only replaces the reference. The new pager gets no adapter or listener from this method.
     */
    public void setmViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Lets other components post the codes above to this fragment's handler.
     */
    public DownloadtHandler getmHandler() {
        return mHandler;
    }
}
