/*
 * Fragment for the home tab of the bottom navigation; it only inflates
 * fragment_recent_withdrawals.
 */
package com.wellavia.cloudminer.fragments;

import androidx.fragment.app.Fragment;

import com.wellavia.cloudminer.R;

public class RecentWithdrawalsFragment extends Fragment {
    public RecentWithdrawalsFragment() {
        super(R.layout.fragment_recent_withdrawals);
    }
}
