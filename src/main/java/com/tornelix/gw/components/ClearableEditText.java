/*
 * A plain text field that shows a clear icon at its right edge while focused and non-empty, and
 * empties itself when that icon is tapped, then calls its ClearListener. It installs itself
 * through the superclass as its own touch and focus listener. The overridden setters only keep the
 * caller's listeners, which get focus changes after the icon update and any touches outside the
 * icon zone. Text edits reach onValueChanged through the attached EditTextWatcher.
 */
package com.tornelix.gw.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;

import com.tornelix.companycar.R;
import com.tornelix.gw.adapter.EditTextWatcher;
import com.tornelix.gw.adapter.EditTextWatcher.TextChangeListener;
import com.tornelix.gw.util.AppUtils;

public class ClearableEditText extends EditText implements OnFocusChangeListener,
    OnTouchListener, TextChangeListener {

    /**
     * Notified once the field has been emptied by an icon tap.
     */
    public interface ClearListener {
        void onClear();
    }

    /**
     * Either the layout's right drawable or the x_icon resource; retained while hidden so it can
     * be reattached.
     */
    private Drawable clearIcon;
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusListener;
    private ClearListener clearListener;

    public  ClearableEditText(Context context) {
        super(context);
        initView();
    }

    public  ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public  ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Slot 2 of the left, top, right, bottom array is the right-hand drawable.
        this.clearIcon = getCompoundDrawables()[2];

        if (this.clearIcon == null) {
            this.clearIcon = getResources().getDrawable(R.drawable.x_icon);
        }

        // Bounds must be set before setCompoundDrawables displays the icon, since that call does
        // not size it.
        this.clearIcon.setBounds(0, 0, this.clearIcon.getIntrinsicWidth(),
                this.clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);

        // Registered on the superclass directly; the overrides below would only save this view as
        // a forwarded listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new EditTextWatcher(this, this));
    }

    @Override
    public void onValueChanged(EditText v, String s) {
        // While unfocused the icon stays hidden whatever the text; it is recomputed on focus gain.
        if (isFocused()) {
            this.setClearIconVisible(AppUtils.isNotEmpty(s));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(AppUtils.isNotEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if (focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        if ((getCompoundDrawables()[2] != null)) {
            // A tap counts when x lies past width minus right padding minus icon width, e.g. 300 -
            // 10 - 40 = 250.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() 
            		- clearIcon.getIntrinsicWidth());

            if (tappedX) {
                // Clearing waits for the finger to lift, yet every event in the zone is marked
                // handled so it is not forwarded.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    this.setText("");
                    if (clearListener != null) {
                        clearListener.onClear();
                    }
                }
                handled = true;
            }
        }

        if (!handled && touchListener != null) {
            handled = touchListener.onTouch(v, event);
        }

        return handled;

    }

    protected void setClearIconVisible(boolean visible) {
        // The right slot being non-null is the only visibility state, so repeated calls with the
        // same value change nothing.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
        }
    }

    public void setListener(ClearListener listener) {
        this.clearListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        this.focusListener = f;
    }

    @Override
    public void setOnTouchListener(OnTouchListener t) {
        this.touchListener = t;
    }
}
