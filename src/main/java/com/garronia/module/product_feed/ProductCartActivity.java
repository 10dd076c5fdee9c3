/*
 * Shows the cart and lets the member change quantities, pick shipping and confirm the order.
 * Cart.get, Cart.selectShippingMethod and Cart.addToCart all reply to mCartListener. It stores the
 * cart, its items and the shipping choices in static MyApplication fields, then redraws with
 * _updateUI. CartItemAdapter reads the items directly from those static fields rather than holding
 * its own copy. Confirming creates the order, shows its number and total, fills the payment texts
 * through showPayment, and reloads the cart.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.model.ShoppingBank;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The shopping cart: its items with their quantities, the shipping choices and the total; confirming
 * turns it into an order and shows how to pay and the shop's bank accounts.
 */
public class ProductCartActivity extends AbstractActivity {
	/**
	 * Thousands separators and no decimals, as in OrderHistoryActivity.
	 */
	private final NumberFormat nft = new DecimalFormat("###,###,###");
	private ListView mListView;
	private CartItemAdapter mAdapter;
	private RadioGroup mRadioShipping;
	private TextView mLblTotal, mLblOrderResult, mLblHowToPay, mLblBanks;
	private EditText mTxtMessage;
	private View mResultLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_cart);
		if (!forceStartSplashscreen) {
			_outletObject();
			refresh(null);
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication(getString(R.string.shopping_cart));
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new CartItemAdapter(this);
		mListView.setAdapter(mAdapter);
		mRadioShipping = (RadioGroup) findViewById(R.id.radioShipping);
		mLblTotal = (TextView) findViewById(R.id.lblTotal);
		mTxtMessage = (EditText) findViewById(R.id.txtMessage);
		mResultLayout = findViewById(R.id.resultLayout);
		mLblOrderResult = (TextView) findViewById(R.id.lblOrderResult);
		mLblHowToPay = (TextView) findViewById(R.id.lblHowToPay);
		mLblBanks = (TextView) findViewById(R.id.lblBanks);
	}

	public void refresh(View v) {
		// The same listener handles this load and every cart change made on this screen.
		Cart.get(this, true, mCartListener);
	}

	/**
	 * On success, the static cart fields are replaced before the redraw, because both the adapter
	 * and _updateUI read from them.
	 */
	private final Cart.OnCartResponseListener mCartListener = new Cart.OnCartResponseListener() {
		@Override
		public void onEventListener(Cart cart, List<CartItem> cartItems, List<ShippingMethod> shippingMethods, ServerResponse error) {
			if (error == null) {
				normalState();
				MyApplication.cart = cart;
				MyApplication.cartItems = cartItems;
				MyApplication.shippingChoices = shippingMethods;
				_updateUI();
			} else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
				errorShopClose(error.detail);
			} else {
				serverFailedState(error.detail);
			}
		}
	};

	/**
	 * Uses the promotion price when it is above zero. Price "200" with promotion "150" gives 150;
	 * with promotion "0" it gives 200. Text that is not a number throws NumberFormatException.
	 */
	private static double unitPrice(CartItem item) {
		double promotion = Double.parseDouble(item.product.price_promotion);
		return promotion > 0 ? promotion : Double.parseDouble(item.product.price);
	}

	private String money(double value) {
		return myApplication.shop.currency + nft.format(value);
	}

	private void _updateUI() {
		// Null items are treated as an empty cart, so the screen shows the empty text.
		List<CartItem> items = MyApplication.cartItems == null ? new ArrayList<CartItem>() : MyApplication.cartItems;
		mAdapter.notifyDataSetChanged();

		// For example, 2 items at 150 plus 1 at 200 give 500. A selected shipping cost of 50 then
		// makes the total 550.
		double total = 0;
		for (CartItem item : items) {
			total += unitPrice(item) * item.quantity;
		}
		// The listener is removed before the group is cleared and rebuilt. Otherwise the
		// programmatic check below would send selectShippingMethod again, and its reply would
		// redraw and check again without end.
		mRadioShipping.setOnCheckedChangeListener(null);
		mRadioShipping.clearCheck();
		mRadioShipping.removeAllViews();
		List<ShippingMethod> choices = MyApplication.shippingChoices == null ? new ArrayList<ShippingMethod>() : MyApplication.shippingChoices;
		for (int i = 0; i < choices.size(); i++) {
			ShippingMethod method = choices.get(i);
			RadioButton radio = new RadioButton(this);
			// Ids start at 1 and map back to the list by subtracting 1: the third choice gets id 3
			// and index 2.
			radio.setId(i + 1);
			radio.setText(String.format("%s (%s) %s", method.name, method.detail, money(method.current_cost)));
			mRadioShipping.addView(radio);
			// Only the shipping method the cart already holds is checked, and only its cost is
			// added to the total.
			if (MyApplication.cart != null && MyApplication.cart.shipping_method == method.id) {
				radio.setChecked(true);
				total += method.current_cost;
			}
		}
		mRadioShipping.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Looks the choice up in the current shippingChoices. Each reply rebuilds the
				// buttons from that same list, so the ids still match.
				ShippingMethod method = MyApplication.shippingChoices.get(checkedId - 1);
				Cart.selectShippingMethod(ProductCartActivity.this, String.valueOf(method.id), mCartListener);
			}
		});
		// An empty cart shows the empty text instead of a total, even when shipping is selected.
		mLblTotal.setText(items.isEmpty() ? getString(R.string.cart_empty) : String.format("%s: %s", getString(R.string.total), money(total)));
	}

	private void changeQuantity(CartItem item, int quantity) {
		// As on the product screen, shops before version 6 name the product by its numeric id.
		String productUUID = myApplication.shop.version < 6 ? String.valueOf(item.productID) : item.product.uuid;
		// Needs MyApplication.cart to be set, because the cart's uuid names the cart to change.
		// The new quantity is sent as an absolute value, not a difference.
		Cart.addToCart(this, MyApplication.cart.uuid, productUUID, quantity, mCartListener);
	}

	public void confirmAction(View v) {
		// With no cart loaded, the address is sent as an empty string. Otherwise user_address is
		// sent as its string form.
		String address = MyApplication.cart == null ? "" : String.valueOf(MyApplication.cart.user_address);
		Cart.confirmOrder(this, address, mTxtMessage.getText().toString(), new Cart.OnConfirmOrderResponseListener() {
			@Override
			public void onEventListener(Order order, ServerResponse error) {
				if (error != null) {
					if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					} else {
						simpleAlert(getString(R.string.error), error.detail);
					}
					return;
				}
				// The result panel opens even if the reply carried no order; only the order line
				// is skipped.
				mResultLayout.setVisibility(View.VISIBLE);
				if (order != null) {
					mLblOrderResult.setText(String.format("%s #%d: %s", getString(R.string.order), order.orderNumber, money(order.total_price)));
				}
				showPayment(ProductCartActivity.this, mLblHowToPay, mLblBanks);
				// The cart is reloaded after confirming, to show its state once the order exists.
				refresh(null);
			}
		});
	}

	/** Fills the how-to-pay text and the shop's bank accounts. */
	public static void showPayment(Context context, final TextView lblHowToPay, final TextView lblBanks) {
		Order.howToPayment(context, new Order.OnHowToPaymentResponseListener() {
			@Override
			public void onEventListener(String message, ServerResponse error) {
				lblHowToPay.setText(error == null ? message : error.detail);
			}
		});
		ShoppingBank.get(context, new ShoppingBank.OnResponseListener() {
			@Override
			public void onGetListener(List<ShoppingBank> result, ServerResponse error) {
				StringBuilder banks = new StringBuilder();
				// A null result gives an empty bank list instead of throwing.
				for (int i = 0; result != null && i < result.size(); i++) {
					ShoppingBank bank = result.get(i);
					banks.append(String.format("%s %s: %s %s\n", bank.bank_name, bank.branch, bank.name, bank.number));
				}
				// Trimming drops the newline left after the last account.
				lblBanks.setText(error == null ? banks.toString().trim() : error.detail);
			}
		});
	}

	public void closeAction(View v) {
		finish();
	}

	private class CartItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CartItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports 0 rows before the first load, while the items are still null.
			return MyApplication.cartItems == null ? 0 : MyApplication.cartItems.size();
		}

		@Override
		public CartItem getItem(int position) {
			return MyApplication.cartItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.cell_cart_item, parent, false);
			}
			final CartItem item = getItem(position);
			((TextView) v.findViewById(R.id.lblName)).setText(item.product.name);
			((TextView) v.findViewById(R.id.lblPrice)).setText(String.format("%s x %d = %s", money(unitPrice(item)), item.quantity,
					money(unitPrice(item) * item.quantity)));
			((TextView) v.findViewById(R.id.lblQuantity)).setText(String.valueOf(item.quantity));
			if (item.product.image != null) {
				((NetworkImageView) v.findViewById(R.id.imgItem)).setImageUrl(item.product.image.smallURL, MyApplication.getInstance().getImageLoader());
			}
			// Each button captures this row's item. Minus on a quantity of 1 sends 0, the same
			// value the remove button sends.
			v.findViewById(R.id.btnMinus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeQuantity(item, item.quantity - 1);
				}
			});
			v.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeQuantity(item, item.quantity + 1);
				}
			});
			v.findViewById(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeQuantity(item, 0);
				}
			});
			return v;
		}
	}
}
