package com.bribevan.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * Shows one of the activity's tab fragments in a container. A fragment is added the first time it
 * is shown and afterwards only shown or hidden, so each keeps its view and state while another tab
 * is in front (the hosts keep posting to the handlers of hidden fragments).
 */
public class FragmentTabAdapter
{
	private List<Fragment> fragments;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId)
	{
		this.fragments = fragments;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;
	}

	/**
	 * Brings tab index to the front and hides every other tab. It may be called from onCreate or
	 * onResume, so the transaction allows state loss.
	 */
	public void onCheckedChanged(int index)
	{
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++)
		{
			Fragment fragment = fragments.get(i);
			if (i == index)
			{
				if (fragment.isAdded())
				{
					ft.show(fragment);
				}
				else
				{
					ft.add(fragmentContentId, fragment);
				}
			}
			else if (fragment.isAdded())
			{
				ft.hide(fragment);
			}
		}
		ft.commitAllowingStateLoss();
	}
}
