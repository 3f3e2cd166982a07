/*
 * Gives a card view pressed-state feedback by switching its background between the accent and
 * normal background colours each time its drawable state changes.
 */
package com.fenmevio.flexnet.android;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.fenmevio.flexnet.R;

public class OperationCardView extends CardView {
    public OperationCardView(Context context) {
        super(context);
    }

    public OperationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperationCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Releasing the press also lands here, so the else branch is what restores the normal
        // colour after a tap.
        if (isPressed()) {
            setCardBackgroundColor(getContext().getResources().getColor(R.color.ds_accent));
        }
        else {
            setCardBackgroundColor(getContext().getResources().getColor(R.color.ds_background));
        }
    }
}
