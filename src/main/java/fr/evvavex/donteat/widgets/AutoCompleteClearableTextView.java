package fr.evvavex.donteat.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

/**
 * An AutoCompleteTextView with a clear icon at its end while it holds text. Touching the icon
 * empties the field and tells the listener given to setOnClearListener.
 */
public class AutoCompleteClearableTextView extends AppCompatAutoCompleteTextView {
    public interface OnClearListener {
        void onClear();
    }

    private Drawable mClearIcon;
    private OnClearListener mOnClearListener;

    public AutoCompleteClearableTextView(Context context) {
        super(context);
    }

    public AutoCompleteClearableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteClearableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        mOnClearListener = onClearListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called by the super constructor, before this class's fields are set.
        if (mClearIcon == null) {
            mClearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        }
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], text.length() > 0 ? mClearIcon : null, drawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[2];
        if (icon != null && event.getX() >= getWidth() - getPaddingRight() - icon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (mOnClearListener != null) {
                    mOnClearListener.onClear();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
