/*
 * Renders one dashboard tile from a ThemeSpecTab and turns a tap on it into an Activity launch.
 * Either constructor inflates the tile layout into the view itself and caches its label and icon,
 * and setMenu must run afterwards to fill them and attach the click handler. On click, feature 29
 * reads a JSON parameter whose type picks a call, dial, email, in-app page, browser or LINE link.
 * Every other menu resolves an Activity from its comma-separated layout_code and passes on the
 * rest of that code, the name and the raw parameter as extras.
 */
package com.garronia.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.th.nister.libraryproject.BitmapHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.module.website.WebsiteActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMenuView extends LinearLayout {
	
	private Context mContext;
	private ImageView imgItem;
	private TextView lblItem;
	
	private LayoutInflater mInflater;
	/**
	 * Supplies the tab text color and the theme directory; the cast throws ClassCastException
	 * unless the application class is MyApplication.
	 */
	private MyApplication myApplication;
	
	private View customView;
	private ThemeSpecTab mMenu;

	public DashboardMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		myApplication = (MyApplication) mContext.getApplicationContext();
		
		_outletObject();
	}

	public DashboardMenuView(Context context) {
		super(context);
		mContext = context;
		myApplication = (MyApplication) mContext.getApplicationContext();
		
		_outletObject();
	}
	private void _outletObject(){
		mInflater = LayoutInflater.from(mContext);
		// Inflating with this as root attaches the layout's children directly to the tile, so
		// customView is this same view.
		customView = mInflater.inflate(R.layout.view_dashboard_menu, this);
		lblItem = (TextView) customView.findViewById(R.id.lblItem);
		imgItem = (ImageView) customView.findViewById(R.id.imgItem);
	}
	
	public void setMenu(ThemeSpecTab menu){
		// Kept in a field so the click listener reads the menu from the most recent setMenu call.
		mMenu = menu;
		
		lblItem.setText(menu.name);
		lblItem.setTextColor(myApplication.tabColor);
		
		// The icon is read from a file under the theme directory, e.g. icon_image "icon.png" loads
		// themeDir/icon.png.
		imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + File.separator + menu.icon_image));
		
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if(mMenu.feature == 29){
					try {
						// A malformed or null parameter throws here and the tap is only logged; an
						// unknown type matches no branch and does nothing.
						JSONObject jsonParameter = new JSONObject(mMenu.parameter);

						String value = jsonParameter.optString("value");
						if(jsonParameter.optString("type").equals("calling")){
							try{
								String tel = "tel:" + value;
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
								mContext.startActivity(intent);
							}catch (Exception e){
								Toast.makeText(mContext, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
							
						}else if(jsonParameter.optString("type").equals("dial")){
							try{
								String tel = "tel:" + value;
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
								mContext.startActivity(intent);
							}catch (Exception e){
								Toast.makeText(mContext, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						}else if(jsonParameter.optString("type").equals("email")){
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
									"mailto",value, null));
							mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
						}else if(jsonParameter.optString("type").equals("website")){
							Intent i = new Intent(mContext, WebsiteActivity.class);
							i.putExtra("website_url", value);
							i.putExtra("layout_name", mMenu.name);
							mContext.startActivity(i);
						}else if(jsonParameter.optString("type").equals("browser")){
							if(!value.startsWith("http")){
								value = "http://" + value;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
							mContext.startActivity(intent);
							
						}else if(jsonParameter.optString("type").equals("line")){
							String addFriendUrl = String.format("http://line.me/ti/p/@%s", value);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(addFriendUrl));
							mContext.startActivity(i);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					
					// Each element names a screen; the one at layout_param_position is launched
					// and the elements after it are passed on to that screen.
					String[] layoutCodeObj = mMenu.layout_code.split(",");
					int layout_param_position = 0;
					// A category menu with a single selected category skips the category screen
					if(
					(
						mMenu.layout_code.toLowerCase().contains("productcategory") ||
						mMenu.layout_code.toLowerCase().contains("informationcategory") ||
						mMenu.layout_code.toLowerCase().contains("ebookcategory") ||
						mMenu.layout_code.toLowerCase().contains("eventcategory") ||
						mMenu.layout_code.toLowerCase().contains("radiocategory")
					) && 
					mMenu.parameter != null && !mMenu.parameter.equals("")){
						try {
							JSONObject parameterObject = new JSONObject(mMenu.parameter);
							
							String category  = parameterObject.getString("category");
							// Example: layout_code "ProductCategory,ProductFeed" with category "5"
							// sets the position to 1, launching ProductFeedActivity with an empty
							// layout_code; category "3,4" or "0" keeps position 0, launching
							// ProductCategoryActivity with "ProductFeed".
							if(category.split(",").length == 1 && !category.split(",")[0].equals("0")){
								layout_param_position = 1;
							}else if(category.split(",").length > 0){
								layout_param_position = 0;
							}else{
								layout_param_position = 1;
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					
					String layoutCode = "";
					// Rejoins the elements after the launched one with commas; elements before it
					// are dropped.
					for (int i = layout_param_position+1; i < layoutCodeObj.length; i++) {
						if (!layoutCode.equals("")){
							layoutCode += ",";
						}
						layoutCode = layoutCode + layoutCodeObj[i];
					}
					
					if(layoutCodeObj[layout_param_position].toLowerCase().equals("website")){
						try {
							JSONObject parameterObject = new JSONObject(mMenu.parameter);
							
							// Only outside = 1 sends the url to an external viewer and returns
							// before the in-app Activity starts; otherwise, or on a JSON error,
							// the normal launch below runs.
							int openOutside = parameterObject.optInt("outside", 0);
							if(openOutside == 1){
								String url = parameterObject.optString("url");
								if(!url.startsWith("http")){
									url = "http://" + url;
								}
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                        mContext.startActivity(i);
	                        	
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					Intent intent = new Intent()
					.setClassName(v.getContext(), ApplicationInstance.getClassPackage(layoutCodeObj[layout_param_position] + "Activity"));
					intent.putExtra("layout_code", layoutCode);
					intent.putExtra("layout_name", mMenu.name);
					intent.putExtra("layout_param", mMenu.parameter);
					mContext.startActivity(intent);
				}
				
			}
		});
	}

}
