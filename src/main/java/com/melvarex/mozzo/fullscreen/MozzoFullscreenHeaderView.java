/*
 * Builds the dark, slightly transparent header strip shown above fullscreen content. It holds one
 * right-aligned close label that finishes the hosting activity when tapped. Each constructor
 * stores the context and calls init, which creates the label, picks French or English text from
 * the default locale, and attaches the click listener. The context has to be an Activity, because
 * the click handler casts it to one.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MozzoFullscreenHeaderView extends LinearLayout {

	private Context context = null;
	private TextView closeButton = null;

	public MozzoFullscreenHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		this.init();
	}

	public MozzoFullscreenHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		this.init();
	}

	public MozzoFullscreenHeaderView(Context context) {
		super(context);

		this.context = context;
		this.init();
	}

	private void init() {
		this.setOrientation(VERTICAL);
		this.setBackgroundColor(0xFF000000);
		this.setAlpha(0.9f);
		
		closeButton = new TextView(this.context);
		closeButton.setTextColor(0xFFFFFFFF);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		closeButton.setBackgroundColor(0x00);
		closeButton.setClickable(true);
		
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr"))
			closeButton.setText("Fermer");
		else 
			closeButton.setText("Close");

		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The margins are raw pixels, not dp: 10 at the top and 20 on the right.
		param.setMargins(0, 10, 20, 0);
		param.weight = 1.0f;
		closeButton.setLayoutParams(param);
		closeButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		this.addView(closeButton);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Greys the label as tap feedback before the activity closes.
				closeButton.setTextColor(Color.parseColor("#FF888888"));
				((Activity)context).finish();
			}
		});

	}

}
