/*
 * Lists the member's orders from Order.get and, on a tap, fetches the order's detail with
 * Order.getDetail. The detail is shown in a dialog built by mDetailListener. An unpaid order gets
 * a cancel-order button and reveals the payment panel, filled by ProductCartActivity.showPayment.
 * An order with a payment under review gets a cancel-payment button. A cancel reply goes to
 * mChangedListener, which reloads the list on success and then shows the changed order through the
 * same detail dialog.
 */
package com.garronia.module.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.model.Order;
import com.garronia.model.OrderItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The member's orders; an order opens its detail, where an unpaid order can be cancelled (and
 * shows how to pay) and a payment under review can be cancelled.
 */
public class OrderHistoryActivity extends AbstractActivity {
	/**
	 * Groups thousands and shows no decimals: 1234567.8 becomes "1,234,568".
	 */
	private final NumberFormat nft = new DecimalFormat("###,###,###");
	private ListView mListView;
	private OrderAdapter mAdapter;
	/**
	 * The payment panel, bound from R.id.resultLayout. It is visible only while the last detail
	 * shown was an unpaid order.
	 */
	private View mPaymentLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		if (!forceStartSplashscreen) {
			_outletObject();
			refresh(null);
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication(getString(R.string.my_order));
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		mPaymentLayout = findViewById(R.id.resultLayout);
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new OrderAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDetail(mAdapter.getItem(position));
			}
		});
	}

	public void refresh(View v) {
		// A failed load shows an alert and leaves the previous list in place. It does not switch
		// to the network-failed state.
		Order.get(this, new Order.OnOrderListResponseListener() {
			@Override
			public void onEventListener(List<Order> data, ServerResponse error) {
				if (error == null) {
					normalState();
					mAdapter.setItems(data);
				} else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
					errorShopClose(error.detail);
				} else {
					simpleAlert(getString(R.string.error), error.detail);
				}
			}
		});
	}

	/** The name of an ORDER_STATUS constant. */
	private String statusName(int status) {
		// Statuses count from 1 into the string array: status 2 gives names[1]. A status of 0, or
		// one past the end of the array, shows as the bare number.
		String[] names = getResources().getStringArray(R.array.order_status);
		return status >= 1 && status <= names.length ? names[status - 1] : String.valueOf(status);
	}

	private String money(double value) {
		// For 1500, gives the shop currency followed by "1,500".
		return myApplication.shop.currency + nft.format(value);
	}

	private void openDetail(Order order) {
		Order.getDetail(this, String.valueOf(order.orderID), mDetailListener);
	}

	/**
	 * Shared by openDetail and, through mChangedListener, by the cancel replies. Unlike the list
	 * load, it shows every error as an alert, including the shop-closed code.
	 */
	private final Order.OnOrderDetailResponseListener mDetailListener = new Order.OnOrderDetailResponseListener() {
		@Override
		public void onEventListener(final Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse error) {
			if (error != null) {
				simpleAlert(getString(R.string.error), error.detail);
				return;
			}
			StringBuilder detail = new StringBuilder();
			for (OrderItem item : items) {
				// One line per item: product name and quantity.
				detail.append(String.format("%s x %d\n", item.product.name, item.quantity));
			}
			if (shipping != null) {
				detail.append(String.format("%s: %s\n", shipping.name, money(order.shipping_cost)));
			}
			// Total first, then the status name on its own line.
			detail.append(String.format("%s: %s\n%s", getString(R.string.total), money(order.total_price), statusName(order.status)));
			if (order.tracking_code != null) {
				detail.append(String.format("\n%s: %s", getString(R.string.tracking_code), order.tracking_code));
			}
			// An empty message adds no line; message must not be null here.
			if (!order.message.equals("")) {
				detail.append("\n").append(order.message);
			}
			if (order.shipping_message != null) {
				detail.append("\n").append(order.shipping_message);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderHistoryActivity.this)
					.setTitle(String.format("%s #%d", getString(R.string.order), order.orderNumber))
					.setMessage(detail.toString()).setPositiveButton(R.string.ok, null);
			// Hidden first, so a panel opened for an earlier unpaid order does not stay visible
			// for one in another status.
			mPaymentLayout.setVisibility(View.GONE);
			// Only these two statuses get a negative button; every other status gets just OK.
			if (order.status == Order.ORDER_STATUS_UNPAID) {
				mPaymentLayout.setVisibility(View.VISIBLE);
				ProductCartActivity.showPayment(OrderHistoryActivity.this, (TextView) findViewById(R.id.lblHowToPay),
						(TextView) findViewById(R.id.lblBanks));
				builder.setNegativeButton(R.string.cancel_order, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Order.cancel(OrderHistoryActivity.this, String.valueOf(order.orderID), mChangedListener);
					}
				});
			} else if (order.status == Order.ORDER_STATUS_REVIEW_PAYMENT) {
				builder.setNegativeButton(R.string.cancel_payment, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Order.cancelPayment(OrderHistoryActivity.this, String.valueOf(order.orderID), mChangedListener);
					}
				});
			}
			builder.show();
		}
	};

	/** After a cancel: the list again, and the changed order. */
	private final Order.OnOrderDetailResponseListener mChangedListener = new Order.OnOrderDetailResponseListener() {
		@Override
		public void onEventListener(Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse error) {
			if (error == null) {
				refresh(null);
			}
			// Shows the order as changed, with its cancel options recalculated from the new
			// status.
			mDetailListener.onEventListener(order, items, shipping, error);
		}
	};

	public void closeAction(View v) {
		finish();
	}

	private class OrderAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Order> mOrders = new ArrayList<Order>();

		public OrderAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setItems(List<Order> orders) {
			mOrders = orders;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mOrders.size();
		}

		@Override
		public Order getItem(int position) {
			return mOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.cell_list_event, parent, false);
			}
			// The order row reuses the event cell: the quantity goes in the day slot and the
			// "items" label in the month slot.
			Order order = getItem(position);
			((TextView) v.findViewById(R.id.lblDayOfMonth)).setText(String.valueOf(order.total_quantity));
			((TextView) v.findViewById(R.id.lblMonth)).setText(R.string.items);
			((TextView) v.findViewById(R.id.lblName)).setText(String.format("%s #%d", getString(R.string.order), order.orderNumber));
			((TextView) v.findViewById(R.id.lblDuration)).setText(String.format("%s · %s", order.created, money(order.total_price)));
			((TextView) v.findViewById(R.id.lblDetail)).setText(statusName(order.status));
			return v;
		}
	}
}
