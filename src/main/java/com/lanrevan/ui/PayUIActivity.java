/*
 * Shows a payment screen for the PayEntry passed in the launching intent, lets the user pick a
 * payment channel, and hands the purchase to LanreVan's pay methods off the UI thread. onCreate
 * picks a landscape or portrait layout and binds the shared views in initViews. loadChannels then
 * fills the shared channels list from the server, or from a country or language default, and back
 * on the UI thread the landscape or portrait setup selects the first channel. updateChannel is
 * where a channel switch reloads the price list and chooses which input group is visible, and the
 * submit listener reads selectedChannel and the matching fields. PayCallback passes each result on
 * to the SDK callback, marks the failing card field, and closes the screen on code 200.
 */
package com.lanrevan.ui;

import static com.lanrevan.ui2.PayUtils.getResourceId;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpClient;
import com.lanrevan.ui2.PayUtils;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.PayEntry;
import com.lanrevan.data.StringTable;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.interfaceClass.DebouncedClickListener;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.ui.SelectChannelPop.OnSelectItemListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUIActivity extends Activity {
	private LinearLayout cancelLayout,priceLayout,cardNo1Layout,cardNoLayout;
	private LinearLayout cardLayout1,cardLayout2,cardLayout3,cardLayout4,exchangeLayout;
	private RelativeLayout selectChannelLayout;
	private TextView cancelText,propsNameText,priceText,tipsText,cardTipsText;
	private TextView paymentLabel,cardNo1Label,cardNoLabel,serialNoLabel,exchangeLabel;
	private ImageView channelIcon;
	private EditText cardNo1Edit,cardNoEdit,serialNoEdit,happySerialEdit,happyCardNoEdit;
	private Button submitButton;
	/**
	 * Channel names as displayed, for example "BlueCoins". The list is created on first use by
	 * loadChannels or loadDefaultChannels and is later cleared and refilled in place, so every
	 * adapter or popup holding this same list sees the new contents.
	 */
	private List<String> channels;
	private SelectChannelPop selectChannelPop;
	/**
	 * Price maps for the current channel. updateChannel replaces the list on every channel switch,
	 * and ExchangeAdapter receives the new reference through update().
	 */
	private List<Map<String, String>> prices;
	private WrapListView exchangeList;
	private ListView listView;
	private ScrollView scrollView;
	private PayEntry payEntry;
	private LanreVan lanreVan;
	private ChannelAdapter channelAdapter;
	private IPayCallback sdkCallback;
	/**
	 * The channel is compared ignoring case everywhere it is used. This "SMS" start value is
	 * overwritten by channels.get(0) once a setup method runs.
	 */
	private String selectedChannel = "SMS";
	private ErrorTips errorTips;
	private ExchangeAdapter exchangeAdapter;
	/**
	 * Holds the value returned by sdkCallback.onPrepared() just before each payment and is passed
	 * unchanged to the pay call. If sdkCallback is null, the value from the previous tap is kept.
	 */
	private String prepareResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature request has to come before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The entry travels as a Serializable extra under the key "entry".
        payEntry = (PayEntry) this.getIntent().getExtras().getSerializable("entry");
        lanreVan = LanreVan.getInstance();
        sdkCallback = BlueManager.getPayCallback();
        // The screen closes before any layout is set when there is no entry, because initViews
        // reads payEntry straight away.
        if(payEntry==null){
        	finish();
        	return ;
        }

        if(LanreVan.getLandscape()){
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	this.setContentView(PayUtils.getResourceId(this, "layout", "bluep_activity_pay_ui_landscape"));// 横屏样式
        }else{
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		this.setContentView(PayUtils.getResourceId(this, "layout", "bluep_activity_pay_ui_portrait"));	// 竖屏样式
        }
		// initViews has to run first, because initLandscapeViews calls updateChannel, which
		// touches the views bound there.
		initViews();
		if(LanreVan.getLandscape()){
			initLandscapeViews();
		}
		
		// The loading indicator stays up until the channel callback below hides it.
		PayUtils.showLoading(this, "", "");
		// 开始加载数据
		loadChannels(new DataCallback() {
			@Override
			public void complete() {
				// complete() may be called from loadChannels' worker thread, so the view work is
				// posted back to the UI thread.
				PayUIActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						PayUtils.hideLoading();
						if(LanreVan.getLandscape()){
							setupLandscapeChannels();
						}else{
							setupPortraitViews();
						}
					}});
			}
		});
		
	}

	/**
	 * Resolves every shared view by resource name through getResourceId, so both orientation
	 * layouts must define each of these ids. It also sets texts from StringTable by index and
	 * wires the touch handlers that clear error backgrounds.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		cancelLayout = (LinearLayout) this.findViewById(getResourceId(this, "id", "ll_cancel"));
		cancelText = (TextView) this.findViewById(getResourceId(this, "id", "tv_cancel")); 
		
		priceLayout = (LinearLayout) this.findViewById(getResourceId(this, "id", "ll_price"));
		propsNameText = (TextView) this.findViewById(getResourceId(this, "id", "tv_propsname"));
		priceText = (TextView) this.findViewById(getResourceId(this, "id", "tv_price"));
		cardLayout1 = (LinearLayout) this.findViewById(getResourceId(this, "id", "view1"));
		cardLayout2 = (LinearLayout) this.findViewById(getResourceId(this, "id", "view2"));
		cardLayout3 = (LinearLayout) this.findViewById(getResourceId(this, "id", "view3"));
		cardLayout4 =(LinearLayout) this.findViewById(getResourceId(this,"id", "view4"));
		cardNo1Layout = (LinearLayout) this.findViewById(getResourceId(this, "id", "ll_card_no1"));
		cardNoLayout = (LinearLayout) this.findViewById(getResourceId(this, "id", "ll_card_no"));
		tipsText = (TextView) this.findViewById(getResourceId(this, "id", "tv_tips"));
		
		cardNo1Label = (TextView) this.findViewById(getResourceId(this, "id", "label_card_no1"));
		cardNoLabel = (TextView) this.findViewById(getResourceId(this, "id", "label_card_no"));
		serialNoLabel = (TextView) this.findViewById(getResourceId(this, "id", "label_serial_no"));
		
		cardNo1Edit = (EditText) this.findViewById(getResourceId(this, "id", "et_card_no1"));
		cardNoEdit = (EditText) this.findViewById(getResourceId(this, "id", "et_card_no"));
		serialNoEdit = (EditText) this.findViewById(getResourceId(this, "id", "et_serial_no"));
		happySerialEdit =(EditText) this.findViewById(getResourceId(this,"id", "happy_serial"));
		happyCardNoEdit =(EditText) this.findViewById(getResourceId(this,"id", "happy_cardno"));
		cardTipsText = (TextView) this.findViewById(getResourceId(this, "id", "tv_card_tips"));
		submitButton = (Button) this.findViewById(getResourceId(this, "id", "btn_submit"));
		exchangeLayout = (LinearLayout) this.findViewById(getResourceId(this, "id", "view_exchange"));
		exchangeLabel = (TextView) this.findViewById(getResourceId(this, "id", "tv_label_exchange"));
		
		submitButton.setText(StringTable.getString((byte)37));
		submitButton.setOnClickListener(clickListener);
		
		propsNameText.setText(payEntry.getPropsName());
		// THB prices are stored in hundredths and reduced by integer division. For example, price
		// "2550" with currency "THB" shows "25THB", and any other currency appends the code to the
		// raw price, as in "100" + "USD" giving "100USD". A THB price that is not an integer
		// string makes parseInt throw.
		priceText.setText(payEntry.getCurrency().equalsIgnoreCase("THB") ? (Integer.parseInt(payEntry.getPrice())/100)+payEntry.getCurrency() : payEntry.getPrice()+payEntry.getCurrency());
		
		cardNo1Label.setText(StringTable.getString((byte)38));
		cardNoLabel.setText(StringTable.getString((byte)38));
		serialNoLabel.setText(StringTable.getString((byte)39));
		
		cardNo1Edit.setHint(StringTable.getString((byte)40));
		cardNoEdit.setHint(StringTable.getString((byte)40));
		serialNoEdit.setHint(StringTable.getString((byte)41));
		happySerialEdit.setHint(StringTable.getString((byte)39));
		happyCardNoEdit.setHint(StringTable.getString((byte)38));
		exchangeLabel.setText(StringTable.getString((byte) 53));
		cardTipsText.setText(StringTable.getString((byte)52));
		
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PayUIActivity.this.finish();
			}
		});
		
		// This handler only recolours the cancel text while the finger is down and returns false,
		// so the click listener above still gets the tap and finishes the activity.
		cancelLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					cancelText.setTextColor(Color.GRAY);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					cancelText.setTextColor(Color.WHITE);
				}
				return false;
			}
		});
		
		// A debounced tap on the card tip opens the wallet. The tip is made visible only for the
		// BlueCoins channel, in updateChannel.
		cardTipsText.setOnClickListener(new DebouncedClickListener(){
			@Override
			public void onNoDoubleClick(View v) {
				PayUtils.openWallet(PayUIActivity.this);
			}
		});
		
		// Touching a field puts its container back to the normal input background, undoing the
		// error drawable that submit validation or PayCallback may have set.
		cardNo1Edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cardNo1Layout.setBackgroundResource(PayUtils.getResourceId(
						PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
				return false;
			}
		});

		cardNoEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cardNoLayout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable",
						"bluep_ui_input_bg"));
				return false;
			}
		});
		// The serial field resets cardNoLayout rather than a layout of its own, because the
		// number-and-serial validation marks errors on that shared container.
		serialNoEdit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cardNoLayout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
				return false;
			}
		});
		happySerialEdit.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				happySerialEdit.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
				return false;
			}
		});
		happyCardNoEdit.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				happyCardNoEdit.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
				return false;
			}
		});
		
	
	}
	
	/**
	 * Runs before the channel list is loaded, so it seeds the list with the default channels and
	 * selects row 0 to have a selection meanwhile. The adapter gets a copy, so refilling the
	 * shared list later does not change these rows until setupLandscapeChannels swaps in a new
	 * adapter.
	 */
	private void initLandscapeViews() {
		listView = (ListView) this.findViewById(getResourceId(this, "id", "listview"));
		scrollView = (ScrollView) this.findViewById(getResourceId(this, "id", "scrollview"));
		exchangeList = (WrapListView) this.findViewById(getResourceId(this, "id", "list_exchange"));
		
		channelAdapter = new ChannelAdapter(new ArrayList<String>(loadDefaultChannels()));
		listView.setAdapter(channelAdapter);
		channelAdapter.setSelectItem(0);
		channelAdapter.notifyDataSetInvalidated();
		selectedChannel = channels.get(0);
		// updateChannel runs while exchangeAdapter is still null and sets prices, so the adapter
		// built just below starts with the first channel's price list.
		updateChannel(selectedChannel);
		exchangeList.setClickable(false);
		// Type 1 draws the inline price rows without dividers.
		exchangeAdapter = new ExchangeAdapter(prices, PayUtils.getCurrencyCode(Client.CONTRY_CODE), 1);
		exchangeList.setAdapter(exchangeAdapter);
		// A row tap records the position, then invalidates the list so getView repaints the
		// highlight, and then applies the channel through updateChannel.
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				channelAdapter.setSelectItem(position);
				channelAdapter.notifyDataSetInvalidated();
				String value = (String) channelAdapter.getItem(position);
				selectedChannel =value;
				updateChannel(value);
			}});
	}
	
	/**
	 * The adapter is now bound directly to the shared, loaded list. loadChannels falls back to the
	 * non-empty default lists when the server gives nothing, so channels.get(0) has an element.
	 */
	private void setupLandscapeChannels(){
		channelAdapter = new ChannelAdapter(channels);
		listView.setAdapter(channelAdapter);
		channelAdapter.setSelectItem(0);
		channelAdapter.notifyDataSetInvalidated();
		selectedChannel = channels.get(0);
		updateChannel(selectedChannel);
	}

	/**
	 * The portrait views are looked up only here, after loading. Until then channelIcon and
	 * paymentLabel stay null, which is why updateChannel checks them.
	 */
	private void setupPortraitViews(){
		paymentLabel = (TextView) this.findViewById(getResourceId(this, "id", "tv_label_payment"));
		channelIcon = (ImageView) this.findViewById(getResourceId(this, "id", "iv_channel_icon"));
		selectChannelLayout = (RelativeLayout) this.findViewById(getResourceId(this, "id", "rl_select_channel"));
		paymentLabel.setText(StringTable.getString((byte)42));

		selectedChannel = channels.get(0);
		updateChannel(selectedChannel);
		
		selectChannelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on each tap, with the current selection so it can mark it,
				// and the chosen publisher is applied through updateChannel.
				selectChannelPop = new SelectChannelPop(PayUIActivity.this, selectedChannel,channels);
				selectChannelPop.showPopupWindow(selectChannelLayout);
				selectChannelPop.setOnSelectItemListener(new OnSelectItemListener() {
					@Override
					public void onSelectItem(String publisher) {
						selectedChannel = publisher;
						updateChannel(publisher);
					}
				});
			}
		});
		
		exchangeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果不为空，则弹窗显示.
				if(prices!=null && !prices.isEmpty()){
					showExchangeDialog();
				}
			}
		});
	}

	/**
	 * Shows the current channel's prices in a modal list. The caller only gets here when prices is
	 * non-empty, which getView(0, ...) below relies on.
	 */
	private void showExchangeDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(getResourceId(this, "layout", "bluep_pay_list"), null);
		TextView titleText =(TextView)layout.findViewById(getResourceId(this, "id", "tv_title"));
		ImageView closeButton =(ImageView)layout.findViewById(getResourceId(this, "id", "btn_close"));
		ListView listView = (ListView) layout.findViewById(getResourceId(this, "id", "listview"));
	
		titleText.setText(StringTable.getString((byte)53));
		ExchangeAdapter adapter = new ExchangeAdapter(prices, PayUtils.getCurrencyCode(Client.CONTRY_CODE), 2);
		
		// The list height is capped at two thirds of the screen. The estimate is the first row's
		// height times the row count: with a 1920 px screen the cap is 1280, so 15 rows of 100 px
		// (1500) get a fixed 1280 height, while 10 rows (1000) wrap their content.
		int listViewMaxHeight = PayUtils.getScreenHeight(this)*2/3;
		View curView = adapter.getView(0, null, listView);
		// Passing 0 for both specs measures the row unconstrained (UNSPECIFIED), to get its
		// natural height.
		curView.measure(0, 0);
		
		if(curView.getMeasuredHeight()*prices.size() > listViewMaxHeight){
			LayoutParams listParams = listView.getLayoutParams();
			listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			listParams.height = listViewMaxHeight;
			listView.setLayoutParams(listParams);
		}else{
			LayoutParams listParams = listView.getLayoutParams();
			listParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			listParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			listView.setLayoutParams(listParams);
		}
		
		listView.setClickable(false);
		listView.setAdapter(adapter);
		dialog.setContentView(layout);

		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The dialog can only be left by the close button, not by a touch outside it.
		dialog.setCanceledOnTouchOutside(false);
	}
	
	@SuppressLint("DefaultLocale")
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		public void onNoDoubleClick(View v) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The channel is lowercased once. Each branch still compares ignoring case,
					// and a channel matching no branch calls nothing.
					String publisher = selectedChannel.toLowerCase();
					if (sdkCallback != null) {
						prepareResult = sdkCallback.onPrepared();
					}

					// 开始调用支付
					if ("SMS".equalsIgnoreCase(publisher)) {
						lanreVan.payBySMSV2(PayUIActivity.this, prepareResult, payEntry.getCurrency(), payEntry.getPrice(), payEntry.getSmsId(), 
								payEntry.getPropsName(), "", true, payCallback);	
					}else if("line".equalsIgnoreCase(publisher)){
						lanreVan.payByWallet(PayUIActivity.this, payEntry.customId, prepareResult, payEntry.currency, payEntry.price, payEntry.propsName,
								publisher, payEntry.scheme, true, payCallback);
					}else if("vnbank".equalsIgnoreCase(publisher)){
						lanreVan.payByWallet(PayUIActivity.this, payEntry.customId, prepareResult, payEntry.currency, payEntry.price,payEntry.propsName,
								publisher, payEntry.scheme, true, payCallback);
					}else if("idbank".equalsIgnoreCase(publisher)){
						lanreVan.payByWallet(PayUIActivity.this, payEntry.customId, prepareResult, payEntry.currency, payEntry.price,payEntry.propsName,
								publisher, payEntry.scheme, true, payCallback);
					}else if("atm".equalsIgnoreCase(publisher)){
						lanreVan.payByOffline(PayUIActivity.this, prepareResult, payEntry.customId, payEntry.currency, payEntry.price, payEntry.propsName, publisher, true, payCallback);
					}else if("otc".equalsIgnoreCase(publisher)){
						lanreVan.payByOffline(PayUIActivity.this, prepareResult, payEntry.customId, payEntry.currency, payEntry.price, payEntry.propsName, publisher, true, payCallback);
					}else if("bluecoins".equalsIgnoreCase(publisher) || "12call".equalsIgnoreCase(publisher)|| "truemoney".equalsIgnoreCase(publisher)
							|| "indomog".equalsIgnoreCase(publisher) || "lytocard".equalsIgnoreCase(publisher)){
						// These five card channels use the single card-number field, and the
						// serial is passed as an empty string.
						String card_no = cardNo1Edit.getText().toString();
						if(TextUtils.isEmpty(card_no)){
							PayUIActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorTips= new ErrorTips(PayUIActivity.this);
									errorTips.showTips(cardNo1Edit, StringTable.getString((byte)43));
									cardNo1Layout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
								}
							});
							clickListener.lastClickTime = 0;
							return;
						}
						lanreVan.payByCashcard(PayUIActivity.this, payEntry.getCustomId(), prepareResult, payEntry.getPropsName(), publisher, card_no, "", payCallback);
					}else if( "mobifone".equalsIgnoreCase(publisher) ||"vinaphone".equalsIgnoreCase(publisher)
							|| "viettel".equalsIgnoreCase(publisher) || "vtc".equalsIgnoreCase(publisher)){
						
						// The number is checked before the serial, so only the first empty field
						// gets a tip per tap. Both errors mark cardNoLayout, which holds both
						// fields.
						String card_no = cardNoEdit.getText().toString();
						if(TextUtils.isEmpty(card_no)){
							PayUIActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorTips= new ErrorTips(PayUIActivity.this);
									errorTips.showTips(cardNoEdit, StringTable.getString((byte)43));
									cardNoLayout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
								}
							});
							clickListener.lastClickTime = 0;
							return;
						}
						String serial_no = serialNoEdit.getText().toString();
						if(TextUtils.isEmpty(serial_no)){
							PayUIActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorTips= new ErrorTips(PayUIActivity.this);
									errorTips.showTips(serialNoEdit, StringTable.getString((byte)44));
									cardNoLayout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
								}
							});
							clickListener.lastClickTime = 0;
							return;
						}
						lanreVan.payByCashcard(PayUIActivity.this, payEntry.getCustomId(), prepareResult, payEntry.getPropsName(), publisher, card_no, serial_no, payCallback);
					}else if("dtac".equalsIgnoreCase(publisher)){
						String happySerial =happySerialEdit.getText().toString();
						if(TextUtils.isEmpty(happySerial)){
							PayUIActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorTips= new ErrorTips(PayUIActivity.this);
									errorTips.showTips(happySerialEdit, StringTable.getString((byte)44));
									happySerialEdit.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
								}
							});
							clickListener.lastClickTime = 0;
							return;
						}
						String happyCardNO = happyCardNoEdit.getText().toString();
						if(TextUtils.isEmpty(happyCardNO)){
							PayUIActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									errorTips= new ErrorTips(PayUIActivity.this);
									errorTips.showTips(happyCardNoEdit, StringTable.getString((byte)43));
									happyCardNoEdit.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
								}
							});
							clickListener.lastClickTime = 0;
							return;
						}
						// The Dtac serial and card number are joined into one card-number
						// argument, for example "123" + "456" becoming "123456", with an empty
						// serial.
						lanreVan.payByCashcard(PayUIActivity.this, payEntry.getCustomId(), prepareResult, payEntry.getPropsName(), publisher, happySerial+happyCardNO, "", payCallback);
					}
				}
			}).start();
		}
	};
	
	@SuppressLint("DefaultLocale")
	private void updateChannel(String publisher) {
		// 更新当前渠道的价格点
		prices = getPrices4cashcard(publisher.toLowerCase());
		
		if(exchangeAdapter !=null){
			// The inline list exists only in landscape. In portrait the dialog reads the prices
			// field directly when it opens.
			exchangeAdapter.update(prices);
		}
		
		if(clickListener !=null){
			clickListener.lastClickTime = 0;
		}
		
		/// 按钮恢复正常状态
		submitButton.setBackgroundResource(getResourceId(this, "drawable", "bluep_ui_confirm_bg_selector"));
		
		// Any channel switch re-enables submit. Only the unsupported branch at the end disables it
		// again.
		submitButton.setEnabled(true);
		
		// These are defaults, and each branch below reveals only what its channel needs.
		exchangeLayout.setVisibility(View.GONE);
		priceLayout.setVisibility(View.VISIBLE);
		cardTipsText.setVisibility(View.GONE);
		if(channelIcon !=null){
			// Icon names follow the "bluep_icon_" + lowercase channel pattern, so "BlueCoins" maps
			// to bluep_icon_bluecoins, the same rule ChannelAdapter uses.
			channelIcon.setImageResource(getResourceId(this, "drawable", "bluep_icon_" + publisher.toLowerCase()));
		}
		
		if(scrollView !=null){
			// The scroll view is only present in the landscape layout.
			scrollView.fullScroll(ScrollView.FOCUS_UP);
		}
		
		if(paymentLabel !=null){
			paymentLabel.setText(PayUtils.getPaymentDisplayName(publisher));
		}
		
		// Error backgrounds from an earlier channel are cleared, and the card number and serial
		// fields are emptied, so typed values do not carry over to another channel.
		cardNoLayout.setBackgroundResource(getResourceId(this, "drawable", "bluep_ui_input_bg"));
		cardNo1Layout.setBackgroundResource(getResourceId(this, "drawable", "bluep_ui_input_bg"));
		happySerialEdit.setBackgroundResource(getResourceId(this, "drawable", "bluep_ui_input_bg"));
		happyCardNoEdit.setBackgroundResource(getResourceId(this, "drawable", "bluep_ui_input_bg"));
		
		cardNo1Edit.getEditableText().clear();
		cardNoEdit.getEditableText().clear();
		serialNoEdit.getEditableText().clear();
		
		// The non-card channels share cardLayout1 and differ only in the tip text. Layouts 2, 3
		// and 4 hold the single card field, the number-and-serial pair, and the Dtac pair.
		if("SMS".equalsIgnoreCase(publisher)){
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			tipsText.setText(StringTable.getString((byte)45));
		}else if("line".equalsIgnoreCase(publisher)){
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			tipsText.setText(StringTable.getString((byte)46));
		}else if("vnbank".equalsIgnoreCase(publisher)){
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			tipsText.setText(StringTable.getString((byte)47));
		}else if("idbank".equalsIgnoreCase(publisher)){
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			tipsText.setText(StringTable.getString((byte)50));
		}else if("atm".equalsIgnoreCase(publisher)){
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			tipsText.setText(StringTable.getString((byte)48));
		}else if("otc".equalsIgnoreCase(publisher)){
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			tipsText.setText(StringTable.getString((byte)49));
		}else if("bluecoins".equalsIgnoreCase(publisher) || "12call".equalsIgnoreCase(publisher)|| "truemoney".equalsIgnoreCase(publisher)
				|| "indomog".equalsIgnoreCase(publisher) || "lytocard".equalsIgnoreCase(publisher)){
			priceLayout.setVisibility(View.GONE);
			cardLayout1.setVisibility(View.GONE);
			cardLayout2.setVisibility(View.VISIBLE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.GONE);
			// The exchange-rate link appears only when this card channel has price maps to list.
			if(prices!=null && !prices.isEmpty()){
				exchangeLayout.setVisibility(View.VISIBLE);
			}
			if("bluecoins".equalsIgnoreCase(publisher)){
				cardTipsText.setVisibility(View.VISIBLE);
			}
		}else if("mobifone".equalsIgnoreCase(publisher) ||"vinaphone".equalsIgnoreCase(publisher)
				|| "viettel".equalsIgnoreCase(publisher) || "vtc".equalsIgnoreCase(publisher)){
			priceLayout.setVisibility(View.GONE);
			cardLayout1.setVisibility(View.GONE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.VISIBLE);
			cardLayout4.setVisibility(View.GONE);
			if(prices!=null && !prices.isEmpty()){
				exchangeLayout.setVisibility(View.VISIBLE);
			}
		}else if("dtac".equalsIgnoreCase(publisher)){
			priceLayout.setVisibility(View.GONE);
			cardLayout1.setVisibility(View.GONE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			cardLayout4.setVisibility(View.VISIBLE);
			if(prices!=null && !prices.isEmpty()){
				exchangeLayout.setVisibility(View.VISIBLE);
			}
		}else{
			cardLayout1.setVisibility(View.VISIBLE);
			cardLayout2.setVisibility(View.GONE);
			cardLayout3.setVisibility(View.GONE);
			tipsText.setText("Not support");
			submitButton.setBackgroundResource(getResourceId(this, "drawable", "bluep_ui_confirm_bg_enable"));
			submitButton.setEnabled(false);
		}
	}

	/**
	 * Fills the shared channels list and then calls callback.complete(). With network type
	 * "unknow" it uses the defaults and calls back right away on the calling thread. Otherwise it
	 * posts to the server on a worker thread and calls back from that thread.
	 */
	private void loadChannels(final DataCallback callback) {
		if(channels==null){
			channels =new ArrayList<String>();
		}
		if("unknow".equals(PayUtils.getNetworkType2(this))){
			loadDefaultChannels();
			callback.complete();
		}else{
			new Thread(new Runnable(){
				@Override
				public void run() {
					String lan = PayUtils.getLanguage(PayUIActivity.this);
					String url = ApiUrls.getUrl(lan);
					// The form body is built by concatenation. For example, with country code 66,
					// language "th" and product id p it becomes
					// "fwflag=channel&countryCode=66&lan=th&productId=p".
					String postData = "fwflag=" + "channel" + "&countryCode=" + Client.CONTRY_CODE + "&lan=" + lan + "&productId="
							+ Client.getProductId();
					String data = null;
					try {
						// A failed request leaves data null, so the parse below fails and the
						// catches leave channels unchanged.
						data = HttpClient.request(PayUIActivity.this, url, postData, null).getBody();
					} catch (PayException e){
						e.printStackTrace();
					}
					try {
						Log.i("LanreVan", data);
						JSONObject json = new JSONObject(data);
						// The list is replaced only when the reply has a "channels" array, and it
						// is cleared first so earlier entries are not duplicated.
						if(json.has("channels")){
							channels.clear();
							JSONArray array = json.getJSONArray("channels");
							for(int i=0; i< array.length(); i++){
								channels.add(array.getString(i));
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// An empty result falls back to the defaults, so the setup methods can take
					// element 0.
					if(channels.isEmpty()){
						loadDefaultChannels();
					}
					callback.complete();
				}
			}).start();
		}
	}
	
	/**
	 * Clears and refills the shared list in place and returns that same list. The numeric country
	 * code chooses the set, and any other code falls back to the device language.
	 */
	private List<String>  loadDefaultChannels(){
		if(channels==null){
			channels =new ArrayList<String>();
		}
		channels.clear();
		
		switch (Client.CONTRY_CODE){
		case 62: 	//id
			channels.addAll(idChannels);
			break;
		case 66:	//th
			channels.addAll(thaiChannels);
			break;
		case 84:	//vn
			channels.addAll(vnChannels);
			break;
		case 86:	//cn
			channels.addAll(allChannels);
			break;
		default: 	// by language
			String language = PayUtils.getLanguage(this);
			// Language tags are matched exactly, so "th-TH" selects the Thai set, while "en" or
			// "th-XX" get every channel.
			if(language.equals("th") || language.equals("th-TH")){	// thai
				channels.addAll(thaiChannels);
			}else if(language.equals("vn")){						// vn
				channels.addAll(vnChannels);
			}else if(language.equals("id")){						// id
				channels.addAll(idChannels);
			}else if(language.equals("zh") || language.equals("zh-HK")){							// cn
				channels.addAll(allChannels);
			}else{
				channels.addAll(allChannels);// all
			}
		}
	
		return channels;
	}
	
	/**
	 * Draws one channel row with its icon and display name. selectedPosition starts at -1, so no
	 * row is highlighted until setSelectItem is called.
	 */
	class ChannelAdapter extends BaseAdapter{
		private List<String> channels;
		private int selectedPosition = -1;
		
		public ChannelAdapter(List<String> channels){
			this.channels = channels;
		}
		@Override
		public int getCount() {
			return this.channels.size();
		}

		@Override
		public Object getItem(int position) {
			return this.channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled through the ViewHolder stored as the view's tag, so views are
			// inflated and looked up only for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(PayUIActivity.this).inflate(
						getResourceId(PayUIActivity.this, "layout", "bluep_item_channel1"), null);
				holder.iv_channel_icon = (ImageView) convertView
						.findViewById(getResourceId(PayUIActivity.this, "id", "iv_channel_icon"));
				holder.tv_channel_name = (TextView) convertView
						.findViewById(getResourceId(PayUIActivity.this, "id", "tv_channel_name"));
				holder.divider = convertView.findViewById(getResourceId(PayUIActivity.this, "id", "divider"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final String channel = channels.get(position);
			holder.iv_channel_icon.setImageResource(
					getResourceId(PayUIActivity.this, "drawable", "bluep_icon_" + channel.toLowerCase()));
			holder.tv_channel_name.setText(PayUtils.getPaymentDisplayName(channel));
			
			// The selected row gets the pressed drawable and no divider, and every other row shows
			// a divider except the last one. For example, with six rows and row 0 selected, rows 1
			// to 4 have dividers and row 5 does not.
			if (position == selectedPosition) {
				convertView.setBackgroundResource(getResourceId(PayUIActivity.this, "drawable", "bluep_channel1_pressed"));
				holder.divider.setVisibility(View.GONE);
			} else {
				convertView.setBackgroundResource(getResourceId(PayUIActivity.this, "drawable", "bluep_channel1_normal"));

				holder.divider.setVisibility(View.VISIBLE);
				if (position == channels.size() - 1) {
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.divider.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectedPosition = selectItem;
		}

		class ViewHolder {
			public ImageView iv_channel_icon;
			public TextView tv_channel_name;
			public View divider;
		}
	}
	
	/**
	 * Shows price maps as read-only text rows. type 1 is the inline landscape list and type 2 is
	 * the dialog list.
	 */
	class ExchangeAdapter extends BaseAdapter {
		private List<Map<String, String>> exchanges;
		private String currency;
		private int type;
		public ExchangeAdapter(List<Map<String, String>> exchanges, String currency, int type){
			this.exchanges = exchanges;
			this.currency = currency;
			this.type = type;
		}
		
		@Override
		public int getCount() {
			return this.exchanges.size();
		}

		@Override
		public Object getItem(int position) {
			return this.exchanges.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false makes every row unselectable, so the price lists only display.
			return false;
		}
		
		public void update(List<Map<String, String>> exchanges){
			// Swaps in the new list reference and notifies, so the next layout pass redraws from
			// it.
			this.exchanges = exchanges;
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(PayUIActivity.this)
						.inflate(getResourceId(PayUIActivity.this, "layout", "bluep_item_price"), null);
				holder.tv_name = (TextView) convertView.findViewById(getResourceId(PayUIActivity.this, "id", "tv_name"));
				holder.divider = convertView.findViewById(getResourceId(PayUIActivity.this, "id", "divider"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> price = exchanges.get(position);
			// Only the map's first entry is shown, as value " = " key plus currency. For THB the
			// key is divided by 100, so key "5000" with value "X" shows "X = 50THB", while key
			// "20000" with currency "VND" shows "X = 20000VND".
			for (Entry<String, String> entrySet : price.entrySet()) {
				holder.tv_name.setText(entrySet.getValue()+" = "+ (currency.equals("THB") ? ("" +(Integer.parseInt(entrySet.getKey())/100)) : entrySet.getKey()) + (currency));
				break;
			}
			
			// Inline rows have no dividers, and dialog rows have one except after the last row.
			if(type==1){
				holder.divider.setVisibility(View.GONE);
			}else{
				if (position == exchanges.size() - 1) {
					holder.divider.setVisibility(View.GONE);
				} else {
					holder.divider.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			public TextView tv_name;
			public View divider;
		}
	}
	
	/**
	 * Default channel sets by market. The names are used as displayed, and lowercased they give
	 * the icon drawable names and the branch keys used above.
	 */
	private List<String> thaiChannels = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("SMS");
			add("BlueCoins");
			add("12call");
			add("TrueMoney");
			add("Dtac");
			add("Line");
		}
	};
	
	private List<String> vnChannels = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("SMS");
			add("VNBank");
			add("Viettel");
			add("Mobifone");
			add("Vinaphone");
			add("VTC");
		}
	};
	
	private List<String> idChannels = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("SMS");
			add("ATM");
			add("OTC");
			add("IDBank");
			add("Indomog");
			add("LytoCard");
		}
	};
	/**
	 * All three regional sets in one list, used for code 86 and for any unmatched language.
	 */
	private List<String> allChannels = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("SMS");
			add("BlueCoins");
			add("12call");
			add("TrueMoney");
			add("Dtac");
			add("Line");
			add("VNBank");
			add("Viettel");
			add("Mobifone");
			add("Vinaphone");
			add("VTC");
			add("ATM");
			add("OTC");
			add("IDBank");
			add("Indomog");
			add("LytoCard");
		}
	};
	/**
	 * updateChannel passes the lowercased channel name here.
	 */
	public List<Map<String, String>> getPrices4cashcard(String channel) {
		 return PayUtils.getPriceMaps(this, channel);
	}
	
	/**
	 * Single completion signal for loadChannels. It may fire on a worker thread.
	 */
	interface DataCallback {
		public void complete();
	}
	

	/**
	 * This one instance is passed to every pay call, so every result comes back through
	 * onFinished.
	 */
	PayCallback payCallback = new PayCallback();

	class PayCallback extends IPayCallback {
		private static final long serialVersionUID = 1L;

		@Override
		public void onFinished(BlueMessage msg) {
			// Any result resets the debounce, so the user can submit again right away.
			clickListener.lastClickTime = 0;
			// Codes other than 200, 201 and 603 count as failures. Only 508 and 509 mark the card
			// field of the publisher's group, using the message description as the tip text.
			if (msg.getCode() != 200 && msg.getCode() != 201 && msg.getCode() != 603) {
				String publisher = msg.getPublisher();
				if (msg.getCode() == 509 || msg.getCode() == 508) {
					if("bluecoins".equalsIgnoreCase(publisher) || "12call".equalsIgnoreCase(publisher)|| "truemoney".equalsIgnoreCase(publisher)
							|| "indomog".equalsIgnoreCase(publisher) || "lytocard".equalsIgnoreCase(publisher)){
						errorTips= new ErrorTips(PayUIActivity.this);
						errorTips.showTips(cardNo1Layout, msg.getDesc());
						cardNo1Layout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
					}else if("mobifone".equalsIgnoreCase(publisher) ||"vinaphone".equalsIgnoreCase(publisher)
							|| "viettel".equalsIgnoreCase(publisher) || "vtc".equalsIgnoreCase(publisher)){
						errorTips= new ErrorTips(PayUIActivity.this);
						errorTips.showTips(cardNoLayout, msg.getDesc());
						cardNoLayout.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
					}else if("dtac".equalsIgnoreCase(publisher)){
						errorTips= new ErrorTips(PayUIActivity.this);
						errorTips.showTips(happySerialEdit, msg.getDesc());
						happySerialEdit.setBackgroundResource(PayUtils.getResourceId(PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
					}
				}
			}
			// Every result, success or failure, is passed on to the SDK's callback.
			sdkCallback.onFinished(msg);

			if (msg.getCode() == 200) {
				// Only code 200 closes the screen. For other codes the screen stays open for
				// another attempt.
				PayUIActivity.this.finish();
			}
		}

		@Override
		public String onPrepared() {
			// Returns null. The prepare value used for payments comes from sdkCallback, in the
			// submit listener.
			return null;
		}
	}

}
