/*
 * Hosts the document screen, where one activity switches between a folder browser (fragment index
 * 0) and a transfer list (fragment index 1) and owns the selection, rename, delete and download
 * actions both use. Clicks, broadcasts and network results are not handled in place; they post
 * integer event codes to MainDocumentHandler, which calls back into the activity or forwards to a
 * fragment's handler on the main thread. The current folder is held in the get* query fields and
 * the static mNetPathItems stack: addData pushes an entry for each newly loaded folder, and
 * getBackDocument pops one and reloads the folder below it. Service progress broadcasts reach
 * MainReceiver, which turns them into handler messages based on the visible tab.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.FragmentTabAdapter;
import com.bribevan.application.CrashHandler;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.DocumentItem;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.NetPathItem;
import com.bribevan.fragment.DocumentFragment;
import com.bribevan.fragment.DownloadFragment;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetListTask;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own gesture and touch listener, so one GestureDetector sees both the root
 * layout's touches and every event passing through dispatchTouchEvent; the View.OnClickListener
 * callback itself does nothing, and each button gets a dedicated listener field instead.
 */
public class MainDocumentActivity extends FragmentActivity implements
		View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Created at field initialisation, before onCreate, because the listener fields below already
	 * post to it; it keeps only a weak reference back to this activity, so queued messages do not
	 * pin a finished activity.
	 */
	private MainDocumentHandler mHandler = new MainDocumentHandler(this);
	/**
	 * Filled in onCreate in a fixed order: index 0 is a DocumentFragment and index 1 a
	 * DownloadFragment; every cast of get(0) or get(1) in this class depends on that order.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private MainReceiver myReceiver;
	private ActionBar mActionBar;
	private FragmentTabAdapter tabAdapter;
	private Dialog waitDialog;
	/**
	 * Entries of the folder currently shown; addData clears and rebuilds it on each listing, and
	 * the selection flags on its items are the browse-mode selection.
	 */
	private ArrayList<DocumentItem> mDocumentItems = new ArrayList<DocumentItem>();
	/**
	 * Search results; whenever showsearch is true, select-all, cancel, rename, download and delete
	 * act on this list instead of mDocumentItems. The setter replaces the list object rather than
	 * copying into it.
	 */
	private ArrayList<DocumentItem> mDocumentSearchItems = new ArrayList<DocumentItem>();
	/**
	 * Index of the visible tab as passed to tabAdapter.onCheckedChanged: 0 is the document
	 * browser, 1 the transfer list. MainReceiver and several handler cases branch on it.
	 */
	private int tebId = 0;
	private Animation showActionUp;
	private Animation hideActionUp;
	private Animation showActionDown;
	private Animation hideActionDown;
	private ImageView mImgYunpan;
	private ImageView mImgDetial;
	private TextView mTxtYunpan;
	private TextView mTxtDetial;
	private RelativeLayout mShade;
	private RelativeLayout mOther;

	/**
	 * Parameters of the folder being listed (getOwnerType, getParentID, getOwnerID, getShared
	 * below), set by setgetdata or restored by getBackDocument and sent by getNetDocument and
	 * deleteItem; while getOwnerType is empty deleteItem refuses to delete in browse mode.
	 */
	private String getOwnerType = "";
	private String getParentID = "";
	private String getOwnerID = "";
	private String getRecordID = "";
	/**
	 * Title of the folder being opened; addData copies it into the NetPathItem it pushes, and
	 * setTitle later shows it.
	 */
	private String getName = "文档";
	private DowanloadManager mDowanloadManager;
	private boolean getShared = false;
	/**
	 * True only while the upload chooser layer is shown (set by showLayer, cleared by hideLayer);
	 * setyunpan and setdetial do nothing while it is true.
	 */
	private boolean isupload = false;
	/**
	 * Latched from getShared when the path stack holds exactly one entry, then copied into every
	 * NetPathItem pushed after it.
	 */
	private boolean issharelist;
	private boolean showsearch = false;
	/**
	 * Toggled by mSelectAll to decide whether the next click selects or clears everything;
	 * EVENT_HIDE_BUTTOM_LAYER resets it to false.
	 */
	public boolean isSelectedall = false;
	/**
	 * Guards mMsgReceiver so it is registered at most once and unregistered only when registered;
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * Counts offline back attempts in getBackDocument: the first only shows a toast and sets it to
	 * 1, the second opens the exit dialog and resets it to 0.
	 */
	private int netfail = 0;
	/**
	 * Number of selected entries in the active list. Rename works only when it is exactly 1 and
	 * the rename menu item is dimmed when it is above 1; getnowdatacount and getnowserchcount
	 * recompute it from the item flags.
	 */
	private int selectcount = 0;
	public static final String LOGIN_FLAG = "LoginFlag";
	public static final String LOGIN_INFO = "login_info";

	/**
	 * Breadcrumb stack of visited folders, whose last entry is the folder on screen. It is static,
	 * so it outlives this instance; onCreate and onDestroy both clear it to avoid inheriting a
	 * stale path.
	 */
	public static ArrayList<NetPathItem> mNetPathItems = new ArrayList<NetPathItem>();
	private LinearLayout buttomLayer;
	private LinearLayout buttomLayerd;
	private LinearLayout buttomLayern;
	private LinearLayout mlayoutHead;
	private RelativeLayout mPicture;
	private RelativeLayout mVideo;
	private RelativeLayout mAllFile;
	private RelativeLayout mBtnYunpan;
	private RelativeLayout mBtnDetial;
	private RelativeLayout mBtnDown;
	private RelativeLayout mBtnDelete;
	private RelativeLayout mBtnDownDelete;
	private RelativeLayout mBtnDownCancle;
	private RelativeLayout mBtnCancle;
	private RelativeLayout mBtnMore;
	private RelativeLayout mmenu;
	private RelativeLayout mReneme;
	private ImageView mrenemeicon;
	private TextView renametext;
	/**
	 * Handler event codes used with mHandler's switch; each value must stay distinct from the
	 * others in this class or the switch would route a message to the wrong case.
	 */
	public static final int EVENT_ALL = 422;
	public static final int EVENT_UPDATA_TITLE = 408;
	public static final int EVENT_UPLOAD_FAIL = 416;

	/**
	 * Relative server paths handed to InternetOperations.createURLString together with a UTF-8
	 * url-encoded query string built from NameValuePairs.
	 */
	public static final String HTTP_DELETE_PATH = "App/Document/Delete.html";
	public static final String HTTP_DOWNLOAD_PATH = "App/Document/Download.html";
	public static final String HTTP_DOCUMENT_PATH = "App/Document/Catalogue.html";
	public static final String HTTP_DOCUMENT_RENAME = "App/Document/ReName.html";
	/**
	 * Static mode flags: edit is true while the document selection bar (buttomLayer) is shown,
	 * dedit while the transfer edit bar (buttomLayerd) is shown. Being static they survive the
	 * instance, so onDestroy resets them.
	 */
	public static boolean edit = false;
	public static boolean dedit = false;
	public static final int EVENT_SHOW_DOWNPAGE = 410;
	public static final int EVENT_SHOW_UPPAGE = 411;
	public static final int HID_EDIT = 404;
	public static final int SHOW_DEIT = 403;
	public static final int EVENT_SHOW_LAYER = 401;
	public static final int EVENT_HIDE_LAYER = 402;
	public static final int EVENT_DOWNLOAD_START = 405;
	public static final int EVENT_SHOW_BUTTOM_LAYER = 406;
	public static final int EVENT_HIDE_BUTTOM_LAYER = 407;
	public static final int EVENT_SHOW_UPDATADOWN = 412;
	public static final int EVENT_SHOW_UPDATAUP = 413;
	public static final int EVENT_UPDATADOWN_FINISH = 414;
	public static final int EVENT_UPDATAUP_FINISH = 415;
	public static final int EVENT_INIT_DOWNLOAD_DATA = 418;
	public static final int EVENT_INIT_DOWNLOAD_GET_FILE_FAIL = 419;
	public static final int EVENT_PICTURE = 420;
	public static final int EVENT_VIDEO = 421;
	public static final int EVENT_HID_PICTURE = 423;
	public static final int EVENT_HID_VIDEO = 424;
	public static final int EVENT_CANNOT_DELETE = 409;
	public static final int EVENT_HID_ALL = 425;
	public static final int EVENT_SET_START = 417;
	public static final int EVENT_BEGIN_DEIT = 427;
	public static final int EVENT_CANCLE_DEIT = 428;
	public static final int EVENT_INIT_DATA = 429;
	public static final int EVENT_RENAME_SUCCESS = 430;
	public static final int EVENT_RENAME_FAIL = 431;
	public static final int EVENT_SET_YUNPAN = 432;
	public static final int EVENT_SET_CHUANSHU = 433;
	public static final int EVENT_DO_DELETE = 434;
	/**
	 * Attached to the shade behind the upload layer; a tap there closes the layer only while it is
	 * open and is ignored otherwise.
	 */
	private View.OnClickListener mOthers = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (isupload) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_HIDE_LAYER);
				}
			}
		}
	};

	/**
	 * Right action-bar button on the document tab: opens the upload chooser when closed and closes
	 * it when open, both through the handler.
	 */
	private View.OnClickListener mUpload = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (!isupload) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_SHOW_LAYER);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_HIDE_LAYER);
				}
			}
		}
	};

	private GestureDetector mGestureDetector;

	/**
	 * addDownload runs synchronously and reads the selection flags before EVENT_HIDE_BUTTOM_LAYER
	 * is handled, because hidEdit clears every flag when that message arrives.
	 */
	private View.OnClickListener mDowanload = new View.OnClickListener() {
		public void onClick(View arg0) {
			addDownload();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_HIDE_BUTTOM_LAYER);
			}

		}
	};

	private View.OnClickListener mMove = new View.OnClickListener() {
		public void onClick(View arg0) {
		}
	};

	/**
	 * Deletion is confirmed first; only the positive button posts EVENT_DO_DELETE, which runs
	 * deleteItem, while the negative button has no listener and just dismisses the dialog.
	 */
	private View.OnClickListener mDelete = new View.OnClickListener() {// 删除文档
		public void onClick(View arg0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					MainDocumentActivity.this);
			// 创建对话框
			builder.setMessage("是否删除选中文件或文件夹？");
			builder.setTitle("提示");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							mHandler.sendEmptyMessage(EVENT_DO_DELETE);
						}
					});
			builder.create().show();

		}
	};

	private View.OnClickListener mUpPicture = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_PICTURE);
			}
		}
	};

	private View.OnClickListener mUpVideo = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_VIDEO);
			}
		}
	};

	private View.OnClickListener mUpAllfile = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_ALL);
			}
		}
	};

	/**
	 * Page 0 of the DownloadFragment's pager holds the download list and any other page the upload
	 * list; the matching list is fully selected in DowanloadManager and refreshed before
	 * editDownload opens the edit bar.
	 */
	private View.OnClickListener mEditDownload = new View.OnClickListener() {
		public void onClick(View v) {
			DownloadFragment mDownloadFragment = (DownloadFragment) fragments
					.get(1);
			if (mDownloadFragment.getmViewPager().getCurrentItem() == 0) {
				DowanloadManager.getInstance().selectAllDown();
				mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
			} else {
				DowanloadManager.getInstance().selectAllUp();
				mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
			}
			editDownload();

		}
	};
	/**
	 * Closes the transfer edit bar through cancelEdit, which also clears both selections in
	 * DowanloadManager.
	 */
	private View.OnClickListener mCancleEditDownload = new View.OnClickListener() {
		public void onClick(View v) {
			cancelEdit();

		}
	};
	/**
	 * After confirmation the delete is handed to the DownloadFragment, choosing the download or
	 * upload event from the pager's current page, so the fragment performs the removal on its own
	 * list.
	 */
	private View.OnClickListener mDeleteDownload = new View.OnClickListener() {// 删除文档
		public void onClick(View arg0) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					MainDocumentActivity.this);
			// 创建对话框
			builder.setMessage("是否删除选中文件?");
			builder.setTitle("提示");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							DownloadFragment mDownloadFragment = (DownloadFragment) fragments
									.get(1);
							if (mDownloadFragment.getmViewPager()
									.getCurrentItem() == 0) {
								mDownloadFragment.getmHandler().sendEmptyMessage(
										DownloadFragment.EVENT_DELETE_DOWNLOAD);
							} else {
								mDownloadFragment.getmHandler().sendEmptyMessage(
										DownloadFragment.EVENT_DELETE_UPLOAD);
							}
						}
					});
			builder.create().show();

		}
	};

	/**
	 * Direction of the next mSelectDownloadAll click: true selects everything on the visible
	 * transfer page and flips to false, false clears that page and flips back; editDownload sets
	 * it to true.
	 */
	private boolean isselectall = false;
	private View.OnClickListener mSelectDownloadAll = new View.OnClickListener() {
		public void onClick(View v) {
			if (isselectall) {
				AppUtils.setRightBtnText(mActionBar, mSelectDownloadAll, "全不选");
				isselectall = false;
				DownloadFragment mDownloadFragment = (DownloadFragment) fragments
						.get(1);
				if (mDownloadFragment.getmViewPager().getCurrentItem() == 0) {
					DowanloadManager.getInstance().selectAllDown();
					mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
				} else {
					DowanloadManager.getInstance().selectAllUp();
					mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
				}
			} else {
				AppUtils.setRightBtnText(mActionBar, mSelectDownloadAll, "全选");
				isselectall = true;
				DownloadFragment mDownloadFragment = (DownloadFragment) fragments
						.get(1);
				if (mDownloadFragment.getmViewPager().getCurrentItem() == 0) {
					DowanloadManager.getInstance().clearDownSelect();
					mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
				} else {
					DowanloadManager.getInstance().clearUpSelect();
					mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
				}
			}
		}
	};
	/**
	 * Static so code outside this instance can reach it; setdetial hides it whenever the transfer
	 * tab is opened.
	 */
	public static RelativeLayout mnew;

	/**
	 * Tab buttons post to the handler rather than switching directly, so the switch runs on the
	 * next pass of the main message loop via EVENT_SET_YUNPAN or EVENT_SET_CHUANSHU.
	 */
	public View.OnClickListener mYunpanListener = new View.OnClickListener() {
		public void onClick(View v) {
			mHandler.sendEmptyMessage(EVENT_SET_YUNPAN);
		}
	};

	public View.OnClickListener mDetialListener = new View.OnClickListener() {
		public void onClick(View v) {
			mHandler.sendEmptyMessage(EVENT_SET_CHUANSHU);
		}
	};
	/**
	 * Same decision tree as the hardware back key in onKeyDown. With no overlay showing, it leaves
	 * search, then goes up one folder or finishes the activity; otherwise it closes only the first
	 * visible overlay, checked in the order upload layer, selection bar, transfer edit bar.
	 */
	private View.OnClickListener mBackListener = new View.OnClickListener() {
		public void onClick(View v) {// 返回
			if (mlayoutHead.getVisibility() == View.INVISIBLE
					&& buttomLayer.getVisibility() == View.INVISIBLE && buttomLayerd.getVisibility() == View.INVISIBLE) {
				if (tebId == 0) {
					if (showsearch) {
						showsearch = false;
						DocumentFragment mDocumentFragment = (DocumentFragment) fragments
								.get(0);
						mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_SHOWDATA);
					}

					// Going up needs a parent entry: with a path of [root, A, B] (size 3)
					// getBackDocument reloads A, while with only [root] the activity finishes.
					if (mNetPathItems.size() > 1) {
						getBackDocument();
					} else {
						dofinish();
					}
				} else {
					dofinish();
				}
			} else {
				if (mlayoutHead.getVisibility() == View.VISIBLE) {
					AppUtils.hidBack(mActionBar);
					AppUtils.setBackListenr(mActionBar, mBackListener);
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_HIDE_LAYER);
					}
				} else if (buttomLayer.getVisibility() == View.VISIBLE) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_HIDE_BUTTOM_LAYER);
					}
				} else if (buttomLayerd.getVisibility() == View.VISIBLE) {
					if (dedit) {
						dedit = false;
						AppUtils.setRightBtnText(mActionBar, mEditDownload, "编辑");
						AppUtils.hidBack(mActionBar);
						DowanloadManager.getInstance().setIsedit(false);
						DowanloadManager.getInstance().clearDownSelect();
						DowanloadManager.getInstance().clearUpSelect();
						buttomLayerd.startAnimation(hideActionDown);
						buttomLayerd.setVisibility(View.INVISIBLE);
						buttomLayern.setEnabled(true);
						DownloadFragment mDownloadFragment = (DownloadFragment) fragments
								.get(1);
						mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
						mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
					}

				}
			}
		}
	};

	/**
	 * Marks every item of the active list and sets selectcount to its size, so with 5 results
	 * selectcount becomes 5 and rename stays unavailable; the second click clears all flags,
	 * zeroes the count and asks the handler to hide the selection bar.
	 */
	private View.OnClickListener mSelectAll = new View.OnClickListener() {

		public void onClick(View v) {
			if (showsearch) {
				if (!isSelectedall) {
					isSelectedall = true;
					AppUtils.setRightBtnText(mActionBar, mSelectAll, "全不选");
					for (int i = 0; i < mDocumentSearchItems.size(); i++) {
						mDocumentSearchItems.get(i).setSelect(true);
					}
					selectcount = mDocumentSearchItems.size();
					DocumentFragment mDocumentFragment = (DocumentFragment) fragments
							.get(0);
					mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_UPDATASEARCH);
				} else {
					isSelectedall = false;
					AppUtils.setBackBtnText(mActionBar, mSelectAll, "全选");
					for (int i = 0; i < mDocumentSearchItems.size(); i++) {
						mDocumentSearchItems.get(i).setSelect(false);
					}
					selectcount = 0;
					DocumentFragment fragment = (DocumentFragment) fragments
							.get(0);
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_HIDE_BUTTOM_LAYER);
					}
				}
			} else {
				if (!isSelectedall) {
					isSelectedall = true;
					AppUtils.setRightBtnText(mActionBar, mSelectAll, "全不选");
					for (int i = 0; i < mDocumentItems.size(); i++) {
						mDocumentItems.get(i).setSelect(true);
					}
					selectcount = mDocumentItems.size();
					DocumentFragment mDocumentFragment = (DocumentFragment) fragments
							.get(0);
					mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_UPDATA_DATA);
				} else {
					isSelectedall = false;
					AppUtils.setBackBtnText(mActionBar, mSelectAll, "全选");
					for (int i = 0; i < mDocumentItems.size(); i++) {
						mDocumentItems.get(i).setSelect(false);
					}
					selectcount = 0;
					DocumentFragment fragment = (DocumentFragment) fragments
							.get(0);
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_HIDE_BUTTOM_LAYER);
					}
				}
			}

		}
	};

	/**
	 * Clears every selection flag of the active list, zeroes the count, and hides the bar;
	 * EVENT_HIDE_BUTTOM_LAYER only acts while edit is true.
	 */
	private View.OnClickListener mSelectCancle = new View.OnClickListener() {
		public void onClick(View v) {
			if (showsearch) {
				for (int i = 0; i < mDocumentSearchItems.size(); i++) {
					mDocumentSearchItems.get(i).setSelect(false);
				}
				selectcount = 0;
				if (mHandler != null) {
					mHandler.sendEmptyMessage(EVENT_HIDE_BUTTOM_LAYER);
				}
			} else {
				for (int i = 0; i < mDocumentItems.size(); i++) {
					mDocumentItems.get(i).setSelect(false);
				}
				selectcount = 0;
				if (mHandler != null) {
					mHandler.sendEmptyMessage(EVENT_HIDE_BUTTOM_LAYER);
				}
			}

		}
	};

	/**
	 * Rename is only offered when exactly one item is selected; the loops keep the last selected
	 * entry, which with selectcount at 1 is the only one.
	 */
	private View.OnClickListener mSelectRenemae = new View.OnClickListener() {
		public void onClick(View v) {// 重命名
			if (selectcount == 1) {
				DocumentItem mdocumentItem = null;
				if (isShowsearch()) {
					for (int i = 0; i < mDocumentSearchItems.size(); i++) {
						if (mDocumentSearchItems.get(i).isSelect()) {
							mdocumentItem = mDocumentSearchItems.get(i);
						}
					}
				} else {
					for (int i = 0; i < mDocumentItems.size(); i++) {
						if (mDocumentItems.get(i).isSelect()) {
							mdocumentItem = mDocumentItems.get(i);
						}
					}
				}
				if (mdocumentItem != null) {
					// Entries of type 200, which addData builds from the Data array, are renamed
					// with IsCatalogue true and the typed name unchanged; other entries keep their
					// extension.
					if (mdocumentItem.getmType() == 200) {
						final EditText et = new EditText(
								MainDocumentActivity.this);
						final String recordid = mdocumentItem.getRecordID();
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainDocumentActivity.this);
						builder.setView(et);
						builder.setTitle("重命名");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										if (et.getText().length() > 0) {
											rename(recordid, et.getText()
													.toString(), true);
										} else {
											AppUtils.showMessage(
													MainDocumentActivity.this,
													"请输入文件名");
										}
									}
								});
						builder.show();
					} else {
						final EditText et = new EditText(
								MainDocumentActivity.this);
						final String recordid = mdocumentItem.getRecordID();
						// keep the original extension, if there is one
						String end = "";
						String oldName = mdocumentItem.getmName();
						// Extension is everything from the last dot: "report.v2.pdf" gives ".pdf",
						// so typing "summary" sends "summary.pdf"; a name with no dot leaves end
						// empty and the typed name is sent as is.
						if (oldName.lastIndexOf(".") != -1) {
							end = oldName.substring(oldName.lastIndexOf("."));
						}
						final String ends = end;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainDocumentActivity.this);
						builder.setView(et);
						builder.setTitle("重命名");
						builder.setNegativeButton("取消", null);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										if (et.getText().length() > 0) {
											rename(recordid, et.getText()
													.toString(), ends, false);
										} else {
											AppUtils.showMessage(
													MainDocumentActivity.this,
													"请输入文件名");
										}
									}
								});
						builder.show();
					}
				}
			}
			// Runs right after the dialog is shown, not after it is confirmed, so the selection
			// and bar are cleared either way; the dialog's callback still works because it
			// captured recordid and ends as final locals.
			hidEdit();
		}
	};

	/**
	 * Toggles the "more" menu; before showing it, the rename icon and label are dimmed (alpha 100
	 * of 255) when more than one item is selected and shown at full opacity otherwise.
	 */
	private View.OnClickListener mSelectMore = new View.OnClickListener() {
		public void onClick(View v) {// 更多
			if (mmenu.getVisibility() == View.VISIBLE) {
				mmenu.setVisibility(View.INVISIBLE);
			} else {
				if (selectcount > 1) {
					mrenemeicon
							.setImageResource(R.drawable.edit_tools_rename_disable);
					renametext.setTextColor(Color.argb(100, 255, 255, 255));
				}else
				{
					mrenemeicon
							.setImageResource(R.drawable.edit_tools_rename);
					renametext.setTextColor(Color.argb(255, 255, 255, 255));
				}
				mmenu.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Order matters here: initView must find the views before registerCallback attaches listeners
	 * and before the tab colours are set, and both fragments must be in the list before
	 * FragmentTabAdapter is built and told to show tab 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_main_document);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_main_document);
		// mNetPathItems is static, so a path left by an earlier instance is dropped before the
		// first listing pushes the root entry.
		mNetPathItems.clear();
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = this.getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "文档");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar, mUpload, "上传");

		// The service intent is kept in CrashHandler.mServiceIntent2 so onDestroy can stop the
		// same service it started here with type 5.
		CrashHandler.mServiceIntent2 = new Intent(this, DownloadService.class);
		CrashHandler.mServiceIntent2.putExtra("type", 5);
		startService(CrashHandler.mServiceIntent2);
		waitDialog = AppUtils.createLoadingDialog(this);
		initView();
		myReceiver = new MainReceiver(this);
		// These action strings must match, character for character, both the broadcasts the
		// download service sends and the comparisons in MainReceiver.onReceive; an action missing
		// here is never delivered to the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(String.valueOf("updata_download"));
		filter.addAction(String.valueOf("updata_download_finish"));
		filter.addAction(String.valueOf("updata_upload"));
		filter.addAction(String.valueOf("updata_uoload_finish"));
		filter.addAction(String.valueOf("show_start"));
		filter.addAction(String.valueOf("get_flie_fail"));
		filter.addAction(String.valueOf("upload_fail"));
		registerReceiver(myReceiver, filter);
		fragments.add(new DocumentFragment());
		fragments.add(new DownloadFragment());
		registerCallback();
		tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content);
		tabAdapter.onCheckedChanged(tebId);
		mImgYunpan.setImageResource(R.drawable.yunpans);
		mImgDetial.setImageResource(R.drawable.detial);
		mTxtYunpan.setTextColor(Color.rgb(49, 153, 212));
		mTxtDetial.setTextColor(Color.rgb(94, 94, 94));
	}

	/**
	 * Analytics and push pauses are paired with the resume calls at the end of onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		/** 友盟 **/
		MobclickAgent.onPause(this);
		/** 极光 **/
		JPushInterface.onPause(this);

	}

	/**
	 * Same dimming rule as mSelectMore, for refreshing the rename entry after the selection count
	 * changes while the menu may already be open.
	 */
	public void setMoreselect() {
		if (selectcount > 1) {
			mrenemeicon
					.setImageResource(R.drawable.edit_tools_rename_disable);
			renametext.setTextColor(Color.argb(100, 255, 255, 255));
		}else
		{
			mrenemeicon
					.setImageResource(R.drawable.edit_tools_rename);
			renametext.setTextColor(Color.argb(255, 255, 255, 255));
		}
	}

	public int getSelectcount() {
		return selectcount;
	}

	public void setSelectcount(int selectcount) {
		this.selectcount = selectcount;
	}

	/**
	 * Recounts by scanning the search results, so the value stays correct after individual items
	 * are toggled by the fragment.
	 */
	public void getnowserchcount() {
		selectcount = 0;
		for (int i = 0; i < mDocumentSearchItems.size(); i++) {
			if (mDocumentSearchItems.get(i).isSelect()) {
				selectcount += 1;
			}
		}
	}

	/**
	 * Browse-mode counterpart of getnowserchcount, scanning mDocumentItems.
	 */
	public void getnowdatacount() {
		selectcount = 0;
		for (int i = 0; i < mDocumentItems.size(); i++) {
			if (mDocumentItems.get(i).isSelect()) {
				selectcount += 1;
			}
		}
	}

	/**
	 * Looks up every view and loads the four slide animations once; all later show and hide
	 * methods reuse these Animation objects.
	 */
	private void initView() {
		buttomLayer = (LinearLayout) findViewById(R.id.mian_buttom_layer_select);
		buttomLayern = (LinearLayout) findViewById(R.id.mian_buttom_layer);
		buttomLayerd = (LinearLayout) findViewById(R.id.mian_buttom_layer_delete);
		mImgYunpan = (ImageView) findViewById(R.id.mian_img_yunpan);
		mImgDetial = (ImageView) findViewById(R.id.mian_img_detial);
		mTxtYunpan = (TextView) findViewById(R.id.mian_buttom_yunpan_text);
		mTxtDetial = (TextView) findViewById(R.id.mian_buttom_detial_text);
		mBtnYunpan = (RelativeLayout) findViewById(R.id.mian_buttom_yunpan);
		mBtnDetial = (RelativeLayout) findViewById(R.id.mian_buttom_detial);
		mlayoutHead = (LinearLayout) findViewById(R.id.headimf);
		mPicture = (RelativeLayout) findViewById(R.id.picturelayer);
		mVideo = (RelativeLayout) findViewById(R.id.videolayer);
		mAllFile = (RelativeLayout) findViewById(R.id.allfilelayer);
		mBtnDown = (RelativeLayout) findViewById(R.id.mian_buttom_down);
		mBtnDelete = (RelativeLayout) findViewById(R.id.mian_buttom_delete);
		mBtnCancle = (RelativeLayout) findViewById(R.id.mian_buttom_cancle);
		mBtnMore = (RelativeLayout) findViewById(R.id.mian_buttom_more);
		mBtnDownDelete = (RelativeLayout) findViewById(R.id.mian_buttom_download_delete);
		mBtnDownCancle = (RelativeLayout) findViewById(R.id.mian_buttom_download_cancle);
		showActionUp = AnimationUtils
				.loadAnimation(this, R.anim.slide_in_top);
		hideActionUp = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_top);
		showActionDown = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_buttom);
		hideActionDown = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_buttom);
		mShade = (RelativeLayout) findViewById(R.id.shade);
		mOther = (RelativeLayout) findViewById(R.id.tab_content);
		mnew = (RelativeLayout) findViewById(R.id.mian_buttom_detial_new);
		mmenu = (RelativeLayout) findViewById(R.id.mian_more_layer_select);
		mReneme = (RelativeLayout) findViewById(R.id.mian_reneme_layer_select);
		mrenemeicon = (ImageView) findViewById(R.id.reneme_icon);
		renametext = (TextView) findViewById(R.id.mian_buttom_reneme_text);
	}

	/**
	 * Binds each bottom-bar, tab and menu view to its listener field; only views found by initView
	 * may be used here.
	 */
	private void registerCallback() {
		mBtnYunpan.setOnClickListener(mYunpanListener);
		mBtnDetial.setOnClickListener(mDetialListener);
		mPicture.setOnClickListener(mUpPicture);
		mVideo.setOnClickListener(mUpVideo);
		mAllFile.setOnClickListener(mUpAllfile);
		mBtnDown.setOnClickListener(mDowanload);
		mBtnDelete.setOnClickListener(mDelete);
		mBtnDownDelete.setOnClickListener(mDeleteDownload);
		mShade.setOnClickListener(mOthers);
		mBtnCancle.setOnClickListener(mSelectCancle);
		mBtnMore.setOnClickListener(mSelectMore);
		mBtnDownCancle.setOnClickListener(mCancleEditDownload);
		mReneme.setOnClickListener(mSelectRenemae);
	}

	public boolean isShowsearch() {
		return showsearch;
	}

	public void setShowsearch(boolean showsearch) {
		this.showsearch = showsearch;
	}

	/**
	 * mMsgReceiver is registered again after startPhoto, startVideo or startAllFile unregistered
	 * it; isRegister keeps repeated resumes from registering it twice.
	 */
	@Override
	public void onResume() {
		Log.d("document", "resuamaaaaa");
		if (!isRegister) {
			Log.d("document", "resuambbbbb");
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		Intent mIntent = this.getIntent();
		Log.d("document", String.valueOf(mIntent.getIntExtra("pageid", 0)));
		// A launch intent carrying pageid 1 opens the transfer tab if the stored login flag is
		// true and logs the user out otherwise; the extra is removed so later resumes of the same
		// intent do not switch tabs again.
		if (this.getIntent().getIntExtra("pageid", 0) == 1) {
			Log.d("document", "resuamcccccc");
			mIntent.removeExtra("pageid");
			SharedPreferences sp = getSharedPreferences(LOGIN_INFO,
					Context.MODE_PRIVATE);
			boolean flag = sp.getBoolean(LOGIN_FLAG, false);
			if (flag) {
				// Both branches switch to tab 1 identically; the second first closes the upload
				// layer so it is not left open over the transfer list.
				if (!isupload) {
					tebId = 1;
					tabAdapter.onCheckedChanged(1);
					AppUtils.setTitle(mActionBar, "传输列表");
					AppUtils.hidBack(mActionBar);
					AppUtils.setRightBtnText(mActionBar, mEditDownload, "编辑");
					mImgYunpan.setImageResource(R.drawable.yunpan);
					mImgDetial.setImageResource(R.drawable.detials);
					mTxtYunpan.setTextColor(Color.rgb(94, 94, 94));
					mTxtDetial.setTextColor(Color.rgb(49, 153, 212));
				} else {
					hideLayer();
					tebId = 1;
					tabAdapter.onCheckedChanged(1);
					AppUtils.setTitle(mActionBar, "传输列表");
					AppUtils.hidBack(mActionBar);
					AppUtils.setRightBtnText(mActionBar, mEditDownload, "编辑");
					mImgYunpan.setImageResource(R.drawable.yunpan);
					mImgDetial.setImageResource(R.drawable.detials);
					mTxtYunpan.setTextColor(Color.rgb(94, 94, 94));
					mTxtDetial.setTextColor(Color.rgb(49, 153, 212));
				}
			}else {
				AppUtils.exitLogin(this);
			}
			Log.d("document", "resuamddddd");
		}
		Log.d("document", "resuameeeee");
		super.onResume();
		/** 友盟 **/
		MobclickAgent.onResume(this);
		/** 极光 **/
		JPushInterface.onResume(this);
	}

	/**
	 * Replacing the stored intent lets the following onResume read a pageid extra from a relaunch
	 * of this already running activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Switches back to the document tab and restores the folder title from the path stack and the
	 * upload button; nothing happens while the upload layer is open.
	 */
	private void setyunpan() {
		if (!isupload) {
			tebId = 0;
			tabAdapter.onCheckedChanged(0);
			setTitle();
			AppUtils.hidBack(mActionBar);
			AppUtils.setBackListenr(mActionBar, mBackListener);
			AppUtils.setRightBtnText(mActionBar, mUpload, "上传");
			mImgYunpan.setImageResource(R.drawable.yunpans);
			mImgDetial.setImageResource(R.drawable.detial);
			mTxtYunpan.setTextColor(Color.rgb(49, 153, 212));
			mTxtDetial.setTextColor(Color.rgb(94, 94, 94));
		}
	}

	/**
	 * Switches to the transfer tab, puts the edit action on the right button and hides mnew;
	 * nothing happens while the upload layer is open.
	 */
	private void setdetial() {
		if (!isupload) {
			tebId = 1;
			tabAdapter.onCheckedChanged(1);
			AppUtils.setTitle(mActionBar, "传输列表");
			AppUtils.hidBack(mActionBar);
			AppUtils.setRightBtnText(mActionBar, mEditDownload, "全选");
			mImgYunpan.setImageResource(R.drawable.yunpan);
			mImgDetial.setImageResource(R.drawable.detials);
			mTxtYunpan.setTextColor(Color.rgb(94, 94, 94));
			mTxtDetial.setTextColor(Color.rgb(49, 153, 212));
			mnew.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Static nested class holding only a WeakReference, so a pending message does not keep the
	 * activity alive; once the activity has been collected, messages are dropped without action.
	 */
	public static class MainDocumentHandler extends Handler {
		WeakReference<MainDocumentActivity> mActivity;

		MainDocumentHandler(MainDocumentActivity activity) {
			mActivity = new WeakReference<MainDocumentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainDocumentActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
					case EVENT_SHOW_LAYER:
						theActivity.showLayer();
						break;
					case EVENT_HIDE_LAYER:
						theActivity.hideLayer();
						break;
					case EVENT_DOWNLOAD_START:
						Intent mIntent = new Intent(theActivity,
								DownloadService.class);
						mIntent.putExtra("type", 0);
						theActivity.startService(mIntent);
						break;

					case EVENT_SHOW_BUTTOM_LAYER:
						theActivity.showEdit();
						break;

					// Only acts while the selection bar is in edit mode, so repeated hide requests
					// are harmless; it also resets isSelectedall so the next select-all click
					// selects again.
					case EVENT_HIDE_BUTTOM_LAYER:
						if (edit) {
							theActivity.isSelectedall = false;
							theActivity.hidEdit();
						}
						break;
					case EVENT_UPDATA_TITLE:
						theActivity.setTitle();
						break;
					// deleteItem shows the wait dialog before posting this, so it is hidden here
					// before the message is shown.
					case EVENT_CANNOT_DELETE:
						theActivity.waitDialog.hide();
						if (theActivity.mHandler != null) {
							theActivity.mHandler.removeMessages(0);
						}
						AppUtils.showMessage(theActivity, "此处文件不可删除");
						break;
					// Switching between the download and upload pages always ends any transfer
					// edit mode, since the selections belong to the page being left.
					case EVENT_SHOW_DOWNPAGE:// 显示下载列表
						DownloadFragment mDownloadFragment = (DownloadFragment) theActivity.fragments
								.get(1);
						mDownloadFragment.showDownpage();
						theActivity.cancelEdit();
						break;

					case EVENT_SHOW_UPPAGE:// 显示上传列表
						DownloadFragment mDownloadFragment1 = (DownloadFragment) theActivity.fragments
								.get(1);
						mDownloadFragment1.showUppage();
						theActivity.cancelEdit();
						break;

					case EVENT_SHOW_UPDATADOWN:
						((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendEmptyMessage(
								DownloadFragment.EVENT_UPDATA_DOWN);
						break;
					case EVENT_SHOW_UPDATAUP:
						((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendEmptyMessage(
								DownloadFragment.EVENT_UPDATA_UP);
						break;
					// On the document tab the finished URL goes straight to
					// DowanloadManager.initDownload; on the transfer tab a new message with the
					// same URL is forwarded to DownloadFragment instead.
					case EVENT_UPDATADOWN_FINISH:
						if (theActivity.tebId == 0) {
							DowanloadManager.getInstance().initDownload((String) msg.obj);
						} else {
							Message msg1 = new Message();
							msg1.what = DownloadFragment.EVENT_UPDATA_DOWN_FINISH;
							msg1.obj = msg.obj;
							((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendMessage(
									msg1);
						}
						break;
					// On the document tab the manager reinitialises uploads and the folder list is
					// reloaded so the uploaded file appears; on the transfer tab the fragment is
					// told instead.
					case EVENT_UPDATAUP_FINISH:
						if (theActivity.tebId == 0) {
							DowanloadManager.getInstance().initUpload();
							((DocumentFragment) theActivity.fragments.get(0)).reflashlist();
						} else {
							((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendEmptyMessage(
									DownloadFragment.EVENT_UPDATA_UP_FINISH);
						}
						break;
					// The failed upload's id travels in obj; the transfer tab forwards it to the
					// fragment, while the document tab removes the entry from DowanloadManager
					// itself.
					case EVENT_UPLOAD_FAIL:
						AppUtils.showMessage(theActivity, "上传失败");
						if (theActivity.tebId == 1) {
							Log.d("UPLOAD_FINISH", "sendpage1");
							Message msg1 = new Message();
							msg1.obj = msg.obj;
							msg1.what = DownloadFragment.EVENT_UPLOAD_FAIL;
							((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendMessage(
									msg1);
						} else {
							Log.d("UPLOAD_FINISH", "sendpage2");
							DowanloadManager.getInstance().removeUploadfile((String) msg.obj);
						}
						break;
					case EVENT_SET_START:
						((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendEmptyMessage(
								DownloadFragment.EVENT_UPDATA_DOWN_FINISH);
						break;

					// The failed URL is removed through DowanloadManager on the document tab and
					// forwarded to the fragment under code 313 on the transfer tab.
					case EVENT_INIT_DOWNLOAD_GET_FILE_FAIL:
						if (theActivity.tebId == 0) {
							DowanloadManager.getInstance().removeFailDownload((String) msg.obj);
						} else {
							((DownloadFragment) theActivity.fragments.get(1)).getmHandler().sendMessage(
									Message.obtain(null, 313, msg.obj));
						}
						break;
					// Picture, video and all-file choices first close the upload layer, then open
					// the picker 100 ms later through a second message, so hideLayer runs before
					// the next activity starts.
					case EVENT_PICTURE:
						theActivity.hideLayer();
						if (theActivity.mHandler != null) {
							theActivity.mHandler.sendEmptyMessageDelayed(EVENT_HID_PICTURE, 100);
						}
						break;
					case EVENT_VIDEO:
						theActivity.hideLayer();
						if (theActivity.mHandler != null) {
							theActivity.mHandler.sendEmptyMessageDelayed(EVENT_HID_VIDEO, 100);
						}
						break;
					case EVENT_ALL:
						theActivity.hideLayer();
						if (theActivity.mHandler != null) {
							theActivity.mHandler.sendEmptyMessageDelayed(EVENT_HID_ALL, 100);
						}
						break;
					case EVENT_HID_VIDEO:
						theActivity.startVideo();
						break;
					case EVENT_HID_PICTURE:
						theActivity.startPhoto();
						break;
					case EVENT_HID_ALL:
						theActivity.startAllFile();
						break;
					// The folder list is reloaded only on the document tab, the one that shows the
					// renamed entry; both outcomes hide the wait dialog that rename showed.
					case EVENT_RENAME_SUCCESS:
						theActivity.waitDialog.hide();
						if (theActivity.tebId == 0) {
							((DocumentFragment) theActivity.fragments.get(0)).reflashlist();
						}
						AppUtils.showMessage(theActivity, "重命名成功");
						break;
					case EVENT_RENAME_FAIL:
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "重命名失败，请检查网络");
						break;
					case EVENT_SET_YUNPAN:
						theActivity.setyunpan();
						break;
					case EVENT_SET_CHUANSHU:
						theActivity.setdetial();
						break;
					case EVENT_DO_DELETE:
						theActivity.deleteItem();
						break;
				}
				super.handleMessage(msg);
			}
		}
	}

	private void dofinish() {
		this.finish();
	}

	/**
	 * Builds the query RecordID, Name and IsCatalogue and url-encodes it as UTF-8, so a name "a b"
	 * is sent as "a+b"; the NetTask reports back to mHandler with EVENT_RENAME_SUCCESS or
	 * EVENT_RENAME_FAIL, which hide the wait dialog.
	 */
	private void rename(String RecordID, String Name, boolean IsCatalogue) {
		if (InternetOperations.getInstance().checkNetWorkState(this)) {
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("RecordID", RecordID));
			nvps.add(new BasicNameValuePair("Name", Name));
			nvps.add(new BasicNameValuePair("IsCatalogue", String
					.valueOf(IsCatalogue)));
			String urlString = InternetOperations.getInstance().createURLString(
					HTTP_DOCUMENT_RENAME,
					URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetTask mNetTask = new NetTask(urlString, mHandler, this,
					EVENT_RENAME_SUCCESS);
			mNetTask.setmEvenFailCode(EVENT_RENAME_FAIL);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * File variant: the saved extension is appended before encoding, so "summary" and ".pdf" are
	 * sent as Name "summary.pdf" with IsCatalogue false.
	 */
	private void rename(String RecordID, String Name, String ends,
						boolean IsCatalogue) {
		if (InternetOperations.getInstance().checkNetWorkState(this)) {
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("RecordID", RecordID));
			nvps.add(new BasicNameValuePair("Name", Name + ends));
			nvps.add(new BasicNameValuePair("IsCatalogue", String
					.valueOf(IsCatalogue)));
			String urlString = InternetOperations.getInstance().createURLString(
					HTTP_DOCUMENT_RENAME,
					URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetTask mNetTask = new NetTask(urlString, mHandler, this,
					EVENT_RENAME_SUCCESS);
			mNetTask.setmEvenFailCode(EVENT_RENAME_FAIL);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * The back key is always consumed (returns true) and follows the same priority as
	 * mBackListener; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mkeyDown;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			mkeyDown = true;
			if (mlayoutHead.getVisibility() == View.INVISIBLE
					&& buttomLayer.getVisibility() == View.INVISIBLE && buttomLayerd.getVisibility() == View.INVISIBLE) {
				if (tebId == 0) {
					if (showsearch) {
						showsearch = false;
						DocumentFragment mDocumentFragment = (DocumentFragment) fragments
								.get(0);
						mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_SHOWDATA);
					}

					if (mNetPathItems.size() > 1) {
						getBackDocument();
					} else {
						dofinish();
					}
				} else {
					dofinish();
				}
			} else {
				if (mlayoutHead.getVisibility() == View.VISIBLE) {
					AppUtils.hidBack(mActionBar);
					AppUtils.setBackListenr(mActionBar, mBackListener);
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_HIDE_LAYER);
					}
				} else if (buttomLayer.getVisibility() == View.VISIBLE) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_HIDE_BUTTOM_LAYER);
					}
				} else if (buttomLayerd.getVisibility() == View.VISIBLE) {
					if (dedit) {
						dedit = false;
						AppUtils.setRightBtnText(mActionBar, mEditDownload, "编辑");
						AppUtils.hidBack(mActionBar);
						DowanloadManager.getInstance().setIsedit(false);
						DowanloadManager.getInstance().clearDownSelect();
						DowanloadManager.getInstance().clearUpSelect();
						buttomLayerd.startAnimation(hideActionDown);
						buttomLayerd.setVisibility(View.INVISIBLE);
						buttomLayern.setEnabled(true);
						DownloadFragment mDownloadFragment = (DownloadFragment) fragments
								.get(1);
						mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
						mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
					}

				}
			}
		} else {
			mkeyDown = super.onKeyDown(keyCode, event);
		}

		return mkeyDown;
	}

	/**
	 * Inner (non-static) receiver so it can read tebId and post to mHandler of the enclosing
	 * activity.
	 */
	class MainReceiver extends BroadcastReceiver {

		private Context context;

		public MainReceiver(Context context) {
			this.context = context;

		}

		public void registerAction(String action) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(action);
			MainDocumentActivity.this.registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// On the document tab only finish and failure actions matter; progress updates and
			// "show_start" are ignored because no transfer list is visible there.
			if (tebId == 0) {
				if (intent.getAction().equals("updata_download_finish")) {
					Message msg = new Message();
					msg.what = MainDocumentActivity.EVENT_UPDATADOWN_FINISH;
					// Extras are copied into the message obj so the handler can pass the URL on to
					// DowanloadManager or the fragment.
					msg.obj = new String(intent.getStringExtra("Url"));
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				} else if (intent.getAction().equals("updata_uoload_finish")) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_UPDATAUP_FINISH);
					}
				} else if (intent.getAction().equals("upload_fail")) {
					Message msg = new Message();
					msg.what = MainDocumentActivity.EVENT_UPLOAD_FAIL;
					msg.obj = intent.getStringExtra("rid");
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				} else if (intent.getAction().equals("get_flie_fail")) {
					Message msg = new Message();
					msg.what = MainDocumentActivity.EVENT_INIT_DOWNLOAD_GET_FILE_FAIL;
					msg.obj = new String(intent.getStringExtra("url"));
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				}
			} else {
				if (intent.getAction().equals("updata_download")) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_SHOW_UPDATADOWN);
					}
				} else if (intent.getAction().equals("updata_download_finish")) {
					Message msg = new Message();
					msg.what = MainDocumentActivity.EVENT_UPDATADOWN_FINISH;
					msg.obj = new String(intent.getStringExtra("Url"));
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				} else if (intent.getAction().equals("updata_upload")) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_SHOW_UPDATAUP);
					}
				} else if (intent.getAction().equals("updata_uoload_finish")) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_UPDATAUP_FINISH);
					}
				} else if (intent.getAction().equals("upload_fail")) {
					Message msg = new Message();
					msg.what = MainDocumentActivity.EVENT_UPLOAD_FAIL;
					msg.obj = intent.getStringExtra("rid");
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				} else if (intent.getAction().equals("show_start")) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_SET_START);
					}
				} else if (intent.getAction().equals("get_flie_fail")) {
					Message msg = new Message();
					msg.what = MainDocumentActivity.EVENT_INIT_DOWNLOAD_GET_FILE_FAIL;
					msg.obj = new String(intent.getStringExtra("url"));
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	}

	/**
	 * Entering edit mode is idempotent through dedit; it tells DowanloadManager, shows the edit
	 * bar, disables the normal bottom bar, and refreshes only the visible transfer page.
	 */
	public void editDownload() {
		if (!dedit) {
			dedit = true;
			DowanloadManager.getInstance().setIsedit(true);
			isselectall = true;
			AppUtils.setRightBtnText(mActionBar, mCancleEditDownload, "取消");
			buttomLayerd.startAnimation(showActionDown);
			buttomLayerd.setVisibility(View.VISIBLE);
			buttomLayern.setEnabled(false);
			DownloadFragment mDownloadFragment = (DownloadFragment) fragments
					.get(1);
			if (mDownloadFragment.getmViewPager().getCurrentItem() == 0) {
				mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
			} else {
				mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
			}
		}
	}

	/**
	 * Leaving for the picker unregisters mMsgReceiver; onResume registers it again when the user
	 * returns.
	 */
	private void startPhoto() {
		Intent mainIntent = new Intent();
		mainIntent.putExtra("ismail", false);
		mainIntent.setClass(MainDocumentActivity.this, AlbumExActivity.class);
		startActivity(mainIntent);
		this.unregister();

	}

	private void startVideo() {
		Intent mainIntent = new Intent();
		mainIntent.setClass(MainDocumentActivity.this, VideoActivity.class);
		startActivity(mainIntent);
		this.unregister();
	}

	private void startAllFile() {
		Intent mainIntent = new Intent();
		mainIntent.setClass(MainDocumentActivity.this, AllFileActivity.class);
		startActivity(mainIntent);
		this.unregister();
	}

	/**
	 * Collects selected files of the active list into DowanloadManager.mAddItems, which is cleared
	 * first. Entries of type 200 are never queued but are remembered, to show the message below,
	 * and a file whose URL already equals a type-0 entry in mDownDocumentItems is skipped.
	 */
	private void addDownload() {
		boolean selectdocument = false;
		DowanloadManager.getInstance().mAddItems.clear();
		if (!showsearch) {
			for (int i = 0; i < mDocumentItems.size(); i++) {
				if (mDocumentItems.get(i).getmType() != 200) {
					if (mDocumentItems.get(i).isSelect()) {
						if (mDocumentItems.get(i).getmType() != 200) {
							boolean has = false;
							for (int j = 0; j < DowanloadManager.getInstance().mDownDocumentItems
									.size(); j++) {
								if (DowanloadManager.getInstance().mDownDocumentItems
										.get(j).getmType() == 0) {
									if (DowanloadManager.getInstance().mDownDocumentItems
											.get(j)
											.getmUrl()
											.equals(mDocumentItems.get(i)
													.getmUrl())) {
										has = true;
									}
								}
							}
							// The size string is converted by parseSize: "2048" becomes 2048 and a
							// value that is not an int becomes 0.
							if (!has) {
								// A size string that is not an int is queued as size 0, as
								// search results are.
								LoadItem mLoadItem = new LoadItem(
										mDocumentItems.get(i).getmName(),
										mDocumentItems.get(i).getmUrl(), 0,
										parseSize(mDocumentItems.get(i)
												.getmSize()), 0);
								mLoadItem.setRecordID(mDocumentItems.get(i)
										.getRecordID());
								// The local path is the manager's directory plus only the last
								// segment of the name, so "docs\\a.txt" is stored as directory +
								// "/a.txt".
								mLoadItem.setmFilePath(DowanloadManager
										.getInstance().getDirectory()
										+ "/"
										+ localFileName(mLoadItem.getmName()));
								DowanloadManager.getInstance().mAddItems
										.add(mLoadItem);
							}
						}
					}
				} else {
					if (mDocumentItems.get(i).isSelect()) {
						selectdocument = true;
					}
				}
			}
		} else {
			for (int i = 0; i < mDocumentSearchItems.size(); i++) {
				if (mDocumentSearchItems.get(i).getmType() != 200) {
					if (mDocumentSearchItems.get(i).isSelect()) {
						if (mDocumentSearchItems.get(i).getmType() != 200) {
							boolean has = false;
							for (int j = 0; j < DowanloadManager.getInstance().mDownDocumentItems
									.size(); j++) {
								if (DowanloadManager.getInstance().mDownDocumentItems
										.get(j).getmType() == 0) {
									if (DowanloadManager.getInstance().mDownDocumentItems
											.get(j)
											.getmUrl()
											.equals(mDocumentSearchItems.get(i)
													.getmUrl())) {
										has = true;
									}
								}
							}
							if (!has) {
								LoadItem mLoadItem = new LoadItem(
										mDocumentSearchItems.get(i).getmName(),
										mDocumentSearchItems.get(i).getmUrl(),
										0, 0, 0);
								mLoadItem.setmFilePath(DowanloadManager
										.getInstance().getDirectory()
										+ "/"
										+ localFileName(mLoadItem.getmName()));
								DowanloadManager.getInstance().mAddItems
										.add(mLoadItem);
							}
						}
					}
				} else {
					if (mDocumentSearchItems.get(i).isSelect()) {
						selectdocument = true;
					}
				}
			}
		}
		// The download service is started only when something was queued; otherwise the message
		// tells whether the selection held only type-200 entries or only files already in the
		// list.
		if (DowanloadManager.getInstance().mAddItems.size() > 0) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_DOWNLOAD_START);
			}
			if (selectdocument) {
				AppUtils.showMessage(this, "不能下载文件夹");
			}
		} else {
			if (selectdocument) {
				AppUtils.showMessage(this, "不能下载文件夹");
			} else {
				AppUtils.showMessage(this, "该文件已经在下载列表");
			}
		}
	}

	/**
	 * Backslashes are turned into slashes first so File.getName splits on both: "dir\\sub\\a.txt"
	 * becomes "dir/sub/a.txt" and then "a.txt".
	 */
	private static String localFileName(String name) {
		return new File(name.replace('\\', '/')).getName();
	}

	/**
	 * Anything Integer.parseInt rejects, such as "", "1.5" or a value above Integer.MAX_VALUE,
	 * gives 0.
	 */
	private static int parseSize(String size) {
		try {
			return Integer.parseInt(size);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Builds one delete URL per selected item with getNetDelete and removes the local downloaded
	 * copy by name. Search mode hands the URLs to the fragment's showsearch; browse mode sends
	 * them as one NetListTask whose result reaches the fragment's handler as EVENT_INIT_DATA.
	 */
	private void deleteItem() {
		if (InternetOperations.checkNetWorkState(this)) {
			waitDialog.show();
			ArrayList<String> murls = new ArrayList<String>();
			if (showsearch) {
				for (int i = 0; i < mDocumentSearchItems.size(); i++) {
					if (mDocumentSearchItems.get(i).isSelect()) {
						DowanloadManager.getInstance().deleteTownloadFile(
								mDocumentSearchItems.get(i).getmName());
						murls.add(getNetDelete(mDocumentSearchItems.get(i)));
					}
				}
				DocumentFragment mDocumentFragment = (DocumentFragment) fragments
						.get(0);
				mDocumentFragment.showsearch(murls);
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_HIDE_BUTTOM_LAYER);
				}
			} else {
				// In browse mode deletion is refused when no owner type is set or when the folder
				// is a shared "(User)" folder; EVENT_CANNOT_DELETE hides the wait dialog and shows
				// a message.
				if (getOwnerType.length() != 0) {
					if (getGetOwnerType().equals("(User)") && isGetShared()) {// 共享文档
						if (mHandler != null) {
							mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_CANNOT_DELETE);
						}
						return;
					}
				} else {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_CANNOT_DELETE);
					}
					return;
				}
				for (int i = 0; i < mDocumentItems.size(); i++) {
					if (mDocumentItems.get(i).isSelect()) {
						DowanloadManager.getInstance().deleteTownloadFile(
								mDocumentItems.get(i).getmName());
						DowanloadManager.getInstance().deleteTownloadFile(
								mDocumentItems.get(i).getmName());
						murls.add(getNetDelete(mDocumentItems.get(i)));
					}
				}

				DocumentFragment mDocumentFragment = (DocumentFragment) fragments
						.get(0);
				// The catalogue URL of the current folder is appended after the delete URLs and
				// also given as the task's own URL, so the task's result can carry the reloaded
				// folder listing.
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("OwnerType", getOwnerType));
				nvps.add(new BasicNameValuePair("ParentID", getParentID));
				nvps.add(new BasicNameValuePair("OwnerID", getOwnerID));
				nvps.add(new BasicNameValuePair("Shared", String
						.valueOf(getShared)));
				String urlString = InternetOperations.getInstance()
						.createURLString(HTTP_DOCUMENT_PATH,
								URLEncodedUtils.format(nvps, HTTP.UTF_8));

				murls.add(urlString);
				NetTaskManager.getInstance().addDownloadTask(
						new NetListTask(murls, urlString, mDocumentFragment
								.getmHandler(), this,
								MainDocumentActivity.EVENT_INIT_DATA));
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_HIDE_BUTTOM_LAYER);
				}
			}
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * Shows the upload chooser with its shade; isupload becomes true, which blocks tab switches
	 * until hideLayer runs.
	 */
	private void showLayer() {
		mlayoutHead.startAnimation(showActionUp);
		mlayoutHead.setVisibility(View.VISIBLE);
		mShade.setVisibility(View.VISIBLE);
		isupload = true;
		AppUtils.hidBack(mActionBar);
		AppUtils.setRightBtnText(mActionBar, mUpload, "取消");
	}

	/**
	 * Reverse of showLayer; also restores the back button and the "upload" label on the right
	 * button.
	 */
	private void hideLayer() {
		mlayoutHead.startAnimation(hideActionUp);
		mlayoutHead.setVisibility(View.INVISIBLE);
		mShade.setVisibility(View.INVISIBLE);
		isupload = false;
		AppUtils.showBack(mActionBar);
		AppUtils.setRightBtnText(mActionBar, mUpload, "上传");
	}

	/**
	 * Both branches show the selection bar identically; they differ only in which fragment event
	 * redraws the list (search results or folder entries).
	 */
	private void showEdit() {
		if (isShowsearch()) {
			buttomLayer.startAnimation(showActionDown);
			buttomLayer.setVisibility(View.VISIBLE);
			buttomLayern.setEnabled(false);
			edit = true;
			AppUtils.setRightBtnText(mActionBar, mSelectAll, "全选");
			DocumentFragment mDocumentFragment = (DocumentFragment) fragments
					.get(0);
			mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_UPDATASEARCH);
		} else {
			buttomLayer.startAnimation(showActionDown);
			buttomLayer.setVisibility(View.VISIBLE);
			buttomLayern.setEnabled(false);
			edit = true;
			AppUtils.setRightBtnText(mActionBar, mSelectAll, "全选");
			DocumentFragment mDocumentFragment = (DocumentFragment) fragments
					.get(0);
			mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_UPDATA_DATA);
		}
	}

	/**
	 * Clears every selection flag of the active list and the count, restores the upload button,
	 * and also closes the "more" menu so it cannot outlive the bar.
	 */
	private void hidEdit() {// 不显示编辑选项
		if (isShowsearch()) {
			buttomLayer.startAnimation(hideActionDown);
			buttomLayer.setVisibility(View.INVISIBLE);
			buttomLayern.setEnabled(true);
			edit = false;
			for (int i = 0; i < mDocumentSearchItems.size(); i++) {
				mDocumentSearchItems.get(i).setSelect(false);
			}
			selectcount = 0;
			AppUtils.hidBack(mActionBar);
			AppUtils.setBackListenr(mActionBar, mBackListener);
			AppUtils.setRightBtnText(mActionBar, mUpload, "上传");
			DocumentFragment mDocumentFragment = (DocumentFragment) fragments
					.get(0);
			mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_UPDATASEARCH);
		} else {
			buttomLayer.startAnimation(hideActionDown);
			buttomLayer.setVisibility(View.INVISIBLE);
			buttomLayern.setEnabled(true);
			edit = false;
			for (int i = 0; i < mDocumentItems.size(); i++) {
				mDocumentItems.get(i).setSelect(false);
			}
			selectcount = 0;
			AppUtils.hidBack(mActionBar);
			AppUtils.setBackListenr(mActionBar, mBackListener);
			AppUtils.setRightBtnText(mActionBar, mUpload, "上传");
			DocumentFragment mDocumentFragment = (DocumentFragment) fragments
					.get(0);
			mDocumentFragment.getmHandler().sendEmptyMessage(DocumentFragment.EVENT_UPDATA_DATA);
		}
		mmenu.setVisibility(View.INVISIBLE);
	}

	/**
	 * Types is "0" for type-200 entries and "1" for any other type; OwnerType comes from the item
	 * itself and OwnerID is always sent empty.
	 */
	public String getNetDelete(DocumentItem mdeleteDocumentItem) {
		final DocumentFragment fragment = (DocumentFragment) fragments.get(0);
		InternetOperations.getInstance().getClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("RecordID", mdeleteDocumentItem
				.getRecordID()));
		if (mdeleteDocumentItem.getmType() != 200) {
			nvps.add(new BasicNameValuePair("Types", "1"));
		} else {
			nvps.add(new BasicNameValuePair("Types", "0"));
		}
		nvps.add(new BasicNameValuePair("OwnerType", mdeleteDocumentItem
				.getOwnerType()));
		nvps.add(new BasicNameValuePair("OwnerID", ""));
		String urlString = InternetOperations.getInstance().createURLString(
				HTTP_DELETE_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
		return urlString;
	}

	/**
	 * Requests the listing for the current get* parameters; the result goes to the
	 * DocumentFragment's handler as EVENT_INIT_DATA, not to mHandler.
	 */
	public void getNetDocument() {

		if (InternetOperations.getInstance().checkNetWorkState(this)) {
			DocumentFragment mDocumentFragment = (DocumentFragment) fragments
					.get(0);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("OwnerType", getOwnerType));
			nvps.add(new BasicNameValuePair("ParentID", getParentID));
			nvps.add(new BasicNameValuePair("OwnerID", getOwnerID));
			nvps
					.add(new BasicNameValuePair("Shared", String
							.valueOf(getShared)));

			String urlString = InternetOperations.getInstance().createURLString(
					HTTP_DOCUMENT_PATH,
					URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetTaskManager.getInstance().addDownloadTask(
					new NetTask(urlString, mDocumentFragment.getmHandler(),
							this, EVENT_INIT_DATA));
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * Clearing the list also zeroes selectcount, since the old flags belong to entries that no
	 * longer exist.
	 */
	public void addData(JSONObject jObject) {
		mDocumentItems.clear();
		selectcount = 0;
		if (mNetPathItems.size() > 0) {
			Log.d("document", "44444442222221111111");
			if (mNetPathItems.size() == 1) {
				issharelist = getShared;
			}
			// A folder is pushed only when it differs from the top entry by owner type or parent
			// id. Example: path [root], after setgetdata to folder X the top no longer matches, so
			// X is pushed; after getBackDocument popped back to the root the top matches and
			// nothing is pushed.
			if (!(mNetPathItems.get(mNetPathItems.size() - 1).getOwnerType()
					.equals(getOwnerType) && mNetPathItems.get(
					mNetPathItems.size() - 1).getParentID().equals(getParentID))) {
				Log.d("document", "4444444222222");
				mNetPathItems.add(new NetPathItem(getOwnerType, getParentID,
						getName, getOwnerID, getShared, issharelist));
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_UPDATA_TITLE);
				}
			}
		} else {
			Log.d("document", "4444444333333");
			mNetPathItems.add(new NetPathItem(getOwnerType, getParentID,
					getName, getOwnerID, getShared, issharelist));
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_UPDATA_TITLE);
			}
		}
		try {
			// Data entries become type 200 items; missing SerialID and OwnerID default to "", a
			// missing OwnerType or Shared falls back to the current folder's values, and every "?"
			// is removed from the name.
			if (jObject.has("Data")) {
				JSONArray data = jObject.getJSONArray("Data");
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject mdocument = data.getJSONObject(i);
						String mSerialID = "";
						if (mdocument.has("SerialID")) {
							mSerialID = mdocument.getString("SerialID");
						}
						String mOwnerType = getOwnerType;
						if (mdocument.has("OwnerType")) {
							mOwnerType = mdocument.getString("OwnerType");
						}
						String mOwnerID = "";
						if (mdocument.has("OwnerID")) {
							mOwnerID = mdocument.getString("OwnerID");
						}

						String mRecordID = mdocument.getString("RecordID");
						String mName = mdocument.getString("Name");
						mName = mName.replace("?", "");
						boolean isShare = getShared;
						if (mdocument.has("Shared")) {
							isShare = mdocument.getBoolean("Shared");
						}
						String mDete = "";
						if (mdocument.has("Created")) {
							mDete = mdocument.getString("Created");
						}
						DocumentItem mDocumentItem = new DocumentItem(200,
								mSerialID, mName, mRecordID, mOwnerType,
								isShare);
						mDocumentItem.setmDate(mDete);
						mDocumentItem.setOwnerId(mOwnerID);
						// An empty name is replaced by a fixed label chosen by owner type
						// "(Company)" or "(User)", and for "(User)" also by the Shared flag.
						if (mDocumentItem.getOwnerType().equals("(Company)")
								&& mDocumentItem.getmName().length() == 0) {
							mDocumentItem.setmName("公司文档");
						} else if (mDocumentItem.getOwnerType().equals("(User)")
								&& mDocumentItem.getmName().length() == 0
								&& !mDocumentItem.isShared()) {
							mDocumentItem.setmName("我的文档");
						} else if (mDocumentItem.getOwnerType().equals("(User)")
								&& mDocumentItem.getmName().length() == 0
								&& mDocumentItem.isShared()) {
							mDocumentItem.setmName("共享文档");
						}

						mDocumentItems.add(mDocumentItem);
					}
				}
			}

			// Files entries become type 202 items that inherit the folder's owner type and shared
			// flag and get a download URL built from their RecordID.
			if (jObject.has("Files")) {
				JSONArray file = jObject.getJSONArray("Files");
				if (file != null) {
					for (int i = 0; i < file.length(); i++) {
						JSONObject mfile = file.getJSONObject(i);
						String mSerialID = "";
						if (mfile.has("SerialID")) {
							mSerialID = mfile.getString("SerialID");
						}
						String mOwnerID = "";
						if (mfile.has("OwnerID")) {
							mOwnerID = mfile.getString("OwnerID");
						}
						String mOwnerType = getOwnerType;
						String mRecordID = mfile.getString("RecordID");
						String mName = mfile.getString("FileName");
						mName = mName.replace("?", "");
						String size = mfile.getString("Size");
						boolean isShare = getShared;
						String mDete = mfile.getString("LastWrite");
						DocumentItem mDocumentItem = new DocumentItem(202,
								mSerialID, mName, mRecordID, mOwnerType,
								isShare);
						mDocumentItem.setmDate(mDete);
						mDocumentItem.setmSize(size);
						mDocumentItem.setOwnerId(mOwnerID);
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("RecordID",
								mDocumentItem.getRecordID()));
						mDocumentItem
								.setmUrl(InternetOperations.getInstance()
										.createURLString(HTTP_DOWNLOAD_PATH,
												URLEncodedUtils.format(nvps,
														HTTP.UTF_8)));
						mDocumentItems.add(mDocumentItem);
					}
				}
			}
			Log.d("document", "4444444bbbbbbbbbb");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the parameters of the second-to-last path entry and pops the last one before
	 * reloading; with [root, A, B] the state becomes A's and the stack [root, A]. Callers only
	 * invoke this when the stack holds more than one entry.
	 */
	private void getBackDocument() {
		if (InternetOperations.checkNetWorkState(this)) {
			waitDialog.show();
			NetPathItem mNetPathItem = mNetPathItems.get(mNetPathItems.size() - 2);
			getOwnerType = mNetPathItem.getOwnerType();
			getParentID = mNetPathItem.getParentID();
			getShared = mNetPathItem.getShared();
			getOwnerID = mNetPathItem.getOwnerId();
			AppUtils.setTitle(mActionBar, mNetPathItem.getmName());
			mNetPathItems.remove(mNetPathItems.size() - 1);
			getNetDocument();
		} else {
			if (netfail == 1) {
				netfail = 0;
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("没有可用的网络连接是否退出文档管理？");
				builder.setTitle("提示");
				builder.setNegativeButton("取消", null);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								dofinish();
							}
						});
				builder.create().show();
			} else {
				netfail += 1;
				AppUtils.showMessage(this, "请检查网络连接");
			}
		}
	}

	public ArrayList<DocumentItem> getmDocumentItems() {
		return mDocumentItems;
	}

	public MainDocumentHandler getmHandler() {
		return mHandler;
	}

	/**
	 * Falls back to the default title when the path stack is empty.
	 */
	private void setTitle() {
		if (mNetPathItems.size() > 0) {
			AppUtils.setTitle(mActionBar, mNetPathItems.get(
					mNetPathItems.size() - 1).getmName());
		} else {
			AppUtils.setTitle(mActionBar, "文档");
		}
	}

	public boolean isIsupload() {
		return isupload;
	}

	public void setIsupload(boolean isupload) {
		this.isupload = isupload;
	}

	/**
	 * The item's RecordID becomes the parent id of the next listing, so a following getNetDocument
	 * loads the contents of that item.
	 */
	public void setgetdata(DocumentItem mDocumentItem) {

		getOwnerType = mDocumentItem.getOwnerType();
		getParentID = mDocumentItem.getRecordID();
		getShared = mDocumentItem.isShared();
		getName = mDocumentItem.getmName();
		getOwnerID = mDocumentItem.getOwnerId();
	}

	public String getGetOwnerType() {
		return getOwnerType;
	}

	public void setGetOwnerType(String getOwnerType) {
		this.getOwnerType = getOwnerType;
	}

	public String getGetParentID() {
		return getParentID;
	}

	public void setGetParentID(String getParentID) {
		this.getParentID = getParentID;
	}

	public String getGetOwnerID() {
		return getOwnerID;
	}

	public void setGetOwnerID(String getOwnerID) {
		this.getOwnerID = getOwnerID;
	}

	public String getGetRecordID() {
		return getRecordID;
	}

	public void setGetRecordID(String getRecordID) {
		this.getRecordID = getRecordID;
	}

	public boolean isGetShared() {
		return getShared;
	}

	public void setGetShared(boolean getShared) {
		this.getShared = getShared;
	}

	/**
	 * Leaves transfer edit mode only if it was entered; clears both download and upload selections
	 * and redraws both pages, since either may have been edited.
	 */
	public void cancelEdit() {
		if (dedit) {
			dedit = false;
			AppUtils.setRightBtnText(mActionBar, mEditDownload, "全选");
			AppUtils.hidBack(mActionBar);
			DowanloadManager.getInstance().setIsedit(false);
			DowanloadManager.getInstance().clearDownSelect();
			DowanloadManager.getInstance().clearUpSelect();
			buttomLayerd.startAnimation(hideActionDown);
			buttomLayerd.setVisibility(View.INVISIBLE);
			buttomLayern.setEnabled(true);
			DownloadFragment mDownloadFragment = (DownloadFragment) fragments
					.get(1);
			mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_DOWN);
			mDownloadFragment.getmHandler().sendEmptyMessage(DownloadFragment.EVENT_UPDATA_UP);
		}
	}

	public ArrayList<DocumentItem> getmDocumentSearchItems() {
		return mDocumentSearchItems;
	}

	public void setmDocumentSearchItems(
			ArrayList<DocumentItem> mDocumentSearchItems) {
		this.mDocumentSearchItems = mDocumentSearchItems;
	}

	/**
	 * Resets the static state (path stack, edit and dedit) that would otherwise leak into the next
	 * instance. myReceiver is always unregistered because onCreate always registers it, and
	 * mMsgReceiver only if isRegister says it is still registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);

		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		if (CrashHandler.mServiceIntent2 != null) {
			stopService(CrashHandler.mServiceIntent2);
		}
		waitDialog.dismiss();
		mNetPathItems.clear();
		edit = false;
		if (dedit) {
			dedit = false;
			DowanloadManager.getInstance().setIsedit(false);
		}
		unregisterReceiver(myReceiver);
	}

	/**
	 * Called before starting a picker so mMsgReceiver is not active while this activity is in the
	 * background.
	 */
	public void unregister() {

		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
	}

	public Dialog getWaitDialog() {
		return waitDialog;
	}

	public void setWaitDialog(Dialog waitDialog) {
		this.waitDialog = waitDialog;
	}

	/**
	 * Every touch is fed to the gesture detector before normal dispatch, so a fling is seen even
	 * when a child view consumes the touch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Horizontal travel a swipe must exceed; minVelocity of 0 accepts a fling of any non-zero
	 * horizontal speed.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Only a right swipe acts: horizontal travel must exceed verticalMinDistance and the vertical
	 * travel in either direction. For example, a fling from (100, 300) to (400, 350) has dx 300
	 * and dy 50; provided 300 exceeds verticalMinDistance, it acts like back but leaves search by
	 * reloading the list instead of going up.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		boolean mReage = false;
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			// 右滑

			if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
					&& e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
				mReage = true;
				if (mlayoutHead.getVisibility() == View.INVISIBLE) {
					if (tebId == 0) {
						if (showsearch) {
							showsearch = false;
							DocumentFragment mDocumentFragment = (DocumentFragment) fragments
									.get(0);
							mDocumentFragment.reflashlist();
						} else {
							if (mNetPathItems.size() > 1) {
								getBackDocument();
							} else {
								dofinish();
							}
						}
					} else {
						dofinish();
					}
				} else {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(MainDocumentActivity.EVENT_HIDE_LAYER);
					}
				}
			}
		}
		return mReage;
	}

}
