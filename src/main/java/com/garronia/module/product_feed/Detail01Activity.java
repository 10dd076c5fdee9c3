/*
 * Shows one product's detail screen: an image gallery pager with a circle indicator, the name, a
 * price block, a description rendered as HTML in a web view or as plain text, and contact or
 * add-to-cart buttons chosen by shop flags. The product arrives either as a parcel in the
 * "product" extra and is rendered at once, or as a "ref_id" string that is fetched through
 * Product.getByID while the scroll view stays hidden. Both paths end in updateData, which fills
 * the views, so _outletObject must have bound them first. Add-to-cart posts to the server and
 * stores the returned cart in static MyApplication fields and on the floating cart view.
 */
package com.garronia.module.product_feed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.fragment.adapter.GalleryImageFragmentAdapter;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Product;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.CartView;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Detail screen for a single product, built on the shared fragment activity base that supplies
 * myApplication, the splash flag and the server error handlers.
 */
public class Detail01Activity extends AbstractFragmentActivity {

	/**
	 * Set only when the screen is opened by reference; closeAction treats null or empty as "opened
	 * with a full product" and simply finishes.
	 */
	private String mProductUUID;
	/**
	 * Null until the parcel or the fetch supplies it; refresh only refetches while it is still
	 * null.
	 */
	private Product mProduct;
	private ContentWebView mWebView;
	private TextView mLabelName;
	private TextView mLabelPrice;
	private TextView mLabelNormalprice;
	private TextView mLabelDescription;
	private TextView mLabelNotiMessage;
	private View mViewNotification;
	private ScrollView mScrollView;
	/**
	 * Kept so onDestroy can clear the gallery adapter's cache.
	 */
	private GalleryImageFragmentAdapter mAdapter;
	private View mPriceLayout;
    /**
     * Created only when the shop has the cart enabled, otherwise null; onResume checks for null
     * before refreshing it.
     */
    private CartView cartView;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        // When the inherited splash flag is set, nothing else on this screen is set up.
        if (forceStartSplashscreen) { return; }
        setTitleApplication(getString(R.string.product_detail));
        // Must run before the extras are read, because both branches below use mWebView,
        // mScrollView and labels bound there.
        _outletObject();
        Bundle data = this.getIntent().getExtras();
        if (data != null) {
        	if (data.containsKey("product")) {
            	mProduct = (Product) data.getParcelable("product");
        		if (mProduct != null) {
					// The web view's tag carries the product image and name as a RadioOnline; the
					// same tag is set after a fetch.
					RadioOnline v = new RadioOnline();
					v.image = mProduct.image;
					v.name = mProduct.name;
            		mWebView.setTag(v);
        		}
    			// With a null parcel, updateData returns at once and the screen keeps its layout
    			// defaults.
    			updateData();
        	} else {
        		mProductUUID = data.getString("ref_id");
        		// Content stays hidden until the fetch succeeds; updateData makes the scroll view
        		// visible again.
        		mScrollView.setVisibility(View.GONE);
        		getProductInfo();
        	}       	
        }

        // The cart overlay is added last to the root layout, and only for shops with the cart
        // enabled.
        if (myApplication.shop.enable_cart == 1) {
            cartView = new CartView(this);
            ViewGroup rootElement = (ViewGroup) findViewById(R.id.rootLayout);
            rootElement.addView(cartView);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		if (forceStartSplashscreen) { return; }
        // Refreshes the cart overlay each time the screen comes back to the front.
        if (cartView != null) { cartView.updateView(); }
    }

	@Override
	public void onDestroy(){
		// The adapter's cache is cleared before the base class tears down the activity.
		if (mAdapter != null) { mAdapter.clearCache(); }
        super.onDestroy();
    }

	/**
	 * Builds the search button at run time in the header: right aligned, vertically centered,
	 * sized by the action bar dimensions and tinted with the navigation color; a tap opens the
	 * product search screen.
	 */
	private void _installSearchButton() {
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
		ImageButton imgSearch = new ImageButton(this);
		imgSearch.setBackgroundResource(R.drawable.actionbar_btn);
		headerLayout.addView(imgSearch);
		imgSearch.setColorFilter(myApplication.navColor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.actionbar_item_width), (int)getResources().getDimension(R.dimen.actionbar_height));
		params.setMargins(1, 0, 0, 0);
		imgSearch.setPadding(5, 5, 5, 5);
		imgSearch.setImageResource(R.drawable.action_search);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule( RelativeLayout.CENTER_VERTICAL);
		imgSearch.setLayoutParams(params);
		
		imgSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Detail01Activity.this, ProductSearchActivity.class);
				startActivity(intent);
			}
		});
	}
	
    ViewPager mPager;
    PageIndicator mIndicator;
	
    /**
     * Last down and up positions seen on the pager, replaced on each touch.
     */
    Point touchDownPoint = new Point();
    Point touchUpPoint = new Point();
    
    @SuppressLint("NewApi")
	@Override
    protected void _outletObject() {
    	super._outletObject();
    	
    	//=> Install search button
    	_installSearchButton();
    	
    	//=> Slideshow product's image...
    	mPager = (ViewPager) findViewById(R.id.pager);

    	mViewNotification = findViewById(R.id.viewNotification);
    	mLabelNotiMessage = (TextView) findViewById(R.id.lblNotiMessage);
    	 
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        mWebView.setBackgroundColor(0);

		//=> Set tag...
		if (mProduct != null) {
			RadioOnline v = new RadioOnline();
			v.image = mProduct.image;
			v.name = mProduct.name;
        	mWebView.setTag(v);
		}
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Removes any off-screen drawing layer from the web view on API 11 and above, where
			// setLayerType exists.
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
        
        mPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Asks the parents not to intercept this gesture so horizontal swipes reach the
				// pager instead of the scroll view; returning false lets the pager still handle
				// the event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownPoint = new Point((int)event.getX(), (int)event.getY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUpPoint = new Point((int)event.getX(), (int)event.getY());
					
				}
				return false;
			}
		});
        
        mPriceLayout = findViewById(R.id.priceLayout);
        mLabelName = (TextView) findViewById(R.id.lblName);
        mLabelPrice = (TextView) findViewById(R.id.lblPrice);
        mLabelNormalprice = (TextView) findViewById(R.id.lblNormalPrice);
        mLabelDescription = (TextView) findViewById(R.id.lblDescription);
        TextView mLabelHeadDescription = (TextView) findViewById(R.id.lblHeadDescription);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        
        Button mBtnContact = (Button) findViewById(R.id.btnContact);
        Button mBtnContact2 = (Button) findViewById(R.id.btnContact2);
        
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches reaching the scroll view hand interception back to the pager's parent,
				// undoing the pager's request.
				findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
        
        //=> Applies content theme...
        mLabelName.setTextColor(myApplication.contentTopicColor);
        mLabelPrice.setTextColor(myApplication.contentDetailColor);
        mLabelDescription.setTextColor(myApplication.contentDetailColor);
        mLabelHeadDescription.setTextColor(myApplication.contentTopicColor);
        
        // Missing shop or theme data restarts the app from the splash screen in a new, cleared
        // task.
        if (myApplication.shop == null || myApplication.themeManager == null || myApplication.themeManager.spec == null) {
    		//=> Shop data is invalid
    		Intent mainIntent = new Intent(Detail01Activity.this, SplashActivity.class);
    		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(mainIntent);    		
    	}
        
        // With contact hidden only the first button is hidden; the second contact button just
        // receives the label when shown.
        if (myApplication.shop.contact_show == 0) { mBtnContact.setVisibility(View.GONE); } else {
        	mBtnContact.setVisibility(View.VISIBLE);
        	mBtnContact.setText(myApplication.shop.contact_label);	
        	mBtnContact2.setText(myApplication.shop.contact_label);	
        }
        
        // The HTML flag chooses which of the web view and the plain label shows the description;
        // updateData fills the matching one.
        if (myApplication.HTML_TEXT_SUPPORTED) {        
        	mWebView.setVisibility(View.VISIBLE);
        	mLabelDescription.setVisibility(View.GONE);
        } else {
        	mWebView.setVisibility(View.GONE);
        	mLabelDescription.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * Opened with a full product, the screen just finishes. Opened by reference, it checks whether
     * it is the only activity in its task and, if so, starts the splash screen in a cleared task
     * instead of leaving an empty back stack.
     */
    public void closeAction(View view) {
    	if (mProductUUID == null || mProductUUID.isEmpty()) {
    		this.finish(); return;
    	}

    	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    	List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
    	// getRunningTasks lists the most recent task first, so index 0 is the task holding this
    	// screen.
    	ActivityManager.RunningTaskInfo info = taskList.get(0);
    	if (info.numActivities == 1){
			Intent mainIntent = new Intent(Detail01Activity.this, SplashActivity.class);
    		// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get just NEW_TASK
    		// and CLEAR_TOP.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		} else {
    			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		}
    		
			startActivity(mainIntent);
		} else {
			this.finish();
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Back goes through the same close logic as the close button.
    	closeAction(null);
    }
    
    
	private void updateData() {
		
		if (mProduct == null) { return; }
		mScrollView.setVisibility(View.VISIBLE);
		
		//=> Add slide gallery...
    	if (mProduct != null && mProduct.galleries != null) {
            mAdapter =  new GalleryImageFragmentAdapter(getSupportFragmentManager(), Detail01Activity.this, mProduct.galleries);
    		mPager.setAdapter(mAdapter);
    	}
    	
    	//=> Update product name label...
    	mLabelName.setText(mProduct.name);
    	
    	//=> Update product price label...
    	
    	boolean noPromotion;
    	try {
    		// No promotion means null, zero or unparsable; a negative value still counts as a
    		// promotion here but hides the price block below.
    		noPromotion = mProduct.price_promotion == null || Double.parseDouble(mProduct.price_promotion) == 0;
    	} catch (NumberFormatException e) {
    		// Not a number: no price is shown, and the price block is hidden below.
    		noPromotion = true;
    	}
    	if (noPromotion) {
			// Shows the price label followed by ": -".
			mLabelPrice.setText(String.format("%s: -", getString(R.string.price)));
			mLabelNormalprice.setVisibility(View.INVISIBLE);
			
    	} else {
        	// The pattern groups thousands and keeps no fraction digits, so 12345.6 formats as
        	// "12,346" and the label reads "<price label>: <currency>12,346".
        	NumberFormat nft = new DecimalFormat("###,###,###");
    		mLabelPrice.setText(String.format("%s: %s%s", getString(R.string.price), myApplication.shop.currency, nft.format(Double.parseDouble(mProduct.price_promotion))));
			
    		// This is a string comparison, so "100" and "100.00" differ and the struck-through
    		// normal price stays visible.
    		if (mProduct.price_promotion.equals(mProduct.price)) {
    			mLabelNormalprice.setVisibility(View.INVISIBLE);
    		}
    		
			// The normal price is parsed outside any try block, so it must be numeric whenever a
			// promotion is shown; the strike-through flag is added to the existing paint flags.
			mLabelNormalprice.setText(String.format("(%s%s)", myApplication.shop.currency, nft.format(Double.parseDouble(mProduct.price))));
			mLabelNormalprice.setPaintFlags(mLabelNormalprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
    	}
    		
    	//=> Update product description label...
    	if (myApplication.HTML_TEXT_SUPPORTED) {
        	//=> Using html format...
        	
        	WebSettings webSettings = mWebView.getSettings();
        	
    		DisplayMetrics metrics = getResources().getDisplayMetrics();
    		Display display = getWindowManager().getDefaultDisplay();
			int width = 0;
    		// Display.getSize exists from API 13; older devices fall back to getWidth.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            Point size = new Point();
	            display.getSize(size);
	            width = size.x;
	        }
	        else{
	            width = display.getWidth();  // deprecated
	        }
    		
    		//=> 14 at a 320dp wide screen, scaled to the screen width and the user's font scale
    		int fontDp = (int) Math.ceil(width / metrics.density / 320f * 14f * (metrics.scaledDensity/metrics.density));
    		// Example: 1080 px at density 3 is 360 dp, 360 / 320 * 14 = 15.75, with a font scale
    		// of 1.0 this rounds up to 16; at a font scale of 1.1 it becomes 17.325 and rounds up
    		// to 18.
    		webSettings.setDefaultFontSize(fontDp);	
    		Log.i("TAG", "DENSITY DPI: " + metrics.densityDpi + ", DENSITY: " + metrics.density + ", WIDTH: " + width + ", SCALE DENSITY: " + metrics.scaledDensity  + ", X: " + metrics.xdpi);
        	
	    	// Wraps the product detail, inserted as raw HTML, in a page that declares four font
	    	// faces loaded from asset files, a white body in the theme's detail color (stored
	    	// without the leading '#'), and underlined blue links.
	    	String dataProductContent = "<html> "
	    			+ "<head> <style ='text/css'> @font-face { font-family: 'ThaiSansNeue'; font-weight: normal; font-style: normal; src: "
	    			+ "url('ThaiSansNeue-Bold.ttf' ); } "
	    			+ "@font-face { font-family: 'ThaiSansNeue'; font-weight: bold; font-style: normal; src: "
				    + "url('ThaiSansNeue-Black.ttf' ); } "
	    			+ "@font-face { font-family: 'ThaiSansNeue'; font-weight: bold; font-style: italic; src: "
				    + "url('ThaiSansNeue-BlackItalic.ttf' ); } "
	    			+ "@font-face { font-family: 'ThaiSansNeue'; font-weight: normal; font-style: italic; src: "
				    + "url('ThaiSansNeue-BoldItalic.ttf' ); } "
				    + "body {"
	    			+ "background: white; "
				    + "margin: 0px; "
	    			+ "font-family: 'ThaiSansNeue'; "
				    + "color: #" + this.myApplication.themeManager.spec.content_detail_color + ";"
	    			+ "} "
	    			
	    			+ "a, a:hover, a:active { "
	    			+ "color: #1E90FF; "
	    			+ "text-decoration: underline;"
	    			+ "} "
	    			+ "</style></head>"
	    			+ "<body>" + mProduct.detail + "</body></html>";
	    	
	    	Log.i("TAG", "DETAIL: " + dataProductContent);
	    	// The asset base URL lets the relative font URLs in the style block load from the
	    	// app's assets.
	    	mWebView.loadDataWithBaseURL("file:///android_asset/", dataProductContent, "text/html", "utf-8", null);
		} else {
	    	//=> Using text format...
			mLabelDescription.setText( mProduct.detail );
			
		}
    	
    	//=> Reload circle indicators
        mIndicator.setViewPager(mPager);
        
        //=> Check for hidding / displaying price layout
        boolean isHiddenPriceLayout = false;
        // The price block is shown only for a positive, parsable promotion price, so a product
        // with only a normal price shows no price block.
        if (mProduct.price_promotion == null) {
        	isHiddenPriceLayout = true;
        } else {
            try {
            	if (Double.parseDouble(mProduct.price_promotion) <= 0) {
                	isHiddenPriceLayout = true;
            	}	
			} catch (NumberFormatException e) {
				e.printStackTrace();
				isHiddenPriceLayout = true;
			}
        }
        
        if (isHiddenPriceLayout) {
        	//=> Hides price layout...
        	mPriceLayout.setVisibility(View.GONE);
        } else {
        	//=> Shows price layout...
        	mPriceLayout.setVisibility(View.VISIBLE);	
        }
        
    	//=> Updates contact, addcart button...
    	if (myApplication.shop.enable_cart == 1 && myApplication.shop.contact_show == 1) {
    		findViewById(R.id.viewBothButton).setVisibility(View.VISIBLE);
    		findViewById(R.id.viewContactButton).setVisibility(View.GONE);
    		findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
    	} else if (myApplication.shop.enable_cart == 1) {
    		findViewById(R.id.viewAddToCartButton).setVisibility(View.VISIBLE);
    		findViewById(R.id.viewContactButton).setVisibility(View.GONE);
    		findViewById(R.id.viewBothButton).setVisibility(View.GONE);
    	} else if (myApplication.shop.contact_show == 1) {
    		findViewById(R.id.viewContactButton).setVisibility(View.VISIBLE);
    		findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
    		findViewById(R.id.viewBothButton).setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.viewContactButton).setVisibility(View.GONE);
    		findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
    		findViewById(R.id.viewBothButton).setVisibility(View.GONE);
    	}
    	
	};
	
	/**
	 * Gives immediate feedback before the server call: a click sound released when it finishes, a
	 * notification hidden after 4 seconds, and a shake on the cart view cleared after 2 seconds.
	 * cartView exists only when the shop has the cart enabled.
	 */
	public void addToCart(View v) {
		//=> Show notification...
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.click_sound);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		
		mLabelNotiMessage.setText(String.format("%s %s", mProduct.name, getString(R.string.product_was_add_to_cart)));
		mViewNotification.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mViewNotification.setVisibility(View.GONE);
			}
		}, 4000);
		
		//=> Execute shake animate
		Animation shakeAnimator = AnimationUtils.loadAnimation(this, R.animator.shake);		
		cartView.startAnimation(shakeAnimator);
		
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				cartView.clearAnimation();
			}
		}, 2000);
		
		//=> Send add to cart
		String productUUID = mProduct.uuid;
		
		// Shops below version 6 identify products by numeric id instead of uuid.
		if (myApplication.shop.version < 6) {
			productUUID = String.valueOf(mProduct.id);
		}
		
		Cart.addToCart(this, "", productUUID, -1, new Cart.OnCartResponseListener() {
			
			@Override
			public void onEventListener(Cart cart, List<CartItem> cartItems, List<ShippingMethod> shippingMethods, ServerResponse response) {
				// A null response means success; the cart, its items and shipping choices go into
				// static fields shared across the app, and the badge shows the total quantity.
				if (response == null) {
					MyApplication.cart = cart;
					MyApplication.cartItems = cartItems;
					MyApplication.shippingChoices = shippingMethods;
					
					if (MyApplication.cart != null) {
						cartView.updateBadge(MyApplication.cart.total_quantity);
					}
				} else {
					// The shop-closed code is handled separately from every other server error.
					if (response.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						//=> SHOP IS CLOSED...
						errorShopClose(response.detail);	
					} else {
						serverFailedState(response.detail);
					}
				}

			}
			
		});
		
		
	}
	
	/**
	 * Null or empty email and telephone count as missing. With neither, a notice dialog appears;
	 * otherwise a dialog shows the product code and offers a call, an email, or both, plus cancel.
	 */
	public void contactSales(View v) {
		boolean hasEmail = true;
		boolean hasPhone = true;
		if (myApplication.shop.email == null || myApplication.shop.email.equals("")) {
			hasEmail = false;
		}
		
		if (myApplication.shop.telephone == null || myApplication.shop.telephone.equals("")) {
			hasPhone = false;
		}
		
		if (!hasEmail && !hasPhone) {
			//=> Show alert dialog
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle(R.string.contact_sales_cannot)
			.setMessage(getString(R.string.try_again_please))
			.setPositiveButton(R.string.ok, null);
			alert.show();
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(R.string.contact_sales)
		.setMessage("Please remember product code: " + mProduct.code + " for contact sales");

		
		if (hasEmail && hasPhone) {
			alert.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					phoneCall(null);					
				}
			});
			alert.setNeutralButton(R.string.send_email, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMail(null);
					
				}
			});
			alert.setNegativeButton(R.string.cancel, null);
		} else if (hasEmail && !hasPhone) {
			alert.setPositiveButton(R.string.send_email, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMail(null);
					
				}
			});
			alert.setNegativeButton(R.string.cancel, null);
		} else if (!hasEmail && hasPhone) {
			alert.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					phoneCall(null);					
				}
			});
			alert.setNegativeButton(R.string.cancel, null);
		} else {
			//=| This case is never reached
			return;
		}
		
		alert.show();
	}
	
	public void phoneCall(View v) {
		try {
			// ACTION_CALL dials directly; any exception thrown while starting it is reported with
			// a toast instead of crashing.
			String uri = "tel:" + myApplication.shop.telephone;
	        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
	        startActivity(callIntent);		
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_device_not_supported_call), Toast.LENGTH_LONG).show();
		}
	}
	
	public void sendMail(View v) {
    	// The mailto URI addresses the shop email, the subject carries the product code, and a
    	// chooser lets the user pick the mail app.
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
    	    "mailto", myApplication.shop.email, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Product Code: " + mProduct.code);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Give me more information about product " + mProduct.name);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));     	
	}	
	
	public void refresh(View v) {
		// Refetches only while no product is loaded, so a screen that already shows a product does
		// nothing.
		if (mProduct == null) {
			getProductInfo();
		}
	}
	
	private void getProductInfo() {		
		// On success the product is stored, the web view tagged and updateData run; a null product
		// with no error leaves the content hidden. Errors are routed like those of addToCart.
		Product.getByID(this, mProductUUID, new Product.OnResponseGetInfoListener() {
			
			@Override
			public void onGetListener(Product product, ServerResponse response) {
				if (response == null) {
					mProduct = product;
					
					//=> SET TAG FOR WEBVIEW
					if (mProduct != null) {
						RadioOnline v = new RadioOnline();
						v.image = mProduct.image;
						v.name = mProduct.name;
		            	mWebView.setTag(v);
					}
	    			updateData();
				} else {
					if (response.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						//=> SHOP IS CLOSED...
						errorShopClose(response.detail);	
					} else {
						serverFailedState(response.detail);
					}
				}
			}
		});
	}
	
}
