/*
 * Compound view showing an optional heading above a body text, with the body set in Roboto Light.
 * Heading and body come from XML attributes or from the three-argument constructor, and each
 * string is passed through WapoApplication.appify before display. The XML constructor and
 * setTextBody treat a body as HTML only when it contains both '<' and '>'; the three-argument
 * constructor always parses it as HTML.
 */
package com.drasario.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.widgets.MyTagHandler;

public class TextBoxCustom extends LinearLayout {
    private TextView mTvHeading;
    public TextView mTvBody;
    private Context mContext;

    public TextBoxCustom(Context context) {
        this(context, null);
    }

    public TextBoxCustom(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // The OptionsTextBox styleable is read by index: index 0 is the heading and index 1 the
        // body. The TypedArray is recycled as soon as both are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OptionsTextBox, 0, 0);
        String heading = a.getString(0);
        String body = a.getString(1);
        a.recycle();

        // Lay out horizontally, centred vertically
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.text_box_custom, this, true);

        String fontPath = "Roboto-Light.ttf";
        Typeface tfThin = Typeface.createFromAsset(mContext.getAssets(), fontPath);

        mTvHeading = (TextView) view.findViewById(R.id.tv_heading);
        mTvBody = (TextView) view.findViewById(R.id.tv_body);
        mTvBody.setTypeface(tfThin);

        // Hide if we do not have a heading
        if (heading == null || heading.length() == 0) {
            mTvHeading.setVisibility(View.GONE);
            mTvHeading.setPadding(0, 0, 0, 0);
        }
        mTvHeading.setText(Html.fromHtml(WapoApplication.appify(context, heading)));

        // We need to see if we are working with HTML or not
        if(body != null && body.contains("<") && body.contains(">")) {
            mTvBody.setText(Html.fromHtml(WapoApplication.appify(mContext,body),null, new MyTagHandler()));
        }
        else {
            mTvBody.setText(WapoApplication.appify(mContext,body));
        }
    }

    public TextBoxCustom(Context context, String heading, String body) {
        super(context);

        mContext = context;

        // Lay out horizontally, centred vertically
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.text_box_custom, this, true);

        String fontPath = "Roboto-Light.ttf";
        Typeface tfThin = Typeface.createFromAsset(mContext.getAssets(), fontPath);

        mTvHeading = (TextView) view.findViewById(R.id.tv_heading);
        mTvBody = (TextView) view.findViewById(R.id.tv_body);
        mTvBody.setTypeface(tfThin);

        // Hide if we do not have a heading
        if (heading == null || heading.length() == 0) {
            mTvHeading.setVisibility(View.GONE);
            mTvHeading.setPadding(0, 0, 0, 0);
        }

        mTvHeading.setText(Html.fromHtml(WapoApplication.appify(context, heading)));
        // Unlike the XML constructor, this always parses the body as HTML, without MyTagHandler.
        mTvBody.setText(Html.fromHtml(WapoApplication.appify(context, body)));
    }

    public void setTextHeading(CharSequence text) {
        mTvHeading.setText(text);
    }

    public void setTextBody(CharSequence text) {

        // We need to see if we are working with HTML or not
        if(text.toString().contains("<") && text.toString().contains(">")) {
            mTvBody.setText(Html.fromHtml(text.toString(),null, new MyTagHandler()));
        }
        else {
            mTvBody.setText(text);
        }
    }

}
