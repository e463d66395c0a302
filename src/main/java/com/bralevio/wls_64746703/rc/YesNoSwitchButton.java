/*
 * SwitchButton variant whose pressed and released handle resources are the same drawable, so the
 * handle looks the same while pressed. Its constructors only pass through to SwitchButton.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.util.AttributeSet;

import com.bralevio.wls_64746703.rc.utils.SwitchButton;

public class YesNoSwitchButton extends SwitchButton {
    public YesNoSwitchButton(Context context) { super(context); }
    public YesNoSwitchButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public YesNoSwitchButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public int getHandlePressedResource() {
        return R.drawable.yes_no_switch_button_handle;
    }

    @Override
    public int getHandleReleasedResource() {
        return R.drawable.yes_no_switch_button_handle;
    }
}
