// Stand-in for the IM SDK's input bar: the text input, send, and a "+" panel of extra entries.
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ctrip.android.imkit.contract.OnChooseCallback;

public class ChatMessageInputBar extends LinearLayout implements OnChooseCallback {

    public interface OnPansPopListener {
        /** 3 when the "+" panel opens, 0 when it closes. */
        void onPopUp(int offset);
    }

    public final EditText input;
    public final Button sendButton;
    private final Button moreButton;
    private final LinearLayout panel;
    private OnPansPopListener pansPopListener;

    public ChatMessageInputBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        input = new EditText(context);
        panel = new LinearLayout(context);
        panel.setVisibility(GONE);
        moreButton = new Button(context);
        moreButton.setText("+");
        moreButton.setVisibility(GONE);
        moreButton.setOnClickListener(v -> {
            if (!closePanel()) {
                panel.setVisibility(VISIBLE);
                if (pansPopListener != null)
                    pansPopListener.onPopUp(3);
            }
        });
        sendButton = new Button(context);
        sendButton.setText("Send");
        LinearLayout row = new LinearLayout(context);
        row.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(moreButton);
        row.addView(sendButton);
        addView(row);
        addView(panel);
    }

    public void setOnPansPopListener(OnPansPopListener listener) {
        pansPopListener = listener;
    }

    /** Adds an entry to the "+" panel; a tap closes the panel and calls the listener. */
    public void addPanelItem(Bitmap icon, String title, final OnClickListener listener) {
        TextView item = new TextView(getContext());
        item.setText(title);
        item.setPadding(24, 24, 24, 24);
        if (icon != null)
            item.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), icon), null, null);
        item.setOnClickListener(v -> {
            closePanel();
            listener.onClick(v);
        });
        panel.addView(item);
        moreButton.setVisibility(VISIBLE);
    }

    /** Closes the "+" panel; false when it was not open. */
    public boolean closePanel() {
        if (panel.getVisibility() != VISIBLE)
            return false;
        panel.setVisibility(GONE);
        if (pansPopListener != null)
            pansPopListener.onPopUp(0);
        return true;
    }

    /** Puts the chosen member's name after the "@" just typed. */
    @Override
    public void chooseSuccess(String name, String id) {
        input.getText().insert(Math.max(input.getSelectionStart(), 0), name);
    }

    public void addAtText(String id, String text) {
        input.getText().insert(Math.max(input.getSelectionStart(), 0), "@" + text + " ");
    }
}
