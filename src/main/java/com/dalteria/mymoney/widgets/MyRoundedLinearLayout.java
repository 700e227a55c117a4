/*
 * Configures a LinearLayout from its styled attributes once, at construction: an optional
 * background drawable, a width and height, and a bottom margin. When no LayoutParams are attached
 * yet, it creates LinearLayout ones from the read size, sets their bottom margin and attaches
 * them. This lets the margin apply before a parent supplies its own parameters.
 */
package com.dalteria.mymoney.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalteria.myreader.R;

/**
 * 
 * 带圆角及间距的LinearLayout。
 * <p>
 *  自定义属性<br>
 *  <ul> 
 *  背景 drawable<br>
 *  layout_marginBottom 底部间距
 * </ul> 
 *
 */
public class MyRoundedLinearLayout extends LinearLayout {

	public MyRoundedLinearLayout(Context context) {
        this(context, null);
    }

    public MyRoundedLinearLayout(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public MyRoundedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRoundedLinearLayout, defStyle, defStyle);
        
        // Index 3 of the styleable holds the bottom margin, read in pixels, with a 5-pixel default
        // when absent.
        int marginBotton = typedArray.getDimensionPixelSize(3, 5);
        // layout_width and layout_height fall back to wrap_content when the attribute is missing.
        int width = typedArray.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = typedArray.getLayoutDimension(2, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if(params == null) {
        	params = new LinearLayout.LayoutParams(width, height);
        }

        // LinearLayout.LayoutParams is a MarginLayoutParams, so newly created parameters always
        // take the margin; parameters of other types are left untouched.
        if (params instanceof ViewGroup.MarginLayoutParams) {
        	ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)params; 
        	marginParams.bottomMargin = marginBotton;
        }
        
        Drawable background = typedArray.getDrawable(0); //背景位于第一个属性
		if (background != null) {
			this.setBackground(background); 
		}

		this.setLayoutParams(params); //提前设置LayoutParams属性，可能被外部的setLayoutParams()覆盖
		// Recycling must come after the last read, because the TypedArray may not be used
		// afterwards.
		typedArray.recycle();
    }

 }
