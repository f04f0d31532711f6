/*
 * Fragment for the upgrade tab; it only inflates fragment_upgrade.
 */
package com.wellavia.cloudminer.fragments;

import androidx.fragment.app.Fragment;

import com.wellavia.cloudminer.R;

public class UpgradeFragment extends Fragment {
    public UpgradeFragment() {
        super(R.layout.fragment_upgrade);
    }
}
