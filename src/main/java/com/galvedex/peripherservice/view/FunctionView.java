/*
 * Builds a reusable settings row by inflating a fixed layout into this RelativeLayout and setting
 * its title, value text, divider, arrow and switch from XML attributes. Callers can then change
 * the value text, set the switch state, hook a switch listener, or reach the content container to
 * attach their own handlers.
 */
package com.galvedex.peripherservice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galvedex.peripherservice.R;

/**
 * 功能项封装，固定主布局，可设置包括右侧箭头、右侧文字、右侧开关、分隔线显示
 */
public class FunctionView extends RelativeLayout {

	private TextView tvFunction;
	private RelativeLayout rlContent;
	private ImageView ivRightArrow;
	private Switch swBtn;
	private boolean isShowDivider;
	private boolean isShowRightArrow;
	private boolean isShowSwitchButton;
	private String titleText;
	private String functionText;

	/**
	 * Every constructor inflates the layout and binds child views; without attributes the
	 * styleable defaults apply.
	 */
	public FunctionView(Context context) {
		this(context, null);
	}

	public FunctionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public FunctionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// When an attribute is absent, the divider is hidden, the arrow is shown, the switch is
		// hidden, and both texts keep the layout's own values.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FunctionView);
		isShowDivider = typedArray.getBoolean(R.styleable.FunctionView_show_divider, false);
		isShowRightArrow = typedArray.getBoolean(R.styleable.FunctionView_show_right_arrow, true);
		isShowSwitchButton = typedArray.getBoolean(R.styleable.FunctionView_show_switch, false);
		titleText = typedArray.getString(R.styleable.FunctionView_title_text);
		functionText = typedArray.getString(R.styleable.FunctionView_function_text);

		// Inflating with this as root attaches the children directly, so findViewById on the
		// returned view searches this row.
		View view = View.inflate(context, R.layout.item_settings_content, this);
		TextView tvTitle = view.findViewById(R.id.tv_title);
		tvFunction = view.findViewById(R.id.tv_function);
		View viewDivier = view.findViewById(R.id.view_divier);
		rlContent = view.findViewById(R.id.rl_content);
		ivRightArrow = view.findViewById(R.id.iv_right);
		swBtn = view.findViewById(R.id.switch_btn);



		if (!TextUtils.isEmpty(titleText)) {
			tvTitle.setText(titleText);
		}
		if (!TextUtils.isEmpty(functionText)) {
			tvFunction.setText(functionText);
		}
		if (!isShowDivider) {
			viewDivier.setVisibility(GONE);
		}
		if (!isShowRightArrow) {
			ivRightArrow.setVisibility(GONE);
		}
		// The switch is only made visible here; when the attribute is false it keeps whatever
		// visibility the layout gives it.
		if (isShowSwitchButton) {
			swBtn.setVisibility(VISIBLE);
		}



		// Recycled only after every attribute has been copied into fields, because the array can't
		// be read afterwards.
		typedArray.recycle();

	}

	public RelativeLayout getRlContent() {
		return rlContent;
	}

	/**
	 * Null or empty text clears the value label instead of leaving the previous text.
	 */
	public void setFunctionText(String text) {
		if (!TextUtils.isEmpty(text)) {
			tvFunction.setText(text);
		}else {
			tvFunction.setText("");
		}
	}


	/**
	 * 设置开关状态变化监听
	 * @param l
	 */
	public void onClickSwitch(OnCheckChangeListener l) {
		// Replaces any listener set earlier. The wrapper forwards every checked change, including
		// those caused by setSwBtn.
		swBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				l.callback(buttonView, isChecked);
			}
		});
	}

	public void setSwBtn(boolean ischecked){
		// Only a real change of state reaches the listener; setting the current state again fires
		// nothing.
		swBtn.setChecked(ischecked);
	}

	public interface OnCheckChangeListener{
		void callback(CompoundButton buttonView, boolean isChecked);
	}

}
