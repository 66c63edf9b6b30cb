package com.bribevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Selection;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.adapter.FuJianlItemAdapter;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.upload.FujianUploader;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.widget.HorizontalListView;
import com.bribevan.widget.MyLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Static, so it is shared by every instance and outlives this screen. upLoadFujian drains it
     * into mFuJianItems.
     */
    public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    private boolean isRegister;
    private RelativeLayout mButtomLayer;
    private MyLinearLayout mShoujianContentLayer;
    private EditText mShoujian;
    private View mShoujianEditLayer;
    private MyLinearLayout mCcLayerContentLayer;
    private View mCcEditLayer;
    private EditText mCc;
    private MyLinearLayout mBccLayerContentLayer;
    private View mBccEditLayer;
    private EditText mBcc;
    private MyLinearLayout mLccLayerContentLayer;
    private View mLccEditLayer;
    private EditText mLcc;
    private EditText mZhuti;
    private RelativeLayout mfujianLayer;
    private HorizontalListView mFujianList;
    private EditText mContent;
    private FujianUploader mFujianUploader;
    private FuJianlItemAdapter mFuJianlItemAdapter;
    private boolean isfirst = true;
    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
    private int mType;
    private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();

    private String RecordID;
    private MailEditHandler mMailEditHandler = new MailEditHandler(this);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {//返回键按下
            // With the soft input mode unspecified, Back asks before leaving. Otherwise Back only
            // hides the keyboard for every field.
            if (getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建一个创建警告Dialog的构造器
                builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");//设置警告Dialog的提示信息
                builder.setTitle("离开写邮件");//设置警告Dialog的标题
                builder.setNegativeButton("取消",null);
                builder.setNeutralButton("保存草稿",new DialogInterface.OnClickListener (){
                    public void onClick( DialogInterface arg0,int arg1){
                        dosend2(false);//点击“保存草稿”按钮，保存至草稿
                    }
                });
                builder.setPositiveButton("离开", new android.content.DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface arg0,int arg1) {
                        finish();//点击“离开”按钮，关闭页面
                    }});
                builder.create().show();
            } else {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            }
            // Back is always consumed, so the activity never finishes through the default key
            // handling.
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean isFujian = false;
    private boolean onShoujian = false;
    private boolean onCc = false;
    private boolean onBcc = false;
    private boolean onZhuti = false;
    private boolean onContent = false;

    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this URI rather than returning it
        // in the result. The URI is kept in a field for request code 1.
        fileUri = getOutputMediaFileUri();
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(openCameraIntent, 1);
    }
    private Uri fileUri = null;

    public String getSDPath() {
        File sdDir = null;
        // Returns null unless external storage is reported as mounted.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        if (sdDir != null)
            return sdDir.toString();
        else
            return null;
    }

    private String getMailPhotoPath() {
        String path = "";
        // Falls back to the app's internal files directory when external storage is unavailable.
        // The mkdirs result is not checked.
        if (getSDPath() == null) {
            path = this.getApplicationContext().getFilesDir() + "/Bribevan/Mail";
        } else {
            path = getSDPath() + "/" + "Bribevan" + "/" + "Mail";
        }
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    private void upLoadFujian() {
        // The adapter is created only on the first call, while no attachments are listed yet.
        // notifyDataSetChanged below depends on it having been set here.
        if (mFuJianItems.size() == 0 && mFuJianlItemAdapter == null) {
            mFuJianlItemAdapter = new FuJianlItemAdapter(this, mFuJianItems, mMailEditHandler);
            mFujianList.setAdapter(mFuJianlItemAdapter);
        }
        for (int i = 0; i < mAddFuJianItems.size(); i++) {
            boolean has = false;
            for (int j = 0; j < mFuJianItems.size(); j++) {
                // Attachments are de-duplicated by path. A path already listed is dropped from the
                // pending batch rather than added twice.
                if (mFuJianItems.get(j).getmFuJianPath().equals(mAddFuJianItems.get(i).getmFuJianPath())) {
                    has = true;
                }
            }
            if (!has) {
                // Merged items are flagged true, so startUploadfujian skips them. Only items whose
                // flag is still false get uploaded.
                mAddFuJianItems.get(i).setIsupload(true);
                mFuJianItems.add(mAddFuJianItems.get(i));
            }
        }
        // The shared static list is emptied after every merge, so a batch is taken at most once.
        // Items with duplicate paths are discarded too.
        mAddFuJianItems.clear();
        mFuJianlItemAdapter.notifyDataSetChanged();
    }

    /**
     * Starts at most one upload per call, for the first item whose flag is false. The uploader is
     * left null only when no such item remains.
     */
    private void startUploadfujian() {
        for (int i = 0; i < mFuJianItems.size(); i++) {
            if (!mFuJianItems.get(i).isIsupload()) {
                mFujianUploader = new FujianUploader(MailEditExActivity.this, RecordID, mMailEditHandler, mFuJianItems.get(i));
                mFujianUploader.doUpload();
                return;
            }
        }
        mFujianUploader = null;
    }

    private boolean matchMail(String mail) {
        Pattern pattern = Pattern
                .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    private MailPersonItem matchLocal(String mName) {
        MailPersonItem mMailPersonItem;
        for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
            mMailPersonItem = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
            // Exact, case-sensitive name match; the first hit wins and null means no local
            // contact.
            if (mName.equals(mMailPersonItem.getmName())) {
                return mMailPersonItem;
            }
        }
        return null;
    }

    /**
     * 初始化view
     */
    private void initMailPerosnView() {

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mView = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText = mView.findViewById(R.id.title_text);
        mTitleText.setText("收件人：");
        mShoujianContentLayer.addView(mView);
        for (int i = 0; i < mToPesrons.size(); i++) {
            View mtView = mInflater.inflate(R.layout.mailperson, null);
            // The tag points back to the item, so the shared click listener can tell which person
            // was tapped.
            mToPesrons.get(i).setmTextView((TextView) mtView.findViewById(R.id.person_text));
            mToPesrons.get(i).getmTextView().setOnClickListener(mPersonTextClickListener1);
            mToPesrons.get(i).getmTextView().setTag(mToPesrons.get(i));
            mShoujianContentLayer.addView(mtView);
        }

        mShoujianEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mShoujian = mShoujianEditLayer.findViewById(R.id.content_edit);

        // The edit layer is added after the title and any chips and must stay last. Both
        // onViewMeasure methods insert at getChildCount() - 1.
        mShoujianContentLayer.addView(mShoujianEditLayer);

        View mView1 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText1 = mView1.findViewById(R.id.title_text);
        mTitleText1.setText("内部抄送：");
        mLccLayerContentLayer.addView(mView1);
        mLccEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mLcc = mLccEditLayer.findViewById(R.id.content_edit);
        mLccLayerContentLayer.addView(mLccEditLayer);

        View mView2 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText2 = mView2.findViewById(R.id.title_text);
        mTitleText2.setText("抄送：");
        mCcLayerContentLayer.addView(mView2);
        mCcEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mCc = mCcEditLayer.findViewById(R.id.content_edit);
        mCcLayerContentLayer.addView(mCcEditLayer);

        View mView3 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText3 = mView3.findViewById(R.id.title_text);
        mTitleText3.setText("密送：");
        mBccLayerContentLayer.addView(mView3);
        mBccEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mBcc = mBccEditLayer.findViewById(R.id.content_edit);
        mBccLayerContentLayer.addView(mBccEditLayer);

        // Runs once, only for type 2. It moves focus to the body, puts the cursor before any
        // existing text and shows the attachment bar. Because isfirst is cleared, a later rebuild
        // does not steal focus again.
        if (isfirst == true && mType == 2) {
            isfirst = false;
            onShoujian = false;
            onCc = false;
            onBcc = false;
            onZhuti = false;
            onContent = true;
            mShoujian.clearFocus();
            mBcc.clearFocus();
            mCc.clearFocus();
            mZhuti.clearFocus();
            mContent.requestFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            Selection.setSelection(mContent.getText(), 0);
        }

        mShoujian.setOnClickListener(onEditclicklisten1);
        mShoujian.setOnFocusChangeListener(mOnFocusChangeListener1);
        mShoujian.setOnEditorActionListener(mOnEditorActionListener1);
        mShoujian.setOnKeyListener(mOnKeyListener1);

        mLcc.setOnClickListener(onEditclicklisten12);
        mLcc.setOnFocusChangeListener(mOnFocusChangeListener12);
        mLcc.setOnEditorActionListener(mOnEditorActionListener12);
        mLcc.setOnKeyListener(mOnKeyListener12);

        mCc.setOnClickListener(onEditclicklisten2);
        mCc.setOnFocusChangeListener(mOnFocusChangeListener2);
        mCc.setOnEditorActionListener(mOnEditorActionListener2);
        mCc.setOnKeyListener(mOnKeyListener2);

        mBcc.setOnClickListener(onEditclicklisten4);
        mBcc.setOnFocusChangeListener(mOnFocusChangeListener5);
        mBcc.setOnEditorActionListener(mOnEditorActionListener3);
        mBcc.setOnKeyListener(mOnKeyListener3);


    }

    /**
     * 创建view
     *
     * @param mMyLinearLayout
     * @param mPesrons
     * @param type
     */
    private void onViewMeasure(MyLinearLayout mMyLinearLayout, ArrayList<MailPersonItem> mPesrons, int type) {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Type selects the target list: 1 for To, 2 for Cc, 3 for Bcc, 4 for internal Cc. Entries
        // are matched by mail address against that list. Since each copy is added before the next
        // iteration, repeated addresses within mPesrons are also added only once.
        for (int i = 0; i < mPesrons.size(); i++) {
            boolean has = false;
            switch (type) {
                case 1:
                    for (int j = 0; j < mToPesrons.size(); j++) {
                        if (mToPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        // A fresh item is built instead of reusing the input, so each list owns
                        // its own item and its bound TextView.
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mToPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener1);
                        tperson.getmTextView().setTag(tperson);
                        // The edit field is always the last child, so count - 1 inserts each new
                        // chip just before it. For example, with title, two chips and edit (4
                        // children), the new chip goes at index 3.
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;
                case 2:
                    for (int j = 0; j < mCcPesrons.size(); j++) {
                        if (mCcPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mCcPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener2);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;
                case 3:
                    for (int j = 0; j < mBccPesrons.size(); j++) {
                        if (mBccPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mBccPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener3);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;
                case 4:
                    for (int j = 0; j < mLccPesrons.size(); j++) {
                        if (mLccPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        // Only internal Cc entries get true here and carry over mRName.
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), true);
                        tperson.setmRName(mPesrons.get(i).getmRName());
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mLccPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;
            }
        }
    }


    /**
     * @param mMyLinearLayout 父控件
     * @param mPesron         对应数据
     * @param type            类型，人名位置
     * @return 是否建立成功
     */

    private boolean onViewMeasure(MyLinearLayout mMyLinearLayout, MailPersonItem mPesron, int type) {
        // The TextView is replaced before the duplicate check, so mPesron is rebound even when
        // false is returned. This overload only adds the view and never adds mPesron to any person
        // list.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.mailperson, null);
        mPesron.setmTextView((TextView) mView.findViewById(R.id.person_text));
        switch (type) {
            case 1:
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener1);
                break;
            case 2:
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener2);
                break;
            case 3:
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener3);
                break;
            case 4:
                // Internal Cc is de-duplicated by display name, not by address. Types 1 to 3 are
                // not checked at all. Any other type still adds the chip, without a click
                // listener, and returns true.
                for (int i = 0; i < mLccPesrons.size(); i++) {
                    if (mLccPesrons.get(i).getmName().equals(mPesron.getmName())) {
                        AppUtils.showMessage(this,mPesron.getmName() + "已在内部收件人中");
                        return false;
                    }
                }
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener4);
                break;
        }
        mPesron.getmTextView().setTag(mPesron);
        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
        return true;
    }


    private void startAdd(int ltype) {
        // The flag keeps the receiver from being unregistered twice, which would throw
        // IllegalArgumentException.
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, PersonMailActivity.class);
        // ltype tells the picker which recipient field is being filled.
        mIntent.putExtra("type", 1);
        mIntent.putExtra("ltype", ltype);
        startActivity(mIntent);
    }


}
