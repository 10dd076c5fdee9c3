/*
 * Lists the e-books of one category page by page and opens a detail screen for the tapped book.
 * The category comes either as a parcelable extra or from the JSON layout_param, read as an int id
 * for shop versions below 6 and as a uuid otherwise. getData requests page currentPage, appends
 * the result to mEBooks and advances the page only when a full page came back; onScroll calls
 * getData again once the last row is visible. loadingMore and loadedAllData keep scrolling from
 * starting a second request or asking past the end.
 */
package com.garronia.module.ebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.EBook;
import com.garronia.model.EBookCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookFeed01Activity extends AbstractActivity implements
        AbsListView.OnScrollListener {

    private ListView mListView;
    private EBookAdapter mAdapter;

    /**
     * The next page to request; it starts at 0 and is incremented only after a full page arrives.
     */
    private int currentPage = 0;
    private List<EBook> mEBooks = new ArrayList<EBook>();
    /**
     * Starts true so onScroll sends nothing before the first response; getData sets it true again
     * and only a successful response clears it.
     */
    private boolean loadingMore = true;
    /**
     * Set when a page returns fewer than PER_PAGE items, after which onScroll requests nothing
     * more.
     */
    private boolean loadedAllData = false;

    private EBookCategory mCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            // A parcelable category takes precedence; without one, the title and category come
            // from the layout_name and layout_param extras.
            mCategory = data.getParcelable("category");
            layout_code = data.getString("layout_code");
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));
                // setup category
                String param = data.getString("layout_param");

                mCategory = new EBookCategory();
                try {
                    JSONObject paramObj = new JSONObject(param);
                    // Shops below version 6 identify categories by an integer id, later ones by a
                    // uuid string.
                    if (myApplication.shop.version < 6) {
                        mCategory.id = paramObj.getInt("category");
                    } else {
                        mCategory.uuid = paramObj.getString("category");
                    }
                } catch (JSONException e) {
                    // On malformed JSON the category keeps its defaults, and the request still
                    // goes ahead with them.
                    e.printStackTrace();
                }
            } else {
                setTitleApplication(mCategory.name);
            }

            // Must run before getData, because the response callback calls
            // mAdapter.notifyDataSetChanged.
            _outletObject();

            getData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (forceStartSplashscreen) {

        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            mAdapter.clearCache();
        }

        super.onDestroy();
    }

    /**
     * The retry button requests currentPage again, which a failed request did not advance, and
     * appends to the rows already shown.
     */
    public void refresh(View v) {
        getData();
    }

    private void getData() {
        loadingMore = true;

        // For shops below version 6 the integer id is sent as a string in the uuid argument.
        String uuid = mCategory.uuid;
        if (myApplication.shop.version < 6) {
            uuid = String.valueOf(mCategory.id);
        }

        EBook.get(EBookFeed01Activity.this,
                  uuid,
                  currentPage,

                  new EBook.OnResponseListener() {

                      @Override
                      public void onGetListener(List<EBook> aEBook,
                                                ServerResponse error) {
                          if (error == null) {
                              normalState();

                              // A page shorter than PER_PAGE, an empty one included, marks the
                              // end; a full page advances currentPage so the next call fetches the
                              // following page.
                              if (aEBook.size() < MyApplication.PER_PAGE) {
                                  loadedAllData = true;
                              } else {
                                  loadedAllData = false;
                                  currentPage++;
                              }

                              mEBooks.addAll(aEBook);
                              mAdapter.notifyDataSetChanged();

                              // After an error this stays true, so scrolling sends no request;
                              // only refresh calls getData again.
                              loadingMore = false;
                          } else {
                              if (error.code
                                       .equals(myApplication.SHOP_CLOSE_CODE)) {
                                  errorShopClose(error.detail);
                              } else {
                                  serverFailedState(error.detail);
                              } // end if
                          }
                      }

                  });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        mListView = (ListView) this.findViewById(R.id.listView);

        // networkFailedLayout
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new EBookAdapter(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // go to detail page
                EBook ebook = mAdapter.getItem(position);

                // The detail screen class is built from layout_code. For example, "Detail01" gives
                // com.garronia.module.ebook.Detail01Activity.
                final Intent i = new Intent().setClassName(view.getContext(),
                                                           "com.garronia.module.ebook."
                                                               + layout_code
                                                               + "Activity");
                // The book goes as the "ebook" parcelable, which the detail screen uses instead of
                // fetching by ref_id.
                i.putExtra("ebook", ebook);
                startActivity(i);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row: rows 12 to 19 visible give 12 + 8 = 20, which
        // equals a totalItemCount of 20 when the last row is on screen.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // is the bottom item visible & not loading more already ? Load more !

        if ((lastInScreen != 0) && !loadedAllData) {
            if ((lastInScreen == totalItemCount) && !loadingMore
                && !networkFailed) {
                getData();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /***************************/
    /**** Adapter class ********/
    /***************************/
    private class EBookAdapter extends BaseAdapter {

        private Context mContext;

        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance()
                                                        .getImageLoader();
        private Typeface tfBold;
        private Typeface tfNormal;

        public EBookAdapter(Context context) {
            this.mContext = context;

            mInflater = LayoutInflater.from(mContext);

            // Both typefaces are loaded once per adapter rather than once per row.
            tfBold = Typeface.createFromAsset(getAssets(),
                                              "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(),
                                                "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mEBooks.size();
        }

        @Override
        public EBook getItem(int position) {
            return mEBooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row brings its ViewHolder in its tag; a new row is inflated, set up once,
            // and tagged at the end of getView.
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                row = mInflater.inflate(R.layout.cell_list_layout,
                                        parent,
                                        false);

                holder = new ViewHolder();

                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.lblName.setSingleLine(false);
                holder.imgItem = (NetworkImageView) row
                                     .findViewById(R.id.imgItem);
                holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar) row
                                         .findViewById(R.id.progressBar);

                // set font type
                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);

                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem
                                                                .getLayoutParams();
                // Height follows the layout width with the same 0.71 ratio as the detail cover: a
                // width of 100 px gives 140 (100 / 0.71 = 140.8, truncated).
                imageLayoutParam.height = (int) (imageLayoutParam.width / 0.71f);
                holder.imgItem.setLayoutParams(imageLayoutParam);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // fill data
            EBook ebook = mEBooks.get(position);

            if (ebook.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblName.setText(ebook.name);

            // HTML is stripped and newlines become spaces; text of 150 characters or more is cut
            // to its first 150 plus "...", so exactly 150 characters also gets the ellipsis.
            int maxLength = 150;

            String detail = StringHelper.stripHTML(ebook.detail);
            detail = detail.replace("\n", " ");
            if (detail.length() >= maxLength) {
                detail = String.format("%s...", detail.substring(0, maxLength));
            }
            holder.lblDetail.setText(detail);

            // set available states
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            // hide progress bar
            holder.progressBar.setVisibility(View.GONE);

            if (ebook.image != null) {
                holder.imgItem.setImageUrl(ebook.image.mediumURL, mImageLoader);
            } else {
                // A null URL first drops any pending request left from a recycled row, so a late
                // response cannot replace the placeholder.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            row.setTag(holder);

            return row;
        }

        public void clearCache() {
        }

        /**
         * Cached view references for one row, kept in the row's tag.
         */
        private class ViewHolder {
            public TextView lblName;
            public ProgressBar progressBar;
            public NetworkImageView imgItem;
            public TextView lblDetail;
        }
    }
}
