// Stand-in for the IM SDK's base fragment of its screens.
package ctrip.android.imkit.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
