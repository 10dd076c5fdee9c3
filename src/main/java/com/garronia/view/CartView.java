/*
 * Builds the floating cart button entirely in code: a cart icon, a badge TextView showing a
 * quantity, and a click that starts the cart screen by class name. When attached, it pins itself
 * to the bottom right of its parent by replacing its layout params. The badge starts from the
 * cached MyApplication.cart. updateView refetches the cart through Cart.get and, on success,
 * rewrites the process-wide cart, cartItems and shippingChoices before updating the badge, so
 * other screens reading those fields see the new values too.
 */
package com.garronia.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;

import java.util.List;

/**
 * The cart button the product screens add to their root layout: the cart icon with the number of
 * items the server holds. A tap opens the cart.
 */
public class CartView extends LinearLayout {
    /**
     * Holds only the number; updateBadge is the single place that writes it.
     */
    private final TextView mLblBadge;

    public CartView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.parseColor("#263238"));
        // Padding values are raw pixels, not density-scaled units.
        setPadding(16, 8, 16, 8);

        ImageView imgCart = new ImageView(context);
        imgCart.setImageResource(R.drawable.shopping_cart);
        imgCart.setContentDescription(context.getString(R.string.shopping_cart));
        addView(imgCart);

        mLblBadge = new TextView(context);
        mLblBadge.setTextColor(Color.WHITE);
        mLblBadge.setPadding(8, 0, 0, 0);
        addView(mLblBadge);
        // Before any cart has been fetched, MyApplication.cart is null and the badge shows 0.
        updateBadge(MyApplication.cart == null ? 0 : MyApplication.cart.total_quantity);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is named by string, so renaming that activity breaks the tap without
                // a compile error.
                getContext().startActivity(new Intent().setClassName(getContext(), "com.garronia.module.product_feed.ProductCartActivity"));
            }
        });
    }

    /** Places itself at the bottom right of whichever layout it is added to. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The parent's type decides which kind of params is built. Parents other than these three
        // keep the params the view was added with.
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrap, wrap);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            setLayoutParams(lp);
        } else if (parent instanceof FrameLayout) {
            setLayoutParams(new FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM | Gravity.RIGHT));
        } else if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wrap, wrap);
            lp.gravity = Gravity.RIGHT;
            setLayoutParams(lp);
        }
    }

    /** Fetches the cart quietly and shows its item count. */
    public void updateView() {
        Cart.get(getContext(), false, new Cart.OnCartResponseListener() {
            @Override
            public void onEventListener(Cart cart, List<CartItem> cartItems, List<ShippingMethod> shippingMethods, ServerResponse serverResponse) {
                // A non-null serverResponse marks a failed call, and then the cached cart state
                // and the badge keep their old values.
                if (serverResponse == null) {
                    // Replaces the shared cart state for the whole process, not just for this
                    // view.
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.shippingChoices = shippingMethods;
                    // A successful answer with a null cart shows 0.
                    updateBadge(cart == null ? 0 : cart.total_quantity);
                }
            }
        });
    }

    public void updateBadge(int quantity) {
        // Any int is shown as is, including 0 or a negative number.
        mLblBadge.setText(String.valueOf(quantity));
    }
}
