// Stand-in for the IM SDK's event of group information loaded again.
package ctrip.android.imkit.viewmodel.events;

public class LoadGroupInfoEvent {
}
