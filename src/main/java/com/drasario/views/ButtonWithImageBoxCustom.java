/*
 * A horizontal, vertically centred row that inflates a layout holding a title TextView and an
 * ImageView inside a RelativeLayout. It is built either from XML attributes or from explicit
 * arguments. Both constructors inflate the same layout, set the text and image, and size the image
 * through setImageHeight and setImageWidth. Callers reach the inner views through getters; the
 * RelativeLayout is the part that receives clicks.
 */
package com.drasario.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasario.R;

public class ButtonWithImageBoxCustom extends LinearLayout {
    private TextView mTvTitle;
    private ImageView mIvImage;
    private Context mContext;
    private RelativeLayout mRlButton;

    public ButtonWithImageBoxCustom(Context context) {
        this(context, null);
    }

    public ButtonWithImageBoxCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Values are read by index within the OptionsButtonWithImage styleable: 0 is the title, 1
        // the image, 2 the height and 3 the width. When a value is missing, the defaults are a
        // search icon and 5 pixels for each side.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OptionsButtonWithImage, 0, 0);

        CharSequence titleText = typedArray.getText(0);
        int imageButtonResourceId = typedArray.getResourceId(1, R.drawable.ic_wapo_action_search);
        float imageButtonHeight = typedArray.getDimension(2, 5);
        float imageButtonWidth = typedArray.getDimension(3, 5);

        /*
         * TypedArray is a common resource of Android that's being shared across all Views. You should recycle it after acquiring the values you looked up here to be used again by other views.
         */
        typedArray.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views become children of this LinearLayout, and the
        // returned view is this widget.
        View viewer = inflater.inflate(R.layout.button_with_image_box_custom, this, true);

        this.mRlButton = (RelativeLayout)viewer.findViewById(R.id.rl_button);
        this.mTvTitle = (TextView) viewer.findViewById(R.id.btn_title);
        this.mIvImage = (ImageView) viewer.findViewById(R.id.ib_image);

        this.mTvTitle.setText(titleText);
        this.mIvImage.setImageResource(imageButtonResourceId);

        this.setImageHeight(imageButtonHeight);
        this.setImageWidth(imageButtonWidth);
    }

    /**
     * Used for creating the widget in code. It repeats the XML path without reading attributes, so
     * the sizes are raw pixel values.
     */
    public ButtonWithImageBoxCustom(Context context, CharSequence titleText, int imageButtonResourceId, float imageButtonHeight, float imageButtonWidth) {
        super(context);
        mContext = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewer = inflater.inflate(R.layout.button_with_image_box_custom, this, true);

        this.mRlButton = (RelativeLayout)viewer.findViewById(R.id.rl_button);
        this.mTvTitle = (TextView) viewer.findViewById(R.id.btn_title);
        this.mIvImage = (ImageView) viewer.findViewById(R.id.ib_image);

        this.mTvTitle.setText(titleText);
        this.mIvImage.setImageResource(imageButtonResourceId);

        this.setImageHeight(imageButtonHeight);
        this.setImageWidth(imageButtonWidth);
    }

    /**
     * The float is cut to an int, so 12.7 becomes 12. The image's existing layout params are
     * changed and then set again, which triggers a new layout pass.
     */
    public void setImageHeight(float imageHeight){
        ViewGroup.LayoutParams params = this.mIvImage.getLayoutParams();
        params.height = (int)imageHeight;
        this.mIvImage.setLayoutParams(params);
    }

    public void setImageWidth(float imageWidth){
        ViewGroup.LayoutParams params = this.mIvImage.getLayoutParams();
        params.width = (int)imageWidth;
        this.mIvImage.setLayoutParams(params);
    }

    /**
     * Unlike the constructors, which set plain text, this parses the string as HTML, so markup
     * such as bold tags is rendered.
     */
    public void setTitle(String titleText){
        this.mTvTitle.setText(Html.fromHtml(titleText));
    }

    public void setImage(int imageButtonResourceId){
        this.mIvImage.setImageResource(imageButtonResourceId);
    }

    public TextView getTitle(){
        return this.mTvTitle;
    }

    public ImageView getImage(){
        return this.mIvImage;
    }

    public RelativeLayout getButton(){
        return this.mRlButton;
    }
}
