// Stand-in for the IM SDK's listener of an extra input-panel button.
package ctrip.android.imkit.extend;

import android.view.View;

public interface ChatExtendViewListener {

    void onClick(View v);
}
