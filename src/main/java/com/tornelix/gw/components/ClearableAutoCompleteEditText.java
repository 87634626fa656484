/*
 * An autocomplete text field that shows a clear icon at its right edge only while it has focus and
 * holds text; tapping the icon empties the field and calls the registered ClearListener. The view
 * registers itself with the superclass as its own touch and focus listener. The public setters for
 * those listeners are overridden to store the caller's listener instead, and the view forwards
 * events to it after its own handling. Text edits arrive through an EditTextWatcher, which is
 * given this view as its TextChangeListener.
 */
package com.tornelix.gw.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.tornelix.companycar.R;
import com.tornelix.gw.adapter.EditTextWatcher;
import com.tornelix.gw.adapter.EditTextWatcher.TextChangeListener;
import com.tornelix.gw.util.AppUtils;

public class  ClearableAutoCompleteEditText extends AutoCompleteTextView implements OnFocusChangeListener, OnTouchListener, TextChangeListener {

    /**
     * Called after a tap on the clear icon has emptied the field.
     */
    public interface ClearListener {
        void onClear();
    }

    /**
     * The right-hand drawable from the layout, or the x_icon fallback; kept even while hidden so
     * it can be put back.
     */
    private Drawable clearIcon;
    /**
     * Caller's touch listener, given touches that do not land on the clear icon; may be null.
     */
    private OnTouchListener touchListener;
    /**
     * Caller's focus listener, called after the icon visibility is updated; may be null.
     */
    private OnFocusChangeListener focusListener;
    private ClearListener clearListener;

    public  ClearableAutoCompleteEditText(Context context) {
        super(context);
        initView();
    }

    public  ClearableAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public  ClearableAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Index 2 is the right-hand slot; compound drawables come in left, top, right, bottom
        // order.
        this.clearIcon = getCompoundDrawables()[2];

        if (this.clearIcon == null) {
            this.clearIcon = getResources().getDrawable(R.drawable.x_icon);
        }

        // setCompoundDrawables draws with the bounds already set on the drawable, so they are
        // fixed here before the icon is ever shown.
        this.clearIcon.setBounds(0, 0, this.clearIcon.getIntrinsicWidth(),
                this.clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);

        // The superclass setters are called because this class overrides them only to store a
        // listener; calling the overrides would register nothing.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new EditTextWatcher(this, this));
    }

    @Override
    public void onValueChanged(EditText v, String s) {
        // Text set while the field is unfocused never shows the icon; focus gain rechecks the text
        // instead.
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

        // A null right slot means the icon is hidden, so taps there are not treated as clears.
        if ((getCompoundDrawables()[2] != null)) {
            // The hit zone is the icon's width inside the right padding, e.g. width 400, padding
            // 16, icon 48 gives x > 336.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() 
            		- clearIcon.getIntrinsicWidth());

            if (tappedX) {
                // Only ACTION_UP clears, but the down and move events in the zone are still
                // consumed so the caller's listener never sees half of the gesture.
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
        // Visibility is read from the right slot itself rather than a separate flag, so nothing
        // can get out of step.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;
            // Rebuilds the drawables with only the right slot changed; the other three are passed
            // back as they are.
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
