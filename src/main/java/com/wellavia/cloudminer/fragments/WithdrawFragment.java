/*
 * Fragment for the withdraw tab; it only inflates fragment_withdraw.
 */
package com.wellavia.cloudminer.fragments;

import androidx.fragment.app.Fragment;

import com.wellavia.cloudminer.R;

public class WithdrawFragment extends Fragment {
    public WithdrawFragment() {
        super(R.layout.fragment_withdraw);
    }
}
