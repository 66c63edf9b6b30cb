package com.bribevan.fragment;

import android.support.v4.app.Fragment;

/**
 * Common base of the tab fragments (documents, transfers, task detail and dynamics), hosted through
 * FragmentTabAdapter.
 */
public class FragmentBase extends Fragment
{
}
