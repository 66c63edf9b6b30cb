package com.bribevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.GestureDetector;
import android.view.View;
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
 * Mail compose screen. Each focus handler below sets its own on* flag, clears the other flags it
 * touches, and shows only its own add button. The bottom layer is hidden and the attachment layer
 * shown on every focus gain.
 */
public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener,
		View.OnTouchListener {


	/**
	 * These hold previously selected recipient items. A handler unselects them with
	 * setIsselect(false), then calls reSetmTextView so the item redraws as unselected. The Cc
	 * handler leaves lastselect2 alone, and the Bcc handler leaves lastselect3 alone.
	 */
	private MailPersonItem lastselect1;
	private MailPersonItem lastselect12;
	private MailPersonItem lastselect2;
	private MailPersonItem lastselect3;
	private MyLinearLayout mBccLayerContentLayer;
	private MyLinearLayout mCcLayerContentLayer;
	private EditText mLcc;
	private EditText mShoujian;
	private TextView mFajianTitle;
	private EditText mBcc;
	private EditText mCc;
	private EditText mZhuti;
	private EditText mContent;

	private RelativeLayout mfujianLayer;
	private ImageView mShoujianAdd;
	private ImageView mLccAdd;
	private ImageView mCcAdd;
	private ImageView mBccAdd;

	private RelativeLayout mCcLayer;
	private RelativeLayout mBccLayer;
	private RelativeLayout mFajianLayer;
	private RelativeLayout mButtomLayer;


	/**
	 * Recipients committed from the Cc and Bcc fields, in the order the fields lost focus. Nothing
	 * checks for duplicates, so the same text committed twice gives two entries.
	 */
	private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
	private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();


	private boolean isFujian = false;
	private boolean onShoujian = false;
	private boolean onCc = false;
	private boolean onBcc = false;
	private boolean onZhuti = false;
	private boolean onContent = false;
	private boolean onLcc = false;
	/**
	 * True means the Cc and Bcc rows are hidden and the sender row is anchored under lcc_layer.
	 * False means the rows are shown and the sender row sits under bcc_layer. The subject and
	 * content handlers set it; the Cc and Bcc handlers clear it. The layout is only rebuilt when
	 * the flag actually changes.
	 */
	private boolean unshowall = false;


	private View.OnFocusChangeListener mOnFocusChangeListener2 = new View.OnFocusChangeListener()//抄送内容改
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = true;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				if (lastselect3 != null) {
					lastselect3.setIsselect(false);
					lastselect3.reSetmTextView();
				}

				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}
				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.VISIBLE);
				mBccAdd.setVisibility(View.INVISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				// The flag is cleared before the null check. If the layers are not yet assigned,
				// the flag still reads expanded, so later Cc or Bcc focus will not retry the
				// relayout.
				if (unshowall == true) {
					unshowall = false;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.VISIBLE);
					mBccLayer.setVisibility(View.VISIBLE);
					mFajianTitle.setText("发件人：");
					// addRule overwrites any earlier BELOW anchor in the same params.
					// setLayoutParams is what makes the new anchor take effect.
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.bcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			} else {

				// Losing focus commits the typed text. Any non-empty text, including whitespace
				// only, becomes one item. Empty text commits nothing.
				if (mCc.getText().toString().length() > 0) {

					// The text must be read before setText("") clears the field. Swapping the two
					// lines would create an item with empty text.
					MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
					mCc.setText("");
					mCcPesrons.add(mPesrons);
					// The last argument is 2 here and 3 in the Bcc handler.
					onViewMeasure(mCcLayerContentLayer, mPesrons, 2);
				}
			}
		}

	};
	/**
	 * Same as the Cc handler but for Bcc. Committed text goes to mBccPesrons.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener5 = new View.OnFocusChangeListener()//密送
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = false;
				onBcc = true;
				onZhuti = false;
				onContent = false;
				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect2 != null) {
					lastselect2.setIsselect(false);
					lastselect2.reSetmTextView();
				}

				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}
				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.INVISIBLE);
				mBccAdd.setVisibility(View.VISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				if (unshowall == true) {
					unshowall = false;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.VISIBLE);
					mBccLayer.setVisibility(View.VISIBLE);
					mFajianTitle.setText("发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.bcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			} else {

				if (mBcc.getText().toString().length() > 0) {

					MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
					mBcc.setText("");
					mBccPesrons.add(mPesrons);
					onViewMeasure(mBccLayerContentLayer, mPesrons, 3);
				}
			}
		}

	};
	/**
	 * Focusing the subject unselects all four lastselect items, hides every add button, and
	 * collapses the Cc and Bcc rows into the sender title.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener3 = new View.OnFocusChangeListener()//主题内容改
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = false;
				onBcc = false;
				onZhuti = true;
				onContent = false;
				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect2 != null) {
					lastselect2.setIsselect(false);
					lastselect2.reSetmTextView();
				}

				if (lastselect3 != null) {
					lastselect3.setIsselect(false);
					lastselect3.reSetmTextView();
				}

				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}

				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.INVISIBLE);
				mBccAdd.setVisibility(View.INVISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				// This only runs on the expanded-to-collapsed change, so repeated focus does not
				// add the same rule again.
				if (unshowall == false) {
					unshowall = true;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.INVISIBLE);
					mBccLayer.setVisibility(View.INVISIBLE);
					mFajianTitle.setText("抄送/密送,发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			}
		}
	};
	/**
	 * Same collapse as the subject handler, triggered by focus on the body.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener4 = new View.OnFocusChangeListener()//内容改
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = true;
				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect2 != null) {
					lastselect2.setIsselect(false);
					lastselect2.reSetmTextView();
				}

				if (lastselect3 != null) {
					lastselect3.setIsselect(false);
					lastselect3.reSetmTextView();
				}
				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}

				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.INVISIBLE);
				mBccAdd.setVisibility(View.INVISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);

				if (unshowall == false) {
					unshowall = true;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.INVISIBLE);
					mBccLayer.setVisibility(View.INVISIBLE);
					mFajianTitle.setText("抄送/密送,发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			}
		}
	};
	/**
	 * The tap toggles the keyboard for the recipient field. The first tap sets onShoujian, focuses
	 * the field and forces the keyboard up. The next tap clears the flag and keeps the field
	 * focused, but hides the keyboard.
	 */
	private View.OnClickListener onEditclicklisten1 = new View.OnClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {

			if (onShoujian == false) {
				onShoujian = true;
				onLcc = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				mShoujian.requestFocus();
				mLcc.clearFocus();
				mBcc.clearFocus();
				mCc.clearFocus();
				mZhuti.clearFocus();
				mContent.clearFocus();
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				isFujian = false;

				// With SHOW_FORCED the keyboard is not hidden implicitly. The else branch is the
				// only place in this listener that hides it.
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mShoujian, InputMethodManager.SHOW_FORCED);
			} else {
				onShoujian = false;
				onLcc = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				mShoujian.requestFocus();
				mLcc.clearFocus();
				mBcc.clearFocus();
				mCc.clearFocus();
				mZhuti.clearFocus();
				mContent.clearFocus();
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				isFujian = false;

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
			}
		}
	};
	/**
	 * Same toggle as onEditclicklisten1, applied to mLcc and onLcc.
	 */
	private View.OnClickListener onEditclicklisten12 = new View.OnClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			if (onLcc == false) {
				onLcc = true;
				onShoujian = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				mShoujian.clearFocus();
				mLcc.requestFocus();
				mBcc.clearFocus();
				mCc.clearFocus();
				mZhuti.clearFocus();
				mContent.clearFocus();
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				isFujian = false;

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
			} else {
				onLcc = false;
				onShoujian = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				mShoujian.clearFocus();
				mLcc.requestFocus();
				mBcc.clearFocus();
				mCc.clearFocus();
				mZhuti.clearFocus();
				mContent.clearFocus();
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				isFujian = false;

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
			}
		}
	};
	/**
	 * Same toggle for mCc and onCc. If mOnFocusChangeListener2 is attached to mCc, it sets onCc to
	 * true again whenever mCc gains focus.
	 */
	private View.OnClickListener onEditclicklisten2 = new View.OnClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			if (onCc == false) {
				onShoujian = false;
				onLcc = false;
				onCc = true;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				mShoujian.clearFocus();
				mBcc.clearFocus();
				mLcc.clearFocus();
				mCc.requestFocus();
				mZhuti.clearFocus();
				mContent.clearFocus();
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				isFujian = false;

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);
			} else {
				onShoujian = false;
				onLcc = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				mShoujian.clearFocus();
				mBcc.clearFocus();
				mLcc.clearFocus();
				mCc.requestFocus();
				mZhuti.clearFocus();
				mContent.clearFocus();
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				isFujian = false;

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
			}
		}
	};

}
