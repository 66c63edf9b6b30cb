package com.bribevan.activity;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.widget.MyLinearLayout;
import java.util.ArrayList;

/**
 * Compose screen with four recipient fields (mShoujian, mCc, mBcc, mLcc). Each has an EditText for
 * typing, a MyLinearLayout that holds the entered MailPersonItem views, and a list of those items.
 * Moving between fields hides mButtomLayer, shows mfujianLayer and clears isFujian.
 */
public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {


    private EditText mLcc;
    private MyLinearLayout mLccLayerContentLayer;
    private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();
    private EditText mShoujian;
    private MyLinearLayout mShoujianContentLayer;
    private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();
    private EditText mCc;
    private MyLinearLayout mCcLayerContentLayer;
    private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
    private EditText mBcc;
    private MyLinearLayout mBccLayerContentLayer;
    private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();
    private EditText mZhuti;
    private EditText mContent;

    private RelativeLayout mButtomLayer;
    private RelativeLayout mfujianLayer;

    private RelativeLayout mCcLayer;
    private RelativeLayout mBccLayer;
    private RelativeLayout mFajianLayer;

    private ImageView mShoujianAdd;
    private ImageView mCcAdd;
    private ImageView mBccAdd;
    private ImageView mLccAdd;

    private TextView mFajianTitle;

    private boolean isFujian = false;

    private boolean onShoujian = false;
    private boolean onCc = false;
    private boolean onBcc = false;
    private boolean onZhuti = false;
    private boolean onContent = false;
    private boolean onLcc = false;


    /**
     * One-shot flag. The first time mShoujian or mLcc gains focus, mCcLayer and mBccLayer are
     * hidden. It is set before the null check, so if those layers are still null at that moment
     * the collapse is never tried again.
     */
    private boolean unshowall = false;

    /**
     * Last selected item per field. Each click listener deselects its previous item first, so at
     * most one item per field shows as selected.
     */
    private MailPersonItem lastselect1;
    private MailPersonItem lastselect2;
    private MailPersonItem lastselect3;
    private MailPersonItem lastselect12;
    /**
     * Tap on an item whose tag is a MailPersonItem. A first tap selects it; a tap on an already
     * selected item passes it to poernimf with false. Either way focus and the keyboard move to
     * mBcc.
     */
    private View.OnClickListener mPersonTextClickListener3 = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param (android.view.View) v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            // Read before lastselect3 is reset. When the tapped item is lastselect3, resetting
            // first would make every second tap look like a first one, and poernimf would never
            // run.
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect3!=null)
            {
                lastselect3.setIsselect(false);
                lastselect3.reSetmTextView();
            }
            if(isselect)
            {
              poernimf(mMailPersonItem ,false) ;
            }
            else
            {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect3 = mMailPersonItem;
            onShoujian = false;
            onCc = false;
            onBcc = true;
            onLcc = false;
            onZhuti = false;
            onContent = false;
            mShoujian.clearFocus();
            mBcc.requestFocus();
            mCc.clearFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, not merely until
            // focus leaves the field.
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //得到InputMethodManager的实例
            imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * Same flow as mPersonTextClickListener3, but for mLcc, tracked in lastselect12, with poernimf
     * called with true.
     */
    private View.OnClickListener mPersonTextClickListener4 = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param (android.view.View) v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect12!=null)
            {
                lastselect12.setIsselect(false);
                lastselect12.reSetmTextView();
            }
            if(isselect)
            {
                poernimf(mMailPersonItem,true) ;
            }
            else
            {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect12 = mMailPersonItem;
            onShoujian = false;
            onCc = false;
            onBcc = false;
            onLcc = true;
            onZhuti = false;
            onContent = false;
            mShoujian.clearFocus();
            mBcc.clearFocus();
            mCc.clearFocus();
            mLcc.requestFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //得到InputMethodManager的实例
            imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * 键盘下一项按钮的监听事件
     */
    private TextView.OnEditorActionListener mOnEditorActionListener1 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only IME_ACTION_NEXT is handled, but returning true below consumes every editor
            // action on this field.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Non-empty text becomes a new item and the field is cleared, so NEXT stays on
                // this field. Only NEXT on an empty field moves on.
                if (mShoujian.getText().toString().length() > 0) {
                    MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
                    mShoujian.setText("");
                    // The item is listed before onViewMeasure runs and stays listed whatever that
                    // call returns.
                    mToPesrons.add(mPesrons);
                    onViewMeasure(mShoujianContentLayer, mPesrons, 1);
                } else {
                    onLcc = true;
                    onShoujian = false;
                    onCc = false;
                    onBcc = false;
                    onZhuti = false;
onContent = false;
                    mShoujian.clearFocus();
                    mBcc.clearFocus();
                    mCc.clearFocus();
                    mZhuti.requestFocus();
                    mContent.clearFocus();
                    mButtomLayer.setVisibility(View.INVISIBLE);
                    mfujianLayer.setVisibility(View.VISIBLE);
                    isFujian = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //得到InputMethodManager的实例
                        imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * For mLcc, typed text is first looked up with matchLocal. The matched item, or a new one
     * built from the text, is listed only when onViewMeasure returns true, so mLccPesrons holds
     * only items that were placed.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener12 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mLcc.getText().toString().length() > 0) {
                    MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
                    if (mMailPersonItem != null) {
                        if (onViewMeasure(mLccLayerContentLayer, mMailPersonItem, 4)) {
                            mLccPesrons.add(mMailPersonItem);
                        }
                    } else {
                        MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
                        if (onViewMeasure(mLccLayerContentLayer, mPesrons, 4)) {
                            mLccPesrons.add(mPesrons);
                        }
                    }
                    // Cleared after both reads of the text; clearing first would hand an empty
                    // string to matchLocal.
                    mLcc.setText("");
                } else {
                    // Empty field: NEXT moves focus and the keyboard on to mZhuti.
                    onLcc = false;
                    onShoujian = false;
                    onCc = false;
                    onBcc = false;
                    onZhuti = true;
                    onContent = false;
                    mShoujian.clearFocus();
                    mBcc.clearFocus();
                    mCc.clearFocus();
                    mZhuti.requestFocus();
                    mContent.clearFocus();
                    mButtomLayer.setVisibility(View.INVISIBLE);
                    mfujianLayer.setVisibility(View.VISIBLE);
                    isFujian = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //得到InputMethodManager的实例
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * For mCc, non-empty text becomes an item the same way as in mOnEditorActionListener1. NEXT on
     * an empty field moves focus and the keyboard to mBcc.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener2 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mCc.getText().toString().length() > 0) {
                    MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
                    mCc.setText("");
                    mCcPesrons.add(mPesrons);
                    onViewMeasure(mCcLayerContentLayer, mPesrons, 2);
                } else {
                    onLcc = false;
                    onShoujian = false;
                    onCc = false;
                    onBcc = true;
                    onZhuti = false;
onContent = false;
                    mShoujian.clearFocus();
                    mBcc.requestFocus();
                    mCc.clearFocus();
                    mZhuti.clearFocus();
                    mContent.clearFocus();
                    mButtomLayer.setVisibility(View.INVISIBLE);
                    mfujianLayer.setVisibility(View.VISIBLE);
                    isFujian = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //得到InputMethodManager的实例
                        imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
                }
            }

            return true;
        }
    };
    /**
     * For mBcc, non-empty text becomes an item and stays on this field. NEXT on an empty field
     * moves focus and the keyboard to mZhuti.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener3 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mBcc.getText().toString().length() > 0) {
                    MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
                    mBcc.setText("");
                    mBccPesrons.add(mPesrons);
                    onViewMeasure(mBccLayerContentLayer, mPesrons, 3);
                } else {
                    onLcc = false;
                    onShoujian = false;
                    onCc = false;
                    onBcc = false;
                    onZhuti = true;
onContent = false;
                    mShoujian.clearFocus();
                    mBcc.clearFocus();
                    mCc.clearFocus();
                    mZhuti.requestFocus();
                    mContent.clearFocus();
                    mButtomLayer.setVisibility(View.INVISIBLE);
                    mfujianLayer.setVisibility(View.VISIBLE);
                    isFujian = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //得到InputMethodManager的实例
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * Moves to mContent on NEXT without reading any text, so the field using it keeps whatever was
     * typed.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener4 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onLcc = false;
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                //得到InputMethodManager的实例
                imm.showSoftInput(mContent, InputMethodManager.SHOW_FORCED);
            }
            return true;
        }
    };

    /**
     * 焦点监听
     */
    private View.OnFocusChangeListener mOnFocusChangeListener1 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On gaining focus, selections in the other fields are cleared while lastselect1 is
            // left as it is, and only mShoujianAdd stays visible.
            if (hasFocus == true) {
                isFujian = false;
                onShoujian = true;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                if(lastselect3!=null)
                {
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect2!=null)
                {
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect12!=null)
                {
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.VISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall)
                {
                    unshowall = true;
                    // INVISIBLE keeps the hidden layers' space, so mFajianLayer is re-anchored
                    // below R.id.lcc_layer and its title changed to stand in for them.
                    if(mCcLayer!=null&&mBccLayer!=null&&mFajianLayer!=null)
                    {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW,R.id.lcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }

            } else {
                // Losing focus commits pending text the same way NEXT does, so text typed and then
                // left by tapping elsewhere still becomes an item.
                if (mShoujian.getText().toString().length() > 0) {
                    MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
                    mShoujian.setText("");
                    mToPesrons.add(mPesrons);
                    onViewMeasure(mShoujianContentLayer, mPesrons, 1);
                }
            }
        }
    };
    /**
     * mLcc counterpart of mOnFocusChangeListener1. It clears lastselect1, lastselect2 and
     * lastselect3, leaves lastselect12, and shows only mLccAdd.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener12 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus == true) {
                isFujian = false;
                onLcc = true;
                onShoujian = false;
                onCc = false;
                onBcc = false;
onZhuti = false;
                onContent = false;
                if(lastselect3!=null)
                {
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect2!=null)
                {
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect1!=null)
                {
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                mLccAdd.setVisibility(View.VISIBLE);
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall)
                {
                    unshowall = true;
                    if(mCcLayer!=null&&mBccLayer!=null&&mFajianLayer!=null)
                    {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW,R.id.lcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            } else {
                // Same commit path as mOnEditorActionListener12, including the matchLocal lookup
                // and listing only items that onViewMeasure placed.
                if (mLcc.getText().toString().length() > 0) {
                    MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
                    if (mMailPersonItem != null) {
                        if (onViewMeasure(mLccLayerContentLayer, mMailPersonItem, 4)) {
                            mLccPesrons.add(mMailPersonItem);
                        }
                    } else {
                        MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
                        if (onViewMeasure(mLccLayerContentLayer, mPesrons, 4)) {
                            mLccPesrons.add(mPesrons);
                        }
                    }
                    mLcc.setText("");


                }
            }
        }
    };

}
