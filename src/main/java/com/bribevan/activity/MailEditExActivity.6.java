package com.bribevan.activity;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.widget.MyLinearLayout;
import java.util.ArrayList;

/**
 * Compose screen that prefills recipient chips. It keeps one list and one chip layout per field
 * (to, cc, bcc, lcc), and each list must stay in step with the chips shown in its layout.
 */
public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{

    private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();
    private MyLinearLayout mShoujianContentLayer;
    private String bcc ="";
    private String lcc ="";
    private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
    private MyLinearLayout mCcLayerContentLayer;
    private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();
    private MyLinearLayout mBccLayerContentLayer;
    private MyLinearLayout mLccLayerContentLayer;
    private int mType=0;

    /**
     * Fills the recipient fields from the intent extras according to mType. Only 2 and 1 add
     * anything; any other value leaves every field empty.
     */
    private void initMaildata()
    {
        LayoutInflater mInflater = (LayoutInflater) MailEditExActivity.this
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ArrayList<MailPersonItem> maddMailPersonItems = new ArrayList<MailPersonItem>();
        String soldfrom = getIntent().getStringExtra("oldfrom");
        getIntent().getBooleanExtra("islocalbox", false);

        // Type 2 reads "oldfrom" up front, so that extra must be present or the contains() calls
        // fail.
        if(mType==2)
        {
            if(getIntent().getBooleanExtra("isallrepeat",false))
            {
                // Local-box mail or a single account: the old lcc list and the sender go only into
                // lcc.
                if(soldfrom.contains("@local")||MailPersonManageer.getInstance().getmUserMailItems().size()<=1)
                {
                    maddMailPersonItems.clear();

                    String soldlcc = getIntent().getStringExtra("oldlcc");
                    // Spaces are stripped before gethtmLMialPersons; the extra must be non-null or
                    // replaceAll throws.
                    soldlcc = soldlcc.replaceAll(" ","");
                    gethtmLMialPersons(maddMailPersonItems,soldlcc);
                    for(int i =0 ;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        // Skips the user's own address, compared case-sensitively with the first
                        // account. This get(0) requires at least one account once any item is
                        // parsed.
                        if(mMailPersonItem.getMailAddress().equals(((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).getMailAddress()))
                        {
                            continue;
                        }
                        mLccPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        // Inserting at childCount-1 keeps the layout's last child at the end, so
                        // new chips go before it. In an empty layout the index is -1, which
                        // ViewGroup treats as append.
                        mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                        // Each field has its own listener (1 to, 2 cc, 3 bcc, 4 lcc). The tag lets
                        // that listener get the item back from the clicked chip.
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                    maddMailPersonItems.clear();
                    String fromid= getIntent().getStringExtra("fromid");
                    // Adds the sender from the sample contacts only if its address is not already
                    // in lcc. This avoids a duplicate chip after the old lcc list has been loaded.
                    for(int i =0;i< MailPersonManageer.getInstance().getmSampleMailPersonItems().size();i++)
                    {
                        MailPersonItem mMailPersonItem = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
                        if(mMailPersonItem.getMailAddress().equals(fromid))
                        {
                            boolean isexist =false;
                            for(int j =0;j<mLccPesrons.size();j++)
                            {
                                if(mLccPesrons.get(j).getMailAddress().equals(fromid))
                                {
                                    isexist = true;
                                }
                            }
                            if(!isexist)
                            {
                                maddMailPersonItems.add(mMailPersonItem);
                            }
                        }
                    }
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        if(mMailPersonItem.getMailAddress().equals(((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).getMailAddress()))
                        {
                            continue;
                        }
                        mLccPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }

                }
                else
                {
                    // Several accounts: "oldto" and then the sender go into the to field. The
                    // order matters because the duplicate check below only inspects the last
                    // element.
                    maddMailPersonItems.clear();
                    String scc = getIntent().getStringExtra("oldto");
                    if(scc!=null)
                    {
                        gethtmMialPersons(maddMailPersonItems, scc);
                    }

                    scc = getIntent().getStringExtra("oldfrom");
                    if(scc!=null)
                    {
                        boolean chong = false;
                        gethtmMialPersons(maddMailPersonItems,scc);
                        // drop the sender again if it is already among the recipients
                        for(int i =0;i<maddMailPersonItems.size()-1;i++)
                        {
                            // The loop stops before the last index, so the sender is never
                            // compared with itself. The comparison ignores case, so "A@x" and
                            // "a@x" count as the same address.
                            if(maddMailPersonItems.get(maddMailPersonItems.size()-1).getMailAddress().toLowerCase().equals(maddMailPersonItems.get(i).getMailAddress().toLowerCase()))
                            {
                                chong = true;
                                break;
                            }
                        }
                        if(chong)
                        {
                            maddMailPersonItems.remove(maddMailPersonItems.size()-1);
                        }
                    }

                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        // Skips the currently selected account, ignoring case. This differs from
                        // the lcc fields, which compare case-sensitively against the first
                        // account.
                        if(mMailPersonItem.getMailAddress().toLowerCase().equals(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress().toLowerCase()))
                        {
                            continue;
                        }
                        mToPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                    maddMailPersonItems.clear();

                   // Unlike "oldto" and "oldfrom", "oldcc" is passed without a null check.
                   scc = getIntent().getStringExtra("oldcc");

                    gethtmMialPersons(maddMailPersonItems,scc);
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        if(mMailPersonItem.getMailAddress().toLowerCase().equals(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress().toLowerCase()))
                        {
                            continue;
                        }
                        mCcPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mCcLayerContentLayer.addView(mView, mCcLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener2);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                    maddMailPersonItems.clear();

                    // Same lcc handling as the local branch: spaces are removed and the user's own
                    // address is skipped.
                    String  scc1 = getIntent().getStringExtra("oldlcc");
                    scc1 = scc1.replaceAll(" ","");
                    gethtmLMialPersons(maddMailPersonItems,scc1);
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        if(mMailPersonItem.getMailAddress().equals(((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).getMailAddress()))
                        {
                            continue;
                        }
                        mLccPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                }

            }
            else if(soldfrom.contains("@local")||MailPersonManageer.getInstance().getmUserMailItems().size()<=1)
            {
                maddMailPersonItems.clear();
                String soldfrom2 = getIntent().getStringExtra("oldfrom");
                soldfrom2 = getIntent().getStringExtra("fromid");
                for(int i =0;i< MailPersonManageer.getInstance().getmSampleMailPersonItems().size();i++)
                {
                    MailPersonItem mMailPersonItem = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
                    if(mMailPersonItem.getMailAddress().equals(soldfrom2))
                    {
                        maddMailPersonItems.add(mMailPersonItem);
                    }
                }
                for(int i =0;i<maddMailPersonItems.size();i++)
                {
                    MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                    mLccPesrons.add(mMailPersonItem);
                    View mView = mInflater.inflate(R.layout.mailperson, null);
                    mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                    mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                    mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                    mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                }

            }
            else if(MailPersonManageer.getInstance().getmUserMailItems().size()>1)
            {
                maddMailPersonItems.clear();
                String soldfrom2 = getIntent().getStringExtra("oldfrom");
                if(soldfrom2!=null)
                {
                    gethtmMialPersons(maddMailPersonItems,soldfrom2);
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                        mToPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                }

            }
        }
        else if(mType==1)
        {
            maddMailPersonItems.clear();
            String scc1 = getIntent().getStringExtra("oldto");
            gethtmMialPersons(maddMailPersonItems,scc1);
            for(int i =0;i<maddMailPersonItems.size();i++)
            {
                MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                mToPesrons.add(mMailPersonItem);
                View mView = mInflater.inflate(R.layout.mailperson, null);
                mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount()-1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);
            }
            maddMailPersonItems.clear();
            scc1 = getIntent().getStringExtra("oldcc");
            gethtmMialPersons(maddMailPersonItems,scc1);
            for(int i =0;i<maddMailPersonItems.size();i++)
            {
                MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                mCcPesrons.add(mMailPersonItem);
                View mView = mInflater.inflate(R.layout.mailperson, null);
                mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                mCcLayerContentLayer.addView(mView, mCcLayerContentLayer.getChildCount()-1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener2);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);
            }
            maddMailPersonItems.clear();
            // Bcc and lcc come from the bcc and lcc fields, not from the intent, so they must be
            // set before this method runs.
            gethtmMialPersons(maddMailPersonItems, bcc);
            for (int i = 0; i < maddMailPersonItems.size(); i++) {
                MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                mBccPesrons.add(mMailPersonItem);
                View mView = mInflater.inflate(R.layout.mailperson, null);
                mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                mBccLayerContentLayer.addView(mView, mBccLayerContentLayer.getChildCount() - 1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener3);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);
            }
            // Lcc is parsed by gethtmLMialPersons after removing spaces, like the other lcc paths.
            String scc = lcc.replaceAll(" ","");
            maddMailPersonItems.clear();
                gethtmLMialPersons(maddMailPersonItems,scc);
                for(int i =0;i<maddMailPersonItems.size();i++)
                {
                    MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                    mLccPesrons.add(mMailPersonItem);
                    View mView = mInflater.inflate(R.layout.mailperson, null);
                    mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                    mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);

            }

        }
    }

}
