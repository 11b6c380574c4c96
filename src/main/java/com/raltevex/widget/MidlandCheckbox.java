/*
 * An ImageView, created from layout attributes, that starts with the check_off image and a public
 * checked flag set to false; nothing here changes either.
 */
package com.raltevex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raltevex.cbip.R;

public class MidlandCheckbox extends ImageView {

    public boolean checked = false;

    public MidlandCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(R.drawable.check_off);
    }
}
