package com.bralevio.wls_64746703.rc.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Fades a view in (alpha 0 to 1) or out (1 to 0) through the ViewAnimation base.
 */
public class FadeAnimation extends ViewAnimation
    {
    private boolean _fadeIn;
    
    public FadeAnimation(View v, boolean fadeIn)
        {
        super(v);
        
        _fadeIn = fadeIn;
        
        if(_fadeIn)
            {
            setAnimation(new AlphaAnimation(0.0f, 1.0f));
            }
        else
            {
            setAnimation(new AlphaAnimation(1.0f, 0.0f));
            }
        }

    public boolean isFadeIn()
        {
        return _fadeIn;
        }

    /**
     * Leaves the view at the fade's end alpha: 1 after fading in, 0 after fading out.
     */
    @Override
    protected void applyAnimationEnd()
        {
        NobexUtils.setAlpha(_view, _fadeIn ? 1.0f : 0.0f);
        }
    
    

    }
