/*
 * Shows either a login form or a member panel, switching between them on whether
 * ApplicationInstance.user is set. _outletObject binds the views, attaches the menu grid and
 * computes each menu entry's grid position from the shop and application flags. MenuAdapter and
 * the click listener both read those MENU_ indices and numMenus. Login, logout, registration
 * results and every resume call _updateUI so the visible panel follows the stored user. The
 * remaining actions open other screens or the forgot-password dialog.
 */
package com.garronia.module.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.InputHelper;
import co.th.nister.libraryproject.ValidateHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.module.coupon.Coupon05Activity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CustomNetworkImageView;

public class Member01Activity extends AbstractActivity {
	
	/**
	 * Request code for RegisterActivity; onActivityResult refreshes the panels only when this code
	 * comes back with RESULT_OK.
	 */
	private static final int REQUEST_REGISTER = 1000;
	private static final int REQUEST_EDIT_PROFILE = 1001;
	
	/**
	 * mViewLogin and mViewMember are alternatives, and _updateUI shows exactly one of them.
	 */
	private View mViewLogin;
	private View mViewMember;

	private CustomNetworkImageView mImgMember;
	private TextView mLblWelcome;
	private EditText mTxtEmail;
	private EditText mTxtPassword;
	private GridView mGridView;
	private MenuAdapter mAdapter;
	/**
	 * Number of grid entries, returned by MenuAdapter.getCount and rebuilt together with the MENU_
	 * indices in _outletObject.
	 */
	private int numMenus = 0;
	/**
	 * Grid position of each menu entry, or -1 when the entry is hidden. Grid positions start at 0,
	 * so -1 never matches a click or a cell.
	 */
	private static int MENU_COUPON = -1;
	private static int MENU_MEMBER_PUBLIC_CONTENT = -1;
	private static int MENU_SHOPPING_CART = -1;
	private static int MENU_ORDER = -1;
	private static int MENU_LOGOUT = -1;
	
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_member01 );
		if ( !forceStartSplashscreen ) {
			_outletObject();
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == REQUEST_REGISTER && resultCode == RESULT_OK ) {
			_updateUI();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( !forceStartSplashscreen ) {
			// Keeps the panels in step with ApplicationInstance.user each time the screen comes
			// back to the front.
			_updateUI();
		}
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mViewLogin = findViewById( R.id.viewLogin );
		mViewMember = findViewById( R.id.viewMember );
		
		mImgMember = (CustomNetworkImageView) findViewById( R.id.imgMember );
		mLblWelcome = (TextView) findViewById( R.id.lblWelcome );
		mTxtEmail = (EditText) findViewById( R.id.txtEmail );
		mTxtPassword = (EditText) findViewById( R.id.txtPassword );
		
		mGridView = (GridView) findViewById( R.id.gridView );
		mAdapter = new MenuAdapter( this );
		mGridView.setAdapter( mAdapter );
		// Clicks are routed by comparing the position with the MENU_ indices computed below; a
		// hidden entry's -1 matches no branch.
		mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if ( position == MENU_LOGOUT ) {
					logoutAction( null );
				}
				else if ( position == MENU_COUPON ) {
					myCouponAction( null );
				}
				else if ( position == MENU_SHOPPING_CART ) {
					Intent i = new Intent( Member01Activity.this , ProductCartActivity.class );
					startActivity( i );
				}
				else if ( position == MENU_ORDER ) {
					Intent i = new Intent( Member01Activity.this , OrderHistoryActivity.class );
					startActivity( i );
				}
				else if ( position == MENU_MEMBER_PUBLIC_CONTENT ) {
					Intent i = new Intent( Member01Activity.this , MemberPublicContentCategoryActivity.class );
					startActivity( i );
				}
			}
		});
		
		setTitleApplication("Member");
		
		_updateUI();
		
		// The indices are static, so they are reset to -1 before being reassigned; otherwise a
		// value left by an earlier instance with other settings would survive. Entries take
		// consecutive positions in the order below. For example, with public content and cart
		// enabled and coupons off, public content is 0, cart 1, order 2, logout 3, and numMenus
		// ends at 4.
		numMenus = 0;
		MENU_MEMBER_PUBLIC_CONTENT = -1;
		MENU_COUPON = -1;
		MENU_ORDER = -1;
		MENU_SHOPPING_CART = -1;
		MENU_LOGOUT = -1;
		
		if (myApplication.MEMBER_PUBLIC_CONTENT_ENABLED)
			MENU_MEMBER_PUBLIC_CONTENT = numMenus++;
		
		if ( myApplication.COUPON_ENABLED )
			MENU_COUPON = numMenus++;
		
		if ( myApplication.shop.enable_cart == 1 ) {
			MENU_SHOPPING_CART = numMenus++;
			MENU_ORDER = numMenus++;
		}
		MENU_LOGOUT = numMenus++;
		// The adapter was attached before numMenus was set, so it must be told the count changed.
		mAdapter.notifyDataSetChanged();
	}
	
	private void _updateUI() 
	{
		// For a logged-in user, the welcome text is name and lastname joined by a space. The
		// avatar loads the medium image URL through the shared image loader, or falls back to the
		// bundled member_avatar bitmap when there is no image or no medium URL.
		if ( ApplicationInstance.user != null ) 
		{
			mViewLogin.setVisibility( View.GONE );
			mViewMember.setVisibility( View.VISIBLE );
			mLblWelcome.setText(String.format("%s %s", ApplicationInstance.user.name, ApplicationInstance.user.lastname));
			if ( ApplicationInstance.user.image != null && ApplicationInstance.user.image.mediumURL != null ) {
				mImgMember.setImageUrl( ApplicationInstance.user.image.mediumURL, MyApplication.getInstance().getImageLoader() );
			}
			else {
				Bitmap memberAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.member_avatar);
				mImgMember.setLocalImageBitmap(memberAvatar);
			}
		}
		else {
			mViewLogin.setVisibility( View.VISIBLE );
			mViewMember.setVisibility( View.GONE );
		}
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void logoutSuccess() {
		_updateUI();
	}
	
	public void myCouponAction( View v ) 
	{
		Intent i = new Intent( this, Coupon05Activity.class );
		i.putExtra("layout_name", "Coupon");
		i.putExtra("default_mycoupon", true);
		startActivity( i );
	}
	
	public void loginAction( View v ) 
	{
		// Email and password are only checked for being empty here; everything else about the
		// credentials is left to User.login.
		if ( TextUtils.isEmpty( mTxtEmail.getText() ) ) {
			simpleAlert( "Invalid login information" , "Please enter your email address." );
		}
		else if ( TextUtils.isEmpty( mTxtPassword.getText() ) ) {
			simpleAlert( "Invalid login information" , "Please enter your password." );
		}
		else {
			InputHelper.hiddenKeyboard( Member01Activity.this );
			
			User.login(this, mTxtEmail.getText().toString(), mTxtPassword.getText().toString(), new User.OnLoginListener() {
				@Override
				public void onEventListener( User user, ServerResponse error ) {
					if ( error == null ) {
						// The user is stored in ApplicationInstance.user, which _updateUI reads.
						// RESULT_OK is set so a screen that started this one for a result can tell
						// that a login happened.
						ApplicationInstance.user = user;
						setResult( RESULT_OK );
						simpleAlert( "Success" , "Login success!" );
						_updateUI();
					}
					else {
						if ( error.code.equals(myApplication.SHOP_CLOSE_CODE) )
							errorShopClose( error.detail );
						else
							simpleAlert( getString(R.string.error), error.detail );
					}
				}
			});
		}
	}
	
	public void registerAction ( View v ) 
	{
		Intent i = new Intent( Member01Activity.this , RegisterActivity.class );
		startActivityForResult( i , REQUEST_REGISTER );
	}
	
	public void changePwdAction ( View v ) 
	{
		Intent i = new Intent( Member01Activity.this , ChangePasswordActivity.class );
		startActivity( i );
	}
	
	public void editProfileAction ( View v ) 
	{
		Intent i = new Intent( Member01Activity.this , EditProfileActivity.class );
		startActivityForResult( i , REQUEST_EDIT_PROFILE );
	}
	
	public void forgotPasswordAction ( View v ) 
	{
		// Builds a dialog holding a single email field, wrapped in a LinearLayout so that the 15
		// and 10 pixel margins take effect.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.forgot_password);
		builder.setMessage(getString(R.string.forgot_password_required_email));
		
		LinearLayout layout = new LinearLayout( Member01Activity.this );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins( 15, 10, 15, 10 );
		
		final EditText input = new EditText( Member01Activity.this );
		input.setHint("yourname@email.com");
		input.setLayoutParams( params );
		input.setInputType( InputType.TYPE_CLASS_TEXT );
		layout.addView( input );
		builder.setView( layout );
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				try {
					InputHelper.hiddenKeyboard( Member01Activity.this );
				} 
				catch ( Exception e ) {
					e.printStackTrace();
				}
				

				String email = input.getText().toString();
				// An invalid address shows an alert and sends no request. The dialog has already
				// closed, because an AlertDialog button dismisses it, so the user must reopen it
				// to retry.
				if ( !ValidateHelper.isEmailValid(email) ) {
					simpleAlert( getString(R.string.error_invalid_email_address), getString(R.string.error_invalid_email_address_desc) );
					return;
				}
				
				User.forgotPassword( Member01Activity.this , email, new User.OnForgotPasswordListener() {
					@Override
					public void onEventListener( ServerResponse error ) {
						if ( error == null ) {
							simpleAlert( getString(R.string.forgot_password_success), getString(R.string.forgot_password_success_desc) );
						}
						else {
							if ( error.code.equals(myApplication.SHOP_CLOSE_CODE) )
								errorShopClose( error.detail );
							else
								simpleAlert( getString(R.string.error), error.detail );
						}
						
					}
				});
				
            }
        });
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				// Cancelling closes the dialog and hides the keyboard; a failure while hiding it
				// is only logged.
				dialog.cancel();
				try {
					InputHelper.hiddenKeyboard( Member01Activity.this );
				} 
				catch ( Exception e ) {
					e.printStackTrace();
				}
            }
        });
		
		builder.show();
	}
	
	/**
	 * Grid adapter whose size and labels come from numMenus and the MENU_ indices. getItem and
	 * getItemId return fixed values, so the click listener works from the position alone.
	 */
	public class MenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Typeface tfBold;
		 
		public MenuAdapter( Context context ){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The bold typeface is loaded once per adapter from the app assets and applied to
			// every newly inflated label.
			tfBold = Typeface.createFromAsset(Member01Activity.this.getAssets(), "ThaiSansNeue-Black.ttf");
		}
		
		@Override
		public int getCount() {
			return Member01Activity.this.numMenus;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public class ViewHolder {
			public TextView lblName;
			public ImageView imgMenu;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder=null;
			 
			// New cells are inflated and their views cached in a ViewHolder; recycled cells reuse
			// the holder stored in the tag.
			if (row == null) {
				row = mInflater.inflate(R.layout.cell_member_menu, parent, false);
				holder = new ViewHolder();
				holder.lblName = (TextView) row.findViewById(R.id.lblName);
				holder.imgMenu = (ImageView) row.findViewById(R.id.imgMenu);
				holder.lblName.setTypeface(tfBold);
			}
			else {
				holder = (ViewHolder) row.getTag();
			}
			row.setTag(holder);
			
			// Label and icon are chosen by whichever MENU_ index equals the position, so a
			// recycled cell is fully overwritten for every position below numMenus.
			if ( position == MENU_COUPON ) {
				holder.lblName.setText( R.string.my_coupon );
				holder.imgMenu.setImageResource( R.drawable.my_coupon );
			}
			else if ( position == MENU_SHOPPING_CART ) {
				holder.lblName.setText( R.string.shopping_cart );
				holder.imgMenu.setImageResource( R.drawable.shopping_cart );
			}
			else if ( position == MENU_ORDER ) {
				holder.lblName.setText( R.string.my_order );
				holder.imgMenu.setImageResource( R.drawable.my_order );
			}
			else if ( position == MENU_LOGOUT ) {
				holder.lblName.setText( R.string.logout );
				holder.imgMenu.setImageResource( R.drawable.menu_logout );
			}
			else if ( position == MENU_MEMBER_PUBLIC_CONTENT ) {
				holder.lblName.setText( R.string.member_public_content );
				holder.imgMenu.setImageResource( R.drawable.menu_content );
			}
			
			return row;
		}
	}
}
