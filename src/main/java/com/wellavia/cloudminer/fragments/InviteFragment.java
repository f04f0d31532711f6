/*
 * Fragment for the invite tab; it only inflates fragment_invite.
 */
package com.wellavia.cloudminer.fragments;

import androidx.fragment.app.Fragment;

import com.wellavia.cloudminer.R;

public class InviteFragment extends Fragment {
    public InviteFragment() {
        super(R.layout.fragment_invite);
    }
}
