/*
 * Collects a phone number and a country for account registration or, when the isForgotPassword
 * argument is set, for password recovery. The continue button, enabled from six typed characters,
 * checks that the field is not blank and runs ValidatePhoneNumberAsyncTask. On success a confirm
 * dialog shows the number, and on OK RequestActivationCodeAsyncTask asks for an activation code.
 * Results go to ZaloWebRegisterFragmentListener: onActivePhone when activation can proceed,
 * onRegisterRelogin on code -1030, and an error dialog for any other failure. countryCodeText
 * holds the chosen country label, and every request takes the numeric code from inside its
 * parentheses.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.R;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

public class ZaloWebRegisterFragment extends ZaloWebLoginBaseFragment
{	
	private EditText phoneNumber;
	private TextView countryCode;
	private TextView term;
	private TextView btn_continue;
	/**
	 * Label of the selected country as shown; onCreate sets it to the default prompt and
	 * updateCountry replaces it.
	 */
	String countryCodeText="";
	/**
	 * Number handed in for password recovery; onViewCreated prefills it once and then clears it.
	 */
	String forgotPhoneNumber;
	boolean isForgotPassword;
	
	private ZaloWebRegisterFragmentListener listener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.zalo_web_regis_input_phone, container, false);
		
		phoneNumber = (EditText) view.findViewById(R.id.edti_phonenumber);
		countryCode = (TextView) view.findViewById(R.id.popup_select_country);
		btn_continue = (TextView) view.findViewById(R.id.btn_continue);
		term = (TextView) view.findViewById(R.id.term);
		String termString = getString(Utils.getResourceId(getActivity(), "txt_condition", "string"));
		setTextViewHTML(term, termString);
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			// newIstance never sets "regioncode", so until a country is chosen the default prompt
			// text is shown.
			String defaultCountry = getString(Utils.getResourceId(getActivity(), "txt_default_select_country", "string"));
			// True on the first view, since onCreate set the prompt; a country chosen earlier
			// survives a recreation of the view.
			if (TextUtils.isEmpty(countryCodeText) || countryCodeText.equals(defaultCountry)) {
				countryCodeText = bundle.getString("regioncode");
				if (TextUtils.isEmpty(countryCodeText)) {
					countryCodeText = defaultCountry;

				}
			}
			this.updateCountry(countryCodeText);
		}
		phoneNumber.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // When the finger lifts, a tap within three widths of the right-hand compound
                // drawable, measured from the field's right edge, clears the input. Example: with
                // a 24-pixel icon and a right edge at 1000, any raw x of 928 or more clears.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	if (phoneNumber.getCompoundDrawables() != null && phoneNumber.getCompoundDrawables()[2] != null){
										        if(event.getRawX() >= (phoneNumber.getRight() - phoneNumber.getCompoundDrawables()[2].getBounds().width()*3))
										        {	
										            clearNameInput();
										        }
                	}

                }
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement keep working.
				return false;
			}
		});
		
		btn_continue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(getActivity());
				// The number goes out with every non-digit stripped, together with the digits
				// inside the country label's parentheses.
				validatePhoneNumber(getPhoneNumber(), getSelectedContryCode());
			}
		});
		
		countryCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.hideSoftKeyboard(getActivity());
				listener.onClickSelectCountry();
			}
		});
		
		phoneNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Six or more characters, counted before non-digits are stripped, enable continue;
				// three or more show the clear icon.
				if (s.toString().length() > 5)
				{
					enableBtnContinue();
				}else {
					disableBtnContinue();
				}
				
				if (s.toString().length() > 2) {
					displayClearImage();
				} else {
					hideClearImage();
				}
				
			}
		});
		
		// Starts disabled and without the clear icon because the field begins empty.
		disableBtnContinue();
		hideClearImage();
		setTouchHide(view, "parent0");
		setTouchHide(view, "parent1");
		
		// ADJUST_PAN shifts the window to keep the field visible instead of resizing it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return view;
	}
	
	private void displayClearImage(){
		// Puts the icon in the right-hand slot, the one the touch listener tests as index 2.
		phoneNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, Utils.getResourceId(getActivity(), "zalosdk_icon_x", "drawable"), 0);
	}
	
	private void hideClearImage(){
		phoneNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
	private void enableBtnContinue(){
		btn_continue.setEnabled(true);
		Drawable drawable = btn_continue.getBackground();
		// Alpha 255 is fully opaque; the disabled state uses 51, about 20 percent.
		drawable.setAlpha(255);
	}
	
	private void disableBtnContinue(){
		btn_continue.setEnabled(false);
		Drawable drawable = btn_continue.getBackground();
		drawable.setAlpha(51);
	}
	
	/**
	 * Parses the HTML terms text and replaces every link with a span that calls onClickTerm
	 * instead of opening its URL; the spans only receive clicks because LinkMovementMethod is set.
	 */
	protected void setTextViewHTML(TextView text, String html)
	{
	    final CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	    for(URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);
	    }
	    text.setText(strBuilder);
	    text.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Keeps the link's start, end and flags so the new span covers the same text, then drops the
	 * URLSpan so only this handler runs. updateDrawState draws the link in black and, since it
	 * skips the parent call, without an underline.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	        	if (listener != null) {
	        		Utils.hideSoftKeyboard(getActivity());
	        		listener.onClickTerm();
				}
	        }
	        
	        @Override
	        public void updateDrawState(TextPaint ds) {
	        	ds.setColor(Color.BLACK);
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}
	
	/**
	 * Stores the label that getSelectedContryCode reads and shows it in the country field.
	 */
	public void updateCountry(String countryCode){
		this.countryCodeText = countryCode;
		this.countryCode.setText(countryCode);
	}
	
	/**
	 * onCreate reads both values from these arguments without a null check, so instances are
	 * expected to come from here.
	 */
	public static ZaloWebRegisterFragment newIstance(boolean isForgotPassword, String phoneNumber) {
		ZaloWebRegisterFragment fragment = new ZaloWebRegisterFragment();
		Bundle args = new Bundle();
		args.putBoolean("isForgotPassword", isForgotPassword);
		args.putString("forgotPhoneNumber", phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// If the base fragment's listener does not implement this interface, only an error is
			// logged and listener stays unset.
			listener = (ZaloWebRegisterFragmentListener) super.listener;
		}
		catch (ClassCastException e)
		{
			Log.e(context.getClass().getSimpleName()
					+ " must implement "
					+ ZaloWebRegisterFragmentListener.class.getSimpleName());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		isForgotPassword = bundle.getBoolean("isForgotPassword");
		forgotPhoneNumber = bundle.getString("forgotPhoneNumber");
		// The prompt is the starting label; getSelectedContryCode gives an empty code for it
		// unless it holds a "(" followed later by ")".
		countryCodeText = getString(Utils.getResourceId(getActivity(), "txt_default_select_country", "string"));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A prefilled recovery number skips validation and goes straight to the confirm dialog;
		// clearing it afterwards keeps a recreated view from reopening the dialog.
		if (!TextUtils.isEmpty(forgotPhoneNumber)) {
			phoneNumber.setText(forgotPhoneNumber);
			showDialogConfirm(getPhoneNumber(), getSelectedContryCode());
			forgotPhoneNumber = "";
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(getTitle());
		showBackButton();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = null;
        Utils.hideSoftKeyboard(getActivity());
    }
	
	/**
	 * Host callbacks: taps on the country picker and the terms, the activation outcome with the
	 * token, the recovery flag and an optional redirect message, and the -1030 relogin case with
	 * the raw response.
	 */
	public interface ZaloWebRegisterFragmentListener extends ZaloWebLoginBaseFragmentListener
	{
		public void onClickSelectCountry();
		public void onClickTerm();
		public void onActivePhone(String phoneNumber, String regionCode, String token, boolean isForgotPassword, String redirect);
		public void onRegisterRelogin(String result);
	}
	
	/**
	 * Returns the text from the character after the one following the first "(" up to the last
	 * ")". Example: "Viet Nam (+84)" has "(" at 9, so the substring runs from 11 to 13 and yields
	 * "84". Without a "(" followed later by ")", the result is empty.
	 */
	private String getSelectedContryCode(){
		String region = countryCodeText;
		int index1 = region.indexOf("(");
		if (index1 > -1) {
			int index2 = region.lastIndexOf(")");
			if (index2 > -1 && index2 > index1) {
				return region.substring(index1 + 2, index2);
			}
		}
		return "";
	}
	
	private String getPhoneNumber()
	{
		if (phoneNumber != null && phoneNumber.getText() != null) {
			// Strips every non-digit, so "090 123-4567" becomes "0901234567".
			return phoneNumber.getText().toString().replaceAll("\\D", "");
		}
		return "";
	}
	
	private void validatePhoneNumber(String phoneNumber, String contryCode)
	{
		// Blank or whitespace-only input shows a prompt and sends nothing.
		if (!validate()) {
			return;
		}
		
		Context context = getContext();
		ValidatePhoneNumberAsyncTask.Request[] requests = new ValidatePhoneNumberAsyncTask.Request[1];
		ValidatePhoneNumberAsyncTask.Request request = new ValidatePhoneNumberAsyncTask.Request();
		request.phone = phoneNumber;
		request.contryCode = contryCode;
		request.isForgotPwd = isForgotPassword;
		requests[0] = request;
		ValidatePhoneNumberAsyncTask.Callback callback = new ValidatePhoneNumberAsyncTask.Callback()
		{

			@Override
			public void onCompleted(ValidatePhoneNumberAsyncTask.Response response)
			{
				hideLoading();
				// A result that arrives after onDetach cleared the listener is dropped without any
				// dialog.
				if (listener == null) {
					return;
				}
				int code = response.code;
				// -1030 hands the raw response to the host for a relogin; other non-zero codes
				// show the server message; 0 moves on to the confirm dialog.
				if (code == -1030) {
					if (listener != null) {
						listener.onRegisterRelogin(response.raw);
					}
				} else if (code != 0) {
					showMessageDialog(getString(R.string.txt_thong_bao_upper), 
							response.message);
				} else {
					showDialogConfirm(phoneNumber, contryCode);
				}
			}
		};
		// The loading indicator stays until the callback calls hideLoading.
		showLoading();
		ValidatePhoneNumberAsyncTask task = new ValidatePhoneNumberAsyncTask(context, callback);
		task.execute(requests);
	}
	
	private void requestActivationCode(String phoneNumber, String contryCode)
	{
		Context context = getContext();
		RequestActivationCodeAsyncTask.Request[] requests = new RequestActivationCodeAsyncTask.Request[1];
		RequestActivationCodeAsyncTask.Request request = new RequestActivationCodeAsyncTask.Request();
		request.phone = phoneNumber;
		request.contryCode = contryCode;
		request.isForgotPwd = isForgotPassword;
		requests[0] = request;
		RequestActivationCodeAsyncTask.Callback callback = new RequestActivationCodeAsyncTask.Callback()
		{

			@Override
			public void onCompleted(RequestActivationCodeAsyncTask.Response response)
			{
				hideLoading();
				if (listener == null) {
					return;
				}
				int code = response.code;
				if (code == -1030) {
					if (listener != null) {
						listener.onRegisterRelogin(response.raw);
					}
				} else if (code == -1031) {
					if (listener != null){
						listener.onActivePhone(phoneNumber, contryCode, response.token, isForgotPassword, response.message);
					}
				} else if (code != 0) {
					showMessageDialog(getString(Utils.getResourceId(getActivity(), "txt_thong_bao_upper", "string")), 
							response.message);
				} else {
					listener.onActivePhone(phoneNumber, contryCode, response.token, isForgotPassword, null);
				}
			}
		};
		showLoading();
		RequestActivationCodeAsyncTask task = new RequestActivationCodeAsyncTask(context, callback);
		task.execute(requests);
	}
	
	private boolean validate() {
		if(phoneNumber.getText().toString().trim().length() == 0){
			showMessageDialog(getString(R.string.txt_thong_bao_upper), getString(R.string.txt_input_phone_number));
			return false;
		}
		return true;
	}
	
	private void showDialogConfirm(final String phoneNumber, final String contryCode)
	{
		// Example: code 84 gives "(+84) " followed by the number as Utils formats it for that
		// code.
		String message = "(+" + getSelectedContryCode() + ") "
				+ Utils.getFormatStringPhoneNumber(phoneNumber, getSelectedContryCode());

		// OK requests the activation code for the confirmed number; cancel leaves the screen
		// unchanged so the number can be edited.
		listener.showConfirmDialog(getActivity(), new WebLoginActivity.OnDialogClickListener()
		{
			
			@Override
			public void onClickOk() {
				if (listener != null) {
					requestActivationCode(phoneNumber, contryCode);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
		}, 
		getString(Utils.getResourceId(getActivity(), "txt_confirm_upper", "string")), 
        message, 
        getString(R.string.confirm_regis),
        getString(Utils.getResourceId(getActivity(), "txt_confirm_change", "string")),
        getString(Utils.getResourceId(getActivity(), "txt_confirm_upper", "string"))
        );
	}
	
	private void clearNameInput()
	{
		phoneNumber.setText("");
	}

	/**
	 * The title follows the mode: the lost-password text for recovery, the register text
	 * otherwise.
	 */
	private String getTitle() {
		return isForgotPassword 
				? getString(Utils.getResourceId(getActivity(), "txt_lost_pass", "string"))
				: getString(Utils.getResourceId(getActivity(), "txt_regis_acc", "string"));
	}
	
}
